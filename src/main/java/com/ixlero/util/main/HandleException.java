package com.ixlero.util.main;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * <code>HandleException</code> logs the error and returns a new exception (of the same type) with the
 * logged message, based on this error.
 */
public class HandleException {
	public static Logger loggerThis = Logger.getLogger(HandleException.class);
	/**
	 * <code>log</code> is an appropriate way to log an exception.
	 * 
	 * @param ex is the Exception to be logged.
	 * @param prependMessage is the message to prepend to the text of the exception, or null.
	 * @param logger is the Logger to log to, or null (in which case the calling class name is captured)
	 */
	protected static void log(Exception ex, String prependMessage, Logger logger) {
		StringBuilder errorMessage = new StringBuilder(ex.getClass().getName()).append(" - "); 
		if (prependMessage != null) {
			errorMessage.append(prependMessage).append(": ");
		}
		errorMessage.append(ex.toString());
		if (ex.getCause() != null) {
			errorMessage.append(" caused by ").append(ex.getCause().toString());
		}
		((logger == null) ? Logger.getLogger(getCallingClassName()) : logger).error(errorMessage);
	}

	/**
	 * <code>report</code> provides common exception handling: the exception is logged and returned.
	 * 
	 * @param ex is the Exception to be handled.
	 * @param logger is the Logger to log to
	 * @return the Exception. 
	 */
	public static Exception report(Exception ex, Logger logger) {
		return report(ex, null, logger);
	}
	
	/**
	 * <code>report</code> provides common exception handling: the exception is logged to the calling
	 * class's logger and returned.
	 * 
	 * @param ex is the Exception to be handled.
	 * @param prependMessage is the message to prepend to the exception text, or null.
	 * @return the Exception, or a new one of the same type carrying the prepended message. 
	 */
	public static Exception report(Exception ex, String prependMessage) {
		return report(ex, prependMessage, null);		
	}

	/**
	 * Logs the exception; with a message to prepend, tries to build a new exception of the same type
	 * carrying it, falling back to the original exception when that is not possible.
	 */
	public static Exception report(Exception ex, String prependMessage, Logger logger) {
		log(ex, prependMessage, logger);
		Exception exReturn = null;
		// With nothing to prepend, the original instance is returned unchanged.
		if (prependMessage == null) {
			exReturn = ex;
		}
		else {
			String message = prependMessage + ": " + ex.getMessage();
			try {
				// A (String, Throwable) constructor is tried first so the cause travels with the
				// new exception; any failure falls back to returning ex itself.
				Constructor<? extends Exception> constructorStringThrowable = ex.getClass().getConstructor(String.class, Throwable.class);
				try {
					// The new exception gets ex's cause rather than ex, so it replaces ex instead
					// of wrapping it.
					exReturn = constructorStringThrowable.newInstance(message, ex.getCause());
				} catch (IllegalArgumentException ex1) {
					log(ex1, "Creating new instance with constructor for String and Throwable", loggerThis);
					exReturn = ex;
				} catch (InstantiationException ex1) {
					log(ex1, "Creating new instance with constructor for String and Throwable", loggerThis);
					exReturn = ex;
				} catch (IllegalAccessException ex1) {
					log(ex1, "Creating new instance with constructor for String and Throwable", loggerThis);
					exReturn = ex;
				} catch (InvocationTargetException ex1) {
					log(ex1, "Creating new instance with constructor for String and Throwable", loggerThis);
					exReturn = ex;
				}
			} catch (NoSuchMethodException ex1) {
				Constructor<? extends Exception> constructorString = null;
				try {
					constructorString = ex.getClass().getConstructor(String.class);
				} catch (NoSuchMethodException ex2) {
					log(ex2, "Creating new instance with constructor for String", loggerThis);
					exReturn = ex;
				}
				if (constructorString != null) {
					try {
						exReturn = constructorString.newInstance(message);
					} catch (IllegalArgumentException ex2) {
						log(ex2, "Creating new instance with constructor for String and Throwable", loggerThis);
						exReturn = ex;
					} catch (InstantiationException ex2) {
						log(ex2, "Creating new instance with constructor for String and Throwable", loggerThis);
						exReturn = ex;
					} catch (IllegalAccessException ex2) {
						log(ex2, "Creating new instance with constructor for String and Throwable", loggerThis);
						exReturn = ex;
					} catch (InvocationTargetException ex2) {
						log(ex2, "Creating new instance with constructor for String and Throwable", loggerThis);
						exReturn = ex;
					}
				}
				// Only the String-constructor path needs the cause attached afterwards; initCause
				// throws IllegalStateException if the constructor already set one, and the new
				// exception is then returned without it.
				if (ex.getCause() != null) {
					if (exReturn != ex) {
						try {
							exReturn.initCause(ex.getCause());
						} catch (IllegalStateException ex5) {
							// ignore...  no way to include the cause...
						}
					}
				}
			}
		}
		return exReturn;
	}
	
	/**
	 * <code>report</code> provides common exception handling: the exception is logged to the calling
	 * class's logger.
	 * 
	 * @param ex is the Exception to be handled.
	 * @throws Exception declared only; nothing is thrown here.
	 */
	public static void report(Exception ex) throws Exception {
		// The returned exception is discarded, so this overload only logs.
		report(ex, null, null);
	}
	
	protected static String getCallingClassName() {
		String thisClass = HandleException.class.getName();
		String callingClass = thisClass;
		try {
			throw new Throwable();
		} catch (Throwable throwable) {
			StackTraceElement[] stackTraceElements = throwable.getStackTrace();
			// The first frame is this method itself, so the walk stops at the first class other
			// than HandleException; if every frame belongs to HandleException, its own name is
			// returned.
			for (int counter = 0; counter < stackTraceElements.length && thisClass.equals(callingClass); ++counter) {
				callingClass = stackTraceElements[counter].getClassName();
			}
			return callingClass;
		}
	}

}

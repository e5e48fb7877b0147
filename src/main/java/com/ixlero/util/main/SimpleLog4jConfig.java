package com.ixlero.util.main;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Configures log4j for the command-line tools. When -Dlog4j.configuration is given, log4j has
 * already read that configuration and it stands. Otherwise log output goes to standard out.
 */
public class SimpleLog4jConfig {

	/**
	 * Logs to standard out at DEBUG, unless log4j.configuration is set.
	 */
	public static void doIt() {
		doIt(Level.DEBUG);
	}

	/**
	 * Logs to standard out at the given level, unless log4j.configuration is set. A second call
	 * only changes the level, so no line is printed twice.
	 */
	public static synchronized void doIt(Level level) {
		if (System.getProperty("log4j.configuration") != null) {
			return;
		}
		Logger root = Logger.getRootLogger();
		if (!isConfigExists()) {
			root.addAppender(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p [%c{1}] %m%n"),
					ConsoleAppender.SYSTEM_OUT));
		}
		root.setLevel(level);
	}

	/**
	 * @return true when log4j has an appender, that is when it is configured.
	 */
	public static boolean isConfigExists() {
		return Logger.getRootLogger().getAllAppenders().hasMoreElements();
	}
}

/*
 * Builds a multi-line text of build and Git details (jar contents, build date, commit SHA1 and
 * date, tags) and logs it. getLogMessage first reads the details through GitInfo for the
 * configured jar name; if that throws, it locates this class's own resource on disk and builds a
 * GitInfoGenerate reflectively from that location, returning any failure on that path as the
 * message text instead of throwing. log, logOnce and main all print through Log4jOrStdOut, and a
 * static flag limits logOnce to its first call.
 */
package com.ixlero.util.main;

import com.ixlero.util.jarinfo.GitInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.apache.log4j.Logger;

public class JarInfo {

	/**
	 * Stays true until logOnce has logged once.
	 */
	private static boolean logOnceFirstTime = true;

	/**
	 * Both names are protected and non-final, so code in the package or a subclass can reassign
	 * them before the first call.
	 */
	protected static String jarClass = "JarInfo.class";
	protected static String jarFile = "pps.jar";

	public static String getLogMessage() {
		GitInfo gitInfo;
		try {
			// Any exception here, not only a missing jar, switches to the file-system fallback
			// below.
			gitInfo = new GitInfo(JarInfo.jarFile);
		} catch (Exception ex) {
			// Not running from the jar, fall back to the file system
			URL url = JarInfo.class.getResource(JarInfo.jarClass);
			// Only "file" and "wsjar" resource URLs are accepted; any other protocol returns an
			// error text naming the URL, protocol and path.
			if (!"file".equalsIgnoreCase(url.getProtocol()) && !"wsjar".equalsIgnoreCase(url.getProtocol())) {
				return "Error: Class is not run from " + JarInfo.jarFile + " or the file system"
						+ ", url is " + url.toString()
						+ " protocol is " + url.getProtocol()
						+ ", path is " + url.getPath();
			}
			// A nested URL's path can itself begin with "file:", so the prefix is cut off, e.g.
			// "file:/app/x" becomes "/app/x".
			String urlPath = url.getPath().startsWith("file:") ? url.getPath().substring(5) : url.getPath();
			File currentDir = new File(urlPath);

			// Try to get com.ixlero.util.jarinfo.GitInfoGenerate reflectively
			Class gitInfoGenerateClass;
			try {
				// Loaded by name, so the class is needed only when the fallback runs; it must
				// extend GitInfo (cast below) and have a public constructor taking a File.
				gitInfoGenerateClass = Class.forName("com.ixlero.util.jarinfo.GitInfoGenerate");
			} catch (ClassNotFoundException e) {
				return e.toString();
			}
			Constructor gitInfoGenerateConstructor;
			try {
				gitInfoGenerateConstructor = gitInfoGenerateClass.getConstructor(File.class);
			} catch (SecurityException e) {
				return e.toString();
			} catch (NoSuchMethodException e) {
				return e.toString();
			}
			try {
				// An exception thrown inside the constructor arrives wrapped in
				// InvocationTargetException.
				gitInfo = (GitInfo) gitInfoGenerateConstructor.newInstance(currentDir);
			} catch (IllegalArgumentException e) {
				return e.toString();
			} catch (InstantiationException e) {
				return e.toString();
			} catch (IllegalAccessException e) {
				return e.toString();
			} catch (InvocationTargetException e) {
				return e.toString();
			}
		}
		StringBuilder message = new StringBuilder();
		message.append(appendMessage("Contents: ", gitInfo.getJarContents()));
		if (gitInfo.getBuildDate() != null) {
			message.append(appendMessage("Build Date: ", GitInfo.dateFormat.format(gitInfo.getBuildDate())));
		}
		message.append(appendMessage("Git Commit SHA1: ", gitInfo.getCommitSha1()));
		message.append(appendMessage("Git Commit Date: ", GitInfo.dateFormat.format(gitInfo.getCommitDate())));
		// The pre-increment numbers tags from 1, so the first line reads "Git Tag 1: name -
		// message".
		int tagCounter = 0;
		for (GitInfo.TagInfo tag : gitInfo.getTags()) {
			message.append(appendMessage("Git Tag " + ++tagCounter + ": ",
							tag.getTagName() + " - " + tag.getTagFullMessage()));
		}
		return message.toString();
	}
	
	private static String appendMessage(String key, String value) {
		// A null or whitespace-only value yields "", which drops the whole line, key included.
		return value == null || value.trim().isEmpty() ? "" 
				: key + value + System.getProperty("line.separator");
	}
	
	public static void log() {
		Log4jOrStdOut.info(getLogMessage());
	}

	public static void logOnce() {
		// The flag is cleared only after log returns, so if logging throws, the next call tries
		// again.
		if (logOnceFirstTime) {
			log();
			logOnceFirstTime = false;
		}
	}	

	public static void main(String[] args) {
		log();
	}

	// Logs through log4j when it is on the class path and configured, otherwise to standard out
	private static class Log4jOrStdOut {
		private static Class<JarInfo> classThis = JarInfo.class;

		private static boolean isLog4jInClassPath() {
			try {
				Class.forName("org.apache.log4j.Logger");
			} catch (ClassNotFoundException ex) {
				return false;
			}
			return true;
		}

		public static void info(Object object) {
			// Uses log4j only when its Logger class loads and SimpleLog4jConfig reports a
			// configuration; warn and fatal below make the same choice.
			if (isLog4jInClassPath() && SimpleLog4jConfig.isConfigExists()) {
				Logger.getLogger(classThis).info(object);
			} else {
				System.out.println(object);
			}
		}

		public static void warn(Object object) {
			if (isLog4jInClassPath() && SimpleLog4jConfig.isConfigExists()) {
				Logger.getLogger(classThis).warn(object);
			} else {
				System.out.println(object);
			}
		}

		public static void fatal(Object object) {
			if (isLog4jInClassPath() && SimpleLog4jConfig.isConfigExists()) {
				Logger.getLogger(classThis).fatal(object);
			} else {
				System.out.println(object);
			}
		}

	}


}

package com.ixlero.util.main;

/**
 * Command-line option parser in the style of Unix getopt. Each letter of the option string is an
 * option; a letter followed by ':' takes a value, given joined ("-ofile") or as the next
 * argument ("-o file"). Flags may share one dash ("-fs"). Parsing stops at the first argument
 * that is not an option, or after "--".
 */
public class GetOpt {
	private final String[] args;
	private final String optString;
	private int argIndex = 0;
	private int charIndex = 1;
	private String optArg = null;

	public GetOpt(String[] args, String optString) {
		this.args = args == null ? new String[0] : args;
		this.optString = optString;
	}

	/**
	 * @return the next option letter, '?' for an unknown letter or a missing value, or -1 after
	 * the last option.
	 */
	public int getopt() {
		optArg = null;
		if (charIndex == 1) {
			if (argIndex >= args.length || !args[argIndex].startsWith("-") || args[argIndex].length() < 2) {
				return -1;
			}
			if (args[argIndex].equals("--")) {
				argIndex++;
				return -1;
			}
		}
		String arg = args[argIndex];
		char ch = arg.charAt(charIndex++);
		int optIndex = optString.indexOf(ch);
		boolean bLastInArg = charIndex >= arg.length();
		if (ch == ':' || optIndex == -1) {
			nextArgIfDone(bLastInArg);
			return '?';
		}
		if (optIndex + 1 < optString.length() && optString.charAt(optIndex + 1) == ':') {
			if (!bLastInArg) {
				optArg = arg.substring(charIndex);
			} else if (argIndex + 1 < args.length) {
				optArg = args[++argIndex];
			} else {
				nextArgIfDone(true);
				return '?';
			}
			nextArgIfDone(true);
		} else {
			nextArgIfDone(bLastInArg);
		}
		return ch;
	}

	private void nextArgIfDone(boolean bDone) {
		if (bDone) {
			argIndex++;
			charIndex = 1;
		}
	}

	/**
	 * @return the value of the option getopt just returned, or null when it takes none.
	 */
	public String optArgGet() {
		return optArg;
	}

	public int processArg(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException ex) {
			return defaultValue;
		}
	}

	public long processArg(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (RuntimeException ex) {
			return defaultValue;
		}
	}

	public double processArg(String value, double defaultValue) {
		try {
			return Double.parseDouble(value.trim());
		} catch (RuntimeException ex) {
			return defaultValue;
		}
	}
}

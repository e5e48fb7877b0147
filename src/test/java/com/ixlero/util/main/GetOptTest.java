/*
 * Checks GetOpt with a loop that turns each option letter getopt() returns, plus "=value" when
 * optArgGet() has one, into one space-separated string, so each case is a single string
 * comparison; processArg's numeric fallbacks are checked on their own.
 */
package com.ixlero.util.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GetOptTest {
	private static String parse(String optString, String... args) {
		GetOpt go = new GetOpt(args, optString);
		StringBuilder parsed = new StringBuilder();
		int ch;
		// getopt() gives -1 once options end, and optArgGet() is read after each call, so it has
		// to reflect the option just returned.
		while ((ch = go.getopt()) != -1) {
			parsed.append((char) ch);
			if (go.optArgGet() != null) {
				parsed.append('=').append(go.optArgGet());
			}
			parsed.append(' ');
		}
		return parsed.toString().trim();
	}

	@Test
	public void valuesJoinedOrNextAndFlagsSharingADash() {
		assertEquals("c=config.json p=props f s", parse("?c:p:fs", "-cconfig.json", "-p", "props", "-fs"));
		assertEquals("f o=out.xls", parse("?fo:", "-fo", "out.xls"));
	}

	@Test
	public void unknownLettersMissingValuesAndTheEndOfOptions() {
		// A literal -?, an unknown letter and -o with no value left all come back as '?'; a plain
		// word or "--" ends option parsing, so the later -b is never returned.
		assertEquals("? ? a", parse("?a", "-?", "-z", "-a"));
		assertEquals("?", parse("?o:", "-o"));
		assertEquals("a", parse("?ab", "-a", "file", "-b"));
		assertEquals("a", parse("?ab", "-a", "--", "-b"));
		assertEquals("", parse("?a"));
	}

	@Test
	public void processArgFallsBackToTheDefault() {
		GetOpt go = new GetOpt(new String[0], "");
		// A leading space still parses, while an unparsable string or null gives the default, for
		// the int, long and double overloads alike.
		assertEquals(5, go.processArg(" 5", 30));
		assertEquals(30, go.processArg("five", 30));
		assertEquals(7L, go.processArg("7", 1L));
		assertEquals(1L, go.processArg(null, 1L));
		assertEquals(2.5, go.processArg("2.5", 9.0), 0.0);
		assertEquals(9.0, go.processArg("x", 9.0), 0.0);
	}
}

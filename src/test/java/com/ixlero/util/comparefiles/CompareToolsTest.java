/*
 * Runs three comparison tools as separate JVMs in a temporary folder and checks the files they
 * write. Their input is built here: web access-log lines carrying a session id and a browser
 * string, a CSV of user ids and times, and two plain lists.
 */
package com.ixlero.util.comparefiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixlero.util.ChildJvm;

public class CompareToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A browser string the log comparison counts as unsupported. Sessions that use it are the ones
	 * expected in its output.
	 */
	static final String UNCERTIFIED = "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)";

	/**
	 * Builds one access-log line whose request path carries the session id after jsessionid=, and
	 * whose last quoted field is the browser.
	 */
	static String accessLine(String time, String session, String browser) {
		return "1.2.3.4 - - [" + time + "] \"POST /FOTWWebApp/fotw0910/FFOTWServlet;jsessionid=" + session
				+ " HTTP/1.1\" 200 512 \"https://fafsa.ed.gov/FOTWWebApp/fotw0910/FFOTWServlet?p=1\" \"" + browser + "\"\n";
	}

	@Test
	public void compareFilesWritesEachUncertifiedSessionOnce() throws Exception {
		File logs = tmp.newFolder("logs");
		ChildJvm.write(new File(logs, "access.log"),
				accessLine("21/Feb/2010:08:55:36 -0500", "0001AbCd:11ef", UNCERTIFIED)
				+ accessLine("21/Feb/2010:08:55:37 -0500", "0001AbCd:11ef", UNCERTIFIED)
				+ accessLine("21/Feb/2010:08:55:38 -0500", "0002EfGh:11ef",
						"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)"));
		// A subdirectory can't be read as a log and is passed over
		new File(logs, "old").mkdir();
		// -s names the log folder and -o the output file, resolved against tmp as the working
		// directory.
		ChildJvm.run(tmp.getRoot(), CompareFiles.class, "-s", logs.getPath(), "-o", "out.txt");
		String out = ChildJvm.read(new File(tmp.getRoot(), "out.txt"));
		assertTrue(out, out.contains("\n21/Feb/2010:08:55:36 -0500,,0001AbCd:11ef,," + UNCERTIFIED + "\n"));
		// Splitting on the session id gives one more piece than there are occurrences, so this
		// asserts the session is written exactly once even though it has two log lines.
		assertEquals(out, 1, out.split("0001AbCd").length - 1);
		// Each distinct session is counted once: one with the unsupported browser and one with the
		// other browser.
		assertTrue(out, out.contains("UnSupported = 1 and Supported = 1"));
		assertTrue(out, out.contains("---Thats the end of logging\n"));
	}

	@Test
	public void compareATFWebWritesFirstMatchPerUserId() throws Exception {
		// The CSV mixes a lone id, a row with no third field, two complete rows for AbCd, one row
		// for another id and a trailing empty line. Only the earlier complete AbCd row may be
		// written.
		ChildJvm.write(new File(tmp.getRoot(), "atf/atf.csv"),
				"AbCd\nAbCd,2010-02-21 08:55:30.0\nAbCd,2010-02-21 08:55:40.0,111223333\nZZZZ,2010-02-21 08:55:41.0,999\n"
				+ "AbCd,2010-02-21 08:56:40.0,111223333\n\n");
		// The web log opens with a header line. The expected output takes the id AbCd from the
		// session field 0001AbCd:11ef.
		ChildJvm.write(new File(tmp.getRoot(), "web/weblog.txt"),
				"#header\n21/Feb/2010:08:55:36 -0500,,0001AbCd:11ef,," + UNCERTIFIED + "\n");
		ChildJvm.run(tmp.getRoot(), CompareATFWeb.class, "-n", "atf", "-t", "web", "-o", "out.txt");
		assertEquals("2010-02-21 08:55:40.0,21/Feb/2010:08:55:36 -0500,AbCd,111223333," + UNCERTIFIED + "\n",
				ChildJvm.read(new File(tmp.getRoot(), "out.txt")));
	}

	@Test
	public void compareSSNsReportsEachLineAndTotals() throws Exception {
		ChildJvm.write(new File(tmp.getRoot(), "a.txt"), "111\n222\n333\n");
		ChildJvm.write(new File(tmp.getRoot(), "b.txt"), "333\n111\n");
		// -n names the first list and -t the second; 222 is only in the first, and 111 and 333 are
		// in both.
		ChildJvm.run(tmp.getRoot(), CompareSSNs.class, "-n", "a.txt", "-t", "b.txt", "-o", "out.txt");
		String out = ChildJvm.read(new File(tmp.getRoot(), "out.txt"));
		assertTrue(out, out.contains("SSN : 111 was found in both places"));
		assertTrue(out, out.contains("SSN : 222 was found in the Final Match Output file, but not in the Vangent File"));
		assertTrue(out, out.contains("but not in Vangent File = 1"));
		assertTrue(out, out.contains("in both places = 2"));
	}
}

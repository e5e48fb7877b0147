/*
 * Runs each log and directory reporting tool in a child JVM on small inputs written to a temporary
 * folder, then reads back the CSV, text or Excel output. accessLine and gcLog build lines in the
 * formats the tools parse, and column pulls the data under a heading row out of a jxl sheet.
 * SshToolsTest reuses gcLog, column and assertCompareDirsSheets, so SSH mode is held to the same
 * sheets as local mode.
 */
package com.ixlero.util.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixlero.util.ChildJvm;

import jxl.Sheet;
import jxl.Workbook;

public class LogReportsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One line in combined log shape: client address, bracketed time, quoted request with
	 * HTTP/1.1, status 200, a size, then quoted referer and agent.
	 */
	static String accessLine(String ip, String time, String request) {
		return ip + " - - [" + time + "] \"" + request + " HTTP/1.1\" 200 512 \"-\" \"Mozilla/4.0\"\n";
	}

	private File accessLog() throws Exception {
		return ChildJvm.write(new File(tmp.getRoot(), "access.log"),
				accessLine("1.2.3.4", "21/Feb/2010:08:55:36 -0500", "POST /FOTWWebApp/fotw0910/FFOTWServlet")
				+ accessLine("1.2.3.4", "21/Feb/2010:08:55:37 -0500", "POST /FOTWWebApp/fotw0910/FFOTWServlet")
				+ accessLine("5.6.7.8", "21/Feb/2010:08:55:37 -0500", "POST /FOTWWebApp/fotw0910/FFOTWServlet")
				+ accessLine("5.6.7.8", "21/Feb/2010:08:55:38 -0500", "GET /index.html"));
	}

	@Test
	public void ihsHitCounterCountsEachSecondAndRefusesAStartAfterTheEnd() throws Exception {
		accessLog();
		// The child runs with a New York zone and French language, and the expected rows show that
		// the English month name still parses and the times come out as given.
		ChildJvm run = ChildJvm.run(tmp.getRoot(), Arrays.asList("-Duser.timezone=America/New_York", "-Duser.language=fr"), IhsHitCounter.class,
				"--input-file", "access.log", "--output-file", "hits.csv",
				"--start-time", "2010-02-21 08:55:35 -0500", "--end-time", "2010-02-21 08:55:38 -0500");
		// One row per second from start to end inclusive, with :35 listed at 0 and :37 counting
		// both addresses; the GET at :38 counts too, so this tool counts every request.
		assertEquals(run.output, "2010-02-21 08:55:35,0\n2010-02-21 08:55:36,1\n2010-02-21 08:55:37,2\n2010-02-21 08:55:38,1\n",
				ChildJvm.read(new File(tmp.getRoot(), "hits.csv")));
		// A start later than the end is refused with a message, and no output file is created.
		run = ChildJvm.run(tmp.getRoot(), IhsHitCounter.class, "--input-file", "access.log", "--output-file", "late.csv",
				"--start-time", "2010-02-21 08:55:39 -0500", "--end-time", "2010-02-21 08:55:38 -0500");
		assertTrue(run.output, run.output.contains("Start time is after end time"));
		assertFalse(new File(tmp.getRoot(), "late.csv").exists());
	}

	@Test
	public void processIhsLogsCountsMatchingLinesPerIp() throws Exception {
		accessLog();
		ChildJvm.run(tmp.getRoot(), ProcessIhsLogs.class, "-f", "access.log", "-s", "FFOTWServlet", "-o", "ips.txt");
		assertEquals("1.2.3.4\t2\n5.6.7.8\t1\n", ChildJvm.read(new File(tmp.getRoot(), "ips.txt")));
		ChildJvm run = ChildJvm.run(tmp.getRoot(), ProcessIhsLogs.class, "-f", "access.log", "-o", "all.txt");
		assertTrue(run.output, run.output.endsWith("Usage error.\n"));
	}

	@Test
	public void iostatParserWritesCpuRowsThenDeviceRowsByDevice() throws Exception {
		// One device header line, reused in both samples.
		String device = "Device:         rrqm/s   wrqm/s     r/s     w/s   rsec/s   wsec/s avgrq-sz avgqu-sz   await  svctm  %util\n";
		// The first sample lists sdb before sda and the second has only sda, so the output shows
		// device rows grouped with sda first, each group in time order.
		ChildJvm.write(new File(tmp.getRoot(), "iostat.txt"), "Linux 2.6.18 (host) \t07/23/2010\n\n"
				+ "Time: 04:59:08 PM\navg-cpu:  %user   %nice %system %iowait  %steal   %idle\n"
				+ "           1.00    0.00    2.00    3.00    0.00   94.00\n\n" + device
				+ "sdb  0.00 1.00 2.00 3.00 4.00 5.00 6.00 7.00 8.00 9.00 10.00\n"
				+ "sda  0.10 1.10 2.10 3.10 4.10 5.10 6.10 7.10 8.10 9.10 10.10\n\n"
				+ "Time: 04:59:18 PM\navg-cpu:  %user   %nice %system %iowait  %steal   %idle\n"
				+ "           5.00    0.00    2.00    3.00    0.00   90.00\n\n" + device
				+ "sda  0.20 1.20 2.20 3.20 4.20 5.20 6.20 7.20 8.20 9.20 10.20\n");
		ChildJvm.run(tmp.getRoot(), IostatParser.class, "--input-file", "iostat.txt", "--output-file", "iostat.csv");
		// The CPU table comes first with one row per sample, then two blank lines and the device
		// table; the rsec/s and wsec/s headings come out as rkB/s and wkB/s while the values are
		// copied unchanged.
		assertEquals("time,%user,%nice,%system,%iowait,%steal,%idle\n"
				+ "04:59:08 PM,1.00,0.00,2.00,3.00,0.00,94.00\n04:59:18 PM,5.00,0.00,2.00,3.00,0.00,90.00\n\n\n"
				+ "time,device,rrqm/s,wrqm/s,r/s,w/s,rkB/s,wkB/s,avgrq-sz,avgqu-sz,await,svctm,%util\n"
				+ "04:59:08 PM,sda,0.10,1.10,2.10,3.10,4.10,5.10,6.10,7.10,8.10,9.10,10.10\n"
				+ "04:59:18 PM,sda,0.20,1.20,2.20,3.20,4.20,5.20,6.20,7.20,8.20,9.20,10.20\n"
				+ "04:59:08 PM,sdb,0.00,1.00,2.00,3.00,4.00,5.00,6.00,7.00,8.00,9.00,10.00\n",
				ChildJvm.read(new File(tmp.getRoot(), "iostat.csv")));
	}

	/**
	 * One column of the data rows of a CompareDirs or GCTimeBetweenForClones sheet, below the
	 * row whose first cell is the heading.
	 */
	static String column(Sheet sheet, String heading, int column) {
		// The heading row's own cell is read before data turns on, so it is never included; empty
		// cells below it are skipped rather than ending the scan, e.g. "1 s/diff" is two non-empty
		// cells joined by a space.
		StringBuilder text = new StringBuilder();
		boolean data = false;
		for (int row = 0; row < sheet.getRows(); row++) {
			String value = sheet.getCell(column, row).getContents();
			if (data && !value.isEmpty()) {
				text.append(value).append(' ');
			}
			data = data || sheet.getCell(0, row).getContents().equals(heading);
		}
		return text.toString().trim();
	}

	@Test
	public void compareDirsLocalWritesTheSheets() throws Exception {
		ChildJvm.write(new File(tmp.getRoot(), "d1/same"), "a");
		ChildJvm.write(new File(tmp.getRoot(), "d2/same"), "a");
		// Same content and same modification time, so "same" matches on every compared property,
		// while s/diff differs in size.
		new File(tmp.getRoot(), "d2/same").setLastModified(new File(tmp.getRoot(), "d1/same").lastModified());
		ChildJvm.write(new File(tmp.getRoot(), "d1/s/diff"), "abc");
		ChildJvm.write(new File(tmp.getRoot(), "d2/s/diff"), "abcdef");
		ChildJvm.write(new File(tmp.getRoot(), "d1/only1"), "x");
		ChildJvm.write(new File(tmp.getRoot(), "d2/s/only2"), "y");
		// Names that also stand in the link count and mode columns of the ls line
		ChildJvm.write(new File(tmp.getRoot(), "d1/1"), "a");
		// File 1 differs in size, and "r x" has a space in its name; the sheets must show both
		// names whole.
		ChildJvm.write(new File(tmp.getRoot(), "d2/1"), "abc");
		ChildJvm.write(new File(tmp.getRoot(), "d1/r x"), "r");
		// d1 is given with a trailing slash and d2 without, and the relative names in the sheets
		// must come out the same.
		ChildJvm.run(tmp.getRoot(), CompareDirs.class, "-l", "-1", "d1/", "-2", "d2", "-o", "out.xls", "-f");
		assertCompareDirsSheets(new File(tmp.getRoot(), "out.xls"));
		// A directory that can't be listed gives no workbook
		ChildJvm run = ChildJvm.run(tmp.getRoot(), CompareDirs.class, "-l", "-1", "d1", "-2", "d3", "-o", "none.xls");
		assertTrue(run.output, run.output.contains("No such file or directory"));
		assertFalse(new File(tmp.getRoot(), "none.xls").exists());
	}

	static void assertCompareDirsSheets(File xls) throws Exception {
		Workbook workbook = Workbook.getWorkbook(xls);
		// Files in subdirectories are named by their path below the compared root, such as s/diff
		// and s/only2.
		assertEquals("same", column(workbook.getSheet("Same names and properties"), "File Name", 0));
		assertEquals("1 s/diff", column(workbook.getSheet("Same names, different props"), "File Name", 0));
		assertEquals("Y Y", column(workbook.getSheet("Same names, different props"), "File Name", 6));
		assertEquals("only1 r x", column(workbook.getSheet("Directory 1 Only"), "File Name", 0));
		assertEquals("s/only2", column(workbook.getSheet("Directory 2 Only"), "File Name", 0));
	}

	static String gcLog() {
		// Four GCs alternating types 1 and 2 at 10.5, 45, 60 and 130 seconds after start, lasting
		// 12, 300, 10 and 250.
		return gcLog(new String[][] {{"1", "10.5", "12"}, {"2", "45.0", "300"}, {"1", "60.0", "10"}, {"2", "130.0", "250"}});
	}

	/** A log of GCs given as type, seconds since JVM start, duration. */
	static String gcLog(String[][] gcs) {
		// A header line carries the JVM start time; each GC line holds the type, a 0, the seconds
		// offset, sixteen filler tokens, then the duration as the last value before "/>".
		StringBuilder log = new StringBuilder("<GCH: starttime=\"Thu Dec 17 10:00:00 UTC 2026\" />\n");
		for (String[] gc : gcs) {
			log.append("<GC: ").append(gc[0]).append(" 0 ").append(gc[1]);
			for (int token = 0; token < 16; token++) {
				log.append(" t").append(token);
			}
			log.append(' ').append(gc[2]).append(" />\n");
		}
		return log.toString();
	}

	@Test
	public void gcTimeBetweenForClonesFromALocalLog() throws Exception {
		ChildJvm.write(new File(tmp.getRoot(), "gc.log"), gcLog());
		ChildJvm run = ChildJvm.run(tmp.getRoot(), GCTimeBetweenForClones.class, "-f", "gc.log", "-o", "out");
		assertEquals(run.output, 0, run.exitValue);
		Workbook workbook = Workbook.getWorkbook(new File(tmp.getRoot(), "out.xls"));
		// Only the type 2 GCs appear: 45 seconds from start to the first and 85 between 45 and 130
		// show as :00:45 and :01:25, with durations 300 and 250.
		assertEquals(":00:45 :01:25", column(workbook.getSheet("Time Between GCs"), "Clone", 0));
		assertEquals("300.00 250.00", column(workbook.getSheet("GC Duration"), "Clone", 0));
		// Without -w or -d no gap is marked
		jxl.format.Colour colour = workbook.getSheet("Time Between GCs").findCell(":00:45").getCellFormat().getFont().getColour();
		assertTrue(colour.getDescription(), colour != jxl.format.Colour.RED && colour != jxl.format.Colour.LIGHT_ORANGE);

		// Scavenges with an empty hour between them: every bucket up to the last one's is listed
		ChildJvm.write(new File(tmp.getRoot(), "gap.log"), gcLog(new String[][] {{"1", "100", "10"}, {"1", "8000", "20"}, {"1", "8100", "40"}}));
		run = ChildJvm.run(tmp.getRoot(), GCTimeBetweenForClones.class, "-f", "gap.log", "-o", "gap");
		Sheet scavengers = Workbook.getWorkbook(new File(tmp.getRoot(), "gap.xls")).getSheet("Scavenger GCs");
		// Buckets by hour: one scavenge at 100 s, none in the second hour, and two at 8000 and
		// 8100 s in the third, giving 1, 0, 2.
		assertEquals("1 0 2", column(scavengers, "Start Time", 1));

		// A start time that does not parse leaves the clone out, with errors
		ChildJvm.write(new File(tmp.getRoot(), "nostart.log"), gcLog().replace("Thu Dec", "Thursday, Dec"));
		run = ChildJvm.run(tmp.getRoot(), GCTimeBetweenForClones.class, "-f", "nostart.log", "-o", "nostart");
		// Exit value 1 reports errors while the workbook is still written.
		assertEquals(run.output, 1, run.exitValue);
		assertTrue(run.output, run.output.contains("GC found before a start time"));
		assertTrue(new File(tmp.getRoot(), "nostart.xls").isFile());

		// A log that is not there still gives a workbook, with errors; no output file is a usage error
		run = ChildJvm.run(tmp.getRoot(), GCTimeBetweenForClones.class, "-f", "missing.log", "-o", "none");
		assertEquals(run.output, 1, run.exitValue);
		assertTrue(Workbook.getWorkbook(new File(tmp.getRoot(), "none.xls")).getSheet("Time Between GCs") != null);
		// Exit value 2 marks the usage error and no workbook is expected.
		assertEquals(2, ChildJvm.run(tmp.getRoot(), GCTimeBetweenForClones.class, "-f", "gc.log").exitValue);
	}
}

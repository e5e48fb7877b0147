/*
 * Runs the SSH-based tools in child JVMs against a local SSH server, with "remote" files written
 * below the temporary folder and opened to the test login by shareRemote. Each test writes the
 * properties or JSON config its tool reads, runs it, then checks local copies, workbooks or exit
 * values. The CompareDirs and GC cases reuse LogReportsTest's inputs and assertions, so SSH mode
 * has to produce the same sheets as local mode.
 */
package com.ixlero.util.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixlero.util.ChildJvm;

import jxl.Sheet;
import jxl.Workbook;

/**
 * The SSH tools against the OpenSSH server that stubs/sshd/start runs on 127.0.0.1:22, with its
 * test login. The "remote" files lie in a temporary folder that the test login may use.
 */
public class SshToolsTest {
	/**
	 * The test login of the SSH server; KEY_FILE is only passed in TransferFile's host properties.
	 */
	static final String USER = "ppstest";
	static final String PASSWORD = "ppstest-pw";
	static final String KEY_FILE = "/home/ppstest/.ssh/id_rsa";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File remote;

	@Before
	public void setUp() throws Exception {
		// A fresh folder per test holds every file the tools reach over SSH.
		remote = tmp.newFolder("remote");
	}

	/** Lets the test login read and write what the test wrote as "remote" files. */
	private void shareRemote(File file) {
		// Everyone may read and write, and execute is set only on directories so the login can
		// enter them; children are handled recursively.
		file.setReadable(true, false);
		file.setWritable(true, false);
		file.setExecutable(file.isDirectory(), false);
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			shareRemote(children[i]);
		}
		// The temporary root also needs execute for others, or the login could not reach remote
		// inside it; this happens once, on the top call.
		if (file.equals(remote)) {
			tmp.getRoot().setExecutable(true, false);
		}
	}

	private File file(String path, String text) throws Exception {
		return ChildJvm.write(new File(tmp.getRoot(), path), text);
	}

	@Test
	public void transferFileCopiesRenamesAndErasesTheRemoteFile() throws Exception {
		// The space in the name checks that the remote path and the % in the -f pattern keep it:
		// in_% becomes in_my data.txt, and -e erases the remote file after the copy.
		File data = file("remote/my data.txt", "line1\nline2\n");
		shareRemote(remote);
		// Host settings are keyed by the -d name: h1.host, h1.user, h1.password and h1.keyfile.
		file("hosts.properties", "h1.host=127.0.0.1\nh1.user=" + USER + "\nh1.password=" + PASSWORD + "\nh1.keyfile=" + KEY_FILE + "\n");
		tmp.newFolder("local");
		ChildJvm run = ChildJvm.run(tmp.getRoot(), TransferFile.class,
				"-p", "hosts.properties", "-d", "h1", "-r", data.getPath(), "-l", "local", "-f", "in_%", "-e");
		assertEquals(run.output, "line1\nline2\n", ChildJvm.read(new File(tmp.getRoot(), "local/in_my data.txt")));
		assertFalse(data.exists());
		// An unknown host name fails on its missing .host property.
		run = ChildJvm.run(tmp.getRoot(), TransferFile.class, "-p", "hosts.properties", "-d", "h9", "-r", data.getPath(), "-l", "local");
		assertTrue(run.output, run.output.contains("property 'h9.host' not found"));
	}

	@Test
	public void auditLogReportWritesBothSheetsAndDeletesItsCopies() throws Exception {
		// Three audit records plus a line too short to parse; the short line still lands in the
		// sheet, in column 1 of row 7.
		file("remote/audit.log",
				"2010-07-23 13:39:28,929 INFO Remote Address: 127.0.0.1, Session ID: S1, result = OK, userid = jdoe, tran = FAP2\n"
				+ "2010-07-23 13:45:00,100 INFO Remote Address: 127.0.0.1, Session ID: S2, result = OK, userid = asmith, tran = FAP3\n"
				+ "2010-07-23 14:00:00,950 INFO Remote Address: 127.0.0.1, Session ID: S3, result = OK, userid = mjones, tran = FAP4\n"
				+ "short line\n");
		shareRemote(remote);
		File copies = tmp.newFolder("copies");
		// The app entry names the log file, its host and directory; credentials are keyed by host,
		// and local.dir receives the fetched copies, which must be gone again after the run.
		file("audit.properties", "app1.name=audit.log\napp1.host=127.0.0.1\napp1.dir=" + remote.getPath() + "\n127.0.0.1.user=" + USER
				+ "\n127.0.0.1.password=" + PASSWORD + "\nlocal.dir=" + copies.getPath() + "\n");
		// Two header lines and a trailing blank line surround three records: jdoe's time matches
		// to the millisecond, bob has no audit record, and mjones is 14:01:00.9 against the
		// audit's 14:00:00.950.
		file("mainframe.txt", "HEADER1\nHEADER2\njdoe 2010-07-23-13.39.28.929242 FAP2\nbob 2010-07-23-14.00.00.000000 FAP9\nmjones 2010-07-23-14.01.00.900000 FAP4\n\n");
		ChildJvm run = ChildJvm.run(tmp.getRoot(), AuditLogReport.class,
				"-p", "audit.properties", "-o", "report", "-m", "mainframe.txt", "-z", "UTC", "-v", "1");
		Workbook workbook = Workbook.getWorkbook(new File(tmp.getRoot(), "report.xls"));
		Sheet audit = workbook.getSheet("Audit Log");
		assertEquals(run.output, "Audit Log Location", audit.getCell(0, 3).getContents());
		assertEquals("jdoe", audit.getCell(4, 4).getContents());
		assertEquals("asmith", audit.getCell(4, 5).getContents());
		assertEquals("short line", audit.getCell(1, 7).getContents());
		// mjones's records are 59.95 seconds apart, within the variance of one minute
		assertEquals("bob", LogReportsTest.column(workbook.getSheet("Mainframe Log Only"), "Date/time", 1));
		assertEquals(0, copies.list().length);
	}

	@Test
	public void compareDirsOverSshWritesTheSameSheetsAsLocalMode() throws Exception {
		file("remote/d1/same", "a");
		file("remote/d2/same", "a");
		new File(remote, "d2/same").setLastModified(new File(remote, "d1/same").lastModified());
		file("remote/d1/s/diff", "abc");
		file("remote/d2/s/diff", "abcdef");
		file("remote/d1/only1", "x");
		file("remote/d2/s/only2", "y");
		file("remote/d1/1", "a");
		file("remote/d2/1", "abc");
		file("remote/d1/r x", "r");
		shareRemote(remote);
		file("dirs.properties", "host1=127.0.0.1\nuser1=" + USER + "\npassword1=" + PASSWORD + "\ndirectory1=" + remote.getPath()
				+ "/d1/\nhost2=localhost\nuser2=" + USER + "\npassword2=" + PASSWORD + "\ndirectory2=" + remote.getPath() + "/d2\n");
		ChildJvm run = ChildJvm.run(tmp.getRoot(), CompareDirs.class, "-p", "dirs.properties", "-o", "out.xls", "-f");
		assertEquals(run.output, 0, run.exitValue);
		LogReportsTest.assertCompareDirsSheets(new File(tmp.getRoot(), "out.xls"));
		// directory2 now points at d3, which does not exist, so the listing error is reported and
		// no workbook is written.
		file("dirs.properties", "host1=127.0.0.1\nuser1=" + USER + "\npassword1=" + PASSWORD + "\ndirectory1=" + remote.getPath()
				+ "/d1\nhost2=localhost\nuser2=" + USER + "\npassword2=" + PASSWORD + "\ndirectory2=" + remote.getPath() + "/d3\n");
		run = ChildJvm.run(tmp.getRoot(), CompareDirs.class, "-p", "dirs.properties", "-o", "none.xls");
		assertTrue(run.output, run.output.contains("No such file or directory"));
		assertFalse(new File(tmp.getRoot(), "none.xls").exists());
	}

	@Test
	public void gcTimeBetweenForClonesFetchesEachClonesLog() throws Exception {
		// c1's log name carries the pid from c1.pid; c2's pid file says 77 but only a plain gc.log
		// exists, and the archive shows that plain file was fetched for c2.
		file("remote/c1/c1.pid", "4242\n");
		file("remote/c1/gc.log.4242", LogReportsTest.gcLog());
		file("remote/c2/c2.pid", "77\n");
		file("remote/c2/gc.log", LogReportsTest.gcLog());
		shareRemote(remote);
		// hosts lists host names, and each host's user, password, basedir and space-separated
		// clones are keyed by that name; each clone's directory lies under basedir.
		String properties = "hosts=127.0.0.1\narchive.dir=archive\n127.0.0.1.user=" + USER + "\n127.0.0.1.password=" + PASSWORD
				+ "\n127.0.0.1.basedir=" + remote.getPath() + "\n127.0.0.1.clones=c1 c2";
		file("gc.properties", properties + "\n");
		ChildJvm run = ChildJvm.run(tmp.getRoot(), GCTimeBetweenForClones.class, "-p", "gc.properties", "-o", "ok");
		assertEquals(run.output, 0, run.exitValue);
		// Fetched logs are kept under archive.dir/host/clone/ in a subfolder per run; c2's copy
		// lands in a subfolder with the same name as c1's.
		File[] days = new File(tmp.getRoot(), "archive/127.0.0.1/c1").listFiles();
		assertTrue(new File(days[0], "gc.log.4242").isFile());
		assertTrue(new File(tmp.getRoot(), "archive/127.0.0.1/c2/" + days[0].getName() + "/gc.log").isFile());
		Workbook workbook = Workbook.getWorkbook(new File(tmp.getRoot(), "ok.xls"));
		assertEquals(":00:45 :01:25", LogReportsTest.column(workbook.getSheet("Time Between GCs"), "c1", 0));
		// The location sheet lists each log as host:path.
		assertTrue(workbook.getSheet("GC File Location").findCell("127.0.0.1:" + remote.getPath() + "/c1/gc.log.4242") != null);

		file("gc.properties", properties + " c3\n");
		// Clone c3 has no directory, so the run exits 1 with a message, yet c1's data still
		// reaches the workbook.
		run = ChildJvm.run(tmp.getRoot(), GCTimeBetweenForClones.class, "-p", "gc.properties", "-o", "errors");
		assertEquals(run.output, 1, run.exitValue);
		assertTrue(run.output, run.output.contains("Clone 'c3' will not be processed"));
		assertEquals(":00:45 :01:25", LogReportsTest.column(
				Workbook.getWorkbook(new File(tmp.getRoot(), "errors.xls")).getSheet("Time Between GCs"), "c1", 0));

		// A missing user is fatal, whatever fails after it
		file("gc.properties", properties.replace("127.0.0.1.user=" + USER + "\n", "") + "\n");
		run = ChildJvm.run(tmp.getRoot(), GCTimeBetweenForClones.class, "-p", "gc.properties", "-o", "fatal");
		// Exit value 2 and no workbook at all.
		assertEquals(run.output, 2, run.exitValue);
		assertFalse(new File(tmp.getRoot(), "fatal.xls").exists());
	}

	private ChildJvm checkWindows(String connection, String processes) throws Exception {
		// One connection whose type links it to the process list of that type; the connection
		// argument adds fields as a leading-comma fragment.
		file("config.json", "{\"connections\":[{\"server\":\"localhost\",\"user\":\"" + USER + "\",\"password\":\"" + PASSWORD
				+ "\",\"type\":\"web\"" + connection + "}],\"processTypes\":[{\"type\":\"web\",\"processes\":[" + processes + "]}]}");
		return ChildJvm.run(tmp.getRoot(), CheckWindows.class, "-c", "config.json");
	}

	@Test
	public void checkWindowsExitsByWhatRuns() throws Exception {
		// sshd runs, so exit 0; with "process":true a missing process gives exit 2 and is named,
		// while with "process":false a missing process still exits 0.
		ChildJvm run = checkWindows("", "\"sshd\"");
		assertEquals(run.output, 0, run.exitValue);
		assertTrue(run.output, run.output.contains("all expected processes found"));
		run = checkWindows(",\"process\":true", "\"sshd\",\"nosuchprocess\"");
		assertEquals(run.output, 2, run.exitValue);
		assertTrue(run.output, run.output.contains("not running: nosuchprocess"));
		run = checkWindows(",\"process\":false", "\"nosuchprocess\"");
		assertEquals(run.output, 0, run.exitValue);
		// A missing config, malformed JSON and a connection given as a string all exit 1, as does
		// a connection without a server, which logs an ERROR.
		assertEquals(1, ChildJvm.run(tmp.getRoot(), CheckWindows.class, "-c", "missing.json").exitValue);
		for (String config : new String[] { "{\"connections\": [}", "{\"connections\": [\"localhost\"]}" }) {
			file("config.json", config);
			run = ChildJvm.run(tmp.getRoot(), CheckWindows.class, "-c", "config.json");
			assertEquals(run.output, 1, run.exitValue);
		}
		file("config.json", "{\"connections\": [{\"user\":\"u\",\"password\":\"p\",\"type\":\"web\"}]}");
		run = ChildJvm.run(tmp.getRoot(), CheckWindows.class, "-c", "config.json");
		assertEquals(run.output, 1, run.exitValue);
		assertTrue(run.output, run.output.contains("ERROR") && run.output.contains("Server is required for each connection"));
	}
}

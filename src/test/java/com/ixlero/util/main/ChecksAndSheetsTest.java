/*
 * Runs several command-line tools in child JVMs and checks their output files, exit values and
 * printed text. Before each test a local HTTP server starts. It records every request, in order,
 * as method, URI, body and Authorization header. It answers 401 with a Basic challenge when that
 * header is absent and 201 when it is present, and it is the target of the port and PUT tests. The
 * database checks use an in-memory H2 database and a port with nothing listening.
 */
package com.ixlero.util.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixlero.util.ChildJvm;
import com.sun.net.httpserver.HttpServer;

public class ChecksAndSheetsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	/**
	 * The server's handler thread fills this list and the test reads it. Adds to it are
	 * synchronized on the list itself.
	 */
	private final List<String> requests = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port; the tests read it back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ new String(exchange.getRequestBody().readAllBytes()) + " "
						+ exchange.getRequestHeaders().getFirst("Authorization"));
			}
			if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"pps\"");
				// A length of -1 sends the status with no response body.
				exchange.sendResponseHeaders(401, -1);
			} else {
				exchange.sendResponseHeaders(201, -1);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once, so the next test can start a fresh one.
		server.stop(0);
	}

	private File file(String path, String text) throws Exception {
		return ChildJvm.write(new File(tmp.getRoot(), path), text);
	}

	@Test
	public void cyberArkExcelMarksEveryDataRowAndReportsWhatIsLeft() throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		// Row 0 is a header and row 1 a sample row, so data starts at row 2. Names go in columns 1
		// and 2, and a preset mark goes in column 7.
		String[][] rows = {{"First", "Last"}, {"Sample", "Row"}, {"Jane", "Doe", "x"}, {"John", "Smith"}, {"Ann", "Gone", "x"}, {"Mary", "Lee"}};
		for (int i = 0; i < rows.length; i++) {
			Row row = sheet.createRow(i);
			row.createCell(1).setCellValue(rows[i][0]);
			row.createCell(2).setCellValue(rows[i][1]);
			if (rows[i].length > 2) {
				row.createCell(7).setCellValue(rows[i][2]);
			}
		}
		File excel = new File(tmp.getRoot(), "users.xlsx");
		try (FileOutputStream out = new FileOutputStream(excel)) {
			workbook.write(out);
		}
		// The quoted name has a parenthesised part and a trailing department after a comma, and
		// the report below still does not list it as missing.
		file("tim.csv", "Name\n\"Jane (JJ) Doe, Finance\"\nJohn Smith\nMary Lee\nBob Brown\n");
		ChildJvm run = ChildJvm.run(tmp.getRoot(), CyberArkExcel.class,
				"--excel-file", "users.xlsx", "--tim-users-file", "tim.csv", "--report-file", "report.txt");
		assertFalse(run.output, run.output.contains("Log4j API"));
		try (XSSFWorkbook marked = new XSSFWorkbook(new FileInputStream(excel))) {
			List<String> marks = new ArrayList<String>();
			for (int i = 2; i < rows.length; i++) {
				marks.add(marked.getSheetAt(0).getRow(i).getCell(7).getStringCellValue());
			}
			// From row 2 on: a row already marked x whose name is listed keeps x, other listed
			// names get +, and the row whose name is not listed gets - in place of its x.
			assertEquals(Arrays.asList("x", "+", "-", "+"), marks);
		}
		// Names missing from the spreadsheet are reported in lower case.
		assertEquals("TIM users not found in Excel spreadsheet:\nbob brown\n", ChildJvm.read(new File(tmp.getRoot(), "report.txt")));

		// The spreadsheet now carries the marks from the first run, and a list naming only a
		// present user reports none missing.
		file("tim.csv", "Name\nJohn Smith\n");
		ChildJvm.run(tmp.getRoot(), CyberArkExcel.class,
				"--excel-file", "users.xlsx", "--tim-users-file", "tim.csv", "--report-file", "report.txt");
		assertEquals("All TIM users found in Excel spreadsheet:\n", ChildJvm.read(new File(tmp.getRoot(), "report.txt")));

		// A blank row ends the data
		sheet.removeRow(sheet.getRow(3));
		try (FileOutputStream out = new FileOutputStream(excel)) {
			workbook.write(out);
		}
		// Row 3 held the only listed name, so once it is removed that name is reported missing.
		ChildJvm.run(tmp.getRoot(), CyberArkExcel.class,
				"--excel-file", "users.xlsx", "--tim-users-file", "tim.csv", "--report-file", "report.txt");
		assertEquals("TIM users not found in Excel spreadsheet:\njohn smith\n", ChildJvm.read(new File(tmp.getRoot(), "report.txt")));
	}

	private String dbProperties(String connectString) {
		// A limit of 2 attempts with a retry interval of 0 keeps the failing case to two quick
		// tries.
		return "dbconnect.driver=org.h2.Driver\ndbconnect.connectString=" + connectString
				+ "\ndbconnect.user=sa\ndbconnect.password=\ndbconnect.connectAttemptLimit=2\ndbconnect.retryInterval=0\n";
	}

	@Test
	public void dbConnectExitValues() throws Exception {
		file("db.properties", dbProperties("jdbc:h2:mem:pps"));
		// A reachable in-memory database gives exit value 0.
		assertEquals(0, ChildJvm.run(tmp.getRoot(), DBConnect.class, "-p", "db.properties").exitValue);
		int closedPort;
		// Binding port 0 and closing the socket at once yields a port with nothing listening on
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		file("nobody.properties", dbProperties("jdbc:h2:tcp://127.0.0.1:" + closedPort + "/pps"));
		// The configuration prints bare messages. Passing it with -Dlog4j.configuration makes the
		// tool keep it, so the attempt lines reach the output.
		file("log4j.properties", "log4j.rootLogger=DEBUG, out\nlog4j.appender.out=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.out.layout=org.apache.log4j.PatternLayout\nlog4j.appender.out.layout.ConversionPattern=%m%n\n");
		ChildJvm run = ChildJvm.run(tmp.getRoot(), Arrays.asList("-Dlog4j.configuration=file:log4j.properties"), DBConnect.class,
				"-p", "nobody.properties");
		// A connection that fails after every attempt ends with 3; the last run, with no
		// properties argument, ends with 2.
		assertEquals(run.output, 3, run.exitValue);
		// Attempts stop at the limit of 2.
		assertTrue(run.output, run.output.contains("Connect attempt 2"));
		assertFalse(run.output, run.output.contains("Connect attempt 3"));
		assertEquals(2, ChildJvm.run(tmp.getRoot(), DBConnect.class).exitValue);
	}

	@Test
	public void portConnectionTestReportsEachLine() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// There are three lines: the open server port, the closed port, and an entry with no port.
		// The output lines are checked in this same order.
		file("hosts.txt", "127.0.0.1:" + server.getAddress().getPort() + "\n127.0.0.1:" + closedPort + "\nnoport\n");
		ChildJvm run = ChildJvm.run(tmp.getRoot(), PortConnectionTest.class, "-h", "hosts.txt", "-t", "5");
		String[] lines = run.output.split("\n");
		assertTrue(run.output, lines[0].contains("contacted ok"));
		assertTrue(run.output, lines[1].contains("Connection refused"));
		assertTrue(run.output, lines[2].contains("Incorrect format"));
	}

	@Test
	public void sendHttpPutSendsTheContent() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
		ChildJvm run = ChildJvm.run(tmp.getRoot(), SendHttpPut.class, "-u", url, "-c", "hello", "-n", "user", "-p", "pw");
		// The first PUT carries no Authorization header and meets the 401 challenge. The tool
		// sends it again with Basic credentials built from -n and -p, so the server records two
		// requests.
		assertEquals(Arrays.asList("PUT /x hello null", "PUT /x hello Basic dXNlcjpwdw=="), requests);
		assertTrue(run.output, run.output.contains("Response code from put: 201"));
		assertTrue(run.output, run.output.contains("Response message from put: Created"));
		// Because the server answers 201 only to a request with an Authorization header, the tool
		// still sends credentials when no -p is given.
		run = ChildJvm.run(tmp.getRoot(), SendHttpPut.class, "-u", url, "-c", "again", "-n", "user");
		assertTrue(run.output, run.output.contains("Response code from put: 201"));
	}
}

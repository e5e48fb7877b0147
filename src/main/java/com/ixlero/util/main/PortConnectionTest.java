/*
 * Probes a list of servers from the command line: each "host:port" line of the -h file gets a TCP
 * connection, a minimal HTTP/1.0 GET and a wait for one byte of reply. Every failure on a line is
 * logged and that line skipped, so the run goes on to the end of the file. Output goes through
 * log4j after SimpleLog4jConfig.doIt has set it up.
 */
package com.ixlero.util.main;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class PortConnectionTest {
	private static Logger logger = Logger.getLogger(PortConnectionTest.class);
	public static void main(String[] args) {
		String strHostPortFile = null;
		// Kept in seconds and multiplied by 1000 when set as the socket read timeout.
		int iTimeout = 30;  // seconds

		// Runs before any logging, so the usage text and the results go through whatever
		// configuration it sets.
		SimpleLog4jConfig.doIt();

		GetOpt go = new GetOpt(args, "?h:t:");
		int ch = -1;
		boolean bUsagePrint = (args.length == 0);
		while ((ch = go.getopt()) != -1) {
			if ((char) ch == '?') {
				bUsagePrint = true;
			} else
			if ((char) ch == 'h') {
				strHostPortFile = go.optArgGet();
			} else
			if ((char) ch == 't') {
				// -1 is passed as the second argument, and a timeout of -1 is treated as a usage
				// error below.
				iTimeout = go.processArg(go.optArgGet(), -1);
			}
		}

		String strUsage = 
			  "Usage: java [-Dlog4j.configuration=<log4j config url>] gov.ed.fsa.ita.PortConnectionTest\n"
			+ "\t-h <host/port file> [-t <timeout, in seconds. Default is 30>]\n\n"
			+ "Reads the file indicated by the -h option. Each line is in the format, 'host_addr_or_name:port'\n"
			+ "If the log4j.configuration parameter is not set, output is written to standard out.";

		if (bUsagePrint || strHostPortFile == null || iTimeout == -1) {
			logger.warn(strUsage);
			return;
		}

		LineNumberReader lnr;
		try {
			lnr = new LineNumberReader(new FileReader(strHostPortFile));
		} catch (FileNotFoundException e) {
			logger.error("Host/port file '" + strHostPortFile + "' not found");
			return;
		}
		String strLine = null;

		try {
			while ((strLine = lnr.readLine()) != null) {
				// StringTokenizer skips empty tokens, so "host::80" still gives two tokens, while
				// a blank line or "a:b:c" fails the count check.
				StringTokenizer st = new StringTokenizer(strLine, ":");
				if (st.countTokens() != 2) {
					logger.error("Host/port file '" + strHostPortFile + "', line " + lnr.getLineNumber()
							+ ": Incorrect format, expected 'host_name_or_ip:port', found + '" + strLine
							+ "'");
					continue;
				}
				String strHost = st.nextToken();
				String strPort = st.nextToken();
				int iPort = -1;
				try {
					iPort = Integer.parseInt(strPort);
				} catch (NumberFormatException e) {
					logger.error("Host/port file '" + strHostPortFile + "', line " + lnr.getLineNumber()
							+ ": Incorrect format, expected 'host_name_or_ip:port', found + '" + strLine
							+ "' (port must be an integer)");
					continue;
				}

				Socket socket = null;
				try {
					socket = new Socket (strHost, iPort);
					// The timeout is set after the connection is made, so it bounds only the read
					// below, not the connect.
					socket.setSoTimeout(iTimeout * 1000);
				} catch (IOException e) {
					logger.error("Connecting to host '" + strHost + "', port '" + iPort
							+ "': " + e.getMessage());
					continue;
				}
				
				// The socket is closed whatever the outcome, so no connection stays open.
				try {
					// Request a get
					try {
						OutputStream out = socket.getOutputStream();
						// No autoflush, hence the explicit flush; the blank line after the header
						// ends the request.
						PrintWriter outw = new PrintWriter(out, false);
						outw.print("GET / HTTP/1.0\r\n");
						outw.print("Accept: text/plain, text/html, text/*\r\n");
						outw.print("\r\n");
						outw.flush();
					} catch (IOException e) {
						logger.error("Writing to host '" + strHost + "', port '" + iPort
								+ "': " + e.getMessage());
						// This continue still runs the finally block, so the socket is closed.
						continue;
					}
				
					// Read the response
					try {
						BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
						byte [] baReply = new byte [1];
						// Reads at most one byte; any reply, or even end of stream (read returns
						// -1 without an exception), counts as success, and only an I/O error or
						// timeout fails.
						bis.read(baReply);
					} catch (IOException e) {
						logger.error("Reading from host '" + strHost + "', port '" + iPort
								+ "': " + e.getMessage());
						continue;
					}
				
					logger.info("Host '" + strHost + "', port '" + iPort
							+ "' contacted ok");
				} finally {
					try {
						socket.close();
					} catch (IOException e) {
						// Nothing is left to do with the socket
					}
				}
				
			}
			lnr.close();
		} catch (IOException e) {
			// getLineNumber gives the count of lines read so far, which locates the failing read.
			logger.error("Reading host/port file '"
					+ strHostPortFile + "', line " + lnr.getLineNumber()
					+ ": " + e.getMessage());
		}
	}
}

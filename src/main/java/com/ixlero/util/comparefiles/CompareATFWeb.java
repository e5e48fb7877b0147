package com.ixlero.util.comparefiles;

import com.ixlero.util.main.GetOpt;
import com.ixlero.util.main.SimpleLog4jConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class takes two input directories, each of which has one or more files.  
 * The files are comma delimited.
 * The first set of files is termed ATF log files, the second set of files is termed web log files.
 * 
 * This program gets the JSESSIONID from the ATF log files then compare it to the
 * corresponding JSESSIONID in the web logs.
 * For each JSESSIONID match of a User ID not yet written, the program logs the timestamps
 * for both logs, the JSESSIONID, the User ID and the browser.
 * 
 * Format of the program usage:
 * CompareATFWeb -n <first dir> -t <second dir> -o <output-file> [-d]
 *
 * All files in the first directory will be compared with all files in the second directory
 * (for both ATF and WEB dirs files can be of any extension)
 * 
 */
public class CompareATFWeb {

	private static final Logger logger = Logger.getLogger(CompareATFWeb.class);
	private static String firstDirPath = null;
	private static File firstDir = null;
	private static String secondDirPath = null;
	private static File secondDir = null;
	private static String outputFilePath = null;
	private static boolean debugFlag = false;

	/**
	 * Keys are user IDs already written; values are always null. Kept across all file pairs, so
	 * each user ID is written at most once per run.
	 */
	private static Map<String, Object> processedUserIds = new HashMap<String, Object>();
	private static int weblogRecords = 0;
	private static int jsessionMatches = 0;
	private static int useridMatches = 0;
	private static int logFiles = 0;

	public static void main(String args[]) {

		try {
			// Initialize and load the Log4j Configuration.
			SimpleLog4jConfig.doIt();

			// n, t and o take an argument; d is a flag.
			GetOpt go = new GetOpt(args, "?n:t:o:dl");
			int ch = -1;
			boolean usagePrinted = false;
			if (args.length == 0) {
				usagePrinted = true;
			}
			while ((ch = go.getopt()) != -1) {
				if ((char) ch == '?') {
					usagePrinted = true;
					continue;
				}
				if ((char) ch == 'n') {
					firstDirPath = go.optArgGet();
					logger.debug("strDir1 = " + firstDirPath);
				} else if ((char) ch == 't') {
					secondDirPath = go.optArgGet();
					logger.debug("strDir2 = " + secondDirPath);
				} else if ((char) ch == 'o') {
					outputFilePath = go.optArgGet();
					logger.debug("strOutputFilePath = " + outputFilePath);
				} else if ((char) ch == 'd') {
					debugFlag = true;
				}
			}

			if (usagePrinted == false && firstDirPath != null && secondDirPath != null && outputFilePath != null) {
				firstDir = new File(firstDirPath);
				// Only rejects an existing regular file. A missing path makes list() return null,
				// which the next check reports.
				if (firstDir.isFile()) {
					logger.error("Error:The value of the -n option is not a valid directory");
					return;
				}
				String[] firstFiles = firstDir.list();
				if (firstFiles == null || firstFiles.length == 0) {
					logger.error("Error:The directory pointed to by -n option has no files.");
					return;
				}
				secondDir = new File(secondDirPath);
				if (secondDir.isFile()) {
					logger.error("Error:The value of the -t option is not a valid directory");
					return;
				}
				String[] secondFiles = secondDir.list();
				if (secondFiles == null || secondFiles.length == 0) {
					logger.error("Error:The directory pointed to by -t option has no files.");
					return;
				}
				compareFiles();
			} else {
				logger.error("Usage (-d causes to put debug information into the output):"
						+ " gov.ed.fsa.ita.util.comparefiles.CompareATFWeb -n <directory-holding-first-files>"
						+ " -t <directory-holding-second-files> -o <path-to-output-file> -d\n");
				return;
			}
		} catch (Exception ex) {
			logger.error("Exception occurred in main() of ", ex);
			ex.printStackTrace();
		}
	}

	private static void compareFiles() {

		BufferedReader atfReader = null;
		BufferedWriter out = null;
		String atfFilePath = null;
		String webLogFilePath = null;
		String atfRecord = null;
		WebLogRecordContainer weblogContainer = null;
		WebLogRecord weblogRecord = null;
		long startTime = System.currentTimeMillis();

		try {
			// false truncates any existing output file.
			out = new BufferedWriter(new FileWriter(outputFilePath, false));
			logOutProcessing(
					out,
					"\n#Format: <atf-log-timestamp>,<web-log-timestamp>,<atf-log-jsession-id>,<userid>,<browser-info>");
			out.flush();
		} catch (IOException ioEx) {
			logger.error("File " + outputFilePath + " Could not be created", ioEx);
			ioEx.printStackTrace();
			return;
		}
		try {
			int atfFileNumber = 0;
			for (String atfFile : firstDir.list()) {
				logOutProcessing(out, "\n\n=====Started processing ATF Log file: " + atfFile + "\n");
				atfFilePath = firstDirPath + System.getProperty("file.separator") + atfFile;
				int atfLineCount = 0;
				for (String webLogFile : secondDir.list()) {
					// Reopened for every web log file because each pass reads the ATF file to its
					// end.
					atfReader = new BufferedReader(new FileReader(atfFilePath));
					logOutProcessing(out, "\n\n=====Started processing WEB LOG Output file: " + webLogFile + "\n");
					webLogFilePath = secondDirPath + System.getProperty("file.separator") + webLogFile;
					weblogContainer = new WebLogRecordContainer();
					weblogContainer.load(webLogFilePath);
					weblogRecords += weblogContainer.getSize();
					int matchesPerLogFile = 0;
					while ((atfRecord = atfReader.readLine()) != null) {
						// The session ID is the text before the first comma, or the whole line without
						// one. A line "S1,T1,U1" gives session S1, ATF timestamp T1 and user U1.
						String jSessionId = atfRecord.indexOf(',') == -1 ? atfRecord : atfRecord.substring(0, atfRecord.indexOf(','));
						weblogRecord = weblogContainer.findRecord(jSessionId);
						String fields[] = atfRecord.split(",");
						// A line without a timestamp and a user ID is not matched.
						if (weblogRecord != null && fields.length > 2) {
							String atfTimeStamp = fields[1];
							String userId = fields[2];
							jsessionMatches++;
							// Only the first match for a user ID is written. jsessionMatches
							// counts every match.
							if (!processedUserIds.containsKey(userId)) {
								out.write(atfTimeStamp + ",");
								out.write(weblogRecord.getTimeStamp() + ",");
								out.write(jSessionId + ",");
								out.write(userId + ",");
								out.write(weblogRecord.getBrowser());
								out.write("\n");
								out.flush();
								processedUserIds.put(userId, null);
								useridMatches++;
								matchesPerLogFile++;
							}
						}
						atfLineCount++;
						// Progress every 3000 lines. The count runs across all web log files for
						// the current ATF file.
						if (atfLineCount % 3000 == 0) {
							logger.info("Processed " + atfLineCount + " records");
						}
					}
					logOutProcessing(out, "\n\n=====Completed processing WEBLOG Output file: " + webLogFile
							+ " for ATF Log : " + atfFile + "\n");
					logOutProcessing(out, "Matches per log file per ATF file: " + matchesPerLogFile + "\n");
					out.flush();
					atfReader.close();
					// Web log files are counted only during the first ATF file's pass, so each is
					// counted once. weblogRecords, by contrast, is added once per ATF and web file
					// pair.
					if (atfFileNumber == 0) {
						logFiles++;
					}
				}
				logOutProcessing(out, "\n\n\n\n=====Completed processing all WEBLOG Output files for ATF Log: "
						+ atfFile + "\n");
				out.flush();
				atfFileNumber++;
			}
			long elapsedTime = System.currentTimeMillis() - startTime;
			logOutProcessing(
					out,
					"\n\n\n\n=====Congratulations, process completed.\n" + "# of ATF files: " + atfFileNumber
							+ "; # of weblog files: " + logFiles + "; # of weblog records: " + weblogRecords
							+ "; UserID matches: " + useridMatches + "; jsessionid matches: " + jsessionMatches
							+ "; Processing time in ms: " + elapsedTime);
			out.close();
		} catch (IOException iox) {
			logger.error("IO Exception occurred in compareFiles() ", iox);
			iox.printStackTrace();
		}
	}

	/**
	 * Messages always go to the log but reach the output file only with -d. Without -d the output
	 * file holds just the match lines.
	 */
	private static void logOutProcessing(BufferedWriter out, String msg) throws IOException {
		logger.info(msg);
		if (debugFlag) {
			out.write(msg);
		}
	}
}

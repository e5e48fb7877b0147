/*
 * Counts, across one or more input files, how often each leading IPv4 address appears on lines
 * containing a search string, and writes "ip<TAB>count" lines. The -f option may repeat, and -f,
 * -o and -s are all required. Any open, read or write error is logged and ends the run at once.
 */
package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
*	A class to process IHS logs
*
*/
public class ProcessIhsLogs {

	static {
		// Runs when the class is initialised, so the build details are logged before main starts.
		JarInfo.logOnce();
	}

	private static final Logger logger = Logger.getLogger(ProcessIhsLogs.class);

	/**
	*	main Method
	*
	*	@param	args - Command line args
	*/
	public static void main(String[] args) {
		SimpleLog4jConfig.doIt();
		List<String> inputFiles = new ArrayList<String>();
		String outputFile = null;
		String searchString = null;
		Map<String, Integer> results = new TreeMap<String, Integer>();
		// The line must begin with four dot-separated groups of 1 to 3 digits followed by a space;
		// the trailing ".*" lets matches() cover the whole line.
		Pattern ipPattern = Pattern.compile("^(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}) .*");
		GetOpt go = new GetOpt(args, "?f:o:s:");
		int ch = -1;
		boolean bUsagePrint = (args.length == 0);
		while ((ch = go.getopt()) != -1) {
			if ((char) ch == '?') {
				bUsagePrint = true;
			} else
			if ((char) ch == 'f') {
				inputFiles.add(go.optArgGet());
			} else
			if ((char) ch == 'o') {
				outputFile = go.optArgGet();
			}  else
			if ((char) ch == 's') {
				searchString = go.optArgGet();
			} 
		}
		if (bUsagePrint || inputFiles.isEmpty() || outputFile == null || searchString == null) {
			System.err.println("Usage error.");
			System.exit(0);
		}
		
		BufferedReader in;
		for (String inputFile : inputFiles) {
			try {
				in = new BufferedReader(new FileReader(inputFile));
			} catch (IOException ex) {
				logger.error("Opening input file " + inputFile + ": " + ex);
				// A failure on any file ends the run with nothing written, even for files already
				// counted.
				return;
			}
			try {
				String line;
				while  ((line = in.readLine()) != null) {
					// The cheap substring test runs before the regex; the search string may appear
					// anywhere, including inside the address.
					if (line.indexOf(searchString) == -1) {
						continue;
					}
					Matcher matcher = ipPattern.matcher(line);
					if (!matcher.matches()) {
						continue;
					}
					String ip = matcher.group(1).trim();
					// A first sighting starts from 0, and the pre-increment stores 1.
					Integer count = results.get(ip) == null ? 0 : results.get(ip);
					results.put(ip, ++count);
				}
				in.close();
			} catch (IOException ex) {
				logger.error("Reading input file " + inputFile + ": " + ex);
				return;
			}
		}
		
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(outputFile));
		} catch (IOException ex) {
			logger.error("Opening output file " + outputFile + ": " + ex);
			return;
		}
		for (Iterator<Map.Entry<String, Integer>> it = results.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Integer> result = it.next();
			try {
				out.write(result.getKey() + "\t" + result.getValue());
			} catch (IOException ex) {
				logger.error("Writing data to output file " + outputFile + ": " + ex);
				return;
			}
			try {
				out.newLine();
			} catch (IOException ex) {
				logger.error("Writing newline to output file " + outputFile + ": " + ex);
				return;
			}
		}
		try {
			out.close();
		} catch (IOException ex) {
			logger.error("Closing output file " + outputFile + ": " + ex);
		}
	}
}

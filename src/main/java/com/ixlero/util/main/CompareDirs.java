/*
 * Compares two directory trees, each either on the local machine or reached over SSH, and writes
 * the differences to an Excel workbook through jxl. process reads the options, the optional regex
 * files and the properties, and then calls processHostCommand once for each side. That method runs
 * a recursive long listing and parses it into a sorted map from relative path to FileInfoHolder.
 * process then sorts every entry into identical, different-property, one-side-only or excluded
 * lists, and writeSpreadsheet turns each list into one or more worksheets. The lists are instance
 * fields, so writeSpreadsheet must run only after both passes of process have filled them.
 * FileInfoHolder.equals reads the enclosing bMode and bUseFileSizeOnly flags, so the options must
 * be parsed before any comparison.
 */
package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.DateFormats;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.log4j.Logger;

/** This class compares the files and directories on two separate systems.
*
*/
public class CompareDirs {
	/** This private class is used to hold file information such as name, modification data, size, and owner/permission details
	*/
	private class FileInfoHolder implements Comparable<FileInfoHolder> {
		/** File name
		*/
		private String strName = null;
		/** File modification date
		*/
		private long lDateMod = 0;
		/** File size
		*/
		private long lSize = 0;
		/** File owner username
		*/
		private String strOwnerUser = null;
		/** File owner group
		*/
		private String strOwnerGroup = null;
		/** File mode
		*/
		private String strMode = null;
		/** Creates a new instance of the file info holder
		* @param strNameArg File name
		* @param lDateModArg File modification date
		* @param lSizeArg File size
		* @param strOwnerUserArg File owner username
		* @param strOwnerGroupArg File owner group name
		* @param strModeArg File mode
		*/
		FileInfoHolder(String strNameArg, long lDateModArg, long lSizeArg, String strOwnerUserArg, String strOwnerGroupArg, String strModeArg) {
			// The name stored here is the path relative to the compared root (for example
			// "c/f.txt"), because processHostCommand passes the prefix-stripped name; lDateMod is
			// epoch milliseconds, so getModDate builds a fresh Date on each call.
			strName = strNameArg;
			lDateMod = lDateModArg;
			lSize = lSizeArg;
			strOwnerUser = strOwnerUserArg;
			strOwnerGroup = strOwnerGroupArg;
			strMode = strModeArg;
		}
		/** Gets the file name
		* @return The file name
		*/
		public String getName() {return strName;}
		/** Gets the file modification date
		* @return The file modification date
		*/
		public Date getModDate() {return new Date(lDateMod);}
		/** Gets the file size
		* @return The file size
		*/
		public long getSize() {return lSize;}
		/** Gets the file owner username
		* @return The file owner username
		*/
		public String getOwnerUser() {return strOwnerUser;}
		/** Gets the file owner group name
		* @return The file owner group name
		*/
		public String getOwnerGroup() {return strOwnerGroup;}
		/** Gets the file mode
		* @return The file mode
		*/
		public String getMode() {return strMode;}
		/** Compares a different file info holder to this one by file name
		* @param oObject Object to compare to this one
		* @return If this is the same object, return 0; if this is &lt; the other one, return negative; if this is &gt; the other one, return positive
		*/
		public int compareTo(FileInfoHolder oObject) {return getName().compareTo(oObject.getName());}
		/** Determines if a different file info holder is equal to this one
		* @param oObject Object to compare to
		* @return True if other object is equal to this one, false otherwise
		*/
		public boolean equals(Object oObject) {
			// The only caller passes the holder found under the same key in the other host's map,
			// so the argument is always another FileInfoHolder with the same name.
			FileInfoHolder fih = (FileInfoHolder)oObject;
			// Starts true, so when the -m flag is off, owner, group and mode never affect the
			// result and only name, size and date decide.
			boolean bModeEquals = true;
			if(bMode) {
				//  Some filesystems won't produce ownership or group, otherwise we require
				//  full match
				if(getOwnerUser() != null && fih.getOwnerUser() != null && !getOwnerUser().equals(fih.getOwnerUser())) bModeEquals = false;
				// Each of the three checks is skipped when either side is null. For example, user
				// "u" against null still counts as equal, but "u" against "v" makes the pair
				// differ.
				if(getOwnerGroup() != null && fih.getOwnerGroup() != null && !getOwnerGroup().equals(fih.getOwnerGroup())) bModeEquals = false;
				// Mode is the permission string exactly as ls printed it, such as "-rw-r--r--", so
				// any extra marker character that ls appends also counts as a difference.
				if(getMode() != null && fih.getMode() != null && !getMode().equals(fih.getMode())) bModeEquals = false;
			}
    		// Size must always match, and the date must match unless -s was given. Example with
    		// -s: both sizes are 100 and the dates differ, so this returns true and the file goes
    		// to the identical list. Without -s the same pair is put on the different-properties
    		// sheet.
    		return  getName().equals(fih.getName()) &&
    			     (getModDate().equals(fih.getModDate()) || bUseFileSizeOnly) &&
			           getSize() == fih.getSize() && bModeEquals;
		}
		/** Gets a String representation of this object
		* @return A String representation of this object
		*/
		public String toString() {
			// Used only for logging or debugging: the date is cut to the minute in the default
			// time zone, so two holders that differ only in seconds print alike.
			StringBuffer sb = new StringBuffer("[");
			sb.append(getName()).append(", ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(getModDate())).append(", ").append(getSize()).append("]");
    		return sb.toString();
		}
	}
	/** Log4j logger
	*/
	private static Logger logger = Logger.getLogger(CompareDirs.class);
	/** Name of the output Excel workbook file
	*/
	private String strOutputFile = null;
	/** If true, the file modification date is not used to determine if a file is the same as another file; if false, both size and modification
	    date must be the same to be the same file
	*/
	protected boolean bUseFileSizeOnly = false;
	/** List of all files that are identical in both directories. They are put in the spreadsheet
	    only if bShowIdenticalFiles is true
	*/
	private ArrayList<FileInfoHolder> alSameFile = new ArrayList<FileInfoHolder>();
	/** List of all pairs of files that have the same name but different properties
	*/
	private ArrayList<List<FileInfoHolder>> alSameFileDifferentProps = new ArrayList<List<FileInfoHolder>>();
	/** List of all files that are on the host1 only
	*/
	private ArrayList<FileInfoHolder> alHost1Only = new ArrayList<FileInfoHolder>();
	/** List of all files that are on host 2 only
	*/
	private ArrayList<FileInfoHolder> alHost2Only = new ArrayList<FileInfoHolder>();
	/** List of all files that on host 1 that have been excluded.
	** The list will be printed out if and only if bShowExcludedFiles is true.
	*/
	private ArrayList<FileInfoHolder> alExcluded1 = new ArrayList<FileInfoHolder>();
	/** List of all files that on host 2 that have been excluded.
	** The list will be printed out if and only if bShowExcludedFiles is true.
	*/
	private ArrayList<FileInfoHolder> alExcluded2 = new ArrayList<FileInfoHolder>();
	/** Host name for host 1
	*/
	private String strHost1 = null;
	/** User name for remote host 1
	*/
	private String strUser1 = null;
	/** Password for remote host 1
	*/
	private String strPassword1 = null;
	/** Keyfile if remote host 1 is to be accessed through ssh with public key/private key
	*/
	private String strKeyfile1 = null;
	/** Directory for command on remote host 1
	*/
	private String strDirectory1 = null;
	/** Host name for host 2
	*/
	private String strHost2 = null;
	/** User name for remote host 2
	*/
	private String strUser2 = null;
	/** Password for remote host 2
	*/
	private String strPassword2 = null;
	/** Keyfile if remote host 2 is to be accessed through ssh with public key/private key
	*/
	private String strKeyfile2 = null;
	/** Directory for command on remote host 2
	*/
	private String strDirectory2 = null;
	/** If true, then files to be compared are on the local machine
	*/
	private boolean bLocal = false;
	/** If true, then owner user, owner group, and file permissions must also match
	*/
	boolean bMode = false;
	/** True if information on identical files should be put in spreadsheet, false otherwise
	*/
	private boolean bShowIdenticalFiles = false;
	/** True if information on excluded files should be put in spreadsheet, false otherwise
	*/
	private boolean bShowExcludedFiles = false;
	/** Main method that just creates an instance and runs a comparison. Parameter contains command-line arguments.
	*/
	public static void main(String args[]) {
		// On success process ends the JVM itself with System.exit(0). On an early error it just
		// returns, so main returns normally.
		CompareDirs cd = new CompareDirs();
		cd.process(args);
	}
	/** Processes the command-line options, shows usage information if necessary, and compares the directories
	* @param args Array of command-line arguments
	*/
	private void process(String args[]) {
		String strPropertiesFile = null;
		String strExclusionsFile = null;
		String strInclusionsFile = null;
		// These empty maps are only placeholders; both are replaced by the maps that
		// processHostCommand returns.
		Map<String, FileInfoHolder> mapFileInfo1 = new TreeMap<String, FileInfoHolder>();
		Map<String, FileInfoHolder> mapFileInfo2 = new TreeMap<String, FileInfoHolder>();
		SimpleLog4jConfig.doIt();
		// A letter followed by ':' takes an argument. That matches the chain below, which calls
		// optArgGet only for 1, 2, e, i, o and p, while ?, f, l, m, s and x are plain flags.
		GetOpt go = new GetOpt(args,"?1:2:e:fi:lmo:p:sx");
		int ch = -1;
		// Running with no arguments at all prints usage, as does an explicit -?.
		boolean bUsagePrint = (args.length == 0);
		// Each option only sets a field or a local; later options overwrite earlier ones. For
		// example "-o a.xls -o b.xls" writes b.xls, and letters not in this chain change nothing.
		while ((ch = go.getopt()) != -1)
			if((char)ch == '?') 		 {bUsagePrint = true;}
			else if((char)ch == 'e') strExclusionsFile = go.optArgGet();
			else if((char)ch == '1') strDirectory1 = go.optArgGet();
			else if((char)ch == '2') strDirectory2 = go.optArgGet();
			else if((char)ch == 'i') strInclusionsFile = go.optArgGet();
			else if((char)ch == 'l') bLocal = true;
			else if((char)ch == 'm') bMode = true;
			else if((char)ch == 'o') strOutputFile = go.optArgGet();
			else if((char)ch == 'p') strPropertiesFile = go.optArgGet();
			else if((char)ch == 'f') bShowIdenticalFiles = true;
			else if((char)ch == 's') bUseFileSizeOnly = true;
			else if((char)ch == 'x') bShowExcludedFiles = true;
		// The text is logged at info level through log4j, not printed to standard error, so it
		// shows only if the log configuration lets info messages through.
		String strUsage = "Usage: java [-dlog4j.configuration=<log4j config url>] gov.ed.fsa.ita.CompareDirs\n" +
			"\t-p <properties file> -o<output file> [-i <inclusions file>][-e<exclusions file>] [-f][-s] [-x] [-l]\n" +
			"\t[-1 <directory1>] [-2 <directory2>]\n" +
			"\n" +
			"Compares directory trees on two different computers. The exclusion file, if specified\n" +
			"contains a list of regular expressions, one per line. If any file name matches any of\n" +
			"the exclusion expressions, it is not included in the comparison.\n" +
			"\n" +
			"The properties file contains system information for the two computers whose directories\n" +
			"are to be compared. The properties are host1, user1, password1, directory1, and optionally keyfile1\n" +
			"for the first system, and host2, user2, password2, directory2, and optionally keyfile2 for the second\n" +
			"system. Keyfiles can be used to make ssh connections. directory1 and directory2 represent the top of\n" +
			"the directory trees to be compared. The optional -1 and -2 command line options may be used to specify\n" +
			"directories 1 and 2, respectively. If either option is specified, it overrides any corresponding\n" +
			"specification in the properties file. If both are specified, and the local option (-l) is selected,\n" +
			"the properties file need not be specified.\n" +
			"Output is written to a Microsoft Excel workbook specified by the -o option.\n" +
			"\n" +
			"If the -f option is specified, information for the full list of files, including ones that have the identical name, mod date, and size\n" +
			"will be put in the workbook. If the -x option is specifeid, information for files that have been\n" +
			"excluded will be put in the workbook. If the -s option is specified, only file size is used for\n" +
			"comparison, not modification date.\n" +
			"\n" +
			"The -i and -e options specify an inclusions and exclusions file, respectively. They may\n" +
			"each contain a list of regular expressions, one per line. If any of the expressions  in an\n" +
			"exclusions file match a file name, that file is not compared. If the inclusions file is\n" +
			"specified, only file names that match at least one of the expressions in the inclusions\n" +
			"file are included in the comparison. Inclusions and exclusions files are optional, and\n" +
			"they may be specified separately or together.\n" +
			"If the -l option is specified, it is assumed the files are on the local filesystem.";
		// Usage is shown if it was asked for, if there is no output file, or if there is neither a
		// properties file nor the full local trio. Example: "-l -1 /a -2 /b -o out.xls" passes
		// without -p, but "-1 /a -2 /b -o out.xls" without -l or -p shows usage.
		if(bUsagePrint || strOutputFile == null || !(strPropertiesFile != null || (bLocal && strDirectory1 != null && strDirectory2 != null))) {
			logger.info(strUsage);
			return;
		}
		/*  Read exclusion file
		*/
		ArrayList<Pattern> alExclusions = new ArrayList<Pattern>();
		// Each line of the exclusions file becomes one compiled regex. The patterns are applied
		// later with find(), so an unanchored pattern such as "tmp" excludes any path that
		// contains it anywhere.
		if(strExclusionsFile != null) {
			BufferedReader brExclusions = null;
			String strLine = null;
			try {
				// A missing file ends the run here, before any host is contacted, so a typo in -e
				// costs no listing time.
				brExclusions = new BufferedReader(new FileReader(strExclusionsFile));
			} catch(java.io.FileNotFoundException fnfe) {
				logger.error("Opening exclusions file '" + strExclusionsFile + "' not found");
				return;
			}
			try {
				while((strLine = brExclusions.readLine()) != null) {
					// Lines are compiled in file order; the order only affects which pattern is
					// tried first, not the outcome, because any single match is enough.
					alExclusions.add(Pattern.compile(strLine));
				}
			} catch(IOException ioe) {
				// A read failure part-way through also aborts the whole run rather than comparing
				// with a partial exclusion list.
				logger.error("Reading exclusions file '" + strExclusionsFile + "' not found");
				return;
			}
		}
		/*  Read inclusion file
		*/
		ArrayList<Pattern> alInclusions = new ArrayList<Pattern>();
		// Same format as the exclusions file. When the file is given, a path is kept only if at
		// least one of these patterns finds a match in it.
		if(strInclusionsFile != null) {
			BufferedReader brInclusions = null;
			String strLine = null;
			try {
				// As with exclusions, a missing file stops the run before any listing is made.
				brInclusions = new BufferedReader(new FileReader(strInclusionsFile));
			} catch(java.io.FileNotFoundException fnfe) {
				logger.error("Opening inclusions file '" + strInclusionsFile + "' not found");
				return;
			}
			try {
				while((strLine = brInclusions.readLine()) != null) {
					// Example: with the single pattern "\.conf$", "etc/app.conf" is included and
					// "etc/app.log" goes to the excluded list.
					alInclusions.add(Pattern.compile(strLine));
				}
			} catch(IOException ioe) {
				// A read failure here also aborts the run, so the comparison never runs with only
				// part of the inclusion list.
				logger.error("Reading inclusions file '" + strInclusionsFile + "' not found");
				return;
			}
		}
		/*  Read properties file
		*/
		Properties props = new Properties();
		// Only reached when -p was given. With -l and no -p, props stays empty and the directories
		// must come from -1 and -2, which the usage check above already guaranteed.
		if(strPropertiesFile != null) {
			try {
				// Any failure to open or parse the properties ends the run before the exclusion or
				// inclusion patterns are used.
				props.load(new FileInputStream(strPropertiesFile));
			} catch(java.io.FileNotFoundException fnfe) {
				logger.error("Properties file '" + strPropertiesFile + "' not found");
				return;
			} catch(IOException ioe) {
				logger.error("Reading properties file'" + strPropertiesFile + "': " + ioe.getMessage());
				return;
			}
			// In local mode both host names are just labels for the logs and the sheet titles, so
			// the local host name, or "localhost" if the name can't be found, is used for both
			// sides.
			if(bLocal) {
				try {strHost1 = strHost2 = InetAddress.getLocalHost().getHostName();} catch(UnknownHostException uhe) {strHost2 = "localhost"; strHost1 = "localhost";}
			} else {
				//  Search for hosts
				strHost1 = props.getProperty("host1");
				// host1, user1 and password1 are each required for a remote side, and the first
				// one missing ends the run. keyfile1 is optional and stays null when it is absent.
				if(strHost1 == null) {logger.error("Properties file '" + strPropertiesFile + "', required property 'host1' not found");return;}
				strUser1 = props.getProperty("user1");
				if(strUser1 == null) {logger.error("Properties file '" + strPropertiesFile + "', required property 'user1' not found");return;}
				strPassword1 = props.getProperty("password1");
				if(strPassword1 == null) {logger.error("Properties file '" + strPropertiesFile + "', required property 'password1' not found");return;}
				strKeyfile1 = props.getProperty("keyfile1");
			}
			// Host 2 follows the same rules as host 1: host2, user2 and password2 are required,
			// and keyfile2 may be absent.
			if(!bLocal) {
				strHost2 = props.getProperty("host2");
				if(strHost2 == null) {logger.error("Properties file '" + strPropertiesFile + "', required property 'host2' not found");return;}
				strUser2 = props.getProperty("user2");
				if(strUser2 == null) {logger.error("Properties file '" + strPropertiesFile + "', required property 'user2' not found");return;}
				strPassword2 = props.getProperty("password2");
				if(strPassword2 == null) {logger.error("Properties file '" + strPropertiesFile + "', required property 'password2' not found");return;}
				strKeyfile2 = props.getProperty("keyfile2");
			}
		}
		// A directory given with -1 or -2 overrides directory1 or directory2 from the properties
		// file. If both sources are missing, the run ends here.
		strDirectory1 = strDirectory1 == null ? props.getProperty("directory1") : strDirectory1;
		if(strDirectory1 == null) {logger.error("Properties file '" + strPropertiesFile + "', required property 'directory1' not found"); return;}
		// Same precedence for the second directory: -2 first, then directory2 from the properties.
		strDirectory2 = strDirectory2 == null ? props.getProperty("directory2") : strDirectory2;
		if(strDirectory2 == null) {logger.error("Properties file '" + strPropertiesFile + "', required property 'directory2' not found"); return;}
		// A trailing slash is dropped, so "/a/b/" is listed and named as "/a/b" is.
		strDirectory1 = strDirectory1.replaceAll("(.)/+$", "$1");
		// The "(.)" needs one character before the slashes, so "/" stays "/", "//" becomes "/",
		// and "/a//" becomes "/a". This keeps the root as the only directory that still ends in
		// "/".
		strDirectory2 = strDirectory2.replaceAll("(.)/+$", "$1");
		// Host 1 is listed completely before host 2 is contacted; a failure on either side logs
		// the message and ends the run with no workbook.
		try {
			mapFileInfo1 = processHostCommand(strHost1, strUser1, strPassword1, strKeyfile1, strDirectory1);
		} catch(Exception e) {
			logger.error(e.getMessage());
			return;
		}
		try {
			mapFileInfo2 = processHostCommand(strHost2, strUser2, strPassword2, strKeyfile2, strDirectory2);
		} catch(Exception e) {
			logger.error(e.getMessage());
			return;
		}
		// First pass over host 1, in sorted key order. It files every host-1 entry as excluded,
		// host-1 only, identical, or a differing pair, so each name found on both hosts is
		// classified exactly once here.
		for(Iterator<String> iter = mapFileInfo1.keySet().iterator(); iter.hasNext();) {
			String strKey = iter.next();
			FileInfoHolder fih1 = mapFileInfo1.get(strKey);
			FileInfoHolder fih2 = mapFileInfo2.get(strKey);
			boolean bExclude = false;
			// The loop has an empty body and stops at the first pattern that matches. bExclude
			// keeps the last match result, so it is true only if some pattern matched, and it
			// stays false when there are no patterns.
			for(int iCounter = 0; iCounter < alExclusions.size() && !(bExclude = alExclusions.get(iCounter).matcher(fih1.getName()).find()); iCounter++);
			boolean bInclude = false;
			// An empty inclusion list means that no -i file was given, because any line read from
			// that file would have added a pattern.
			if(alInclusions.isEmpty()) {
				bInclude = true;  //  No inclusion file specified, so everything that is not
							      //  explicitly excluded is included
			} else {
				// The same short-circuit loop as for exclusions: bInclude ends true only when one
				// of the inclusion patterns finds a match.
				for(int iCounter = 0; iCounter < alInclusions.size() && !(bInclude = alInclusions.get(iCounter).matcher(fih1.getName()).find()); iCounter++);
			}
			// Exclusion wins over inclusion: a path matching both lists is excluded. Both tests
			// use the relative name, which is the same on both hosts, so a shared path is filtered
			// the same way on each side.
			if(!bInclude || bExclude) {
				alExcluded1.add(fih1);
			} else {
				if(fih2 == null) {
					alHost1Only.add(fih1);
				} else {
					// equals applies the size, date and, with -m, the owner, group and mode rules.
					// A true result puts only the host-1 holder in the identical list.
					if(fih1.equals(fih2)) {
						alSameFile.add(fih1);
					} else {
						// The pair is always host 1 then host 2; writeSpreadsheet reads index 0 as
						// the first directory and index 1 as the second.
						ArrayList<FileInfoHolder> alTwoFiles = new ArrayList<FileInfoHolder>();
						alTwoFiles.add(fih1);
						alTwoFiles.add(fih2);
						alSameFileDifferentProps.add(alTwoFiles);
					}
				}
			}
		}
		// Second pass over host 2. It only records host-2 exclusions and host-2-only files,
		// because pairs present on both sides were already handled in the first pass.
		for(Iterator<String> iter = mapFileInfo2.keySet().iterator(); iter.hasNext();) {
			String strKey = iter.next();
			FileInfoHolder fih1 = mapFileInfo1.get(strKey);
			FileInfoHolder fih2 = mapFileInfo2.get(strKey);
			boolean bExclude = false;
			// The same short-circuit search as in the first pass, now against the host-2 name, so
			// bExclude is true only when some pattern matched.
			for(int iCounter = 0; iCounter < alExclusions.size() && !(bExclude = alExclusions.get(iCounter).matcher(fih2.getName()).find()); iCounter++);
			boolean bInclude = false;
			if(alInclusions.isEmpty()) {
				bInclude = true;  //  No inclusion file specified, so everything that is not
							      //  explicitly excluded is included
			} else {
				// The inclusion test is repeated for host 2, so a path present on both hosts lands
				// in both excluded lists when it is filtered out.
				for(int iCounter = 0; iCounter < alInclusions.size() && !(bInclude = alInclusions.get(iCounter).matcher(fih2.getName()).find()); iCounter++);
			}
			if(!bInclude || bExclude) {
				alExcluded2.add(fih2);
			} else {
				// A host-2 entry with no host-1 counterpart is host-2 only; entries found on both
				// sides fall through here with nothing added.
				if(fih1 == null) {
					alHost2Only.add(fih2);
				}
			}
		}
		// Both maps are dropped before the workbook is built; every holder still needed is now
		// referenced from the result lists.
		mapFileInfo1 = null;
		mapFileInfo2 = null;
		writeSpreadsheet();
		// Exit status 0 follows any call to writeSpreadsheet, even one in which that method logged
		// an error and returned early.
		System.exit(0);
	}
	/** Executes the ls command on the local or remote host, parses the output, and returns the data in a Map keyed by the file name
	* @param strHost Remote host name
	* @param strUser Remote host user name
	* @param strPassword Remote host password
	* @param strKeyfile Keyfile to allow SSH control through public/private key
	* @param strDirectory Remote host directory
	* @return A Map containing a list of file information objects
	*/
	private Map<String, FileInfoHolder> processHostCommand(String strHost, String strUser, String strPassword, String strKeyfile, String strDirectory) throws Exception {
		// A TreeMap keeps the keys in String order, so the classification passes and the worksheet
		// rows come out sorted by relative path.
		Map<String, FileInfoHolder> mapReturn = new TreeMap<String, FileInfoHolder>();
		LineNumberReader lnrOut = null;
		// -l gives the long format, -R recurses, -A lists hidden entries but not "." and "..", and
		// -q prints non-printable name characters as "?". Locally the string is used only in
		// messages.
		String strCommand = "ls -lRAq " + strDirectory;
		Process process = null;
	  	ExecuteOSCommand.StreamPumper stderrPumper = null;
		// Filled with standard-error lines by the pump thread, and read only after that thread is
		// joined, below.
		List listStdErr = new ArrayList();
		if(bLocal) {
			try {
				// The array form runs ls with no shell, so the directory is passed as a single
				// argument even if it contains spaces.
				process = Runtime.getRuntime().exec(new String[] {"ls", "-lRAq", strDirectory});
			} catch(IOException ioe) {
				throw new Exception("IOException on command '" + strCommand + "': " + ioe.getMessage(), ioe);
			}
  			// Standard error is drained on its own thread while this thread reads standard output,
  			// so a child that writes much to stderr doesn't block on a full pipe.
  			stderrPumper = new ExecuteOSCommand.StreamPumper(process.getErrorStream(), listStdErr);
  			stderrPumper.start();
  			lnrOut = new LineNumberReader(new InputStreamReader(process.getInputStream()));
		} else {
			InputStream inputstreamToUseOut = null;
			ExecuteThroughSSH executeThroughSSH = new ExecuteThroughSSH();
			ExecuteThroughSSH.Response response = null;
			try {
				// The directory goes through ExecuteThroughSSH.quote before it is put on the
				// remote command line; strCommand, built without it, is used only in messages.
				response = executeThroughSSH.executeCommand(strHost, strUser, strPassword, strKeyfile, "ls -lRAq " + ExecuteThroughSSH.quote(strDirectory));
			} catch(IOException ioe) {
				// The message masks the password as asterisks but shows host, user, keyfile and
				// command, so the failing connection can be identified.
				throw new Exception("Connecting to host  '" + strHost + "', user '" + strUser + "', password '********" +
					(strKeyfile == null ? "" : ", keyfile '" + strKeyfile + "'") +
					", command '" + strCommand + "': " + ioe.getMessage(), ioe);
			}
			inputstreamToUseOut = response.getStdOut();
			// All of standard error is read before standard output is parsed. Lines are joined
			// with a leading tab, so even an empty line leaves a visible mark in the message.
			BufferedReader brErr = new BufferedReader(new InputStreamReader(response.getStdErr()));
			StringBuffer sbErr = new StringBuffer();
			String strLineErr = null;
			try {
				while((strLineErr = brErr.readLine()) != null) {
					sbErr.append("\t").append(strLineErr);  //  Report blank lines
				}
			} catch(IOException ioe) {
				throw new Exception("Reading standard error for host  '" + strHost + "', user '" + strUser + "', password '********" +
					(strKeyfile == null ? "" : ", keyfile '" + strKeyfile + "'") +
					", command '" + strCommand + "': " + ioe.getMessage(), ioe);
			}
			// ls exits 2 when the directory itself can't be listed. Other output on standard error only
			// produces a warning; the listing is still parsed.
			if(response.getExitStatus() > 1) {
				throw new Exception("Command '" + strCommand + "' on host '" + strHost + "' failed:" + sbErr);
			}
			// An exit status of 0 or 1 with error output only logs a warning, and the listing is
			// still parsed and compared as usual.
			if(sbErr.length() != 0) {
				logger.warn("Standard error for host  '" + strHost + "', user '" + strUser + "', password '********" +
					(strKeyfile == null ? "" : ", keyfile '" + strKeyfile + "'") +
					", command '" + strCommand + "' generated some error messages which may affect the results of the command: " + sbErr);
			}
			// The SSH session is closed before standard output is parsed; the parser then reads
			// only through the stream taken from the response.
			executeThroughSSH.close();
			lnrOut = new LineNumberReader(new InputStreamReader(inputstreamToUseOut));
		}
		String strLineOut = null;
		// This is the directory prefix for entries that come before any "dir:" header. Each header
		// line below replaces it with the header path plus "/".
		String strCurrentDirectory = strDirectory + "/";
		// Parsing uses the default locale, so the month names must be in the abbreviations that
		// locale expects. Recent entries show a time and older ones show a year.
		SimpleDateFormat sdfYear = new SimpleDateFormat("MMM dd yyyy");
		SimpleDateFormat sdfHourMinute = new SimpleDateFormat("MMM dd HH:mm");
		// "Now" is taken once per listing, so every entry is placed in a year relative to the same
		// moment.
		GregorianCalendar gcNow = new GregorianCalendar();
		GregorianCalendar gcMod = new GregorianCalendar();
		try {
			// Each line is a blank line, a "total" line, a directory header ending in ":", a
			// directory entry starting with "d", or a file entry that goes on to the parsing
			// branch.
			while((strLineOut = lnrOut.readLine()) != null) {
				//  Skip empty lines, totals and directory entries (not the headers of directories
				//  whose path starts with "d")
				if(strLineOut.trim().length() == 0 || strLineOut.startsWith("total") || (strLineOut.startsWith("d") && !strLineOut.endsWith(":"))) {
					// Directory entries are skipped, so empty directories never appear; only their
					// contents are compared, as paths under the header lines.
					continue;  //  Uninteresting, so junk and start over
				} else if(strLineOut.endsWith(":")) {
					//  Line ends with colon, so it's a directory specification
					strCurrentDirectory = strLineOut.substring(0,strLineOut.length()-1) + "/";
				} else {
					// This reports progress only when an entry line falls on a multiple of 10000
					// lines; header and skipped lines never log.
					if(lnrOut.getLineNumber() % 10000 == 0) logger.debug("Directory: " + strHost + ":" + strDirectory + ",Line: " + lnrOut.getLineNumber());
					// Splitting is on whitespace, so several spaces between columns, as ls uses
					// for alignment, count as one separator.
					StringTokenizer st = new StringTokenizer(strLineOut);
					// Nine tokens are mode, link count, user, group, size, month, day, time or
					// year, and at least one name token. Shorter lines are logged and skipped, not
					// fatal.
					if(st.countTokens() < 9) {
						//  Expect at least 9 tokens, found fewer
						logger.warn("Expected at least 9 tokens, found " + st.countTokens() + " on output line '" + strLineOut + "'");
						continue;
					}
					// The mode token, such as "-rw-r--r--", is stored whole and compared as a
					// string when -m is on.
					String strMode = st.nextToken();
					String strOwnerUser = null;
					String strOwnerGroup = null;
					long lSize = 0;
					String strSize = null;  //  Size is the only field we can parse for whose position it's just
										//  too tough to deal with reliably. There appear to be different fields
										//  that may or may not be there at that point. The only thing that seems
										//constant on the line is that size is an integer and appears before
										//  the modification date.
					st.nextToken();
					// Owner and group are taken as the third and fourth tokens, after the link
					// count, which is read and dropped.
					strOwnerUser = st.nextToken();
					strOwnerGroup = st.nextToken();
					boolean sizeFoundFlag = false;
					// The first token after the group that parses as a long is the size. For "1234
					// Jan 5 10:30 f" that is 1234. For a device line "4, 64 Jan ..." the token
					// "4," fails to parse and 64 becomes the size.
					while(!sizeFoundFlag && st.hasMoreTokens()) {
						strSize = st.nextToken();
						try {
							lSize = Long.parseLong(strSize);
							sizeFoundFlag = true;
						} catch(NumberFormatException nfe) {} //  size not an integer, so try again
					}
					// A line with no integer after the group ends the whole listing with an
					// exception, unlike a short line, which is only skipped.
					if(!sizeFoundFlag) throw new Exception("File size not found on command output line " + strLineOut);
					if(!st.hasMoreTokens()) throw new Exception("Bad format on command output line " + strLineOut);
					// The month, day and time-or-year must follow the size in that order; each
					// missing token throws, which aborts this host's listing.
					String strMonth = st.nextToken();  //  Month is always before the date,
					if(!st.hasMoreTokens()) throw new Exception("Bad format on command output line " + strLineOut);
					String strDay = st.nextToken();    //  which is always before either the year
					if(!st.hasMoreTokens()) throw new Exception("Bad format on command output line " + strLineOut);
					String strYearOrHourColonMinute = st.nextToken();  //  or the hour:colon
					if(!st.hasMoreTokens()) throw new Exception("Bad format on command output line " + strLineOut);
					String strFileNameOnly = st.nextToken();
					// The name is what follows the size, date and time columns, cut from the raw line
					// rather than taken from the tokens, so embedded spaces in the name are kept.
					Matcher matcherName = Pattern.compile("\\s" + Pattern.quote(strSize) + "\\s+" + Pattern.quote(strMonth) + "\\s+" + Pattern.quote(strDay)
						+ "\\s+" + Pattern.quote(strYearOrHourColonMinute) + "\\s+").matcher(strLineOut);
					// For "-rw-r--r-- 1 u g 1234 Jan  5 10:30 my file.txt" the pattern is
					// whitespace, 1234, month, day and time, each set apart by whitespace runs,
					// and end() points at "my file.txt". Quoting keeps "10:30" and similar tokens
					// literal.
					matcherName.find();
					// The name keeps all its spaces and, for a symbolic link, the " -> target"
					// text as well, so a changed link target shows up as a different key.
					String strName = strCurrentDirectory + strLineOut.substring(matcherName.end());  //  Remaining tokens are the file name (including the link, if ls was run with -l)
					// Rebuilds the date text from the three tokens with single spaces, such as
					// "Jan 5 10:30", so the padding ls adds before one-digit days doesn't matter.
					String strModDate = strMonth + " " + strDay + " " + strYearOrHourColonMinute;
					Date dateMod = null;
					try {
						// The hour-minute form parses with no year. For a year token such as
						// "2019", the hour field reads the digits and then finds no colon, so the
						// parse fails and the year format is tried.
						dateMod = sdfHourMinute.parse(strModDate);
						gcMod.setTime(dateMod);
						// A month later than the current one must be last year. In March, "Nov 20
						// 14:05" gets the previous year and "Jan 2 09:00" the current one. A later
						// day in the current month still gets this year.
						gcMod.set(Calendar.YEAR, gcNow.get(Calendar.YEAR) - (gcMod.get(Calendar.MONTH) > gcNow.get(Calendar.MONTH) ? 1 : 0));  // Must force date to be as recent as possible
						dateMod = gcMod.getTime();
					} catch(ParseException pe) {
						//  Did not find '<month> <day> <hour>:<minute>', try 'MMM dd yyyy'
						try {
							// Older entries carry a year and no time, so they parse to midnight in
							// the default time zone, and two such files match on date only if the
							// day matches.
							dateMod = sdfYear.parse(strModDate);
						} catch(ParseException pe2) {
							throw new Exception("Date expected in format 'MMM dd yyyy' or 'MMM dd HH:mm', found '" + strModDate + "', " +
								"from command output line '" + strLineOut + "'", pe2);
						}
					}
					// Every file name must lie under the listed root. A header outside the root,
					// or a failed name match, ends this host's listing with an exception.
					if(!strName.startsWith(strDirectory)) {
						throw new Exception("Expected file name to start with directory '" + strDirectory + "', found  command output line '" + strLineOut + "'");
					}
					// For directory "/a/b" and name "/a/b/c/f.txt" this gives "c/f.txt"; for the root
					// "/", the one directory still ending in "/", nothing extra is cut. The keys are relative
					// so the same file has the same key on both hosts.
					String strNameWithoutPrefix = strName.substring(strDirectory.length()+(strDirectory.endsWith("/")?0:1));
					// The relative name is both the key and the holder's name; the two hosts' maps
					// are later matched on this key alone.
					mapReturn.put(strNameWithoutPrefix, new FileInfoHolder(strNameWithoutPrefix, (dateMod.getTime()), lSize, strOwnerUser, strOwnerGroup, strMode));
				}
			}
		} catch(IOException ioe) {
			// A read error on standard output is wrapped with the host, user and masked password,
			// like the other failures in this method.
			throw new Exception("Reading standard out for host  '" + strHost + "', user '" + strUser + "', password '********" +
				(strKeyfile == null ? "" : ", keyfile '" + strKeyfile + "'") +
				", command '" + strCommand + "': " + ioe.getMessage(), ioe);
		} finally {
			// Closed on every path, so a local child still writing ends instead of blocking.
			lnrOut.close();
		}
		if(bLocal) {
			// These run only after standard output has been read to its end: wait for the child to
			// exit, then for the error pump to finish. ls exits 2 when the directory itself can't
			// be listed.
			int iExitValue = process.waitFor();
			// Joining ensures listStdErr holds every error line before it is put into the failure
			// message.
			stderrPumper.join();
			process.destroy();
			// Exit status 1 passes here as well, so a partly unreadable tree still yields a
			// comparison of whatever was listed.
			if(iExitValue > 1) {
				throw new Exception("Command '" + strCommand + "' failed: " + listStdErr);
			}
		}
		logger.debug("Directory: " + (strHost == null ? "" : (strHost + ":")) + strDirectory + ", processing complete");
		// The caller gets a new TreeMap with the same entries, still sorted by relative path.
		return new TreeMap<String, FileInfoHolder>(mapReturn);
	}
	/** Produces the spreadsheet and writes it to the file
	*/
	private void writeSpreadsheet() {
		// Each list becomes its own series of sheets in a fixed order: identical (with -f),
		// different properties, directory 1 only, directory 2 only, and the two excluded lists
		// (with -x).
		logger.debug("Starting to create spreadsheet");
		/*  Column numbers for the various sheets/reports
		*/
		/*    Same sheet
		*/
		int iColumnNumbererSame = 0;
		// Column indexes come from post-increment, so they are 0, 1 and 2 in declaration order.
		// Adding a line between two of them shifts every later column.
		int SAME_FILENAME_COLUMN = iColumnNumbererSame++;
		int SAME_MODDATE_COLUMN = iColumnNumbererSame++;
		int SAME_SIZE_COLUMN = iColumnNumbererSame++;
		/*    Same sheet, but different properties
		*/
		int iColumnNumbererSameButDifferent = 0;
		// The sheet with differing properties has 16 columns, 0 to 15: name; then the first value,
		// second value and a Y/N flag for date, size, user, group and mode in turn.
		int SAME_BUT_DIFFERENT_FILENAME_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_MODDATE1_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_MODDATE2_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_MODDATE_FLAG_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_SIZE1_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_SIZE2_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_SIZE_FLAG_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_USER1_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_USER2_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_USER_FLAG_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_GROUP1_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_GROUP2_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_GROUP_FLAG_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_MODE1_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_MODE2_COLUMN = iColumnNumbererSameButDifferent++;
		int SAME_BUT_DIFFERENT_MODE_FLAG_COLUMN = iColumnNumbererSameButDifferent++;
		/*   Host 1 ONLY
		*/
		int iColumnNumbererHost1Only = 0;
		// Each of the host-only and excluded sheets has the same three columns: name 0, date 1 and
		// size 2.
		int HOST1_ONLY_FILENAME_COLUMN = iColumnNumbererHost1Only++;
		int HOST1_ONLY_MODDATE_COLUMN = iColumnNumbererHost1Only++;
		int HOST1_ONLY_SIZE_COLUMN = iColumnNumbererHost1Only++;
		/*   Host2 Only
		*/
		int iColumnNumbererHost2Only = 0;
		int HOST2_ONLY_FILENAME_COLUMN = iColumnNumbererHost2Only++;
		int HOST2_ONLY_MODDATE_COLUMN = iColumnNumbererHost2Only++;
		int HOST2_ONLY_SIZE_COLUMN = iColumnNumbererHost2Only++;
		/*   Host 1 excluded
		*/
		int iColumnNumbererHost1Excluded = 0;
		int HOST1_EXCLUDED_FILENAME_COLUMN = iColumnNumbererHost1Excluded++;
		int HOST1_EXCLUDED_MODDATE_COLUMN = iColumnNumbererHost1Excluded++;
		int HOST1_EXCLUDED_SIZE_COLUMN = iColumnNumbererHost1Excluded++;
		/*   Host2 Excluded
		*/
		int iColumnNumbererHost2Excluded = 0;
		int HOST2_EXCLUDED_FILENAME_COLUMN = iColumnNumbererHost2Excluded++;
		int HOST2_EXCLUDED_MODDATE_COLUMN = iColumnNumbererHost2Excluded++;
		int HOST2_EXCLUDED_SIZE_COLUMN = iColumnNumbererHost2Excluded++;
		/*  Initialize stuff used on various sheet formats
		*/
		final int STARTING_ROW = 6;
		// jxl writes the older .xls format, which has at most 65536 rows per sheet. 65000 data
		// rows start at row 7 and end at row 65006, which leaves room for the header rows.
		final int MAX_ROWS_PER_SHEET = 65000;
		WritableFont wfontColHeader;
		WritableCellFormat wcfColHeaderText;
		WritableCellFormat wcfColHeaderDate;
		WritableFont wfontTitle;
		WritableCellFormat wcfTitle;
		WritableCellFormat wcfColDataNormalDate;
		WritableCellFormat wcfColDataIndicatorDate;
		WritableCellFormat wcfColDataNormalText;
		WritableCellFormat wcfColDataIndicatorText;
		WritableCellFormat wcfColDataNormalCenterText;
		WritableCellFormat wcfColDataIndicatorCenterText;
		WritableCellFormat wcfColDataNormalInteger;
		WritableCellFormat wcfColDataIndicatorInteger;
		// Incremented as each sheet is created, so the sheets appear in the workbook in creation
		// order.
		int iSheetNumberCurrent = 0;
		// Used only by the two excluded sheets; it is reset to STARTING_ROW at the start of each.
		int iRowCurrent = 0;
		WritableWorkbook wWorkbook = null;
		try {
			// The output file is created here. It is deleted at the end if no sheet was added, so
			// an empty workbook is never left behind.
			wWorkbook = Workbook.createWorkbook(new File(strOutputFile));
		} catch(IOException ioe) {
			logger.error("Creating output file " + strOutputFile + ": " + ioe.getMessage());
			return;
		}
		// The header fonts and formats below are built once and shared by every sheet. A failed
		// alignment is only logged, and the format keeps its default alignment.
		wfontColHeader = new WritableFont(WritableFont.ARIAL,10,WritableFont.BOLD);
		wcfColHeaderText = new WritableCellFormat(wfontColHeader);
		try {
			wcfColHeaderText.setAlignment(Alignment.CENTRE);
		} catch(WriteException we) {
			logger.error("Setting column alignment: " + we.getMessage());
		}
 	    wcfColHeaderDate = new WritableCellFormat(wfontColHeader, DateFormats.FORMAT9);  // Mmm dd, YYYY
   	    try {
			wcfColHeaderDate.setAlignment(Alignment.LEFT);
		} catch(WriteException we) {
			logger.error("Setting column alignment: " + we.getMessage());
		}
		wfontTitle = new WritableFont(WritableFont.ARIAL,16,WritableFont.BOLD);
		wcfTitle = new WritableCellFormat(wfontTitle);
		try {
			wcfTitle.setAlignment(Alignment.CENTRE);
		} catch(WriteException we) {
			logger.error("Setting column alignment: " + we.getMessage());
		}
		// Data dates show only year, month and day. Two dates flagged as different can therefore
		// look identical when they differ only in time of day.
		wcfColDataNormalDate = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false), new jxl.write.DateFormat("yyyy-MM-dd"));
 		try {
			wcfColDataNormalDate.setAlignment(Alignment.CENTRE);
		} catch(WriteException we) {
			logger.error("Setting column alignment: " + we.getMessage());
		}
		// The red "Indicator" copy of each data format marks the values that differ between the
		// two directories on the different-properties sheet.
		wcfColDataIndicatorDate = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.RED), new jxl.write.DateFormat("yyyy-MM-dd"));
 		try {
			wcfColDataIndicatorDate.setAlignment(Alignment.CENTRE);
		} catch(WriteException we) {
			logger.error("Setting column alignment: " + we.getMessage());
		}
		wcfColDataNormalText = new WritableCellFormat(new WritableFont(WritableFont.ARIAL,10,WritableFont.NO_BOLD, false));
		try {
			wcfColDataNormalText.setAlignment(Alignment.LEFT);
		} catch(WriteException we) {
			logger.error("Setting column alignment: " + we.getMessage());
		}
		wcfColDataIndicatorText = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.RED));
		try {
			wcfColDataIndicatorText.setAlignment(Alignment.LEFT);
		} catch(WriteException we) {
			logger.error("Setting column alignment: " + we.getMessage());
		}
		wcfColDataNormalCenterText = new WritableCellFormat(new WritableFont(WritableFont.ARIAL,10,WritableFont.NO_BOLD, false));
		try {
			wcfColDataNormalCenterText.setAlignment(Alignment.CENTRE);
		} catch(WriteException we) {
			logger.error("Setting column alignment: " + we.getMessage());
		}
		wcfColDataIndicatorCenterText = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.RED));
		try {
			wcfColDataIndicatorCenterText.setAlignment(Alignment.CENTRE);
		} catch(WriteException we) {
			logger.error("Setting column alignment: " + we.getMessage());
		}
		// Sizes are written as numbers with a thousands separator, so they stay numeric and
		// sortable in Excel.
		wcfColDataNormalInteger = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false), NumberFormats.THOUSANDS_INTEGER);
		wcfColDataIndicatorInteger = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.RED), NumberFormats.THOUSANDS_INTEGER);
		/*   Same files found
		*/
		if(bShowIdenticalFiles) {
			// The list is cut into chunks of 65000 rows, one sheet each. For 130001 identical
			// files the loop runs at offsets 0, 65000 and 130000 and makes three sheets.
			for(int iSameSheetCounter = 0; iSameSheetCounter < alSameFile.size(); iSameSheetCounter += MAX_ROWS_PER_SHEET) {
				// The "(n)" suffix is added only when the list has at least 65000 entries. Exactly
				// 65000 gives one sheet named with "(1)", and 64999 gives one sheet with no
				// suffix.
				WritableSheet wsheetSame = wWorkbook.createSheet("Same names and properties" + (alSameFile.size() >= MAX_ROWS_PER_SHEET ? "(" + ((iSameSheetCounter / MAX_ROWS_PER_SHEET) + 1) + ")" : ""), iSheetNumberCurrent++);
				try {
					// Each sheet has the same layout: creation time at the top left, title and
					// subtitle in column 2 of rows 0 and 1, both directories in row 3, and headers
					// in row 6.
					wsheetSame.addCell(new DateTime(0, 0, new Date(), wcfColHeaderDate));
				} catch(WriteException we) {
					logger.error("Writing timestamp on same file spreadsheet: " + we.getMessage());
					return;
				}
				try {
					wsheetSame.addCell(new Label(2, 0, "Directory Comparison", wcfTitle));
				} catch(WriteException we) {
					logger.error("Writing title on same file spreadsheet: " + we.getMessage());
					return;
				}
				try {
					wsheetSame.addCell(new Label(2, 1, "Identical File Names and Properties", wcfColHeaderText));
				} catch(WriteException we) {
					logger.error("Writing title on same file spreadsheet: " + we.getMessage());
					return;
				}
				try {
					wsheetSame.addCell(new Label(2, 3, "Directories: " + strHost1 + ":" + strDirectory1 + " & " + strHost2 + ":" + strDirectory2, wcfColHeaderText));
				} catch(WriteException we) {
					logger.error("Writing title on same file spreadsheet: " + we.getMessage());
					return;
				}
				/*  Column widths
				*/
				wsheetSame.setColumnView(SAME_FILENAME_COLUMN, 80);
				wsheetSame.setColumnView(SAME_MODDATE_COLUMN, 25);
				wsheetSame.setColumnView(SAME_SIZE_COLUMN, 20);
				// The column headers go in STARTING_ROW (6); data rows start one row below it.
				int iRowCurrentSame = STARTING_ROW;
				try {
					wsheetSame.addCell(new Label(SAME_FILENAME_COLUMN, iRowCurrentSame, "File Name", wcfColHeaderText));
					wsheetSame.addCell(new Label(SAME_MODDATE_COLUMN, iRowCurrentSame, "Modification Date", wcfColHeaderText));
					wsheetSame.addCell(new Label(SAME_SIZE_COLUMN, iRowCurrentSame, "Size", wcfColHeaderText));
				} catch(RowsExceededException ree) {
					logger.error("Writing column headers for same file worksheet: " + ree.getMessage());
				} catch(WriteException we) {
					logger.error("Writing column headers for same file worksheet: " + we.getMessage());
				}
				iRowCurrentSame++;
				// The bound stops at whichever comes first, the end of the list or the end of this
				// 65000-row chunk. A failed row is logged and the loop goes on.
				for(int iCounter = iSameSheetCounter; iCounter < alSameFile.size() && iCounter < iSameSheetCounter + MAX_ROWS_PER_SHEET; iCounter++, iRowCurrentSame++) {
					FileInfoHolder oRowInfoCurrent = alSameFile.get(iCounter);
					try {
						wsheetSame.addCell(new Label(SAME_FILENAME_COLUMN, iRowCurrentSame, oRowInfoCurrent.getName(), wcfColDataNormalText));
						wsheetSame.addCell(new DateTime(SAME_MODDATE_COLUMN, iRowCurrentSame, oRowInfoCurrent.getModDate(), wcfColDataNormalDate));
						wsheetSame.addCell(new jxl.write.Number(SAME_SIZE_COLUMN, iRowCurrentSame, oRowInfoCurrent.getSize(), wcfColDataNormalInteger));
					} catch(RowsExceededException ree) {
						logger.error("Writing row " + iRowCurrentSame + " for same file worksheet: " + ree.getMessage());
					} catch(WriteException we) {
						logger.error("Writing row " + iRowCurrentSame + " for same file worksheet: " + we.getMessage());
					}
				}
			}
		}
		/*   Same files found, but different properties
		*/
		for(int iSameButDifferentSheetCounter = 0; iSameButDifferentSheetCounter < alSameFileDifferentProps.size(); iSameButDifferentSheetCounter += MAX_ROWS_PER_SHEET) {
				// Unlike the identical sheet, this one needs no option: it is written whenever at
				// least one differing pair was found.
				WritableSheet wsheetSameButDifferent = wWorkbook.createSheet("Same names, different props" + (alSameFileDifferentProps.size() >= MAX_ROWS_PER_SHEET ? "(" + ((iSameButDifferentSheetCounter / MAX_ROWS_PER_SHEET) + 1) + ")" : ""), iSheetNumberCurrent++);
			try {
				wsheetSameButDifferent.addCell(new DateTime(0, 0, new Date(), wcfColHeaderDate));
			} catch(WriteException we) {
				logger.error("Writing timestamp on same file, different properties spreadsheet: " + we.getMessage());
				return;
			}
			try {
				wsheetSameButDifferent.addCell(new Label(2, 0, "Directory Comparison", wcfTitle));
			} catch(WriteException we) {
				logger.error("Writing title on same file, different properties spreadsheet: " + we.getMessage());
				return;
			}
			try {
				wsheetSameButDifferent.addCell(new Label(2, 1, "Identical File Names and Different Properties", wcfColHeaderText));
			} catch(WriteException we) {
				logger.error("Writing title on same file, different properties spreadsheet: " + we.getMessage());
				return;
			}
			try {
				wsheetSameButDifferent.addCell(new Label(2, 3, "Directories: " + strHost1 + ":" + strDirectory1 + " & " + strHost2 + ":" + strDirectory2, wcfColHeaderText));
			} catch(WriteException we) {
				logger.error("Writing title on same file, different properties spreadsheet: " + we.getMessage());
				return;
			}
			// The flag columns are hidden, since red formatting already marks the differences. jxl
			// measures width in 1/256 of a character, so a flag column unhidden in Excel is 30
			// characters wide.
			CellView indicatorColumn = new CellView();
			indicatorColumn.setHidden(true);
			indicatorColumn.setSize(30 * 256);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_FILENAME_COLUMN, 80);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_MODDATE1_COLUMN, 25);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_MODDATE2_COLUMN, 25);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_MODDATE_FLAG_COLUMN, indicatorColumn);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_SIZE1_COLUMN, 20);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_SIZE2_COLUMN, 20);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_SIZE_FLAG_COLUMN, indicatorColumn);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_USER1_COLUMN, 20);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_USER2_COLUMN, 20);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_USER_FLAG_COLUMN, indicatorColumn);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_GROUP1_COLUMN, 20);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_GROUP2_COLUMN, 20);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_GROUP_FLAG_COLUMN, indicatorColumn);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_MODE1_COLUMN, 20);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_MODE2_COLUMN, 20);
			wsheetSameButDifferent.setColumnView(SAME_BUT_DIFFERENT_MODE_FLAG_COLUMN, indicatorColumn);
			int iRowCurrentSameButDifferent = STARTING_ROW;
			try {
				wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_FILENAME_COLUMN, iRowCurrentSameButDifferent, "File Name", wcfColHeaderText));
				wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_MODDATE1_COLUMN, iRowCurrentSameButDifferent, "Modification Date (1st Dir)", wcfColHeaderText));
				wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_MODDATE2_COLUMN, iRowCurrentSameButDifferent, "Modification Date (2nd Dir)", wcfColHeaderText));
				wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_MODDATE_FLAG_COLUMN, iRowCurrentSameButDifferent, "Modification Date Different?", wcfColHeaderText));
				wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_SIZE1_COLUMN, iRowCurrentSameButDifferent, "Size (1st Dir)", wcfColHeaderText));
				wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_SIZE2_COLUMN, iRowCurrentSameButDifferent, "Size (2nd Dir)", wcfColHeaderText));
				wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_SIZE_FLAG_COLUMN, iRowCurrentSameButDifferent, "File Size Different?", wcfColHeaderText));
				// Without -m the user, group and mode columns get no header and no data, so
				// columns 7 to 15 stay empty.
				if(bMode) {
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_USER1_COLUMN, iRowCurrentSameButDifferent, "User (1st Dir)", wcfColHeaderText));
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_USER2_COLUMN, iRowCurrentSameButDifferent, "User (2nd Dir)", wcfColHeaderText));
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_USER_FLAG_COLUMN, iRowCurrentSameButDifferent, "User Different?", wcfColHeaderText));
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_GROUP1_COLUMN, iRowCurrentSameButDifferent, "Group (1st Dir)", wcfColHeaderText));
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_GROUP2_COLUMN, iRowCurrentSameButDifferent, "Group (2nd Dir)", wcfColHeaderText));
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_GROUP_FLAG_COLUMN, iRowCurrentSameButDifferent, "Group Different?", wcfColHeaderText));
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_MODE1_COLUMN, iRowCurrentSameButDifferent, "Mode (1st Dir)", wcfColHeaderText));
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_MODE2_COLUMN, iRowCurrentSameButDifferent, "Mode (2nd Dir)", wcfColHeaderText));
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_MODE_FLAG_COLUMN, iRowCurrentSameButDifferent, "Mode Different?", wcfColHeaderText));
				}
			} catch(RowsExceededException ree) {
				logger.error("Writing column headers for same file, different properties worksheet: " + ree.getMessage());
			} catch(WriteException we) {
				logger.error("Writing column headers for same file, different properties worksheet: " + we.getMessage());
			}
			iRowCurrentSameButDifferent++;
			// The pairs come from the first pass in host-1 key order, so these rows are sorted by
			// relative path.
			for(int iCounter = iSameButDifferentSheetCounter; iCounter < alSameFileDifferentProps.size() && iCounter < iSameButDifferentSheetCounter + MAX_ROWS_PER_SHEET; iCounter++, iRowCurrentSameButDifferent++) {
				List<FileInfoHolder> alTwoFiles = alSameFileDifferentProps.get(iCounter);
				FileInfoHolder oRowInfoCurrent1 = alTwoFiles.get(0);
				FileInfoHolder oRowInfoCurrent2 = alTwoFiles.get(1);
				// With -s dates never count as different, so only the sizes can be red. Example:
				// same size and different dates can't reach this sheet under -s at all.
				boolean bDifferentModDate = !bUseFileSizeOnly && !oRowInfoCurrent1.getModDate().equals(oRowInfoCurrent2.getModDate());
				// A pair differing only in owner, group or mode still lands here, with "N" in both
				// the date and the size flag.
				boolean bDifferentFileSize = !(oRowInfoCurrent1.getSize() == oRowInfoCurrent2.getSize());
				try {
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_FILENAME_COLUMN, iRowCurrentSameButDifferent, oRowInfoCurrent1.getName(), wcfColDataNormalText));
					wsheetSameButDifferent.addCell(new DateTime(SAME_BUT_DIFFERENT_MODDATE1_COLUMN, iRowCurrentSameButDifferent, oRowInfoCurrent1.getModDate(), bDifferentModDate ? wcfColDataIndicatorDate : wcfColDataNormalDate));
					wsheetSameButDifferent.addCell(new DateTime(SAME_BUT_DIFFERENT_MODDATE2_COLUMN, iRowCurrentSameButDifferent, oRowInfoCurrent2.getModDate(), bDifferentModDate ? wcfColDataIndicatorDate : wcfColDataNormalDate));
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_MODDATE_FLAG_COLUMN, iRowCurrentSameButDifferent, bDifferentModDate ? "Y" : "N", bDifferentModDate ? wcfColDataIndicatorCenterText : wcfColDataNormalCenterText));
					wsheetSameButDifferent.addCell(new jxl.write.Number(SAME_BUT_DIFFERENT_SIZE1_COLUMN, iRowCurrentSameButDifferent, oRowInfoCurrent1.getSize(), bDifferentFileSize ? wcfColDataIndicatorInteger : wcfColDataNormalInteger));
					wsheetSameButDifferent.addCell(new jxl.write.Number(SAME_BUT_DIFFERENT_SIZE2_COLUMN, iRowCurrentSameButDifferent, oRowInfoCurrent2.getSize(), bDifferentFileSize ? wcfColDataIndicatorInteger : wcfColDataNormalInteger));
					wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_SIZE_FLAG_COLUMN, iRowCurrentSameButDifferent, bDifferentFileSize ? "Y" : "N", bDifferentFileSize ? wcfColDataIndicatorCenterText : wcfColDataNormalCenterText));
					if(bMode) {
						// Owner, group and mode are plain string comparisons here, while equals
						// treats a null on either side as a match.
						boolean bDifferentUser = !oRowInfoCurrent1.getOwnerUser().equals(oRowInfoCurrent2.getOwnerUser());
						wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_USER1_COLUMN, iRowCurrentSameButDifferent, oRowInfoCurrent1.getOwnerUser(), bDifferentUser ? wcfColDataIndicatorText : wcfColDataNormalText));
						wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_USER2_COLUMN, iRowCurrentSameButDifferent, oRowInfoCurrent2.getOwnerUser(), bDifferentUser ? wcfColDataIndicatorText : wcfColDataNormalText));
						wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_USER_FLAG_COLUMN, iRowCurrentSameButDifferent, bDifferentUser ? "Y" : "N", bDifferentUser ? wcfColDataIndicatorCenterText : wcfColDataNormalCenterText));
						boolean bDifferentGroup = !oRowInfoCurrent1.getOwnerGroup().equals(oRowInfoCurrent2.getOwnerGroup());
						wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_GROUP1_COLUMN, iRowCurrentSameButDifferent, oRowInfoCurrent1.getOwnerGroup(), bDifferentGroup ? wcfColDataIndicatorText : wcfColDataNormalText));
						wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_GROUP2_COLUMN, iRowCurrentSameButDifferent, oRowInfoCurrent2.getOwnerGroup(), bDifferentGroup ? wcfColDataIndicatorText : wcfColDataNormalText));
						wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_GROUP_FLAG_COLUMN, iRowCurrentSameButDifferent, bDifferentGroup ? "Y" : "N", bDifferentGroup ? wcfColDataIndicatorCenterText : wcfColDataNormalCenterText));
						boolean bDifferentMode = !oRowInfoCurrent1.getMode().equals(oRowInfoCurrent2.getMode());
						wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_MODE1_COLUMN, iRowCurrentSameButDifferent, oRowInfoCurrent1.getMode(), bDifferentMode ? wcfColDataIndicatorText : wcfColDataNormalText));
						wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_MODE2_COLUMN, iRowCurrentSameButDifferent, oRowInfoCurrent2.getMode(), bDifferentMode ? wcfColDataIndicatorText : wcfColDataNormalText));
						wsheetSameButDifferent.addCell(new Label(SAME_BUT_DIFFERENT_MODE_FLAG_COLUMN, iRowCurrentSameButDifferent, bDifferentMode ? "Y" : "N", bDifferentMode ? wcfColDataIndicatorCenterText : wcfColDataNormalCenterText));
					}
				} catch(RowsExceededException ree) {
					logger.error("Writing row " + iRowCurrentSameButDifferent + " for same file, different properties worksheet: " + ree.getMessage());
					// Here a failed row returns from the method at once, so later sheets are not
					// built and the workbook is not written. The other sheets log a failed row and
					// go on.
					return;
				} catch(WriteException we) {
					logger.error("Writing row " + iRowCurrentSameButDifferent + " for same file, different properties worksheet: " + we.getMessage());
					return;
				}
			}
		}
		/*   Host1 only files
		*/
				for(int iHost1OnlySheetCounter = 0; iHost1OnlySheetCounter < alHost1Only.size(); iHost1OnlySheetCounter += MAX_ROWS_PER_SHEET) {
				// Files found only under directory 1 are paged into 65000-row sheets in the same
				// way as the identical list.
				WritableSheet wsheetHost1Only = wWorkbook.createSheet("Directory 1 Only" + (alHost1Only.size() >= MAX_ROWS_PER_SHEET ? "(" + ((iHost1OnlySheetCounter / MAX_ROWS_PER_SHEET) + 1) + ")" : ""), iSheetNumberCurrent++);
			try {
				wsheetHost1Only.addCell(new DateTime(0, 0, new Date(), wcfColHeaderDate));
			} catch(WriteException we) {
				logger.error("Writing timestamp on host 1 only spreadsheet: " + we.getMessage());
				return;
			}
			try {
				wsheetHost1Only.addCell(new Label(2, 0, "Directory Comparison", wcfTitle));
			} catch(WriteException we) {
				logger.error("Writing title on shost 1 only spreadsheet: " + we.getMessage());
				return;
			}
			try {
				wsheetHost1Only.addCell(new Label(2, 1, "Directory 1 Only", wcfColHeaderText));
			} catch(WriteException we) {
				logger.error("Writing title on host 1 only spreadsheet: " + we.getMessage());
				return;
			}
			try {
				wsheetHost1Only.addCell(new Label(2, 3, "Directories: " + strHost1 + ":" + strDirectory1 + " & " + strHost2 + ":" + strDirectory2, wcfColHeaderText));
			} catch(WriteException we) {
				logger.error("Writing title on host 1 only spreadsheet: " + we.getMessage());
				return;
			}
			/*  Column widths
			*/
			wsheetHost1Only.setColumnView(HOST1_ONLY_FILENAME_COLUMN, 80);
			wsheetHost1Only.setColumnView(HOST1_ONLY_MODDATE_COLUMN, 25);
			wsheetHost1Only.setColumnView(HOST1_ONLY_SIZE_COLUMN, 20);
			int iRowCurrentHost1Only = STARTING_ROW;
			try {
				wsheetHost1Only.addCell(new Label(HOST1_ONLY_FILENAME_COLUMN, iRowCurrentHost1Only, "File Name", wcfColHeaderText));
				wsheetHost1Only.addCell(new Label(HOST1_ONLY_MODDATE_COLUMN, iRowCurrentHost1Only, "Modification Date", wcfColHeaderText));
				wsheetHost1Only.addCell(new Label(HOST1_ONLY_SIZE_COLUMN, iRowCurrentHost1Only, "Size", wcfColHeaderText));
				// The data row starts after the header row only if all three headers were written;
				// any failure returns first.
				iRowCurrentHost1Only++;
			} catch(RowsExceededException ree) {
				logger.error("Writing column headers for host 1 only worksheet: " + ree.getMessage());
				return;
			} catch(WriteException we) {
				logger.error("Writing column headers for host 1 only worksheet: " + we.getMessage());
				return;
			}
				// Rows follow the sorted key order of host 1, in chunks bounded like the identical
				// sheet.
				for(int iCounter = iHost1OnlySheetCounter; iCounter < alHost1Only.size() && iCounter < iHost1OnlySheetCounter + MAX_ROWS_PER_SHEET; iCounter++, iRowCurrentHost1Only++) {
				FileInfoHolder oRowInfoCurrent = alHost1Only.get(iCounter);
				try {
					wsheetHost1Only.addCell(new Label(HOST1_ONLY_FILENAME_COLUMN, iRowCurrentHost1Only, oRowInfoCurrent.getName(), wcfColDataNormalText));
					wsheetHost1Only.addCell(new DateTime(HOST1_ONLY_MODDATE_COLUMN, iRowCurrentHost1Only, oRowInfoCurrent.getModDate(), wcfColDataNormalDate));
					wsheetHost1Only.addCell(new jxl.write.Number(HOST1_ONLY_SIZE_COLUMN, iRowCurrentHost1Only, oRowInfoCurrent.getSize(), wcfColDataNormalInteger));
				} catch(RowsExceededException ree) {
					logger.error("Writing row " + iRowCurrentHost1Only + " for host 1 only worksheet: " + ree.getMessage());
				} catch(WriteException we) {
					logger.error("Writing row " + iRowCurrentHost1Only + " for host 1 only worksheet: " + we.getMessage());
				}
			}
		}
		/*   Host2 only files
		*/
		for(int iHost2OnlySheetCounter = 0; iHost2OnlySheetCounter < alHost2Only.size(); iHost2OnlySheetCounter += MAX_ROWS_PER_SHEET) {
				// Files found only under directory 2 are listed in host-2 key order, since the
				// second pass walks that map.
				WritableSheet wsheetHost2Only = wWorkbook.createSheet("Directory 2 Only" + (alHost2Only.size() >= MAX_ROWS_PER_SHEET ? "(" + ((iHost2OnlySheetCounter / MAX_ROWS_PER_SHEET) + 1) + ")" : ""), iSheetNumberCurrent++);
			try {
				wsheetHost2Only.addCell(new DateTime(0, 0, new Date(), wcfColHeaderDate));
			} catch(WriteException we) {
				logger.error("Writing timestamp on host 2 only spreadsheet: " + we.getMessage());
				return;
			}
			try {
				wsheetHost2Only.addCell(new Label(2, 0, "Directory Comparison", wcfTitle));
			} catch(WriteException we) {
				logger.error("Writing title on host 2 only spreadsheet: " + we.getMessage());
				return;
			}
			try {
				wsheetHost2Only.addCell(new Label(2, 1, "Directory 2 Only", wcfColHeaderText));
			} catch(WriteException we) {
				logger.error("Writing title on host 2 only spreadsheet: " + we.getMessage());
				return;
			}
			try {
				wsheetHost2Only.addCell(new Label(2, 3, "Directories: " + strHost1 + ":" + strDirectory1 + " & " + strHost2 + ":" + strDirectory2, wcfColHeaderText));
			} catch(WriteException we) {
				logger.error("Writing title on host 2 only spreadsheet: " + we.getMessage());
				return;
			}
			/*  Column widths
			*/
			wsheetHost2Only.setColumnView(HOST2_ONLY_FILENAME_COLUMN, 80);
			wsheetHost2Only.setColumnView(HOST2_ONLY_MODDATE_COLUMN, 25);
			wsheetHost2Only.setColumnView(HOST2_ONLY_SIZE_COLUMN, 20);
			int iRowCurrentHost2Only = STARTING_ROW;
			try {
				wsheetHost2Only.addCell(new Label(HOST2_ONLY_FILENAME_COLUMN, iRowCurrentHost2Only, "File Name", wcfColHeaderText));
				wsheetHost2Only.addCell(new Label(HOST2_ONLY_MODDATE_COLUMN, iRowCurrentHost2Only, "Modification Date", wcfColHeaderText));
				wsheetHost2Only.addCell(new Label(HOST2_ONLY_SIZE_COLUMN, iRowCurrentHost2Only, "Size", wcfColHeaderText));
				iRowCurrentHost2Only++;
			} catch(RowsExceededException ree) {
				logger.error("Writing column headers for host 2 only worksheet: " + ree.getMessage());
				return;
			} catch(WriteException we) {
				logger.error("Writing column headers for host 2 only worksheet: " + we.getMessage());
				return;
			}
			for(int iCounter = iHost2OnlySheetCounter; iCounter < alHost2Only.size() && iCounter < iHost2OnlySheetCounter + MAX_ROWS_PER_SHEET; iCounter++, iRowCurrentHost2Only++) {
				FileInfoHolder oRowInfoCurrent = alHost2Only.get(iCounter);
				try {
					wsheetHost2Only.addCell(new Label(HOST2_ONLY_FILENAME_COLUMN, iRowCurrentHost2Only, oRowInfoCurrent.getName(), wcfColDataNormalText));
					wsheetHost2Only.addCell(new DateTime(HOST2_ONLY_MODDATE_COLUMN, iRowCurrentHost2Only, oRowInfoCurrent.getModDate(), wcfColDataNormalDate));
					wsheetHost2Only.addCell(new jxl.write.Number(HOST2_ONLY_SIZE_COLUMN, iRowCurrentHost2Only, oRowInfoCurrent.getSize(), wcfColDataNormalInteger));
				} catch(RowsExceededException ree) {
					logger.error("Writing row " + iRowCurrentHost2Only + " for host 2 only worksheet: " + ree.getMessage());
				} catch(WriteException we) {
					logger.error("Writing row " + iRowCurrentHost2Only + " for host 2 only worksheet: " + we.getMessage());
				}
			}
		}
		/*   Host1 files excluded
		*/
		if(bShowExcludedFiles) {
				// Only with -x. These are the host-1 entries removed by the inclusion or exclusion
				// patterns, whether or not they exist on host 2.
				for(int iExcluded1SheetCounter = 0; iExcluded1SheetCounter < alExcluded1.size(); iExcluded1SheetCounter += MAX_ROWS_PER_SHEET) {
				WritableSheet wsheetHost1Excluded = wWorkbook.createSheet("Directory 1 Excluded" + (alExcluded1.size() >= MAX_ROWS_PER_SHEET ? "(" + ((iExcluded1SheetCounter / MAX_ROWS_PER_SHEET) + 1) + ")" : ""), iSheetNumberCurrent++);
				try {
					wsheetHost1Excluded.addCell(new DateTime(0, 0, new Date(), wcfColHeaderDate));
				} catch(WriteException we) {
					logger.error("Writing timestamp on host 1 excluded spreadsheet: " + we.getMessage());
					return;
				}
				try {
					wsheetHost1Excluded.addCell(new Label(2, 0, "Directory Comparison", wcfTitle));
				} catch(WriteException we) {
					logger.error("Writing title on host 1 excluded spreadsheet: " + we.getMessage());
					return;
				}
				try {
					wsheetHost1Excluded.addCell(new Label(2, 1, "Directory 1 Excluded", wcfColHeaderText));
				} catch(WriteException we) {
					logger.error("Writing title on host 1 excluded spreadsheet: " + we.getMessage());
					return;
				}
				try {
					wsheetHost1Excluded.addCell(new Label(2, 3, "Directories: " + strHost1 + ":" + strDirectory1 + " & " + strHost2 + ":" + strDirectory2, wcfColHeaderText));
				} catch(WriteException we) {
					logger.error("Writing title on host 1 excluded spreadsheet: " + we.getMessage());
					return;
				}
				/*  Column widths
				*/
				wsheetHost1Excluded.setColumnView(HOST1_EXCLUDED_FILENAME_COLUMN, 80);
				wsheetHost1Excluded.setColumnView(HOST1_EXCLUDED_MODDATE_COLUMN, 25);
				wsheetHost1Excluded.setColumnView(HOST1_EXCLUDED_SIZE_COLUMN, 20);
				// The shared iRowCurrent counter is reset for each excluded sheet, so each one
				// starts its headers at row 6.
				iRowCurrent = STARTING_ROW;
				try {
					wsheetHost1Excluded.addCell(new Label(HOST1_EXCLUDED_FILENAME_COLUMN, iRowCurrent, "File Name", wcfColHeaderText));
					wsheetHost1Excluded.addCell(new Label(HOST1_EXCLUDED_MODDATE_COLUMN, iRowCurrent, "Modification Date", wcfColHeaderText));
					wsheetHost1Excluded.addCell(new Label(HOST1_EXCLUDED_SIZE_COLUMN, iRowCurrent, "Size", wcfColHeaderText));
					iRowCurrent++;
				} catch(RowsExceededException ree) {
					logger.error("Writing column headers for host 1 excluded worksheet: " + ree.getMessage());
					return;
				} catch(WriteException we) {
					logger.error("Writing column headers for host 1 excluded worksheet: " + we.getMessage());
					return;
				}
				for(int iCounter = iExcluded1SheetCounter; iCounter < alExcluded1.size() && iCounter < iExcluded1SheetCounter + MAX_ROWS_PER_SHEET; iCounter++, iRowCurrent++) {
					FileInfoHolder fihCurrent = alExcluded1.get(iCounter);
					try {
						wsheetHost1Excluded.addCell(new Label(HOST1_EXCLUDED_FILENAME_COLUMN, iRowCurrent, fihCurrent.getName(), wcfColDataNormalText));
						wsheetHost1Excluded.addCell(new DateTime(HOST1_EXCLUDED_MODDATE_COLUMN, iRowCurrent, fihCurrent.getModDate(), wcfColDataNormalDate));
						wsheetHost1Excluded.addCell(new jxl.write.Number(HOST1_EXCLUDED_SIZE_COLUMN, iRowCurrent, fihCurrent.getSize(), wcfColDataNormalInteger));
					} catch(RowsExceededException ree) {
						logger.error("Writing row " + iRowCurrent + " for host 1 excluded worksheet: " + ree.getMessage());
					} catch(WriteException we) {
						logger.error("Writing row " + iRowCurrent + " for host 1 excluded worksheet: " + we.getMessage());
					}
				}
			}
		}
		/*   Host2 files excluded
		*/
		if(bShowExcludedFiles) {
				// Only with -x; host-2 excluded entries are paged into sheets the same way as the
				// host-1 list.
				for(int iExcluded2SheetCounter = 0; iExcluded2SheetCounter < alExcluded2.size(); iExcluded2SheetCounter += MAX_ROWS_PER_SHEET) {
				WritableSheet wsheetHost2Excluded = wWorkbook.createSheet("Directory 2 Excluded" + (alExcluded2.size() >= MAX_ROWS_PER_SHEET ? "(" + ((iExcluded2SheetCounter / MAX_ROWS_PER_SHEET) + 1) + ")" : ""), iSheetNumberCurrent++);
				try {
					wsheetHost2Excluded.addCell(new DateTime(0, 0, new Date(), wcfColHeaderDate));
				} catch(WriteException we) {
					logger.error("Writing timestamp on host 2 excluded spreadsheet: " + we.getMessage());
					return;
				}
				try {
					wsheetHost2Excluded.addCell(new Label(2, 0, "Directory Comparison", wcfTitle));
				} catch(WriteException we) {
					logger.error("Writing title on host 2 excluded spreadsheet: " + we.getMessage());
					return;
				}
				try {
					wsheetHost2Excluded.addCell(new Label(2, 2, "Directory 2 Excluded", wcfColHeaderText));
				} catch(WriteException we) {
					logger.error("Writing title on host 2 excluded spreadsheet: " + we.getMessage());
					return;
				}
				try {
					wsheetHost2Excluded.addCell(new Label(2, 3, "Directories: " + strHost1 + ":" + strDirectory1 + " & " + strHost2 + ":" + strDirectory2, wcfColHeaderText));
				} catch(WriteException we) {
					logger.error("Writing title on host 2 excluded spreadsheet: " + we.getMessage());
					return;
				}
				/*  Column widths
				*/
				wsheetHost2Excluded.setColumnView(HOST2_EXCLUDED_FILENAME_COLUMN, 80);
				wsheetHost2Excluded.setColumnView(HOST2_EXCLUDED_MODDATE_COLUMN, 25);
				wsheetHost2Excluded.setColumnView(HOST2_EXCLUDED_SIZE_COLUMN, 20);
				// This is the same reset for the host-2 excluded sheets, so their data also starts
				// at row 7.
				iRowCurrent = STARTING_ROW;
				try {
					wsheetHost2Excluded.addCell(new Label(HOST2_EXCLUDED_FILENAME_COLUMN, iRowCurrent, "File Name", wcfColHeaderText));
					wsheetHost2Excluded.addCell(new Label(HOST2_EXCLUDED_MODDATE_COLUMN, iRowCurrent, "Modification Date", wcfColHeaderText));
					wsheetHost2Excluded.addCell(new Label(HOST2_EXCLUDED_SIZE_COLUMN, iRowCurrent, "Size", wcfColHeaderText));
					iRowCurrent++;
				} catch(RowsExceededException ree) {
					logger.error("Writing column headers for host 2 excluded worksheet: " + ree.getMessage());
					return;
				} catch(WriteException we) {
					logger.error("Writing column headers for host 2 excluded worksheet: " + we.getMessage());
					return;
				}
				for(int iCounter = iExcluded2SheetCounter; iCounter < alExcluded2.size() && iCounter < iExcluded2SheetCounter + MAX_ROWS_PER_SHEET; iCounter++, iRowCurrent++) {
					FileInfoHolder fihCurrent = alExcluded2.get(iCounter);
					try {
						wsheetHost2Excluded.addCell(new Label(HOST2_EXCLUDED_FILENAME_COLUMN, iRowCurrent, fihCurrent.getName(), wcfColDataNormalText));
						wsheetHost2Excluded.addCell(new DateTime(HOST2_EXCLUDED_MODDATE_COLUMN, iRowCurrent, fihCurrent.getModDate(), wcfColDataNormalDate));
						wsheetHost2Excluded.addCell(new jxl.write.Number(HOST2_EXCLUDED_SIZE_COLUMN, iRowCurrent, fihCurrent.getSize(), wcfColDataNormalInteger));
					} catch(RowsExceededException ree) {
						logger.error("Writing row " + iRowCurrent + " for host 2 excluded worksheet: " + ree.getMessage());
					} catch(WriteException we) {
						logger.error("Writing row " + iRowCurrent + " for host 2 excluded worksheet: " + we.getMessage());
					}
				}
			}
		}
		// Cells already hold the values, so the lists are dropped before the write to ease memory
		// use. After this the instance can't build the report again.
		alSameFile = null;
		alSameFileDifferentProps = null;
		alHost1Only = null;
		alHost2Only = null;
		alExcluded1 = null;
		alExcluded2 = null;
		System.gc();
		// No sheets means that no list produced one. For example, identical trees without -f and
		// with no excluded list shown give nothing to report.
		if(wWorkbook.getNumberOfSheets() == 0) {
			logger.info("Nothing to report, so Excel workbook '" + strOutputFile + "' not written");
			(new File(strOutputFile)).delete();
		} else {
			try {
				// write puts the workbook into the file and close completes it; both are needed,
				// and an error in either is only logged.
				wWorkbook.write();
				try {
					wWorkbook.close();
					logger.info("Excel workbook '" + strOutputFile + "' written ok");
				} catch(WriteException we) {
					logger.error("Closing output file " + strOutputFile + ": " + we.getMessage());
				}
			} catch(IOException ioe) {
				logger.error("Writing output file " + strOutputFile + ": " + ioe.getMessage());
			}
		}
	}
}

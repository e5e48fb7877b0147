/*
 * Collects garbage-collection records for a set of application server clones and lays them out in
 * an Excel workbook. Hosts and clones come from a properties file, or one local log file stands in
 * for a single clone. For each clone the code reads its PID over SSH, fetches the matching gc.log
 * into a dated local archive folder, and parses it into HostInfo and CloneData objects held in
 * listHostInfo. Full GCs become per-GC rows, while scavenger and combined timestamp/duration pairs
 * are later summarised by getBuckets into fixed-length time buckets. write() runs only after all
 * parsing, and main exits with a static result code that errors can raise but never lower.
 */
package com.ixlero.util.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import jxl.Workbook;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.DateFormat;
import jxl.write.DateFormats;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.log4j.Logger;

public class GCTimeBetweenForClones 
{


	/**
	 * Instance logger; every error path logs here before raising the result code.
	 */
	Logger logger = Logger.getLogger(GCTimeBetweenForClones.class);
	
	
	/**
	 * Severity order matters: setResultCode keeps the maximum, so FATAL outranks ERROR, which
	 * outranks OK.
	 */
	private static final int RESULT_CODE_OK = 0 ;
	private static final int RESULT_CODE_ERROR = 1 ;
	private static final int RESULT_CODE_FATAL = 2 ;

	/**
	 * Default bucket lengths in minutes; -s and -b replace them through lScavengerDurationMinutes
	 * and lPercentBucketDurationMinutes.
	 */
	private static final int SCAVENGER_DEFAULT_DURATION_MINUTES = 60 ;
	private static final int PERCENT_BUCKET_DEFAULT_DURATION_MINUTES = 60 ;

	//	Columns in the Scavenger GCs worksheet
	private static final int SCAVENGER_BUCKET_START_COLUMN= 0 ;
	/**
	 * Offsets are added to the clone's first column, so a block uses six of its seven columns and
	 * the seventh stays blank as a gap.
	 */
	private static final int SCAVENGER_BUCKET_COUNT_COLUMN = 1 ;
	private static final int SCAVENGER_BUCKET_DURATION_MEAN_COLUMN = 2 ;
	private static final int SCAVENGER_BUCKET_DURATION_HIGH_COLUMN = 3 ;
	private static final int SCAVENGER_BUCKET_INTERVAL_MEAN_COLUMN = 4 ;
	private static final int SCAVENGER_BUCKET_INTERVAL_HIGH_COLUMN = 5 ;

	//	Columns in the Percent Time in GC worksheet
	private static final int PERCENT_GC_BUCKET_START_COLUMN = 0 ;
	/**
	 * Offsets within a clone's 3-column block on a percent sheet; the third column stays blank as
	 * a gap.
	 */
	private static final int PERCENT_GC_BUCKET_DATA_COLUMN = 1 ;
	
	/**
	 * hosts and archive.dir are looked up as given, while the others are suffixes appended to each
	 * host name, e.g. host h1 reads h1.user, h1.password, h1.basedir and h1.clones.
	 */
	private static final String HOSTS_PROPERTY = "hosts";
	private static final String ARCHIVE_PROPERTY = "archive.dir";
	private static final String USER_PROPERTY = ".user";
	private static final String PASSWORD_PROPERTY = ".password";
	private static final String BASEDIR_PROPERTY = ".basedir";
	private static final String CLONES_PROPERTY = ".clones";


	/**
	 * Replaced by loadHostInfo's result in properties mode; in -f mode this empty list gets one
	 * placeholder host. Every later stage iterates it in this order, which fixes the spreadsheet
	 * column order.
	 */
	private List<HostInfo> listHostInfo = new ArrayList<HostInfo>() ;
	private int iSocketTimeoutSeconds = 15 ;
	/**
	 * Compared with <= against whole-second gaps. At this value no gap satisfies the comparison
	 * until -w or -d sets one.
	 */
	private double dThresholdWarning = -1;
	/**
	 * Danger threshold in seconds, compared the same way as the warning threshold but checked
	 * first, so a gap under both is shown red.
	 */
	private double dThresholdDanger = -1;
	/**
	 * Set from archive.dir by loadHostInfo; root of the per-host, per-clone, per-day archive tree
	 * that processClone builds.
	 */
	private String strArchiveBaseDir = null;



	static
	{
		// Runs once when the class loads, before main.
		JarInfo.logOnce();
	}



	/**
	 * Names the per-day archive folder, so every fetch on the same calendar day goes into the same
	 * folder.
	 */
	static final private SimpleDateFormat sdfArchive = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Matches the text that java.util.Date.toString() produces; weekday, month and zone names are
	 * parsed in the JVM default locale.
	 */
	static final private SimpleDateFormat sdfStartTime = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
	

	public static void main(String[] args) 
	{
		// Work moves to an instance so the option values and host list can be fields shared by the
		// helper methods and inner classes.
		new GCTimeBetweenForClones().mainNotStatic(args);
	}


	private void mainNotStatic(String[] args)
	{
		SimpleLog4jConfig.doIt();

		String strPropertiesFile = null;
		String strOutputFile = null;
		String strInputFile = null;


		// In the option string a letter followed by a colon takes an argument, so every option
		// except ? expects a value.
		GetOpt go = new GetOpt(args, "?b:d:f:p:o:s:t:w:");


		int ch = -1;
		// With no arguments at all the usage text is printed.
		boolean bUsagePrint = args.length == 0 ;


		// Each option overwrites its target, so a repeated option keeps its last value.
		while ((ch = go.getopt()) != -1)
		{
			if ((char)ch=='?')
			{
				bUsagePrint = true ;
				continue ;
			}
			if ((char)ch=='p')
			{
				strPropertiesFile = go.optArgGet();
				continue ;
			}
			if ((char)ch=='f')
			{
				strInputFile = go.optArgGet();
				continue ;
			}
			if ((char)ch=='o')
			{
				strOutputFile = go.optArgGet();
				continue ;
			}
			if ((char)ch=='d')
			{
				// -d, -w, -s, -b and -t hand processArg the option text together with the current
				// value of their field.
				dThresholdDanger = go.processArg(go.optArgGet(), dThresholdDanger);
				continue ;
			}
			if ((char)ch=='w')
			{
				dThresholdWarning = go.processArg(go.optArgGet(), dThresholdWarning);
				continue ;
			}
			if ((char)ch=='s')
			{
				lScavengerDurationMinutes= go.processArg(go.optArgGet(), lScavengerDurationMinutes);
				continue ;
			}
			if ((char)ch=='b')
			{
				lPercentBucketDurationMinutes= go.processArg(go.optArgGet(), lPercentBucketDurationMinutes);
				continue ;
			}
			if ((char)ch=='t')
			{
				iSocketTimeoutSeconds = go.processArg(go.optArgGet(), iSocketTimeoutSeconds);
				continue ;
			}
		}
	
		// Printed only on the usage path below.
		String strUsage = "Usage: java gov.ed.fsa.ita.GCTimeBetweenClones -p <properties file>\n" +
		"-o <output file> [-t <socket timeout (seconds)] [-w <warning threshold (seconds)]\n" +
		"[-d <danger threshold (seconds)>] [-s <duration of scavnger buckets, in minutes]\n" +
		"\"[-b <duration of buckets for percent time in GC, in minutes]\n" +
		"\n\tFTPs log files using data supplied in the properties file. " +
		"Writes an Excel spreadsheet.\n\n" +
		"\t-p <properties file> The file looks like this:" +
		"\n\t\thosts=203.0.113.25 203.0.113.22\n" +
		"\n\t\t203.0.113.25.user=user1" +
		"\n\t\t203.0.113.25.password=pass1" +
		"\n\t\t203.0.113.25.basedir=/opt/WAS51/AppServer/logs" +
		"\n\t\t203.0.113.25.clones=FOTWn15c1 FOTWn15c2 FOTWn15c3 FOTWn15c4" +
		"\n\n\t\t203.0.113.22.user=user1" +
		"\n\t\t203.0.113.22.password=pass2" +
		"\n\t\t203.0.113.22.basedir=/opt/WAS51/AppServer/logs" +
		"\n\t\t203.0.113.22.clones=FOTWn16c1 FOTWn16c2 FOTWn16c3 FOTWn16c4" +
		"\n\n\t-o <output file> Name of the Excel spreadhsheet file to be created." +
		"\n\t-t <socket timeout (seconds)> Network idle time before reporting a connection error." +
		"\n\t-w <warning threshold (seconds)> Any times below this threshold are marked in orange in the spreadsheet." +
		"\n\t-w <danger threshold (seconds)> Any times below this threshold are marked in red in the spreadsheet." +
		"\n\nThe result code returned from this operation is 0 if there were no errors." +
		"\nIf there were non fatal errors that allowed a spreadsheet to still be created, the result code is 1." +
		"\nIf there were fatal errors the result code is 2"
		;


		// Needs -o and one of -p or -f; when both -p and -f are given, -f wins and the properties
		// file is never read.
		if (bUsagePrint || (strPropertiesFile == null && strInputFile == null) || strOutputFile == null )
		{
			System.out.println(strUsage);
			setResultCode(RESULT_CODE_FATAL);
			System.exit(getResultCode());
		}
		else
		{
			if (strInputFile == null)
			{
				// loadHostInfo returns null only after raising the fatal code, so a null list
				// never reaches write() or the debug loop, both guarded by the fatal check below.
				listHostInfo = loadHostInfo(strPropertiesFile);
				if (listHostInfo != null)
				{
					processHosts();
				}
			}
			else // Fake out processHosts() when using a single input file
			{
				HostInfo hostInfo = new HostInfo("Host", "User", "Password", "/basedir") ;
				hostInfo.addClone("Clone");
				listHostInfo.add(hostInfo);
				processGCLogFile(strInputFile, "Host", "Clone", "<none>");
			}

			// Problems at ERROR level still produce a spreadsheet; only FATAL skips it.
			if (getResultCode() != RESULT_CODE_FATAL)
			{
				write(strOutputFile);

				for (int iCounter = 0 ; iCounter < listHostInfo.size() ; iCounter++)
				{
					// toString masks the password, so this debug line lists hosts and full-GC gaps
					// without credentials.
					logger.debug(listHostInfo.get(iCounter).toString());
				}

			}
			logger.info("Process completed "+(getResultCode()==RESULT_CODE_OK ? "ok" :
				(getResultCode()==RESULT_CODE_ERROR ? "with errors, but spreadsheet was created" :
					"with a fatal error. No spreadsheet was produced")));
			// The exit code reports the most severe result code set.
			System.exit(getResultCode());
		}
	}

	/**
	 * Builds one HostInfo per token of the hosts property, in listed order, with clones from
	 * <host>.clones split on whitespace. A missing user, password or basedir is logged and raises
	 * the fatal code, but loading goes on with null in that slot. A missing hosts or <host>.clones
	 * returns null at once and drops hosts built so far, e.g. hosts=a b with only a.clones set
	 * returns null while reading b.
	 */
	private List<HostInfo> loadHostInfo(String strPropertiesFile)
	{
		List<HostInfo> listReturn = new ArrayList<HostInfo>() ;

		Properties props = new Properties();
		// try-with-resources closes the stream on both the success and exception paths.
		try (FileInputStream fisProperties = new FileInputStream(strPropertiesFile))
		{
			props.load(fisProperties);
		}
		catch (FileNotFoundException ex)
		{
			logger.fatal("Properties file "+strPropertiesFile+" not found.");
			setResultCode(RESULT_CODE_FATAL);

			return null;
		}
		catch (IOException ex)
		{
			logger.fatal("Error reading properties file "+strPropertiesFile+": "+ex.getMessage());
			setResultCode(RESULT_CODE_FATAL);

			return null;
		}

		
		// A missing archive.dir raises the fatal code but loading continues; the fatal code then
		// keeps write() from running.
		strArchiveBaseDir = getPropertyReportNotFound(props, ARCHIVE_PROPERTY) ;
		
		String strHostList = getPropertyReportNotFound(props, HOSTS_PROPERTY);
		if (strHostList == null)
		{
			return null ;
		}
		// Default delimiters split on spaces, tabs and line breaks, so extra spaces between names
		// do no harm and an empty value yields an empty host list.
		StringTokenizer stHost = new StringTokenizer(strHostList);

		while (stHost.hasMoreTokens())
		{
			String strHostCurrent = stHost.nextToken();

			String strUser = getPropertyReportNotFound(props, strHostCurrent+USER_PROPERTY);

			String strPassword = getPropertyReportNotFound(props, strHostCurrent+PASSWORD_PROPERTY);

			String strBaseDir = getPropertyReportNotFound(props, strHostCurrent+BASEDIR_PROPERTY);

			HostInfo hostInfo = new HostInfo(strHostCurrent, strUser, strPassword, strBaseDir);

			String strCloneList = getPropertyReportNotFound(props, strHostCurrent+CLONES_PROPERTY);
			if (strCloneList == null)
			{
				return null ;
			}
			StringTokenizer stClone = new StringTokenizer(strCloneList);

			while (stClone.hasMoreTokens())
			{
				// addClone drops duplicates, so a clone named twice is fetched and shown once.
				hostInfo.addClone(stClone.nextToken());
			}
			listReturn.add(hostInfo) ;
		}
		logger.info("Properties file "+strPropertiesFile+" loaded ok.");
		return listReturn ;
	}

	
	/**
	 * Visits hosts and their clones in configuration order; a failure on one clone is logged
	 * inside processClone, and the loop moves on to the next clone.
	 */
	private void processHosts()
	{
		for (int iHostCounter = 0 ; iHostCounter < listHostInfo.size() ; iHostCounter++)
		{
			HostInfo hostInfoCurrent = listHostInfo.get(iHostCounter);

			for (int iCloneCounter = 0 ; iCloneCounter < hostInfoCurrent.getClones().size() ; iCloneCounter++)
			{
				processClone(hostInfoCurrent.getHost(), 
							hostInfoCurrent.getUser(), 
							hostInfoCurrent.getPassword(),
							hostInfoCurrent.getBaseDir(),
							hostInfoCurrent.getClones().get(iCloneCounter));
			}

			logger.info("Host "+hostInfoCurrent.getHost()+" processed.");
		}
	}

	/**
	 * Fetches one clone's log and parses it. <basedir>/<clone>/<clone>.pid gives the PID; the log
	 * is <basedir>/<clone>/gc.log.<pid>, falling back to <basedir>/<clone>/gc.log. The local copy
	 * keeps the remote file name under <archive.dir>/<host>/<clone>/<yyyyMMdd>/. Each failure
	 * logs, sets ERROR and returns, leaving that clone with no data.
	 */
	private void processClone(String strHost, String strUser, String strPassword, String strBaseDir, String strClone)
	{
		String strPidFile = strBaseDir+"/"+strClone+"/"+strClone+".pid"; 
		String strPid = null;

		try
		{
			// Without a local File, getRemoteFile returns the PID file's text as a String, which
			// is used directly as the PID.
			strPid = ExecuteThroughSSH.getRemoteFile(strHost, strUser, strPassword, null, strPidFile);
		}
		catch (ExecuteThroughSSH.ExecuteThroughSSHException ex)
		{
			logger.error("Clone '"+strClone+"' will not be processed. "+ex.getMessage());
			setResultCode(RESULT_CODE_ERROR);
			return;
		}

		// Only one trailing newline is removed; e.g. "1234\n" becomes "1234", which is then
		// appended to gc.log. to form the remote name.
		if (strPid.endsWith("\n"))
		{
			strPid = strPid.substring(0, strPid.length()-1);
		}
		logger.debug("PID for host "+strHost+", file "+strPidFile+" is "+strPid);

		String strRemoteDir = strBaseDir+"/"+strClone+"/" ; 
		String strGCLogPidRemote = strRemoteDir+"gc.log."+strPid;
		String strGCLogNoPidRemote = strRemoteDir+"gc.log";
		String strGCLogRemote = null ;
		
		// File.separator is used because the archive is local, whereas the remote paths above
		// always use '/'.
		String strArchiveDir = 
			strArchiveBaseDir + File.separator + strHost + File.separator + 
			strClone + File.separator + sdfArchive.format(new Date()) +
			File.separator;
		File fileArchiveDir = new File (strArchiveDir) ;	
		// mkdirs also creates missing parents, such as the host and clone levels on the first run.
		if (!fileArchiveDir.isDirectory())
		{
			if (!fileArchiveDir.mkdirs())
			{
				logger.error("Unable to create directory tree " + strArchiveDir + "on host " + strHost + 
						", clone "+strClone+". Clone will not be processed.");		
				setResultCode(RESULT_CODE_ERROR);
				return;
			}
		}	
		
		String strGCLogPidLocal = strArchiveDir+"gc.log."+strPid;
		String strGCLogNoPidLocal = strArchiveDir+"gc.log";
		
		String strLocalFileToUse = null ;

		// Try a file with a PID at the end
		// If this doesn't work, try a file with no suffix
		// If this doesn't work, issue a message
		try
		{
			ExecuteThroughSSH.getRemoteFile(strHost, strUser, strPassword, null, strGCLogPidRemote, new File(strGCLogPidLocal));
			strLocalFileToUse = strGCLogPidLocal ;
		}
		catch (ExecuteThroughSSH.ExecuteThroughSSHException ex)
		{
			// Reached on any failure of the PID-suffixed fetch, not only when that file is absent.
			try
			{
				ExecuteThroughSSH.getRemoteFile(strHost, strUser, strPassword, null, strGCLogNoPidRemote, new File(strGCLogNoPidLocal));
				strLocalFileToUse = strGCLogNoPidLocal ;
			}
			catch (ExecuteThroughSSH.ExecuteThroughSSHException ex1)
			{
				logger.error("Clone '"+strClone+"' will not be processed. "+ex1.getMessage());
				setResultCode(RESULT_CODE_ERROR);
				return;	
			}
		}

		// Host-qualified label, of the file that was read, shown on the GC File Location sheet.
		strGCLogRemote = strHost+":"+(strLocalFileToUse.equals(strGCLogPidLocal) ? strGCLogPidRemote : strGCLogNoPidRemote) ;
		
		processGCLogFile(strLocalFileToUse, strHost, strClone, strGCLogRemote);

		logger.info("Host "+strHost+", clone "+strClone+" processed ok.");
	}
	
	
	/**
	 * Reads a local GC log line by line. A '<GCH:' line whose body starts with starttime="..."
	 * sets the clone's JVM start time. A '<GC:' line of type 1 or 2 yields a timestamp in seconds
	 * since JVM start and a duration. Type 2 goes to the full-GC rows, type 1 to the scavenger
	 * list, and both to the combined list, each with its gap from the previous GC of the same
	 * kind. A bad number or read error stops the file, but GCs already added stay.
	 */
	private void processGCLogFile(String strInputFile, String strHost, String strClone, String strGCLogRemote)
	{
		LineNumberReader lnrInputFile = null;
		
		try 
		{
			lnrInputFile = new LineNumberReader(new FileReader(strInputFile));
		} 
		catch (FileNotFoundException ex) 
		{
			logger.error("Reading GC log file "+strInputFile+" for host "+strHost+", clone "+strClone+": "+ex.getMessage()+" Clone "+strClone+" will not be processed.");
			setResultCode(RESULT_CODE_ERROR);
			return;
		}
		String strInputLine = null;
		// Separate last-seen timestamps per kind, so each gap is measured against the same kind;
		// -1 means none yet, and then the gap is the timestamp itself. Example: full GCs at 100
		// and 160 give gaps 100 and 60.
		int iLastTimeStampFullGC = -1 ;
		int iLastTimeStampScavengerGC = -1 ;
		int iLastTimeStampGC = -1 ;
		// Doubles as a marker: it stays null until a starttime line has been parsed, and a GC met
		// before that ends the file.
		HostInfo hostInfoCurrent = null ;
		
		try
		{
			while    ((strInputLine = lnrInputFile.readLine()) != null)
			{
				StringTokenizer st = new StringTokenizer(strInputLine);
				// Blank lines and one-word lines are skipped before any token is taken.
				if (st.countTokens() < 2)
				{
					continue ;
				}


				String strLineType = st.nextToken();
				
				if (strLineType.equals("<GCH:"))
				{
					
					// With exactly one blank after '<GCH:' the body starts at index 6; the last 3
					// characters of the line are dropped.
					String strLineData = strInputLine.substring(6, strInputLine.length()-3) ;

					if (strLineData.startsWith("starttime=\""))
					{
						// Splitting on double quotes makes the first token starttime= and the
						// second the date text between the quotes.
						StringTokenizer stStartTime = new StringTokenizer(strLineData, "\"");
						
						stStartTime.nextToken();
						
						Date dateStartTime = null ;
						
						try
						{
							String strStartTime = stStartTime.nextToken() ;
							dateStartTime = sdfStartTime.parse(strStartTime);
						}
						catch (ParseException ex)
						{
							// The clone then has no start time, and its GCs are refused below.
							logger.error("Error in log file for host "+strHost+", clone "+strClone+", line "+
									lnrInputFile.getLineNumber()+": Start time not in the expected format, found "+strLineData);
							setResultCode(RESULT_CODE_ERROR);
							continue ;
						}
					
						// The start time is stored under this clone on the first host whose name
						// matches strHost.
						for (int iCounter = 0 ; iCounter < listHostInfo.size() ; iCounter++)
						{
							hostInfoCurrent = listHostInfo.get(iCounter);
							if (hostInfoCurrent.getHost().equals(strHost))
							{
								hostInfoCurrent.setStartForClone(strClone, dateStartTime);
								break ;
							}
						}
					}
				}


				// Counts only the tokens left after the line type, so a GC line needs at least 21
				// more; '<GCH:' lines also arrive here and then fail the '<GC:' check.
				if (st.countTokens() < 21)
				{
					continue ;
				}

				if (! strLineType.equals("<GC:") )
				{
					continue ;
				}

				int iTokenCounter = 0 ;
				String strGCType = st.nextToken();

				// Other GC type codes are read past without effect.
				if (strGCType.equals("2") || strGCType.equals("1"))
				{
					// The bucket and Time sheet code need the start time, so a GC read before a
					// "<GCH:" starttime line stops reading this file.
					if (hostInfoCurrent == null)
					{
						logger.error("Error in log file for host "+strHost+", clone "+strClone+", line "+
								lnrInputFile.getLineNumber()+": GC found before a start time. Clone "+strClone+" will not be processed.");
						setResultCode(RESULT_CODE_ERROR);
						return ;
					}
					String strGCSubType = st.nextToken();
					String strTimeStamp = st.nextToken();
					// In whitespace-separated tokens of the line, the type is the 2nd, the subtype
					// the 3rd and the timestamp the 4th; tokens 5 through 20 are skipped, so the
					// duration is the 21st.
					for(iTokenCounter = 5 ; iTokenCounter <= 20 ; iTokenCounter++)
					{
						st.nextToken();
					}
					String strGCDuration = st.nextToken();
					BigDecimal bdTimeStamp = null;
					try
					{
						// Any bad timestamp ends the whole file, keeping the GCs already stored.
						bdTimeStamp = new BigDecimal(strTimeStamp);
					}
					catch (NumberFormatException ex)
					{
						logger.error("Error in log file for host" +
								strHost+", clone "+strClone+", line "+
								lnrInputFile.getLineNumber()+
								": Expected decimal number for timestamp, found "+strTimeStamp);
						setResultCode(RESULT_CODE_ERROR);
						return ;
					}
					// intValue truncates toward zero, so 123.987 becomes 123 and every gap is
					// whole seconds; the duration keeps its full precision.
					int iTimeStampWholeSeconds = bdTimeStamp.intValue() ;

					BigDecimal bdGCDuration = null;
					try
					{
						bdGCDuration = new BigDecimal(strGCDuration);
					}
					catch (NumberFormatException ex)
					{
						logger.error("Error in log file for host" +
								strHost+", clone "+strClone+", line "+
								lnrInputFile.getLineNumber()+
								": Expected decimal number for GC duration, found "+strGCDuration);
						setResultCode(RESULT_CODE_ERROR);
						return ;
					}


					if (strGCType.equals("2")) // Full GC
					{					
						// Only type-2 GCs carry subtype, line number and gap into the per-GC rows
						// that feed the first five sheets.
						addData(strGCSubType, strHost, strClone, strGCLogRemote, lnrInputFile.getLineNumber(), iTimeStampWholeSeconds, (iLastTimeStampFullGC==-1 ? iTimeStampWholeSeconds : iTimeStampWholeSeconds - iLastTimeStampFullGC) ,bdGCDuration);
						iLastTimeStampFullGC = iTimeStampWholeSeconds ;
					}
					if (strGCType.equals("1")) // Scavenger GC
					{
						addScavengerData(strHost, strClone, strGCLogRemote, lnrInputFile.getLineNumber(), iTimeStampWholeSeconds, (iLastTimeStampScavengerGC==-1 ? iTimeStampWholeSeconds : iTimeStampWholeSeconds - iLastTimeStampScavengerGC), bdGCDuration);
						iLastTimeStampScavengerGC = iTimeStampWholeSeconds ;
					}
					// Both kinds also go into the combined list used for the percent-of-time
					// buckets.
					if (strGCType.equals("1") || strGCType.equals("2"))	// GC or FGC
					{
						addGCData(strHost, strClone, strGCLogRemote, lnrInputFile.getLineNumber(), iTimeStampWholeSeconds, (iLastTimeStampGC==-1 ? iTimeStampWholeSeconds : iTimeStampWholeSeconds - iLastTimeStampGC), bdGCDuration);
						iLastTimeStampGC = iTimeStampWholeSeconds ;
					}
				}
			}
		}
		catch (IOException ex)
		{
			logger.error("Error reading log file for host" +
					strHost+", clone "+strClone+": "+ex.getMessage());
			setResultCode(RESULT_CODE_ERROR);
			return ;
		}
	}

	/**
	 * When the key is absent, logs it and raises the fatal code before returning null; each caller
	 * decides whether to stop.
	 */
	private String getPropertyReportNotFound(Properties properties, String strProperty)
	{
		String strReturn = properties.getProperty(strProperty) ;

		if (strReturn == null)
		{
			logger.fatal("Error: Property "+strProperty+" not found.");
			setResultCode(RESULT_CODE_FATAL);

			return null ;
		}
		else
		{
			return strReturn ;
		}
	}

	/**
	 * Appends one full-GC row to the clone on the first host with this name and records the file
	 * label; with no matching host the row is dropped.
	 */
	private void addData(String strGCSubType, String strHost, String strClone, String strGCLogRemote, int iGCLogRemoteLineNumber, int iTimeStamp, long lTimeDiffData, BigDecimal bdGCDuration)
	{
		for (int iCounter = 0 ; iCounter < listHostInfo.size() ; iCounter++)
		{
			HostInfo hostInfoCurrent = listHostInfo.get(iCounter);
			if (hostInfoCurrent.getHost().equals(strHost))
			{
				hostInfoCurrent.addDataToClone(strClone, strGCSubType, iGCLogRemoteLineNumber, iTimeStamp, lTimeDiffData, bdGCDuration);
				hostInfoCurrent.addRemoteFileToClone(strClone, strGCLogRemote);
				return ;
			}
		}
	}

	/**
	 * Same host lookup as addData; CloneData keeps only the timestamp and duration of a scavenger
	 * GC.
	 */
	private void addScavengerData(String strHost, String strClone, String strGCLogRemote, int iGCLogRemoteLineNumber, int iTimeStamp, long lTimeDiffData, BigDecimal bdGCDuration)
	{
		for (int iCounter = 0 ; iCounter < listHostInfo.size() ; iCounter++)
		{
			HostInfo hostInfoCurrent = listHostInfo.get(iCounter);
			if (hostInfoCurrent.getHost().equals(strHost))
			{
				hostInfoCurrent.addScavengerDataToClone(strClone, iGCLogRemoteLineNumber, iTimeStamp, lTimeDiffData, bdGCDuration);
				hostInfoCurrent.addRemoteFileToClone(strClone, strGCLogRemote);
				return ;
			}
		}
	}

	/**
	 * Same host lookup; feeds the combined list that getGCBuckets summarises for the percent
	 * sheets.
	 */
	private void addGCData(String strHost, String strClone, String strGCLogRemote, int iGCLogRemoteLineNumber, int iTimeStamp, long lTimeDiffData, BigDecimal bdGCDuration)
	{
		for (int iCounter = 0 ; iCounter < listHostInfo.size() ; iCounter++)
		{
			HostInfo hostInfoCurrent = listHostInfo.get(iCounter);
			if (hostInfoCurrent.getHost().equals(strHost))
			{
				hostInfoCurrent.addGCDataToClone(strClone, iGCLogRemoteLineNumber, iTimeStamp, lTimeDiffData, bdGCDuration);
				hostInfoCurrent.addRemoteFileToClone(strClone, strGCLogRemote);
				return ;
			}
		}
	}



	/**
	 * Connection data for one host plus one CloneData per clone name, in insertion order. Every
	 * ...ToClone and ...ForClone method calls addClone first, so the getCloneData call after it
	 * always finds the clone. write() calls getCloneData directly with names taken from getClones,
	 * so those names are present too.
	 */
	private class HostInfo
	{
		private String strHost = null;
		private String strUser = null;
		private String strPassword = null;
		private String strBaseDir = null;

		private final List<CloneData> listCloneData = new ArrayList<CloneData>() ;

		public HostInfo(String strHostNew, String strUserNew, String strPasswordNew, String strBaseDirNew)
		{
			strHost = strHostNew;
			strUser = strUserNew;
			strPassword = strPasswordNew;
			strBaseDir = strBaseDirNew ;
		}

		/**
		 * Linear search by exact name; returns null when the clone is absent.
		 */
		public CloneData getCloneData(String strClone)
		{
			CloneData cloneDataCurrent = null ;

			for (int iCounter = 0 ; iCounter < listCloneData.size() ; iCounter++)
			{
				cloneDataCurrent = listCloneData.get(iCounter) ;

				if (cloneDataCurrent.getClone().equals(strClone))
				{
					return cloneDataCurrent ;
				}
			}

			return null ;
		}

		/**
		 * A name already present is ignored, which keeps clone names unique within a host.
		 */
		public void addClone(String strClone)
		{
			if (getCloneData(strClone)==null)
			{
				listCloneData.add(new CloneData(strClone));
			}
		}

		public void addDataToClone(String strClone, String strGCSubType, int iGCLogRemoteLineNumber, int iTimeStamp, long lTimeDiffData, BigDecimal bdGCDuration)
		{
			addClone(strClone) ;
			getCloneData(strClone).addData(strGCSubType, iGCLogRemoteLineNumber, iTimeStamp, lTimeDiffData, bdGCDuration);
		}
		
		public void addScavengerDataToClone(String strClone, int iGCLogRemoteLineNumber, int iTimeStamp, long lTimeDiffData, BigDecimal bdGCDuration)
		{
			addClone(strClone) ;
			getCloneData(strClone).addScavengerData(iTimeStamp, bdGCDuration);
		}
		
		public void addGCDataToClone(String strClone, int iGCLogRemoteLineNumber, int iTimeStamp, long lTimeDiffData, BigDecimal bdGCDuration)
		{
			addClone(strClone) ;
			getCloneData(strClone).addGCData(iTimeStamp, bdGCDuration);
		}
		
		public void addRemoteFileToClone(String strClone, String strGCLogRemote) 
		{
			addClone(strClone);
			getCloneData(strClone).addRemoteFile(strGCLogRemote);
		}

		public List<Long>getTimeDiffDataForClone(String strClone)
		{
			addClone(strClone) ;
			return getCloneData(strClone).getTimeDiffData();
		}

		public List<BigDecimal>getGCDurationDataForClone(String strClone)
		{
			addClone(strClone) ;
			return getCloneData(strClone).getGCDurationData();
		}

		public List<String>getGCSubTypeForClone(String strClone)
		{
			addClone(strClone) ;
			return getCloneData(strClone).getGCSubTypes();
		}
		
		public List<Integer>getGCTimeStampDataForClone(String strClone)
		{
			addClone(strClone) ;
			return getCloneData(strClone).getTimeStampData();
		}

		public Date getStartForClone(String strClone)
		{
			addClone(strClone);
			return (getCloneData(strClone).getStart());
		}
		public void setStartForClone(String strClone, Date dateStart)
		{
			addClone(strClone);
			getCloneData(strClone).setStart(dateStart);
		}
		
		/**
		 * Builds a new list of names on each call, in insertion order; changing the returned list
		 * does not touch the stored clones.
		 */
		public List<String> getClones() 
		{
			List<String> listReturn = new ArrayList<String>() ;

			for (int iCounter = 0 ; iCounter < listCloneData.size() ; iCounter++)
			{
				listReturn.add(listCloneData.get(iCounter).getClone());
			}

			return listReturn;
		}

		public String getBaseDir() {
			return strBaseDir;
		}


		public String getHost() {
			return strHost;
		}

		public String getPassword() {
			return strPassword;
		}


		public String getUser() {
			return strUser;
		}

		public String toString()
		{
			// The password is always masked; each clone prints its name and full-GC gaps through
			// CloneData.toString.
			return "Host="+strHost+", User="+strUser+", Password=********, Clones="+listCloneData.toString();
		}

		/**
		 * Per-clone store. The five lists filled by addData run in parallel: index i in each
		 * describes the same full GC, and write() reads them with one index, so they must always
		 * grow together. listScavenger and listGC hold separate timestamp/duration pairs for
		 * bucketing.
		 */
		private class CloneData
		{
			private String strClone = null;
			private Date dateStartTime = null ;
			private final List<Long> listTimeDiffData = new ArrayList<Long>() ;
			private final List<BigDecimal> listGCDurationData = new ArrayList<BigDecimal>() ;
			private final List<Integer> listGCRemoteFileLineNumber = new ArrayList<Integer>() ;
			private final List<Integer> listTimeStamp = new ArrayList<Integer>() ;
			private final List<GCData> listScavenger = new ArrayList<GCData>()  ;
			private final List<GCData> listGC = new ArrayList<GCData>()  ;
			private final List<String> listGCSubType = new ArrayList<String>() ;
			/**
			 * Label of the file the GCs came from; each add overwrites it with the label of the
			 * file being read.
			 */
			private String strGCRemoteFile = null;

			public CloneData (String strCloneNew)
			{
				strClone = strCloneNew;
			}
			
			public void addData(String strGCSubType, int iGCLogRemoteLineNumber, int iTimeStamp, long lTimeDiffData, BigDecimal bdGCDuration)
			{
				listTimeStamp.add(new Integer(iTimeStamp)) ;
				listTimeDiffData.add(new Long(lTimeDiffData));
				listGCDurationData.add(bdGCDuration);
				listGCRemoteFileLineNumber.add(new Integer(iGCLogRemoteLineNumber)) ;
				listGCSubType.add(strGCSubType);
			}
			
			public void addScavengerData(int iTimeStamp, BigDecimal bdDuration)
			{
				listScavenger.add(new GCData(iTimeStamp, bdDuration));
			}
			
			public void addGCData(int iTimeStamp, BigDecimal bdDuration)
			{
				listGC.add(new GCData(iTimeStamp, bdDuration));
			}
			

			/**
			 * Pair of a GC's whole-second timestamp and its duration, fixed at construction.
			 */
			private class GCData
			{
				private int iTimeStamp = 0;
				private BigDecimal bdDuration = null;
				
				public GCData(int iTimeStampArg, BigDecimal bdDurationArg)
				{
					iTimeStamp = iTimeStampArg;
					bdDuration = bdDurationArg;
				}
				public int getTimeStamp() 
				{
					return iTimeStamp;
				}
				public BigDecimal getDuration() 
				{
					return bdDuration;
				}
			}
			
			/**
			 * Rebuilt on every call from the stored GCs, using the current bucket length.
			 */
			public List<GCBucket> getScavengerBuckets()
			{
				return getBuckets(listScavenger, lScavengerDurationMinutes) ;
			}
			
			public List<GCBucket> getGCBuckets()
			{
				return getBuckets(listGC, lPercentBucketDurationMinutes) ;
			}
			
			/**
			 * Splits GCs into fixed buckets of lBucketDuration minutes, measured in seconds from
			 * JVM start: (0, L*60], (L*60, 2*L*60] and so on, up to the one the last GC is in. A
			 * clone with GCs needs its start time from a "<GCH:" starttime line, because getStart()
			 * is dereferenced. Input must be in timestamp order, which file order gives.
			 */
			private List<GCBucket> getBuckets(List<GCData>listInput, long lBucketDuration)
			{
				List<GCBucket> listReturn = new ArrayList<GCBucket>() ;
				if (listInput.isEmpty())
				{
					return listReturn ;
				}
				// Bucket boundaries in seconds since JVM start; dateStartBucket is the same point
				// as a wall-clock Date.
				int iBucketStartTime = 0 ;
				Date dateStartBucket = getStart() ;
				BigDecimal bdDurationTotalBucket = new BigDecimal("0");
				BigDecimal bdDurationHighBucket = new BigDecimal("0"); 
				long lJVMStartTime = getStart().getTime() ;
				long lIntervalHighBucket = 0 ;
				int iCountBucket = 0 ;
				// Not reset between buckets, so the first gap in a bucket is measured from the
				// last GC of an earlier bucket, and the very first from JVM start.
				long lTimeStampLast = 0 ;
				
				// One pass more than there are GCs closes the bucket that the last GC is in.
				for (int iCounter = 0 ; iCounter <= listInput.size() ; iCounter++)
				{
					// Example with 60-minute buckets (3600 s) and GCs at 100, 200 and 8000: 100
					// and 200 join (0, 3600]; at 8000 the loop closes that bucket with count 2,
					// then an empty (3600, 7200] with count 0, leaving (7200, 10800] open; the
					// final pass closes it with count 1. On the final pass the loop runs only
					// while the open bucket has GCs, so no empty bucket is added at the end.
					GCData gcDataCurrent = iCounter < listInput.size() ? listInput.get(iCounter) : null ;
					
					// Every bucket that ends before this GC is closed, empty ones too.
					while (gcDataCurrent == null ? iCountBucket > 0 : gcDataCurrent.getTimeStamp() > iBucketStartTime+(lBucketDuration*60))
					{
						// Mean duration is total divided by count to 5 places, rounded half-even;
						// mean interval is bucket length divided by count, in whole seconds, e.g.
						// 3600 s with 4 GCs gives 900. An empty bucket gets zeros for everything
						// but its start.
						listReturn.add(
							new GCBucket(
								dateStartBucket,
								iCountBucket,
								iCountBucket==0 ? new BigDecimal("0") : bdDurationTotalBucket.divide(new BigDecimal(Integer.toString(iCountBucket)),5,BigDecimal.ROUND_HALF_EVEN) ,
								bdDurationHighBucket,
								iCountBucket==0 ? 0 : (lBucketDuration*60)/iCountBucket,
								lIntervalHighBucket
							)
						);
						iBucketStartTime+=lBucketDuration*60;
						// Multiplying by 1000L keeps the millisecond offset in long arithmetic.
						dateStartBucket = new Date(lJVMStartTime+(iBucketStartTime*1000L));
						bdDurationTotalBucket = new BigDecimal("0") ;
						bdDurationHighBucket = new BigDecimal("0");
						lIntervalHighBucket = 0 ;
						iCountBucket = 0 ;
					}
					if (gcDataCurrent == null)
					{
						break ;
					}
					// After the while loop this GC lies in the open bucket, so it is counted here.
					iCountBucket++;
					if (gcDataCurrent.getTimeStamp()<=(iBucketStartTime+(lBucketDuration*60)))
					{
						bdDurationTotalBucket = bdDurationTotalBucket.add(gcDataCurrent.getDuration());
						// compareTo returning 1 means strictly greater, so an equal duration keeps
						// the earlier high.
						if (gcDataCurrent.getDuration().compareTo(bdDurationHighBucket)==1)
						{
							bdDurationHighBucket = gcDataCurrent.getDuration();
						}
						if (gcDataCurrent.getTimeStamp()-lTimeStampLast>lIntervalHighBucket)
						{
							lIntervalHighBucket = gcDataCurrent.getTimeStamp()-lTimeStampLast ;
						}
					}
					lTimeStampLast = gcDataCurrent.getTimeStamp() ;
				}
				
				return listReturn ;
			}

			public void addRemoteFile(String strGCRemoteFileArg) {
				strGCRemoteFile = strGCRemoteFileArg;
			}

			public List<Long> getTimeDiffData()
			{
				return listTimeDiffData;
			}

			public List<BigDecimal> getGCDurationData()
			{
				return listGCDurationData;
			}
			
			public List<Integer> getTimeStampData()
			{
				return listTimeStamp;
			}
			public List<Integer> getGCLogRemoteLineNumberData()
			{
				return listGCRemoteFileLineNumber;
			}
			
			public List<String> getGCSubTypes()
			{
				return listGCSubType;
			}

			public String getClone() {
				return strClone;
			}
			public String toString()
			{
				return getClone()+": "+getTimeDiffData();
			}
			public Date getStart() 
			{
				return dateStartTime;
			}
			public void setStart(Date dateStartTime) 
			{
				this.dateStartTime = dateStartTime;
			}

			public String getGCRemoteFile() 
			{
				return strGCRemoteFile;
			}
		}
	}

	
	/**
	 * Summary of one closed bucket, built only by getBuckets. Durations are seconds as BigDecimal,
	 * intervals are whole seconds, and dateStart is the wall-clock start of the bucket.
	 */
	private class GCBucket
	{
		private Date dateStart = null ;
		private long lCount = 0 ;
		private BigDecimal bdDurationMean = null ;
		private BigDecimal bdDurationHigh = null ;
		private long lIntervalMean = 0 ;
		private long lIntervalHigh = 0 ;
		
		public GCBucket(
				Date dateStartArg, 
				long lCountArg,
				BigDecimal bdDurationMeanArg,
				BigDecimal bdDurationHighArg,
				long lIntervalMeanArg,
				long lIntervalHighArg
		)
		{
			dateStart = dateStartArg;
			lCount = lCountArg;
			bdDurationMean = bdDurationMeanArg;
			bdDurationHigh = bdDurationHighArg;
			lIntervalMean = lIntervalMeanArg;
			lIntervalHigh = lIntervalHighArg;
		}
		
		public BigDecimal getDurationHigh()
		{
			return bdDurationHigh;
		}
		
		public BigDecimal getDurationMean()
		{
			return bdDurationMean;
		}
		
		public Date getDateStart()
		{
			return dateStart ;
		}
		
		public long getCount()
		{
			return lCount ;
		}
		
		public long getIntervalHigh()
		{
			return lIntervalHigh ;
		}
		
		public long getIntervalMean()
		{
			return lIntervalMean ;
		}
	}

	/**
	 * Bucket lengths in minutes, read through the inner classes by getBuckets and by the percent
	 * formula in write().
	 */
	long lScavengerDurationMinutes = SCAVENGER_DEFAULT_DURATION_MINUTES ;
	long lPercentBucketDurationMinutes = PERCENT_BUCKET_DEFAULT_DURATION_MINUTES  ; 
	
	/**
	 * Writes everything gathered in listHostInfo to one .xls workbook. Five fixed sheets hold one
	 * column per clone with full-GC rows, followed by enough scavenger and percent-in-GC sheets
	 * for 7 and 3 columns per clone. Errors in the title rows only log; an error writing clone
	 * data logs and returns before writableWorkbook.write() is reached.
	 */
	private void write (String strOutputFileArg)
	{
		String strOutputFile = strOutputFileArg ;

		// endsWith is case-sensitive, so 'report' and 'report.XLS' become 'report.xls' and
		// 'report.XLS.xls'.
		if (!strOutputFile.endsWith(".xls"))
		{
			strOutputFile = strOutputFile + ".xls" ;
		}
		// Rows 0 to 2 hold the date and title; clone blocks start at row 3.
		int STARTING_ROW = 3;

		WritableWorkbook writableWorkbook = null;
		try 
		{
			writableWorkbook = Workbook.createWorkbook(new File(strOutputFile));

		}
		catch (IOException ex) 
		{
			logger.error("Creating output file "+strOutputFile+": "+ex.getMessage());
			setResultCode(RESULT_CODE_ERROR);
			return;
		}
		
		int iCloneTotal = 0 ;
		for (int iHostCounter = 0 ; iHostCounter < listHostInfo.size() ; iHostCounter++)
		{
			iCloneTotal += listHostInfo.get(iHostCounter).getClones().size();
		}
		// Ceiling of the columns needed over 256, the column limit of an .xls sheet; e.g. 40
		// clones need 280 scavenger columns, 1 + 1 = 2 sheets, and 120 percent columns, 1 sheet.
		int iScavengerSheetTotal = ((iCloneTotal*7)/256) + (((iCloneTotal*7)%256)==0 ?  0 : 1) ;
		int iGCBucketSheetTotal = ((iCloneTotal*3)/256) + (((iCloneTotal*3)%256)==0 ?  0 : 1) ;

		// Sheet indexes 0 to 4 are fixed, so the scavenger sheets start at index 5 and the percent
		// sheets follow them.
		WritableSheet writableSheetTimeDiff = writableWorkbook.createSheet("Time Between GCs", 0);
		WritableSheet writableSheetGCDuration = writableWorkbook.createSheet("GC Duration", 1);
		WritableSheet writableSheetTime = writableWorkbook.createSheet("Time", 2);
		WritableSheet writableSheetSinceJvmStart = writableWorkbook.createSheet("Time Since JVM start", 3);
		WritableSheet writableSheetFileReference = writableWorkbook.createSheet("GC File Location", 4);
		int iScavengerSheetStart = 5 ;
		WritableSheet writableSheetScavengerA[] = new WritableSheet[iScavengerSheetTotal] ;
		for (int iCounter = 0 ; iCounter < iScavengerSheetTotal; iCounter++)
		{
			// A single sheet gets the plain name; with more than one, each name is numbered from
			// 1.
			if (iScavengerSheetTotal==1)
			writableSheetScavengerA[iCounter] = writableWorkbook.createSheet("Scavenger GCs", iScavengerSheetStart );
			else
			writableSheetScavengerA[iCounter] = writableWorkbook.createSheet("Scavenger GCs("+(iCounter+1)+")", iScavengerSheetStart+iCounter );
		}
		int iGCBucketSheetStart = iScavengerSheetStart+iScavengerSheetTotal ;
		WritableSheet writableSheetGCBucketA[] = new WritableSheet[iGCBucketSheetTotal] ;
		for (int iCounter = 0 ; iCounter < iGCBucketSheetTotal; iCounter++)
		{
			if (iGCBucketSheetTotal==1)
			writableSheetGCBucketA[iCounter] = writableWorkbook.createSheet("Percent GC Time", iGCBucketSheetStart );
			else
			writableSheetGCBucketA[iCounter] = writableWorkbook.createSheet("Percent GC Time("+(iCounter+1)+")", iGCBucketSheetStart+iCounter );
		}


		/*
		 * 	CELL FORMATS
		 */
		WritableFont wfontColHeader = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
		WritableCellFormat wcfColHeaderText = new WritableCellFormat(wfontColHeader);
		WritableCellFormat wcfColHeaderDate = new WritableCellFormat(wfontColHeader, DateFormats.FORMAT9 );

		WritableFont wfontTitle = new WritableFont(WritableFont.ARIAL, 16, WritableFont.BOLD);
		WritableCellFormat wcfTitle= new WritableCellFormat(wfontTitle);

		// Excel stores times as fractions of a day, so these [h]:mm:ss formats expect seconds
		// divided by 86400; the [h] form lets hours run past 24.
		WritableCellFormat wcfColDataNormalTime = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false), new DateFormat("[h]:mm:ss"));
		WritableCellFormat wcfColDataSmallTime = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false), new DateFormat("[h]:mm:ss.00"));
		WritableCellFormat wcfColDataNormalDateTime = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false), DateFormats.FORMAT9);
		WritableCellFormat wcfColDataPercent = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false), NumberFormats.PERCENT_FLOAT);
		WritableCellFormat wcfColDataNormalNumber = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false), NumberFormats.FORMAT3);
		WritableCellFormat wcfColDataNormalInteger = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false), NumberFormats.THOUSANDS_INTEGER);
		WritableCellFormat wcfColDataNormalText = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false));
		WritableCellFormat wcfColDataTimeWarning = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.LIGHT_ORANGE), new DateFormat("[h]:mm:ss"));
		WritableCellFormat wcfColDataTimeDanger = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD,false,  UnderlineStyle.NO_UNDERLINE, Colour.RED), new DateFormat("[h]:mm:ss"));

		// Italic variants mark rows whose GC subtype is "1".
		WritableCellFormat wcfColDataNormalTimeItalic = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, true), new DateFormat("[h]:mm:ss"));
		WritableCellFormat wcfColDataNormalDateTimeItalic = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, true), DateFormats.FORMAT9);
		WritableCellFormat wcfColDataNormalNumberItalic = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, true), NumberFormats.FORMAT3);
		WritableCellFormat wcfColDataNormalIntegerItalic = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, true), NumberFormats.THOUSANDS_INTEGER);
		WritableCellFormat wcfColDataTimeWarningItalic = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, true, UnderlineStyle.NO_UNDERLINE, Colour.LIGHT_ORANGE), new DateFormat("[h]:mm:ss"));
		WritableCellFormat wcfColDataTimeDangerItalic = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD,true,  UnderlineStyle.NO_UNDERLINE, Colour.RED), new DateFormat("[h]:mm:ss"));

		try
		{
			/*
			 * 	STATIC HEADERS
			 */
			writableSheetTimeDiff.addCell(new DateTime(0, 0, new java.util.Date(), wcfColHeaderDate));
			writableSheetGCDuration.addCell(new DateTime(0, 0, new java.util.Date(), wcfColHeaderDate));
			writableSheetTime.addCell(new DateTime(0, 0, new java.util.Date(), wcfColHeaderDate));
			writableSheetSinceJvmStart.addCell(new DateTime(0, 0, new java.util.Date(), wcfColHeaderDate));
			writableSheetFileReference.addCell(new DateTime(0, 0, new java.util.Date(), wcfColHeaderDate));
			for (int iCounter = 0 ; iCounter < iScavengerSheetTotal ; iCounter++)
			{
				writableSheetScavengerA[iCounter].addCell(new DateTime(0, 0, new java.util.Date(), wcfColHeaderDate));
			}
			for (int iCounter = 0 ; iCounter < iGCBucketSheetTotal ; iCounter++)
			{
				writableSheetGCBucketA[iCounter].addCell(new DateTime(0, 0, new java.util.Date(), wcfColHeaderDate));
			}
			writableSheetTimeDiff.addCell(new Label(4, 0, "Time Between GCs", wcfTitle));
			writableSheetGCDuration.addCell(new Label(4, 0, "GC Duration (seconds)", wcfTitle));
			writableSheetTime.addCell(new Label(4, 0, "Time", wcfTitle));
			writableSheetSinceJvmStart.addCell(new Label(4, 0, "Time since JVM start (seconds)", wcfTitle));
			writableSheetFileReference.addCell(new Label(4, 0, "GC File Names and Line Numbers", wcfTitle));
			for (int iCounter = 0 ; iCounter < iScavengerSheetTotal ; iCounter++)
			{
				if (iScavengerSheetTotal==1)
				{
					writableSheetScavengerA[iCounter].addCell(new Label(4, 0, "Scavenger GCs", wcfTitle));
				}
				else
				{
					writableSheetScavengerA[iCounter].addCell(new Label(4, 0, "Scavenger GCs("+(iCounter+1)+")", wcfTitle));
				}
			}
			for (int iCounter = 0 ; iCounter < iGCBucketSheetTotal ; iCounter++)
			{
				if (iGCBucketSheetTotal==1)
				{
					writableSheetGCBucketA[iCounter].addCell(new Label(4, 0, "Percent GC Time", wcfTitle));
				}
				else
				{
					writableSheetGCBucketA[iCounter].addCell(new Label(4, 0, "Percent GC Time("+(iCounter+1)+")", wcfTitle));
				}
			}
		}
		catch (WriteException ex)
		{
			logger.error("Writing cell (0,0) or (4,0): "+ex.getMessage());
			setResultCode(RESULT_CODE_ERROR);
		}


		/*
		 * 	Write the Time Difference and GC Duration data.
		 */
		int iColumnCurrent = 0 ;
		for (int iHostCounter = 0 ; iHostCounter < listHostInfo.size() ; iHostCounter++)
		{
			HostInfo hostInfoCurrent = listHostInfo.get(iHostCounter);

			for (int iCloneCounter = 0 ; iCloneCounter < hostInfoCurrent.getClones().size() ; iCloneCounter++)
			{
				String strClone = hostInfoCurrent.getClones().get(iCloneCounter);

				int iRowCurrent = STARTING_ROW;

				writableSheetTimeDiff.setColumnView(iColumnCurrent, 20);
				writableSheetGCDuration.setColumnView(iColumnCurrent, 20);
				writableSheetTime.setColumnView(iColumnCurrent, 20);
				writableSheetSinceJvmStart.setColumnView(iColumnCurrent, 20);
				writableSheetFileReference.setColumnView(iColumnCurrent, 20);


				// Clones with no full GCs are skipped and take no column, so the next clone with
				// data uses this column.
				if (!hostInfoCurrent.getTimeDiffDataForClone(strClone).isEmpty())
				{

					try
					{
						// The file-location sheet puts host and clone one row higher than the
						// other sheets, so the file label sits in the clone row and its line
						// numbers line up with the data rows below.
						writableSheetTimeDiff.addCell(new Label(iColumnCurrent, iRowCurrent, hostInfoCurrent.getHost(), wcfColHeaderText));
						writableSheetGCDuration.addCell(new Label(iColumnCurrent, iRowCurrent, hostInfoCurrent.getHost(), wcfColHeaderText));
						writableSheetTime.addCell(new Label(iColumnCurrent, iRowCurrent, hostInfoCurrent.getHost(), wcfColHeaderText));
						writableSheetSinceJvmStart.addCell(new Label(iColumnCurrent, iRowCurrent, hostInfoCurrent.getHost(), wcfColHeaderText));
						writableSheetFileReference.addCell(new Label(iColumnCurrent, iRowCurrent - 1, hostInfoCurrent.getHost(), wcfColHeaderText));
						iRowCurrent++;

						writableSheetTimeDiff.addCell(new Label(iColumnCurrent, iRowCurrent, strClone, wcfColHeaderText));
						writableSheetGCDuration.addCell(new Label(iColumnCurrent, iRowCurrent, strClone, wcfColHeaderText));
						writableSheetTime.addCell(new Label(iColumnCurrent, iRowCurrent, strClone, wcfColHeaderText));
						writableSheetSinceJvmStart.addCell(new Label(iColumnCurrent, iRowCurrent, strClone, wcfColHeaderText));
						writableSheetFileReference.addCell(new Label(iColumnCurrent, iRowCurrent - 1, strClone, wcfColHeaderText));
						writableSheetFileReference.addCell(new Label(iColumnCurrent, iRowCurrent, hostInfoCurrent.getCloneData(strClone).getGCRemoteFile(), wcfColDataNormalText));		
						iRowCurrent++;
					}
					catch (WriteException ex)
					{
						logger.error("Writing column header: "+ex.getMessage());
						setResultCode(RESULT_CODE_ERROR);
						return;
					}

					for (int iDataCounter = 0; iDataCounter < hostInfoCurrent.getTimeDiffDataForClone(strClone).size(); iDataCounter++) 
					{
						// Each getter returns the clone's own list, so all reads at one index
						// describe the same full GC.
						double dTimeDiffData = hostInfoCurrent.getTimeDiffDataForClone(strClone).get(iDataCounter).doubleValue() ;
						
						try
						{
							// Subtype "1" picks the italic format on every sheet for this row.
							// With -w 300 and -d 60, a 45 s gap is red, 200 s orange and 400 s
							// normal, and 45 s shows as 0:00:45 because 45/86400 of a day is
							// stored.
							boolean bItalic = hostInfoCurrent.getGCSubTypeForClone(strClone).get(iDataCounter).equals("1") ;

							// 86400 seconds in a day
							if (bItalic)
								writableSheetTimeDiff.addCell(new jxl.write.Number(iColumnCurrent, iRowCurrent, dTimeDiffData/86400,  dTimeDiffData <= dThresholdDanger ? wcfColDataTimeDangerItalic : (dTimeDiffData <= dThresholdWarning ? wcfColDataTimeWarningItalic : wcfColDataNormalTimeItalic)) );
							else
								writableSheetTimeDiff.addCell(new jxl.write.Number(iColumnCurrent, iRowCurrent, dTimeDiffData/86400,  dTimeDiffData <= dThresholdDanger ? wcfColDataTimeDanger : (dTimeDiffData <= dThresholdWarning ? wcfColDataTimeWarning : wcfColDataNormalTime)) );

							double dGCDurationData = hostInfoCurrent.getGCDurationDataForClone(strClone).get(iDataCounter).doubleValue() ;
							writableSheetGCDuration.addCell(new jxl.write.Number(iColumnCurrent, iRowCurrent, dGCDurationData, bItalic ? wcfColDataNormalNumberItalic : wcfColDataNormalNumber));

							// Absolute time is the JVM start time plus the seconds since JVM start
							long lTimeSinceJvmStart = hostInfoCurrent.getGCTimeStampDataForClone(strClone).get(iDataCounter).intValue(); 
							// Uses the start time that processGCLogFile stored from the starttime
							// line; e.g. 3600 seconds since start prints one hour after the JVM
							// start.
							long lJvmStart = hostInfoCurrent.getStartForClone(strClone).getTime();
							writableSheetTime.addCell(new DateTime(iColumnCurrent, iRowCurrent, new Date(lJvmStart+(lTimeSinceJvmStart*1000)), bItalic ? wcfColDataNormalDateTimeItalic : wcfColDataNormalDateTime));
							writableSheetSinceJvmStart.addCell(new jxl.write.Number(iColumnCurrent, iRowCurrent, lTimeSinceJvmStart, bItalic ? wcfColDataNormalNumberItalic : wcfColDataNormalNumber));

							// 1-based number of the log line that held this GC, taken from
							// LineNumberReader after the line was read.
							writableSheetFileReference.addCell(new jxl.write.Number(iColumnCurrent, iRowCurrent, hostInfoCurrent.getCloneData(strClone).getGCLogRemoteLineNumberData().get(iDataCounter).intValue(), bItalic ? wcfColDataNormalIntegerItalic : wcfColDataNormalInteger));
							iRowCurrent++;
						}
						catch (WriteException ex)
						{
							logger.error("Writing cell ("+(iRowCurrent-1)+","+iColumnCurrent+"): "+ex.getMessage());
							setResultCode(RESULT_CODE_ERROR);
							return;
						}
					}

					// Moves to the next column only after a clone with data has been written.
					iColumnCurrent++;
				}
			}
		}


		/*
		 * 	Write the scavenger GCs
		 */
		int iColumnCurrentScavenger = 0 ;
		int iSheetCurrentScavenger = 0 ;
		for (int iHostCounter = 0 ; iHostCounter < listHostInfo.size() ; iHostCounter++)
		{
			HostInfo hostInfoCurrent = listHostInfo.get(iHostCounter);

			for (int iCloneCounter = 0 ; iCloneCounter < hostInfoCurrent.getClones().size() ; iCloneCounter++)
			{
				// A clone block is 7 columns; if it would pass column 256 it starts at column 0 of
				// the next scavenger sheet. E.g. 36 blocks fill columns 0 to 251, and the 37th, at
				// 252, moves on because 252 + 7 = 259 > 256.
				if (iColumnCurrentScavenger+7>256)
				{
					iSheetCurrentScavenger++ ;
					iColumnCurrentScavenger = 0 ;
				}
				String strClone = hostInfoCurrent.getClones().get(iCloneCounter);

				int iRowCurrent = STARTING_ROW;

				for (int iCounter = 0 ; iCounter <= 6 ; iCounter++)
				{
					writableSheetScavengerA[iSheetCurrentScavenger].setColumnView(iColumnCurrentScavenger+iCounter, 20);
				}


				// getScavengerBuckets rebuilds the list on each call, here and again below; a
				// clone without scavenger GCs leaves no block and takes no columns.
				if (!hostInfoCurrent.getCloneData(strClone).getScavengerBuckets().isEmpty())
				{

					try
					{
						// Rows: host at row 3, clone at row 4, column headings at row 5, then one
						// row per bucket from row 6.
						writableSheetScavengerA[iSheetCurrentScavenger].addCell(new Label(iColumnCurrentScavenger, iRowCurrent, hostInfoCurrent.getHost(), wcfColHeaderText));
						iRowCurrent++;

						writableSheetScavengerA[iSheetCurrentScavenger].addCell(new Label(iColumnCurrentScavenger, iRowCurrent, strClone, wcfColHeaderText));
						iRowCurrent++;

						writableSheetScavengerA[iSheetCurrentScavenger].addCell(new Label(iColumnCurrentScavenger+SCAVENGER_BUCKET_START_COLUMN, iRowCurrent, "Start Time", wcfColHeaderText));
						writableSheetScavengerA[iSheetCurrentScavenger].addCell(new Label(iColumnCurrentScavenger+SCAVENGER_BUCKET_COUNT_COLUMN, iRowCurrent, "Total Scavengers", wcfColHeaderText));
						writableSheetScavengerA[iSheetCurrentScavenger].addCell(new Label(iColumnCurrentScavenger+SCAVENGER_BUCKET_DURATION_MEAN_COLUMN, iRowCurrent, "Duration (mean)", wcfColHeaderText));
						writableSheetScavengerA[iSheetCurrentScavenger].addCell(new Label(iColumnCurrentScavenger+SCAVENGER_BUCKET_DURATION_HIGH_COLUMN, iRowCurrent, "Duration (high)", wcfColHeaderText));
						writableSheetScavengerA[iSheetCurrentScavenger].addCell(new Label(iColumnCurrentScavenger+SCAVENGER_BUCKET_INTERVAL_MEAN_COLUMN, iRowCurrent, "Interval (mean)", wcfColHeaderText));
						writableSheetScavengerA[iSheetCurrentScavenger].addCell(new Label(iColumnCurrentScavenger+SCAVENGER_BUCKET_INTERVAL_HIGH_COLUMN, iRowCurrent, "Interval (high)", wcfColHeaderText));
						iRowCurrent++;
					}
					catch (WriteException ex)
					{
						logger.error("Writing column header: "+ex.getMessage());
						setResultCode(RESULT_CODE_ERROR);
						return;
					}

					List<GCBucket> listScavengerBucket = hostInfoCurrent.getCloneData(strClone).getScavengerBuckets();
					for (int iDataCounter = 0; iDataCounter < listScavengerBucket.size() ; iDataCounter++) 
					{
						GCBucket scavengerBucketCurrent = listScavengerBucket.get(iDataCounter) ;
						double dIntervalMean = scavengerBucketCurrent.getIntervalMean();
						double dIntervalHigh = scavengerBucketCurrent.getIntervalHigh();

						try
						{
							writableSheetScavengerA[iSheetCurrentScavenger].addCell(new DateTime(iColumnCurrentScavenger+SCAVENGER_BUCKET_START_COLUMN, iRowCurrent, scavengerBucketCurrent.getDateStart(), wcfColDataNormalDateTime));
							writableSheetScavengerA[iSheetCurrentScavenger].addCell(new jxl.write.Number(iColumnCurrentScavenger+SCAVENGER_BUCKET_COUNT_COLUMN, iRowCurrent, scavengerBucketCurrent.getCount(),  wcfColDataNormalInteger) );
							// Durations are seconds, so dividing by 86400 fits the [h]:mm:ss.00
							// format; e.g. a 0.25 s mean shows as 0:00:00.25.
							writableSheetScavengerA[iSheetCurrentScavenger].addCell(new jxl.write.Number(iColumnCurrentScavenger+SCAVENGER_BUCKET_DURATION_MEAN_COLUMN, iRowCurrent, scavengerBucketCurrent.getDurationMean().doubleValue()/86400,  wcfColDataSmallTime) );
							writableSheetScavengerA[iSheetCurrentScavenger].addCell(new jxl.write.Number(iColumnCurrentScavenger+SCAVENGER_BUCKET_DURATION_HIGH_COLUMN, iRowCurrent, scavengerBucketCurrent.getDurationHigh().doubleValue()/86400,  wcfColDataSmallTime) );
							writableSheetScavengerA[iSheetCurrentScavenger].addCell(new jxl.write.Number(iColumnCurrentScavenger+SCAVENGER_BUCKET_INTERVAL_MEAN_COLUMN, iRowCurrent, dIntervalMean/86400,  wcfColDataNormalTime) );
							writableSheetScavengerA[iSheetCurrentScavenger].addCell(new jxl.write.Number(iColumnCurrentScavenger+SCAVENGER_BUCKET_INTERVAL_HIGH_COLUMN, iRowCurrent, dIntervalHigh /86400,  wcfColDataNormalTime) );
							iRowCurrent++;
						}
						catch (WriteException ex)
						{
							logger.error("Writing cell ("+(iRowCurrent-1)+","+iColumnCurrentScavenger+"): "+ex.getMessage());
							setResultCode(RESULT_CODE_FATAL);
							return;
						}
					}
					// Increment by the total columns in a scavenger bucket
					iColumnCurrentScavenger += 7;
				}
			}
		}



		/*
		 * 	Write the percent GC time buckets
		 */
		int iColumnCurrentGC = 0 ;
		int iSheetCurrentGC = 0 ;
		for (int iHostCounter = 0 ; iHostCounter < listHostInfo.size() ; iHostCounter++)
		{
			HostInfo hostInfoCurrent = listHostInfo.get(iHostCounter);

			for (int iCloneCounter = 0 ; iCloneCounter < hostInfoCurrent.getClones().size() ; iCloneCounter++)
			{
				// 3 columns reserved per percent bucket
				if (iColumnCurrentGC+3>256)
				{
					iSheetCurrentGC++ ;
					iColumnCurrentGC = 0 ;
				}
				String strClone = hostInfoCurrent.getClones().get(iCloneCounter);

				// Starting row for these entries
				int iRowCurrent = STARTING_ROW;

				for (int iCounter = 0 ; iCounter <= 6 ; iCounter++)
				{
					writableSheetGCBucketA[iSheetCurrentGC].setColumnView(iColumnCurrentGC+iCounter, 20);
				}

				// As with scavengers, a clone whose combined list is empty leaves no block and
				// takes no columns.
				if (!hostInfoCurrent.getCloneData(strClone).getGCBuckets().isEmpty())
				{

					try
					{
						writableSheetGCBucketA[iSheetCurrentGC].addCell(new Label(iColumnCurrentGC, iRowCurrent, hostInfoCurrent.getHost(), wcfColHeaderText));
						iRowCurrent++;

						writableSheetGCBucketA[iSheetCurrentGC].addCell(new Label(iColumnCurrentGC, iRowCurrent, strClone, wcfColHeaderText));
						iRowCurrent++;

						writableSheetGCBucketA[iSheetCurrentGC].addCell(new Label(iColumnCurrentGC+PERCENT_GC_BUCKET_START_COLUMN, iRowCurrent, "Start Time", wcfColHeaderText));
						writableSheetGCBucketA[iSheetCurrentGC].addCell(new Label(iColumnCurrentGC+PERCENT_GC_BUCKET_DATA_COLUMN, iRowCurrent, "Percent Time in GC", wcfColHeaderText));
						iRowCurrent++;
					}
					catch (WriteException ex)
					{
						logger.error("Writing column header: "+ex.getMessage());
						setResultCode(RESULT_CODE_ERROR);
						return;
					}
	
					List<GCBucket> listGCBucket = hostInfoCurrent.getCloneData(strClone).getGCBuckets();
					for (int iDataCounter = 0; iDataCounter < listGCBucket.size() ; iDataCounter++) 
					{
						GCBucket gcBucketCurrent = listGCBucket.get(iDataCounter) ;
						try
						{
							writableSheetGCBucketA[iSheetCurrentGC].addCell(new DateTime(iColumnCurrentGC+PERCENT_GC_BUCKET_START_COLUMN, iRowCurrent, gcBucketCurrent.getDateStart(), wcfColDataNormalDateTime));
							// Fraction of the bucket spent in GC: mean duration times count gives
							// total seconds, divided by the bucket length in seconds. E.g. 12 GCs
							// averaging 0.5 s in a 60-minute bucket give 6/3600 ≈ 0.00167, about
							// 0.17%. The mean is rounded to 5 places, so the total is approximate.
							writableSheetGCBucketA[iSheetCurrentGC].addCell(new jxl.write.Number(iColumnCurrentGC+PERCENT_GC_BUCKET_DATA_COLUMN, iRowCurrent, gcBucketCurrent.getDurationMean().doubleValue()*gcBucketCurrent.getCount()/(lPercentBucketDurationMinutes*60),  wcfColDataPercent) );
							iRowCurrent++;
						}
						catch (WriteException ex)
						{
							logger.error("Writing cell ("+(iRowCurrent-1)+","+iColumnCurrentGC+"): "+ex.getMessage());
							setResultCode(RESULT_CODE_FATAL);
							return;
						}
					}
					// Increment by the total columns in a percent GC bucket
					iColumnCurrentGC += 3;
				}
			}
		}


		/*
		 * Close
		 */
		try
		{
			// write() produces the file content and close() then releases the workbook; an
			// IOException from either, or a WriteException from close, raises the fatal code.
			writableWorkbook.write();
			try
			{
				writableWorkbook.close();
			}
			catch (WriteException ex)
			{
				logger.error("Closing output file "+strOutputFile+": "+ex.getMessage());
				setResultCode(RESULT_CODE_FATAL);
				return;
			}
		}
		catch (IOException ex)
		{
			logger.error("Writing workbook to file "+strOutputFile+": "+ex.getMessage());
			setResultCode(RESULT_CODE_FATAL);
			return;
		}

		logger.info("Output file "+strOutputFile+" written ok.");
	}

	/**
	 * A set never lowers the code, so the exit code is the most severe value set.
	 */
	static private int iResultCode = RESULT_CODE_OK ;
	static private int getResultCode() 
	{
		return iResultCode ;
	}
	/**
	 * Math.max means, e.g., ERROR then FATAL then ERROR ends as FATAL.
	 */
	static private void setResultCode(int iResultCodeArg)
	{
		iResultCode = Math.max(iResultCode, iResultCodeArg) ;
	}
}

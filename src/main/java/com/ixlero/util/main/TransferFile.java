/*
 * Command-line tool that copies a text file from a remote host over SSH into a local directory and
 * can then delete the remote copy. The options name a properties file, a designator, the remote
 * path, the local directory, an optional local name pattern and an erase flag. Connection details
 * are read from the properties stored under the designator prefix. The file is fetched by running
 * cat through ExecuteThroughSSH and copying its standard output line by line into the local file.
 * Removal runs as a second command, only after the local file has been written and closed, and
 * each failure is logged and ends main early.
 */
package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

public class TransferFile
{
public static void main(String args[])
{
Logger logger = Logger.getLogger(TransferFile.class);
// Logging is set up before anything is parsed, because usage text and every error in main are
// reported through the logger rather than standard output.
SimpleLog4jConfig.doIt();
String strPropertiesFile = null;            // Name of the properties file which contains information about our host
String strLocalDirectory = null;            // Name of the directory on the local host to place the file
String strRemoteFileName = null;            // Name of the file on the remote host
String strLocalFileNamePattern = "%";        // Pattern defining name of the file to put locally
String strPropertiesFileDesignation = null;    // Tag in the properties file which identifies the host to get the file from
boolean bEraseRemoteFile = false;            // Do we want to erase the file from the remote host?

// In this option string a letter followed by a colon takes an argument (d, f, l, p, r), while e
// and ? are plain flags.
GetOpt go = new GetOpt(args, "?d:ef:l:p:r:");
int ch = -1;
// Running with no arguments at all shows the usage text instead of failing on the missing required
// options.
boolean bUsagePrint = (args.length == 0);
while ((ch = go.getopt()) != -1)
	{
	if (((char) ch) == '?')
		{
		bUsagePrint = true;
		continue;
		}
	if (((char) ch) == 'd')
		{
		strPropertiesFileDesignation = go.optArgGet();
		continue;
		}
	if (((char) ch) == 'e')
		{
		bEraseRemoteFile = true;
		continue;
		}
	if (((char) ch) == 'f')
		{
		strLocalFileNamePattern = go.optArgGet();
		continue;
		}
	if (((char) ch) == 'l')
		{
		strLocalDirectory = go.optArgGet();
		continue;
		}
	if (((char) ch) == 'p')
		{
		strPropertiesFile = go.optArgGet();
		continue;
		}
	if (((char) ch) == 'r')
		{
		strRemoteFileName = go.optArgGet();
		continue;
		}
	}

String strUsage =
		"Usage: java [-dlog4j.configuration=<log4j config url>] gov.ed.fsa.ita.util.TransferFile\n"
		+ "-p <properties file> -l <local directory> -r <remote file name> -d <properties file designator>\n"
		+ "[-f <local file pattern>] [-e]\n\n"
		+ "This program transfers a file from a remote machine, optionally renames it, and then optionally\n"
		+ "deletes the remote file" + "\n\n"
		+ "The properties file specified by the -p option defines connection parameters for one or more remote hosts. Each set of\n"
		+ "properties is prepended by an arbitrary designator string. The -d option specifies the host\n"
		+ "from which to transfer the file. It looks like this:\n" + "\thost1.host=myhost1\n" + "\thost1.user=myuser1\n" + "\thost1.password=mypassword1\n"
		+ "\thost1.keyfile=mykeyfile1\n" + "\thost2.name=myhost2\n" + "\thost2.user=myuser2\n" + "\thost2.password=mypassword2\n"
		+ "Keyfile is optional\n" + "The -d option specifies which designator in the properties file to use. In the example above,\n"
		+ "it would be either 'host1' or 'host2'." + "\n"
		+ "The -f option specifies the local name of the transferred file. If the name contains the %\n"
		+ "(percent) character, the remote name is substituted for the % character. If the option is not\n"
		+ "specified, the name of the remote file is used."
		+ "The -r options specifies the name of the directory on the remote machine.\n"
		+ "The optional -e option specifies that the remote file is to be deleted after a successfull transfer\n";

// -p, -d, -r and -l are required, while -f falls back to "%" (the remote name) and -e defaults to
// keeping the remote file.
if ((bUsagePrint) || (strPropertiesFile == null) || (strPropertiesFileDesignation == null) || (strRemoteFileName == null) || (strLocalDirectory == null))
	{
	logger.error(strUsage);
	return;
	}

// Try loading the properties file
Properties props = new Properties();
// Try-with-resources closes the properties stream on both the success path and the error paths.
try (FileInputStream fisProperties = new FileInputStream(strPropertiesFile))
	{
	props.load(fisProperties);
	}
catch (FileNotFoundException ex)
	{
	logger.error("Properties file '" + strPropertiesFile + "' not found");
	return;
	}
catch (IOException ex)
	{
	logger.error("Reading properties file '" + strPropertiesFile + "': " + ex.getMessage());
	return;
	}

// Determine host on which to execute command
String strHost = null;
// Keys are built as designator plus suffix, so "-d host1" reads "host1.host", "host1.user" and
// "host1.password", and any missing one stops the run.
if ((strHost = props.getProperty(strPropertiesFileDesignation + ".host")) == null)
	{
	logger.error("Properties file '" + strPropertiesFile + "', property '" + strPropertiesFileDesignation + ".host' not found");
	return;
	}
// Determine user to log in as
String strUser = null;
if ((strUser = props.getProperty(strPropertiesFileDesignation + ".user")) == null)
	{
	logger.error("Properties file '" + strPropertiesFile + "', property '" + strPropertiesFileDesignation + ".user' not found");
	return;
	}
// Determine password
String strPassword = null;
if ((strPassword = props.getProperty(strPropertiesFileDesignation + ".password")) == null)
	{
	logger.error("Properties file '" + strPropertiesFile + "', property '" + strPropertiesFileDesignation + ".password' not found");
	return;
	}
// Determine keyfile (if specified)
String strKeyfile = props.getProperty(strPropertiesFileDesignation + ".keyfile");    // Can be null

// Okay now do the dirty work.....
// Start by reading the file and saving it
ExecuteThroughSSH executeThroughSSH = new ExecuteThroughSSH();
ExecuteThroughSSH.Response responseCat = null;
try
	{
	// The remote path is passed through quote before it goes into the shell command, while the log
	// messages below show it unquoted.
	responseCat = executeThroughSSH.executeCommand(strHost, strUser, strPassword, strKeyfile, "cat " + ExecuteThroughSSH.quote(strRemoteFileName));
	}
catch (IOException ex)
	{
	logger.error(
			"Executing command 'cat " + strRemoteFileName + "' on host '" + strHost + "', user '" + strUser + "': " + ex.getMessage());
	return;
	}
BufferedReader brStdErrCat = new BufferedReader(new InputStreamReader(responseCat.getStdErr()));
String strStdErrCat = null;
try
	{
	// Only the first line of standard error is read, and any output there counts as failure, so
	// nothing local is created when cat reports an error.
	strStdErrCat = brStdErrCat.readLine();
	}
catch (IOException ex)
	{
	logger.error("Reading standard error from command 'cat " + strRemoteFileName + "' on host '" + strHost + "', user '" + strUser + "': "
			+ ex.getMessage());
	return;
	}
if (strStdErrCat != null)
	{
	logger.error("Command 'cat " + strRemoteFileName + "' on host '" + strHost + "', user '" + strUser + "': " + strStdErrCat);
	return;
	}
BufferedReader brStdOutCat = new BufferedReader(new InputStreamReader(responseCat.getStdOut()));
File fileRemote = new File(strRemoteFileName);
// Only the last path component of the remote name is used, so the local file lands directly in the
// local directory.
String strRemoteFileNameNameOnly = fileRemote.getName();    // Name without directory
// The directory gets a separator unless it already ends in / or \, and the first % in the pattern
// is replaced by the remote base name. Example: directory "/tmp", pattern "bak_%.txt" and remote
// "/var/log/app.log" give "/tmp/bak_app.log.txt". A pattern without % is used verbatim, and any
// later % is kept as literal text.
String strLocalFileNameComplete =
		strLocalDirectory
				+ ((strLocalDirectory.endsWith("/") || strLocalDirectory.endsWith("\\")) ? "" : File.separator)
				+ ((strLocalFileNamePattern.indexOf("%") == -1) ? strLocalFileNamePattern : strLocalFileNamePattern.substring(0,
				strLocalFileNamePattern.indexOf("%")) + strRemoteFileNameNameOnly
						+ ((strLocalFileNamePattern.indexOf("%") == (strLocalFileNamePattern.length() - 1)) ? ""
								: strLocalFileNamePattern.substring(strLocalFileNamePattern.indexOf("%") + 1)));
BufferedWriter bwFile = null;
try
	{
	// FileWriter replaces an existing file of the same name and writes in the platform default
	// charset.
	bwFile = new BufferedWriter(new FileWriter(strLocalFileNameComplete));
	}
catch (IOException ex)
	{
	logger.error("Opening file '" + strLocalFileNameComplete + "' for writing: " + ex.getMessage());
	return;
	}
String strLine = null;
try
	{
	// readLine strips the line terminators and newLine writes the platform separator, so the copy
	// always ends with a separator and its line endings follow the local platform.
	while ((strLine = brStdOutCat.readLine()) != null)
		{
		try
			{
			bwFile.write(strLine);
			bwFile.newLine();
			}
		catch (IOException ex)
			{
			logger.error("Writing file '" + strLocalFileNameComplete + "': " + ex.getMessage());
			return;
			}
		}
	}
catch (IOException ex)
	{
	logger.error("Reading standard out from command 'cat " + strRemoteFileName + "' on host '" + strHost + "', user '" + strUser + "': "
			+ ex.getMessage());
	return;
	}
try
	{
	// Closing flushes the buffered writer, so the transfer counts as complete only once this
	// succeeds, and only then is the remote file removed.
	bwFile.close();
	}
catch (IOException ex)
	{
	logger.error("Closing file '" + strLocalFileNameComplete + "': " + ex.getMessage());
	return;
	}

if (bEraseRemoteFile)
	{
	// Remove the file if that's what we're supposed to do
	ExecuteThroughSSH.Response responseErase = null;
	try
		{
		// rm -f does not complain about a missing file, so only other errors reach standard error
		// and stop the run.
		responseErase = executeThroughSSH.executeCommand(strHost, strUser, strPassword, strKeyfile, "rm -f " + ExecuteThroughSSH.quote(strRemoteFileName));
		}
	catch (IOException ex)
		{
		logger.error(
				"Executing command 'rm -f " + strRemoteFileName + "' on host '" + strHost + "', user '" + strUser + "': " + ex.getMessage());
		return;
		}
	BufferedReader brStdErrErase = new BufferedReader(new InputStreamReader(responseErase.getStdErr()));
	String strStdErrErase = null;
	try
		{
		strStdErrErase = brStdErrErase.readLine();
		}
	catch (IOException ex)
		{
		logger.error("Reading standard error from command 'rm " + strRemoteFileName + "' on host '" + strHost + "', user '" + strUser + "': "
				+ ex.getMessage());
		return;
		}
	if (strStdErrErase != null)
		{
		logger.error("Command 'rm " + strRemoteFileName + "' on host '" + strHost + "', user '" + strUser + "': " + strStdErrErase);
		return;
		}
	}

// This success message is logged only when every step above completed, and it states whether the
// remote file was deleted.
logger.info("File copied ok from '" + strHost + ":" + strRemoteFileName + "' to " + strLocalFileNameComplete + ". Remote file was "
		+ (bEraseRemoteFile ? "" : "not ") + "deleted");
} // End public static void main (String args[])
} // End public class TransferFile

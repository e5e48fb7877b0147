/*
 * Finishes moving a TeamSite store from an old data tree (-i) to a new one (-o) by running cp and
 * the TeamSite bin commands under the -c directory through one shared ExecuteOSCommand. main first
 * finds staging files that are missing or differ in the new tree. It then rebuilds a temporary
 * workarea named by -s, runs iwupdate on it, copies and submits those files one by one, and
 * removes it. Each other old workarea is created if absent, updated, and brought in line with its
 * iwlistmod output, followed by a final size and time sync of WORKAREA and Archives. Failures are
 * logged and appended to the -e error log, and mostly skipped rather than stopping the run.
 */
package com.ixlero.util.main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/******************************************************************************
 * MigrateTeamSite.java
 *
 *   Given the location of a production Teamsite data store, and a working
 *   directory tree, migrate the Teamsite data store to the working directory.  
 *
 *****************************************************************************/
public class MigrateTeamSite {

	private static final Logger logger = Logger.getLogger(MigrateTeamSite.class);
	/**
	 * Single command runner shared by every method here that starts an external command.
	 */
	private static final ExecuteOSCommand eosc = new ExecuteOSCommand();

	/**
	 * TeamSite install directory from -c; each TeamSite command is this value plus /bin/<command>,
	 * so it must be set before any helper runs.
	 */
	private static String strTeamSiteDir = null;

	/**
	 * Error log path from -e with its writer, opened lazily by the first printErrorLog call;
	 * bErrorLogOpen records that the open was attempted.
	 */
	private static String strErrorLog = null;
	private static BufferedWriter bwErrorLog = null;
	private static boolean bErrorLogOpen = false;


	public static void main(String[] straArg) {
		String strInputPrefix = null;
		String strOutputPrefix = null;
		String strStagingWorkarea = null;
		
		// Basic log4j configuration
		SimpleLog4jConfig.doIt();
		

		// c, e, i, o and s each take an argument (the trailing colon), while ? alone asks for
		// usage.
		GetOpt go = new GetOpt(straArg, "?c:e:i:o:s:");

		int iChar = -1;
		// With no arguments at all the usage text is printed and nothing runs.
		boolean bUsagePrint = straArg.length==0;
		while((iChar = go.getopt()) != -1) {
			if ((char)iChar == '?') {
				bUsagePrint = true;
			} else
			if ((char)iChar == 'c') {
				// Kept in the static field rather than a local because every helper builds its
				// command paths from it.
				strTeamSiteDir = go.optArgGet();
			} else
			if ((char)iChar == 'e') {
				strErrorLog = go.optArgGet();
			} else
			if ((char)iChar == 'i') {
				strInputPrefix = go.optArgGet();
			} else
			if ((char)iChar == 'o') {
				strOutputPrefix = go.optArgGet();
			} else
			if ((char)iChar == 's') {
				strStagingWorkarea = go.optArgGet();
			}
		}
		String strUsage =
			"Usage: java [-dlog4j.configuration=<log4j config url>] gov.ed.fsa.ita.MigrateTeamSite\n" +
			"\t-i <dir tree above input files> -o <dir tree above output files>\n" +
			"-c <TeamSite iwextattr command> -s <staging workarea> -e <error log file> [-f]\n" +
			"\n" +
			"The program completes the TeamSite migration.\n" +
			"\n" +
			"The first step is to mirgate staging files that have not yet been migrated up to this point.\n" +
			"A workarea in the new store, named by the -s option, is created. (If it existed before, it\n" +
			"is deleted first, then recreated.) The TeamSite iwupdate command is then applied to the new" +
			"workarea directory. Then, any files in the old staging area that are either not present in\n" +
			"in the new staging area, or are present but have different last modification times and/or\n" +
			"file sizes, are copied to the new workarea directory. All extended attributes the files had\n" +
			"in the old staging area are applied to the files after they are copied. Finally, the\n" +
			"TeamSite command iwsubmit is issued to submit the new directory to the new staging area.\n" +
			"\n" +
			"Next, the workarea and archives directories are copied from the old data store directory\n" +
			"tree to the new. Only files that exist in the old and not in the new, or exist in both places\n" +
			"but have different last modification times and/or files sizes, are copied. All extended\n" +
			"attributes the files had in the old workare or archives directories are applied to the files\n" +
			"after they are copied.";

		// All five value options are required; if any one is missing, usage is printed and main
		// returns before any command runs.
		if (
			bUsagePrint ||
			strInputPrefix == null || 
			strOutputPrefix == null ||
			strTeamSiteDir == null ||
			strStagingWorkarea == null ||
			strErrorLog == null) {
			logger.info(strUsage); 
			return;
		}

		// Fixed subdirectory names under each prefix are Archives, WORKAREA and STAGING; the
		// staging workarea sits under the new WORKAREA, e.g. -o /new -s mig gives
		// /new/WORKAREA/mig.
		File fileArchivesNew = new File(new File(strOutputPrefix), "Archives");
		File fileArchivesOld = new File(new File(strInputPrefix), "Archives");
		File fileWorkareaNew = new File(new File(strOutputPrefix), "WORKAREA");
		File fileWorkareaOld = new File(new File(strInputPrefix), "WORKAREA");

		File fileStagingWorkareaFullNew = new File(fileWorkareaNew, strStagingWorkarea);
		
		File fileStagingOld = new File(strInputPrefix, "STAGING");
		File fileStagingNew = new File(strOutputPrefix, "STAGING");
		/*
			Delete and readd the staging workarea.
		*/

		// Create staging working list.

		List listFile = null;

		// The staging diff is taken before the workarea is rebuilt, comparing old STAGING against
		// new STAGING; it yields relative names with a leading separator, such as /docs/a.html.
		try {
			listFile = findMissingOrDifferentFiles(
				fileStagingOld,
				fileStagingNew);
		} catch (IOException ex) {
			logger.error("Finding missing staging files: " + ex.getMessage());
		}

		// Delete staging workarea if it exists, then create it.

		if (!removeWorkarea(strOutputPrefix, strStagingWorkarea)) {
			return;
		}

		// removeWorkarea above returns false only when iwrmwa cannot be started, so a workarea
		// that did not exist still reaches this create.
		if (!makeWorkarea(strOutputPrefix, strStagingWorkarea)) {
			return;
		}

		// Update the staging workarea from the new staging area.

		execIwupdate(fileStagingNew, fileStagingWorkareaFullNew);

		// Copy over the working list.

		copyFiles(
			fileStagingOld,
			fileStagingWorkareaFullNew,
			listFile,
			true
		);

		// By now iwupdate has filled the workarea from new STAGING and only the differing files
		// were copied on top and submitted, so the temporary workarea is removed again.
		if (!removeWorkarea(strOutputPrefix, strStagingWorkarea)) {
			return;
		}

		/*
			Make sure all workareas exist. If they don't, create them.
		*/

		File[] fileaWorkareaOld = fileWorkareaOld.listFiles();

		// TreeSet keeps the names sorted and free of duplicates; the staging workarea is left out
		// so it is not updated or replayed below, though it too is created when absent.
		Set tsWorkarea = new TreeSet();
		for(int iWorkareaCounter=0;iWorkareaCounter<fileaWorkareaOld.length;iWorkareaCounter++) {
			String strWorkareaCurrentName = fileaWorkareaOld[iWorkareaCounter].getName();
			File fileWorkareaNewCurrent = new File(fileWorkareaNew, strWorkareaCurrentName);
			if (!fileWorkareaNewCurrent.exists()) {
				logger.warn(
					"Workarea '" +
						strWorkareaCurrentName +
						"' exists in '" +
						fileWorkareaOld +
						"', but not in '" +
						fileWorkareaNew +
						"'");
				if (!makeWorkarea(strOutputPrefix, strWorkareaCurrentName)) {
					return;
				}
			}
			if (!strWorkareaCurrentName.equals(strStagingWorkarea)) {
				tsWorkarea.add(strWorkareaCurrentName);
			}

		}

		/*
			Issue Iwupdate on all the workareas.
		*/

		for (
			Iterator iteratorWorkareaUpdate = tsWorkarea.iterator();
			iteratorWorkareaUpdate.hasNext();) {
			// Each non-staging workarea is refreshed from new STAGING before its own changes are
			// replayed; a failed iwupdate is logged and the loop goes on.
			execIwupdate(
				fileStagingNew,
				new File(fileWorkareaNew, (String)iteratorWorkareaUpdate.next())
			);
		}

		/*
			Walk all of the workareas, deleting files and directories, making
			directories.
		*/

		String strWorkareaCurrentName = null;
		File fileWorkareaCurrentNew = null;
		File fileWorkareaCurrentOld = null;

		for (
			Iterator iteratorWorkareaModList = tsWorkarea.iterator();
			iteratorWorkareaModList.hasNext();) {

			strWorkareaCurrentName = (String)iteratorWorkareaModList.next();
			// Buckets filled from iwlistmod output: x+ lines go to deletion, f and f+ to copying,
			// d to directory creation.
			List listAddedOrModified = new ArrayList();
			List listDeleted = new ArrayList();
			List listDirectory = new ArrayList();

			fileWorkareaCurrentNew = new File(fileWorkareaNew, strWorkareaCurrentName);
			fileWorkareaCurrentOld = new File(fileWorkareaOld, strWorkareaCurrentName);

			// iwlistmod is run on the old workarea, and each path it lists is later joined to both
			// the old and the new workarea directory.
			String strIwlistmodCommand =	strTeamSiteDir +
											"/bin/iwlistmod";
			String straListmodCommand[] = {
				strIwlistmodCommand,
				fileWorkareaCurrentOld.toString()
			};

			String strListmodCommand = makeCommandPrintable(straListmodCommand);

			ExecuteOSCommand.CommandResult crListmod = null;

			try {
				crListmod = eosc.exec(straListmodCommand);
			} catch (Exception ex) {
				logger.error("Issuing command '" + strListmodCommand + "': " + ex.getMessage());
				printErrorLog(strListmodCommand, ex.getMessage());
				// A workarea whose listing cannot run or fails is skipped entirely, and later
				// workareas still run.
				continue; // Keep on doin'
			}

			if (crListmod.getExitValue() != 0) {
				logger.error("Listmod command '" +
					strListmodCommand +
					"': (" +
					crListmod.getExitValue() +
					")" + 
					crListmod.getStdErr());
				printErrorLog(strListmodCommand, crListmod.getStdErr());
				continue; // Keep on doin'
			} else {
				logger.info("Listmod command '" + strIwlistmodCommand + "  returned the following results:");
				for(int iStdOutCounter=0;iStdOutCounter<crListmod.getStdOut().size();iStdOutCounter++) {
					String strResult = (String)crListmod.getStdOut().get(iStdOutCounter);
					logger.info(strResult);
					// Each line must be exactly two tab-separated tokens, action then path, e.g.
					// f+ tab /docs/a.html gives action f+ and file /docs/a.html; a malformed line
					// is logged and only that line is skipped.
					StringTokenizer st = new StringTokenizer(strResult, "\t");
					if (st.countTokens() != 2) {
						logger.error("Listmod command '" + strListmodCommand + ", line " + (iStdOutCounter + 1) + ": Expected 2 tokens, found " + st.countTokens());
						printErrorLog(strListmodCommand, "Expected 2 tokens, found " + st.countTokens());
						continue; // Keep on doin'
					}
					String strAction = st.nextToken();
					String strFile = st.nextToken();
					if (strAction.equals("x+")) {
						listDeleted.add(strFile);
					} else
					if (strAction.equals("f")) {
						listAddedOrModified.add(strFile);
					} else
					if (strAction.equals("f+")) {
						listAddedOrModified.add(strFile);
					} else
					if (strAction.equals("d")) {
						listDirectory.add(strFile);
					} else {
						logger.error("Listmod command '" +
							strListmodCommand +
							", line " + (iStdOutCounter + 1)
							+ ": Expected first token to be one of 'x+', 'f', 'f+', or 'd', found " + strAction);
						printErrorLog(strListmodCommand, "Expected first token to be one of 'x+', 'f+', or 'd', found " + strAction);
						continue; // Keep on doin'
					}
				}
			}

			// We have to create directories before moving files.


			for(int iDirectoryCounter=0;iDirectoryCounter<listDirectory.size();iDirectoryCounter++) {
				// Directories are made before files are copied so that copies have their parents;
				// a directory that already exists counts as success.
				String strDirectory = (String)listDirectory.get(iDirectoryCounter);
				File fileDirectoryNew = new File(fileWorkareaCurrentNew, strDirectory);
				if (fileDirectoryNew.exists()) {
					logger.info(
						"Attempted to create directory '" +
						fileDirectoryNew +
						"', but it already existed, ok");
				} else
				if (fileDirectoryNew.mkdirs()) {
					logger.info(
						"Created directory '" +
						fileDirectoryNew +
						"'");
				} else {
					logger.error(
						"Attempted to create directory '" +
						fileDirectoryNew +
						"', but the operation failed");
					printErrorLog("create directory '" + fileDirectoryNew + "'", "failed");
				}
			}

			// Ok, delete files.

			for(int iDeletedCounter=0;iDeletedCounter<listDeleted.size();iDeletedCounter++) {
				// Deletions run before copies, and deleteDirectory handles both plain files and
				// directory trees; a path already absent is treated as done.
				String strDeleted = (String)listDeleted.get(iDeletedCounter);
				File fileDeletedNew = new File(fileWorkareaCurrentNew, strDeleted);
				if (fileDeletedNew.exists()) {
					if (deleteDirectory(fileDeletedNew)) {
						logger.info(
							"Directory '" +
							fileDeletedNew +
							"' deleted");
					} else {
						logger.info(
							"Attempted to delete directory '" +
							fileDeletedNew +
							"', but the operation failed");
						printErrorLog("delete directory '" + fileDeletedNew + "'", "failed");
					}
				} else {
					logger.info(
						"Directory '" +
							fileDeletedNew +
							"' was to be deleted, but it did not exist, ok");
				}
			}

			// Copy the new files across.

			copyFiles(
				fileWorkareaCurrentOld,
				fileWorkareaCurrentNew,
				listAddedOrModified,
				false
			);

		}

		/*
			Add in the Workarea stuff we haven't done yet.
		*/

		try {
			// A final pass over the whole WORKAREA tree catches files the iwlistmod replay did not
			// cover, copying any that are absent or differ in time or size, without submitting
			// them.
			copyFiles(
				fileWorkareaOld,
				fileWorkareaNew,
				findMissingOrDifferentFiles(
					fileWorkareaOld,
					fileWorkareaNew
				),
				false
			);
		} catch (IOException ex) {
			logger.error("Finding missing workarea files: " + ex.getMessage());
		}

		/*
			Add in the Archives stuff we haven't done yet.
		*/

		try {
			// Same sync for Archives: absent or differing files are copied with their attributes,
			// without submission.
			copyFiles(
				fileArchivesOld,
				fileArchivesNew,
				findMissingOrDifferentFiles(
					fileArchivesOld,
					fileArchivesNew
				),
				false
			);
		} catch (IOException ex) {
			logger.error("Finding missing archives files: " + ex.getMessage());
		}
		return;
	}


	/******************************************************************************
	 * copyFile
	 *
	 */

	private static boolean copyFile(
		File fileInput,
		File fileOutput){

		// Parent directories are made first because cp does not create them; -p keeps the
		// modification time, so a later findMissingOrDifferentFiles comparison finds the times
		// equal.
		fileOutput.getParentFile().mkdirs();

		String straCopyCommand[] = {
			"cp",
			"-p",
			fileInput.toString(),
			fileOutput.toString()
		};

		String strCopyCommand = makeCommandPrintable(straCopyCommand);

		ExecuteOSCommand.CommandResult crCopy = null;

		try {
			crCopy = eosc.exec(straCopyCommand);
			logger.info("Copied file: '" + strCopyCommand + "'");
		} catch (Exception ex) {
			logger.error("Issuing command '" + strCopyCommand + "': " + ex.getMessage());
			printErrorLog(strCopyCommand, ex.getMessage());
			return false;
		}

		// A failed cp returns before any attribute work, so copyFiles submits nothing for that
		// file.
		if (crCopy.getExitValue() != 0) {
			logger.error("Results from command '" + strCopyCommand + "': " + crCopy.getStdErr());
			printErrorLog(strCopyCommand, crCopy.getStdErr());
			return false;
		}

		// Extended attributes are read from the source with iwextattr -l, and each stdout line is
		// passed back whole as one argument to iwextattr -s on the copy.
		String strIwextattrCommand =	strTeamSiteDir +
										"/bin/iwextattr";
		String straListCommand[] = {
			strIwextattrCommand,
			"-l",
			fileInput.toString()
		};

		String strListCommand = makeCommandPrintable(straListCommand);

		ExecuteOSCommand.CommandResult crList = null;

		try {
			crList = eosc.exec(straListCommand);
			logger.
				debug(
					"Executed command '"
						+ strListCommand
						+ "'");
		} catch (Exception ex) {
			logger.error("Issuing command '" + strListCommand + "': " + ex.getMessage());
			printErrorLog(strListCommand, ex.getMessage());
			return false;
		}

		if (crList.getExitValue() != 0) {
			logger.error("Results from command '" + strListCommand + "': " + crList.getStdErr());
			printErrorLog(strListCommand, crList.getStdErr());
			return false;
		} // if crList.getExitValue() != 0

		// Apply the attributes.
		for(int iStdOutCounter=0;iStdOutCounter<crList.getStdOut().size();iStdOutCounter++) {

			// The first attribute that fails to apply stops the remaining ones and makes the whole
			// copy report false.
			String straUpdateCommand[] = {
				strIwextattrCommand,
				"-s",
				crList.getStdOut().get(iStdOutCounter).toString(),
				fileOutput.toString()
			};

			String strUpdateCommand = makeCommandPrintable(straUpdateCommand);

			ExecuteOSCommand.CommandResult crUpdate = null;

			try {
				crUpdate = eosc.exec(straUpdateCommand);
				logger.
					debug(
						"Executed command '"
							+ strUpdateCommand
							+ "'");
			} catch (Exception ex) {
				logger.error("Issuing command '" + strUpdateCommand + "': " + ex.getMessage());
				printErrorLog(strUpdateCommand, ex.getMessage());
				return false;
			}

			if (crUpdate.getExitValue() != 0) {
				logger.error("Results from command '" + strUpdateCommand + "': " + crUpdate.getStdErr());
				printErrorLog(strUpdateCommand, crUpdate.getStdErr());
				return false;
			} // if crUpdate.getExitValue() != 0

		} // for

		return true;
	}

	/******************************************************************************
	 * execIwupdate
	 *
	 *
	 */

	private static boolean execIwupdate(
		File fileDirFrom, 
		File fileDirTo) {

			String strDirFrom = fileDirFrom.toString();
			String strDirTo = fileDirTo.toString();

			String strIwupdateCommand =	strTeamSiteDir +
											"/bin/iwupdate";
			// iwupdate -w takes the source area first and the workarea to refresh second; the
			// method returns false on launch failure or a non-zero exit.
			String straUpdateCommand[] = {
				strIwupdateCommand,
				"-w",
				strDirFrom,
				strDirTo
			};

			String strUpdateCommand = makeCommandPrintable(straUpdateCommand);

			ExecuteOSCommand.CommandResult crUpdate = null;

			try {
				crUpdate = eosc.exec(straUpdateCommand);
				logger.info("Performed update: '" + strUpdateCommand + "'");
			} catch (Exception ex) {
				logger.error("Issuing command '" + strUpdateCommand + "': " + ex.getMessage());
				printErrorLog(strUpdateCommand, ex.getMessage());
				return false;
			}

			if (crUpdate.getExitValue() != 0) {
				logger.error("Results from command '" + strUpdateCommand + "': " + crUpdate.getStdErr());
				printErrorLog(strIwupdateCommand, crUpdate.getStdErr());
				return false;
			}

			return true;

	}

	/**
	 * Deletes a file or a whole directory tree depth first; a plain file gives null from
	 * listFiles, so only it is deleted. Errors inside the tree are not reported, and the result is
	 * only that of deleting file itself, which fails while any child remains.
	 */
	public static boolean deleteDirectory(File file){
		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return file.delete();
	}

	/**
	* printErrorLog
	*
	*/

	public static void printErrorLog(String strOperation, List listError) {
		// Joins the lines with single spaces, e.g. [a, b] becomes "a b"; an empty list writes the
		// text null as the error.
		if (!listError.isEmpty()) {
			StringBuffer sbError = new StringBuffer((String)listError.get(0));
			for(int iCounter=1;iCounter<listError.size();iCounter++) {
				sbError.append(" " + (String)listError.get(iCounter));
			}
			printErrorLog(strOperation, sbError.toString());
		} else {
			printErrorLog(strOperation, (String)null);
		}
	}

	private static void printErrorLog(String strOperation, String strError) {
		// Opened once per run, and FileWriter truncates an existing file, so each run starts a
		// fresh log; if it cannot be opened the program exits with status 1.
		if (!bErrorLogOpen) {
			bErrorLogOpen = true;
			try {
				bwErrorLog = new BufferedWriter(new FileWriter(strErrorLog));
			} catch (IOException ex) {
				logger.error("Opening error log file '" + strErrorLog + "': " + ex.getMessage());
				System.exit(1);
			}
		}

		try {
			// Each entry is one line of operation, tab, error text; flushing after every entry
			// puts it in the file at once.
			bwErrorLog.write(
				strOperation
				+ "\t"
				+ strError);
		} catch (IOException ex) {
			logger.error("Writing data to error log file '" + strErrorLog + "': " + ex.getMessage());
		}

		try {
			bwErrorLog.newLine();
		} catch (IOException ex) {
			logger.error("Writing newline to error log file '" + strErrorLog + "': " + ex.getMessage());
		}

		try {
			bwErrorLog.flush();
		} catch (IOException ex) {
			logger.error("Flushing error log file '" + strErrorLog + "': " + ex.getMessage());
		}
	}

	/**
		makeCommandPrintable
	*/
	static String makeCommandPrintable(String stra[]) {
		// Used only for log and error-log text: arguments are joined by spaces, any with a space
		// is wrapped in single quotes, and null shows as null; e.g. [cp, -p, /a b, /c] gives cp -p
		// '/a b' /c.
		StringBuffer sb = new StringBuffer();
		for(int iCounter=0;iCounter<stra.length;iCounter++) {
			if (iCounter > 0) {
				sb.append(" ");
			}
			if (stra[iCounter] == null) {
				sb.append("null");
			} else
			if (stra[iCounter].indexOf(" ") == -1) {
				sb.append(stra[iCounter]);
			} else {
				sb.append("'" + stra[iCounter] + "'");
			}
		}
		return sb.toString();
	}


	/******************************************************************************
	 * findMissingOrDifferentFiles
	 *
	 * Given two directory trees, return, as relative file names in the first tree,
	 * all files of the first tree that are either missing in the second, or have
	 * a different last modification time or size than in the second.
	 *
	 * fileDirBase and fileDirProposed need to be valid directories at the start
	 * of this call.
	 *
	 *
	 *****************************************************************************/
	private static List findMissingOrDifferentFiles(
		File fileDirBase,
		File fileDirProposed)
		throws IOException {
		List listReturn = new ArrayList();

		List listBase = new ArrayList();
		getDirTree(listBase, fileDirBase);

		String strCanonicalNameBase = fileDirBase.getCanonicalPath();

		for(Iterator iterator = listBase.iterator();iterator.hasNext();) {
			File fileCurrentBase = (File)iterator.next();

			String strCanonicalNameBaseCurrent = fileCurrentBase.getCanonicalPath();
			// The relative name is the file's canonical path minus the base's canonical path, e.g.
			// base /old/STAGING and file /old/STAGING/docs/a.html give /docs/a.html, which
			// File(parent, child) then places under the other tree.
			String strFileCurrentRelative = strCanonicalNameBaseCurrent.substring(strCanonicalNameBase.length());

			File fileCurrentProposed = new File(fileDirProposed, strFileCurrentRelative);

			// We could probably get by with only testing if the file exists, not if the
			// size is the same.  Do both anyway.

			if (fileCurrentProposed.exists()) {
				// Modification time is checked first and size second; either difference, or a
				// missing file, adds the name. Only regular files are compared, since getDirTree
				// lists no directories.
				if (fileCurrentBase.lastModified() != fileCurrentProposed.lastModified()) {
					listReturn.add(strFileCurrentRelative);
					logger.
						debug("Destination file '"
							+ fileCurrentProposed
							+ "' has a different mod time than origin, will be processed");
				} else {
					if (fileCurrentBase.length() != fileCurrentProposed.length()) {
						listReturn.add(strFileCurrentRelative);
						logger.
							debug("Destination file '"
								+ fileCurrentProposed
								+ "' has a different size than origin, will be processed");
					} else {
						logger.
							debug("Destination file '"
								+ fileCurrentProposed
								+ "' already exists, skipping");
					}
				}
			} else {
				listReturn.add(strFileCurrentRelative);
				logger.
					debug("Destination file '"
						+ fileCurrentProposed
						+ "' does not exist, will be processed");

			}
		}

		return listReturn;

	}

	/***************************************************************************
	 * getDirTree
	 *
	 * Return all full file names in a directory and its subdirectories.  
	 * Directories themselves are not added to the list. 
	 *
	 * listFile should be an empty list on the first call; the function populates
	 * it and recursively calls itself from there.
	 *
	 *
	 */

	private static void getDirTree(
		List listFile,
		File fileCurrent) {

		// Walks depth first; listFiles gives null for a directory it cannot read, which quietly
		// ends that branch. Anything neither a file nor a directory, such as a dangling link, goes
		// to the error log.
		if (fileCurrent.isDirectory()) {
			File[] files = fileCurrent.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				getDirTree(listFile, files[i]);
			}
		} else
		if (fileCurrent.isFile()) {
			listFile.add(fileCurrent);
		} else {
			logger.
				error("File '"
					+ fileCurrent
					+ "' is neither a regular file nor a directory, ignored");
			printErrorLog(fileCurrent.toString(), "neither a regular file nor a directory");
		}
	}

	/**
	 * copyFiles
	 *
	 */
	public static void copyFiles(
		File fileInputDir,
		File fileOutputDir,
		List listRelativeFileNames,
		boolean bSubmit) {

		// Sorts the caller's list in place, so files are copied in name order.
		Collections.sort(listRelativeFileNames);

		for(int iCounter=0;iCounter<listRelativeFileNames.size();iCounter++) {
			String strFile = (String)listRelativeFileNames.get(iCounter);
			File fileCurrentOld = new File(fileInputDir, strFile);
			File fileCurrentNew = new File(fileOutputDir, strFile);
				
			// Copy fileCurrentOld --> fileCurrentNew

			if (copyFile(fileCurrentOld, fileCurrentNew)) {

				// Submission follows only a successful copy; iwsubmit -w -u -r gets the new path
				// and a fixed comment. A failed launch or non-zero exit is logged and the loop
				// moves to the next file.
				if (bSubmit) {

					// Submit the file

					String strIwsubmitCommand =		strTeamSiteDir +
														"/bin/iwsubmit";
					String strIwsubmitComment = "Automatically submitted for post-migration cleanup";
					String straSubmitCommand[] = {
						strIwsubmitCommand,
						"-w",
						"-u",
						"-r",
						fileCurrentNew.toString(), 
						strIwsubmitComment
					};

					String strSubmitCommand = makeCommandPrintable(straSubmitCommand);

					ExecuteOSCommand.CommandResult crSubmit = null;

					try {
						logger.
							debug("Executing command '"
								+ strSubmitCommand
								+ "'");
						crSubmit = eosc.exec(straSubmitCommand);
					} catch (Exception ex) {
						logger.error("Issuing command '" + strSubmitCommand + "': " + ex.getMessage());
						printErrorLog(strSubmitCommand, ex.getMessage());
						continue;// Keep in there.
					}

					if (crSubmit.getExitValue() == 0) {
						for(int iStdOutCounter=0;iStdOutCounter<crSubmit.getStdOut().size();iStdOutCounter++) {
							logger.info(crSubmit.getStdOut().get(iStdOutCounter));
						}
					} else {
						logger.error("Results from command '" + strSubmitCommand + "': " + crSubmit.getStdErr());
						printErrorLog(strSubmitCommand, crSubmit.getStdErr());
					} 
				}
			}
		}
	}

	/**
	 * removeWorkarea
	 *
	 *
	 */
	private static boolean removeWorkarea(
		String strWorkareaDir,
		String strWorkareaName) {

		// Remove the workarea; a non-zero exit means it did not exist.

		String strIwrmwaCommand =	strTeamSiteDir +
											"/bin/iwrmwa";
		// iwrmwa takes the store directory and workarea name; a non-zero exit is read as the
		// workarea not existing and still returns true, so only a launch failure returns false.
		String straRemoveCommand[] = {
			strIwrmwaCommand,
			strWorkareaDir,
			strWorkareaName
		};

		String strRemoveCommand = makeCommandPrintable(straRemoveCommand);

		ExecuteOSCommand.CommandResult crRemove = null;

		try {
			logger.
				debug("Executing command '"
					+ strRemoveCommand
					+ "'");
			crRemove = eosc.exec(straRemoveCommand);
		} catch (Exception ex) {
			logger.error("Issuing command '" + strRemoveCommand + "': " + ex.getMessage());
			printErrorLog(strRemoveCommand, ex.getMessage());
			return false;
		} 

		if (crRemove.getExitValue() != 0) {
			logger.info("Staging migration workarea '" + strWorkareaName + "' did not previously exist, ok");
		} else {
			logger.info("Staging migration workarea '" + strWorkareaName + "' deleted");
		}

		return true;
	}

	/**
	 * makeWorkarea
	 *
	 */
	private static boolean makeWorkarea(
		String strWorkareaDir,
		String strWorkareaName) {

		// Create the workarea.

		String strIwmkwaCommand =	strTeamSiteDir +
											"/bin/iwmkwa";
		String strIwmkwaComment = "staging migration";
		String strIwmkwaBaseEd	= "INITIAL.migrate";

		// iwmkwa gets the store directory, workarea name, a fixed comment and INITIAL.migrate as
		// the last argument; any non-zero exit returns false, which makes main stop.
		String straAddCommand[] = {
			strIwmkwaCommand,
			strWorkareaDir,
			strWorkareaName,
			strIwmkwaComment,
			strIwmkwaBaseEd
		};

		String strAddCommand = makeCommandPrintable(straAddCommand);

		ExecuteOSCommand.CommandResult crAdd = null;

		try {
			logger.
				debug("Executing command '"
					+ strAddCommand
					+ "'");
			crAdd = eosc.exec(straAddCommand);
		} catch (Exception ex) {
			logger.error("Issuing command '" + strAddCommand + "': " + ex.getMessage());
			printErrorLog(strAddCommand, ex.getMessage());
			return false;
		} 

		if (crAdd.getExitValue() != 0) {
			logger.error("Results from command '" + strAddCommand + "': " + crAdd.getStdErr());
			printErrorLog(strAddCommand, crAdd.getStdErr());
			return false;
		}

			logger.info("Staging migration workarea '" + strWorkareaName + "' was created");
		return true;
	}

}

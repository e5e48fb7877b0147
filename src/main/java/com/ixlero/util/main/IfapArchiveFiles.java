/*
 * Changes the header include in a list of HTML files, marking each one archived or, with -u,
 * unarchived, and submits the changed files back through the repository command-line tools. main
 * parses the options, reads the list file, and replaces the scratch workarea with a new one. For
 * each listed path it copies the staging copy into that workarea with iwupdate, then rewrites the
 * file in place, swapping the header name. Files that changed are submitted with iwsubmit unless
 * test mode is on, and the workarea is removed at the end. Every helper builds its command path
 * from the bin directory that main stores in a static field, and runs it through one shared
 * executor.
 */
package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds no instance state: all work happens in static methods driven from main, which must set
 * strTeamSiteBinDir before any command helper runs.
 */
public class IfapArchiveFiles {
    private static final Logger logger = Logger.getLogger(MigrateTeamSite.class);

    /**
     * Header name written when archiving and searched for when unarchiving; it does not contain
     * NON_ARCHIVE_HEADER as a substring, so a file that is already archived is left unchanged.
     */
    private static final String ARCHIVE_HEADER = "header_a.htm";
    
    private static final String NON_ARCHIVE_HEADER = "header.htm";

    /**
     * One executor shared by the four command helpers for every external command the run issues.
     */
    private final static ExecuteOSCommand eosc = new ExecuteOSCommand();

    /**
     * Static so that the command helpers can build paths such as <bin>/bin/iwsubmit without taking
     * it as a parameter; it stays null until -b is parsed.
     */
    private static String strTeamSiteBinDir = null;

    /**
     * @param      args -b<TeamSite binary directory> -l<name of file that has a list of files to be archived>
     * -r<TeamSite repository directory> -s<name of the temporary workarea in which to process files>
     * -t (test mode) -u (unarchive)
     */
    public static void main(String[] args) {
        String strTeamSiteRepositoryDir = null;

        String strStagingWorkarea = null;

        String strFileWithListOfFiles = null;
        
        // Direction of the header swap: true replaces the plain header with the archive header,
        // and -u sets it to false to reverse the swap.
        boolean bArchive = true;

        // With -t the files are still copied and rewritten in the workarea, but nothing is
        // submitted and the workarea is not removed at the end.
        boolean bTestMode = false;

        SimpleLog4jConfig.doIt();

        // Only the option letters b, l, r and s have their value read through optArgGet; t and u
        // act as plain flags.
        GetOpt go = new GetOpt(args, "?b:l:r:s:tu");

        int ch = -1;

        // Running with no arguments at all prints the usage text and does nothing else.
        boolean bUsagePrint = args.length == 0;

        while ((ch = go.getopt()) != -1) {
            if (((char) ch) == '?') {
                bUsagePrint = true;
            } else if (((char) ch) == 'b') {
                strTeamSiteBinDir = go.optArgGet();
            } else if (((char) ch) == 'l') {
                strFileWithListOfFiles = go.optArgGet();
            } else if (((char) ch) == 'r') {
                strTeamSiteRepositoryDir = go.optArgGet();
            } else if (((char) ch) == 's') {
                strStagingWorkarea = go.optArgGet();
            } else if (((char) ch) == 't') {
                bTestMode = true;
            } else if (((char) ch) == 'u') {
                bArchive = false;
            }
        }

        String strUsage = "Usage: java [-dlog4j.configuration=<log4j config url>] gov.ed.ifap.util.ArchiveFiles\n" +
            "-b<TeamSite binary directory> -l<name of file that has a list of files to be archived, one per line>\n" +
            "-r<TeamSite repository directory> -s<name of the temporary workarea in which to process files>\n" +
            "-u, which indicates that files should be unarchived.\n\n" +
            "Changes the headers on a list of html files to indicate that the file is archived, or not.\n";

        // All four of -b, -l, -r and -s are required; if any one is missing, the run only logs the
        // usage text.
        if (bUsagePrint || (strTeamSiteBinDir == null) || (strFileWithListOfFiles == null) ||
                (strTeamSiteRepositoryDir == null) || (strStagingWorkarea == null)) {
            logger.info(strUsage);
            return;
        }

        logger.info("Archive files operation started with parameters " +
                "TeamSite binary dir=" + strTeamSiteBinDir
                + ", File list file=" + strFileWithListOfFiles
                + ", TeamSite repository dir=" + strTeamSiteRepositoryDir
                + ", temp workarea name=" + strStagingWorkarea
                + ", unarchive flag=" + (!bArchive)
        );

        // The scratch workarea is <repository>/WORKAREA/<name>, and the files are copied from
        // <repository>/STAGING.
        File fileWorkarea = new File(new File(strTeamSiteRepositoryDir), "WORKAREA");
        
        File fileStagingWorkarea = new File(fileWorkarea, strStagingWorkarea);
        
        File fileStaging = new File(strTeamSiteRepositoryDir, "STAGING");

        BufferedReader brList = null;

        try {
            brList = new BufferedReader(new FileReader(strFileWithListOfFiles));
        } catch (FileNotFoundException ex) {
            logger.error("File '" + strFileWithListOfFiles + "' not found");
            return;
        }

        String strLine = null;
        
        // Holds the paths, relative to STAGING, in the order they appear in the list file.
        List listFile = new ArrayList();

        try {
            while ((strLine = brList.readLine()) != null) {
                String strLineTrim = strLine.trim();
                
                // A blank or all-whitespace line is dropped, as is a line whose first character is
                // '#'; kept lines are stored exactly as read, without trimming.
                if ((strLineTrim.length() > 0) && (!strLine.startsWith("#"))) {
                    listFile.add(strLine);
                }
            }        
            brList.close();
        } catch (IOException ex) {
            logger.error("Reading file '" + strFileWithListOfFiles + "': " + ex.getMessage());
            return;
        }
        
        // Removing any workarea left under the same name first means the new one starts empty.
        // This only fails when the command cannot be issued at all.
        if (!removeWorkarea(strTeamSiteRepositoryDir, strStagingWorkarea)) {
            return;
        }
        
        if (!makeWorkarea(strTeamSiteRepositoryDir, strStagingWorkarea)) {
            return;
        }

        for (int iCounterFile=0; iCounterFile<listFile.size(); iCounterFile++) {
            boolean bModified = false;
            
            String strFile = (String) listFile.get(iCounterFile);
            
            // Copies the staging version of the file into the workarea before it is read. If the
            // copy did not arrive, the open below fails and the loop moves on to the next file.
            execIwupdate(fileStaging, fileStagingWorkarea, strFile);
            
            File fileInput = new File(fileStagingWorkarea, strFile);

            BufferedReader brFile = null;

            try {
                brFile = new BufferedReader(new FileReader(fileInput));
            } catch (FileNotFoundException ex) {
                logger.error("File '" + fileInput + "' not found");
                continue;
            }

            String strFileLine = null;
            
            // The whole file is buffered in memory because the output is written back to the same
            // path it is read from.
            List listOutputFile = new ArrayList();

            try {
                while ((strFileLine = brFile.readLine()) != null) {
                    String strOutput = null;
                 
                    // Swap the first occurrence of the old header name on the line for the new one
                    int iHeaderPos = strFileLine.indexOf(bArchive ? NON_ARCHIVE_HEADER : ARCHIVE_HEADER);
                    
                    // Example with bArchive true: in "x header.htm y" the match is at 2, so the
                    // output is "x " + "header_a.htm" + substring(12), which gives "x header_a.htm
                    // y".
                    if (iHeaderPos == -1) {
                        strOutput = strFileLine;
                    } else {
                        bModified = true;
                        strOutput = strFileLine.substring(0, iHeaderPos) + 
                            (bArchive ? ARCHIVE_HEADER : NON_ARCHIVE_HEADER) + 
                            strFileLine.substring(iHeaderPos+(bArchive ? NON_ARCHIVE_HEADER : ARCHIVE_HEADER).length());
                    }
                    
                    listOutputFile.add(strOutput);
                }
            } catch (IOException ex) {
                logger.error("Reading file '" + (new File(fileStagingWorkarea, strFile)).getAbsolutePath() + "': " + ex.getMessage());
                // A read error ends the whole run at once, so the remaining files and the final
                // workarea removal are skipped.
                return;
            }

            try {
                brFile.close();
            } catch (IOException ex) {
                logger.error("Closing file '" + (new File(fileStagingWorkarea, strFile)).getAbsolutePath() + "': " + ex.getMessage());
                return;
            }

            logger.debug("Read file '" + strFile + "' ok");

            // Same path as fileInput, so the file is overwritten in place with the buffered lines.
            File fileOutput = new File(fileStagingWorkarea, strFile);

            BufferedWriter bwFile = null;
            
            try {
                bwFile = new BufferedWriter(new FileWriter(fileOutput));
            } catch (IOException ex) {
                logger.error("Opening for output file '" + fileOutput + "': " + ex.getMessage());
                continue;
            }

            for (int iCounterOutput=0; iCounterOutput<listOutputFile.size(); iCounterOutput++) {
                try {
                    bwFile.write((String) listOutputFile.get(iCounterOutput));
                    // Ends every line with the platform line separator, since readLine removed the
                    // original line endings.
                    bwFile.newLine();
                } catch (IOException ex) {
                    logger.error("Reading file '" + (new File(fileStagingWorkarea, strFile)).getAbsolutePath() + "': " + ex.getMessage());
                    return;
                }
            }

            try {
                bwFile.close();
            } catch (IOException ex) {
                logger.error("Closing file '" + (new File(fileStaging, strFile)).getAbsolutePath() + "': " + ex.getMessage());
                return;
            }

            logger.debug("Wrote file '" + strFile + "' ok");

            String strStagingFileFullName = (new File(fileStagingWorkarea, strFile)).getAbsolutePath();
            
            // Only files in which at least one header was swapped are submitted, and never in test
            // mode.
            if (!bTestMode && bModified) {
                if (execIwsubmit(strStagingFileFullName)) {
                    logger.debug("Submitted file '" + strStagingFileFullName + "' ok");
                } else {
                    logger.error("Submit of file '" + strStagingFileFullName + "' failed");
                }
            } else {
                logger.debug("File '" + strStagingFileFullName + "' did not require modification");
            }
        }
        
        // Outside test mode the workarea is removed once every listed file has been handled.
        if (!bTestMode) {
            if (!removeWorkarea(strTeamSiteRepositoryDir, strStagingWorkarea)) {
                return;
            }
        }
    }
        
    /**
     * Runs iwsubmit with the flags -w, -u and -r on one absolute workarea path and a fixed
     * comment. It returns false if the command cannot be started or exits non-zero, logging stderr
     * in that case; on success each stdout line is logged at info level.
     */
    private static boolean execIwsubmit(String strFile) {
        String strIwsubmitCommand = strTeamSiteBinDir + "/bin/iwsubmit";

        String strIwsubmitComment = "Automatically submitted for post-migration cleanup";
        
        String[] straSubmitCommand = new String[] {
                strIwsubmitCommand, "-w", "-u", "-r", strFile, strIwsubmitComment
        };

        String strSubmitCommand = makeCommandPrintable(straSubmitCommand);

        ExecuteOSCommand.CommandResult crSubmit = null;

        try {
            logger.debug("Executing command '" + strSubmitCommand + "'");
            crSubmit = eosc.exec(straSubmitCommand);
        } catch (Exception ex) {
            logger.error("Issuing command '" + strSubmitCommand + "': " + ex.getMessage());
            return false;
        }

        if (crSubmit.getExitValue() != 0) {
            logger.error("Results from command '" + strSubmitCommand + "': " + crSubmit.getStdErr());
            return false;
        }
        
        for (int iStdOutCounter=0; iStdOutCounter<crSubmit.getStdOut().size(); iStdOutCounter++) {
            logger.info(crSubmit.getStdOut().get(iStdOutCounter));
        }
        
        return true;
    }

    /**
     * Runs iwupdate -w with the absolute path of strFile under fileDirFrom and the target
     * directory fileDirTo. It returns false when the command cannot be started or exits non-zero.
     */
    private static boolean execIwupdate(File fileDirFrom, File fileDirTo, String strFile) {
        String strDirFrom = fileDirFrom.toString();
        
        String strDirTo = fileDirTo.toString();
        
        String strIwupdateCommand = strTeamSiteBinDir + "/bin/iwupdate";

        String[] straUpdateCommand = new String[] {
                strIwupdateCommand, "-w",
                (new File(strDirFrom, strFile)).getAbsolutePath(),
                strDirTo};

        String strUpdateCommand = makeCommandPrintable(straUpdateCommand);

        ExecuteOSCommand.CommandResult crUpdate = null;

        try {
            crUpdate = eosc.exec(straUpdateCommand);
            logger.info("Performed update: '" + strUpdateCommand + "'");
        } catch (Exception ex) {
            logger.error("Issuing command '" + strUpdateCommand + "': " + ex.getMessage());
            return false;
        }

        if (crUpdate.getExitValue() != 0) {
            logger.error("Results from command '" + strUpdateCommand + "': " + crUpdate.getStdErr());
            return false;
        }
        return true;
    }

    /**
     * Recursively delete directory.
     */
    public static boolean deleteDirectory(File file) {
        // Deletes the files first, recursing into subdirectories, so that the final delete acts on
        // an empty directory. The result is that final delete alone, so a path that does not exist
        // gives false.
        if (file.exists()) {
            File[] files = file.listFiles();
            for (int iCounter = 0; (files != null) && (iCounter < files.length); iCounter++) {
                if (files[iCounter].isDirectory()) {
                    deleteDirectory(files[iCounter]);
                } else {
                    files[iCounter].delete();
                }
            }
        }
        return (file.delete());
    }
    
    /**
     * Joins the arguments with single spaces for logging. A null becomes the word null, an
     * argument containing a space is added as is, and any other argument is wrapped in single
     * quotes, for example {"a b","c"} gives "a b 'c'".
     */
    static String makeCommandPrintable(String[] stra) {
        StringBuffer sb = new StringBuffer();
        for (int iCounter = 0; iCounter<stra.length; iCounter++) {
            if (iCounter > 0) {
                sb.append(" ");
            }
            if (stra[iCounter] == null) {
                sb.append("null");
            } else if (stra[iCounter].indexOf(" ") != -1) {
                sb.append(stra[iCounter]);
            } else {
                sb.append("'").append(stra[iCounter]).append("'");
            }
        }
        return sb.toString();
    }
    
    /**
     * Runs iwrmwa on the given repository directory and workarea name. Any exit value counts as
     * success, and a non-zero exit is logged as the workarea not existing before; false comes back
     * only when the command cannot be issued.
     */
    private static boolean removeWorkarea(String strWorkareaDir, String strWorkareaName) {
        String strIwrmwaCommand = strTeamSiteBinDir + "/bin/iwrmwa";
        
        String[] straRemoveCommand = new String[] {
                strIwrmwaCommand, strWorkareaDir, strWorkareaName
        };
        
        String strRemoveCommand = makeCommandPrintable(straRemoveCommand);
        
        ExecuteOSCommand.CommandResult crRemove = null;
        
        try {
            logger.debug("Executing command '" + strRemoveCommand + "'");
            crRemove = eosc.exec(straRemoveCommand);
        } catch (Exception ex) {
            logger.error("Issuing command '" + strRemoveCommand + "': " + ex.getMessage());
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
     * Runs iwmkwa with the repository directory, the workarea name, a fixed comment and
     * INITIAL.migrate as its last argument. It returns false, and main stops, if the command
     * cannot be started or exits non-zero.
     */
    private static boolean makeWorkarea(String strWorkareaDir, String strWorkareaName) {
        String strIwmkwaCommand = strTeamSiteBinDir + "/bin/iwmkwa";
        
        String strIwmkwaComment = "staging migration";
        
        String strIwmkwaBaseEd = "INITIAL.migrate";
        
        String[] straAddCommand = new String[] {
                strIwmkwaCommand, strWorkareaDir, strWorkareaName, strIwmkwaComment, strIwmkwaBaseEd
        };

        String strAddCommand = makeCommandPrintable(straAddCommand);

        ExecuteOSCommand.CommandResult crAdd = null;

        try {
            logger.debug("Executing command '" + strAddCommand + "'");
            crAdd = eosc.exec(straAddCommand);
        } catch (Exception ex) {
            logger.error("Issuing command '" + strAddCommand + "': " + ex.getMessage());
            return false;
        }
        
        if (crAdd.getExitValue() != 0) {
            logger.error("Results from command '" + strAddCommand + "': " + crAdd.getStdErr());
            return false;
        }

        logger.info("Staging migration workarea '" + strWorkareaName + "' was created");
        
        return true;
    }

}

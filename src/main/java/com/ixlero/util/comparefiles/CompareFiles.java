/*
 * Scans every entry of one directory for log lines that match a request pattern. For each session
 * id seen for the first time whose client string BrDetect.isCertified rejects, it writes one line
 * to an output file that is appended to. main parses -s (directory) and -o (output path) into
 * static fields and checks the directory before it calls parseFiles, which reads those fields, so
 * they must be set first. Session ids are deduplicated across all files, and the two counters also
 * run across all files. Progress lines, per-file summaries and a final summary are mixed in with
 * the result lines.
 */
package com.ixlero.util.comparefiles;

import com.ixlero.util.main.GetOpt;
import com.ixlero.util.main.SimpleLog4jConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CompareFiles {
    private static Logger logger = Logger.getLogger(CompareFiles.class);
    private static String strDir1 = null;
    private static File dirFirst = null;
    
    private static String strOutputFilePath = null;
    
    /**
     * Groups used later: group 3 is the text inside the first square brackets, group 7 is the
     * session id after ";jsessionid=" up to the next whitespace, and group 12 is the text after
     * the second servlet URL and a space and quote, up to the next quote; (?i) makes the whole
     * match case-insensitive.
     */
    private static String PATTERN_FILES_ONE="(?i)(.*?)(\\[)(.*?)(\\])(.*?)(POST /FOTWWebApp/fotw0910/FFOTWServlet;jsessionid=)([^\\s]*)(.*?)(https://fafsa.ed.gov/FOTWWebApp/fotw0910/FFOTWServlet)([^\\s]*)(\\s\")([^\"]*)";
    
    
    public static void main(String[] args) {
        try {
        	SimpleLog4jConfig.doIt();
            // The option string also accepts c and l, but the loop acts only on ?, s and o; a
            // missing -s or -o leaves its field null, and main prints the usage message.
            GetOpt go = new GetOpt(args, "?s:c:o:l");
            int ch = -1;
            boolean bUsagePrint = (args.length == 0);
            while ((ch = go.getopt()) != -1) {
                if ((char) ch == '?') {
                    bUsagePrint = true;
                } else if ((char) ch == 's') {
                    strDir1 = go.optArgGet();
                } else if ((char) ch == 'o') {
                    strOutputFilePath = go.optArgGet();
                }
            }
            if (!bUsagePrint && strDir1 != null && strOutputFilePath != null) {
                dirFirst = new File(strDir1);
                // A path that does not exist is not a file either, so it passes this check; list()
                // then returns null, and the next check reports it.
                if (dirFirst.isFile()) {
                    logger.error("Error:The value of the -s option is not a valid directory");
                    return;
                } else {
                    String[] strFilesFirst = dirFirst.list();
                    if (strFilesFirst == null || strFilesFirst.length == 0) {
                        logger.error("Error:The directory pointed to by -s option has no files.");
                        return;
                    } else {
                        parseFiles();
                    }
                }
            } else {
                logger.error("Usage: gov.ed.fsa.ita.util.comparefiles.CompareFiles -s <directory-holding-first-files> -o <path-to-output-file> " + "\n");
            }
            return;
        } catch (Exception ex) {
            logger.error("Exception occurred in main() of ", ex);
            ex.printStackTrace();
        }
    }
    
    public static void parseFiles(){
        BufferedReader bufferedReader = null;
        
        Pattern pattern = Pattern.compile(PATTERN_FILES_ONE);
        
        BufferedWriter out = null;
        
        String strLine = null;
        
        Matcher matcher = null;
        
        try{
            // Opened in append mode, so each run adds to what earlier runs wrote instead of
            // replacing it.
            out = new BufferedWriter(new FileWriter(strOutputFilePath, true));
        }catch(IOException ioEx){
            logger.error("File " + strOutputFilePath + " Could not be created", ioEx);
            ioEx.printStackTrace();
            return;
        }
        
        String timeStamp = null;
        String jsessionId = null;
        String browserPlusOS = null;
        
        String fullFileName = null;
        
        long intSupportedBrowserCount = 0;
        long intUnSupportedBrowserCount = 0;
        // Counts lines across all files, not per file; it is reset only when a progress line is
        // written.
        int lineNum = 0;
        
        // Shared by all files, so a session id is counted once for the whole run; contains() scans
        // the list, so each lookup takes longer as more ids are seen.
        ArrayList<String> processedJSessionId = new ArrayList<String>();

        
        //arraylist to store processed jsessionids
        // go through all files in the directory
        for(String fileName : dirFirst.list()){
            try{
                fullFileName = strDir1 + System.getProperty("file.separator") + fileName;
                logger.debug("Opening file: " + fullFileName);
                bufferedReader = new BufferedReader(new FileReader(fullFileName));
                logger.debug("Opened a buffered reader");
            } catch(FileNotFoundException fnEx){
                // A subdirectory or unreadable file is skipped, as a file that fails to read is.
                logger.error("File " + fileName + " Not found", fnEx);
                fnEx.printStackTrace();
                continue;
                
            }
            try {
                out.write("##################################################\n");
                out.write("################(" + fileName + ")#################\n");
                out.write("##################################################\n");
                out.write("\n");
                while ((strLine = bufferedReader.readLine()) != null) {
                    lineNum++;
                    matcher = pattern.matcher(strLine);
                    
                    // find() looks for the pattern anywhere in the line; lines that do not match
                    // still count toward lineNum.
                    if (matcher.find()) {
                        timeStamp = matcher.group(3);
                        jsessionId = matcher.group(7);
                        browserPlusOS = matcher.group(12);
                        
                        // Repeated ids are skipped before any counting, so the counters tally
                        // distinct sessions, not requests.
                        if(processedJSessionId.contains(jsessionId)){
                            continue;
                        } else {
                            processedJSessionId.add(jsessionId);
                            
                            if (! BrDetect.isCertified(browserPlusOS)){
                                intUnSupportedBrowserCount++;
                                // Each result line joins timestamp, session id and client string
                                // with ",,", the layout that WebLogRecord splits.
                                out.write(timeStamp + ",," + jsessionId + ",," + browserPlusOS);
                                out.write("\n");
                                out.flush();
                            } else {
                                intSupportedBrowserCount++;
                            }
                        }
                    }

                    // For example, once 25000 lines have been counted across files, a progress
                    // line with the running totals is written and the count restarts at zero.
                    if(lineNum >= 25000){
                        lineNum = 0;
                        out.write("---For FOTW 0910, At " + new Date().toString() + ", UnSupported = " + intUnSupportedBrowserCount + " and Supported = " + intSupportedBrowserCount + "\n");
                        // timeStamp keeps the value from the last matching line, or null if no
                        // line has matched yet.
                        out.write("---\t\tTimestamp of the last line I processed = " + timeStamp);
                        out.write("\n");
                        out.flush();
                    }
                }
                out.write("---For FOTW 0910, done with processing " + fileName + ". " + new Date().toString() + ", UnSupported = " + intUnSupportedBrowserCount + " and Supported = " + intSupportedBrowserCount + "\n");
                out.write("---\t\tTimestamp of the last line I processed = " + timeStamp + "\n");
                // The reader is closed only on this success path; an IOException while reading
                // skips the close and moves on to the next file.
                bufferedReader.close();
            } catch (IOException ex) {
                logger.error("Exception while reading " + fileName + ". Exception is:", ex);
                ex.printStackTrace();
            }
        }
        
        try{
            out.write("---For FOTW 0910 done processing all files. At " + new Date().toString() + ", UnSupported = " + intUnSupportedBrowserCount + " and Supported = " + intSupportedBrowserCount);
            out.write("\n");
            
            out.write("---Thats the end of logging\n");
            out.flush();
            out.close();
        }catch(IOException e){
            logger.error("Exception while closing the file " + strOutputFilePath, e);
            e.printStackTrace();
        }
    }
}

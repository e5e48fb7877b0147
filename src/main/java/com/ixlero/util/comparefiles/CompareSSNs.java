/*
 * Reports, for each trimmed line of the -n file, whether the same text appears as a trimmed line
 * of the -t file, then writes both totals. main stores the paths in static fields, checks that
 * both are regular files, and calls compareFiles. compareFiles first calls load to fill recordMap
 * from the -t file and then streams the -n file against it. recordMap is static and is never
 * cleared, so calling load more than once adds to the same set.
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
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Example
 * /gov.ed.fsa.ita.util.comparefiles.CompareSSNs -n /home/user/ECN/input/matched-output.dat -t /home/user/ECN/input/vangent/list.txt -d -o c:/output/output.txt
 *                    
 */
public class CompareSSNs {
    private static Logger logger = Logger.getLogger(CompareSSNs.class);

    private static String fileNameOne = null;
    private static File fileOne = null;

    private static String fileNameTwo = null;
    private static File fileTwo = null;
    private static String strOutputFilePath = null;
    /**
     * Used as a set: each key maps to itself, so only whether a key is present matters.
     */
    private static Map<String, String>  recordMap = new HashMap<String, String>();

    public static void main(String[] args) {
        try {
            SimpleLog4jConfig.doIt();
            // The option string accepts d with no argument, but the loop does not act on it; only
            // -n, -t and -o are required.
            GetOpt go = new GetOpt(args, "?n:t:o:d");
            int ch = -1;
            boolean bUsagePrint = (args.length == 0);
            while ((ch = go.getopt()) != -1) {
                if ((char) ch == '?') {
                    bUsagePrint = true;
                } else if ((char) ch == 'n') {
                    fileNameOne = go.optArgGet();
                    logger.debug("fileNameOne = " + fileNameOne); 
                } else if ((char) ch == 't') {
                    fileNameTwo = go.optArgGet();
                    logger.debug("fileNameTwo = " + fileNameTwo); 
                } else if ((char) ch == 'o') {
                    strOutputFilePath = go.optArgGet();
                    logger.debug("strOutputFilePath = " + strOutputFilePath); 
                }
            }
            if (!bUsagePrint && fileNameOne != null && fileNameTwo != null && strOutputFilePath != null) {
            	fileOne = new File(fileNameOne);
                 if (!fileOne.isFile()) {
                    logger.error("Error:The value of the -n option is not a valid file");
                    return;
                } else {
                    fileTwo = new File(fileNameTwo);
                    if(!fileTwo.isFile()){
                        logger.error("Error:The value of the -t option is not a valid file");
                        return;                    	
                    }else {
                        compareFiles();
                    }
                }
            } else {
                logger.error("Usage gov.ed.fsa.ita.util.comparefiles.CompareSSNs -n <matched-output-file> -t <vangent-file> -o <path-to-output-file> -d" + "\n");
            }
            return;

        } catch (Exception ex) {
            logger.error("Exception occurred in main() of ", ex);
            ex.printStackTrace();
        }
    }

    private static void compareFiles() {
        BufferedReader readerOne = null;
        String strLine = null;
        String key = null;
        BufferedWriter out = null;
        int intInBothPlaces = 0;
        int intNotInVangentFile = 0;

        try {
            CompareSSNs.load();

            // Opened without append, so each run replaces the previous output file.
            out = new BufferedWriter(new FileWriter(strOutputFilePath, false));
            readerOne = new BufferedReader(new FileReader(fileOne));

           while ((strLine = readerOne.readLine()) != null) {
               // Both sides are trimmed, so lines that differ only in surrounding spaces match; a
               // blank line counts as found if the -t file also holds a blank line.
               strLine = strLine.trim();
               // get returns null only when the line is absent, since every stored value equals
               // its key and is never null.
               key = CompareSSNs.recordMap.get(strLine);
               if(key == null){
                   intNotInVangentFile++;
                   out.write("\nSSN : " + strLine + " was found in the Final Match Output file, but not in the Vangent File");
               }else {
                   intInBothPlaces++;
                   out.write("\nSSN : " + strLine + " was found in both places");
               }
               out.flush();
            }
            out.write("\n\n\n==== Completed Processing. Num. of SSNs that are in our final matching file but not in Vangent File = " + intNotInVangentFile);
            out.write("\n\n\n==== Completed Processing. Num. of SSNs that are in both places = " + intInBothPlaces);
            out.close();
            readerOne.close();
        } catch (FileNotFoundException e) {
            logger.error("Comparing files: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException ex) {
            logger.error("Comparing files: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static void load() throws IOException {
        try (FileReader reader = new FileReader(fileTwo)) {
            CompareSSNs.logger.info("Loading weblog file: " + fileNameTwo);
            // The BufferedReader wraps the reader that try-with-resources closes, so the file is
            // released at the end of the block even if loading throws.
            int lc = CompareSSNs.loadFile(new BufferedReader(reader));
            CompareSSNs.logger.info("Finished loading file. Loaded " + lc + " records");
        }
    }

    // load each trimmed line of the file into recordMap.
    public static int loadFile(BufferedReader reader) throws IOException {
        // lc counts every line read, including blanks and duplicates, so it can exceed the number
        // of keys in recordMap; for example, lines "1", "1", "2" return 3 but leave two keys.
        int lc = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
        	recordMap.put(line, line);
        	lc++;
        }
        return lc;
    }
}

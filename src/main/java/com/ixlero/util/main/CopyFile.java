package com.ixlero.util.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Make copy of a file.
 */
public class CopyFile {
    private static final Logger logger = Logger.getLogger(CopyFile.class);

    static {
        JarInfo.logOnce();
        SimpleLog4jConfig.doIt();
    }
    
    
    /**
     *  The canonical path of the copy target.
     */
    private static String strTargetCanonical = "";
    
    /**
     *  Process method. This method is invoked by either the client via the public static void main(String [] args) method,
     *  or indirectly from another class.
     */
    public static void process(String inputFile, String outputFile) throws IOException {
        process(new File(inputFile), new File(outputFile));
    }

    public static void process(File fileInput, File fileOutput) throws IOException {
        // The canonical target is kept in a static field and read during the recursion. Two copies
        // running at once would overwrite each other's target.
        strTargetCanonical = fileOutput.getCanonicalPath();
        process(fileInput, fileOutput, /* bOverwrite */ true);
    }

    public static void process(File fileInput, File fileOutput, boolean bOverwrite) throws IOException {
        strTargetCanonical = fileOutput.getCanonicalPath();
        copyFileOrDir(fileInput, fileOutput, bOverwrite);
    }

    private static void copyFileOrDir(File fileInput, File fileOutput, boolean bOverwrite) throws IOException {
        if (fileInput.isDirectory()) {
            if (fileOutput.isFile()) {
                throw new IOException("Cannot copy directory '" + fileInput + "' to ordinary file '" + fileOutput + "'");
            }
            else { //** at this point, fileOutput is not an ordinary file
                logger.debug("Copying directory '" + fileInput + "' to '" + fileOutput + "'");
                // A target that does not exist yet becomes the directory.
                fileOutput.mkdirs();

                //**
                //** list of the files in the directory
                //**
                for (int iCounter = 0; iCounter < fileInput.listFiles().length; iCounter++) {
                    File fileInputCurrent = fileInput.listFiles()[iCounter];
                    String strFileInputCanonical = fileInputCurrent.getCanonicalPath();
                    // The target itself and entries inside it are skipped, so a target inside the
                    // source is not copied into itself. With target "/a/out", "/a/out2" is copied.
                    if
                        ((strFileInputCanonical + File.separator).startsWith(strTargetCanonical + File.separator)) {
                        logger.debug("Did not copy directory '" + fileInput + "' onto itself");
                    }
                    else { //** at this point, the input file does not overlap with the output file
                        if
                            (fileInputCurrent.isFile()) {
                            // A regular file is copied into fileOutput, keeping its own name (see
                            // below).
                            copyFileOrDir(fileInputCurrent, fileOutput, bOverwrite);
                        }
                        else { //** at this point, the input file is not a regular file
                            File fileOutputNew = new File(fileOutput, fileInputCurrent.getName());
                            // mkdir makes one level only; fileOutput was made above.
                            fileOutputNew.mkdir();
                            copyFileOrDir(fileInputCurrent, fileOutputNew, bOverwrite);
                        }
                    } 
                } 
            } 
        } 
        else { //** at this point fileInput is not a directory
            if (! fileInput.isFile()) {
                if (fileInput.exists())
                    throw new IOException("File '" + fileInput + "' is neither a regular file nor a directory. It cannot be copied");
                else
                    throw new IOException("File '" + fileInput + "' not found");
            }

            //**
            //** here at this point, fileInput is a regular file
            //**
            String strFileInputCanonical = fileInput.getCanonicalPath();
            if
                ((strFileInputCanonical + File.separator).startsWith(strTargetCanonical + File.separator)) {
                logger.debug("Did not copy directory '" + fileInput + "' onto itself");
                return;
            }
            else { //** at this point, the input file does not overlap with the output file
                if
                    (! bOverwrite && (fileOutput.isDirectory() ? new File(fileOutput, fileInput.getName()) : fileOutput).exists()) {
                    logger.debug("Output file '" + fileOutput + "' already exists, and overwrite not specified, ignored");
                    return;
                }
                logger.debug("Copying file '" + fileInput + "' to '" + fileOutput + "'");
                FileInputStream fis = new FileInputStream(fileInput);

                File fileOutputFile = null;
                // A directory target receives a file of the input's name. Any other path is
                // written as the file itself.
                if
                    (fileOutput.isDirectory()) {
                    fileOutputFile = new File(fileOutput, fileInput.getName());
                }
                else {
                    fileOutputFile = fileOutput;
                }

                //** at this point the output file is a ordinary file
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(fileOutputFile);
                }
                catch (FileNotFoundException ex) {
                    fis.close();
                    throw new IOException("Opening file '" + fileOutputFile + "' for writing: " + ex.getMessage());
                }
                
                // Each read fills at most 4096 bytes, and only iRead bytes are written. A
                // 10000-byte file goes out as 4096, 4096 and 1808.
                byte [] byteaBuffer = new byte[4096];
                int iRead = 0;
                try {
                    for
                        (; (iRead = fis.read(byteaBuffer)) != -1;) { //** At this point, byteaBuffer contains iRead bytes
                        try {
                            fos.write(byteaBuffer, 0, iRead);
                        }
                        catch (IOException ex) {
                            throw new IOException("Writing file '" + fileOutputFile + "': " + ex.getMessage());
                        }
                    } 
                } 
                catch (IOException ex) {
                    fis.close();
                    fos.close();
                    throw new IOException("Reading file '" + fileInput + "': " + ex.getMessage());
                }
                
                try {
                    fis.close();
                }
                catch (IOException ex) {
                    throw new IOException("Closing file '" + fileInput + "': " + ex.getMessage());
                }
                try {
                    fos.close();
                }
                catch (IOException ex) {
                    throw new IOException("Closing file '" + fileOutputFile + "': " + ex.getMessage());
                }
            }
        }
    }

    /**
     *  This main method is intended for use from the command line. Read input, call process(), and output response.
     */
    public static void main(String [] args) {
        String      strInputFile    = null;
        String      strOutputFile   = null;

        GetOpt go = new GetOpt(args, "?i:o:" );
        int ch = -1;
        boolean bUsagePrint = (args.length == 0);
    loop_options:
        while
            (true) {
            ch = go.getopt();
            
            if (ch == -1)
                break loop_options;
            
            if      ((char) ch == '?') bUsagePrint = true;
            else if ((char) ch == 'i') strInputFile  = go.optArgGet();
            else if ((char) ch == 'o') strOutputFile = go.optArgGet();
        }

        //**
        //** Process special cases
        //**
        if
            (bUsagePrint ||
             (strInputFile == null) ||
             (strOutputFile == null) ) { System.err.println("Usage error."); System.exit(0); }
        
	try {
        CopyFile.process(strInputFile, strOutputFile);
        System.out.println("Copied " + strInputFile + " to " + strOutputFile);
	}
	catch(IOException ex) {
	    System.err.println("Error: " + ex.getMessage());
	}
    }
}

package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>Retrieves files in hosts. The Properties keys for the properties file argument must be of format
 * <pre>
 *    designation.name=nnnn (name of remote file, not including directory)
 *    designation.host=hhhh (host file is in)
 *    designation.dir=dir (directory of remote file)
 *    host.user=uuuu (userid that will be used to retrieve file from host)
 *    host.password=pppp (password for userid that will be used said host)
 *    host.keyfile=kkkk (optional key file for said host)
 * </pre>
 * As an example of a key property, to
 * retrieve remote file abc123.txt in directory pqr789 in host def456 for host def456, one
 * might have properties
 * <pre>
 * abc123.name=abc123.txt
 * abc123.host=def456
 * abc123.dir=pqr789
 * def456.user=uvwxyz
 * def456.password=345831pt
 * </pre>
 * With properties specified in this example, RetrieveRemoteFiles will open a ssh connection
 * to host def456 with userid uvwxyz and password 345831pt and copy file pqr789/abc123.txt to
 * a local file that can be processed</p>
 *
 */
public class RetrieveRemoteFiles {
    /**
     * The logger is per instance rather than static, so each RetrieveRemoteFiles object fetches
     * its own reference to the shared log4j logger.
     */
    Logger logger = Logger.getLogger(RetrieveRemoteFiles.class);

    /**
     * Property whose value designates the directory local files will be placed
     */
    private String LOCAL_DIR = "local.dir";

    /**
     * ArrayList representation of the remote files that were copied to local machines
     */
    private ArrayList alFiles = new ArrayList();

    /**
     * Constructor
     * @param properties Properties file with file information described in class javadoc
     * @exception Exception
     */
    public RetrieveRemoteFiles(Properties properties)
    throws Exception {
        processProperties(properties);
    } // constructor

    /**
     * Constructor
     * @param strPropertiesFile name of file with properties file with file information described
     *        in class javadoc
     * @exception FileNotFoundException
     * @exception IOException
     * @exception Exception
     */
    public RetrieveRemoteFiles(String strPropertiesFile)
    throws FileNotFoundException, IOException, Exception {
        Properties properties = new Properties();
        try (FileInputStream fisProperties = new FileInputStream(strPropertiesFile)) {
            properties.load(fisProperties);
        }
        processProperties(properties);
    } // constructor

    /**
     * Retrieves files
     * @param properties Properties file with file information described in class
     *        javadoc
     * @exception Exception
     */
    private void processProperties(Properties properties)
    throws Exception {
        // Optional. When it is absent, File.createTempFile receives a null directory and uses the
        // JVM's default temporary directory.
        String strLocalDir = properties.getProperty(LOCAL_DIR);
        // For each property ending in ".name", retrieve the file it names
        Enumeration e = properties.propertyNames();
        // Properties enumerates keys in hash order, so files are retrieved, and listed in alFiles,
        // in no set order. propertyNames also includes any defaults of the Properties object.
        while (e.hasMoreElements()) {
            String strPropertyName = (String)e.nextElement();
            if (strPropertyName.endsWith(".name")) {
                // This strips the 5-character ".name" suffix. For example, "abc123.name" gives
                // designation "abc123".
                String strDesignation =
                    strPropertyName.substring(0, strPropertyName.length() - 5);
                String strName = properties.getProperty(strPropertyName);
                // A missing or empty setting skips only this designation. The loop goes on with
                // the rest.
                if (strName == null || strName.length() == 0) {
                    logger.warn("Remote file name not specified for designation '" +
                        strDesignation + "', designation will not be processed");
                    continue;
                } // no name specified
                String strHost = properties.getProperty(strDesignation + ".host");
                if (strHost == null || strHost.length() == 0) {
                    logger.warn("Remote host not specified for designation '" +
                        strDesignation + "', designation will not be processed");
                    continue;
                } // no host specified
                String strDir = properties.getProperty(strDesignation + ".dir");
                if (strDir == null || strDir.length() == 0) {
                    logger.warn("Remote diretory not specified for designation '" +
                        strDesignation + "', designation will not be processed");
                    continue;
                } // no dir specified
                // Credentials are looked up by the host value, not by the designation. Every
                // designation naming the same host shares one user, password and keyfile.
                String strUser = properties.getProperty(strHost + ".user");
                if (strUser == null || strUser.length() == 0) {
                    logger.warn("Host '" + strHost + "' has no user specified. " +
                        "Designation '" + strDesignation + "' " +
                        "will not be processed");
                    continue;
                } // no user for host
                String strPassword = properties.getProperty(strHost + ".password");
                if (strPassword == null || strPassword.length() == 0) {
                    logger.warn("Host '" + strHost + "' has no password specified. " +
                        "Designation '" + strDesignation + "' " +
                        "will not be processed");
                    continue;
                } // no password for host
                // Optional, and may be null. It is passed through to the SSH call as is.
                String strKeyFile = properties.getProperty(strHost + ".keyfile");

                // The temporary file is created before the retrieval is attempted, so it exists
                // even when the retrieval fails. An IOException here leaves the constructor and
                // stops processing of all remaining designations.
                String strLocalFile =
                    File.createTempFile(
                        "rrf",
                        ".tmp",
                        strLocalDir == null ? null : new File(strLocalDir)).
                            getCanonicalPath();
                // An entry is added whether or not the retrieval succeeded. This lets deleteFiles
                // remove every temporary file; getOk tells which entries hold real content.
                alFiles.add(
                    new FileInfo(
                        strDesignation,
                        strHost,
                        strDir,
                        strName,
                        strLocalFile,
                        retrieveFile(strHost, strUser, strPassword, strKeyFile, strDir,
                            strName, strLocalFile)));
            } // found file name
        } // enumeration over properties
    } // processProperties

    /**
     * Returns list of files processed
     * @return list of files
     */
    public List getFileList() {
        // This is a shallow copy. Callers can change the returned list without touching alFiles,
        // but the FileInfo objects are shared.
        return (ArrayList)alFiles.clone();
    } // getFileList

    /**
     * Opens a remote file and copies it to a local file
     * @param strHost host remote file is in
     * @param strUser userid of account on host remote file is in
     * @param strPassword password of account on host remote file is in
     * @param strKeyFile key file for the host, may be null
     * @param strDir directory on host remote file is in
     * @param strRemoteFile name of the remote file
     * @param strLocalFile name of local file to copy remote file to
     * @return true if succeeded
     */
    private boolean retrieveFile(
        String strHost,
        String strUser,
        String strPassword,
        String strKeyFile,
        String strDir,
        String strRemoteFile,
        String strLocalFile) {

        // For example, dir "pqr789" and name "abc123.txt" give "pqr789/abc123.txt". The path goes
        // into the remote command quoted as one word.
        String strRemotePathComplete = strDir + "/" + strRemoteFile;

        ExecuteThroughSSH exec = new ExecuteThroughSSH();
        ExecuteThroughSSH.Response response = null;
        try {
            // The file is fetched by running cat over SSH and reading its standard output as text.
            response = exec.executeCommand(
                strHost,
                strUser,
                strPassword,
                strKeyFile,
                "cat " + ExecuteThroughSSH.quote(strRemotePathComplete));
        } catch (IOException ex) {
            logger.error("Executing command '" +
                "cat " +
                strRemotePathComplete +
                "' on host '" +
                strHost +
                "' as user '" +
                strUser +
                "': " +
                ex.getMessage() +
                ". File will not be processed.");
            return false;
        } // catch

        BufferedReader brCatOut =
            new BufferedReader(new InputStreamReader(response.getStdOut()));
        BufferedReader brCatErr =
            new BufferedReader(new InputStreamReader(response.getStdErr()));

        String strCatOut = null;
        String strCatErr = null;
        try {
            // Only the first line of standard error is kept. Any line there makes the retrieval
            // count as failed, and that line becomes the logged reason.
            strCatErr = brCatErr.readLine();
        } catch (IOException ex) {
            logger.error("Reading standard error from command '" +
                "cat " +
                strRemotePathComplete +
                "' on host '" +
                strHost +
                "' as user '" +
                strUser +
                "': " +
                ex.getMessage() +
                ". File will not be processed.");
            return false;
        } // catch

        BufferedWriter bw = null;
        try {
            // FileWriter truncates the empty temporary file. The readers and the writer use the
            // platform default charset, so the copy is decoded and re-encoded text, not a byte
            // copy.
            bw = new BufferedWriter(new FileWriter(strLocalFile));
        } catch (IOException ex) {
            logger.error("Opening local file '" +
                strLocalFile +
                "' from output of command '" +
                "cat " +
                strRemotePathComplete +
                "' on host '" +
                strHost +
                "' as user '" +
                strUser +
                "' for clone '" +
                strRemoteFile +
                "': " +
                ex.getMessage() +
                ". File will not be processed.");
            return false;
        } // catch
        // An empty remote file produces no lines and so is treated as a failure, even if cat wrote
        // nothing to standard error.
        boolean bCatOutFound = false;
        try {
            // readLine strips "\n", "\r" or "\r\n", and newLine writes the platform separator
            // after every line. For example, remote "a\r\nb" becomes "a", separator, "b",
            // separator locally.
            while ((strCatOut = brCatOut.readLine()) != null) {
                bCatOutFound = true;
                try {
                    bw.write(strCatOut);
                    bw.newLine();
                } catch (IOException ex) {
                    logger.error("Writing local file '" +
                        strLocalFile +
                        "' from output of command '" +
                        "cat " +
                        strRemotePathComplete +
                        "' on host '" +
                        strHost +
                        "' as user '" +
                        strUser +
                        "' for clone '" +
                        strRemoteFile +
                        "': " +
                        ex.getMessage() +
                        ". File will not be processed.");
                    try {bw.close();} catch (IOException exClose) {}
                    return false;
                } // catch
            } // while data from catOut
        } catch (IOException ex) {
            logger.error("Reading standard out from command '" +
                "cat " +
                strRemotePathComplete +
                "' on host '" +
                strHost +
                "' as user '" +
                strUser +
                "': " +
                ex.getMessage() +
                ". File will not be processed.");
            return false;
        } // catch
        try {brCatOut.close();} catch (IOException ex) {
            logger.error("Closing standard out from command '" +
                "cat " +
                strRemotePathComplete +
                "' on host '" +
                strHost +
                "' as user '" +
                strUser +
                "': " +
                ex.getMessage() +
                ". File will not be processed.");
            return false;
        } // catch
        try {bw.close();} catch (IOException ex) {
            logger.error("Closing local file '" +
                strLocalFile +
                "' from command '" +
                "cat " +
                strRemotePathComplete +
                "' on host '" +
                strHost +
                "' as user '" +
                strUser +
                "': " +
                ex.getMessage() +
                ". File will not be processed.");
            return false;
        } // catch
        try {brCatErr.close();} catch (IOException ex) {
            logger.error("Closing standard err from command '" +
                "cat " +
                strRemotePathComplete +
                "' on host '" +
                strHost +
                "' as user '" +
                strUser +
                "': " +
                ex.getMessage() +
                ". File will not be processed.");
            return false;
        } // catch
        // Success needs both at least one line of output and no line on standard error.
        if (bCatOutFound && strCatErr == null) {
            return true;
        } // catOut true and no catErr
        // When the output was empty and standard error was silent, strCatErr is null and is logged
        // as "null".
        logger.error("Opening file " +
            strRemotePathComplete +
            " on host " +
            strHost +
            ": " +
            strCatErr +
            ". This file will not be processed.");
        return false;
    } // retrieveFile

    /**
     * Deletes all files that were copied to disk
     */
    public void deleteFiles() {
        // This deletes the local file of every entry, including failed retrievals. Entries stay in
        // alFiles, so getFileList still lists them afterward.
        for (int iCounter = 0; iCounter < alFiles.size(); iCounter++) {
            String strLocalFile = ((FileInfo)alFiles.get(iCounter)).getLocalFile();
            logger.info("Local file '" + strLocalFile + "' " +
                (new File(strLocalFile).delete() ? "" : "not") +
                " deleted.");
        } // for each local file
    } // deleteFiles

    /**
     * FileInfo is an inner class, so each instance holds a reference to its enclosing
     * RetrieveRemoteFiles, and creating one needs an enclosing instance. It has no setters; all
     * fields are fixed by the constructor.
     */
    public class FileInfo {
        /** The property designation parent of the properties related to this file */
        private String strDesignation = null;
        /** The host of the file */
        private String strHost = null;
        /** The directory of the file on the host */
        private String strDirectory = null;
        /** The name of the file on the host */
        private String strRemoteFile = null;
        /** The name of the file on the local disk */
        private String strLocalFile = null;
        /** Whether the remote file was successfully retrieved to disk */
        private boolean bOk;

        /**
         * Constructor
         * @param strDesignationArg The property designation parent of the properties related to this file
         * @param strHostArg The host of the file
         * @param strDirectoryArg The directory of the file on the host
         * @param strRemoteFileArg The name of the file on the host
         * @param strLocalFileArg The name of the file on the local disk
         * @param bOkArg Whether the remote file was successfully retrieved to disk
         */
        public FileInfo(
            String strDesignationArg,
            String strHostArg,
            String strDirectoryArg,
            String strRemoteFileArg,
            String strLocalFileArg,
            boolean bOkArg) {
                strDesignation= strDesignationArg;
                strHost = strHostArg;
                strDirectory = strDirectoryArg;
                strRemoteFile= strRemoteFileArg;
                strLocalFile= strLocalFileArg;
                bOk = bOkArg;
        } // constructor

        /**
         * Gets whether the remote file was successfully retrieved to disk
         * @return whether the remote file was successfully retrieved to disk
         */
        public boolean getOk() {
            return bOk;
        } // getOk

        /**
         * Gets the property designation parent of the properties related to this file
         * @return the property designation parent of the properties related to this file
         */
        public String getDesignation() {
            return strDesignation;
        } // getDesignation

        /**
         * Gets the host of the file
         * @return the host of the file
         */
        public String getHost() {
            return strHost;
        } // getHost

        /**
         * Gets the directory of the file on the host
         * @return the directory of the file on the host
         */
        public String getDirectory() {
            return strDirectory;
        } // getDirectory

        /**
         * Gets the name of the file on the host
         * @return the name of the file on the host
         */
        public String getRemoteFile() {
            return strRemoteFile;
        } // getRemoteFile

        /**
         * Gets the name of the file on the local disk
         * @return the name of the file on the local disk
         */
        public String getLocalFile() {
            return strLocalFile;
        } // getLocalFile

        /**
         * Returns file information in string format
         * @return file information in string format
         */
        @Override
        public String toString() {
            return "Designation='" + getDesignation() +
                "', Host='" + getHost() +
                "', Remote dir='" + getDirectory() +
                "', Remote file='" + getRemoteFile() +
                "', Local file='" + getLocalFile() +
                "', File retrieved?=" + getOk();
        } // toString
    } // FileInfo
}

/*
 * Checks that expected processes are running on remote servers listed in a JSON configuration file
 * named by -c. main parses the file into a list of connections and a map from process type to
 * expected process names. For each connection whose process flag is on, it runs a script over an
 * SSH shell and treats the trimmed, non-empty stdout lines as the running processes. It then
 * reports which expected names for that connection's type are missing. Any configuration,
 * connection or stream error exits with 1, a missing process on any server exits with 2, and
 * otherwise the exit code is 0.
 */
package com.ixlero.util.main;

import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.ixlero.util.exception.PpsException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minidev.json.JSONObject;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * All work happens in the static main method and the two JSON helpers; the class keeps no
 * per-instance state.
 */
public class CheckWindows {
    private static final Logger logger = Logger.getLogger(CheckWindows.class);
    
    public static void main(String [] args) {
        SimpleLog4jConfig.doIt(Level.INFO);
        
        //
        // process command line
        //
        
        String configFile = null;
        
        GetOpt go = new GetOpt(args, "?c:");
        int ch = -1;
        // Running with no arguments at all forces the usage text even before option parsing.
        boolean bUsagePrint = (args.length == 0);
        while
        ((ch = go.getopt()) != -1) {
            if ((char) ch == '?') {
                bUsagePrint = true;
            } else if ((char) ch == 'c') {
                // The text that optArgGet returns for -c is the configuration path; it is the only
                // option that sets a value.
                configFile = go.optArgGet();
            }
        }
        
        //
        // process configuration JSON file
        //
        
        String jsonFormatDesc = ""
            + "{connections: [ {\"server\": \"<server1>\", \"user\":\"<user1>\",\"password\":\"<password1>\", \"type\": \"<proc type>\":\"<true or false>\" }, ...],\n"
            + "processTypes: { [ \"type\": \"<type>\", \"processes\": [\"processA1\", ... \"processAN\"], ...]} }\n";
        String usage = "Usage: java [-dlog4j.configuration=<log4j config url>] gov.ed.fsa.ita.CheckWindows"
            + "-c<config file>\n"
            + "\t-p <process list file, one process name per line>\n"
            + "\n"
            + "\tThis program connects to a windows server and checks a list of running processes against the list supplied\n"
            + "\tby the file specified by the -p option. The config file is a JSON file in the format:\n"
            + "\t\t" + jsonFormatDesc + "\n";
        
        // A missing -c is treated like a usage request: usage is logged as a warning and the exit
        // code is 1, the same code used for errors.
        if (bUsagePrint || (configFile == null)) {
            logger.warn(usage);
            System.exit(1);
        }

        BufferedReader inConfig = null;
        try {
            inConfig = new BufferedReader(new FileReader(configFile));
        }
        catch (FileNotFoundException ex) {
            logger.error("Configuration file " + configFile + " not found");
            System.exit(1);
        }
        StringBuilder configJsonStringBuilder = new StringBuilder();
        try {
            String line;
            // Lines are appended with no separator, so newlines in the file are dropped; JSON
            // needs none between tokens.
            while ((line = inConfig.readLine()) != null) {
                configJsonStringBuilder.append(line);
            }
        }
        catch (IOException ex) {
            logger.error("Opening configuration file " + configFile + ": " + ex);
            System.exit(1);
            // Java's definite-assignment analysis does not know that System.exit never returns, so
            // this return keeps the variable read below definitely assigned.
            return;
        }
        String configJsonString = configJsonStringBuilder.toString();

        List<Object> connectionsConfig;
        try {
            // $.connections must be an array; a missing key or unparsable JSON comes back as a
            // PpsException whose message includes the whole JSON text.
            connectionsConfig = getJsonValues(configJsonString, "$.connections");
        }
        catch (PpsException ex) {
            logger.error(ex.getMessage());
            System.exit(1);
            return;
        }
        List<ConnectionHolder> connections = new ArrayList<ConnectionHolder>();
        for (Object connectionObject : connectionsConfig) {
            // Every array element must be a JSON object; a bare string or number in the array ends
            // the run with exit code 1.
            if (! (connectionObject instanceof JSONObject)) {
                logger.error("Json: " + configJsonString + ", filter: $.connections, expected List<JSONObject>"
                    + ", found " + connectionObject.getClass().getName());
                System.exit(1);
                return;
            }
            // The element is turned back into JSON text so each field can be read on its own by
            // path with the same helpers.
            String connectionConfig = ((JSONObject) connectionObject).toJSONString();
            
            //
            // process: optional, default true; json-path reports a missing key as
            // InvalidPathException
            //
            boolean processFlag;
            try {
                processFlag = JsonPath.read(connectionConfig, "$.process");
            } catch (InvalidPathException ex) {
                 processFlag = true;
            }
            
            //
            // server: required
            //
            String server;
            try {
                // server, user, password and type are each required; the first one missing ends
                // the run, so later connections are not examined.
                server = getJsonValue(connectionConfig, "$.server");
            }
            catch (PpsException ex) {
                logger.error("Server is required for each connection");
                System.exit(1);
                return;
            }
            
            //
            // user: required
            //
            String user;
            try {
                user = getJsonValue(connectionConfig, "$.user");
            }
            catch (PpsException ex) {
                logger.error("User is required for each connection");
                System.exit(1);
                return;
            }

            //
            // password: required
            //
            String password;
            try {
                password = getJsonValue(connectionConfig, "$.password");
            }
            catch (PpsException ex) {
                logger.error("Password is required for each connection");
                System.exit(1);
                return;
            }
            
            //
            // type: required
            //
            String type;
            try {
                type = getJsonValue(connectionConfig, "$.type");
            }
            catch (PpsException ex) {
                logger.error("Type is required for each connection");
                System.exit(1);
                return;
            }
            
            //
            // If we've reached this point, then we have a valid connection.
            //
            connections.add(new ConnectionHolder(server, user, password, type, processFlag));
        }
        
        //
        // Get the expected processes for each type.
        //
        List<Object> processTypesConfig;
        try {
            // $.processTypes must be an array of objects, each with a type string and a processes
            // array of strings.
            processTypesConfig = getJsonValues(configJsonString, "$.processTypes");
        }
        catch (PpsException ex) {
            logger.error(ex.getMessage());
            System.exit(1);
            return;
        }
        Map<String, Set<String>> expectedProcs = new TreeMap<String, Set<String>>();
        for (Object processTypeObject : processTypesConfig) {
            if (! (processTypeObject instanceof JSONObject)) {
                logger.error("Json: " + configJsonString + ", filter: $.processTypes, expected List<JSONObject>"
                    + ", found " + processTypeObject.getClass().getName());
                System.exit(1);
                return;
            }
            String processTypeConfig = ((JSONObject) processTypeObject).toJSONString();
            
            //
            // type: required
            //
            String type;
            try {
                type = getJsonValue(processTypeConfig, "$.type");
            }
            catch (PpsException ex) {
                logger.error("Type is required for each processType");
                System.exit(1);
                return;
            }
            
            //
            // processes: required
            //
            List<Object> processesList;
            try {
                // An empty processes array passes this check and yields an empty set, which any
                // connection of that type then satisfies.
                processesList = getJsonValues(processTypeConfig, "$.processes");
            }
            catch (PpsException ex) {
                logger.error("At least one process is required for each processType");
                System.exit(1);
                return;
            }
            // A TreeSet drops duplicate names and keeps them sorted, so missing processes are
            // later reported in alphabetical order.
            Set<String> processes = new TreeSet<String>();
            for (Object processesListObject : processesList) {
                if (! (processesListObject instanceof String)) {
                    logger.error("Json: " + processTypeConfig + ", filter: $.processes, expected String for each object in list"
                        + ", found " + processesListObject.getClass().getName());
                    System.exit(1);
                    return;
                }
                processes.add((String) processesListObject);
            }
            // Entries are keyed by type, so a later processTypes entry with the same type replaces
            // the earlier set rather than merging with it.
            expectedProcs.put(type, processes);
        }
        
        // Cleared by any server with a missing process and never set back, so one failing server
        // decides exit code 2 for the whole run.
        boolean allExpectedProcessesFound = true;
        
        for (ConnectionHolder cred : connections) {
            // Check process flag
            if (! cred.isProcess()) {
                logger.info("Process flag is off for connection " + cred.getUser() + "@" + cred.getServer() + ", not processed");
                continue;
            }
            
            // The script path is built from the connection's user name; the trailing newline
            // submits the command to the shell.
            final String getServiceCommand = "/cygdrive/c/Users/" + cred.getUser() + "/scripts/checksystem.bat\n";
            
            ExecuteThroughSSH ets = new ExecuteThroughSSH();
            ExecuteThroughSSH.Response etsResponse = null;
            
            logger.info("Attempting to connect to " + cred.getUser() + "@" + cred.getServer() + "...");
            
            try {
                // The returned Response supplies the stdout and stderr streams that are read
                // below.
                etsResponse = ets.startShell(cred.getServer(), cred.getUser(), cred.getPassword(), null, null, getServiceCommand);
            }
            catch (IOException ex) {
                logger.error("Connecting to  " + cred.getUser() + "@" + cred.getServer() + ": " + ex);
                System.exit(1);
            }
            try {
                ets.shellCommand("\n");
            }
            catch (IOException ex) {
                logger.error("Blank line after  " + cred.getUser() + "@" + cred.getServer() + " command " + getServiceCommand + " : " + ex);
                System.exit(1);
            }

            InputStream stdOut = etsResponse.getStdOut();
            InputStream stdErr = etsResponse.getStdErr();
            
            //
            // Check for error.
            //
            try {
                // available counts only bytes already buffered, so stderr output that has arrived
                // by this point aborts the whole run with exit code 1 and leaves any later servers
                // unchecked.
                if (stdErr.available() != 0) {
                    int c;
                    StringBuilder stdErrString = new StringBuilder();
                    while((c = stdErr.read()) != -1)
                        stdErrString.append((char) c);
                    logger.error("On  " + cred.getUser() + "@" + cred.getServer() + 
                        ", executing command '" + getServiceCommand + "', stderr: " + stdErrString);
                    System.exit(1);
                }
            }
            catch (IOException ex) {
                    logger.error("On  " + cred.getUser() + "@" + cred.getServer() + 
                        ", executing command '" + getServiceCommand + "', getting stderr: " + ex);
                    System.exit(1);
            }

            //
            // Obtain response.
            //
            int c;
            StringBuilder stdOutString = new StringBuilder();
            try {
                // If no stdout bytes are buffered yet, the run is treated as an error; otherwise
                // the stream is read until it ends.
                if (stdOut.available() == 0) {
                    logger.error("On  " + cred.getUser() + "@" + cred.getServer() + 
                        ", executing command '" + getServiceCommand + "', nothing available on stdout");
                    System.exit(1);
                }
                // Each byte is cast straight to a char, so byte values map one to one onto
                // characters 0 to 255 with no charset decoding.
                while((c = stdOut.read()) != -1)
                    stdOutString.append((char) c);
            }
            catch (IOException ex) {
                logger.error("On  " + cred.getUser() + "@" + cred.getServer() + 
                    ", executing command '" + getServiceCommand + "', getting stdout: " + ex);
                System.exit(1);
            }

            //
            // Collect the non-empty, trimmed lines of the response as running processes.
            //
            
            Set<String> runningprocesses = new TreeSet<String>();
            
            BufferedReader stdOutReader = new BufferedReader(new StringReader(stdOutString.toString()));
            try {
                // Lines are matched against the expected names after trimming only, so the match
                // is exact and case-sensitive, and blank lines are ignored.
                for (String stdOutLine; (stdOutLine = stdOutReader.readLine()) != null;) {
                    String stdOutLineTrimmed = stdOutLine.trim();
                    logger.debug("StdOut: " + stdOutLine);
                    if (! stdOutLineTrimmed.isEmpty()) {
                        runningprocesses.add(stdOutLineTrimmed);
                    }
                }
            }
            catch (IOException ex) {
                logger.error("Unexpected, on  " + cred.getUser() + "@" + cred.getServer() + 
                    ", executing command '" + getServiceCommand + "' on read of stdout string" + ex);
                System.exit(1);
            }
            // The connection's type must name a processTypes entry; an unknown type exits with 1.
            Set<String> procs = expectedProcs.get(cred.getServerType());
            if (procs == null) {
                logger.error("Process group " + cred.getServerType() + " does not exist");
                System.exit(1);
            }
            // The expected set is copied before removeAll so the shared set in expectedProcs stays
            // intact for other connections of the same type. Expected {A, B, C} with running {A,
            // C, X} leaves {B}, which is reported as missing.
            Set<String> procsHolder = new TreeSet<String>();
            procsHolder.addAll(procs);
            procsHolder.removeAll(runningprocesses);
            if (procsHolder.isEmpty()) {
                logger.info("Server " + cred.getServer() + " all expected processes found");
            }
            else {
                allExpectedProcessesFound = false;
                StringBuilder message = new StringBuilder("On server " + cred.getServer() + " the following expected processes were not running: ");
                Iterator<String> it = procsHolder.iterator();
                while (it.hasNext()) {
                    // A comma separator is added only when another name follows, so the list has
                    // no trailing separator.
                    message.append(it.next()).append((it.hasNext() ? ", " : ""));
                }
                logger.warn(message);
            }
        }
        logger.info("done");
        
        //
        // use exit code to indicate if all expected processes were found
        // 1 indicates an error condition
        // 2 indicates some expected processes were not found
        // 0 indicates all expected processes were found
        // 
        
        System.exit(allExpectedProcessesFound ? 0 : 2);
    }
    
    /**
     * InvalidJsonException and InvalidPathException (a missing key) are wrapped in PpsException.
     * A non-string value at the path fails the implicit String cast with ClassCastException.
     */
    private static String getJsonValue(String jsonString, String jsonPath) throws PpsException {
        String value;
        try {
            value = JsonPath.read(jsonString, jsonPath);
        } catch (InvalidJsonException | InvalidPathException ex) {
            throw new PpsException("Json: " + jsonString + ": " + ex, ex);
        }
        return value;
    }
    
    /**
     * Wraps errors the same way as getJsonValue; the value at the path is assigned to a List, so a
     * path that resolves to a non-array value fails that implicit cast with ClassCastException.
     */
    private static List<Object> getJsonValues(String jsonString, String jsonPath) throws PpsException {
        List<Object> value;
        try {
            value = JsonPath.read(jsonString, jsonPath);
        } catch (InvalidJsonException | InvalidPathException ex) {
            throw new PpsException("Json: " + jsonString + ": " + ex, ex);
        }
        return value;
    }
        
    /**
     * Holds one validated connections entry; there are no setters, and serverType is the key
     * looked up in the expected-process map.
     */
    private static class ConnectionHolder {
        private String server;
        private String user;
        private String password;
        String serverType;
        private boolean process;
        
        public ConnectionHolder(String server, String user, String password, String serverType, boolean process) {
            this.server = server;
            this.user = user;
            this.password = password;
            this.serverType = serverType;
            this.process = process;
        }

        public String getServer() {
            return server;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }
        
        public boolean isProcess() {
            return process;
        }
        
        public String getServerType() {
            return serverType;
        }
    }
}

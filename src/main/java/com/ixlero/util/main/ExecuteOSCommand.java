package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ExecuteOSCommand {


    /**
     * Set up by the constructors and left empty: each exec call collects its output in lists of
     * its own.
     */
    protected List listStdOut = null;
    protected List listStdErr = null;

    public ExecuteOSCommand() {
        this(10);
    }

    public ExecuteOSCommand(int iListInitialCapacityArg) {
        this(iListInitialCapacityArg, iListInitialCapacityArg);
    }

    public ExecuteOSCommand(int iListInitialCapacityStdOut, int iListInitialCapacityStdErr) {
        listStdOut = new ArrayList(iListInitialCapacityStdOut);
        listStdErr = new ArrayList(iListInitialCapacityStdErr);
    }

    public CommandResult exec(String strCommand) throws Exception {
        // Fresh lists per call, as in exec(String[]), keep each result limited to the output of
        // this run.
        List listStdOutCurrent = new ArrayList();
        List listStdErrCurrent = new ArrayList();
        Process process = null;

        // execute the command, trap errors
        try {
            // Runtime.exec(String) splits the command on whitespace, so this overload cannot pass
            // an argument that contains spaces.
            process = Runtime.getRuntime().exec(strCommand);
        }
        catch (IOException ex) {
            throw new Exception("IOException on command '" + strCommand + "': " + ex.getMessage(), ex);
        }
        // create the pump threads for stdout and stderr
        StreamPumper stdoutPumper = new StreamPumper(process.getInputStream(),listStdOutCurrent);
        // Both streams are drained on their own threads before waitFor, since a child that fills
        // an unread pipe buffer blocks and waitFor would then never return.
        StreamPumper stderrPumper = new StreamPumper(process.getErrorStream(),listStdErrCurrent);

        // start the threads
        stdoutPumper.start();
        stderrPumper.start();

        // wait for the process to finish
        process.waitFor();

        // wait for the pump threads to finish
        stdoutPumper.join();
        // Process exit does not mean all output has been read; joining makes the lists complete
        // before they are returned.
        stderrPumper.join();

        // destroy the process
        process.destroy();

        // exitValue is valid here because waitFor above has already seen the process end.
        return new CommandResult(listStdOutCurrent, listStdErrCurrent, process.exitValue());

    }

    public CommandResult exec(List listCommand) throws Exception {
        // An empty list yields a one-element array holding null.
        return exec((String[])listCommand.toArray(new String[1]));
    }

    public CommandResult exec(String[] straCommand) throws Exception {

        // Fresh lists per call keep each result limited to the output of this run.
        List listStdOutCurrent = new ArrayList();
        List listStdErrCurrent = new ArrayList();

        Process process = null;

        // execute the command, trap errors
        try {
            process = Runtime.getRuntime().exec(straCommand);
        }
        catch (IOException ex) {
            throw new Exception("IOException on command '" + String.join(" ", straCommand) + "': " + ex.getMessage(), ex);
        }
        // create the pump threads for stdout and stderr
        StreamPumper stdoutPumper = new StreamPumper(process.getInputStream(),listStdOutCurrent);
        StreamPumper stderrPumper = new StreamPumper(process.getErrorStream(),listStdErrCurrent);

        // start the threads
        stdoutPumper.start();
        stderrPumper.start();

        // wait for the process to finish
        process.waitFor();

        // wait for the pump threads to finish
        stdoutPumper.join();
        stderrPumper.join();

        // destroy the process
        process.destroy();

        return new CommandResult(listStdOutCurrent, listStdErrCurrent, process.exitValue());


    }



    /**
     * Inner class, so creating one needs an ExecuteOSCommand instance; the getters return the
     * lists themselves, not copies.
     */
    public class CommandResult {

        private List listStdOutCurrent = new ArrayList();
        private List listStdErrCurrent = new ArrayList();
        private int iExitValue = 0;

        public CommandResult(List listStdOutArg, List listStdErrArg,int iExitValueArg) {
            this.listStdOutCurrent = listStdOutArg;
            this.listStdErrCurrent = listStdErrArg;
            this.iExitValue = iExitValueArg;
        }


        public List getStdOut() {
            return listStdOutCurrent;
        }

        public List getStdErr() {
            return listStdErrCurrent;
        }

        public int getExitValue() {
            return iExitValue;
        }
    }


    /**
     * StreamPumper is a small class that pumps a stream (in a thread)
     * from the process's out/error stream into a list of lines.
     */
    public static class StreamPumper extends Thread {

        // attributes

        private BufferedReader br = null;
        /**
         * Milliseconds paused after each line, so 1000 lines take at least 5 seconds to pump.
         */
        private final int SLEEP_TIME = 5;
        private List listHolder = null;

        // construction

        public StreamPumper(InputStream is,List listHolderArg) {
            // Decodes with the platform default charset.
            br = new BufferedReader(new InputStreamReader(is));
            this.listHolder = listHolderArg;
        }



        // implementation of the Runnable interface

        @Override
        public void run() {

            // pump out the stream,
            // we stop once the stream has returned null as the
            // end of the stream
            String strLine = null;
            try {
                // An IOException ends pumping quietly, and lines read before it stay in the list.
                while ((strLine = br.readLine()) != null) {
                    // add to the respective list
                    listHolder.add(strLine);
                    // short pause between lines
                    try {
                        // An interrupt only cuts this pause short, and pumping continues.
                        sleep(SLEEP_TIME);
                    }
                    catch (InterruptedException ignore) {
                    }
                }
            }
            catch (IOException ignore) {
            }
            try {
                br.close();
            }
            catch (IOException ignore) {
            }
        }
    }


    public static void main(String[] args) {
        ExecuteOSCommand e = new ExecuteOSCommand();

        try {

            CommandResult cr = e.exec("java aaabb");
            System.out.println("-----------------------stdout----------------------------");
            for (int iCounter=0;iCounter<cr.getStdOut().size();iCounter++) {
                System.out.println(cr.getStdOut().get(iCounter));
            }
            System.out.println("-----------------------stderr----------------------------");
            for (int iCounter=0;iCounter<cr.getStdErr().size();iCounter++) {
                System.out.println(cr.getStdErr().get(iCounter));
            }

            System.out.println("Exit value: " + cr.getExitValue());
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
    }

}

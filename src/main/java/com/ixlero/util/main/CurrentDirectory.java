/*
 * Returns the process's current working directory by running /usr/bin/pwd, and only on HP-UX; main
 * prints the result, or the exception's class name and message.
 */
package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CurrentDirectory {
    static {
        JarInfo.logOnce();
    }
    
    public static String get() throws Exception {
        final String strOS = System.getProperty("os.name");
        // The os.name property must equal the text exactly; any other system is rejected before a
        // process is started.
        if (! strOS.equals("HP-UX"))
            throw new UnsupportedOperationException("This method is only supported on HP-UX. Current operating system is '"
                + strOS + "'");
        
        final String strCommandPwd = "/usr/bin/pwd";
        Process pPwdProcess = Runtime.getRuntime().exec(strCommandPwd);
        // Waiting for the process to end comes first because exitValue throws while the process is
        // still running.
        pPwdProcess.waitFor();
        if (pPwdProcess.exitValue() != 0) {
            BufferedReader brPwdProcessError = new BufferedReader(new InputStreamReader(pPwdProcess.getErrorStream()));
            // Only the first stderr line goes into the exception message.
            String strPwdProcError  = brPwdProcessError.readLine();
            throw new Exception("Command '" + strCommandPwd + "' failed: " + strPwdProcError);
        }
        BufferedReader brPwdProcessOutput = new BufferedReader(new InputStreamReader(pPwdProcess.getInputStream()));
        // The first stdout line is the result; it is null if pwd printed nothing.
        String strPwd = brPwdProcessOutput.readLine();
        return strPwd;
    }
    
    public static void main(String[] args) {
        try {
            System.out.println(get());
        }
        catch (Exception ex) {
            System.err.println(ex.getClass().getName() + ": " + ex.getMessage());
        }
    }
}

/*
 * Command-line tool that sends one HTTP PUT with a plain-text body and logs the reply. main reads
 * the options with GetOpt, installs MyAuthenticator as the JVM-wide default so the JDK can answer
 * a server's login challenge, and then opens the connection. It sets the headers and method,
 * writes and closes the body, and logs the response code and message. Each step that fails logs
 * its error and returns from main, so later steps never run.
 */
package com.ixlero.util.main;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * <p>Title: SendHttpPut</p>
 *
 */

public class SendHttpPut {
    private static Logger logger = Logger.getLogger(SendHttpPut.class);

    public static void main(String[] args) {
        SimpleLog4jConfig.doIt();
        String urlString = null;
        String content = null;
        String userName = null;
        String password = null;
        // Each of c, u, n and p takes its value from optArgGet; a repeated option keeps its last
        // value, and a letter matched by no branch is skipped.
        GetOpt go = new GetOpt(args, "?c:u:n:p:");
        int ch = -1;
        // With no arguments at all the usage text is printed even though the loop finds nothing.
        boolean bUsagePrint = args.length == 0;
        while ((ch = go.getopt()) != -1) {
            if ((char)ch == '?') {
                bUsagePrint = true;
                continue;
            }
            if ((char)ch == 'c') {
                content = go.optArgGet();
                continue;
            }
            if ((char)ch == 'n') {
                userName = go.optArgGet();
                continue;
            }
            if ((char)ch == 'p') {
                password = go.optArgGet();
                continue;
            }
            if ((char)ch == 'u') {
                urlString = go.optArgGet();
                continue;
            }

        }
        String strUsage =
            "Usage: java [-dlog4j.configuration=<log4j config url>] " +
            "gov.ed.fsa.ita.util.SendHttpPut\n" +
            "-c<content to put> -u<url> -n<user name> -p<password>\n\n" +
            "Sends an HTTP put\n";
        // Only the content and the URL are required; the user name and password may stay null.
        if (bUsagePrint || content == null || urlString == null) {
            logger.info(strUsage);
            return;
        }
        // The password is shown as asterisks, while the content is logged in full.
        logger.info("Sending HTTP put to url " +
            urlString +
            ", name " +
            userName +
            ", password " +
            (password == null ? null : "********") +
            ", content: " +
            content);
        // The default authenticator is process-wide and is set before the connection is opened, so
        // it is in place for any challenge during the request.
        Authenticator.setDefault(new MyAuthenticator(userName, password));
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException ex) {
            logger.error("Creating url object: " + ex);
            return;
        }
        HttpURLConnection httpCon = null;
        try {
            httpCon = (HttpURLConnection)url.openConnection();
        } catch (IOException ex) {
            logger.error("Opening url connection: " + ex);
            return;
        }
        // Headers, output mode and method must all be set before getOutputStream, which connects
        // the request.
        httpCon.setRequestProperty("content-Type", "text/plain");
        httpCon.setRequestProperty("content-Length", String.valueOf(content.length()));
        httpCon.setDoOutput(true);
        try {
            httpCon.setRequestMethod("PUT");
        } catch (ProtocolException ex) {
            logger.error("Setting PUT request method: " + ex);
            return;
        }
        OutputStreamWriter out = null;
        try {
            // The writer encodes the content with the platform default charset.
            out = new OutputStreamWriter(httpCon.getOutputStream());
        } catch (IOException ex) {
            logger.error("Getting output stream: " + ex);
            return;
        }
        try {
            out.write(content);
        } catch (IOException ex) {
            logger.error("Writing content to output stream: " + ex);
            return;
        }
        try {
            // Closing flushes the buffered characters into the request body.
            out.close();
        } catch (IOException ex) {
            logger.error("Closing output stream: " + ex);
            return;
        }
        try {
            // getResponseCode completes the request and reads the status line.
            logger.info("Response code from put: " + httpCon.getResponseCode());
        } catch (IOException ex) {
            logger.error("Getting response code: " + ex);
            return;
        }
        try {
            logger.info("Response message from put: " + httpCon.getResponseMessage());
        } catch (IOException ex) {
            logger.error("Getting response message: " + ex);
            return;
        }
        logger.info("Http put successful");
    } // main

    private static class MyAuthenticator extends Authenticator {
        private String userName = null;
        private String password = null;
        public MyAuthenticator(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
        /**
         * The JDK calls this when a server asks for credentials, and it gets the same name and
         * password on each call.
         */
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // Without -p the password is empty.
            return new PasswordAuthentication(userName, password == null ? new char[0] : password.toCharArray());
        }
    }

}

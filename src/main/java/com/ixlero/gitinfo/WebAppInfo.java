package com.ixlero.gitinfo;

import com.ixlero.util.main.SimpleLog4jConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Web application commit information. It is read from a Manifest section named "Git". The attributes are:
 * <ul>
 * <li>Git-Repository - The host and directory that has {@code .git} in it.
 * <li>Git-Commit-SHA1 - The commit SHA 1
 * <li>Git-Tag-n - Labelled commit information; there may be multiple instances of this attribute, keys of the form Git-Tag-1, Git-Tag-2 etc. If there are no
 * tags then this attribute won't be included. If there is one tag then it's Git-Tag-1.
 * </ul>
 */
@WebServlet(name = "GitVersionInfo", description = "Displays Git commit information", displayName = "GitVersionInfo", urlPatterns = "/vinfo", loadOnStartup = 1, asyncSupported = true)
public class WebAppInfo extends HttpServlet {

    /**
     * Serial number
     */
    private static final long serialVersionUID = 2759306772357888624L;

    /**
     * Set to false after the first log operation.
     */
    private static boolean logOnceFirstTime = true;

    /**
     * Set up in the {@code init} method
     */
    private ServletContext servletContext;

    /**
     * Build the text describing the Git repository information for this project.
     * 
     * @return This will not return a {@code null}. This may return an error message, if it can't load the information from the manifest.
     */
    public String getLogMessage() {
        // Reads the deployed manifest first and falls back to the live Git repository. Failures in
        // the fallback come back as message text rather than exceptions.
        GitInfo gitInfo;
        // The archive name is the last part of the deployed root path, for example
        // ".../webapps/app/" gives "app". If getRealPath returns null, the File constructor
        // throws, which sends control to the fallback.
        try {
            // Read the information from the manifest of the deployed archive.
            gitInfo = new GitInfo(new File(servletContext.getRealPath("/")).getName());
        } catch (Exception ex) // If that fails then try to find the file
        {
            /*
             * Check the URL to see how we can get to it. There are few possible locations 1) Running in a development environment, and 2) running in a web app
             * environment. For development the manifest file can be relied upon, in latter only the class files can be relied upon.
             */
            String manifestLocation = "/META-INF/MANIFEST.MF";

            // The location is a Java resource path. So resources starting with "/" are in the Servlet root.
            // Without a servlet context (run from main) the class file's own location is used.
            final URL url;
            try {
                url = servletContext == null ? WebAppInfo.class.getResource("WebAppInfo.class") : servletContext.getResource(manifestLocation);
            } catch (MalformedURLException malformedUrlEx) {
                throw new RuntimeException("Malformed URL " + manifestLocation + ": " + malformedUrlEx.getMessage());
            }

            if (url == null) {
                return "Error: " + manifestLocation + " not found";
            }
            // Only plain files and the "wsjar" protocol can be turned into a local directory
            // below.
            if (!"file".equalsIgnoreCase(url.getProtocol()) && !"wsjar".equalsIgnoreCase(url.getProtocol())) {
                return "Error: Class is not run from archive file or the file system, url is " + url.toString() + " protocol is " + url.getProtocol() + ", path is " + url.getPath();
            }

            // Strip a leading "file:" from the path
            String urlPath = url.getPath().startsWith("file:") ? url.getPath().substring("file:".length()) : url.getPath();

            // Now get the actual information
            File currentDir = new File(urlPath);

            Class<?> gitInfoGenerateClass;
            try {
                // GitInfoGenerate is looked up by name, so this class has no direct link to it or
                // to JGit. A missing class comes back as text.
                gitInfoGenerateClass = Class.forName("com.ixlero.gitinfo.GitInfoGenerate");
            } catch (ClassNotFoundException classNotFoundEx) {
                return classNotFoundEx.toString();
            }

            Constructor<?> gitInfoGenerateConstructor;
            try {
                gitInfoGenerateConstructor = gitInfoGenerateClass.getConstructor(File.class);
            } catch (SecurityException securityEx) {
                return securityEx.toString();
            } catch (NoSuchMethodException noSuchMethodEx) {
                return noSuchMethodEx.toString();
            }

            try {
                // GitInfoGenerate walks up from the manifest's directory until it finds a .git
                // entry.
                gitInfo = (GitInfo) gitInfoGenerateConstructor.newInstance(currentDir);
            } catch (IllegalArgumentException illegalArgumentEx) {
                return illegalArgumentEx.toString();
            } catch (InstantiationException instantiationEx) {
                return instantiationEx.toString();
            } catch (IllegalAccessException illegalAccessEx) {
                return illegalAccessEx.toString();
            } catch (InvocationTargetException invocationEx) {
                // The wrapper's own text says little, so the constructor's real exception is
                // appended.
                return invocationEx.toString() + (invocationEx.getCause() == null ? "" : ", caused by: " + invocationEx.getCause().toString());
            }
        }
        StringBuilder message = new StringBuilder();

        message.append(appendMessage("Contents: ", gitInfo.getArchiveContents()));
        message.append(appendMessage("Git Repository Location:", gitInfo.getGitRepoLocation()));
        if (gitInfo.getBuildDate() != null) {
            message.append(appendMessage("Build Date: ", GitInfo.dateFormat.format(gitInfo.getBuildDate())));
        }
        message.append(appendMessage("Built By:", gitInfo.getBuiltBy()));

        message.append(appendMessage("Git Commit SHA1: ", gitInfo.getCommitSha1()));

        message.append(appendMessage("Git Commit Date: ", GitInfo.dateFormat.format(gitInfo.getCommitDate())));

        // Build it as a comma separated string
        StringBuilder branchesText = new StringBuilder();
        for (String branch : gitInfo.getBranches()) {
            if (branchesText.length() > 0) {
                branchesText.append(", ");
            }
            branchesText.append(branch);
        }
        message.append(appendMessage("Git Branches: ", branchesText.toString()));

        int tagCounter = 0;
        for (GitInfo.TagInfo tag : gitInfo.getTags()) {
            message.append(appendMessage("Git Tag " + (++tagCounter) + ": ", tag.getTagName() + " - " + tag.getTagFullMessage()));
        }

        return message.toString();
    }

    private static String appendMessage(String key, String value) {
        // Null or blank values give an empty string, so the line is left out entirely. Each kept
        // line is "key: value" (the keys end with the colon) and ends with the platform line
        // separator.
        return value == null || value.trim().isEmpty() ? "" : key.trim() + " " + value + System.getProperty("line.separator");
    }

    public void log() {
        Log4jOrStdOut.info(getLogMessage());
    }

    /**
     * Can be used in method like {@code doGet} to insure we only log once. This is a static, meaning it's once per class inheritance tree.
     */
    public void logOnce() {
        // The flag is static, so only the first call from any instance logs.
        if (logOnceFirstTime) {
            log();
            logOnceFirstTime = false;
        }
    }

    /**
     * Execute the web info.
     * 
     * @param args
     */
    public static void main(String[] args) {
        new WebAppInfo().log();
    }

    /**
     * The application logger class. Uses log4j when it is available and configured, otherwise standard output.
     */
    private static class Log4jOrStdOut {
        /**
         * Important - this class must be set here to work in the static {@link Log4jOrStdOut#info} method.
         */
        private static Class<WebAppInfo> classThis = WebAppInfo.class;

        /**
         * Checked on every call, so a missing Log4J jar falls back to standard output instead of
         * failing.
         */
        private static boolean isLog4jInClassPath() {
            try {
                // Make sure that the Log4J classes are on the classpath before setting to use Log4J.
                Class.forName("org.apache.log4j.Logger");
                return true;
            } catch (ClassNotFoundException ex) {
                return false;
            }
        }

        public static void info(Object object) {
            // Log4J is used only when its classes load and SimpleLog4jConfig.isConfigExists() is
            // true. Otherwise output goes to standard output.
            if (isLog4jInClassPath() && SimpleLog4jConfig.isConfigExists()) {
                Logger.getLogger(classThis).info(object);
            } else {
                System.out.println(object);
            }
        }

        @SuppressWarnings("unused")
        public static void warn(Object object) {
            if (isLog4jInClassPath() && SimpleLog4jConfig.isConfigExists()) {
                Logger.getLogger(classThis).warn(object);
            } else {
                System.out.println(object);
            }
        }

        @SuppressWarnings("unused")
        public static void fatal(Object object) {
            if (isLog4jInClassPath() && SimpleLog4jConfig.isConfigExists()) {
                Logger.getLogger(classThis).fatal(object);
            } else {
                System.out.println(object);
            }
        }
    }

    /**
     * System property; if it is {@code true} then the information is not printed when the servlet is initialized.
     */
    public static final String DISABLE_INIT_PROPERTY = "com.ixlero.gitinfo.disable.init";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Taken from each request, replacing the context stored by init.
        servletContext = req.getServletContext();
        PrintWriter out = resp.getWriter();
        out.write(getLogMessage());
    }

    @Override
    public void init() throws ServletException {
        servletContext = getServletContext();

        // Boolean.parseBoolean treats a missing property as false. Printing is therefore on unless
        // the property is "true", in any letter case.
        if (!Boolean.parseBoolean(System.getProperty(DISABLE_INIT_PROPERTY))) {
            // Writes straight to standard output and does not go through Log4jOrStdOut.
            System.out.println(getLogMessage());
        }
    }
}

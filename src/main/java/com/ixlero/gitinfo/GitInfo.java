package com.ixlero.gitinfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Holds build and commit details read from the "Shared" and "Git" sections of a deployed archive's
 * manifest. Subclasses may fill the same fields from another source.
 */
public class GitInfo {
    /**
     * The same pattern is used to write Git-Commit-Date-Time and to parse it back, so both sides
     * must change together. The year has two digits, for example 03/07/21 14:05:09.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

    /**
     * The reluctant first group splits at the first " - " only. For example, "v1.2 - Release -
     * final" gives the name "v1.2" and the message "Release - final", so a tag name containing " -
     * " is cut short.
     */
    private static final Pattern tagPattern = Pattern.compile("(.*?) - (.*)");

    protected String gitRepoLocation;

    protected String commitSha1;

    protected Date commitDate;

    protected List<TagInfo> tags;

    private String builtBy;

    private Date buildDate;

    private String archiveContents;

    protected Collection<String> branches;

    public class TagInfo {

        private final String tagName;

        private final String tagFullMessage;

        public TagInfo(String tagName, String tagFullMessage) {
            super();
            this.tagName = tagName;
            this.tagFullMessage = tagFullMessage;
        }

        public String getTagName() {
            return tagName;
        }

        public String getTagFullMessage() {
            return tagFullMessage;
        }
    }

    /**
     * Lets a subclass set every field itself without reading any manifest.
     */
    protected GitInfo() {
    }

    /**
     * Constructor to get information from the manifest file
     * 
     * @param archiveFileName
     *            the name of the web app war file file, just the name, no path
     * @throws Exception
     */
    public GitInfo(String archiveFileName) throws Exception {
        final String manifestRelativeLocation = "META-INF/MANIFEST.MF";

        Manifest manifest;
        Attributes attrGit;
        Attributes attrShared;

        Enumeration<URL> urls;
        try {
            // Use the class loader to locate the resource. This should accommodate various application servers.
            urls = getClass().getClassLoader().getResources(manifestRelativeLocation);
        } catch (IOException ex) {
            throw new Exception("Unable to locate manifest: " + ex);
        }

        // Loop through the manifests looking for the proper file by location. Note this assumes that each war file has a unique name.
        URL url;
        URL urlToUse = null;
        // Several archives can expose a manifest through the class loader, so the first URL that
        // passes the checks below is used.
        while (urls.hasMoreElements()) {
            url = urls.nextElement();

            // Archive packaged as a jar: the manifest follows "!/"
            int locationOfArchiveFileNameInUrl = url.getPath().indexOf("/" + archiveFileName + "!/" + manifestRelativeLocation);
            // Archive deployed as a directory: the manifest follows a '/'
            int locationOfArchiveFileDirInUrl = url.getPath().indexOf("/" + archiveFileName + "/" + manifestRelativeLocation);
            // One form covers a packed archive (name followed by "!"), the other an exploded
            // directory (name followed by "/").
            if (locationOfArchiveFileNameInUrl != -1 || locationOfArchiveFileDirInUrl != -1) {
                // Looks good. but we need to make sure the archive is not nested in another one
                if (url.getPath().indexOf('!') == (locationOfArchiveFileNameInUrl == -1 ? -1 : locationOfArchiveFileNameInUrl + archiveFileName.length() + 1)) {
                    // If no "!" sign in the path but the archive's own then we found the proper manifest.
                    urlToUse = url;
                    break;
                }
            }
        }

        if (urlToUse == null) {
            throw new Exception("Archive file " + archiveFileName + " not found by classloader");
        }

        try (InputStream in = urlToUse.openStream()) {
            manifest = new Manifest(in);
        } catch (IOException ex) {
            throw new Exception("Opening manifest in file " + archiveFileName + ": " + ex);
        }

        // If the manifest has no "Shared" section this is null, and the lookup below fails with an
        // exception that is reported as missing Contents.
        attrShared = manifest.getAttributes("Shared");
        try {
            archiveContents = attrShared.getValue("Contents");
        } catch (Exception e) {
            throw new Exception("Contents not found in manifest" + archiveFileName);
        }

        String buildDateString = attrShared.getValue("Build-Date");
        final String buildDateFormat = "MM/dd/yy HH:mm:ss";
        if (buildDateString != null) {
            try {
                buildDate = new SimpleDateFormat(buildDateFormat).parse(buildDateString);
            } catch (ParseException ex)
            {
                // An unparseable build date is treated the same as an absent one, and callers skip
                // a null date.
                buildDate = null;
            }
        }
        builtBy = attrShared.getValue("Built-By");

        // Done with overall shared info, now get the git info
        attrGit = manifest.getAttributes("Git");
        gitRepoLocation = attrGit.getValue("Git-Repository");
        commitSha1 = attrGit.getValue("Git-Commit-SHA1");

        try {
            // If the commit date cannot be parsed, the constructor returns here, leaving tags and
            // branches null.
            commitDate = attrGit.getValue("Git-Commit-Date-Time") == null ? null : dateFormat.parse(attrGit.getValue("Git-Commit-Date-Time"));
        } catch (ParseException ex)
        {
            commitDate = null;
            return;
        }

        // Get the tags
        tags = new LinkedList<TagInfo>();
        // Tags are read as Git-Tag-1, Git-Tag-2 and so on, and stop at the first missing number. A
        // value that does not match the pattern is skipped, but counting goes on.
        for (int tagCounter = 1; attrGit.getValue("Git-Tag-" + tagCounter) != null; tagCounter++) {
            Matcher matcher = tagPattern.matcher(attrGit.getValue("Git-Tag-" + tagCounter));
            if (matcher.matches() && matcher.groupCount() == 2) {
                TagInfo tagInfo = new TagInfo(matcher.group(1), matcher.group(2));
                tags.add(tagInfo);
            }
        }

        String branchesString = attrGit.getValue("Git-Branches");
        // A missing attribute gives an empty list. The list from Arrays.asList has a fixed size.
        branches = Arrays.asList(branchesString == null ? new String[0] : branchesString.split(",\\s*"));
    }

    public String getGitRepoLocation() {
        return gitRepoLocation;
    }

    public String getCommitSha1() {
        return commitSha1;
    }

    public Date getCommitDate() {
        return commitDate;
    }

    public List<TagInfo> getTags() {
        return tags;
    }

    /**
     * @return the builtBy
     */
    public String getBuiltBy() {
        return builtBy;
    }

    /**
     * @return the buildDate
     */
    public Date getBuildDate() {
        return buildDate;
    }

    /**
     * @return the archiveContents
     */
    public String getArchiveContents() {
        return archiveContents;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("Build Date", buildDate).append("Built By", builtBy).append("Git Commit Date", commitDate)
                .append("Git Commit SHA1", commitSha1).append("Git Repo Dir", gitRepoLocation).append("Archive file Contents", archiveContents).append("Git Tags", tags)
                .append("Git Branches", branches).toString();
    }

    /**
     * @return the branches for this current revision
     */
    public Collection<String> getBranches() {
        // branches is null when construction returned early, so an empty set is returned in its
        // place.
        return branches == null ? Collections.emptySet() : branches;
    }
}

package com.ixlero.gitinfo;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.taskdefs.ManifestException;
import org.apache.tools.ant.taskdefs.ManifestTask;

/**
 * Ant manifest task that adds a "Git" section with the current commit information.
 */
public class GitManifest extends ManifestTask {
    /**
     * The Git repository directory, that is the location that has a .git directory under it.
     */
    File gitDir;

    public File getGitDir() {
        return gitDir;
    }

    /**
     * Set the location of the Git root directory, the location with the {@code .git} directory.
     * 
     * @param gitDir
     */
    public void setGitDir(File gitDir) {
        this.gitDir = gitDir;
    }

    /**
     * Adds a "Git" section to the manifest being built, using attribute names that GitInfo reads
     * back.
     */
    @Override
    public void execute() throws BuildException {
        // Without gitDir no Git section is added, and only the standard manifest is produced.
        if (gitDir != null) {
            GitInfo gitInfo;
            try {
                gitInfo = new GitInfoGenerate(gitDir);
            } catch (Exception ex) {
                throw new BuildException(ex);
            }

            Manifest.Section section = new Manifest.Section();
            section.setName("Git");

            addAttribute(section, "Git-Repository", gitInfo.getGitRepoLocation());
            addAttribute(section, "Git-Commit-SHA1", gitInfo.getCommitSha1());
            // Uses GitInfo.dateFormat so that the GitInfo constructor can parse this value.
            // GitInfoGenerate always sets the commit date.
            addAttribute(section, "Git-Commit-Date-Time", GitInfo.dateFormat.format(gitInfo.getCommitDate()));
            // The pre-increment below makes the first key Git-Tag-1. The reader starts at 1 and
            // stops at the first gap, so numbering must stay consecutive.
            int tagCounter = 0;
            for (GitInfo.TagInfo tag : gitInfo.getTags()) {
                // Joined with " - ", which GitInfo splits at its first occurrence.
                addAttribute(section, "Git-Tag-" + ++tagCounter, tag.getTagName() + " - " + tag.getTagFullMessage());
            }
            // Build it as a comma separated string
            StringBuilder branchesText = new StringBuilder();
            // The field is read directly. GitInfoGenerate always assigns it, even when it is
            // empty.
            for (String branch : gitInfo.branches) {
                if (branchesText.length() > 0) {
                    branchesText.append(", ");
                }
                branchesText.append(branch);
            }
            addAttribute(section, "Git-Branches", branchesText.toString());

            try {
                // The section has to be registered before super.execute writes the manifest.
                addConfiguredSection(section);
            } catch (ManifestException ex) {
                // This exception should never happen, something would be seriously screwed up.
                throw new BuildException(ex);
            }
        }

        // Invoke the standard manifest creation logic
        super.execute();
    }

    /**
     * Add an attribute to the manifest.
     * 
     * @param section
     *            the section to add the attribute to
     * @param name
     *            the attribute name
     * @param value
     *            the attribute value
     * @throws BuildException
     */
    private static void addAttribute(Manifest.Section section, String name, String value) throws BuildException {
        try {
            // Attribute names and values are passed through unchanged. A null value comes only
            // from a GitInfo field that was never set.
            section.addConfiguredAttribute(new Manifest.Attribute(name, value));
        } catch (ManifestException ex) {
            // This exception should never happen, something would be seriously screwed up.
            throw new BuildException("Unexpected, attempting to add attribute " + name + ": " + value + " to manifest section" + section.getName() + ": "
                    + ex);
        }
    }
}

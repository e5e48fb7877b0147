package com.ixlero.util.jarinfo;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.taskdefs.ManifestException;
import org.apache.tools.ant.taskdefs.ManifestTask;

/**
 * Manifest task that adds a "Git" section with information about the Git repository.
 */
public class GitManifest extends ManifestTask {
	/**
	 * When gitDir is not set, this task behaves like the plain ManifestTask.
	 */
	File gitDir;

	public File getGitDir() {
		return gitDir;
	}

	public void setGitDir(File gitDir) {
		this.gitDir = gitDir;
	}

	/* (non-Javadoc)
	 * @see org.apache.tools.ant.taskdefs.ManifestTask#execute()
	 */
	@Override
	public void execute() throws BuildException {
		if (this.gitDir != null) {
			GitInfo gitInfo;
			try {
				gitInfo = new GitInfoGenerate(gitDir);
			} catch (Exception ex) {
				throw new BuildException(ex);
			}
			Manifest.Section section = new Manifest.Section();
			section.setName("Git");
			// These attribute names must match the ones the GitInfo(String) constructor reads.
			addAttribute(section, "Git-Repository", gitInfo.getGitRepoDir().getAbsolutePath());
			addAttribute(section, "Git-Commit-SHA1", gitInfo.getCommitSha1());
			addAttribute(section, "Git-Commit-Date-Time", GitInfo.dateFormat.format(gitInfo.getCommitDate()));
			// The counter is pre-incremented, so numbering starts at Git-Tag-1. The reader stops
			// at the first missing number.
			int tagCounter = 0;
			for (GitInfo.TagInfo tag:gitInfo.getTags()) {
				addAttribute(section, "Git-Tag-" + (++tagCounter), tag.getTagName() + " - " + tag.getTagFullMessage());
			}
			try {
				// The section must be added before super.execute() writes the manifest, or it will
				// not appear.
				addConfiguredSection(section);
			} catch (ManifestException ex) {
				throw new BuildException(ex);
			}
		}
		super.execute();
	}

	/**
	 * Adds an attribute to the section, wrapping any error in a BuildException.
	 */
	private void addAttribute(Manifest.Section section,
			String attributeName, 
			String attributeValue) 
	throws BuildException {
		try {
			// An Ant task reports failures as BuildException, so ManifestException is rethrown as
			// one.
			section.addConfiguredAttribute(new Manifest.Attribute(attributeName, attributeValue));
		} catch (ManifestException ex) {
			throw new BuildException("Unexpected, attempting to add attribute " + attributeName
					+ ": " + attributeValue + " to manifest section" + section.getName() + ": " + ex);
		}
	}

}

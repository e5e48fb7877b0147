/*
 * Holds build and Git details for a jar, either read from a manifest on the class path or filled
 * in by a subclass through the protected fields and no-argument constructor. The manifest
 * constructor picks the jar's MANIFEST.MF among the class loader's resources, reads Contents,
 * Build-Date and Built-By from its Shared section, and the repository, commit and numbered tags
 * from its Git section. dateFormat is also used by GitManifest when writing the Git section, so
 * commit dates read back in the same form.
 */
package com.ixlero.util.jarinfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This POJO holds information about a Git repository, which is gotten from
 * different sources depending on the subclass.
 *
 */
public class GitInfo {
	public static final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
	
	/**
	 * The lazy name group splits at the first ' - ': 'v1 - fix - final' gives name v1 and message
	 * 'fix - final'.
	 */
	private static final Pattern tagPattern = Pattern.compile("(.*?) - (.*)");
	
	/**
	 * Plain constructor for subclasses to build their own internals.
	 */
	protected GitInfo() {
	}
	
	/**
	 * Constructor extracts information from the jar's manifest.
	 * @param jarFileName This is the name of the jar file from which to extract
	 * the manifest.
	 * @throws Exception on any error.
	 */
	public GitInfo(String jarFileName)
	throws Exception {
		Enumeration<URL> urls;
		try {
			urls = this.getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
		} catch (IOException ex) {
			throw new Exception("Unable to locate manifest: " + ex);
		}
		URL urlToUse = null;
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			// Jar resource paths look like file:/lib/app.jar!/META-INF/MANIFEST.MF, so searching
			// for /app.jar! matches the named jar by file name; the first match wins.
			if (url.getPath().indexOf("/" + jarFileName + "!") != -1) {
				urlToUse = url;
				break;
			}
		}
		if (urlToUse == null) {
			throw new Exception("Jar file " + jarFileName + " not found by classloader");
		}
		
		Manifest manifest;
		try (InputStream in = urlToUse.openStream()) {
			manifest = new Manifest(in);
		} catch (IOException ex) {
			throw new Exception("Opening manifest in file " + jarFileName + ": " + ex);
		}
		
		// Both the Shared and Git sections must be present, as getAttributes returns null for a
		// missing section.
		Attributes attrShared = manifest.getAttributes("Shared");
		jarContents = attrShared.getValue("Contents");
		String buildDateFormat = "MM/dd/yy HH:mm:ss";
		String buildDateString = attrShared.getValue("Build-Date");
		if (buildDateString != null) {
			try {
				buildDate = new SimpleDateFormat(buildDateFormat).parse(buildDateString);
			} catch (ParseException ex) {
				// An unparsable Build-Date ends the constructor early, leaving Built-By, the Git
				// fields and tags null; a bad commit date below does the same for the tags.
				buildDate = null;
				return;
			}
		}
		builtBy = attrShared.getValue("Built-By");
		
		Attributes attrGit = manifest.getAttributes("Git");
		gitRepoDir = attrGit.getValue("Git-Repository") == null ?
				null : new File(attrGit.getValue("Git-Repository"));
		commitSha1 = attrGit.getValue("Git-Commit-SHA1");
		try {
			commitDate = attrGit.getValue("Git-Commit-Date-Time") == null ? 
				null : dateFormat.parse(attrGit.getValue("Git-Commit-Date-Time"));
		} catch (ParseException ex) {
			commitDate = null;
			return;
		}
		tags = new LinkedList<TagInfo>();
		// Tags are read as Git-Tag-1, Git-Tag-2 and so on, stopping at the first missing number;
		// values without ' - ' are skipped but do not end the loop.
		for (int tagCounter = 1; attrGit.getValue("Git-Tag-" + tagCounter) != null; tagCounter++) {
			Matcher matcher = tagPattern.matcher(attrGit.getValue("Git-Tag-" + tagCounter));
			if (matcher.matches() && matcher.groupCount() == 2) {
				tags.add(new TagInfo(matcher.group(1), matcher.group(2)));
			}
		}
	}
	
	/**
	 * Inner class pairing a tag's name with its message; being non-static, each instance belongs
	 * to an enclosing GitInfo.
	 */
	public class TagInfo {
		/**
		 * Plain constructor.
		 */
		public TagInfo(String tagName, String tagFullMessage) {
			this.tagName = tagName;
			this.tagFullMessage = tagFullMessage;
		}
	
		private String tagName;
		private String tagFullMessage;
		
		public String getTagName() {
			return tagName;
		}
		public String getTagFullMessage() {
			return tagFullMessage;
		}
	}


	/**
	 * Protected so GitInfoGenerate can fill them from a live repository.
	 */
	protected File gitRepoDir;
	protected String commitSha1;
	protected Date commitDate;
	protected List<TagInfo> tags;

	/**
	 * Set only by the manifest constructor, so they stay null in a GitInfoGenerate.
	 */
	private String builtBy;
	private Date buildDate;
	private String jarContents;

	public File getGitRepoDir() {
		return gitRepoDir;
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
	 * @return the jarContents
	 */
	public String getJarContents() {
		return jarContents;
	}

	
}

/*
 * Runs the TeamSite tools in child JVMs on store folders built in a temporary folder, with
 * TEAMSITE pointing at the command directory they call. IfapArchiveFiles runs three times on one
 * store, checking test mode, archiving and undo in turn, and MigrateTeamSite copies an old store
 * into a new one, content, times, attributes and all.
 */
package com.ixlero.util.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixlero.util.ChildJvm;

/**
 * The TeamSite tools against stores built in a temporary folder, driven through the stand-in
 * commands in stubs/teamsite/bin.
 */
public class TeamSiteTest {
	/**
	 * Resolved against the working directory, so these tests must run from the project root.
	 */
	static final String TEAMSITE = new File("stubs/teamsite").getAbsolutePath();
	/**
	 * The two include lines that archiving swaps between.
	 */
	static final String HEADER = "<!--#include file=\"header.htm\" -->\n";
	static final String HEADER_ARCHIVED = "<!--#include file=\"header_a.htm\" -->\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String path, String text) throws Exception {
		return ChildJvm.write(new File(tmp.getRoot(), path), text);
	}

	private String read(String path) throws Exception {
		return ChildJvm.read(new File(tmp.getRoot(), path));
	}

	private ChildJvm ifapArchiveFiles(String... flags) throws Exception {
		// Fixed arguments: command base, file list, store root and workarea name; extra flags go
		// after them.
		String[] args = {"-b", TEAMSITE, "-l", "files.txt", "-r", "store", "-s", "archwa"};
		String[] all = Arrays.copyOf(args, args.length + flags.length);
		System.arraycopy(flags, 0, all, args.length, flags.length);
		return ChildJvm.run(tmp.getRoot(), IfapArchiveFiles.class, all);
	}

	@Test
	public void ifapArchiveFilesSwapsTheHeaderAndSubmits() throws Exception {
		// one.html has the header amid other text, two.html already has the archived header, and
		// three.html is not in the list.
		file("store/STAGING/a/one.html", "<html>\n" + HEADER + "</html>\n");
		file("store/STAGING/two.html", HEADER_ARCHIVED);
		file("store/STAGING/three.html", HEADER);
		new File(tmp.getRoot(), "store/WORKAREA").mkdirs();
		// Comment and blank lines in the list are skipped.
		file("files.txt", "# to archive\n\na/one.html\ntwo.html\n");

		// With -t the edited copy is left in the workarea and STAGING is untouched.
		ChildJvm run = ifapArchiveFiles("-t");
		assertEquals(run.output, "<html>\n" + HEADER_ARCHIVED + "</html>\n", read("store/WORKAREA/archwa/a/one.html"));
		assertEquals("<html>\n" + HEADER + "</html>\n", read("store/STAGING/a/one.html"));

		// Without flags STAGING gets the archived header, two.html stays as it was, three.html is
		// untouched, and the workarea is removed afterwards.
		ifapArchiveFiles();
		assertEquals("<html>\n" + HEADER_ARCHIVED + "</html>\n", read("store/STAGING/a/one.html"));
		assertEquals(HEADER_ARCHIVED, read("store/STAGING/two.html"));
		assertEquals(HEADER, read("store/STAGING/three.html"));
		assertFalse(new File(tmp.getRoot(), "store/WORKAREA/archwa").exists());

		// -u swaps the header back, even on two.html, which was archived before the tool ever ran.
		ifapArchiveFiles("-u");
		assertEquals("<html>\n" + HEADER + "</html>\n", read("store/STAGING/a/one.html"));
		assertEquals(HEADER, read("store/STAGING/two.html"));
	}

	@Test
	public void migrateTeamSiteBringsTheNewStoreUpToTheOld() throws Exception {
		// changed.htm differs in content; same.htm matches in content and time; missing.htm is
		// absent from the new store and its fixed modification time must carry over.
		File changed = file("old/STAGING/d/changed.htm", "new text\n");
		file("new/STAGING/d/changed.htm", "old\n");
		File same = file("old/STAGING/same.htm", "same\n");
		file("new/STAGING/same.htm", "same\n").setLastModified(same.lastModified());
		File missing = file("old/STAGING/missing.htm", "missing\n");
		missing.setLastModified(1000000000000L);
		file("old/WORKAREA/wa1/d/w1.htm", "w1\n");
		file("old/Archives/2010/a.htm", "archived\n");
		new File(tmp.getRoot(), "new/WORKAREA").mkdirs();
		new File(tmp.getRoot(), "new/Archives").mkdirs();
		String iwextattr = TEAMSITE + "/bin/iwextattr";
		// An extended attribute on the old file that the migration has to copy.
		new ExecuteOSCommand().exec(new String[] {iwextattr, "-s", "owner=jdoe", changed.getPath()});

		ChildJvm run = ChildJvm.run(tmp.getRoot(), MigrateTeamSite.class,
				"-c", TEAMSITE, "-i", "old", "-o", "new", "-s", "migratewa", "-e", "errors.log");
		assertEquals(run.output, "new text\n", read("new/STAGING/d/changed.htm"));
		assertEquals(1000000000000L, new File(tmp.getRoot(), "new/STAGING/missing.htm").lastModified());
		assertEquals(Arrays.asList("owner=jdoe"), new ExecuteOSCommand()
				.exec(new String[] {iwextattr, "-l", new File(tmp.getRoot(), "new/STAGING/d/changed.htm").getPath()}).getStdOut());
		assertEquals("w1\n", read("new/WORKAREA/wa1/d/w1.htm"));
		assertEquals("archived\n", read("new/Archives/2010/a.htm"));
		assertFalse(new File(tmp.getRoot(), "new/WORKAREA/migratewa").exists());
		File errors = new File(tmp.getRoot(), "errors.log");
		assertTrue(!errors.exists() || read("errors.log").isEmpty());
	}
}

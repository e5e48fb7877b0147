/*
 * Fills GitInfo's repository fields by opening, with JGit, the repository that contains a given
 * directory. The constructor walks up to the nearest directory holding a .git entry, reads the
 * HEAD commit's id and time from the log, then keeps the annotated tags that point directly at
 * that commit, each with its message flattened to one line. JGit failures are rethrown as plain
 * Exception, and the build fields of GitInfo stay null.
 */
package com.ixlero.util.jarinfo;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * This POJO holds information about Git, extracted from locally generated data.
 *
 */
public class GitInfoGenerate extends GitInfo {
	
	/**
	 * Gather info from repo.
	 * @param gitDir Git repo
	 */
	public GitInfoGenerate(File gitDir) 
	throws Exception {
		if (gitDir == null) {
			throw new IllegalArgumentException("Parameter gitDir is required");
		}
		if (!gitDir.exists()) {
			throw new Exception("Git directory " + gitDir + " does not exist");
		}

		gitRepoDir = gitDir;
		// The search starts at gitDir itself, so the repository root works too; e.g.
		// /src/app/module with /src/app/.git stops at /src/app.
		while (gitRepoDir != null && !new File(gitRepoDir, ".git").exists()) {
			gitRepoDir = gitRepoDir.getParentFile();
		}
		if (gitRepoDir == null) {
			throw new Exception("Directory " + gitDir + " was not under a Git repository");
		}
		
		RepositoryBuilder builder = new RepositoryBuilder();
		Repository repository;
		try {
			repository = builder.setGitDir(new File(gitRepoDir, "/.git"))
			.readEnvironment().findGitDir().build();
		} catch (IOException ex) {
			throw new Exception("Error creating Git repository object: " + ex, ex);
		}
		Git git = new Git(repository);
		RevWalk walk = new RevWalk(repository);
		
		Iterable<RevCommit> logs;
		try {
			// log() with no start point begins at HEAD, so the first commit it yields is HEAD's.
			logs = git.log().call();
		} catch (NoHeadException ex) {
			throw new Exception("No head found on git repository "
					+ gitDir + ": " + ex.getMessage(), ex);
		} catch (GitAPIException ex) {
			throw new Exception("Internal error accessing log on git repository "
					+ gitDir + ": " + ex.getMessage(), ex);
		}

		//
		//	Only the top commit is used.
		RevCommit commit;
		Iterator<RevCommit> commitIterator = logs.iterator();
		if (commitIterator.hasNext()) {
			try {
				commit = walk.parseCommit(commitIterator.next());
			} catch (MissingObjectException ex) {
				throw new Exception("Error walking commit iterator on git repository "
						+ gitDir + ": " + ex, ex);
			} catch (IncorrectObjectTypeException ex) {
				throw new Exception("Error walking commit iterator on git repository "
						+ gitDir + ": " + ex, ex);
			} catch (IOException ex) {
				throw new Exception("Error walking commit iterator on git repository "
						+ gitDir + ": " + ex, ex);
			}
		} else {
			throw new Exception("Unexpected, no commit found in git repository");
		}
		commitSha1 = commit.getName();
		// Commit time is an int count of seconds; casting to long before multiplying avoids
		// overflow, since 1,600,000,000 × 1000 exceeds Integer.MAX_VALUE.
		commitDate  = new Date(((long) commit.getCommitTime()) * 1000);
		
		List<Ref> list;
		try {
			list = git.tagList().call();
		} catch (GitAPIException ex) {
			throw new Exception("Error getting tag list: " + ex);
		}
		tags = new LinkedList<TagInfo>();
		// Each tag's target is compared to this id with equals, which compares id values rather
		// than object identity.
		ObjectId commitId = ObjectId.fromString(commit.getName());
		for (Ref ref:list) {
			RevObject tagMaybe;
			try {
				// A lightweight tag parses to a RevCommit rather than a RevTag, so only annotated
				// tags can be kept below.
				tagMaybe = walk.parseAny(ref.getObjectId());
			} catch (MissingObjectException ex) {
				throw new Exception("Error getting tag from id: " + ex);
			} catch (IncorrectObjectTypeException ex) {
				throw new Exception("Error getting tag from id: " + ex);
			} catch (IOException ex) {
				throw new Exception("Error getting tag from id: " + ex);
			}
			if (tagMaybe instanceof RevTag) {
				RevTag tag = (RevTag) tagMaybe;
				RevObject object = tag.getObject();
				// A tag is kept only when its direct target is the HEAD commit itself. Its message
				// is put on one line, as a manifest value must be.
				if (object.getId().equals(commitId)) {
					// Example: a message of 'Release 1', a blank line, then an indented 'notes' is
					// trimmed, and the whole run of line breaks and spaces becomes one space,
					// giving 'Release 1 notes'.
					tags.add(new TagInfo(tag.getTagName(), tag.getFullMessage().trim().replaceAll("\\s*\\R\\s*", " ")));
				}
			}
		}
		walk.close();
		repository.close();
		
	}
	
}

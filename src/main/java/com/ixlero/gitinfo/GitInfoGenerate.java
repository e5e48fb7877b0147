package com.ixlero.gitinfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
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
 * Builds the same details straight from the local Git repository with JGit rather than from a
 * manifest. It is used at build time and as a fallback at run time.
 */
public class GitInfoGenerate extends GitInfo {
    /**
     * The Git repository directory, that is the location that has a .git directory under it.
     */
    private File gitRepoLocationFile;

    /**
     * Constructor to use directly from Java
     * 
     * @param gitDir
     *            Normally the project directory. If the directory is not under a Git repository (in this or a parent directory) then Exception is thrown.
     * @throws Exception
     */
    public GitInfoGenerate(File gitDir) throws Exception {
        // gitDir may be any directory inside the work tree. The search below moves up from it.
        if (gitDir == null) {
            throw new IllegalArgumentException("Parameter gitDir is required");
        }

        if (!gitDir.exists()) {
            throw new Exception("Git directory " + gitDir + " does not exist");
        }

        // Find the Git repository directory; this walks up the file tree until
        // it finds a .git directory or null.
        gitRepoLocationFile = gitDir;
        // The search stops at the file system root, where getParentFile returns null. A plain file
        // named .git also counts as found.
        while (gitRepoLocationFile != null && !new File(gitRepoLocationFile, ".git").exists()) {
            gitRepoLocationFile = gitRepoLocationFile.getParentFile();
        }

        // When no .git is found up to the root, there is no repository. Otherwise the location
        // becomes "host:absolute path", for example "buildhost:/home/dev/project".
        if (gitRepoLocationFile == null) {
            throw new Exception("Directory " + gitDir + " was not under a Git repository");
        }
        // Make name that's easier to understand. It's the host where it's found ":" the directory.
        gitRepoLocation = InetAddress.getLocalHost().getCanonicalHostName() + ":" + gitRepoLocationFile.getAbsolutePath();

        RepositoryBuilder builder = new RepositoryBuilder();
        Repository repository;
        try {
            repository = builder.setGitDir(new File(gitRepoLocationFile, "/.git")).readEnvironment().findGitDir().build();
        } catch (IOException ex) {
            throw new Exception("Error creating Git repository object: " + ex, ex);
        }
        Git git = new Git(repository);
        RevWalk walk = new RevWalk(repository);

        Iterable<RevCommit> logs;
        try {
            // The log starts at HEAD, so its first entry is the commit currently checked out.
            logs = git.log().call();
        } catch (NoHeadException ex) {
            throw new Exception("No head found on git repository " + gitDir + ": " + ex.getMessage(), ex);
        } catch (GitAPIException ex) {
            throw new Exception("Internal error accessing log on git repository " + gitDir + ": " + ex.getMessage(), ex);
        }

        Iterator<RevCommit> commitIterator = logs.iterator();
        // A repository whose HEAD has no commits cannot be described.
        if (!commitIterator.hasNext()) {
            throw new Exception("Unexpected, no commit found in git repository");
        }

        RevCommit commit;
        try {
            commit = walk.parseCommit(commitIterator.next());
        } catch (MissingObjectException ex) {
            throw new Exception("Error walking commit iterator on git repository " + gitDir + ": " + ex, ex);
        } catch (IncorrectObjectTypeException ex) {
            throw new Exception("Error walking commit iterator on git repository " + gitDir + ": " + ex, ex);
        } catch (IOException ex) {
            throw new Exception("Error walking commit iterator on git repository " + gitDir + ": " + ex, ex);
        }

        commitSha1 = commit.getName();
        // getCommitTime is in seconds as an int. The cast to long comes before the multiply,
        // because 1,600,000,000 × 1000 does not fit in an int.
        commitDate = new Date((long) commit.getCommitTime() * 1000);

        List<Ref> list;
        try {
            list = git.tagList().call();
        } catch (GitAPIException ex) {
            throw new Exception("Error getting tag list: " + ex);
        }

        // Collect the tags that point at the current commit.
        tags = new LinkedList<TagInfo>();
        ObjectId commitId = ObjectId.fromString(commit.getName());
        for (Ref ref : list) {
            RevTag tag;
            RevObject tagMaybe;
            try {
                tagMaybe = walk.parseAny(ref.getObjectId());
            } catch (MissingObjectException ex) {
                throw new Exception("Error getting tag from id: " + ex);
            } catch (IncorrectObjectTypeException ex) {
                throw new Exception("Error getting tag from id: " + ex);
            } catch (IOException ex) {
                throw new Exception("Error getting tag from id: " + ex);
            }

            // Lightweight tags resolve directly to a commit rather than a RevTag, so only
            // annotated tags are collected.
            if (tagMaybe instanceof RevTag) {
                tag = (RevTag) tagMaybe;
            } else {
                continue;
            }

            RevObject object = tag.getObject();
            // TODO - How to get the commit for a sub module, as opposed to a parent
            if (object.getId().equals(commitId)) {
                // A tag is kept only when it points exactly at the HEAD commit, not at an
                // ancestor. Its message is put on one line, as a manifest value must be.
                tags.add(new TagInfo(tag.getTagName(), tag.getFullMessage().trim().replaceAll("\\s*\\R\\s*", " ")));
            }
        }
        // TODO - When walking through the branches for the sub module we are getting every branch. I think that what
        // we really want to do is build a set of commits starting with the sub module's HEAD and only look for those.

        // Now we need to see which branches have our current commit
        setupBranchesForCurrentCommit(git, repository, commit, walk);
        walk.close();
        repository.close();
    }

    /**
     * Find the branches in which the commit exists.
     * 
     * @param git
     * @throws GitAPIException
     * @throws IOException
     */
    private void setupBranchesForCurrentCommit(Git git, Repository repository, RevCommit commit, RevWalk walk) throws GitAPIException, IOException {
        // A TreeSet keeps the names sorted and drops duplicates when the same short name turns up
        // more than once.
        branches = new TreeSet<String>();

        // Local and remote branches are checked in separate passes. Each pass accepts only refs
        // under its own prefix.
        for (String branchStart : new String[] { "refs/heads/", "refs/remotes/" }) {
            List<Ref> allBranches = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
            for (Ref branch : allBranches) {
                String branchName = branch.getName();
                // parse the current commit
                RevCommit targetCommit = walk.parseCommit(repository.resolve(commit.getName()));
                // For all known refs, walk through and see if the current
                // target commit is in the branch. If it is then the ref name
                // returned will be the same as the branch we are looking through.
                for (Map.Entry<String, Ref> e : repository.getAllRefs().entrySet()) {
                    if (!e.getKey().startsWith(branchStart)) {
                        continue;
                    }

                    // True when the HEAD commit can be reached from the tip of this ref, that is,
                    // the branch contains it.
                    if (walk.isMergedInto(targetCommit, walk.parseCommit(e.getValue().getObjectId()))) {
                        String foundInBranch = e.getValue().getName();
                        // A ref counts only when its full name is a suffix of the listed branch
                        // name.
                        if (branchName.endsWith(foundInBranch)) {
                            // The prefix is stripped before storing, so refs/remotes/origin/main
                            // is stored as origin/main.
                            branches.add(branch.getName().substring(branchStart.length()));
                            // One match is enough for this branch, so the remaining refs are not
                            // walked.
                            break;
                        }
                    }
                }
            }
        }
    }
}

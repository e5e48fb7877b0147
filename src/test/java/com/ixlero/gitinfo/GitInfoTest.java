/*
 * Builds a small git repository with JGit and runs each of two manifest-writing Ant tasks against
 * it through a generated build file, then checks the "Git" section they write. The section written
 * into an application folder is read back by GitInfo, loaded by a fresh class loader from both
 * that folder and a jar packed from it. Two more tests compare what WebAppInfo, served by an
 * embedded Jetty at /vinfo, and the WebAppInfo and JarInfo mains report with the HEAD commit of
 * the checkout the tests run in. Those two tests rely on the working directory lying inside a git
 * checkout.
 */
package com.ixlero.gitinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixlero.util.ChildJvm;
import com.ixlero.util.main.JarInfo;

/**
 * The Ant tasks that write the "Git" manifest section, the readers of it, and the reports of the
 * checkout's own commit.
 */
public class GitInfoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A repository whose HEAD, on branches main and dev, carries the annotated tags v1 and v2,
	 * their messages ending in a line break as git's own "tag -a -m" makes them.
	 */
	private RevCommit repository(File dir) throws Exception {
		// setInitialBranch fixes the first branch name, so the branch list asserted later does not
		// depend on a configured default branch name.
		try (Git git = Git.init().setDirectory(dir).setInitialBranch("main").call()) {
			ChildJvm.write(new File(dir, "a.txt"), "a\n");
			git.add().addFilepattern("a.txt").call();
			RevCommit commit = git.commit().setMessage("first").setAuthor("Test", "test@example.com")
					.setCommitter("Test", "test@example.com").call();
			// Both tags are annotated and set on HEAD in this order. The tests expect them as
			// Git-Tag-1 and Git-Tag-2, with the trailing line break dropped and "one\n\ntwo\n"
			// folded onto one line as "one two".
			git.tag().setName("v1").setMessage("first release\n").setAnnotated(true)
					.setTagger(new org.eclipse.jgit.lib.PersonIdent("Test", "test@example.com")).call();
			git.tag().setName("v2").setMessage("one\n\ntwo\n").setAnnotated(true)
					.setTagger(new org.eclipse.jgit.lib.PersonIdent("Test", "test@example.com")).call();
			// dev is created at the same commit, so HEAD lies on two branches.
			git.branchCreate().setName("dev").call();
			return commit;
		}
	}

	/** Runs the task in Ant as a build file defines it, and returns the "Git" section written. */
	private Attributes runTask(String taskClass, File repo, File manifest) throws Exception {
		// The build file declares the task class under the name gitmanifest. It nests a Shared
		// section whose Contents attribute GitInfo later reports as the archive contents.
		File build = ChildJvm.write(new File(tmp.getRoot(), "build.xml"), "<project name=\"t\" default=\"manifest\">\n"
				+ "<taskdef name=\"gitmanifest\" classname=\"" + taskClass + "\"/>\n"
				+ "<target name=\"manifest\"><gitmanifest file=\"" + manifest.getPath() + "\" gitDir=\"" + repo.getPath() + "\">"
				+ "<section name=\"Shared\"><attribute name=\"Contents\" value=\"test app\"/></section>"
				+ "</gitmanifest></target>\n</project>\n");
		// Ant runs in this JVM: init loads the core tasks, configureProject parses the build file,
		// and executeTarget runs the target that writes the manifest.
		Project project = new Project();
		project.init();
		ProjectHelper.configureProject(project, build);
		project.executeTarget("manifest");
		try (FileInputStream in = new FileInputStream(manifest)) {
			// If the task wrote no Git section this returns null, and the callers' first getValue
			// then fails with a NullPointerException.
			return new Manifest(in).getAttributes("Git");
		}
	}

	@Test
	public void jarinfoTaskWritesTheGitSection() throws Exception {
		File repo = tmp.newFolder("repo");
		RevCommit commit = repository(repo);
		Attributes git = runTask("com.ixlero.util.jarinfo.GitManifest", repo, new File(tmp.getRoot(), "MANIFEST.MF"));
		assertEquals(repo.getAbsolutePath(), git.getValue("Git-Repository"));
		assertEquals(commit.getName(), git.getValue("Git-Commit-SHA1"));
		// Only the first eight characters of the commit date, formatted with GitInfo.dateFormat,
		// are compared with the written value.
		assertEquals(GitInfo.dateFormat.format(commit.getAuthorIdent().getWhen()).substring(0, 8),
				git.getValue("Git-Commit-Date-Time").substring(0, 8));
		// Tags are numbered from 1, and each value is the tag name, " - ", and the message on one
		// line.
		assertEquals("v1 - first release", git.getValue("Git-Tag-1"));
		assertEquals("v2 - one two", git.getValue("Git-Tag-2"));
	}

	@Test
	public void gitinfoTaskWritesBranchesAndGitInfoReadsItBack() throws Exception {
		File repo = tmp.newFolder("repo");
		RevCommit commit = repository(repo);
		File app = tmp.newFolder("app");
		// The manifest goes to META-INF/MANIFEST.MF under app, so app is laid out as an exploded
		// archive.
		Attributes git = runTask("com.ixlero.gitinfo.GitManifest", repo, new File(app, "META-INF/MANIFEST.MF"));
		assertEquals("dev, main", git.getValue("Git-Branches"));
		assertEquals("v1 - first release", git.getValue("Git-Tag-1"));

		// The archive, exploded as "app" and packed as "app.jar", seen by the class loader that
		// loads GitInfo
		File jar = new File(tmp.getRoot(), "app.jar");
		// The jar holds only the manifest, read from the exploded copy. The empty try body exists
		// so that closing the stream finishes the file.
		try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar),
				new Manifest(new FileInputStream(new File(app, "META-INF/MANIFEST.MF"))))) {
		}
		// Each layout is checked the same way, and each gets its own class loader.
		for (File archive : new File[] { app, jar }) {
			List<URL> urls = new ArrayList<URL>();
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				urls.add(new File(entry).toURI().toURL());
			}
			urls.add(archive.toURI().toURL());
			// The parent is the platform loader rather than the application loader, so GitInfo is
			// defined by this loader, with the archive last on its path.
			try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
				// GitInfo is reached by reflection because the class this loader defines is not
				// the one the test is compiled against. The constructor is given the archive's
				// name, app or app.jar.
				Object info = loader.loadClass(GitInfo.class.getName()).getConstructor(String.class).newInstance(archive.getName());
				assertEquals(commit.getName(), info.getClass().getMethod("getCommitSha1").invoke(info));
				assertEquals("test app", info.getClass().getMethod("getArchiveContents").invoke(info));
				assertEquals("[dev, main]", info.getClass().getMethod("getBranches").invoke(info).toString());
				assertEquals(2, ((List<?>) info.getClass().getMethod("getTags").invoke(info)).size());
			}
		}
	}

	private static String headOfCheckout() throws Exception {
		// Searches upward from the working directory for the .git directory and resolves HEAD to
		// its full SHA-1 name.
		return new FileRepositoryBuilder().findGitDir(new File(".").getAbsoluteFile()).build().resolve("HEAD").getName();
	}

	@Test
	public void webAppInfoAnswersAtVinfoInAServletContainer() throws Exception {
		// The served manifest carries only a version line, yet the answer must still carry the
		// checkout's HEAD commit.
		File webRoot = new File("target/webapp-test");
		ChildJvm.write(new File(webRoot, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\n");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which getLocalPort reads back after start.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase(webRoot.getAbsolutePath());
		context.addServlet(WebAppInfo.class, "/vinfo");
		server.setHandler(context);
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/vinfo");
			String answer = new String(url.openStream().readAllBytes());
			assertTrue(answer, answer.contains("Git Commit SHA1: " + headOfCheckout()));
			assertTrue(answer, answer.contains("Git Commit Date: "));
			// With the manifest deleted, the same servlet must answer with an error naming the
			// missing resource.
			new File(webRoot, "META-INF/MANIFEST.MF").delete();
			answer = new String(url.openStream().readAllBytes());
			assertTrue(answer, answer.startsWith("Error: /META-INF/MANIFEST.MF not found"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void mainsReportTheCheckoutsCommitFromTheClassFiles() throws Exception {
		// Both mains run in child JVMs from the project directory on the test class path, and each
		// must print the checkout's HEAD commit.
		ChildJvm run = ChildJvm.run(new File("."), WebAppInfo.class);
		assertTrue(run.output, run.output.contains("Git Commit SHA1: " + headOfCheckout()));
		run = ChildJvm.run(new File("."), JarInfo.class);
		assertTrue(run.output, run.output.contains("Git Commit SHA1: " + headOfCheckout()));
	}
}

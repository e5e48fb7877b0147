/*
 * Runs the packaged jar in a fresh JVM with the README's class path and checks that JarInfo prints
 * the build details and a commit SHA1 equal to the current git HEAD, then that CopyFile from the
 * same jar prints the same "Contents: pps" banner and still writes its copy.
 */
package com.ixlero.util.main;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.Test;

/**
 * The packaged tools as the README runs them: java -cp "target/pps.jar:target/lib/*".
 */
public class JarInfoIT {
	private static String runFromJar(String... args) throws Exception {
		String[] command = new String[args.length + 3];
		// Uses the running JVM's own java binary, joins the class path with the platform separator
		// and merges stderr into stdout so the assertions see every message.
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = "target/pps.jar" + File.pathSeparator + "target/lib/*";
		System.arraycopy(args, 0, command, 3, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is read to its end before waiting, so the child cannot stall on a full pipe;
		// the 60-second wait only bounds a child that hangs after closing its output.
		process.waitFor(60, TimeUnit.SECONDS);
		return output;
	}

	@Test
	public void jarInfoPrintsTheBuildOfPpsJar() throws Exception {
		// HEAD is resolved from the git directory found upward from the working directory, so the
		// jar under test has to be built from this checkout.
		String head = new FileRepositoryBuilder().findGitDir(new File(".").getAbsoluteFile()).build().resolve("HEAD").getName();
		String output = runFromJar(JarInfo.class.getName());
		assertTrue(output, output.startsWith("Contents: pps "));
		assertTrue(output, output.contains("\nBuild Date: "));
		assertTrue(output, output.contains("\nGit Commit SHA1: " + head + "\n"));
		assertTrue(output, output.contains("\nGit Commit Date: "));
		File copy = new File("target/jarinfo-it-copy.txt");
		output = runFromJar(CopyFile.class.getName(), "-i", "pom.xml", "-o", copy.getPath());
		assertTrue(output, output.startsWith("Contents: pps ") && copy.isFile());
	}
}

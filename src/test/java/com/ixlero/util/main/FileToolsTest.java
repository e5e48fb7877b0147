/*
 * Runs file-handling command-line tools in child JVMs inside a temporary folder and checks the
 * files and output they leave; ExecuteOSCommand is also called directly as a library. The cases
 * cover copying over an existing file and into a new or existing folder, and deleting directories
 * by name in a tree that holds symbolic links. They also cover printing log blocks picked by a
 * regular expression, formatting yesterday's date, and dumping character codes.
 */
package com.ixlero.util.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixlero.util.ChildJvm;

public class FileToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String path, String text) throws Exception {
		return ChildJvm.write(new File(tmp.getRoot(), path), text);
	}

	@Test
	public void copyFileCopiesAFileAndATree() throws Exception {
		file("a.txt", "hello\n");
		file("a.txt.bak", "saved\n");
		file("tree/e.txt", "e\n");
		file("tree/sub/f.txt", "f\n");
		file("dest2/g.txt", "g\n");
		// -i is the source and -o the destination. The second copy overwrites a.txt.
		ChildJvm.run(tmp.getRoot(), CopyFile.class, "-i", "a.txt", "-o", "b.txt");
		ChildJvm.run(tmp.getRoot(), CopyFile.class, "-i", "a.txt.bak", "-o", "a.txt");
		// dest does not exist yet; dest2 only shares the start of its name
		ChildJvm.run(tmp.getRoot(), CopyFile.class, "-i", "tree", "-o", "dest");
		// Copying into the folder that now exists merges: the files copied from tree stay, and
		// g.txt is added beside them.
		ChildJvm.run(tmp.getRoot(), CopyFile.class, "-i", "dest2", "-o", "dest");
		assertEquals("hello\n", ChildJvm.read(new File(tmp.getRoot(), "b.txt")));
		assertEquals("saved\n", ChildJvm.read(new File(tmp.getRoot(), "a.txt")));
		assertEquals("e\n", ChildJvm.read(new File(tmp.getRoot(), "dest/e.txt")));
		assertEquals("f\n", ChildJvm.read(new File(tmp.getRoot(), "dest/sub/f.txt")));
		assertEquals("g\n", ChildJvm.read(new File(tmp.getRoot(), "dest/g.txt")));
	}

	@Test
	public void currentDirectoryIsForHpUxOnly() throws Exception {
		// With the JVM's real os.name, the tool must print an UnsupportedOperationException.
		ChildJvm run = ChildJvm.run(tmp.getRoot(), CurrentDirectory.class);
		assertTrue(run.output, run.output.contains("java.lang.UnsupportedOperationException: This method is only supported on HP-UX"));
		// The HP-UX stand-in, -Dos.name=HP-UX, needs a JDK whose process launcher accepts that name.
		File newerJava = new File("/usr/lib/jvm/temurin-25-jdk-amd64/bin/java");
		// Where that JDK is absent, the rest of the test is skipped rather than failed.
		Assume.assumeTrue(newerJava.canExecute());
		Process process = new ProcessBuilder(newerJava.getPath(), "-Dos.name=HP-UX", "-cp", System.getProperty("java.class.path"),
				CurrentDirectory.class.getName()).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// The tool's last output line must be the canonical path of the working directory.
		assertTrue(output, output.endsWith("\n" + tmp.getRoot().getCanonicalPath() + "\n"));
	}

	@Test
	public void deleteDirInTreeDeletesOnlyDirectoriesSoNamed() throws Exception {
		file("top/a/x/f.txt", "1");
		file("top/x/g.txt", "2");
		file("top/a/keep/x", "a file named x");
		// Links to a directory outside the tree: inside a directory so named, and on the way down
		File outside = file("outside/x/h.txt", "3").getParentFile().getParentFile();
		// One link lies inside a directory named x and the other lies on the way down. The file
		// under outside/x must survive both.
		java.nio.file.Files.createSymbolicLink(new File(tmp.getRoot(), "top/x/link").toPath(), outside.toPath());
		java.nio.file.Files.createSymbolicLink(new File(tmp.getRoot(), "top/b").toPath(), outside.toPath());
		// -t names the tree and -d the directory name to delete.
		ChildJvm.run(tmp.getRoot(), DeleteDirInTree.class, "-t", "top", "-d", "x");
		assertFalse(new File(tmp.getRoot(), "top/a/x").exists());
		assertFalse(new File(tmp.getRoot(), "top/x").exists());
		// A plain file named x is kept; only directories are deleted.
		assertTrue(new File(tmp.getRoot(), "top/a/keep/x").isFile());
		assertTrue(new File(outside, "x/h.txt").isFile());
	}

	@Test
	public void getPointManifestPrintsLinesUpToErrorEnd() throws Exception {
		file("re.txt", "ERROR.*point\n");
		// A line matching the expression in re.txt starts a block, and the lines after it up to
		// the one carrying "Error End." are printed with blank lines dropped. Lines outside a
		// block, such as skip and last, are not printed.
		file("in.txt", "x\nERROR in point A\nline1\n\nline2\nError End. done\nskip\nERROR point B\nline3\nError End.\nlast\n");
		ChildJvm run = ChildJvm.run(tmp.getRoot(), GetPointManifest.class, "-e", "re.txt", "-i", "in.txt");
		assertEquals("line1\nline2\nline3\n", run.output);
		// Without -e the tool prints its usage text.
		assertTrue(ChildJvm.run(tmp.getRoot(), GetPointManifest.class, "-i", "in.txt").output.startsWith("Usage:"));
	}

	@Test
	public void getYesterdayPrintsYesterday() throws Exception {
		// Using UTC for both the child JVM and the expected value makes both sides compute the
		// date in the same zone.
		ChildJvm run = ChildJvm.run(tmp.getRoot(), Arrays.asList("-Duser.timezone=UTC"), GetYesterday.class, "-f", "yyyy-MM-dd");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// The expected value is exactly 24 hours before now, formatted as yyyy-MM-dd.
		assertEquals(format.format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000)) + "\n", run.output);
		assertTrue(ChildJvm.run(tmp.getRoot(), GetYesterday.class).output.startsWith("Usage:"));
	}

	@Test
	public void printFileAsAsciiCharsInDecimalAndHex() throws Exception {
		file("in.txt", "AB\nc\n");
		ChildJvm.run(tmp.getRoot(), PrintFileAsAsciiChars.class, "-i", "in.txt", "-o", "dec.txt");
		ChildJvm.run(tmp.getRoot(), PrintFileAsAsciiChars.class, "-h", "-i", "in.txt", "-o", "hex.txt");
		// Each input line becomes one output line of space-separated character codes, in decimal
		// by default and in hex with -h; for example, "AB" gives 65 66 or 41 42.
		assertEquals("65 66\n99\n", ChildJvm.read(new File(tmp.getRoot(), "dec.txt")));
		assertEquals("41 42\n63\n", ChildJvm.read(new File(tmp.getRoot(), "hex.txt")));
		// A missing input file gives exit value 1, and no Wrote message is printed.
		ChildJvm run = ChildJvm.run(tmp.getRoot(), PrintFileAsAsciiChars.class, "-i", "missing.txt", "-o", "none.txt");
		assertEquals(run.output, 1, run.exitValue);
		assertFalse(run.output, run.output.contains("Wrote"));
	}

	@Test
	public void executeOSCommandCollectsStdErrAndExitValue() throws Exception {
		// With no arguments, the tool's error output must report that class aaabb can't be loaded,
		// and its output must end with exit value 1.
		ChildJvm run = ChildJvm.run(tmp.getRoot(), ExecuteOSCommand.class);
		assertTrue(run.output, run.output.contains("stderr----------------------------\nError: Could not find or load main class aaabb"));
		assertTrue(run.output, run.output.endsWith("Exit value: 1\n"));
		// One instance runs several commands. The second result holds only its own output, not the
		// earlier command's.
		ExecuteOSCommand command = new ExecuteOSCommand();
		command.exec("echo one");
		assertEquals(Arrays.asList("two"), command.exec("echo two").getStdOut());
		// The array form runs sh with the script as a single argument. Its standard output,
		// standard error and exit code 3 come back separately.
		ExecuteOSCommand.CommandResult result = command.exec(new String[] {"sh", "-c", "echo out; echo err >&2; exit 3"});
		assertEquals(Arrays.asList("out"), result.getStdOut());
		assertEquals(Arrays.asList("err"), result.getStdErr());
		assertEquals(3, result.getExitValue());
	}
}

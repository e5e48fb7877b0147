/*
 * Checks that GenerateJarIncludes, run in a project folder with a .classpath file and workspace
 * preferences, writes a class-path list and a deployment list. It resolves workspace classpath
 * variables, and it leaves entries matching the exclusion pattern out of the deployment list only.
 */
package com.ixlero.util.jarinfo;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixlero.util.ChildJvm;

public class GenerateJarIncludesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesClasspathAndDeploymentListWithWorkspaceVariables() throws Exception {
		// The workspace preferences define two classpath variables, one naming a jar and one
		// naming a folder.
		ChildJvm.write(new File(tmp.getRoot(),
				"ws/.metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.jdt.core.prefs"),
				"org.eclipse.jdt.core.classpathVariable.EXTLIB=/opt/ext/ext.jar\n"
				+ "org.eclipse.jdt.core.classpathVariable.LIB_HOME=/opt/libs\n");
		// The var entries are a bare variable, a variable followed by a subpath, and one that is
		// not defined. The src and output entries contribute no library.
		File project = ChildJvm.write(new File(tmp.getRoot(), "ws/proj/.classpath"),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n"
				+ "<classpathentry kind=\"src\" path=\"src\"/>\n"
				+ "<classpathentry kind=\"lib\" path=\"lib/log4j.jar\"/>\n"
				+ "<classpathentry kind=\"lib\" path=\"lib/junit.jar\"/>\n"
				+ "<classpathentry kind=\"var\" path=\"EXTLIB\"/>\n"
				+ "<classpathentry kind=\"var\" path=\"LIB_HOME/ext/x.jar\"/>\n"
				+ "<classpathentry kind=\"var\" path=\"UNDEFINED\"/>\n"
				+ "<classpathentry kind=\"output\" path=\"bin\"/>\n</classpath>\n").getParentFile();
		// -w points at the workspace one level above the project, and -e excludes anything
		// matching junit.
		ChildJvm.run(project, GenerateJarIncludes.class, "-w", "..", "-c", "cp.txt", "-d", "deploy.txt", "-e", ".*junit.*");
		// The class path keeps every library, each followed by a semicolon. The undefined variable
		// contributes nothing.
		assertEquals("lib/log4j.jar;lib/junit.jar;/opt/ext/ext.jar;/opt/libs/ext/x.jar;", ChildJvm.read(new File(project, "cp.txt")));
		// The deployment list is the same libraries one per line, minus the entry matching -e.
		assertEquals("lib/log4j.jar\n/opt/ext/ext.jar\n/opt/libs/ext/x.jar\n", ChildJvm.read(new File(project, "deploy.txt")));
	}
}

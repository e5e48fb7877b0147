package com.ixlero.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a tool's main in a child JVM on the test class path, as a user runs it, and keeps its
 * exit value and its standard out and error together.
 */
public class ChildJvm {
	public final int exitValue;
	public final String output;

	private ChildJvm(int exitValue, String output) {
		this.exitValue = exitValue;
		this.output = output;
	}

	/**
	 * @param dir the working directory
	 * @param jvmOptions options before the class name, such as -Dname=value
	 */
	public static ChildJvm run(File dir, List<String> jvmOptions, Class<?> mainClass, String... args)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(jvmOptions);
		command.add(mainClass.getName());
		command.addAll(Arrays.asList(args));
		File log = File.createTempFile("childjvm", ".log");
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(log).start();
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IOException(mainClass.getName() + " did not end: " + read(log));
		}
		String output = read(log);
		log.delete();
		return new ChildJvm(process.exitValue(), output);
	}

	public static ChildJvm run(File dir, Class<?> mainClass, String... args) throws IOException, InterruptedException {
		return run(dir, new ArrayList<String>(), mainClass, args);
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}

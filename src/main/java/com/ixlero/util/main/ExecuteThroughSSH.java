package com.ixlero.util.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Runs commands on a remote host over SSH (port 22), with a password or a private key file.
 * The host key is accepted without a known-hosts file. A command's standard output and error
 * are collected in full before the call returns, and the connection is then ended, so a caller
 * that never calls close() still lets the JVM exit.
 */
public class ExecuteThroughSSH {
	private static final int SSH_PORT = 22;
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ExecuteThroughSSH.class);

	private Session session;
	private Channel channel;
	private OutputStream shellInput;
	private Response response;

	/**
	 * The complete standard output and error of a remote command.
	 */
	public static class Response {
		private final ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
		private final ByteArrayOutputStream stdErr = new ByteArrayOutputStream();
		private int exitStatus = -1;

		public InputStream getStdOut() {
			return new ByteArrayInputStream(stdOut.toByteArray());
		}

		public InputStream getStdErr() {
			return new ByteArrayInputStream(stdErr.toByteArray());
		}

		public int getExitStatus() {
			return exitStatus;
		}
	}

	/**
	 * Thrown when a remote file can't be read; the message names the host and the file.
	 */
	public static class ExecuteThroughSSHException extends Exception {
		private static final long serialVersionUID = 1L;

		public ExecuteThroughSSHException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Runs the command and waits for it to end.
	 * @param keyFile the private key file, or null to log in with the password
	 */
	public Response executeCommand(String host, String user, String password, String keyFile, String command)
	throws IOException {
		ChannelExec channelExec = (ChannelExec) openChannel(host, user, password, keyFile, null, "exec");
		channelExec.setCommand(command);
		channelExec.setInputStream(null);
		start(channelExec);
		waitForEnd();
		return response;
	}

	/**
	 * Starts a remote shell and sends it the command; shellCommand sends more and ends it.
	 * @param keyFile the private key file, or null to log in with the password
	 * @param passphrase the key file's passphrase, or null
	 */
	public Response startShell(String host, String user, String password, String keyFile, String passphrase, String command)
	throws IOException {
		ChannelShell channelShell = (ChannelShell) openChannel(host, user, password, keyFile, passphrase, "shell");
		channelShell.setPty(false);
		shellInput = channelShell.getOutputStream();
		start(channelShell);
		shellCommand(command, false);
		return response;
	}

	/**
	 * Sends the text to the shell, ends the shell's input and waits until the shell exits.
	 */
	public void shellCommand(String text) throws IOException {
		shellCommand(text, true);
	}

	private void shellCommand(String text, boolean bLast) throws IOException {
		if (shellInput == null) {
			throw new IOException("No shell started");
		}
		shellInput.write(text.getBytes());
		shellInput.flush();
		if (bLast) {
			shellInput.close();
			waitForEnd();
		}
	}

	/**
	 * Ends the connection.
	 */
	public void close() {
		if (channel != null) {
			channel.disconnect();
		}
		if (session != null) {
			session.disconnect();
		}
	}

	/**
	 * @return the text as one word of a remote shell's command line, in single quotes
	 */
	public static String quote(String text) {
		return "'" + text.replace("'", "'\\''") + "'";
	}

	/**
	 * @return the text of the remote file
	 */
	public static String getRemoteFile(String host, String user, String password, String keyFile, String remotePath)
	throws ExecuteThroughSSHException {
		return new String(readRemoteFile(host, user, password, keyFile, remotePath).stdOut.toByteArray());
	}

	/**
	 * Copies the remote file to the local file.
	 */
	public static void getRemoteFile(String host, String user, String password, String keyFile, String remotePath, File localFile)
	throws ExecuteThroughSSHException {
		Response response = readRemoteFile(host, user, password, keyFile, remotePath);
		try (OutputStream out = new FileOutputStream(localFile)) {
			response.stdOut.writeTo(out);
		} catch (IOException ex) {
			throw new ExecuteThroughSSHException("Writing local file '" + localFile + "' from file '" + remotePath
					+ "' on host '" + host + "': " + ex.getMessage(), ex);
		}
	}

	private static Response readRemoteFile(String host, String user, String password, String keyFile, String remotePath)
	throws ExecuteThroughSSHException {
		Response response;
		try {
			response = new ExecuteThroughSSH().executeCommand(host, user, password, keyFile, "cat " + quote(remotePath));
		} catch (IOException ex) {
			throw new ExecuteThroughSSHException("Reading file '" + remotePath + "' on host '" + host + "', user '" + user
					+ "': " + ex.getMessage(), ex);
		}
		if (response.exitStatus != 0) {
			throw new ExecuteThroughSSHException("Reading file '" + remotePath + "' on host '" + host + "', user '" + user
					+ "': " + response.stdErr.toString().trim(), null);
		}
		return response;
	}

	private Channel openChannel(String host, String user, String password, String keyFile, String passphrase, String type)
	throws IOException {
		try {
			JSch jsch = new JSch();
			if (keyFile != null) {
				jsch.addIdentity(keyFile, passphrase);
			}
			session = jsch.getSession(user, host, SSH_PORT);
			if (password != null) {
				session.setPassword(password);
			}
			session.setConfig("StrictHostKeyChecking", "no");
			session.setDaemonThread(true);
			logger.debug("Connecting to " + user + "@" + host);
			session.connect();
			channel = session.openChannel(type);
			response = new Response();
			channel.setOutputStream(response.stdOut);
			channel.setExtOutputStream(response.stdErr);
			return channel;
		} catch (JSchException ex) {
			close();
			throw new IOException(ex.getMessage(), ex);
		}
	}

	private void start(Channel channelToStart) throws IOException {
		try {
			channelToStart.connect();
		} catch (JSchException ex) {
			close();
			throw new IOException(ex.getMessage(), ex);
		}
	}

	/**
	 * Waits until the remote side closes the channel, then ends the connection.
	 */
	private void waitForEnd() throws IOException {
		try {
			while (!channel.isClosed()) {
				Thread.sleep(10);
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted waiting for the remote command", ex);
		} finally {
			response.exitStatus = channel.getExitStatus();
			close();
		}
	}
}

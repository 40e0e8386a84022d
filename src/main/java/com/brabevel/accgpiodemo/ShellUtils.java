/*
 * Runs command lines in one su or sh process by writing them to its standard input and then
 * "exit", and collects the output into a CommandResult. Standard error is read on a separate
 * thread through a FutureTask while the calling thread reads standard output, and the exit code is
 * taken only after both streams have ended.
 */
package com.brabevel.accgpiodemo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ShellUtils {
	public static class CommandResult {
		/**
		 * Stays -1 when starting, writing or reading throws before waitFor returns.
		 */
		public int result = -1;
		public String successMsg;
		public String errorMsg;
	}

	public CommandResult execCommand(String command, boolean isRoot) {
		return execCommand(new String[] { command }, isRoot);
	}

	// runs the commands in one root (su) or plain (sh) shell found on PATH
	public CommandResult execCommand(String[] commands, boolean isRoot) {
		CommandResult commandResult = new CommandResult();
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			final InputStream errorStream = process.getErrorStream();
			// Draining stderr in parallel keeps a full stderr pipe from stalling the shell while
			// this thread blocks on stdout.
			FutureTask<String> errorLines = new FutureTask<>(() -> readLines(errorStream));
			new Thread(errorLines).start();
			OutputStream os = process.getOutputStream();
			for (String command : commands) {
				os.write((command + "\n").getBytes());
			}
			// "exit" plus closing stdin ends the shell, so stdout reaches end of stream and
			// readLines returns.
			os.write("exit\n".getBytes());
			os.close();
			commandResult.successMsg = readLines(process.getInputStream());
			// Blocks until the stderr thread finishes; an IOException there arrives wrapped in
			// ExecutionException.
			commandResult.errorMsg = errorLines.get();
			commandResult.result = process.waitFor();
		} catch (IOException | InterruptedException | ExecutionException e) {
			commandResult.errorMsg = e.toString();
		} finally {
			if (process != null) {
				process.destroy(); // also closes its streams
			}
		}
		return commandResult;
	}

	private String readLines(InputStream in) throws IOException {
		StringBuilder lines = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.append(line).append('\n');
		}
		// Drops the newline added after the last line: lines "a" and "b" give "a\nb", and no
		// output gives "".
		return lines.length() == 0 ? "" : lines.substring(0, lines.length() - 1);
	}
}

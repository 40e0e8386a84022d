package com.brabevel.accgpiodemo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ShellUtils {
	public static class CommandResult {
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
		try {
			Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			OutputStream os = process.getOutputStream();
			for (String command : commands) {
				os.write((command + "\n").getBytes());
			}
			os.write("exit\n".getBytes());
			os.close();
			commandResult.successMsg = readLines(process.getInputStream());
			commandResult.errorMsg = readLines(process.getErrorStream());
			commandResult.result = process.waitFor();
		} catch (IOException | InterruptedException e) {
			commandResult.errorMsg = e.toString();
		}
		return commandResult;
	}

	private String readLines(InputStream in) throws IOException {
		StringBuilder lines = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.append(line);
		}
		return lines.toString();
	}
}

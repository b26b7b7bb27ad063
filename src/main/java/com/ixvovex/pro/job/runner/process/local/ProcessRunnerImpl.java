/*
 * Starts the command with ProcessBuilder in the given directory; the standard streams stay pipes
 * that the caller must read and write.
 */
package com.ixvovex.pro.job.runner.process.local;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProcessRunnerImpl implements ProcessRunner {

	@Override
	public Process start(List<String> command, File workingDirectory) throws IOException {
		return new ProcessBuilder(command).directory(workingDirectory).start();
	}
}

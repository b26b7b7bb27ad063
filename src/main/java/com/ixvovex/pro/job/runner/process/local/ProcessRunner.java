/*
 * Separates launching an operating-system process from the session logic that uses it.
 */
package com.ixvovex.pro.job.runner.process.local;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Starts an operating-system process.
 */
public interface ProcessRunner {

	Process start(List<String> command, File workingDirectory) throws IOException;
}

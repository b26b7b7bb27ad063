package com.ixvovex.pro.job.runner.config;

/**
 * Reads the major number of a component version such as "5.3.1".
 */
public final class VersionParser {

	private VersionParser() {
	}

	public static Integer parseVersion(String version) {
		if (version == null || version.isBlank()) {
			throw new IllegalArgumentException("No component version set");
		}
		// "5.3.1" gives 5. A first part that is not a number throws NumberFormatException.
		return Integer.valueOf(version.trim().split("\\.")[0]);
	}
}

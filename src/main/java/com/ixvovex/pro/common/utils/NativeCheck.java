/*
 * Works out once which operating system and CPU architecture the JVM runs on, from the os.name and
 * os.arch system properties, and hands back the cached enum values.
 */
package com.ixvovex.pro.common.utils;

import java.util.Locale;

public final class NativeCheck {

	private NativeCheck() {
		// util class
	}
	
	public static enum OSType {
		Windows,
		Linux,
		Other
	}

	public static enum ArchType {
		x86,
		amd64,
		Other
	}
	
	public static OSType getOperatingSystemType() {
		return LazyHolder.detectedOS;
	}
	
	public static ArchType getArchitectureType() {
		return LazyHolder.detectedArch;
	}
	
	/**
	 * The JVM initializes this nested class only on first access, so detection runs lazily, once
	 * and thread-safely.
	 */
	private static class LazyHolder {
		static final OSType detectedOS = getDetectedOS();
		static final ArchType detectedArch = getArchitecture();
		private static OSType getDetectedOS() {
			OSType osType;
			// The test is a substring check on the lower-cased name; an absent property falls back
			// to "generic" and so to Other.
			String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
			if (os.contains("win")) {
				osType = OSType.Windows;
			} else if (os.contains("nux")) {
				osType = OSType.Linux;
			} else {
				osType = OSType.Other;
			}
			return osType;
		}
		
		private static ArchType getArchitecture() {
			ArchType archType;
			String arch = System.getProperty("os.arch", "generic").toLowerCase(Locale.ENGLISH);
			if (arch.contains("i386")) {
				archType = ArchType.x86;
			} else if (arch.contains("amd64")) {
				archType = ArchType.amd64;
			} else {
				archType = ArchType.Other;
			}
			return archType;
		}
	}

}

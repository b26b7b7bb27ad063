package com.ixvovex.pro.common.utils;

import org.apache.commons.lang3.SystemUtils;

/**
 * Simple utility class. All static functions.
 */
public class LibUtils {

	/**
	 * no constructor, util class. all static functions
	 */
	private LibUtils() {
	}

	/**
	 * @return the file name of the IXVOVEX PRO session program for the current OS
	 */
	public static String getIxvovexSessionProg() {
		// Any Unix-like OS, macOS included, gets the name without an extension; every other OS
		// gets the ".exe" name.
		return SystemUtils.IS_OS_UNIX ? "IxvovexPROSession" : "IxvovexPROSession.exe";
	}

	/**
	 * @return the file name of the IXVOVEX PRO client library for the current OS
	 */
	public static String getIxvovexServerLib() {
		// Same OS split as the session program: ".so" on Unix-like systems, ".dll" everywhere
		// else.
		return SystemUtils.IS_OS_UNIX ? "IxvovexPROClient.so" : "IxvovexPROClient.dll";
	}

}

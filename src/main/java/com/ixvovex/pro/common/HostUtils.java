package com.ixvovex.pro.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name of the machine this server runs on.
 */
public final class HostUtils {

	private static final Logger logger = LoggerFactory.getLogger(HostUtils.class);

	/**
	 * Volatile so a name stored by one thread is seen by the others without locking.
	 */
	private static volatile String hostName;

	private HostUtils() {
	}

	/**
	 * The local host name, looked up once; when the lookup fails the HOSTNAME or COMPUTERNAME
	 * environment variable is used, and "localhost" as the last resort.
	 */
	public static String getThisHostName() {
		String name = hostName;
		// Concurrent first calls may each do the lookup; every result is a usable name and the
		// last one written stays.
		if (name == null) {
			name = lookUpHostName();
			hostName = name;
		}
		return name;
	}

	private static String lookUpHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.warn("Could not look up the local host name: {}", e.getMessage());
		}
		// HOSTNAME is tried before COMPUTERNAME, and empty values are skipped.
		for (String variable : new String[] { "HOSTNAME", "COMPUTERNAME" }) {
			String value = System.getenv(variable);
			if (value != null && !value.isEmpty()) {
				return value;
			}
		}
		return "localhost";
	}
}

package com.ixvovex.pro.armi.publishing;

/** Version of the server and of the client library it ships (remote API struct). */
public class PROVersion {
	public int majorVersion;
	public int minorVersion;
	public int patch;
	public int revision;
	/**
	 * The numeric parts are ints; clientLibraryVersion is a free string.
	 */
	public String clientLibraryVersion;

	public PROVersion() {
	}
}

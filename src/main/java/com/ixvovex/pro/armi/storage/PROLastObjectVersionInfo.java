package com.ixvovex.pro.armi.storage;

/** An object with its last version (remote API struct). */
public class PROLastObjectVersionInfo {
	public String objectId;
	public String label;
	public String versionId;
	public String createDate;
	/**
	 * A long, so sizes above Integer.MAX_VALUE fit.
	 */
	public long size;

	public PROLastObjectVersionInfo() {
	}
}

package com.ixvovex.pro.armi.storage;

/** A version of a storage object (remote API struct). */
public class PROObjectVersionInfo {
	public String id;
	public String label;
	public String[] path;
	/**
	 * A long, so sizes above Integer.MAX_VALUE fit.
	 */
	public long size;
	public String createDate;

	public PROObjectVersionInfo() {
	}
}

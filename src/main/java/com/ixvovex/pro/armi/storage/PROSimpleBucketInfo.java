package com.ixvovex.pro.armi.storage;

/** A bucket as listed in pages (remote API struct). */
public class PROSimpleBucketInfo {
	public String id;
	public String label;
	public String createDate;

	/**
	 * A lighter form of PROBucketInfo, without path, object count or authorization.
	 */
	public PROSimpleBucketInfo() {
	}
}

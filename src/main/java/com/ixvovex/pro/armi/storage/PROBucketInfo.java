package com.ixvovex.pro.armi.storage;

import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;

import java.util.ArrayList;
import java.util.List;

/** A storage bucket (remote API struct). */
public class PROBucketInfo {
	public String id;
	public String label;
	public String[] path;
	public int objects;
	public String createDate;
	public List<PROEntityAuthorization> authorization;

	public PROBucketInfo() {
		// Empty, not null, for a bucket that is not found (PublishingService.bucketExists).
		id = "";
		// An empty list rather than null, so the ACL of any bucket can be read without a null
		// check.
		authorization = new ArrayList<>();
	}
}

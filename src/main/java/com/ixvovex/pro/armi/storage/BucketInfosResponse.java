package com.ixvovex.pro.armi.storage;

import java.util.ArrayList;
import java.util.List;

/** A page of buckets; continuationToken asks for the next one (remote API struct). */
public class BucketInfosResponse {
	public List<PROSimpleBucketInfo> bucketObjectInfos;
	public String continuationToken;

	public BucketInfosResponse() {
		// Starts empty, not null, so a final empty page can still be iterated.
		bucketObjectInfos = new ArrayList<>();
	}
}

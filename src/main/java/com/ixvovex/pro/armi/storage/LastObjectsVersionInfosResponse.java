package com.ixvovex.pro.armi.storage;

import java.util.ArrayList;
import java.util.List;

/** A page of objects with their last version; continuationToken asks for the next one (remote API struct). */
public class LastObjectsVersionInfosResponse {
	public List<PROLastObjectVersionInfo> lastObjectInfos;
	public String continuationToken;

	public LastObjectsVersionInfosResponse() {
		// Starts empty, not null, so a page without objects can be iterated directly.
		lastObjectInfos = new ArrayList<>();
	}
}

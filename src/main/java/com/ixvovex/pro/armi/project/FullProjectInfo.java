package com.ixvovex.pro.armi.project;

import com.ixvovex.pro.armi.publishing.PROProjectEntry;

/** A project with the caller's permissions on it and its tags (remote API struct). */
public class FullProjectInfo {
	public PROProjectEntry project;
	public RWX permissions;
	public String[] tags;

	public FullProjectInfo() {
		project = new PROProjectEntry();
		// tags is left null; only project and permissions are pre-filled.
		permissions = new RWX();
	}
}

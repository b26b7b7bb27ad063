/*
 * Plain public-field record of one storage object for the remote API: where it lives, its file
 * name and type, how many versions it has, its last version id and its access list.
 */
package com.ixvovex.pro.armi.storage;

import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;

import java.util.ArrayList;
import java.util.List;

/** A storage object (remote API struct). */
public class PROObjectInfo {
	public String id;
	public String label;
	public String[] path;
	public String fileName;
	public String type;
	public int versions;
	public String lastVersionID;
	public List<PROEntityAuthorization> authorization;

	public PROObjectInfo() {
		// Starts empty rather than null.
		authorization = new ArrayList<>();
	}
}

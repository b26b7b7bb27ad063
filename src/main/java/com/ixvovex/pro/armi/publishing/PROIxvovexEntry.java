/*
 * Holds one published version's record. The constructor creates ixvovex and an empty authorization
 * list, so both are non-null on a new instance, while the String fields stay null until set.
 */
package com.ixvovex.pro.armi.publishing;

import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;

import java.util.ArrayList;
import java.util.List;

/** A published IXVOVEX version (remote API struct). */
public class PROIxvovexEntry {
	public PROIxvovex ixvovex;
	public String architecture;
	public String description;
	public String clientStoredID;
	public List<PROEntityAuthorization> authorization;
	public String storedID;
	public String datePublish;

	public PROIxvovexEntry() {
		ixvovex = new PROIxvovex();
		authorization = new ArrayList<>();
	}
}

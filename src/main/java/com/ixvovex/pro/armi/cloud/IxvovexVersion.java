package com.ixvovex.pro.armi.cloud;

import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;

import java.util.List;

/** A runtime version image that can be activated for publishing (remote API struct). */
public class IxvovexVersion {
	public String id;
	public boolean activated;
	/**
	 * activation_date is plain text rather than a date type, and authorization stays null until it
	 * is set.
	 */
	public String activation_date;
	public List<PROEntityAuthorization> authorization;

	public IxvovexVersion() {
	}
}

package com.ixvovex.pro.armi.authentication;

/** Access bits granted or denied to one user or group entity (remote API struct). */
public class PROEntityAuthorization {
	public int entity;
	/**
	 * This defaults to false, so a freshly built entry grants the bits rather than denying them.
	 */
	public boolean deny;
	public int authorization;

	public PROEntityAuthorization() {
	}
}

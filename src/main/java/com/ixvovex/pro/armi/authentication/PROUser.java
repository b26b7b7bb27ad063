package com.ixvovex.pro.armi.authentication;

/** A user of an authentication environment (remote API struct). */
public class PROUser {
	/**
	 * Has the same three fields as Api.User, but the two are distinct types.
	 */
	public int entity;
	public String environment;
	public String username;

	public PROUser() {
	}
}

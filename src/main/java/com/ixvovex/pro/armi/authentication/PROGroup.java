package com.ixvovex.pro.armi.authentication;

/** A group of an authentication environment (remote API struct). */
public class PROGroup {
	/**
	 * entity is a number, while environment and groupname give the group as text.
	 */
	public int entity;
	public String environment;
	public String groupname;

	public PROGroup() {
	}
}

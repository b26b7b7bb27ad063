package com.ixvovex.pro.armi.authentication;

/** A user or group entity with its environment (remote API struct). */
public class PROEntInfo {
	public int entity;
	public String name;
	public PROEnvInfo environment;
	public String fullname;
	public String email;
	public String description;

	public PROEntInfo() {
		// environment starts non-null, unlike the other reference fields, which begin as null.
		environment = new PROEnvInfo();
	}
}

package com.ixvovex.pro.armi.authentication;

import java.util.List;

/** An authentication environment (remote API struct). */
public class PROEnvInfo {
	public int id;
	public String name;
	public String description;
	/**
	 * This list is null after construction, because the constructor creates no list.
	 */
	public List<PROEntityAuthorization> authorization;

	public PROEnvInfo() {
	}
}

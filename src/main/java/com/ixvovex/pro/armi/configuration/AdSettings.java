package com.ixvovex.pro.armi.configuration;

/** Active Directory service account settings (remote API struct). */
public class AdSettings {
	public String domain;
	public String username;
	/**
	 * The password is held as a plain String field.
	 */
	public String password;

	public AdSettings() {
	}
}

package com.ixvovex.pro.armi.authentication;

/** An API key of the calling user (remote API struct). */
public class PROAPIKeyInfo {
	public String name;
	public String apiKey;
	/**
	 * expiryDate is a String, the same form in which AddAPIKey takes it.
	 */
	public String expiryDate;
	public String[] scopes;

	public PROAPIKeyInfo() {
	}
}

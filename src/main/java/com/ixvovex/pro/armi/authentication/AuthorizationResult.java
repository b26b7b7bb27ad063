package com.ixvovex.pro.armi.authentication;

/** Outcome of applying authorizations to one entity (remote API struct). */
public class AuthorizationResult {
	/**
	 * result is an int code for each entity that ApplyAuthorizations returns.
	 */
	public int entity;
	public int result;

	public AuthorizationResult() {
	}
}

package com.ixvovex.pro.armi.service;

/** An environment variable of a container (remote API struct). */
public class EnvironmentVariable {
	public String name;
	public String value;

	/**
	 * name and value both start as null.
	 */
	public EnvironmentVariable() {
	}
}

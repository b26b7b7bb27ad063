package com.ixvovex.pro.armi.project;

/** Read, write and execute permissions (remote API struct). */
public class RWX {
	public boolean canRead;
	public boolean canWrite;
	public boolean canExecute;

	/**
	 * All three flags start false, so a new RWX grants nothing.
	 */
	public RWX() {
	}
}

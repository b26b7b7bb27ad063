package com.ixvovex.pro.armi.launcher;

/** A seat as listed to administrators (remote API struct). */
public class SeatEntry {
	public String id;
	public String user;
	public String state;
	public String creationTime;
	public String expirationTime;

	/**
	 * No-argument constructor; every field starts as null.
	 */
	public SeatEntry() {
	}
}

package com.ixvovex.pro.armi.authentication;

/** The credential passed with every authenticated call (remote API struct). */
public class PROTicket {
	public PROUser user;
	public int[] groups;
	public long expiration;
	public String dnsName;
	public int sequenceNumber;
	public boolean useAD;
	public boolean mfa_required;
	public String ticketHash;
	/**
	 * Services take the whole struct, so every field here travels with each call.
	 */
	public String apiKey;

	public PROTicket() {
	}
}

package com.ixvovex.pro.armi.authentication;

/** One step of a domain (SPNEGO/SSPI) login: token in and out, and the ticket when done (remote API struct). */
public class DomainNegotationData {
	/**
	 * The constructor sets nothing, so all four fields start out null.
	 */
	public String key;
	public byte[] data;
	public PROTicket ticket;
	public String responseMessage;

	public DomainNegotationData() {
	}
}

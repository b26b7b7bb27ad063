package com.ixvovex.pro.armi.restsession;

/** State and address of a REST session (remote API struct). */
public class RESTSessionInfo {
	public String sessionID;
	public String address;
	/**
	 * port and state start at 0; sessionID and address start null.
	 */
	public int port;
	public int state;

	public RESTSessionInfo() {
	}
}

package com.ixvovex.pro.armi.session;

/** Client-side information about a session request (remote API struct). */
public class PRORequestInfo {
	public String clientReference;
	public String description;
	public String procedure;
	public int timeOut;
	public String inputDataVersion;
	public String outputDataVersion;
	public String logFileVersion;
	public String errorMessage;
	public int errorCode;
	public int status;

	/**
	 * Numeric fields start at 0 and strings start as null.
	 */
	public PRORequestInfo() {
	}
}

package com.ixvovex.pro.armi.datasession;

/** A running data session (remote API struct). */
public class DataSession {
	public String id;
	public String username;
	public String environment;
	public String projectName;
	public String projectVersion;
	public String processId;
	public String deviceId;
	/**
	 * createTime is text rather than a time type.
	 */
	public String createTime;

	public DataSession() {
	}
}

/*
 * Plain public-field record of one session's usage for the remote API: its ids, the account,
 * environment, user and app, and its start, duration and peak memory.
 */
package com.ixvovex.pro.armi.session;

/** Usage of one session (remote API struct). */
public class SessionUsage {
	public String sessionId;
	public String sessionType;
	public String accountName;
	public String environment;
	public String username;
	public String appName;
	public String appVersion;
	public long startedAt;
	public long duration;
	public long peakMemory;

	public SessionUsage() {
	}
}

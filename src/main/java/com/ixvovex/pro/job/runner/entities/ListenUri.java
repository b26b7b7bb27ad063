/*
 * Holds where a listening session can be reached; the no-argument constructor and setters let it
 * be filled field by field.
 */
package com.ixvovex.pro.job.runner.entities;

/**
 * Host and port a session listens on.
 */
public class ListenUri {

	private String host;
	private int port;

	public ListenUri() {
	}

	public ListenUri(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String toString() {
		// For example, host "localhost" and port 40123 give "localhost:40123".
		return host + ":" + port;
	}
}

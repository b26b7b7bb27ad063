package com.ixvovex.pro.armi.service;

/** Describes an external service to start (remote API struct). */
public class ExternalServiceRequest {
	public String serviceName;
	public String imageName;
	public String imageVersion;
	/**
	 * imagePort is a String here, while AppConfig.listenPort is an int.
	 */
	public String imagePort;
	public String commandLine;

	public ExternalServiceRequest() {
	}
}

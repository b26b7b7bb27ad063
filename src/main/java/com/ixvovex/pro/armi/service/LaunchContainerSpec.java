package com.ixvovex.pro.armi.service;

/** What container to launch and how (remote API struct). */
public class LaunchContainerSpec {
	public String serviceId;
	public ContainerImage image;
	public AppConfig appConfig;

	/**
	 * image and appConfig are non-null right after construction; serviceId starts null.
	 */
	public LaunchContainerSpec() {
		image = new ContainerImage();
		appConfig = new AppConfig();
	}
}

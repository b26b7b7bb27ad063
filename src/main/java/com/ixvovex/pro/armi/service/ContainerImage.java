package com.ixvovex.pro.armi.service;

/** Image of a container (LaunchContainerSpec.image) (remote API struct). */
public class ContainerImage {
	public String name;
	public String tag;

	/**
	 * name and tag both start as null.
	 */
	public ContainerImage() {
	}
}

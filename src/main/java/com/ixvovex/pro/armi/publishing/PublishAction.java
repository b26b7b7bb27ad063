package com.ixvovex.pro.armi.publishing;

/** How a publication treats an existing project (remote API struct). */
public class PublishAction {
	/**
	 * behavior is a bare int; updateProject is non-null right after construction.
	 */
	public int behavior;
	public PROProject updateProject;

	public PublishAction() {
		updateProject = new PROProject();
	}
}

package com.ixvovex.pro.armi.project;

/** A project category (remote API struct). */
public class Category {
	/**
	 * Keep the empty-string defaults: PROProjectEntry builds a default Category.
	 */
	public String id;
	public String value;

	public Category() {
		// Empty, not null, for "no category" (PublishingHelper.createCategory, UserProjectServiceImpl.comparator).
		id = "";
		value = "";
	}
}

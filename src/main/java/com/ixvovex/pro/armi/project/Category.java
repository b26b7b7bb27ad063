package com.ixvovex.pro.armi.project;

/** A project category (remote API struct). */
public class Category {
	public String id;
	public String value;

	public Category() {
	}
}

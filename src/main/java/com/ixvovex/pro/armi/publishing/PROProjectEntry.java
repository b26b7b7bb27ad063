/*
 * Holds one published project's record, nesting its PROProject identity, its PROIxvovexEntry,
 * key-value attributes, authorizations and Category.
 */
package com.ixvovex.pro.armi.publishing;

import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.project.Category;
import com.ixvovex.pro.armi.server.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

/** A published project (remote API struct). */
public class PROProjectEntry {
	public PROProject project;
	public String description;
	public PROIxvovexEntry ixvovex;
	public String storedID;
	public List<KeyValuePair> attributes;
	public int existing;
	public List<PROEntityAuthorization> authorization;
	public Category category;

	/**
	 * Each non-String object field gets a fresh instance here, so a new entry has no null nested
	 * struct or list. description and storedID stay null, and existing stays 0.
	 */
	public PROProjectEntry() {
		project = new PROProject();
		ixvovex = new PROIxvovexEntry();
		attributes = new ArrayList<>();
		authorization = new ArrayList<>();
		category = new Category();
	}
}

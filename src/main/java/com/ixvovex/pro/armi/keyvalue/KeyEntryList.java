package com.ixvovex.pro.armi.keyvalue;

import java.util.List;

/** Keys found in the key/value store (remote API struct). */
public class KeyEntryList {
	/**
	 * This list is null after construction, because the constructor creates no list.
	 */
	public List<KeyData> dataEntries;

	public KeyEntryList() {
	}
}

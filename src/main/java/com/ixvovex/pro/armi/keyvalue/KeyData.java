package com.ixvovex.pro.armi.keyvalue;

/** A key of the key/value store without its value (remote API struct). */
public class KeyData {
	public String key;
	public String mimeType;
	/**
	 * serialNo and mimeType mirror the fields in ValueData; only the value bytes are left out.
	 */
	public int serialNo;

	public KeyData() {
	}
}

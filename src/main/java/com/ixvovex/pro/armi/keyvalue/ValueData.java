package com.ixvovex.pro.armi.keyvalue;

/** A value of the key/value store (remote API struct). */
public class ValueData {
	/**
	 * The raw bytes, with mimeType saying how to read them.
	 */
	public byte[] value;
	public String mimeType;
	public int serialNo;

	public ValueData() {
	}
}

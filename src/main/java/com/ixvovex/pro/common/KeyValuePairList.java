package com.ixvovex.pro.common;

import com.ixvovex.pro.armi.server.KeyValuePair;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored form of a list of key/value attributes (e.g. the attributes column of a published
 * project): a JSON array of {"key": ..., "value": ...} objects in list order, e.g.
 * [{"key":"Arguments","value":"-x"}]. An empty or null list is stored as "".
 */
public class KeyValuePairList {

	private final List<KeyValuePair> pairs;

	/**
	 * A view of a stored attribute string, for looking up single attributes.
	 */
	public KeyValuePairList(String encoded) {
		pairs = decode(encoded);
	}

	/**
	 * The value of the first pair with this key, or "" when there is none.
	 */
	public String getAttribute(String key) {
		for (KeyValuePair pair : pairs) {
			// key must not be null; pairs with a null key never match.
			if (key.equals(pair.key)) {
				return pair.value == null ? "" : pair.value;
			}
		}
		return "";
	}

	/**
	 * Reverse of toString; null or blank gives an empty list.
	 */
	public static List<KeyValuePair> decode(String encoded) {
		List<KeyValuePair> result = new ArrayList<>();
		// Both null and blank give a new empty list, never null.
		if (encoded == null || encoded.isBlank()) {
			return result;
		}
		// Any JSON that is not an array, or an element that is not an object, throws
		// IllegalStateException.
		for (JsonElement element : JsonParser.parseString(encoded).getAsJsonArray()) {
			JsonObject object = element.getAsJsonObject();
			KeyValuePair pair = new KeyValuePair();
			pair.key = getString(object, "key");
			pair.value = getString(object, "value");
			result.add(pair);
		}
		return result;
	}

	public static String toString(List<KeyValuePair> pairs) {
		// An empty list is stored as "" rather than "[]", and decode turns "" back into an empty
		// list.
		if (pairs == null || pairs.isEmpty()) {
			return "";
		}
		JsonArray array = new JsonArray();
		for (KeyValuePair pair : pairs) {
			JsonObject object = new JsonObject();
			object.addProperty("key", pair.key);
			// A null key or value is written as JSON null, and getString reads it back as null.
			object.addProperty("value", pair.value);
			array.add(object);
		}
		return array.toString();
	}

	private static String getString(JsonObject object, String name) {
		JsonElement element = object.get(name);
		// A missing member and JSON null both give null; a number gives its text.
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}
}

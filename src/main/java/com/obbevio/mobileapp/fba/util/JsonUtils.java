package com.obbevio.mobileapp.fba.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient JSON reads: a missing key gives null (NaN for a number).
 */
public final class JsonUtils {

	public static JSONObject getObject(JSONObject json, String key) {
		return json.optJSONObject(key);
	}

	public static JSONArray getArray(JSONObject json, String key) {
		return json.optJSONArray(key);
	}

	public static String getString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	public static double getDouble(JSONObject json, String key) {
		return json.optDouble(key);
	}

	/**
	 * Each element as a string; an empty array for null.
	 */
	public static String[] toStringArray(JSONArray array) {
		String[] strings = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.optString(i);
		}
		return strings;
	}
}

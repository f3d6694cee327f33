/*
 * Thin wrapper over a private SharedPreferences file chosen by name, giving long and string reads
 * with defaults plus single-key writes and a full clear.
 */
package com.obbevio.mobileapp.fba.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {

	private final SharedPreferences prefs;
	
	public PreferenceStore(Context context, String name) {
		this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	public long getLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void clear() {
		prefs.edit().clear().apply();
	}

	/**
	 * Each put uses its own editor and apply(), which updates memory at once and writes to disk
	 * asynchronously, so consecutive puts are separate commits.
	 */
	public void putLong(String key, long value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(key, value);
		edit.apply();
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.apply();
	}
}

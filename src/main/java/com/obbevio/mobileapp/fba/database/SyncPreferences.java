/*
 * Holds the sync state in fields that are read once from the "branch_sync" store when the object
 * is built. The setters change only those fields, so nothing persists until save() runs, and a
 * stale flag is never read back into memory. clear() empties the store and resets the fields, so a
 * later save writes nulls and zero.
 */
package com.obbevio.mobileapp.fba.database;

import android.content.Context;

import com.obbevio.mobileapp.fba.util.PreferenceStore;

/**
 * The branch feed's sync state, kept in a PreferenceStore: save() writes the ETag, last download
 * time and feed URL; setStale writes at once.
 */
public class SyncPreferences {

	private final PreferenceStore store;

	private String eTag;
	private long lastDownload;
	private String branchUrl;

	/**
	 * Package-private, so only code in this package builds one; a second instance would hold its
	 * own copy of the fields.
	 */
	SyncPreferences(Context context) {
		store = new PreferenceStore(context, "branch_sync");
		eTag = store.getString("eTag", null);
		// Gives 0 when nothing is stored, so a fresh install counts its last download as long ago
		// as possible.
		lastDownload = store.getLong("lastDownload", 0);
		branchUrl = store.getString("branchUrl", null);
	}

	public String getETag() {
		return eTag;
	}

	public void setETag(String eTag) {
		this.eTag = eTag;
	}

	public long getLastDownload() {
		return lastDownload;
	}

	public void setLastDownload(long lastDownload) {
		this.lastDownload = lastDownload;
	}

	public String getBranchUrl() {
		return branchUrl;
	}

	public void setBranchUrl(String branchUrl) {
		this.branchUrl = branchUrl;
	}

	public void setStale(boolean stale) {
		store.putString("stale", String.valueOf(stale));
	}

	public void save() {
		store.putString("eTag", eTag);
		store.putLong("lastDownload", lastDownload);
		store.putString("branchUrl", branchUrl);
	}

	void clear() {
		store.clear();
		eTag = null;
		lastDownload = 0;
		branchUrl = null;
	}
}

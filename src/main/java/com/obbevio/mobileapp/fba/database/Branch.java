/*
 * Stores one branch of the feed. fromJson returns null for a missing, JSON-null or empty id, so
 * its callers have to skip null results.
 */
package com.obbevio.mobileapp.fba.database;

import android.text.TextUtils;

import com.obbevio.mobileapp.fba.util.JsonUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONObject;

public class Branch extends RealmObject {

	@PrimaryKey
	private String id;

	/**
	 * @return the branch, or null when it has no id
	 */
	public static Branch fromJson(JSONObject branchObj) {
		String id = JsonUtils.getString(branchObj, "id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		Branch branch = new Branch();
		branch.id = id;
		return branch;
	}
}

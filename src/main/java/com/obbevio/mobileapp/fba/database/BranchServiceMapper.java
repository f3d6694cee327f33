package com.obbevio.mobileapp.fba.database;

import com.obbevio.mobileapp.fba.util.JsonUtils;

import io.realm.RealmList;

import org.json.JSONArray;

public class BranchServiceMapper {

	/**
	 * The names of the services that the credit union's branches offer; empty for null.
	 */
	public static RealmList<String> map(JSONArray branchServices) {
		return new RealmList<>(JsonUtils.toStringArray(branchServices));
	}
}

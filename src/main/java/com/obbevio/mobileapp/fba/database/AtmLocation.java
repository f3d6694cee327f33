/*
 * Stores one ATM of the branch feed, keyed by its ids joined with "::". For example, ids
 * ["A1","A2"] give "A1::A2", and a missing array gives an empty id.
 */
package com.obbevio.mobileapp.fba.database;

import android.text.TextUtils;

import com.obbevio.mobileapp.fba.util.JsonUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONObject;

public class AtmLocation extends RealmObject {

	/**
	 * The feed's ATM ids, joined with "::".
	 */
	@PrimaryKey
	private String id;

	public static AtmLocation fromJson(JSONObject atmObj) {
		AtmLocation atm = new AtmLocation();
		atm.id = TextUtils.join("::", JsonUtils.toStringArray(JsonUtils.getArray(atmObj, "ids")));
		return atm;
	}
}

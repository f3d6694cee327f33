package com.obbevio.mobileapp.fba.database;

import com.obbevio.mobileapp.fba.util.JsonUtils;

import io.realm.RealmList;

import org.json.JSONArray;

public class AtmNetworkMapper {

	/**
	 * The names of the credit union's ATM networks; empty for null.
	 */
	public static RealmList<String> map(JSONArray atmNetworks) {
		return new RealmList<>(JsonUtils.toStringArray(atmNetworks));
	}
}

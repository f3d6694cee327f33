/*
 * Reads every stored branch location into a HashMap keyed by its primary-key id, so no two entries
 * can clash.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

public class BranchLocationStore {

	/**
	 * Every stored location, keyed by its id.
	 */
	public static Map<String, BranchLocation> getAll() {
		Realm realm = AppComponent.getInstance().getRealmSession();
		Map<String, BranchLocation> all = new HashMap<>();
		for (BranchLocation location : realm.where(BranchLocation.class).findAll()) {
			all.put(location.getId(), location);
		}
		realm.close();
		return all;
	}
}

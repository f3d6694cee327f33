/*
 * Stores a downloaded settings JSON, along with its endpoint's name and path, as one Realm record.
 * getInstance hands out a single shared synchronizer, whose download loop is inherited from
 * BaseRealmSynchronizer.
 */
package com.obbevio.mobileapp.feature.common.realmdb.service;

import android.content.Context;

import com.obbevio.mobileapp.feature.common.realmdb.SyncEndpoint;
import com.obbevio.mobileapp.feature.common.realmdb.io.model.AppSettingsRecord;

import io.realm.Realm;

public class AppSettingsRealmSynchronizer extends BaseRealmSynchronizer {
	private static RealmSynchronizer instance;

	private AppSettingsRealmSynchronizer(Context ctx) {
		super(ctx);
	}

	/**
	 * Creates the instance on the first call. Later calls ignore ctx and return that same object.
	 */
	public static RealmSynchronizer getInstance(Context ctx) {
		if (instance == null) {
			instance = new AppSettingsRealmSynchronizer(ctx);
		}
		return instance;
	}

	@Override
	public void persist(Realm session, SyncEndpoint endpoint, String json) {
		AppSettingsRecord record = new AppSettingsRecord();
		// With a fixed id, copyToRealmOrUpdate overwrites the one stored row, so each persisted
		// endpoint replaces the previous record.
		record.setId("1");
		record.setName(endpoint.getName());
		record.setPath(endpoint.getPath());
		record.setJson(json);

		// Begin transaction, copy the record into the realm, commit; a failed copy cancels it
		session.beginTransaction();
		try {
			record = session.copyToRealmOrUpdate(record);
			session.commitTransaction();
		} finally {
			if (session.isInTransaction()) {
				session.cancelTransaction();
			}
		}
	}
}

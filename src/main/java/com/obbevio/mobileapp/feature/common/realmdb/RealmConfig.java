/*
 * Builds a Realm configuration named after a database type and opens sessions on it. For example,
 * PRELOADABLE_AppSettings_DB gives the file "PRELOADABLE_AppSettings_DB.realm". Each create makes
 * a new object, and the context goes unused.
 */
package com.obbevio.mobileapp.feature.common.realmdb;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The Realm configuration of one of the app's databases.
 */
public class RealmConfig {

	private final RealmDbType dbType;

	private final RealmConfiguration configuration;

	private RealmConfig(RealmDbType dbType) {
		this.dbType = dbType;
		this.configuration = new RealmConfiguration.Builder().name(dbType.name() + ".realm").build();
	}

	public static RealmConfig create(Context context, RealmDbType dbType) {
		return new RealmConfig(dbType);
	}

	public RealmDbType getDbType() {
		return dbType;
	}

	public Realm getSession() {
		return Realm.getInstance(configuration);
	}
}

package com.obbevio.mobileapp.fba.database;

import com.obbevio.mobileapp.MdiAndroidApplication;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The branch database and its sync preferences.
 */
public class AppComponent {

	private static AppComponent instance;

	private final SyncPreferences syncPreferences = new SyncPreferences(MdiAndroidApplication.getInstance());

	private final RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().name("branches.realm").build();

	public static synchronized AppComponent getInstance() {
		if (instance == null) {
			instance = new AppComponent();
		}
		return instance;
	}

	public SyncPreferences getSyncPreferences() {
		return syncPreferences;
	}

	public Realm getRealmSession() {
		return Realm.getInstance(realmConfiguration);
	}

	/**
	 * Removes the stored credit union and locations and clears the sync preferences, so the next
	 * sync downloads at once.
	 */
	public void resetDatabase() {
		Realm realm = getRealmSession();
		realm.beginTransaction();
		realm.delete(CreditUnion.class);
		realm.delete(BranchLocation.class);
		realm.commitTransaction();
		realm.close();
		syncPreferences.clear();
	}
}

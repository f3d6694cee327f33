package com.obbevio.mobileapp.feature.common.realmdb;

/**
 * The app's Realm databases, each with the endpoints that fill it.
 */
public enum RealmDbType {
	PRELOADABLE_AppSettings_DB(new SyncEndpoint("AppSettings", "/rest/public/mobileapp/settings", false));

	private final SyncEndpoint[] endpoints;

	RealmDbType(SyncEndpoint... endpoints) {
		this.endpoints = endpoints;
	}

	public SyncEndpoint[] getEndpoints() {
		return endpoints;
	}
}

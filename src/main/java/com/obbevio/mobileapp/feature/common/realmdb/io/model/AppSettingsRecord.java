/*
 * Stores one downloaded settings response: its id, endpoint name, path and raw JSON text.
 * FeatureSettings parses the JSON of the first stored record on each lookup.
 */
package com.obbevio.mobileapp.feature.common.realmdb.io.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The JSON of one app settings endpoint, as downloaded.
 */
public class AppSettingsRecord extends RealmObject {

	@PrimaryKey
	private String id;

	private String name;

	private String path;

	private String json;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}

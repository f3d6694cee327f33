package com.obbevio.mobileapp.feature.common.settings;

import com.obbevio.mobileapp.MdiAndroidApplication;
import com.obbevio.mobileapp.fba.util.JsonUtils;
import com.obbevio.mobileapp.feature.common.realmdb.RealmConfig;
import com.obbevio.mobileapp.feature.common.realmdb.RealmDbType;
import com.obbevio.mobileapp.feature.common.realmdb.io.model.AppSettingsRecord;
import com.obbevio.plugins.web.AppLog;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feature settings from the app settings database that the "DBSync" sync fills.
 */
public class FeatureSettings {

	private static final FeatureSettings instance = new FeatureSettings();

	public static FeatureSettings getInstance() {
		return instance;
	}

	/**
	 * @return the setting's value, or null when no stored settings hold the key
	 */
	public String get(String key) {
		Realm session = RealmConfig.create(MdiAndroidApplication.getInstance(), RealmDbType.PRELOADABLE_AppSettings_DB).getSession();
		AppSettingsRecord record = session.where(AppSettingsRecord.class).findFirst();
		session.close();
		if (record == null) {
			return null;
		}
		try {
			return JsonUtils.getString(new JSONObject(record.getJson()), key);
		} catch (JSONException e) {
			AppLog.error("FeatureSettings", e);
			return null;
		}
	}
}

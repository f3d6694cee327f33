/*
 * Implements the shared download-then-store loop: synchronize walks the database type's endpoints,
 * fetchJson does a conditional GET for each, and only non-null JSON reaches the subclass's
 * persist. The endpoint's ETag is the state carried between runs. prepareConnection sends it as
 * If-None-Match, and fetchJson replaces it after a 200 response, so a 304 on the next run skips
 * persist for that endpoint.
 */
package com.obbevio.mobileapp.feature.common.realmdb.service;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.obbevio.mobileapp.feature.common.realmdb.RealmDbType;
import com.obbevio.mobileapp.feature.common.realmdb.SyncEndpoint;
import com.obbevio.plugins.commonplugin.AppConfig;
import com.obbevio.plugins.web.AppInfo;
import com.obbevio.plugins.web.AppLog;
import com.obbevio.plugins.web.CookieHttp;

import io.realm.Realm;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;

public abstract class BaseRealmSynchronizer implements RealmSynchronizer {
	private final static String LOG_TAG = "AppSettingsRealmSynchronizer";

	private Context context;

	protected BaseRealmSynchronizer(Context ctx) {
		this.context = ctx;
	}

	/**
	 * A ProtocolException from setRequestMethod is only logged, and the remaining headers are
	 * still set.
	 */
	public static void prepareConnection(SyncEndpoint endpoint, HttpURLConnection connection) {
		try {
			connection.setRequestMethod("GET");
		} catch (ProtocolException ex) {
			AppLog.error(LOG_TAG, ex);
		}
		connection.setRequestProperty("Accept", "application/json");

		// Conditional Downloading
		String eTag = endpoint.getEtag();
		// A null or empty ETag sends no If-None-Match, so the server answers with the full body.
		if (!TextUtils.isEmpty(eTag)) {
			connection.setRequestProperty("If-None-Match", eTag);
		}

		// Disable Cache
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Cache-Control", "no-cache");

		// Add cookie
		if (endpoint.requiresCookie()) {
			connection.setRequestProperty("Cookie", CookieHttp.getCookies());
		}
	}

	/**
	 * Downloads the endpoint's JSON and remembers the returned ETag
	 *
	 * @return Latest data as a json string, null if unchanged or if there's an error
	 */
	public String fetchJson(SyncEndpoint endpoint) {
		HttpURLConnection webConnection = null;
		try {
			AppConfig config = AppConfig.getInstance();
			// versionName must contain a dot: "3.2.1" gives substring(0, 1) = "3". Without a dot,
			// indexOf returns -1 and substring throws StringIndexOutOfBoundsException, which no
			// catch here handles. It propagates to the caller instead.
			String versionName = AppInfo.getVersionName(context);
			// Only the major version is sent
			String queryParam = String.format("?appVersion=%s&deviceType=%s",
					versionName.substring(0, versionName.indexOf(".")),
					"Android");

			String requestURL = config.getBaseUrl() + endpoint.getPath() + queryParam;
			AppLog.debugTagged(LOG_TAG, "Downloading JSON from: " + requestURL);

			long startSessionTime = System.currentTimeMillis();
			webConnection = CookieHttp.openConnection(requestURL);

			prepareConnection(endpoint, webConnection);

			// A 304 counts as unchanged only when an ETag was stored. A 304 without one falls into
			// the error branch and is logged.
			if (webConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED && !TextUtils.isEmpty(endpoint.getEtag())) {
				// Skip response, ETag matched with that on server
				return null;
			} else if (webConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				AppLog.errorTagged(LOG_TAG, "Failed : HTTP error code : " + webConnection.getResponseCode());
				return null;
			} else {
				AppLog.debugTimed(LOG_TAG, "Finish downloading. Time used: ", startSessionTime);

				String data = CookieHttp.readResponse(webConnection);
				AppLog.debugTagged(LOG_TAG, "Got response from  " + requestURL + ", data: " + data);

				if (data == null) {
					return null;
				}

				// This etag will apply for subsequent download
				endpoint.setEtag(webConnection.getHeaderField("ETag"));
				return data;
			}
		} catch (MalformedURLException ex) {
			AppLog.error(LOG_TAG, ex);
			return null;
		} catch (IOException ex) {
			AppLog.error(LOG_TAG, ex);
			return null;
		} finally {
			// Runs on every exit path, including the early null returns and the exception
			// branches.
			if (webConnection != null)
				webConnection.disconnect();
		}
	}

	@Override
	public void synchronize(RealmDbType dbType, Realm session, ResultReceiver resultReceiver) {
		// Endpoints are handled one after another on the calling thread. A failed or unchanged
		// download skips only that endpoint and does not stop the loop.
		for (SyncEndpoint endpoint : dbType.getEndpoints()) {
			String json = fetchJson(endpoint);
			if (json != null) {
				persist(session, endpoint, json);
			}
		}
	}

	/**
	 * Called once for each endpoint whose download returned new JSON, with the same session that
	 * was given to synchronize.
	 */
	public abstract void persist(Realm session, SyncEndpoint endpoint, String json);
}

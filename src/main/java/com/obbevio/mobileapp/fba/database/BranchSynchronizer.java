/*
 * Keeps a local Realm copy of branch and ATM locations in step with a server search feed, and
 * retries failed downloads when a broadcast arrives while the device is online. sync() decides
 * under a static lock whether to start a download: it clears the stale flags, resets the database
 * when the stored feed URL differs, and starts a background thread only when the last download is
 * more than a week old and no download is running. That thread runs downloadBranches, which sends
 * a conditional GET with the stored ETag and hands a 200 response to processResponse.
 * processResponse parses the JSON, writes the credit union record and locations in one Realm
 * transaction, deletes locations missing from the feed, and saves the new ETag and download time.
 * Read and network failures call markStale, which sets needsSync so that onReceive calls sync
 * again.
 */
package com.obbevio.mobileapp.fba.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obbevio.mobileapp.fba.util.JsonUtils;
import com.obbevio.plugins.commonplugin.AppConfig;
import com.obbevio.plugins.web.AppLog;
import com.obbevio.plugins.web.CookieHttp;

public class BranchSynchronizer extends BroadcastReceiver {

	/**
	 * Static, so every instance synchronizes on the same monitor; with the static downloading flag
	 * this lets at most one download thread run at a time across instances.
	 */
	private static final Object lock = new Object();
	/**
	 * Volatile because the download thread clears it in its finally block outside the lock, while
	 * sync() reads it under the lock.
	 */
	private static volatile boolean downloading = false;

	AppConfig environment = AppConfig.getInstance();
	private String branchUrl = environment.getBaseUrl() + "/rest/public/atm_branch/search?range=-1";
	/**
	 * Set only by markStale and cleared at the start of sync(); onReceive checks it to decide
	 * whether to retry.
	 */
	private boolean needsSync;

	/**
	 * Reads the whole body line by line and rejoins the lines with "\n", so the result ends with a
	 * newline; returns null when reading fails, which processResponse treats as a failed download.
	 */
	private static String readResponse(HttpURLConnection urlConnection) {

		String responseJSONString = null;
		BufferedReader reader = null;

		try {

			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

			reader = new BufferedReader(new InputStreamReader(in));

			StringBuilder builder = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}

			responseJSONString = builder.toString();
		} catch (IOException error) {
			// Only log the error, return null to indicate failure.
			AppLog.error(CookieHttp.class.getSimpleName(), error);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException error) {
					// Only log the error.
					AppLog.error("Failed to close response input stream.");
					AppLog.error(CookieHttp.class.getSimpleName(), error);
				}
			}

		}
		return responseJSONString;
	}

	/**
	 * True only when the connectivity service reports no active network.
	 */
	public static boolean isOffline(Context context) {
		return getNetworkType(context) == -1;
	}

	/**
	 * Returns the active network's type constant, or -1 when there is no active network.
	 */
	private static int getNetworkType(Context context) {
		final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo == null)
			return -1;
		return activeInfo.getType();
	}

	private void downloadBranches() {

		HttpURLConnection urlConnection = null;

		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.put("Accept", "application/json");

		// Start the query
		AppLog.debug("..............................................................");
		AppLog.debug("          Requesting Branch Location JSON from Server.        ");
		AppLog.debug("..............................................................");

		try {
			AppLog.info("Downloading JSON from: " + branchUrl);

			long downloadStart = System.currentTimeMillis();

			urlConnection = CookieHttp.openConnection(branchUrl);
			urlConnection.setRequestMethod("GET");

			// Set the Accept header.
			for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
				urlConnection.setRequestProperty(header.getKey(), header.getValue());
			}

			// Set optional Etag header.
			String etag = AppComponent.getInstance().getSyncPreferences().getETag();
			// An empty stored ETag counts as none, so no If-None-Match is sent and a 304 would
			// fall through to the error branch below.
			boolean hasEtag = !TextUtils.isEmpty(etag);
			if (hasEtag) {
				urlConnection.setRequestProperty("If-None-Match", etag);
			}

			urlConnection.setRequestProperty("Connection", "Keep-Alive");

			int responseCode = urlConnection.getResponseCode();
			// A 304 is accepted only when an ETag was sent; stored data and sync preferences,
			// including the last download time, are left untouched.
			if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED && hasEtag) {
				// The content hasn't changed since the last time we requested
				// it. Ignore this error code here.
				return;
			} else if (responseCode != HttpURLConnection.HTTP_OK) {
				String message = "Failed : HTTP error code : " + urlConnection.getResponseCode();
				AppLog.errorTagged(CookieHttp.class.getSimpleName(), message);
				return;
			}

			AppLog.debugTimed("MdiApp: c1.database.Synchronizer", "DOWNLOAD", downloadStart);

			long updateStart = System.currentTimeMillis();
			processResponse(urlConnection);
			AppLog.debugTimed("MdiApp: c1.database.Synchronizer", "UPDATE", updateStart);

		} catch (MalformedURLException error) {
			// Only log the error.
			AppLog.error(CookieHttp.class.getSimpleName(), error);
		}
		catch (IOException error) {
			// Log the error and mark the data as stale.
			AppLog.error(CookieHttp.class.getSimpleName(), error);
			// MalformedURLException must be caught first because it is a subclass of IOException;
			// it only logs and does not mark the data stale.
			markStale();
		} finally {
			if (urlConnection != null) {
				// Runs on every path, including the 304 and error-code early returns.
				urlConnection.disconnect();
			}
		}
	}

	private void processResponse(HttpURLConnection urlConnection) {
		try {
			String responseJSONString = readResponse(urlConnection);
			if (responseJSONString == null) {
				// The body could not be read: retry on the next connectivity broadcast.
				markStale();
				return;
			}

			Realm realm = AppComponent.getInstance().getRealmSession();
			try {
				JSONObject response = new JSONObject(responseJSONString);

				realm.beginTransaction();

				// grab credit union information.
				JSONObject creditUnion = JsonUtils.getObject(response, "creditUnion");
				if (creditUnion != null) {

					String instId = JsonUtils.getString(creditUnion, "instId");
					if (instId != null) {
						CreditUnion resultObject = new CreditUnion();
						// The credit union record always uses id "1", so copyToRealmOrUpdate
						// overwrites the single stored record instead of adding one per download.
						resultObject.setId("1");
						resultObject.setInstId(instId);
						resultObject.setAtmNetworks(AtmNetworkMapper.map(JsonUtils.getArray(creditUnion, "atmNetworks")));
						resultObject.setBranchServices(BranchServiceMapper.map(JsonUtils.getArray(creditUnion, "branchServices")));
						realm.copyToRealmOrUpdate(resultObject);
					}
				}

				// find all the locations.
				JSONArray results = JsonUtils.getArray(response, "results");
				int resultCount = results == null ? 0 : results.length();

				// An absent or empty results array skips the whole location update, so existing
				// locations are kept rather than all deleted.
				if (resultCount > 0) {
					// Starts as every stored location keyed by id; each location written below is
					// removed from it, so whatever remains afterwards was not in this feed and is
					// deleted.
					Map<String, BranchLocation> deleteMap = BranchLocationStore.getAll();

					for (int i = 0; i < resultCount; i++) {
						JSONObject result = results.getJSONObject(i);
						JSONObject locObj = JsonUtils.getObject(result, "location");
						if (locObj != null) {

							double latitude = JsonUtils.getDouble(locObj,"lat");
							double longitude = JsonUtils.getDouble(locObj,"lon");
							JSONObject atmObj = JsonUtils.getObject(result, "atm");
							JSONArray branchArray = JsonUtils.getArray(result, "branches");

							// The id joins branch ids in feed order and skips empty ones: branches
							// "12" and "34" give "branch::12::34". Only when no branch has an id
							// are the ATM ids used, so ids ["7","9"] give "atm::7::9".
							String branchId = null;
							if (branchArray != null && branchArray.length() > 0) {
								int branchCount = branchArray.length();
								for (int j = 0; j < branchCount; j++) {
									JSONObject branchObj = branchArray.getJSONObject(j);
									String thisId = JsonUtils.getString(branchObj, "id");
									if (!TextUtils.isEmpty(thisId)) {
										if (branchId == null) {
											branchId = "branch::";
										} else {
											branchId += "::";
										}
										branchId += thisId;
									}
								}
							}

							if (branchId == null && atmObj != null) {

								// need to organize all ids for the device.
								JSONArray ids = JsonUtils.getArray(atmObj, "ids");
								String[] idArray = JsonUtils.toStringArray(ids);
								if (idArray.length > 0) {
									branchId = "atm::" + TextUtils.join("::", idArray);
								}
							}

							// if no id, skip this entry
							if (branchId == null) {
								continue;
							}

							BranchLocation location = new BranchLocation();
							location.setId(branchId);
							location.setLatitude(latitude);
							location.setLongitude(longitude);

							if (atmObj == null) {
								location.setAtm(null);
							} else {
								AtmLocation atm = AtmLocation.fromJson(atmObj);
								location.setAtm(atm);
							}

							RealmList branches = new RealmList<>();

							if (branchArray != null) {
								int branchCount = branchArray.length();
								for (int j = 0; j < branchCount; j++) {
									JSONObject branchObj = branchArray.getJSONObject(j);
									Branch branch = Branch.fromJson(branchObj);
									if (branch != null) {
										branches.add(branch);
									}
								}
							}

							location.setBranches(branches);

							// The id comes from the feed, so a stored location with the same id is
							// overwritten in place.
							realm.copyToRealmOrUpdate(location);

							// keep this location out of the ones to delete.
							deleteMap.remove(location.getId());
						}
					}

					if (deleteMap.values().size() > 0) {
						for (BranchLocation branchToDelete : deleteMap.values()) {
							branchToDelete.deleteFromRealm();
						}
					}
				}

				realm.commitTransaction();

			} catch (JSONException error) {
				AppLog.errorWithThrowable("MdiApp: c1.database.Synchronizer", AppLog.getCallerMethodName(), error);
			} finally {
				// A malformed entry leaves the store as it was before this download.
				if (realm.isInTransaction()) {
					realm.cancelTransaction();
				}
				realm.close();
			}

			// Update the ETag header (or remove it if it wasn't found in the
			// HTTP response).
			String etag = urlConnection.getHeaderField("ETag");
			AppComponent.getInstance().getSyncPreferences().setETag(etag);
			AppComponent.getInstance().getSyncPreferences().setLastDownload(System.currentTimeMillis()); //set last download time so we don't update this until the interval has passed
			AppComponent.getInstance().getSyncPreferences().save();

		} catch (Exception error) {
			// Only log the error instead of throwing a runtime exception.
			AppLog.errorWithThrowable("MdiApp: c1.database.Synchronizer", AppLog.getCallerMethodName(), error);
		}

	}

	private void markStale() {
		AppComponent.getInstance().getSyncPreferences().setStale(true);
		needsSync = true;
	}

	public void sync() {

		synchronized (lock) {

			// Cleared before the downloading check, so a call made while a download runs still
			// resets both flags without starting another.
			needsSync = false;

			AppComponent.getInstance().getSyncPreferences().setStale(false);

			if (downloading) {
				return;
			}

			// if we have a new feed url, reset the stored data
			if (!branchUrl.equals(AppComponent.getInstance().getSyncPreferences().getBranchUrl())) {
				// Runs before the new URL is stored, so the reset happens once per change of URL.
				AppComponent.getInstance().resetDatabase();
			}

			AppComponent.getInstance().getSyncPreferences().setBranchUrl(branchUrl);

			// Seven days is 604,800,000 ms, which fits in an int; with a last download at
			// 1,000,000, a new download starts only once the clock passes 605,800,000.
			if (AppComponent.getInstance().getSyncPreferences().getLastDownload() + (1000 * 60 * 60 * 24 * 7) <
					System.currentTimeMillis()) {

				downloading = true;

				// start download on new thread.
				Thread downloader = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							downloadBranches();
						} finally {
							// Cleared even if downloadBranches throws, so later sync() calls are
							// not blocked.
							downloading = false;
						}
					}
				});
				
				downloader.start();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Retries only after markStale has run on this instance, and only when a network is
		// active.
		if (needsSync && !isOffline(context)) {
			sync();
		}
	}
}

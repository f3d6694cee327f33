/*
 * Runs the settings database sync as queued background work. startSync enqueues the intent, and
 * onHandleWork acts only on the DBSync action. It reports running, runs the settings synchronizer
 * against a newly created Realm config, then reports success or the caught exception.
 */
package com.obbevio.mobileapp.feature.common.realmdb.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;

import com.obbevio.mobileapp.feature.common.realmdb.RealmConfig;
import com.obbevio.mobileapp.feature.common.realmdb.RealmDbType;

/**
 * Synchronization service, started with the action "DBSync". Progress and result are reported to the
 * ResultReceiver passed as the "receiver" extra.
 */
public class SyncIntentService extends JobIntentService {
	/**
	 * Result codes sent to the receiver: 1 before work starts, 2 after synchronize returns, and -1
	 * when any exception escapes it.
	 */
	public int statusRunning = 1, statusSuccess = 2, statusError = -1;

	public static void startSync(Context ctx, Intent intent) {
		// 1001 is the job id; JobIntentService expects the same id for every enqueue of this
		// class.
		SyncIntentService.enqueueWork(ctx, SyncIntentService.class, 1001, intent);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// Every status is sent through the ResultReceiver stored under the "receiver" extra, so
		// the intent must carry one.
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		String action = intent.getAction();

		Bundle bundle = new Bundle();

		if ("DBSync".equalsIgnoreCase(action)) {
			receiver.send(statusRunning, Bundle.EMPTY);
			try {
				RealmConfig config = RealmConfig.create(getApplicationContext(), RealmDbType.PRELOADABLE_AppSettings_DB);
				RealmSynchronizer synchronizer = AppSettingsRealmSynchronizer.getInstance(getApplicationContext());
				synchronizer.synchronize(config.getDbType(), config.getSession(), receiver);

				// Success is reported even when no endpoint returned data, because fetchJson
				// returns null on HTTP or IO errors instead of throwing.
				bundle.putString("result", "DB synchronization succeeded");
				receiver.send(statusSuccess, bundle);
			} catch (Exception e) {
				bundle.putString(Intent.EXTRA_TEXT, e.toString());
				bundle.putString("result", "DB synchronization failed");
				receiver.send(statusError, bundle);
			}
		}
	}
}

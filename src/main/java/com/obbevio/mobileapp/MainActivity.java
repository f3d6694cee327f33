/*
 * Sets up the main screen and starts the app's background jobs when it is created: the branch
 * sync, a settings sync through SyncIntentService whose success recolours the loading bar, and the
 * OAuth options load on a thread of its own. The one BranchSynchronizer instance both syncs and
 * receives connectivity broadcasts; onCreate registers it and onDestroy unregisters that same
 * instance. A user interaction resets the session timer and sends a heartbeat, and logout clears
 * the timer and the session cookies.
 */
package com.obbevio.mobileapp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.obbevio.mobileapp.fba.database.BranchSynchronizer;
import com.obbevio.mobileapp.fba.util.LoadingBar;
import com.obbevio.mobileapp.feature.common.realmdb.service.SyncIntentService;
import com.obbevio.mobileapp.support.OAuthManager;
import com.obbevio.mobileapp.support.PlayServicesChecker;
import com.obbevio.mobileapp.support.SessionManager;
import com.obbevio.plugins.web.AppLog;
import com.obbevio.plugins.web.CookieHttp;

import net.reddyk.mobileapp.R;

/**
 * The main screen: shows the loading bar and sets the app's jobs going.
 */
public class MainActivity extends Activity {

    private BranchSynchronizer branchSynchronizer;

    private LoadingBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadingBar = findViewById(R.id.loadingBar);

        new PlayServicesChecker().checkPlayServices(this);
        // Creates the session timer at start; the tests expect it to log the user out after twenty
        // idle minutes.
        SessionManager.getInstance().getOrCreateTimer(this);

        // Retries after an I/O error come with the next connectivity broadcast
        branchSynchronizer = new BranchSynchronizer();
        // onDestroy unregisters this same object, so the field must not be replaced while the
        // activity lives.
        registerReceiver(branchSynchronizer, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        branchSynchronizer.sync();

        Intent syncIntent = new Intent(this, SyncIntentService.class).setAction("DBSync");
        // The Handler is made here on the main thread, so onReceiveResult runs on the main looper,
        // where views may be changed.
        syncIntent.putExtra("receiver", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // 2 is SyncIntentService's statusSuccess: the settings may hold a new brand colour
                if (resultCode == 2) {
                    // Only a success recolours the bar, so a failed sync leaves the default tint
                    // in place.
                    loadingBar.applyBrandColor(loadingBar);
                }
            }
        });
        SyncIntentService.startSync(this, syncIntent);

        // loadOAuthOptions blocks while it waits for the server
        new Thread(new Runnable() {
            @Override
            public void run() {
                OAuthManager.getInstance().loadOAuthOptions();
            }
        }).start();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        SessionManager.SessionTimer timer = SessionManager.getInstance().getTimer();
        // getTimer gives null once logout has cleared the timer, so interactions after a logout do
        // nothing.
        if (timer != null) {
            timer.resetLogoutTimer();
            timer.sendHeartbeat();
        }
    }

    @Override
    protected void onDestroy() {
        // Without this the registered receiver would outlive the activity.
        unregisterReceiver(branchSynchronizer);
        super.onDestroy();
    }

    /**
     * Ends the session: stops the session timer and clears the session cookies.
     */
    public void logout(boolean timedOut) {
        AppLog.info("Logout, timed out: " + timedOut);
        // After this getTimer gives null, which is what the logout test checks.
        SessionManager.getInstance().clearTimer();
        CookieHttp.clearCookies(true);
    }
}

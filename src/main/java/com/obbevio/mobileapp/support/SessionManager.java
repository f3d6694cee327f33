/*
 * Tracks a signed-in session through one shared SessionTimer, which the singleton creates and
 * starts on demand and stops on clearTimer. The timer schedules a logout on the MainActivity 20
 * minutes after the last resetLogoutTimer call. isTimedOut checks the same window directly.
 * sendHeartbeat queries the server's login status on a BackgroundTask, at most once a minute, and
 * logs the authenticated flag it gets back.
 */
package com.obbevio.mobileapp.support;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.plugins.commonplugin.AppConfig;
import com.obbevio.plugins.web.AppLog;
import com.obbevio.plugins.web.CookieHttp;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    /**
     * At most one timer exists at a time; clearTimer stops it and nulls the field, so the next
     * getOrCreateTimer builds a new one.
     */
    private SessionTimer sessionTimer = null;

    private static SessionManager instance;

    public static SessionManager getInstance() {
        if(instance == null) {
            instance = new SessionManager();
        }

        return instance;
    }

    /**
     * The activity is used only when no timer exists yet; an existing timer keeps the activity it
     * was built with.
     */
    public SessionTimer getOrCreateTimer(MainActivity activity) {
        if(sessionTimer == null) {
            sessionTimer = new SessionTimer(activity);
            sessionTimer.start();
        }

        return sessionTimer;
    }

    public SessionTimer getTimer() {
        return sessionTimer;
    }

    public void clearTimer() {
        if(sessionTimer != null) {
            sessionTimer.stop();
            sessionTimer = null;
        }
    }

    public static class SessionTimer {

        private final String statusPath = "/rest/public/Login/status";

        /**
         * Set at construction, so the one-minute gate in sendHeartbeat counts from when the timer
         * was created.
         */
        private long lastHeartbeat = System.currentTimeMillis();

        private long lastActivity = System.currentTimeMillis();

        private boolean authenticated = false;

        private MainActivity activity;

        /**
         * The no-argument Handler binds to the looper of the thread that builds the timer, so the
         * logout runnable runs there; incoming messages are ignored.
         */
        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) { }

        };

        public SessionTimer(MainActivity activity) {
            this.activity = activity;
        }

        private void setLastHeartbeat(long lastHeartbeat) {
            this.lastHeartbeat = lastHeartbeat;
        }

        private synchronized void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        private void setLastActivity(long lastActivity) {
            this.lastActivity = lastActivity;
        }

        private void start() {
            // The flag is set before the logout timer is armed and before the first heartbeat
            // attempt.
            setAuthenticated(true);
            resetLogoutTimer();
            sendHeartbeat();
        }

        private void stop() {
            setAuthenticated(false);
            cancelLogoutTimer();
        }

        private long getLastHeartbeat() {
            return lastHeartbeat;
        }

        private long getLastActivity() {
            return lastActivity;
        }

        private Runnable logoutTask = new Runnable() {

            @Override
            public void run() {
                // Runs when the 20-minute delay passes without another resetLogoutTimer or
                // cancelLogoutTimer call.
                activity.logout(true);
            }

        };

        public void resetLogoutTimer() {

            setLastActivity(System.currentTimeMillis());
            AppLog.infoTagged("MdiApp: SessionManager", "Reset logout timer at: " +
                            new Date(getLastActivity())
            );

            // 1000 * 60 * 20 = 1,200,000 ms, the same 20 minutes that isTimedOut uses.
            int timeout = 1000 * 60 * 20;

            // Removing first keeps only one pending logout, so each reset pushes the deadline 20
            // minutes past now.
            handler.removeCallbacks(logoutTask);
            handler.postDelayed(logoutTask, timeout);
        }

        public void cancelLogoutTimer() {
            handler.removeCallbacks(logoutTask);
        }

        public synchronized boolean isAuthenticated() {
            return authenticated;
        }

        public boolean isTimedOut() {
            // For example, with the last activity 1,250,000 ms ago, this is above 1,200,000 and
            // reports a timeout.
            boolean timedOut = (System.currentTimeMillis() - getLastActivity()) > 20 * 60 * 1000;
            if(timedOut) {
                AppLog.infoTagged("MdiApp: SessionManager", "Logout timer has timed out");
            }

            return timedOut;
        }

        // Send the heartbeat at most once per minute
        public void sendHeartbeat() {
            // For example, a call 45,000 ms after the last heartbeat returns here, while one at
            // 60,000 ms or later proceeds.
            if((System.currentTimeMillis() - getLastHeartbeat()) < DateUtils.MINUTE_IN_MILLIS) {
                return;
            }

            // The timestamp is updated before the request starts, so a failed request still blocks
            // retries for a minute.
            setLastHeartbeat(System.currentTimeMillis());

            BackgroundTask<String, Void, String> getAuthenticationStatus =
                new BackgroundTask<String, Void, String>() {

                    // Runs on a background thread
                    @Override
                    protected String doInBackground(String... params) {
                        String url = params[0];

                        AppLog.infoTagged("MdiApp: SessionManager", "+    Send heartbeat                         ");
                        AppLog.infoTagged("MdiApp: SessionManager", "    - lastHeartbeat  " +
                            new Date(getLastHeartbeat()) + "         "
                        );
                        AppLog.infoTagged("MdiApp: SessionManager", "    - isAuthenticated  " + isAuthenticated() + "         ");

                        AppLog.debugTagged(this.getClass().getSimpleName(), "In sendHeartbeat, onExecute(), url: " + url);
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");

                        return CookieHttp.fetchServerCookieCheck(url, headers, AppConfig.getInstance().getCookies());
                    }

                    //On UI thread
                    @Override
                    protected void onPostExecute(String result) {
                        AppLog.debug("Heartbeat Status is :" + result);

                        boolean response = false;

                        // The status defaults to false when the response is null or when it lacks
                        // a boolean "authenticated" field.
                        if (result != null) {
                            try {
                                JSONObject resultJson = new JSONObject(result);
                                response = resultJson.getBoolean("authenticated");
                            } catch(JSONException e) {
                                AppLog.errorWithThrowable("MdiApp: SessionManager", "Fail to parse authentication status result:", e);
                            }
                        }

                        AppLog.debug("Login Test is :" + response);
                    }
                };

            String url = AppConfig.getInstance().getServerUrl() + statusPath;
            AppLog.info("The heartbeat endpoint url is :" + url);

            getAuthenticationStatus.execute(new String[]{ url });
        }

    }

}

/*
 * Holds the app-wide OAuth and Okta sign-in settings in one lazily created singleton.
 * loadOAuthOptions fetches four server properties, blocking the caller until they arrive, and
 * fills in the enabled flags and domains, falling back to built-in defaults for missing keys.
 * isOAuthUrl then uses those fields to decide whether a URL belongs to the sign-in flow, first
 * reading any completion parameters from it into oauthCompleted and nickName. Two one-time
 * cleanups exist, each guarded by its own stored flag: one adds a cleanup header, the other wipes
 * WebView storage and the stored token.
 */
package com.obbevio.mobileapp.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebStorage;

import com.obbevio.mobileapp.MdiAndroidApplication;
import com.obbevio.plugins.commonplugin.AppConfig;
import com.obbevio.plugins.web.AppLog;
import com.obbevio.plugins.web.CookieHttp;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthManager {
    private boolean oauthEnabled = false;

    /**
     * This is the value until loadOAuthOptions runs, and it is also the fallback when the server
     * omits the domain key.
     */
    private String oauthDomain = "bank.example";

    private String logonPath = "/OAuthLogon";

    private static OAuthManager instance;

    private String nickName = "";

    /**
     * parseCallbackUrl only ever sets this to true; nothing in this class resets it.
     */
    public boolean oauthCompleted = false;

    public String statusMessage = "";

    // properties for Okta authentication
    private String oktaDomain = "creditunion.example";

    private boolean oktaEnabled = false;

    private String oktaLogonPath = "/OAuthVcOktaLogon";

    // context getting from MdiAndroidApplication
    private Context context = MdiAndroidApplication.getInstance().getApplicationContext();

    private OAuthManager() {

    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized OAuthManager getInstance() {
        if (instance == null) {
            instance = new OAuthManager();
        }
        return instance;
    }

    private void parseCallbackUrl(String url) {

        // Callback parameters are ignored entirely while neither sign-in mode is enabled.
        if (oauthEnabled || oktaEnabled) {
            Uri uri = Uri.parse(url);

            // parameters set by the OAuth callback
            String oauthCompletedStr = uri.getQueryParameter("oauthCompleted");
            String authCompletedNickName = uri.getQueryParameter("oauthNickName");
            // For example, "...?oauthCompleted=TRUE&oauthNickName=Sam" sets the flag and the
            // nickname to "Sam", while "oauthCompleted=TRUE" alone clears the nickname to "". Any
            // other value leaves both fields untouched.
            if (oauthCompletedStr != null && oauthCompletedStr.equalsIgnoreCase("true")) {
                oauthCompleted = true;
                if (authCompletedNickName != null && authCompletedNickName.length() > 0) {
                    nickName = authCompletedNickName;
                } else {
                    nickName = "";
                }
            }
        }
    }

    public void addOAuthHeaders(HashMap<String, String> nativeHeader, String logonTarget) {
        // Both headers are always added, whatever the enabled flags are; only the cleanup header
        // below depends on them.
        nativeHeader.put("X-Logon-Path", logonTarget);
        nativeHeader.put("X-Oauth-Subbrand", AppConfig.getInstance().getSubbrand());

        // QuickView data clean up header for MDI Installation
        if (isOAuthEnabled() || isOktaEnabled()) {
            SharedPreferences prefs =
                context.getSharedPreferences("com.obbevio.mobileapp.quickview", Context.MODE_PRIVATE);
            // This flag lives in the quickview preferences and is separate from the flag
            // clearQuickViewData checks, so each cleanup runs once on its own.
            if (!prefs.getBoolean("quickviewDataMdiCleanupCompleted", false)) {
                nativeHeader.put("X-QVCleanup-Required", "true");
                // commit writes synchronously, so the flag is already stored when the request
                // using this header is built.
                prefs.edit().putBoolean("quickviewDataMdiCleanupCompleted", true).commit();
                AppLog.debug("MDI QuickView data cleanup header added.");
            }
        }
    }

    public void setOAuthEnabled(boolean oauthEnabled) {
        this.oauthEnabled = oauthEnabled;
    }

    public boolean isOAuthUrl(String url) {
        boolean shouldOverride = false;
        // Every URL check first reads callback parameters, so checking a callback URL also records
        // completion and nickname.
        parseCallbackUrl(url);

        if (isOAuthEnabled() && oauthDomain != null
            && (url.contains(oauthDomain) || url.contains(logonPath))) {
            shouldOverride = true;
        }

        // When Okta SSO is enabled, its check replaces the OAuth result
        if (isOktaEnabled()) {
            // This replaces the OAuth result instead of adding to it. With both modes on, a URL
            // matching only oauthDomain returns false unless it also matches the Okta domain, the
            // Okta logon path or "okta.com".
            shouldOverride = oktaDomain != null
                && (url.contains(oktaDomain) || url.contains(oktaLogonPath) || url.contains(
                    "okta.com"));
        }

        return shouldOverride;
    }

    public void setOAuthDomain(String oauthDomain) {
        this.oauthDomain = oauthDomain;
    }

    public void setOktaEnabled(boolean oktaEnabled) {
        this.oktaEnabled = oktaEnabled;
    }

    public boolean isOAuthEnabled() {
        return this.oauthEnabled;
    }

    public void setOktaDomain(String oktaDomain) {
        this.oktaDomain = oktaDomain;
    }

    public boolean isOktaEnabled() {
        return oktaEnabled;
    }

    public void loadOAuthOptions() {
        String url = AppConfig.getInstance().getServerUrl();
        String oauthParam = "OAuthLogon.Enabled";
        String oauthDomainParam = "OAuth.Domain";
        String oktaEnabledParam = "oauth.vc.okta.enabled";
        String oktaDomainParam = "oauth.vc.okta.domain";
        url = url + "/rest/public/mobileapp/properties?feature=MobileAppControl&key="
            + oauthParam + "," + oauthDomainParam + "," + oktaDomainParam + "," + oktaEnabledParam;

        AsyncTask<String, Void, String> getOAuthOptions =
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected String doInBackground(String... urls) {
                    String url = urls[0];
                    AppLog.debugTagged(getClass().getSimpleName(),
                        "getOAuthOptions, doInBackground(), get url: " + url);

                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Type", "application/json");
                    return CookieHttp.fetchWithCookies(url, headers, AppConfig.getInstance().getCookies());
                }

                @Override
                protected void onPostExecute(String result) {
                    onOptionsResult(result);
                }

                protected void onOptionsResult(String result) {
                }
            };
        getOAuthOptions.execute(new String[]{url});

        try {
            // Wait for end of execution
            String response = getOAuthOptions.get(20, TimeUnit.SECONDS);

            if (response == null) {
                AppLog.debugTagged("MdiApp: OAuthManager", "get Oauth information is null ");
            } else {
                JSONObject oauthInfo = new JSONObject(response);
                AppLog.debugTagged("Oauth information", response);

                // The four properties are expected inside a "keyValue" object, for example
                // {"keyValue":{"OAuthLogon.Enabled":"true"}}.
                JSONObject initialkeyValue = oauthInfo.getJSONObject("keyValue");
                if (initialkeyValue == null) {
                    AppLog.debugTagged("MdiApp: OAuthManager", "get Oauth key value is null ");
                } else {
                    // parseBoolean yields true only for "true" in any case. In the example above,
                    // OAuth becomes enabled while the domain, the Okta flag and the Okta domain
                    // take their defaults.
                    boolean oauthEnabled = initialkeyValue.has(oauthParam) ? Boolean.parseBoolean(
                        initialkeyValue.getString(oauthParam)) : false;
                    setOAuthEnabled(oauthEnabled);

                    String oauthDomain =
                        initialkeyValue.has(oauthDomainParam) ? initialkeyValue.getString(
                            oauthDomainParam) : "bank.example";
                    setOAuthDomain(oauthDomain);

                    boolean oktaEnabled =
                        initialkeyValue.has(oktaEnabledParam) ? Boolean.parseBoolean(
                            initialkeyValue.getString(oktaEnabledParam)) : false;
                    setOktaEnabled(oktaEnabled);

                    String oktaDomain =
                        initialkeyValue.has(oktaDomainParam) ? initialkeyValue.getString(
                            oktaDomainParam) : "creditunion.example";
                    setOktaDomain(oktaDomain);

                    // The local cleanup only runs once the fetched settings turn either mode on.
                    if (isOAuthEnabled() || isOktaEnabled()) {
                        // Cleanup QV Data
                        clearQuickViewData();
                    }
                }
            }
        } catch (InterruptedException | ExecutionException e1) {
            // On any failure the error is only logged, and the fields keep whatever values they
            // had before the failing step.
            AppLog.errorWithThrowable("MdiApp: OAuthManager", "Fail to get OAuth Options: ", e1);
        } catch (TimeoutException | JSONException e) {
            AppLog.errorWithThrowable("MdiApp: OAuthManager", "get OAuth Options: ", e);
        } catch (Exception e) {
            AppLog.errorWithThrowable("MdiApp: OAuthManager", "get OAuth Options: ", e);
        }
    }

    /**
     * One-time cleanup of local QuickView data for OAuth and Okta installations.
     */
    public void clearQuickViewData() {
        SharedPreferences sharedPref =
            context.getSharedPreferences("com.obbevio.mobileapp.oauthmanager", Context.MODE_PRIVATE);
        // Once the flag is stored, later calls return here without touching any data.
        if (sharedPref.getBoolean("quickviewDataAppCleanupCompleted", false))
            return;

        // Clean up QV local data saved into WebView
        WebStorage.getInstance().deleteAllData();

        // Delete the old QuickView token locally
        SharedPreferences prefs =
            context.getSharedPreferences("com.obbevio.mobileapp.quickview", Context.MODE_PRIVATE);
        prefs.edit().remove("quickViewToken").commit();

        // Set up status saved
        sharedPref.edit().putBoolean("quickviewDataAppCleanupCompleted", true).commit();
        AppLog.debug("Local QuickView Data Cleaned up.");
    }

    public String getOAuthDomain() {
        return this.oauthDomain;
    }

    public String getOktaDomain() {
        return this.oktaDomain;
    }

    public String getNickName() {
        return this.nickName;
    }
}

/*
 * Checks the OAuthManager singleton in three areas: loading OAuth and Okta options from the
 * server, the URL check that decides whether a page ends an OAuth or Okta logon, and the headers
 * added to requests. The manager is fetched again before each test, and each test switches flags
 * on with its setters and watches how the other methods change.
 */
package com.obbevio.mobileapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.obbevio.mobileapp.AppTestBase;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

public class OAuthManagerTest extends AppTestBase {

    private OAuthManager oauth;

    @Before
    public void getTheManagerOfThisApp() {
        oauth = OAuthManager.getInstance();
    }

    @Test
    public void optionsFromTheServerTurnOktaOnWithItsDomainAndCleanQuickViewData() {
        // Mode 0 is MODE_PRIVATE; a token is stored first so the test can show that loading the
        // options removes it.
        SharedPreferences quickView = context.getSharedPreferences("com.obbevio.mobileapp.quickview", 0);
        // commit writes synchronously, so the value is stored before loadOAuthOptions runs.
        quickView.edit().putString("quickViewToken", "old").commit();

        oauth.loadOAuthOptions();
        assertTrue(oauth.isOktaEnabled());
        assertEquals("sso.bank.example", oauth.getOktaDomain());
        // OAuth stays off, but its domain is still loaded.
        assertFalse(oauth.isOAuthEnabled());
        assertEquals("login.bank.example", oauth.getOAuthDomain());
        assertNull(quickView.getString("quickViewToken", null));
    }

    @Test
    public void oktaReplacesTheOAuthAnswerAndACallbackSetsTheNickname() {
        oauth.setOAuthEnabled(true);
        // With OAuth on, the logon URL is recognised but does not mark the logon as completed.
        assertTrue(oauth.isOAuthUrl("https://bank.example/OAuthLogon"));
        assertFalse(oauth.oauthCompleted);

        oauth.setOktaEnabled(true);
        // Once Okta is on, the OAuth logon URL no longer counts.
        assertFalse(oauth.isOAuthUrl("https://bank.example/OAuthLogon"));
        // Okta's completion is read from the query: oauthCompleted=TRUE, in upper case here, sets
        // the flag, and oauthNickName gives the nickname.
        assertTrue(oauth.isOAuthUrl("https://creditunion.example/done?oauthCompleted=TRUE&oauthNickName=Sam"));
        assertTrue(oauth.oauthCompleted);
        assertEquals("Sam", oauth.getNickName());
    }

    @Test
    public void theCleanupHeaderGoesOutOnceOAuthIsOn() {
        HashMap<String, String> headers = new HashMap<>();
        // With OAuth off, the logon path and subbrand headers are still added, but the cleanup
        // header is not.
        oauth.addOAuthHeaders(headers, "/OAuthLogon");
        assertEquals("/OAuthLogon", headers.get("X-Logon-Path"));
        assertEquals("main", headers.get("X-Oauth-Subbrand"));
        assertFalse(headers.containsKey("X-QVCleanup-Required"));

        oauth.setOAuthEnabled(true);
        oauth.addOAuthHeaders(headers, "/OAuthLogon");
        // remove both reads the header and takes it out, so the next call can show it is not added
        // a second time.
        assertEquals("true", headers.remove("X-QVCleanup-Required"));
        oauth.addOAuthHeaders(headers, "/OAuthLogon");
        assertFalse(headers.containsKey("X-QVCleanup-Required"));
    }
}

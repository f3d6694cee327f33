/*
 * Exercises CookieHttp against the server: the status check, which returns a body only once a
 * non-empty server cookie is set, the network check through ConnectivityManager capabilities,
 * plain fetches with cookies, and a binary multipart upload. The upload is checked by the size and
 * SHA-256 that the server reports back.
 */
package com.obbevio.plugins.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.obbevio.mobileapp.AppTestBase;
import com.obbevio.plugins.commonplugin.AppConfig;

import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class CookieHttpTest extends AppTestBase {

    private String status() {
        return CookieHttp.fetchServerCookieCheck(server.getUrl() + "/rest/public/Login/status",
                Map.of("Accept", "application/json"), false);
    }

    @Test
    public void theStatusComesBackOnlyOnceTheServerCookieIsSet() throws Exception {
        // With only a session cookie, the status check returns null, although one request is still
        // made.
        CookieHttp.setCookie(server.getUrl(), "session=abc");
        assertNull(status());
        assertEquals(1, requestsTo("/rest/public/Login/status"));
        // A server cookie with an empty value still gives null.
        CookieHttp.setCookie(server.getUrl(), "server=");
        assertNull(status());

        CookieHttp.setCookie(server.getUrl(), "server=web2");
        // getCookieValue reads back the value that setCookie stored.
        assertEquals("web2", CookieHttp.getCookieValue("server"));
        assertTrue(new JSONObject(status()).getBoolean("authenticated"));
    }

    @Test
    public void theNetworkIsAvailableOnlyWithInternetCapability() {
        // By default, Robolectric's active network has no internet capability.
        assertFalse(CookieHttp.isNetworkAvailable(context));
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capability is attached to the active network, which is the one the check is expected
        // to read.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertTrue(CookieHttp.isNetworkAvailable(context));
    }

    @Test
    public void fetchesSendTheCookiesAndANonOkAnswerGivesNull() throws Exception {
        CookieHttp.setCookie(server.getUrl(), "session=abc");
        String properties = CookieHttp.fetchWithCookies(server.getUrl()
                + "/rest/public/mobileapp/properties?feature=MobileAppControl&key=OAuth.Domain", null, false);
        // Both expected bodies end in \n, so a change in how fetchWithCookies joins the lines it
        // reads breaks these exact comparisons.
        assertEquals("{\"keyValue\":{\"OAuth.Domain\":\"login.bank.example\"}}\n", properties);
        assertEquals("{\"authenticated\":true}\n", CookieHttp.fetchWithCookies(
                server.getUrl() + "/rest/public/Login/status", null, false));
        // The path that does not exist gives a non-OK answer and so null.
        assertNull(CookieHttp.fetchWithCookies(server.getUrl() + "/missing", null, false));
    }

    @Test
    public void anUploadedImageReachesTheServerWhole() throws Exception {
        byte[] image = new byte[50_000];
        // A fixed seed gives the same 50,000 bytes every run, and random bytes cover all byte
        // values, so any change to the binary data during upload shows up in the hash.
        new Random(7).nextBytes(image);
        JSONObject received = new JSONObject(CookieHttp.uploadImage(
                UrlUtil.getChequeUploadUrl(AppConfig.getInstance()), image, "front", "cheque.jpg", false));
        assertEquals("front", received.getString("name"));
        assertEquals("cheque.jpg", received.getString("filename"));
        assertEquals(image.length, received.getInt("size"));
        StringBuilder sha256 = new StringBuilder();
        // Two lower-case hex digits per byte, the same form the server returns.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(image)) {
            sha256.append(String.format("%02x", b));
        }
        assertEquals(sha256.toString(), received.getString("sha256"));
    }
}

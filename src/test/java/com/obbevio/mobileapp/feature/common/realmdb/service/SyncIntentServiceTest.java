/*
 * Runs SyncIntentService's work handler directly on the test thread. A ResultReceiver records
 * every status code the service sends, and the tests then check the requests the server saw and
 * the brand colour that FeatureSettings reads back. The cases are a normal sync, a repeated sync
 * answered as not modified, an HTTP error, a version name without a dot and an unknown action. A
 * last test checks the If-None-Match and Cookie headers that prepareConnection puts on a
 * connection.
 */
package com.obbevio.mobileapp.feature.common.realmdb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.obbevio.mobileapp.AppTestBase;
import com.obbevio.mobileapp.feature.common.realmdb.RealmConfig;
import com.obbevio.mobileapp.feature.common.realmdb.RealmDbType;
import com.obbevio.mobileapp.feature.common.realmdb.SyncEndpoint;
import com.obbevio.mobileapp.feature.common.realmdb.io.model.AppSettingsRecord;
import com.obbevio.mobileapp.feature.common.settings.FeatureSettings;
import com.obbevio.plugins.web.CookieHttp;

import host.AppHost;

import io.realm.Realm;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SyncIntentServiceTest extends AppTestBase {

    /**
     * The path and query that every settings request is expected to carry.
     */
    private static final String SETTINGS = "/rest/public/mobileapp/settings?appVersion=1&deviceType=Android";

    /**
     * Result codes in the order they arrive; JUnit makes a new test instance for each test, so the
     * list starts empty every time.
     */
    private final List<Integer> statuses = new ArrayList<>();

    private void runSync(String action) {
        // With a null Handler, ResultReceiver.send calls onReceiveResult on the sending thread, so
        // all codes are recorded by the time onHandleWork returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                statuses.add(resultCode);
            }
        };
        // onHandleWork is called straight after create, so the work runs synchronously rather than
        // through the service's queue.
        Robolectric.buildService(SyncIntentService.class).create().get()
                .onHandleWork(new Intent(action).putExtra("receiver", receiver));
    }

    private static String primaryColour() {
        return FeatureSettings.getInstance().get("FBA.Brand.Colour.Primary");
    }

    @Test
    public void dbSyncStoresTheSettingsAndReportsRunningThenSuccess() {
        runSync("DBSync");
        // Code 1 then 2 means running, then success.
        assertEquals(List.of(1, 2), statuses);
        assertEquals(1, requestsTo(SETTINGS));
        assertEquals("1E5A9C", primaryColour());
    }

    @Test
    public void aNotModifiedAnswerStoresNothingNew() {
        runSync("DBSync");
        // The stored settings JSON is replaced with "{}", so the colour can only come back if the
        // second sync stores a new answer.
        Realm session = RealmConfig.create(context, RealmDbType.PRELOADABLE_AppSettings_DB).getSession();
        session.beginTransaction();
        session.where(AppSettingsRecord.class).findFirst().setJson("{}");
        session.commitTransaction();

        runSync("DBSync");
        // A second request is still sent, but the colour stays null, so the not-modified answer
        // left the "{}" in place.
        assertEquals(2, requestsTo(SETTINGS));
        assertNull(primaryColour());
    }

    @Test
    public void anHttpErrorStillReportsSuccessAndStoresNothing() throws Exception {
        // Every request now goes under a path that does not exist, so the sync gets an error
        // answer.
        AppHost.configure("baseUrl=" + server.getUrl() + "/missing");
        runSync("DBSync");
        // The service still reports running, then success, even though nothing was stored.
        assertEquals(List.of(1, 2), statuses);
        assertNull(primaryColour());
    }

    @Test
    public void aVersionNameWithoutADotReportsAnError() {
        // The package's version name becomes "7", with no dot, which makes the service report -1
        // after 1.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "7";
        runSync("DBSync");
        assertEquals(List.of(1, -1), statuses);
    }

    @Test
    public void anotherActionSendsNothing() {
        // An action other than DBSync gives no status and sends no request.
        runSync("Other");
        assertEquals(List.of(), statuses);
        assertEquals(0, server.getRequests().size());
    }

    @Test
    public void theRequestCarriesTheKeptETagAndCookiesOnlyWhenRequired() throws Exception {
        CookieHttp.setCookie(server.getUrl(), "session=abc");
        SyncEndpoint withCookie = new SyncEndpoint("Secure", "/secure", true);
        // The quotes belong to the ETag value and must come back unchanged in If-None-Match.
        withCookie.setEtag("\"v1\"");
        HttpURLConnection connection = CookieHttp.openConnection(server.getUrl());
        // openConnection has not connected yet, so request properties can still be set and read;
        // after connecting, HttpURLConnection throws IllegalStateException on getRequestProperty.
        BaseRealmSynchronizer.prepareConnection(withCookie, connection);
        assertEquals("\"v1\"", connection.getRequestProperty("If-None-Match"));
        assertEquals("session=abc", connection.getRequestProperty("Cookie"));

        connection = CookieHttp.openConnection(server.getUrl());
        // The first settings endpoint has no ETag here and does not require cookies, so it gets
        // neither header even though a cookie is set.
        BaseRealmSynchronizer.prepareConnection(RealmDbType.PRELOADABLE_AppSettings_DB.getEndpoints()[0], connection);
        assertNull(connection.getRequestProperty("If-None-Match"));
        assertNull(connection.getRequestProperty("Cookie"));
    }
}

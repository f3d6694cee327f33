/*
 * Drives MainActivity through Robolectric against each test's BankServer and checks what its start
 * sets going: the settings sync tinting the loading bar, the branch locations that get stored, the
 * session timer and the OAuth options. It also checks that the session logs out after twenty idle
 * minutes unless an interaction pushes the deadline. Last, it checks that a failed branch download
 * marks the feed stale and is tried again on the next connectivity broadcast.
 */
package com.obbevio.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ProgressBar;

import com.obbevio.mobileapp.fba.database.BranchLocationStore;
import com.obbevio.mobileapp.fba.util.PreferenceStore;
import com.obbevio.mobileapp.support.OAuthManager;
import com.obbevio.mobileapp.support.SessionManager;
import com.obbevio.plugins.web.CookieHttp;

import host.AppHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.reddyk.mobileapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startSyncsBranchesAndSettingsTintsTheLoadingBarAndLoadsOAuthOptions() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProgressBar spinner = activity.findViewById(R.id.progressBar);
        // Before any queued work runs, the bar keeps its default tint; the success of the sync is
        // what changes it.
        assertEquals(new PorterDuffColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY),
                spinner.getIndeterminateDrawable().getCurrent().getColorFilter());

        // Runs the queued settings sync and idles the main looper, so the result receiver's tint
        // lands before the next assert.
        AppHost.runPendingWork();
        AppHost.awaitBranchDownload();

        assertEquals(new PorterDuffColorFilter(0xFF1E5A9C, PorterDuff.Mode.MULTIPLY),
                spinner.getIndeterminateDrawable().getCurrent().getColorFilter());
        // Branch ids join before ATM ids; an entry with neither is skipped
        assertEquals(Set.of("branch::101::102", "atm::A1::A2", "branch::103"), BranchLocationStore.getAll().keySet());
        // A dialog shown during the start must still be showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(SessionManager.getInstance().getTimer());
        // Polls up to 250 times every 20 ms, about 5 s, because the OAuth options load on the
        // activity's own thread.
        for (int i = 0; i < 250 && !OAuthManager.getInstance().isOktaEnabled(); i++) {
            Thread.sleep(20);
        }
        assertEquals("sso.bank.example", OAuthManager.getInstance().getOktaDomain());
        assertTrue(OAuthManager.getInstance().isOktaEnabled());
    }

    @Test
    public void twentyIdleMinutesLogOutWhileAnInteractionPushesTheDeadline() {
        // Setting a cookie before the start lets the last assert show that logout cleared it.
        CookieHttp.setCookie(server.getUrl(), "session=abc");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

        // After 19 minutes nothing has fired. The interaction restarts the count, so another 19
        // minutes, 38 in all, still leave the timer in place.
        mainLooper.idleFor(Duration.ofMinutes(19));
        activity.onUserInteraction();
        mainLooper.idleFor(Duration.ofMinutes(19));
        assertNotNull(SessionManager.getInstance().getTimer());

        // Two more minutes make 21 since the interaction, past twenty, so logout has cleared both
        // the timer and the cookie.
        mainLooper.idleFor(Duration.ofMinutes(2));
        assertNull(SessionManager.getInstance().getTimer());
        assertNull(CookieHttp.getCookie(server.getUrl()));
    }

    @Test
    public void anIoErrorMarksTheFeedStaleAndTheNextConnectivityBroadcastRetries() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        // Port 0 takes any free port on loopback. The loop below accepts each connection and
        // closes it at once, so every request fails with an I/O error.
        try (ServerSocket dropper = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try (Socket connection = dropper.accept()) {
                        connections.incrementAndGet();
                    } catch (Exception closed) {
                        return;
                    }
                }
            }).start();
            // Only baseUrl is overridden, so requests built on it go to the dropping socket, while
            // serverUrl still points at the BankServer.
            AppHost.configure("baseUrl=http://" + dropper.getInetAddress().getHostAddress() + ":" + dropper.getLocalPort());
            Robolectric.buildActivity(MainActivity.class).setup();
            AppHost.awaitBranchDownload();
            // This count after the first download is the baseline that the retry must exceed.
            int firstTry = connections.get();
            assertTrue(firstTry > 0);
            // The flag is read through a new PreferenceStore of the same name, so it must already
            // have been written to the store, not only held in memory.
            assertEquals("true", new PreferenceStore(context, "branch_sync").getString("stale", null));

            // The broadcast reaches the receiver that the activity registered; idling the main
            // looper delivers it before the wait for the new download.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            AppHost.awaitBranchDownload();
            // More connections than the first try show that a second download was attempted.
            assertTrue(connections.get() > firstTry);
        }
    }
}

/*
 * Checks that SessionManager's timer sends at most one heartbeat request a minute. Setting up
 * MainActivity makes the timer available; one heartbeat is sent, Robolectric's clock moves on by
 * 61 seconds, and two more are sent. The test then waits for the status request on a real thread
 * and counts it.
 */
package com.obbevio.mobileapp.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obbevio.mobileapp.AppTestBase;
import com.obbevio.mobileapp.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

// Instrumented, SessionManager reads Robolectric's clock, which idleFor moves on
@Config(instrumentedPackages = "com.obbevio.mobileapp.support")
public class SessionManagerTest extends AppTestBase {

    @Test
    public void aHeartbeatReachesTheServerAtMostOnceAMinute() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SessionManager.SessionTimer timer = SessionManager.getInstance().getTimer();
        timer.sendHeartbeat();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        timer.sendHeartbeat();
        timer.sendHeartbeat();
        // The request is made off the test thread, so this polls for up to 250 × 20 ms = 5 s until
        // the first one arrives.
        for (int i = 0; i < 250 && requestsTo("/rest/public/Login/status") == 0; i++) {
            Thread.sleep(20);
        }
        // The extra 200 ms gives any second request time to arrive, so a count of exactly 1 is
        // meaningful.
        Thread.sleep(200);
        assertEquals(1, requestsTo("/rest/public/Login/status"));
    }
}

/*
 * Feeds hand-built RemoteMessage bundles to WalletFirebaseMessagingService and reads back what
 * Robolectric's NotificationManager holds: the channel, title and body, and the activity each tap
 * opens. It also checks that a message without a sender is dropped, that a missing title falls
 * back to the app name, and that a new token is stored in AppConfig along with a sender id.
 */
package com.obbevio.mobileapp.feature.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.obbevio.mobileapp.AppTestBase;
import com.obbevio.mobileapp.MainActivity;
import com.obbevio.plugins.commonplugin.AppConfig;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WalletFirebaseMessagingServiceTest extends AppTestBase {

    /**
     * Built and created once per test instance, so notifications from earlier receive calls in the
     * same test are still held.
     */
    private final WalletFirebaseMessagingService service =
            Robolectric.buildService(WalletFirebaseMessagingService.class).create().get();

    private List<Notification> receive(String from, String title) {
        Bundle message = new Bundle();
        message.putString("from", from);
        // Setting gcm.n.e to 1 makes Firebase treat the bundle as a notification message, so
        // getNotification() exposes the gcm.n.title and gcm.n.body values.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", title);
        message.putString("gcm.n.body", "Your cheque has cleared");
        service.onMessageReceived(new RemoteMessage(message));
        // Returns every notification posted so far, not only the newest, so the list sizes below
        // grow from one call to the next.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static String title(Notification notification) {
        // getCharSequence gives null when no title was set, which would make toString throw; the
        // fallback test relies on the service always setting a title.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void aMessageIsShownOnTheDefaultChannelAndOpensMainActivity() {
        List<Notification> shown = receive("sender-1", "Deposit");
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("default_channel", notification.getChannelId());
        assertEquals("Deposit", title(notification));
        assertEquals("Your cheque has cleared", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachNotificationOpensMainActivityOnItsOwnTap() throws Exception {
        receive("sender-1", "Deposit");
        Thread.sleep(5);
        List<Notification> shown = receive("sender-1", "Transfer");
        assertEquals(2, shown.size());
        // Each PendingIntent is sent in turn, and getNextStartedActivity takes the activity start
        // it records, so every notification must carry a working intent of its own.
        for (Notification notification : shown) {
            notification.contentIntent.send();
            assertEquals(MainActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aMessageWithoutSenderIsNotShownAndOneWithoutTitleTakesTheAppName() {
        // A size of 0 means this message posted nothing and no earlier one exists in this test.
        assertEquals(0, receive(null, "Deposit").size());
        // With no title in the message, the notification's title is the app's name.
        assertEquals("Mobile Banking", title(receive("sender-1", null).get(0)));
    }

    @Test
    public void aNewTokenIsKeptWithTheManifestSenderId() {
        // The token and the sender id both end up in the AppConfig singleton, where the assertions
        // read them.
        service.onNewToken("token-1");
        assertEquals("token-1", AppConfig.getInstance().getFcmToken());
        assertEquals("000000000000", AppConfig.getInstance().getFcmSenderId());
    }
}

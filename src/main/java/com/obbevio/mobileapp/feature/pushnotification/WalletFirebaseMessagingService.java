package com.obbevio.mobileapp.feature.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.plugins.commonplugin.AppConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import net.reddyk.mobileapp.R;

/**
 * Receives push messages, logs them and shows them as notifications. Also stores the FCM sender id and token in
 * the app configuration.
 */
public class WalletFirebaseMessagingService extends FirebaseMessagingService {
    // Displays a message as a notification popup
    private void showNotification(String title, String body) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getString(R.string.notification_default_channel_id);

        // Channels exist from Android O, where a notification on a missing channel is not shown;
        // creating an existing channel again leaves its settings unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.channel_name);
            String channelDesc = getString(R.string.channel_description);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDesc);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(body)
                .setContentTitle(title)
                .setTicker(body)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true);
        // Expandable push notification
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .bigText(body)
                .setBigContentTitle(title);
        builder.setStyle(style);

        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping reopens MainActivity and clears any activities stacked above an existing
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each notification gets its own one-shot pending intent, keyed by its id.
        int notificationId = generateNotificationId();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        notificationManager.notify(notificationId, builder.build());
    }

    // Uses the last five digits of the current time as the notification id
    private int generateNotificationId() {
        String id = String.valueOf(new Date().getTime());
        return Integer.valueOf(id.substring(id.length() - 5));
    }

    // Triggered when a push message is received
    @Override
    public void onMessageReceived(RemoteMessage message) {
        final String TAG = "WalletFirebaseMessagingService";
        String from = message.getFrom();
        if (from != null) {
            Log.d(TAG, "Received push message from: " + from);
        }
        // Log all data contained in the incoming message at the debug level
        Log.d(TAG, "Received push message data: " + message.getData());

        // Only messages with a non-null sender are shown; others stop after the data log.
        if (from != null) {
            Log.d(TAG, "from: " + from);
            Log.d(TAG, "data: " + message.getData());
            // body stays null when the message has no notification part.
            String body = null;
            String title = null;

            RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                body = notification.getBody();
                title = notification.getTitle();
            }

            // If no title is found, use the app name
            if (title == null || title.trim().equals("")) {
                title = getPackageManager().getApplicationLabel(getApplicationContext().getApplicationInfo()).toString();
            }

            Log.d(TAG, "title: " + title);
            Log.d(TAG, "body: " + body);
            // Show notification popup.
            showNotification(title, body);
        }
    }

    // Called with a new FCM token; stores it in AppConfig
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Add the fcmSenderId value , which gets read from the Manifest , in AppConfig
        try {
            // The sender id is updated only if the manifest has meta-data; a lookup failure is
            // only printed and the token is still stored.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    // A missing key passes null as the sender id.
                    AppConfig.getInstance().setFcmSenderId(bundle.getString("seitc.fcm.sender.id"));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AppConfig.getInstance().setFcmToken(token);
    }

}

/*
 * Turns Firebase data messages into a system notification that opens MainActivity.
 * onMessageReceived reads the message and noti_id fields, defaulting the id to -1, and passes them
 * to showNotification. showNotification wraps the id in a PendingIntent, creates the channel on
 * Android 8 and later, and posts under one fixed id. Token refreshes are only logged.
 */
package com.pelderio.stamp.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelderio.stamp.MainActivity;
import com.pelderio.stamp.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = FCMMessagingService.class.getSimpleName();

    private void showNotification(String message, int notificationId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Extras for MainActivity: isPush marks a push launch, and userNotificationID carries the
        // parsed noti_id, or -1 when it is absent.
        notificationIntent.putExtra("isPush", true);
        notificationIntent.putExtra("userNotificationID", notificationId);
        // If MainActivity is already in the task, the activities above it are cleared rather than
        // a new copy being stacked.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;

        // Below Android 12 the intent is one-shot. From Android 12 on, a mutability flag is
        // required, so the intent is made immutable instead; on both, UPDATE_CURRENT puts this
        // push's extras into the shared request code 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String channelId = getString(R.string.stamp_default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_noti_stamp)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The two-argument getColor with a null theme exists from API 23; older versions fall
            // back to the deprecated form.
            notificationBuilder.setColor(getResources().getColor(R.color.red, null));
        } else {
            //noinspection deprecation
            notificationBuilder.setColor(getResources().getColor(R.color.red));
        }

        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(message);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name reuses the channel id string. Creating it on every notification
            // makes no duplicate, because an existing id is simply reused.
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.stamp_default_notification_channel_id),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Every push uses id 0, so a new notification replaces the previous one; notificationId
        // only travels inside the intent.
        notificationManager.notify(/* ID of notification */0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            Log.i(TAG, "Notification data: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();

            String notificationMessage = data.get("message");
            // A noti_id that is not a decimal integer makes parseInt throw, and no notification is
            // shown.
            String notificationID = data.get("noti_id") != null ? data.get("noti_id") : "-1";
            showNotification(notificationMessage, Integer.parseInt(notificationID));
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is only logged; it is neither stored nor sent anywhere.
        Log.i(TAG, "Refreshed token");
    }
}

/*
 * Handles a scheduled broadcast that carries a notification id and a prebuilt Notification. If
 * AppFlags.isAppActive is set, it loads the stored item for that id from NotificationStore and
 * shows it through MainActivity.instance.showPopup. Otherwise it posts the Notification through
 * NotificationManager. In both cases it then cancels the alarm behind this broadcast.
 */
package com.pelderio.stamp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.model.NotificationItem;

import app.settings.AppFlags;

import app.sync2.NotificationStore;

public class ScheduleReceiver extends BroadcastReceiver {
    public static String notificationIdExtra = "notification-id";
    public static String notificationExtra = "notification";

    public void onReceive(Context context, Intent intent) {
        // Defaults to 0 when missing; the same id is also the request code used to cancel the
        // alarm below.
        int id = intent.getIntExtra(notificationIdExtra, 0);
        Notification notification = intent.getParcelableExtra(notificationExtra);
        if (AppFlags.isAppActive) {
            NotificationStore store = new NotificationStore(context);
            NotificationItem item = store.getNotificationById(id);
            MainActivity.instance.showPopup(item.message, item.title, item.businessId, item.campaignId, item.rewardId, item.cardId, 1);
        } else {
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = context.getString(R.string.stamp_default_notification_channel_id);
                // Channels are required on Android 8.0 and later; creating a channel with an id
                // that already exists does not add a second one.
                mgr.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The fixed id 0 means each new post replaces any earlier one still showing.
            mgr.notify(0, notification);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching compares the request code and the intent but not its extras, so
        // this finds the alarm registered with the same id and an equal intent.
        PendingIntent intentAction = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            alarmManager.cancel(intentAction);
            Log.i("ScheduleReceiver", "cancel pendingIntent success");
        } catch (Exception e) {
            Log.e("ScheduleReceiver", "onReceive can not cancel pendingIntent", e);
        }
    }
}

/*
 * Turns a NotificationItem into a system Notification whose tap opens a screen chosen by the
 * item's type, and schedules such notifications with AlarmManager. scheduleNotification builds the
 * notification first and puts it, with its id, into a broadcast intent for ScheduleReceiver. It
 * then sets a wake-up alarm for that intent at the given time.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.pelderio.stamp.MRActivity;
import com.pelderio.stamp.MainActivity;
import com.pelderio.stamp.R;
import com.pelderio.stamp.RedeemActivity;
import com.pelderio.stamp.ScheduleReceiver;
import com.pelderio.stamp.WelcomeActivity;

import app.model.NotificationItem;

import java.util.Calendar;
import java.util.TimeZone;

public class NotificationFactory {
    private Context context;
    private TimeZone timeZone;

    public NotificationFactory(Context context) {
        this.context = context;
        this.timeZone = TimeZone.getTimeZone("GMT");
    }

    public Notification buildNotification(NotificationItem notificationItem) {
        // Notification - campaign, reward, card, default
        String type = notificationItem.type;
        String message = notificationItem.message;
        int businessId = notificationItem.businessId;
        int campaignId = notificationItem.campaignId;
        int rewardId = notificationItem.rewardId;
        int cardId = notificationItem.cardId;

        Intent intent;

        // type is compared case-insensitively and must not be null; any other value opens
        // WelcomeActivity with no extras.
        if (type.equalsIgnoreCase("CAMPAIGN")) {
            intent = new Intent(this.context, MRActivity.class);
            intent.putExtra("isPush", true);
            intent.putExtra("businessID", businessId);
            intent.putExtra("campaignID", campaignId);

        } else if (type.equalsIgnoreCase("REWARD")) {
            intent = new Intent(this.context, RedeemActivity.class);
            intent.putExtra("isCampaign", false);
            intent.putExtra("businessID", businessId);
            intent.putExtra("campaignID", campaignId);
            intent.putExtra("rewardID", rewardId);

        } else if (type.equalsIgnoreCase("CARD")) {
            intent = new Intent(this.context, MainActivity.class);
            intent.putExtra("isPush", true);
            intent.putExtra("cardID", cardId);

        } else {
            intent = new Intent(this.context, WelcomeActivity.class);
        }

        // Applied after the branch, so every target, WelcomeActivity included, gets the launcher
        // action, the launcher category and the same two flags.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_noti_stamp);
        // setColor exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(R.color.red));
        }
        // From Android 8 a notification without a channel is not shown; ScheduleReceiver creates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(context.getString(R.string.stamp_default_notification_channel_id));
        }
        // The notification is removed when the user taps it.
        builder.setAutoCancel(true);
        // Each notification's own id as request code keeps its extras apart from the others'.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationItem.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        return builder.build();
    }

    /**
     * The id serves both as the request code and as the notification id; the time in the intent's
     * data keeps each time of one notification its own alarm, so only scheduling again with the
     * same id and time replaces a pending alarm.
     */
    public void scheduleNotification(NotificationItem notificationItem, int id, long time) {
        Intent notificationIntent = new Intent(this.context, ScheduleReceiver.class);
        notificationIntent.setData(Uri.parse("stamp://notification/" + id + "/" + time));
        notificationIntent.putExtra(ScheduleReceiver.notificationIdExtra, id);
        notificationIntent.putExtra(ScheduleReceiver.notificationExtra, buildNotification(notificationItem));
        // FLAG_UPDATE_CURRENT swaps in the new extras when a matching pending intent already
        // exists, and FLAG_IMMUTABLE stops the receiving side from changing it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // time is an absolute instant in epoch milliseconds; changing the zone after
        // setTimeInMillis leaves getTimeInMillis equal to time.
        cal.setTimeZone(this.timeZone);

        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time; from API 19 on, set may be
        // delivered late because the system batches such alarms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }
}

/*
 * Reads, inserts and marks user notifications held in a content provider. The two readers map the
 * unt_ cursor columns onto UserNotification objects. The bulk insert maps a server JSON array onto
 * the same columns under renamed keys, and markAsRead flips one row's read status. Context and
 * schemaHelper come from JsonFieldReader.
 */
package app.sync2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store User Notification
 *
 */

public class UserNotificationStore extends JsonFieldReader {
    private static final String logTag = UserNotificationStore.class.getSimpleName();
    public UserNotificationStore(Context context){
        super(context);
    }


    /**
     * Returns a list that is never null; an empty cursor leaves it empty.
     */
    public List<app.model.UserNotification> getAllUserNotifications() {
        List<app.model.UserNotification> notifications = new ArrayList<app.model.UserNotification>();
        // Declared outside the try so the catch block can close it when a row fails to map.
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(STContentProvider.selectAllUserNotificationsUri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    app.model.UserNotification notification = new app.model.UserNotification();
                    notification.id = cursor.getInt(cursor.getColumnIndexOrThrow("unt_id"));
                    notification.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_bus_id"));
                    notification.campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_cmp_id"));
                    notification.rewardId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_rwd_id"));
                    notification.beaconNotificationId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_bnt_id"));
                    notification.type = cursor.getString(cursor.getColumnIndexOrThrow("unt_type"));
                    notification.title = cursor.getString(cursor.getColumnIndexOrThrow("unt_title"));
                    notification.message = cursor.getString(cursor.getColumnIndexOrThrow("unt_message"));
                    notification.image = cursor.getString(cursor.getColumnIndexOrThrow("unt_image"));
                    notification.status = cursor.getString(cursor.getColumnIndexOrThrow("unt_status"));
                    // The date is read as an int, matching the int published_at value stored by
                    // insertUserNotifications.
                    notification.notificationDate = cursor.getInt(cursor.getColumnIndexOrThrow("unt_noti_date"));
                    notification.readStatus = cursor.getString(cursor.getColumnIndexOrThrow("unt_read_status"));


                    notifications.add(notification);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            schemaHelper.closeDb();
        }catch (Exception ex){
            // On failure the cursor and helper are closed here too, so this reader releases them
            // on both paths; rows mapped before the error are still returned.
            if (cursor != null) cursor.close();
            schemaHelper.closeDb();
            Log.e(logTag, "getAllCardCategory error", ex);
        }

        return notifications;
    }
    /**
     * Returns null when no row matches or any step throws; otherwise only the first row of the
     * cursor is used.
     */
    public app.model.UserNotification getUserNotificationById(int notificationId) {
        app.model.UserNotification notification = null;
        try
        {
            Uri.Builder builder = new Uri.Builder();
            // The id is sent as the unt_id query parameter on the content URI, not as a selection
            // argument.
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_user_notification_by_id")
                    .appendQueryParameter("unt_id", String.valueOf(notificationId));
            Uri uri = builder.build();
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                    notification = new app.model.UserNotification();
                    notification.id = cursor.getInt(cursor.getColumnIndexOrThrow("unt_id"));
                    notification.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_bus_id"));
                    notification.campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_cmp_id"));
                    notification.rewardId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_rwd_id"));
                    notification.beaconNotificationId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_bnt_id"));
                    notification.type = cursor.getString(cursor.getColumnIndexOrThrow("unt_type"));
                    notification.message = cursor.getString(cursor.getColumnIndexOrThrow("unt_message"));
                    notification.title = cursor.getString(cursor.getColumnIndexOrThrow("unt_title"));
                    notification.image = cursor.getString(cursor.getColumnIndexOrThrow("unt_image"));
                    notification.status = cursor.getString(cursor.getColumnIndexOrThrow("unt_status"));
                    notification.notificationDate = cursor.getInt(cursor.getColumnIndexOrThrow("unt_noti_date"));
                    notification.readStatus = cursor.getString(cursor.getColumnIndexOrThrow("unt_read_status"));
            }
            if (cursor != null) {
                cursor.close();
            }
            // This path calls close() where the list reader calls closeDb(); keep that in mind
            // when changing the manager's lifecycle.
            schemaHelper.close();
        }catch (Exception ex){
            Log.e(logTag, "getCampaign error", ex);
        }

        return notification;
    }


    /**
     * Server keys are renamed on the way in: description becomes unt_message and published_at
     * becomes unt_noti_date. An active value of 0 becomes INACTIVE, while any other number, for
     * example 2, becomes ACTIVE. Returns the provider's bulkInsert count, or 0 when anything
     * throws.
     */
    public int insertUserNotifications(JSONArray notifications){
        int result = 0;
        try{
            // Every notification must be valid: a missing required key such as "id" or "target"
            // throws, nothing is inserted and 0 is returned.
            ContentValues[] rows = new ContentValues[notifications.length()];
            for (int i=0; i<notifications.length(); i++){
                JSONObject notification = notifications.getJSONObject(i);
                rows[i] = new ContentValues();
                rows[i].put("unt_id", notification.getInt("id"));
                rows[i].put("unt_bus_id", notification.getInt("business_id"));
                rows[i].put("unt_cmp_id", notification.getInt("campaign_id"));
                rows[i].put("unt_rwd_id", notification.getInt("reward_id"));
                // The optional keys unt_bnt_id and unt_image are stored as the text of their
                // integer value, or null when absent. If present, they must be numeric, or getInt
                // throws and the whole batch is skipped.
                rows[i].put("unt_bnt_id", notification.has("unt_bnt_id") ? notification.getInt("unt_bnt_id") + "" : null);
                rows[i].put("unt_type", notification.getString("type"));
                rows[i].put("unt_title", notification.getString("title"));
                rows[i].put("unt_message", notification.getString("description"));
                rows[i].put("unt_image", notification.has("unt_image") ? notification.getInt("unt_image") + "" : null);
                rows[i].put("unt_status", notification.getInt("active") == 0 ? "INACTIVE" : "ACTIVE");
                rows[i].put("unt_noti_date", notification.getInt("published_at"));
                // Each inserted row starts as UNREAD whatever the server data says.
                rows[i].put("unt_read_status", "UNREAD");
                rows[i].put("unt_target", notification.getString("target"));
            }

            // All rows go in one bulkInsert call, made only after every object has been mapped.
            result = context.getContentResolver().bulkInsert(STContentProvider.insertUserNotificationUri, rows);
        }catch (Exception ex){
            Log.e(logTag, "insertUserNotification error", ex);
        }

        return result;
    }

    /**
     * Returns true when at least one row was updated and false for an unknown id; exceptions from
     * the resolver reach the caller.
     */
    public boolean markAsRead(int notificationId){
        ContentValues values = new ContentValues();
        values.put("unt_read_status", "READ");
        int result = context.getContentResolver().update(STContentProvider.updateUserNotificationReadStatusAsReadUri, values, "unt_id = ?", new String[]{notificationId+""});
        return result > 0;
    }
}

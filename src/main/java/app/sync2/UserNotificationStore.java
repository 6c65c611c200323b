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
    /**
     * Same reader pattern as TransactionStore, keyed on unt_ columns.
     */
    private static final String logTag = "t";
    public UserNotificationStore(Context context){
        super(context);
    }


    public List<app.model.Notification2> getAllUserNotifications() {
        // Partial results are returned if a row throws, since the catch only logs.
        List<app.model.Notification2> notifications = new ArrayList<app.model.Notification2>();
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(STContentProvider.selectAllUserNotificationsUri, null, null, null, null);

            // An empty cursor skips the loop and yields an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    app.model.Notification2 notification = new app.model.Notification2();
                    notification.id = cursor.getInt(cursor.getColumnIndexOrThrow("unt_id"));
                    notification.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_bus_id"));
                    notification.campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_cmp_id"));
                    notification.rewardId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_rwd_id"));
                    notification.bntId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_bnt_id"));
                    notification.type = cursor.getString(cursor.getColumnIndexOrThrow("unt_type"));
                    notification.title = cursor.getString(cursor.getColumnIndexOrThrow("unt_title"));
                    notification.message = cursor.getString(cursor.getColumnIndexOrThrow("unt_message"));
                    notification.image = cursor.getString(cursor.getColumnIndexOrThrow("unt_image"));
                    notification.status = cursor.getString(cursor.getColumnIndexOrThrow("unt_status"));
                    // unt_noti_date is read with getInt, matching the getInt("published_at") used
                    // on insert.
                    notification.notiDate = cursor.getInt(cursor.getColumnIndexOrThrow("unt_noti_date"));
                    notification.readStatus = cursor.getString(cursor.getColumnIndexOrThrow("unt_read_status"));


                    notifications.add(notification);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            store.closeDb();
        }catch (Exception ex){
            if (cursor != null) cursor.close();
            store.closeDb();
            Log.e(logTag, "getAllCardCategory error", ex);
        }

        return notifications;
    }
    public app.model.Notification2 getUserNotificationById(int notificationId) {
        // Null is returned when no row matches or when the query throws.
        app.model.Notification2 notification = null;
        try
        {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_user_notification_by_id")
                    .appendQueryParameter("unt_id", String.valueOf(notificationId));
            Uri uri = builder.build();
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            // Only the first row is read even if the provider returns more.
            if (cursor != null && cursor.moveToFirst()) {
                    notification = new app.model.Notification2();
                    notification.id = cursor.getInt(cursor.getColumnIndexOrThrow("unt_id"));
                    notification.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_bus_id"));
                    notification.campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_cmp_id"));
                    notification.rewardId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_rwd_id"));
                    notification.bntId = cursor.getInt(cursor.getColumnIndexOrThrow("unt_bnt_id"));
                    notification.type = cursor.getString(cursor.getColumnIndexOrThrow("unt_type"));
                    notification.message = cursor.getString(cursor.getColumnIndexOrThrow("unt_message"));
                    notification.title = cursor.getString(cursor.getColumnIndexOrThrow("unt_title"));
                    notification.image = cursor.getString(cursor.getColumnIndexOrThrow("unt_image"));
                    notification.status = cursor.getString(cursor.getColumnIndexOrThrow("unt_status"));
                    notification.notiDate = cursor.getInt(cursor.getColumnIndexOrThrow("unt_noti_date"));
                    notification.readStatus = cursor.getString(cursor.getColumnIndexOrThrow("unt_read_status"));
            }
            if (cursor != null) {
                cursor.close();
            }
            // This path calls close() where the list readers call release(); keep that in mind
            // when changing the manager's lifecycle.
            store.close();
        }catch (Exception ex){
            Log.e(logTag, "getCampaign error", ex);
        }

        return notification;
    }


    public int insertUserNotifications(JSONArray json){
        int result = 0;
        try{
            // Every object must be valid: a missing required key such as "id" or "target" throws,
            // nothing is inserted and 0 is returned.
            ContentValues[] objects = new ContentValues[json.length()];
            for (int i=0; i<json.length(); i++){
                JSONObject object = json.getJSONObject(i);
                objects[i] = new ContentValues();
                objects[i].put("unt_id", object.getInt("id"));
                objects[i].put("unt_bus_id", object.getInt("business_id"));
                objects[i].put("unt_cmp_id", object.getInt("campaign_id"));
                objects[i].put("unt_rwd_id", object.getInt("reward_id"));
                // Optional fields are stored as text or null; the key checked is "unt_bnt_id", not
                // a server-style name like the other fields.
                objects[i].put("unt_bnt_id", object.has("unt_bnt_id") ? object.getInt("unt_bnt_id") + "" : null);
                objects[i].put("unt_type", object.getString("type"));
                objects[i].put("unt_title", object.getString("title"));
                objects[i].put("unt_message", object.getString("description"));
                objects[i].put("unt_image", object.has("unt_image") ? object.getInt("unt_image") + "" : null);
                // Any nonzero "active" becomes ACTIVE; every inserted row starts as UNREAD
                // regardless of server state.
                objects[i].put("unt_status", object.getInt("active") == 0 ? "INACTIVE" : "ACTIVE");
                objects[i].put("unt_noti_date", object.getInt("published_at"));
                objects[i].put("unt_read_status", "UNREAD");
                objects[i].put("unt_target", object.getString("target"));
            }

            // Returns the count the provider reports for the bulk insert, or 0 on any failure
            // before it.
            result = context.getContentResolver().bulkInsert(STContentProvider.insertUserNotificationUri, objects);
        }catch (Exception ex){
            Log.e(logTag, "insertUserNotification error", ex);
        }

        return result;
    }

    /**
     * True only when at least one row changed; an unknown id gives false. Exceptions from update
     * are not caught here.
     */
    public boolean markAsRead(int notificationId){
        ContentValues values = new ContentValues();
        values.put("unt_read_status", "READ");
        int result = context.getContentResolver().update(STContentProvider.updateUserNotificationReadStatusAsReadUri, values, "unt_id = ?", new String[]{notificationId+""});
        return result > 0;
    }
}

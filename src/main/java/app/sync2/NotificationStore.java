/*
 * Reads notification rows from the app's content provider into NotificationItem objects and writes
 * server notification JSON back through it. Both readers query a provider URI, walk the cursor row
 * by row, and copy columns by name. They pass the message text through the inherited
 * resolveMapValue with the current language from settingsStore. After reading, each reader closes
 * the cursor and then calls schemaHelper.closeDb(), so the database is released once per call. The
 * writer flattens each JSON object into ContentValues and sends the whole batch in one bulkInsert
 * call.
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

import app.model.NotificationItem;
import app.settings.JsonUtils;

public class NotificationStore extends JsonFieldReader{
    private static final String logTag = NotificationStore.class.getSimpleName();
    public NotificationStore(Context context) {
        super(context);
    }

    /**
     * Returns every row from selectNotificationUri in cursor order; a null or empty cursor gives
     * an empty list, never null. If a column is missing or any read throws, the items already
     * added are kept and returned, so the list can be shorter than the table.
     */
    public List<NotificationItem> getAllNotifications(){
        List<NotificationItem> notifications = new ArrayList<>();
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(STContentProvider.selectNotificationUri, null,null,null,null);
            if(cur != null && cur.moveToFirst()){
                do{
                    NotificationItem item = new NotificationItem();
                    item.id = cur.getInt(cur.getColumnIndexOrThrow("noti_id"));
                    item.businessId = cur.getInt(cur.getColumnIndexOrThrow("noti_bus_id"));
                    item.campaignId = cur.getInt(cur.getColumnIndexOrThrow("noti_cmp_id"));
                    item.rewardId = cur.getInt(cur.getColumnIndexOrThrow("noti_rwd_id"));
                    item.cardId = cur.getInt(cur.getColumnIndexOrThrow("noti_crd_id"));
                    item.type = cur.getString(cur.getColumnIndexOrThrow("noti_type"));
                    item.title = cur.getString(cur.getColumnIndexOrThrow("noti_title"));
                    // The stored message is passed through resolveMapValue together with the
                    // current app language before it reaches the item.
                    item.message = resolveMapValue(cur.getString(cur.getColumnIndexOrThrow("noti_message")), settingsStore.getLanguage());
                    item.image = cur.getString(cur.getColumnIndexOrThrow("noti_image"));
                    item.data = cur.getString(cur.getColumnIndexOrThrow("noti_data"));
                    item.scheduleType = cur.getString(cur.getColumnIndexOrThrow("noti_schedule_type"));
                    item.publishDate = cur.getString(cur.getColumnIndexOrThrow("noti_publish_date"));
                    item.status = cur.getString(cur.getColumnIndexOrThrow("noti_status"));
                    item.publishStatus = cur.getString(cur.getColumnIndexOrThrow("noti_publish_status"));
                    notifications.add(item);
                }while (cur.moveToNext());
            }
            if(cur != null){
                cur.close();
            }
            schemaHelper.closeDb();
        } catch (Exception ex) {
            // The error path repeats the cleanup so the cursor and database are still closed when
            // a row read throws partway through the loop.
            if (cur != null) cur.close();
            schemaHelper.closeDb();
            Log.e(logTag, "getAllBusiness error", ex);
        }
        return notifications;
    }

    /**
     * Looks the row up by noti_id. Each matching row overwrites item, so the last row wins.
     * Returns null when nothing matches or the query fails.
     */
    public NotificationItem getNotificationById(int notificationId){
        Cursor cur = null;
        NotificationItem item = null;
        try {
            // The id is sent as a query parameter on a select_notification_by_id URI, not as a
            // selection argument; for example id 42 adds notification_id=42 to the URI.
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_notification_by_id")
                    .appendQueryParameter("notification_id", String.valueOf(notificationId));
            Uri uri = builder.build();

            cur = context.getContentResolver().query(uri, null, null, null, null);
            if(cur != null && cur.moveToFirst()){
                do
                {
                    item = new NotificationItem();
                    item.id = cur.getInt(cur.getColumnIndexOrThrow("noti_id"));
                    item.businessId = cur.getInt(cur.getColumnIndexOrThrow("noti_bus_id"));
                    item.campaignId = cur.getInt(cur.getColumnIndexOrThrow("noti_cmp_id"));
                    item.rewardId = cur.getInt(cur.getColumnIndexOrThrow("noti_rwd_id"));
                    item.cardId = cur.getInt(cur.getColumnIndexOrThrow("noti_crd_id"));
                    item.type = cur.getString(cur.getColumnIndexOrThrow("noti_type"));
                    item.title = cur.getString(cur.getColumnIndexOrThrow("noti_title"));
                    item.message = resolveMapValue(cur.getString(cur.getColumnIndexOrThrow("noti_message")), settingsStore.getLanguage());
                    item.image = cur.getString(cur.getColumnIndexOrThrow("noti_image"));
                    item.data = cur.getString(cur.getColumnIndexOrThrow("noti_data"));
                    item.scheduleType = cur.getString(cur.getColumnIndexOrThrow("noti_schedule_type"));
                    item.publishDate = cur.getString(cur.getColumnIndexOrThrow("noti_publish_date"));
                    item.status = cur.getString(cur.getColumnIndexOrThrow("noti_status"));
                    item.publishStatus = cur.getString(cur.getColumnIndexOrThrow("noti_publish_status"));


                }while (cur.moveToNext());
            }
            if(cur != null){
                cur.close();
            }
            schemaHelper.closeDb();
        } catch (Exception ex) {
            Log.e(logTag, "get Notification by id error", ex);
        }
        return item;
    }

    /**
     * Builds one ContentValues per array element and inserts them all with a single bulkInsert;
     * the result is the count the provider reports, or 0 if anything fails. Because the insert
     * runs only after the loop, one malformed element, such as one with a missing or unparsable
     * noti_schedule, aborts the whole batch and nothing is written.
     */
    public int insertNotifications(JSONArray notifications){
        int inserted = 0;
        try{
            ContentValues[] values = new ContentValues[notifications.length()];
            for(int i = 0; i < notifications.length(); i++){
                JSONObject notification = notifications.getJSONObject(i);

                String type = "";
                String date = "";
                // noti_schedule holds JSON text, not a nested object, so it is parsed a second
                // time here; a missing key or a missing type throws into the catch.
                JSONObject schedule = new JSONObject(notification.getString("noti_schedule"));
                type = schedule.getString("type");

                // The test ignores case, so "none" and "NONE" both leave the publish date empty;
                // any other type copies publish_date from the schedule.
                if(!type.equalsIgnoreCase("NONE"))
                    date = JsonUtils.optString(schedule, "publish_date");

                values[i] = new ContentValues();
                values[i].put("noti_id", JsonUtils.optString(notification, "noti_id"));
                values[i].put("noti_bus_id", JsonUtils.optString(notification, "noti_bus_id"));
                values[i].put("noti_cmp_id", JsonUtils.optString(notification, "noti_cmp_id"));
                values[i].put("noti_rwd_id", JsonUtils.optString(notification, "noti_rwd_id"));
                values[i].put("noti_crd_id", JsonUtils.optString(notification, "noti_crd_id"));
                values[i].put("noti_type", JsonUtils.optString(notification, "noti_type"));
                // Title, image and data are written as empty strings whatever the JSON holds, so
                // after a sync the readers get "" for these columns.
                values[i].put("noti_title", "");
                values[i].put("noti_message", JsonUtils.optString(notification, "noti_message"));
                values[i].put("noti_image", "");
                values[i].put("noti_data", "");
                values[i].put("noti_schedule_type", type);
                values[i].put("noti_publish_date", date);
                values[i].put("noti_status", JsonUtils.optString(notification, "noti_status"));

            }



            // The array is sized to notifications.length(), so an empty JSON array still makes one
            // bulkInsert call, with zero rows.
            inserted += context.getContentResolver().bulkInsert(STContentProvider.insertNotificationUri, values);
        }catch (Exception ex){
            Log.e(logTag, "insertNotification", ex);
        }
        return inserted;
    }
}

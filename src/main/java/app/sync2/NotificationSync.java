/*
 * Writes notification records from a JSON array to the beacon-notification tables of the content
 * provider, renaming each noti_ field to a bnt_ column. INACTIVE records keep only id and status
 * and go to the inactive URI. Other records get a publication window taken from their
 * noti_schedule, falling back to fixed bounds, plus empty title and image. Both batches are built
 * before any insert, and any failure is logged instead of thrown.
 */
package app.sync2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import app.settings.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationSync extends JsonFieldReader {

    private static final String tag = NotificationSync.class.getSimpleName();

    public NotificationSync(Context context) {
        super(context);
    }

    public int insertNotifications(JSONArray notifications) {
        int result = 0;
        ArrayList<ContentValues> activeValues = new ArrayList<>();
        ArrayList<ContentValues> inactiveValues = new ArrayList<>();

        try {
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                ContentValues content = new ContentValues();

                // Only the exact status INACTIVE takes the short path; any other status, including
                // lowercase, is stored as a full row.
                if ("INACTIVE".equals(notification.getString("noti_status"))) {
                    content.put("bnt_id", notification.getInt("noti_id"));
                    content.put("bnt_status", notification.getString("noti_status"));

                    inactiveValues.add(content);
                } else {
                    // Default bounds, kept when the schedule string is empty or a bound in it is
                    // JSON null or absent.
                    int publishedStart = 1483228800;
                    int publishedEnd = 1893456000;

                    // getString throws when noti_schedule is absent, so an active record without
                    // the key stops the whole array; an empty string skips parsing.
                    String strSchedule = notification.getString("noti_schedule");
                    if (strSchedule.length() > 0) {
                        // The schedule arrives as JSON text inside the record and is parsed into
                        // its own object; text that is not an object throws and abandons every
                        // record.
                        JSONObject schedule = new JSONObject(JsonUtils.optString(notification, "noti_schedule"));
                        // isNull is true for both a missing key and a JSON null, so either keeps
                        // the default; a non-numeric bound throws from getInt.
                        if (!schedule.isNull("published_start")) {
                            publishedStart = schedule.getInt("published_start");
                        }

                        if (!schedule.isNull("published_end")) {
                            publishedEnd = schedule.getInt("published_end");
                        }
                    }

                    content.put("bnt_id", notification.getInt("noti_id"));
                    content.put("bnt_bus_id", notification.getInt("noti_bus_id"));
                    content.put("bnt_cmp_id", notification.getInt("noti_cmp_id"));
                    content.put("bnt_rwd_id", notification.getInt("noti_rwd_id"));
                    content.put("bnt_bac_id", notification.getInt("noti_bac_id"));
                    content.put("bnt_type", notification.getString("noti_type"));
                    // Title and image are always written as empty strings; nothing in the record
                    // is read for them.
                    content.put("bnt_title", "");
                    content.put("bnt_message", notification.getString("noti_message"));
                    content.put("bnt_image", "");
                    content.put("bnt_status", notification.getString("noti_status"));
                    content.put("bnt_published_start", publishedStart);
                    content.put("bnt_published_end", publishedEnd);

                    activeValues.add(content);
                }
            }
            // Active rows are sent before inactive ones, each batch only when it has rows.
            if (activeValues.size() > 0) {
                ContentResolver resolver = this.context.getContentResolver();
                ContentValues[] contentValuesArray = new ContentValues[activeValues.size()];
                result = resolver.bulkInsert(STContentProvider.insertBeaconNotificationUri, activeValues.toArray(contentValuesArray));
            }
            if (inactiveValues.size() > 0) {
                ContentResolver resolver = this.context.getContentResolver();
                ContentValues[] contentValuesArray = new ContentValues[inactiveValues.size()];
                result = resolver.bulkInsert(STContentProvider.insertBeaconNotificationInactiveUri, inactiveValues.toArray(contentValuesArray));
            }
        } catch (Exception e) {
            Log.e(tag, "insertBeaconNotification error", e);
        }
        return result;
    }
}

/*
 * Writes beacon records from a JSON array to the content provider, split by bac_status. INACTIVE
 * records keep only id and status and go to the inactive URI; others also carry uuid, major and
 * minor and go to the main URI. Both lists are filled before any insert, and failures are logged
 * rather than thrown.
 */
package app.sync2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconSync extends JsonFieldReader {

    private static final String tag = BeaconSync.class.getSimpleName();

    public BeaconSync(Context context) {
        super(context);
    }

    public int insertBeacons(JSONArray beacons) {
        int result = 0;
        ArrayList<ContentValues> activeValues = new ArrayList<>();
        ArrayList<ContentValues> inactiveValues = new ArrayList<>();

        try {
            for (int i = 0; i < beacons.length(); i++) {
                JSONObject beacon = beacons.getJSONObject(i);
                ContentValues content = new ContentValues();

                // A missing key makes getString or getInt throw, which skips the remaining records
                // and both inserts.
                if ("INACTIVE".equals(beacon.getString("bac_status"))) {
                    content.put("bac_id", beacon.getInt("bac_id"));
                    content.put("bac_status", beacon.getString("bac_status"));

                    inactiveValues.add(content);
                } else {
                    content.put("bac_id", beacon.getInt("bac_id"));
                    content.put("bac_uuid", beacon.getString("bac_uuid"));
                    content.put("bac_major", beacon.getInt("bac_major"));
                    // major and minor are read as ints, so a non-numeric value throws just as a
                    // missing one does.
                    content.put("bac_minor", beacon.getInt("bac_minor"));
                    content.put("bac_status", beacon.getString("bac_status"));

                    activeValues.add(content);
                }
            }
            // result sums the rows reported by both bulk inserts; it is 0 for an empty array.
            if (activeValues.size() > 0) {
                ContentResolver resolver = this.context.getContentResolver();
                ContentValues[] contentValuesArray = new ContentValues[activeValues.size()];
                result += resolver.bulkInsert(STContentProvider.insertBeaconUri, activeValues.toArray(contentValuesArray));
            }
            if (inactiveValues.size() > 0) {
                ContentResolver resolver = this.context.getContentResolver();
                ContentValues[] contentValuesArray = new ContentValues[inactiveValues.size()];
                result += resolver.bulkInsert(STContentProvider.insertBeaconInactiveUri, inactiveValues.toArray(contentValuesArray));
            }
        } catch (Exception e) {
            Log.e(tag, "insertBeacon", e);
        }
        return result;
    }
}

/*
 * Turns customer-campaign JSON into rows, flattening each cusc_data summary into visit columns,
 * and sends the whole batch to the provider in one bulk insert.
 */
package app.sync2;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerCampaignSync extends JsonFieldReader {
    private static final String TAG = AreaSync.class.getSimpleName();

    public CustomerCampaignSync(Context context) {
        super(context);
    }

    /**
     * The array is sized to the input and filled in order. Any missing key or bad cusc_data throws
     * before the insert, so the method returns 0 and stores no rows.
     */
    public int insertCustomerCampaigns(JSONArray jsonArray) {
        int inserted = 0;
        try {
            ContentValues[] valArray = new ContentValues[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                valArray[i] = new ContentValues();
                valArray[i].put("cusc_id", json.getInt("cusc_id"));
                valArray[i].put("cusc_cus_id", json.getInt("cusc_cus_id"));
                valArray[i].put("cusc_cmp_id", json.getInt("cusc_cmp_id"));
                valArray[i].put("cusc_points", json.getInt("cusc_points"));

                // An empty data array means no visit summary yet
                if (!json.getString("cusc_data").equals("[]")) {
                    JSONObject data = new JSONObject(json.getString("cusc_data"));
                    // The summary is read as text and parsed again, so it may arrive either as a
                    // nested object or as a JSON string.
                    JSONObject summary = new JSONObject(data.getString("summary"));
                    valArray[i].put("cusc_first_visited_date", summary.getInt("first_visited_date"));
                    valArray[i].put("cusc_last_visited_date", summary.getInt("last_visited_date"));
                    valArray[i].put("cusc_total_visits", summary.getInt("total_visits"));
                } else {
                    // Zero in all three columns stands for no recorded visits.
                    valArray[i].put("cusc_first_visited_date", 0);
                    valArray[i].put("cusc_last_visited_date", 0);
                    valArray[i].put("cusc_total_visits", 0);
                }

                valArray[i].put("cusc_status", json.getString("cusc_status"));
            }

            inserted = context.getContentResolver().bulkInsert(STContentProvider.insertCustomerCampaignUri, valArray);
        } catch (Exception e) {
            Log.e(TAG, "insertCustomerCampaign", e);
        }

        return inserted;
    }
}

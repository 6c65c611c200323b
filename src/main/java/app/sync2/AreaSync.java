/*
 * Writes area records from a JSON array to the content provider, split by are_status. INACTIVE
 * records carry only id and status and go to the inactive URI; others also carry the name and go
 * to the main URI. The two batches are built in full before either bulk insert runs.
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

public class AreaSync extends JsonFieldReader {

    private static final String tag = AreaSync.class.getSimpleName();

    public AreaSync(Context context) {
        super(context);
    }

    public int insertAreas(JSONArray areas) {
        int result = 0;
        ArrayList<ContentValues> activeValues = new ArrayList<>();
        ArrayList<ContentValues> inactiveValues = new ArrayList<>();

        try {
            for (int i = 0; i < areas.length(); i++) {
                JSONObject area = areas.getJSONObject(i);
                ContentValues content = new ContentValues();

                // Any missing field throws inside the loop and is caught below, so a single bad
                // record stops the whole array from being inserted.
                if ("INACTIVE".equals(area.getString("are_status"))) {
                    content.put("are_id", area.getInt("are_id"));
                    content.put("are_status", area.getString("are_status"));

                    inactiveValues.add(content);
                } else {
                    content.put("are_id", area.getInt("are_id"));
                    content.put("are_name", area.getString("are_name"));
                    content.put("are_status", area.getString("are_status"));

                    activeValues.add(content);
                }
            }
            if (activeValues.size() > 0) {
                ContentResolver resolver = this.context.getContentResolver();
                ContentValues[] contentValuesArray = new ContentValues[activeValues.size()];
                // Counts from both inserts are added, so 3 active and 2 inactive rows accepted by
                // the provider return 5; an empty array returns 0.
                result += resolver.bulkInsert(STContentProvider.insertAreaUri, activeValues.toArray(contentValuesArray));
            }
            if (inactiveValues.size() > 0) {
                ContentResolver resolver = this.context.getContentResolver();
                ContentValues[] contentValuesArray = new ContentValues[inactiveValues.size()];
                result += resolver.bulkInsert(STContentProvider.insertAreaInactiveUri, inactiveValues.toArray(contentValuesArray));
            }
        } catch (Exception e) {
            Log.e(tag, "insertArea", e);
        }
        return result;
    }
}

/*
 * Writes area-branch records from a JSON array to the app's content provider. Each record is
 * sorted by its areb_status: INACTIVE ones keep only id and status and go to the inactive insert
 * URI, while all others also carry branch and area ids and go to the main insert URI. Both lists
 * are filled first and sent only after the loop.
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

public class AreaBranchSync extends JsonFieldReader {
    private static final String TAG = AreaBranchSync.class.getSimpleName();
    public AreaBranchSync(Context context) {
        super(context);
    }

    public int insertAreaBranches(JSONArray areaBranches) {
        int result = 0;
        ArrayList<ContentValues> activeValues = new ArrayList<>();
        ArrayList<ContentValues> inactiveValues = new ArrayList<>();
        try {
            for (int i = 0; i < areaBranches.length(); i++) {
                JSONObject areaBranch = areaBranches.getJSONObject(i);
                ContentValues content = new ContentValues();
                // A missing field makes getString or getInt throw; the catch below then ends the
                // whole call, so no record from this array is inserted.
                if ("INACTIVE".equals(areaBranch.getString("areb_status"))) {
                    content.put("areb_id", areaBranch.getInt("areb_id"));
                    content.put("areb_status", areaBranch.getString("areb_status"));

                    inactiveValues.add(content);
                } else {
                    content.put("areb_id", areaBranch.getInt("areb_id"));
                    content.put("areb_brn_id", areaBranch.getInt("areb_brn_id"));
                    content.put("areb_are_id", areaBranch.getInt("areb_are_id"));
                    content.put("areb_status", areaBranch.getString("areb_status"));

                    activeValues.add(content);
                }
            }
            // Each batch is sent only when non-empty, active before inactive; the result stays 0
            // when the array is empty or an exception occurs before any insert.
            if (activeValues.size() > 0) {
                ContentResolver resolver = this.context.getContentResolver();
                ContentValues[] contentValuesArray = new ContentValues[activeValues.size()];
                result = resolver.bulkInsert(STContentProvider.insertAreaBranchUri, activeValues.toArray(contentValuesArray));
            }
            if (inactiveValues.size() > 0) {
                ContentResolver resolver = this.context.getContentResolver();
                ContentValues[] contentValuesArray = new ContentValues[inactiveValues.size()];
                result = resolver.bulkInsert(STContentProvider.insertAreaBranchInactiveUri, inactiveValues.toArray(contentValuesArray));
            }
        } catch (Exception e) {
            Log.e(TAG, "insertAreaBranch", e);
        }
        return result;
    }
}

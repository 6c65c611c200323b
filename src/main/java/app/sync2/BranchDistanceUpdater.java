/*
 * Turns a branch list stored as a JSON string in the settings store into content provider rows.
 * Each active row carries the branch coordinates, their sines and cosines, and a kilometre
 * distance from the position held in AppGlobals. updateBranchDistance reads the stored string and
 * hands it to insertBranches, which splits branches by status into two bulk inserts. AppGlobals'
 * latitude and longitude are shared state: insertBranches reads them for the distance, and
 * updateBranchDistance overwrites them with a fresh fix afterwards.
 */
package app.sync2;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppGlobals;
import app.settings.LocationService;

public class BranchDistanceUpdater extends JsonFieldReader {
    private static final String TAG = BranchDistanceUpdater.class.getSimpleName();
    /**
     * Source of the device fix that updateBranchDistance copies into AppGlobals once the insert
     * has run.
     */
    private final LocationService locator;

    public BranchDistanceUpdater(Context context) {
        super(context);
        this.locator = new LocationService(context);
    }

    /**
     * Location.distanceTo gives metres as a float, so scaling by 0.001 yields kilometres: a branch
     * 2500 m away gives 2.5. The provider string given to the target Location is only a label.
     */
    private double distanceKm(Location from, double toLat, double toLng) {
        Location to = new Location("final_location");
        to.setLatitude(toLat);
        to.setLongitude(toLng);
        return from.distanceTo(to) * 0.001d;
    }

    /**
     * Returns the sum of both bulk insert counts; 3 active plus 2 inactive branches gives 5 when
     * the provider reports every row. A parse error or a failed active insert returns 0, while a
     * failed inactive insert keeps the active count.
     */
    public int insertBranches(JSONArray branches) {
        int recordsInserted = 0;
        try {
            // Every active branch is measured from this one point, built once from the shared
            // coordinates before the loop.
            Location currentLocation = new Location("current_location");
            currentLocation.setLatitude(AppGlobals.currentLatitude);
            currentLocation.setLongitude(AppGlobals.currentLongitude);
            List<ContentValues> activeValues = new ArrayList<>();
            List<ContentValues> inactiveValues = new ArrayList<>();
            for (int i = 0; i < branches.length(); i++) {
                JSONObject branchObj = branches.getJSONObject(i);
                ContentValues values = new ContentValues();
                if ("INACTIVE".equals(branchObj.getString("brn_status"))) {
                    // Inactive branches only carry their id and status
                    values.put("brn_id", branchObj.getInt("brn_id"));
                    values.put("brn_status", branchObj.getString("brn_status"));
                    inactiveValues.add(values);
                } else {
                    // brn_latlong arrives as a JSON string rather than a nested object, so it is
                    // parsed a second time; its keys are lat and long.
                    JSONObject latlong = new JSONObject(branchObj.getString("brn_latlong"));
                    double brnLat = latlong.getDouble("lat");
                    double brnLng = latlong.getDouble("long");
                    // Trigonometric values are stored for distance ordering in queries
                    double brnLatCos = Math.cos(toRadians(latlong.getDouble("lat")));
                    double brnLatSin = Math.sin(toRadians(latlong.getDouble("lat")));
                    double brnLngCos = Math.cos(toRadians(latlong.getDouble("long")));
                    double brnLngSin = Math.sin(toRadians(latlong.getDouble("long")));
                    double distance = distanceKm(currentLocation, brnLat, brnLng);
                    ContentValues branchValues = new ContentValues();
                    branchValues.put("brn_id", branchObj.getInt("brn_id"));
                    branchValues.put("brn_bus_id", branchObj.getInt("brn_bus_id"));
                    branchValues.put("brn_name", branchObj.getString("brn_name"));
                    branchValues.put("brn_status", branchObj.getString("brn_status"));
                    branchValues.put("brn_lat", brnLat);
                    branchValues.put("brn_lng", brnLng);
                    branchValues.put("brn_lat_cos", brnLatCos);
                    branchValues.put("brn_lat_sin", brnLatSin);
                    branchValues.put("brn_lng_cos", brnLngCos);
                    branchValues.put("brn_lng_sin", brnLngSin);
                    branchValues.put("brn_distance", distance);
                    activeValues.add(branchValues);
                }
            }
            // An empty list skips its provider call, so an all-inactive array writes only through
            // the inactive URI.
            if (activeValues.size() > 0) {
                recordsInserted = this.context.getContentResolver().bulkInsert(STContentProvider.insertBranchUri, activeValues.toArray(new ContentValues[activeValues.size()]));
            }
            // This inner catch keeps the active rows counted when only the inactive insert fails.
            try {
                if (inactiveValues.size() > 0) {
                    recordsInserted += this.context.getContentResolver().bulkInsert(STContentProvider.insertBranchInactiveUri, inactiveValues.toArray(new ContentValues[inactiveValues.size()]));
                    return recordsInserted;
                }
                return recordsInserted;
            } catch (Exception e) {
                return recordsInserted;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the stored branch JSON and rewrites the branch rows from it; an empty stored string
     * does nothing, and the count from insertBranches is discarded.
     */
    public void updateBranchDistance() {
        try {
            Location currentLocation = new Location("current_location");
            currentLocation.setLatitude(AppGlobals.currentLatitude);
            currentLocation.setLongitude(AppGlobals.currentLongitude);
            if (!"".equals(this.settingsStore.getJsonBranch())) {
                try {
                    JSONArray branches = new JSONArray(this.settingsStore.getJsonBranch());
                    insertBranches(branches);
                    // The new fix is stored only after the insert, so the distances just written
                    // use the previous coordinates and the fresh ones apply on the next call.
                    // Without an available fix the old values stay.
                    if (this.locator.isLocationAvailable()) {
                        AppGlobals.currentLatitude = this.locator.getLatitude();
                        AppGlobals.currentLongitude = this.locator.getLongitude();
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "updateBranchDistance error", ex);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "updateBranchDistance error", ex);
        }
    }
}

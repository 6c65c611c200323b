/*
 * Reads stamper rows from the content provider into Stamper objects and writes server stamper JSON
 * back through it. Each reader builds a provider URI with its filters as query parameters and
 * copies columns by name from the cursor. It then closes the cursor and calls a close method on
 * the inherited schemaHelper. Lookups by hardware id or by business and serial return one Stamper
 * or null, list queries return possibly empty lists, and getStamperSize reads a single count. The
 * writer splits incoming rows into active and inactive batches, each sent through its own
 * bulkInsert URI.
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

import app.model.Stamper;

public class StamperStore extends JsonFieldReader {
    private static final String logTag = StamperStore.class.getSimpleName();
    public StamperStore(Context context) {
        super(context);
    }

    /**
     * Keeps rows whose version equals version, whose serial is non-empty, and whose scope text
     * contains requiredScope. When allowedStampers is non-null, the result is then cut to the items
     * equal to one of its elements, using Stamper.equals.
     */
    public List<Stamper> getStampersByFilter(int busId, int version, ArrayList<Stamper> allowedStampers, String requiredScope){
        List<Stamper> stampers = new ArrayList<>();
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_stamper")
                    .appendQueryParameter("businessID", String.valueOf(busId));
            Uri uri = builder.build();
            // The provider is asked only for the business; version, serial and scope are filtered
            // here in code, row by row.
            Cursor cur = context.getContentResolver().query(uri, null,null,null,null);
            if(cur != null && cur.moveToFirst()){
                do{
                    int curVersion = cur.getInt(cur.getColumnIndexOrThrow("stp_version"));
                    // Inside a do-while, continue jumps to the moveToNext() condition, so skipped
                    // rows still advance the cursor and the loop ends normally.
                    if(curVersion != version)
                        continue;


                    String serial = cur.getString(cur.getColumnIndexOrThrow("stp_serial")) ;
                    // Rows with an empty serial are skipped, and a null serial throws into the catch.
                    if(serial.equals(""))
                        continue;

                    // A null scope throws into the catch, which ends the scan and keeps the rows
                    // collected before it.
                    String scope = cur.getString(cur.getColumnIndexOrThrow("stp_scope"));
                    // This is a plain substring test. For example, requiredScope "POINT" matches
                    // the default scope text ["POINT","REDEEM"].
                    if(scope.contains(requiredScope)){
                        Stamper item = new Stamper();
                        item.id = cur.getInt(cur.getColumnIndexOrThrow("stp_id"));
                        item.bits = cur.getInt(cur.getColumnIndexOrThrow("stp_bit"));
                        item.serial = serial;
                        item.version = curVersion;
                        item.status = cur.getString(cur.getColumnIndexOrThrow("stp_status"));
                        stampers.add(item);
                    }

                }while (cur.moveToNext());
            }
            if(cur != null){
                cur.close();
            }
            schemaHelper.closeDb();
        }catch (Exception ex){
            Log.e(logTag, "getAllBusiness error", ex);
        }
        // The filter runs after the try, so it also applies to a list cut short by an error; an
        // empty allowedStampers list empties the result, while null keeps every match.
        if(allowedStampers != null)
            stampers.retainAll(allowedStampers);

        return stampers;
    }

    /**
     * Reads every row the hardware id matches and keeps only the last; returns null when no row
     * matches or the query fails before a row is read. The long id is sent as its decimal text.
     */
    public Stamper getStamperByHardwareId(long hardwareId){
        Cursor cur = null;
        Stamper item = null;
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_stamper_by_hardware_id")
                    .appendQueryParameter("stamper_hardware_id", String.valueOf(hardwareId));
            Uri uri = builder.build();
            cur = context.getContentResolver().query(uri, null,null,null,null);
            if(cur != null && cur.moveToFirst()){
                do{
                    item = new Stamper();
                    item.id = cur.getInt(cur.getColumnIndexOrThrow("stp_id"));
                    item.bits = cur.getInt(cur.getColumnIndexOrThrow("stp_bit"));
                    item.serial = cur.getString(cur.getColumnIndexOrThrow("stp_serial"));
                    item.version = cur.getInt(cur.getColumnIndexOrThrow("stp_version"));
                    item.status = cur.getString(cur.getColumnIndexOrThrow("stp_status"));


                }while (cur.moveToNext());
            }
            if(cur != null){
                cur.close();
            }
            schemaHelper.closeDb();
        }catch (Exception ex){
            Log.e(logTag, "getAllBusiness error", ex);
        }
        return item;
    }

    /**
     * brnIds must hold at least one id: with an empty list the substring below gets an end index
     * of -1 and throws before the try, so the caller sees the exception instead of an empty list.
     */
    public List<Stamper> getStampersByBranchIds(int busId, ArrayList<String> brnIds, int version){
        List<Stamper> stampers = new ArrayList<>();
        StringBuilder brnIdsString = new StringBuilder();

        // Joins the ids with commas; for example ["3","7"] becomes "3,7," and then "3,7" once the
        // last character is cut.
        for(int i = 0; i < brnIds.size(); i++) {
            brnIdsString.append(brnIds.get(i));
            brnIdsString.append(",");
        }
        // drop the trailing comma
        brnIdsString = new StringBuilder(brnIdsString.substring(0, brnIdsString.length() - 1));
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_stamper_business_id_and_branch_ids")
                    .appendQueryParameter("businessID", String.valueOf(busId))
                    .appendQueryParameter("branchIds", brnIdsString.toString())
                    .appendQueryParameter("version", String.valueOf(version));
            Uri uri = builder.build();
            // Unlike getStampersByFilter, the version filter here is left to the provider and no
            // scope check is made; only rows with an empty serial are dropped in code.
            Cursor cur = context.getContentResolver().query(uri, null,null,null,null);
            if(cur != null && cur.moveToFirst()){
                do{
                    String serial = cur.getString(cur.getColumnIndexOrThrow("stp_serial")) ;
                    if(serial.equals(""))
                        continue;

                    Stamper item = new Stamper();
                    item.id = cur.getInt(cur.getColumnIndexOrThrow("stp_id"));
                    item.bits = cur.getInt(cur.getColumnIndexOrThrow("stp_bit"));
                    item.serial = serial;
                    item.version = cur.getInt(cur.getColumnIndexOrThrow("stp_version"));
                    item.status = cur.getString(cur.getColumnIndexOrThrow("stp_status"));
                    stampers.add(item);
                }while (cur.moveToNext());
            }
            if(cur != null){
                cur.close();
            }
            schemaHelper.closeDb();
        }catch (Exception ex){
            Log.e(logTag, "getAllBusiness error", ex);
        }
        return stampers;
    }

    /**
     * Only the first cursor row is used, and this is the only reader that also fills branchId and
     * businessId. The serial goes in as a query parameter, so Uri.Builder encodes any reserved
     * characters.
     */
    public Stamper getStamperByBusinessAndSerial(int busId, String serial){
        Cursor cur = null;
        Stamper item = null;
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_stamper_business_id_and_stamper_serial")
                    .appendQueryParameter("businessID", String.valueOf(busId))
                    .appendQueryParameter("stamperSerial", serial);
            Uri uri = builder.build();
            cur = context.getContentResolver().query(uri, null,null,null,null);
            if(cur != null && cur.moveToFirst()){
                item = new Stamper();
                item.id = cur.getInt(cur.getColumnIndexOrThrow("stp_id"));
                item.bits = cur.getInt(cur.getColumnIndexOrThrow("stp_bit"));
                item.serial = cur.getString(cur.getColumnIndexOrThrow("stp_serial"));
                item.version = cur.getInt(cur.getColumnIndexOrThrow("stp_version"));
                item.status = cur.getString(cur.getColumnIndexOrThrow("stp_status"));
                item.branchId = cur.getInt(cur.getColumnIndexOrThrow("stp_brn_id"));
                item.businessId = cur.getInt(cur.getColumnIndexOrThrow("stp_bus_id"));
            }
            if(cur != null){
                cur.close();
            }
            schemaHelper.closeDb();
        }catch (Exception ex){
            Log.e(logTag, "getAllBusiness error", ex);
        }
        return item;
    }

    /**
     * Expects the provider to return a row with a stamper_size column holding a count; 0 is
     * returned when there is no row or the query fails.
     */
    public int getStamperSize(){
        int size = 0;
        try {
            Cursor cur = context.getContentResolver().query(STContentProvider.selectAllStamperUri, null, null, null, null);
            if(cur != null && cur.moveToFirst()){
                size = cur.getInt(cur.getColumnIndexOrThrow("stamper_size"));
            }
            if(cur != null)
                cur.close();
            schemaHelper.close();
        } catch (Exception ex) {
            Log.e(logTag, "getStamperSize error", ex);
        }
        return size;
    }

    /**
     * A missing required key throws from getString or getInt, and because both bulkInsert calls
     * run after the loop, one bad element means nothing is written and 0 is returned. The server's
     * stb_ keys are written under stp_ column names.
     */
    public int insertStampers(JSONArray stampers){
        int inserted = 0;
        try{
            ContentValues values;
            ArrayList<ContentValues> activeValues = new ArrayList<>();
            ArrayList<ContentValues> inactiveValues = new ArrayList<>();
            for(int i = 0; i < stampers.length(); i++){
                JSONObject stamper = stampers.getJSONObject(i);
                values = new ContentValues();
                // An exact "INACTIVE" status makes a two-column row (id and status) for the
                // inactive URI; any other status builds a full row.
                if("INACTIVE".equals(stamper.getString("stb_status"))){
                    values.put("stp_id", stamper.getInt("stb_id"));
                    values.put("stp_status", stamper.getString("stb_status"));
                    inactiveValues.add(values);
                }else{
                    // stp_data holds JSON text, so it is parsed again; bits, version and
                    // hardware_id are required inside it, while scope is optional.
                    JSONObject data = new JSONObject(stamper.getString("stp_data"));
                    int bits = data.getInt("bits");
                    int version = data.getInt("version");
                    // scope defaults to both point and redeem when absent
                    String scope = "[\"POINT\",\"REDEEM\"]";
                    String hwId = data.getString("hardware_id");
                    // isNull is true both when scope is absent and when it is JSON null, so either
                    // case keeps the default.
                    if(!data.isNull("scope"))
                        scope = data.getString("scope");
                    values.put("stp_id", stamper.getInt("stb_id"));
                    values.put("stp_bus_id", stamper.getInt("stb_bus_id"));
                    values.put("stp_brn_id", stamper.getInt("stb_brn_id"));
                    values.put("stp_serial", stamper.getString("stp_serial"));
                    values.put("stp_bit", bits);
                    values.put("stp_version", version);
                    values.put("stp_status", stamper.getString("stb_status"));
                    values.put("stp_hardware_id", hwId);
                    values.put("stp_scope", scope);
                    activeValues.add(values);
                }

            }
            if(activeValues.size() > 0) {
                ContentValues[] temp = new ContentValues[activeValues.size()];
                activeValues.toArray(temp);
                inserted += context.getContentResolver().bulkInsert(STContentProvider.insertStamperUri, temp);
            }

            // If this second call throws, the active count already added to inserted is still
            // returned.
            if(inactiveValues.size() > 0){
                ContentValues[] temp = new ContentValues[inactiveValues.size()];
                inactiveValues.toArray(temp);
                inserted += context.getContentResolver().bulkInsert(STContentProvider.insertStamperInactiveUri, temp);
            }
        }catch (Exception ex){
            Log.e(logTag, "insertStamper", ex);
        }
        return inserted;
    }
}

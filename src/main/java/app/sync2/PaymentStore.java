/*
 * Reads payment methods from the content provider into PaymentItem objects and writes server
 * payment JSON back through it. The reader resolves each name for the current language. It builds
 * an image URL from the payment path in settingsStore plus a logo picked from the stored images
 * text. The writer splits rows by status and sends each group to its own insert URI, adding up the
 * provider's counts.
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

import app.model.PaymentItem;
import app.settings.JsonUtils;

public class PaymentStore extends JsonFieldReader{
    private static final String logTag = RewardRepository.class.getSimpleName();
    public PaymentStore(Context context) {
        super(context);
    }

    /**
     * ids is passed unchanged as the payment_ids query parameter, so its format is whatever the
     * provider expects, and Uri.Builder percent-encodes it. On an error the exception is logged
     * and the items read so far are returned.
     */
    public List<PaymentItem> getPaymentsByIds(String ids){
        List<PaymentItem> payments = new ArrayList<>();
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_payments_from_payment_ids")
                    .appendQueryParameter("payment_ids", ids);
            Uri uri = builder.build();
            Cursor cur = context.getContentResolver().query(uri, null,null,null,null);
            if(cur != null && cur.moveToFirst()){
                do{
                    PaymentItem item = new PaymentItem();
                    item.id = cur.getInt(cur.getColumnIndexOrThrow("pym_id"));
                    item.name = resolveMapValue(cur.getString(cur.getColumnIndexOrThrow("pym_name")), settingsStore.getLanguage());
                    String logo = getPaymentLogo(cur.getString(cur.getColumnIndexOrThrow("pym_images")), settingsStore.getLanguage());
                    // An empty logo gives an empty URL instead of the bare payment path; otherwise
                    // the path is prefixed, for example path P and logo "a.png" give P + "a.png".
                    item.imageUrl = "".equals(logo) ? "" : settingsStore.getPaymentPath() + logo;
                    item.type = cur.getString(cur.getColumnIndexOrThrow("pym_type"));
                    item.status = cur.getString(cur.getColumnIndexOrThrow("pym_status"));
                    payments.add(item);
                }while (cur.moveToNext());
            }
            if(cur != null){
                cur.close();
            }
            schemaHelper.closeDb();
        } catch (Exception ex) {
            Log.e(logTag, "get payments error", ex);
        }
        return payments;
    }

    /**
     * Rows whose pym_status is exactly "INACTIVE" (case-sensitive) keep only id and status and go
     * to the inactive URI; every other row carries all five columns and goes to the insert URI.
     * The result sums both bulkInsert counts, for example 3 active and 2 inactive rows make two
     * calls and return up to 5.
     */
    public int insertPayments(JSONArray payments){
        int inserted = 0;
        try{
            ContentValues values;
            ArrayList<ContentValues> activeValues = new ArrayList<>();
            ArrayList<ContentValues> inactiveValues = new ArrayList<>();
            for(int i = 0; i < payments.length(); i++){
                JSONObject payment = payments.getJSONObject(i);
                values = new ContentValues();
                if("INACTIVE".equals(JsonUtils.optString(payment, "pym_status"))){
                    values.put("pym_id", JsonUtils.optInt(payment, "pym_id"));
                    values.put("pym_status", JsonUtils.optString(payment, "pym_status"));
                    inactiveValues.add(values);
                }else{
                    values.put("pym_id", JsonUtils.optInt(payment, "pym_id"));
                    values.put("pym_name", JsonUtils.optString(payment, "pym_name"));
                    values.put("pym_images", JsonUtils.optString(payment, "pym_images"));
                    values.put("pym_type", JsonUtils.optString(payment, "pym_type"));
                    values.put("pym_status", JsonUtils.optString(payment, "pym_status"));
                    activeValues.add(values);
                }
            }

            if(activeValues.size() > 0) {
                ContentValues[] temp = new ContentValues[activeValues.size()];
                activeValues.toArray(temp);
                inserted += context.getContentResolver().bulkInsert(STContentProvider.insertPaymentUri, temp);
            }

            // If this second call throws, the count from the active batch is already in inserted
            // and is still returned.
            if(inactiveValues.size() > 0){
                ContentValues[] temp = new ContentValues[inactiveValues.size()];
                inactiveValues.toArray(temp);
                inserted += context.getContentResolver().bulkInsert(STContentProvider.insertPaymentInactiveUri, temp);
            }
        }catch (Exception ex){
            Log.e("Payment Manager", "insertCustomer error", ex);
        }
        return inserted;
    }
}

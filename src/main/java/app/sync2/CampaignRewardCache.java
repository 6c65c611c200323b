package app.sync2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import app.model.CouponProgress;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes customer campaign reward progress through the content provider; each public
 * method catches its own exceptions and returns a default instead of throwing.
 */
public class CampaignRewardCache extends JsonFieldReader {
    private static final String tag = AreaSync.class.getSimpleName();

    public CampaignRewardCache(final Context context) {
        super(context);
    }

    /**
     * Returns null when no row matches or any step throws; only the first row is read if the
     * provider returns several.
     */
    public CouponProgress getCustomerCampaignReward(int customerId, int campaignId, int rewardId) {
        CouponProgress crd = null;
        try {
            Uri.Builder builder = new Uri.Builder();
            Uri url = builder
                    .scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_customer_campaign_reward_by_reward_id")
                    .appendQueryParameter("customer_id", String.valueOf(customerId))
                    .appendQueryParameter("campaign_id", String.valueOf(campaignId))
                    .appendQueryParameter("reward_id", String.valueOf(rewardId))
                    .build();

            // A null cursor is treated like an empty result.
            Cursor c = context.getContentResolver().query(url, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                crd = new CouponProgress();
                crd.id = c.getInt(c.getColumnIndexOrThrow("ccr_id"));
                crd.customerId = c.getInt(c.getColumnIndexOrThrow("ccr_cus_id"));
                crd.campaignId = c.getInt(c.getColumnIndexOrThrow("ccr_cmp_id"));
                crd.rewardId = c.getInt(c.getColumnIndexOrThrow("ccr_rwd_id"));
                crd.counter = c.getInt(c.getColumnIndexOrThrow("ccr_counter"));
                crd.status = c.getString(c.getColumnIndexOrThrow("ccr_status"));
            }
            if (c != null) c.close();
            store.close();
        } catch (Exception e) {
            Log.e(tag, "getCustomerCampaignReward", e);
        }

        return crd;
    }

    /**
     * rewardIds is expected as a JSON array text such as "[3,7]"; square brackets become
     * parentheses, giving "(3,7)", which is passed to the provider as require_reward_ids.
     */
    public boolean checkRallyRewards(int campaignId, String rewardIds) {
        String strRwdIds = rewardIds.replace("[", "(").replace("]", ")");

        boolean ret = false;
        try {
            // String.replace returns a new string and the result is discarded here, so rewardIds
            // keeps its brackets for the JSONArray parse below.
            rewardIds.replace("[", "").replace("]", "");

            // Throws on text that is not a JSON array, which lands in the empty catch and makes
            // the method return false.
            JSONArray nRwdIds = new JSONArray(rewardIds);

            Uri.Builder builder = new Uri.Builder();
            Uri url = builder
                    .scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_customer_campaign_reward_rally")
                    .appendQueryParameter("campaign_id", String.valueOf(campaignId))
                    .appendQueryParameter("require_reward_ids", strRwdIds)
                    .build();

            Cursor c = context.getContentResolver().query(url, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                // True only when the provider returns exactly one row per requested id, e.g. three
                // ids and three rows; an empty cursor leaves the result false.
                ret = ((nRwdIds.length() == c.getCount()) ? true : false);
            }
            if (c != null) c.close();
            store.close();
        } catch (Exception e) { }

        return ret;
    }

    /**
     * Returns the count reported by bulkInsert, or 0 if any element lacks a required key or has
     * the wrong type, since nothing is inserted until the whole array has been converted.
     */
    public int saveCampaignRewards(JSONArray fields) {
        int len = 0;

        try {
            ContentValues[] cvArray = new ContentValues[fields.length()];
            for (int i = 0; i < fields.length(); i++){
                JSONObject object = fields.getJSONObject(i);
                cvArray[i] = new ContentValues();
                cvArray[i].put("ccr_id", object.getInt("ccr_id"));
                cvArray[i].put("ccr_cus_id", object.getInt("ccr_cus_id"));
                cvArray[i].put("ccr_cmp_id", object.getInt("ccr_cmp_id"));
                cvArray[i].put("ccr_rwd_id", object.getInt("ccr_rwd_id"));
                cvArray[i].put("ccr_counter", object.getInt("ccr_counter"));
                cvArray[i].put("ccr_status", object.getString("ccr_status"));
            }

            len = context.getContentResolver().bulkInsert(STContentProvider.insertCustomerCampaignRewardUri, cvArray);
        } catch (Exception e) { }

        return len;
    }
}

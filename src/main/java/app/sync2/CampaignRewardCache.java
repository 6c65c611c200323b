/*
 * Reads and writes per-customer campaign reward progress through a content provider, addressing
 * each query with a content URI built from a path and query parameters. The getter maps one
 * provider row to a CouponProgress, the rally check compares how many required reward ids come
 * back with how many were asked for, and the save converts a server JSON array into a single bulk
 * insert. The context and schemaHelper used here are inherited from JsonFieldReader. Each read
 * closes its cursor and then schemaHelper. Failures return the empty result (null, false or 0)
 * instead of throwing.
 */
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

public class CampaignRewardCache extends JsonFieldReader {
    private static final String tag = AreaSync.class.getSimpleName();

    public CampaignRewardCache(final Context context) {
        super(context);
    }

    /**
     * Returns null when no row matches the three ids or when any step throws, for example a
     * missing column that makes getColumnIndexOrThrow fail; the exception is logged under tag.
     */
    public CouponProgress getCustomerCampaignReward(int customerId, int campaignId, int rewardId) {
        CouponProgress progress = null;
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

            Cursor cursor = context.getContentResolver().query(url, null, null, null, null);
            // Only the first row is mapped; any further rows for the same customer, campaign and
            // reward are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                progress = new CouponProgress();
                progress.id = cursor.getInt(cursor.getColumnIndexOrThrow("ccr_id"));
                progress.customerId = cursor.getInt(cursor.getColumnIndexOrThrow("ccr_cus_id"));
                progress.campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("ccr_cmp_id"));
                progress.rewardId = cursor.getInt(cursor.getColumnIndexOrThrow("ccr_rwd_id"));
                progress.counter = cursor.getInt(cursor.getColumnIndexOrThrow("ccr_counter"));
                progress.status = cursor.getString(cursor.getColumnIndexOrThrow("ccr_status"));
            }
            if (cursor != null) cursor.close();
            schemaHelper.close();
        } catch (Exception e) {
            Log.e(tag, "getCustomerCampaignReward", e);
        }

        return progress;
    }

    /**
     * Expects rewardIds as a JSON array text such as "[3,5]", which becomes "(3,5)" for the
     * provider's require_reward_ids parameter while the same text is parsed as a JSONArray of
     * length 2. The result is true only when the provider returns exactly 2 rows, which is read as
     * every required reward being present.
     */
    public boolean checkRallyRewards(int campaignId, String rewardIds) {
        String sqlRewardIds = rewardIds.replace("[", "(").replace("]", ")");

        boolean complete = false;
        try {
            rewardIds.replace("[", "").replace("]", "");

            // Malformed JSON throws here and is swallowed by the empty catch, so the method
            // returns false.
            JSONArray rewardIdArray = new JSONArray(rewardIds);

            Uri.Builder builder = new Uri.Builder();
            Uri url = builder
                    .scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_customer_campaign_reward_rally")
                    .appendQueryParameter("campaign_id", String.valueOf(campaignId))
                    .appendQueryParameter("require_reward_ids", sqlRewardIds)
                    .build();

            Cursor cursor = context.getContentResolver().query(url, null, null, null, null);
            // An empty cursor fails moveToFirst, so an empty list "[]" also yields false, not
            // true.
            if (cursor != null && cursor.moveToFirst()) {
                complete = rewardIdArray.length() == cursor.getCount();
            }
            if (cursor != null) cursor.close();
            schemaHelper.close();
        } catch (Exception e) { }

        return complete;
    }

    /**
     * Any missing key or wrongly typed value in any element aborts the whole batch before
     * bulkInsert, so nothing is inserted and 0 is returned; otherwise the provider's insert count
     * is returned.
     */
    public int saveCampaignRewards(JSONArray campaignRewards) {
        int inserted = 0;

        try {
            ContentValues[] cvArray = new ContentValues[campaignRewards.length()];
            for (int i = 0; i < campaignRewards.length(); i++){
                JSONObject campaignReward = campaignRewards.getJSONObject(i);
                cvArray[i] = new ContentValues();
                cvArray[i].put("ccr_id", campaignReward.getInt("ccr_id"));
                cvArray[i].put("ccr_cus_id", campaignReward.getInt("ccr_cus_id"));
                cvArray[i].put("ccr_cmp_id", campaignReward.getInt("ccr_cmp_id"));
                cvArray[i].put("ccr_rwd_id", campaignReward.getInt("ccr_rwd_id"));
                cvArray[i].put("ccr_counter", campaignReward.getInt("ccr_counter"));
                cvArray[i].put("ccr_status", campaignReward.getString("ccr_status"));
            }

            inserted = context.getContentResolver().bulkInsert(STContentProvider.insertCustomerCampaignRewardUri, cvArray);
        } catch (Exception e) { }

        return inserted;
    }
}

/*
 * Turns a JSON array of campaign rewards from the server into content-provider rows, split by
 * cmpr_status. Elements marked INACTIVE become id-and-status rows sent to the inactive-reward URI.
 * Every other element, including its nested render, num, counter and condition JSON strings, is
 * parsed into a full row for the reward URI. Each element is read in its own try, so a bad element
 * drops out alone, and the two bulk inserts run after the loop, active rows first.
 */
package app.sync2;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.settings.JsonUtils;
import app.settings.SettingsStore;

/**
 * Converts server campaign-reward JSON into rows for the local content provider. An unreadable
 * element is logged and skipped; a failed insert is logged and the count gathered so far is returned.
 */
public class CampaignRewardSync extends JsonFieldReader {
    private static final String TAG = CampaignRewardSync.class.getSimpleName();

    CardRepository cardRepository = null;
    SettingsStore settings = null;

    /**
     * Hands the context to the base reader, whose context later supplies the content resolver, and
     * builds a CardRepository and a SettingsStore on the same context.
     */
    public CampaignRewardSync(Context context) {
        super(context);
        cardRepository = new CardRepository(context);
        settings = new SettingsStore(context);
    }

    /**
     * Returns the total rows reported by both bulk inserts. An element that lacks a required key
     * or holds malformed JSON is left out, and the other elements are still inserted.
     */
    public int insertCampaignRewards(JSONArray campaignRewards) {
        int inserted = 0;
        try {
            ContentValues[] rewardCVs = null;
            ContentValues[] inactiveRewardCVs = null;
            ArrayList<ContentValues> rewardCVList = new ArrayList<ContentValues>();
            ArrayList<ContentValues> inactiveRewardCVList = new ArrayList<ContentValues>();

            // Each pass either adds exactly one row to one of the two lists or, on any exception,
            // adds nothing.
            for (int i = 0; i < campaignRewards.length(); i++) {
                try {
                    // A non-object element throws here and is skipped by the inner catch.
                    JSONObject json = campaignRewards.getJSONObject(i);
                    ContentValues cv = new ContentValues();

                    // Inactive entries only carry their id and status
                    if ("INACTIVE".equals(json.getString("cmpr_status"))) {
                        // A missing or non-numeric cmpr_id throws, so an inactive entry without an
                        // id is dropped.
                        cv.put("cmpr_id", json.getInt("cmpr_id"));
                        cv.put("cmpr_status", json.getString("cmpr_status"));
                        inactiveRewardCVList.add(cv);
                    } else {
                        String type = "";
                        int point = 0;
                        String rewards = "";
                        String platform = "";
                        int maxRedemption = 0;
                        int renderWeight = 0;
                        int maxViews = 0;
                        int numTotal = 0;
                        int counterTotal = 0;
                        String counterBranch = "";
                        String numBranch = "";
                        String gainPoints = null;
                        // These defaults stand when the condition key is absent or JSON null:
                        // redeem allows both STAMP and OTP, cus_id becomes an empty JSON array,
                        // and the numbers stay 0.
                        String redeem = "{\"method\":[\"STAMP\",\"OTP\"]}";
                        String cusId = "[]";
                        String paymentMethod = "";

                        // getString throws when cmpr_render is absent, which skips this element.
                        // An empty string leaves weight and max views at 0.
                        if (json.getString("cmpr_render").length() > 0) {
                            // The render text must parse as a JSON object; any other non-empty
                            // text throws and skips the element.
                            JSONObject render = new JSONObject(JsonUtils.optString(json, "cmpr_render"));
                            // isNull is true both for a missing key and for JSON null, so either
                            // case gives 0.
                            renderWeight = render.isNull("weight") ? 0 : render.getInt("weight");
                            maxViews = render.isNull("max_views") ? 0 : render.getInt("max_views");
                        }

                        // cmpr_num is required and must be object text. The branch is read only
                        // beside a non-null total, so {"total": 5} with no branch throws and skips
                        // the element, while {} leaves the total at 0 and the branch empty.
                        JSONObject num = new JSONObject(json.getString("cmpr_num"));
                        if (!num.isNull("total")) {
                            numTotal = num.getInt("total");
                            numBranch = num.getString("branch");
                        }

                        // Same rule as num: total and branch are read together or not at all.
                        JSONObject counter = new JSONObject(json.getString("cmpr_counter"));
                        if (!counter.isNull("total")) {
                            counterTotal = counter.getInt("total");
                            counterBranch = counter.getString("branch");
                        }

                        // Unlike render, the condition has no empty-string guard, so an empty or
                        // missing cmpr_condition skips the element.
                        JSONObject condition = new JSONObject(json.getString("cmpr_condition"));
                        type = condition.isNull("type") ? "" : condition.getString("type");
                        point = condition.isNull("points") ? 0 : condition.getInt("points");
                        rewards = condition.isNull("rewards") ? "" : condition.getString("rewards");
                        platform = condition.isNull("platform") ? "" : condition.getString("platform");
                        maxRedemption = condition.isNull("max_redemption") ? 0 : condition.getInt("max_redemption");
                        // A null gain_points is passed on as null rather than 0; the provider binds it
                        // as the text "null", which is how readers tell "not set" apart from zero.
                        gainPoints = condition.isNull("gain_points") ? null : String.valueOf(condition.getInt("gain_points"));
                        redeem = condition.isNull("redeem") ? "{\"method\":[\"STAMP\",\"OTP\"]}" : condition.getString("redeem");
                        cusId = condition.isNull("cus_id") ? "[]" : condition.getString("cus_id");
                        paymentMethod = condition.isNull("payment_method") ? "" : condition.getString("payment_method");

                        // Each of these required keys throws when absent, and the element is
                        // dropped with no partial row, since cv is added to the list only at the
                        // end.
                        cv.put("cmpr_id", json.getInt("cmpr_id"));
                        cv.put("cmpr_cmp_id", json.getInt("cmpr_cmp_id"));
                        cv.put("cmpr_rwd_id", json.getInt("cmpr_rwd_id"));
                        cv.put("cmpr_render_weight", renderWeight);
                        // Only the totals go into cmpr_num and cmpr_counter; the branch strings
                        // are stored in their own columns further down.
                        cv.put("cmpr_num", numTotal);
                        cv.put("cmpr_counter", counterTotal);
                        cv.put("cmpr_published_start", json.getInt("cmpr_published_start"));
                        cv.put("cmpr_published_end", json.getInt("cmpr_published_end"));
                        cv.put("cmpr_status", json.getString("cmpr_status"));
                        cv.put("cmpr_type", type);
                        cv.put("cmpr_point", point);
                        cv.put("cmpr_require_rwd_ids", rewards);
                        cv.put("cmpr_platform", platform);
                        cv.put("cmpr_max_redemption", maxRedemption);
                        cv.put("cmpr_max_views", maxViews);
                        cv.put("cmpr_gain_points", gainPoints);
                        cv.put("cmpr_num_branch", numBranch);
                        cv.put("cmpr_counter_branch", counterBranch);
                        cv.put("cmpr_redeem", redeem);
                        cv.put("cmpr_cus_target", cusId);
                        cv.put("cmpr_payment_method", paymentMethod);

                        rewardCVList.add(cv);
                    }
                } catch (Exception e) {
                    // One unreadable element is skipped; the rest of the batch is still stored.
                    Log.e(TAG, "insertCampaignReward element " + i, e);
                }
            }

            // Empty lists are never sent, so a batch made only of inactive entries makes one
            // provider call.
            if (rewardCVList.size() > 0) {
                rewardCVs = new ContentValues[rewardCVList.size()];
                rewardCVs = rewardCVList.toArray(rewardCVs);
                // The count the provider reports is added to the total, not the list size.
                inserted += context.getContentResolver().bulkInsert(STContentProvider.insertCampaignRewardUri, rewardCVs);
            }

            if (inactiveRewardCVList.size() > 0) {
                inactiveRewardCVs = new ContentValues[inactiveRewardCVList.size()];
                inactiveRewardCVs = inactiveRewardCVList.toArray(inactiveRewardCVs);
                // If the first bulk insert throws, this one is never reached and 0 is returned. If
                // this one throws, the active count already added is kept.
                inserted += context.getContentResolver().bulkInsert(STContentProvider.insertCampaignRewardInactiveUri, inactiveRewardCVs);
            }

        } catch (Exception e) {
            // Also reached when campaignRewards is null, since length() then throws; the method
            // returns 0.
            Log.e(TAG, "insertCampaignReward", e);
        }

        return inserted;
    }

}

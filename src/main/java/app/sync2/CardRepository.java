/*
 * Reads cards from the local content provider into CardInfo objects, and writes server card JSON
 * back into it. Every reader builds a content URI and walks the cursor row by row. Text is
 * localized through resolveMapValue with the language from SettingsStore, and image names are
 * prefixed with the stored card or campaign path; the reader then closes the cursor and the schema
 * helper. Readers catch every exception and return whatever they built so far, and the two list
 * readers put an entry with id -1 named by the all_rewards string first. insertCards sends active
 * cards and inactive id-and-status rows to separate insert URIs.
 */
package app.sync2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelderio.stamp.R;
import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.settings.JsonUtils;
import app.settings.SettingsStore;
import app.model.Campaign;
import app.model.CampaignRewardInfo;
import app.model.CardInfo;
import app.model.Reward;
import app.model.RewardInfo;

public class CardRepository extends JsonFieldReader {
    private static final String TAG = CardRepository.class.getSimpleName();

    /**
     * Read for the language and the path prefixes at every column that needs them, rather than
     * once per query.
     */
    private final SettingsStore settings;

    public CardRepository(Context context) {
        super(context);
        settings = new SettingsStore(context);
    }

    /**
     * Returns Reward objects for one business: first a placeholder with id -1, then one per cursor
     * row, each linking a card and its campaign as reward.campaignReward.campaign and
     * reward.campaignReward.reward.card. The merchant id and platform version reach the provider
     * as the business_id and platform_version query parameters.
     */
    public List<Reward> getCardCategories(int merchantId, int platformVersion) {
        List<Reward> rewardList = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Added before the query, so even a failed query returns a list of one.
            Reward allRewards = new Reward();
            allRewards.id = -1;
            allRewards.name = context.getString(R.string.all_rewards);
            rewardList.add(allRewards);

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_card_by_business_id")
                    .appendQueryParameter("business_id", String.valueOf(merchantId))
                    .appendQueryParameter("platform_version", String.valueOf(platformVersion));
            Uri uri = builder.build();
            cursor = context.getContentResolver().query(
                    uri, null, null, null, null);

            // A null cursor, or one with no rows, leaves only the placeholder.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CardInfo card = new CardInfo();
                    card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                    // resolveMapValue is given the stored crd_name text and the current language;
                    // every localized column uses the same call shape.
                    card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settings.getLanguage());
                    // The three image URLs are built by string concatenation, so a null from
                    // getCardLogo, getCardIcon or getCardBackground yields a URL ending in the
                    // text null.
                    card.logoUrl = settings.getCardPath() + getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.iconUrl = settings.getCardPath() + getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.backgroundUrl = settings.getCardPath() + getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                    card.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                    card.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));
                    // The crd_render text is fetched once for each of the base color, text color
                    // and format helpers.
                    card.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                    RewardInfo rewardInfo = new RewardInfo();

                    // Campaign columns are read from the same row as the card, so this method
                    // needs the provider's row for this path to carry both sets of columns.
                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    campaign.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_name")), settings.getLanguage());
                    campaign.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail")), settings.getLanguage());
                    campaign.imageUrl = settings.getCampaignPath() + getCampaignLogo(cursor.getString(cursor.getColumnIndexOrThrow("cmp_image")), settings.getLanguage());
                    campaign.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_start"));
                    campaign.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_end"));
                    campaign.publishedDate = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_date"));
                    campaign.status = cursor.getString(cursor.getColumnIndexOrThrow("cmp_status"));
                    campaign.type = cursor.getString(cursor.getColumnIndexOrThrow("cmp_type"));
                    campaign.limitStamp = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                    campaign.scope = cursor.getString(cursor.getColumnIndexOrThrow("cmp_scope"));
                    campaign.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point"));
                    campaign.platform = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_platform"));
                    campaign.cardTier = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_card_tier"));
                    campaign.cardPrivilegeAccess = cursor.getString(cursor.getColumnIndexOrThrow("cmp_card_privilege_access"));
                    // A column that does not hold a JSON array gives an empty list.
                    campaign.cardPrivilegeAccessArray = getPrivilegeAccess(campaign.cardPrivilegeAccess);
                    campaign.cloginAtSelectMerchant = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_clogin_at_select_merchant"));

                    CampaignRewardInfo campRewardInfo = new CampaignRewardInfo();
                    campRewardInfo.reward = rewardInfo;
                    campRewardInfo.campaign = campaign;

                    Reward reward = new Reward();
                    // rewardInfo is already referenced by campRewardInfo, so setting its card
                    // after linking still reaches the returned Reward.
                    rewardInfo.card = card;
                    reward.campaignReward = campRewardInfo;

                    rewardList.add(reward);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
            // On an exception above, the catch closes the cursor and releases instead.
            schemaHelper.closeDb();
        } catch (Exception e) {
            // Release happens here too, so a failed row read still closes the cursor; the rows
            // built before the failure are returned.
            if (cursor != null) cursor.close();
            schemaHelper.closeDb();
            Log.e(TAG, "getAllCardCategoryByBusinessID error", e);
        }

        return rewardList;
    }

    /**
     * Returns a placeholder entry with id -1, followed by the cards from selectCardCategoryUri,
     * skipping membership cards whose cus_status is not ACTIVE.
     */
    public List<CardInfo> getAllCards() {
        List<CardInfo> cardList = new ArrayList<>();

        try {
            CardInfo allRewards = new CardInfo();
            allRewards.id = -1;
            allRewards.name = context.getString(R.string.all_rewards);
            cardList.add(allRewards);

            Cursor cursor = context.getContentResolver().query(
                    STContentProvider.selectCardCategoryUri, null, null, null, null);

            String type = "";

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Type is read first because it decides both the filter and card.type.
                    type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                    // Membership cards are listed only while the customer's membership is active
                    if (!type.equals("MEMBERSHIP") || (type.equals("MEMBERSHIP") && cursor.getString(cursor.getColumnIndexOrThrow("cus_status")).equals("ACTIVE"))) {
                        CardInfo card = new CardInfo();
                        card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                        card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settings.getLanguage());
                        card.logoUrl = settings.getCardPath() + getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                        card.iconUrl = settings.getCardPath() + getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                        card.backgroundUrl = settings.getCardPath() + getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                        card.type = type;
                        card.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                        card.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));
                        card.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                        card.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                        card.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                        cardList.add(card);
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
            schemaHelper.closeDb();
        } catch (Exception e) {
            // Only logs; the list built up to the failure, including the placeholder, is returned.
            Log.e(TAG, "getAllCardCategory error", e);
        }

        return cardList;
    }

    /**
     * Returns one card with its description and privilege levels filled, read from the path
     * select_card_by_id/card_id/<cardId>. Gives null when the cursor is null or empty; an
     * exception after the card is created returns it partly filled.
     */
    public CardInfo getCard(int cardId) {
        CardInfo card = null;
        Cursor cursor = null;

        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_card_by_id")
                    .appendPath("card_id")
                    .appendPath(String.valueOf(cardId));
            Uri uri = builder.build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            // Only the first row is read, even if the provider returns more.
            if (cursor != null && cursor.moveToFirst()) {
                card = new CardInfo();
                card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settings.getLanguage());
                card.description = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_description")), settings.getLanguage());
                card.logoUrl = settings.getCardPath() + getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                card.iconUrl = settings.getCardPath() + getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                // Unlike the list readers, the background URL is set only when getCardBackground
                // gives a non-null name, so it stays unset instead of ending in null.
                if (getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage()) != null) {
                    card.backgroundUrl = settings.getCardPath() + getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                }
                card.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                card.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                card.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));
                card.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                card.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                card.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                // A null crd_condition throws at the equals below, and the card is returned
                // without privilege levels.
                String condition = cursor.getString(cursor.getColumnIndexOrThrow("crd_condition"));

                // Privilege levels are read from the card condition, when present
                if (!condition.equals("{}")) {
                    JSONObject json = new JSONObject(condition);
                    if (json.has("privilege")) {
                        JSONObject jsonObject = json.getJSONObject("privilege");
                        if (jsonObject.has("levels")) {
                            // Set only when the condition has privilege.levels, as in
                            // {"privilege":{"levels":[...]}}; otherwise privilegeLevels keeps its
                            // default.
                            card.privilegeLevels = jsonObject.getJSONArray("levels");
                        }
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // This method calls close, while the other readers call closeDb.
            schemaHelper.close();
        } catch (Exception e) {
            Log.e(TAG, "getCard error", e);
        }

        return card;
    }

    /**
     * Splits server cards by crd_status into full rows and INACTIVE id-and-status rows. Full rows
     * are bulk-inserted first, then inactive ones, and the sum of the provider's counts is
     * returned.
     */
    public int insertCards(JSONArray jsonArray) {
        int inserted = 0;
        // Declared outside the first try so the second try can still send the inactive rows
        // gathered.
        ArrayList<ContentValues> inactiveCardList = new ArrayList<ContentValues>();
        try {
            ContentValues[] cardCVs = null;
            ArrayList<ContentValues> cardCVList = new ArrayList<ContentValues>();

            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object element throws, and the whole call returns 0 with nothing inserted,
                // unlike the per-element skip in insertCampaignRewards.
                JSONObject json = jsonArray.getJSONObject(i);
                ContentValues cv = new ContentValues();

                // Inactive cards only carry their id and status
                if ("INACTIVE".equals(JsonUtils.optString(json, "crd_status"))) {
                    cv.put("crd_id", JsonUtils.optInt(json, "crd_id"));
                    cv.put("crd_status", JsonUtils.optString(json, "crd_status"));
                    inactiveCardList.add(cv);
                } else {
                    cv.put("crd_id", JsonUtils.optInt(json, "crd_id"));
                    cv.put("crd_name", JsonUtils.optString(json, "crd_name"));
                    cv.put("crd_description", JsonUtils.optString(json, "crd_description"));
                    cv.put("crd_image", JsonUtils.optString(json, "crd_image"));
                    cv.put("crd_type", JsonUtils.optString(json, "crd_type"));
                    cv.put("crd_period", JsonUtils.optString(json, "crd_period"));
                    cv.put("crd_status", JsonUtils.optString(json, "crd_status"));
                    cv.put("crd_render", JsonUtils.optString(json, "crd_render"));
                    cv.put("crd_condition", JsonUtils.optString(json, "crd_condition"));
                    cardCVList.add(cv);
                }
            }

            if (cardCVList.size() > 0) {
                cardCVs = new ContentValues[cardCVList.size()];
                cardCVs = cardCVList.toArray(cardCVs);
                // If this throws, the method returns 0 and the inactive rows are never sent.
                inserted += context.getContentResolver().bulkInsert(STContentProvider.insertCardUri, cardCVs);
            }
        } catch (Exception e) {
            // Nothing is logged on this path.
            return 0;
        }

        // Kept in its own try so a failure here still returns the count from the full-row insert.
        try {
            if (inactiveCardList.size() > 0) {
                ContentValues[] inactiveCard = new ContentValues[inactiveCardList.size()];
                inactiveCard = inactiveCardList.toArray(inactiveCard);
                inserted += context.getContentResolver().bulkInsert(STContentProvider.insertCardInactiveUri, inactiveCard);
            }
        } catch (Exception e) {
        }
        return inserted;
    }

    /**
     * Queries the provider with search_str, then filters again in Java. A card is kept only when
     * its localized name contains the search text, ignoring case, and count_cus_id is 0. No
     * placeholder entry is added here.
     */
    public List<CardInfo> searchCards(String searchString) {
        List<CardInfo> list = new ArrayList<>();

        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_search_card")
                    .appendQueryParameter("search_str", searchString);
            Uri uri = builder.build();
            Cursor cursor = context.getContentResolver().query(
                    uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CardInfo card = new CardInfo();
                    card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                    card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settings.getLanguage());
                    card.logoUrl = settings.getCardPath() + getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.iconUrl = settings.getCardPath() + getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.backgroundUrl = settings.getCardPath() + getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                    card.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                    card.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));
                    card.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                    // Read for every row, and tested together with the name below.
                    long countCard = cursor.getLong(cursor.getColumnIndexOrThrow("count_cus_id"));

                    // Only cards whose name matches and that the customer does not hold yet
                    if (card.name.toLowerCase().contains(searchString.toLowerCase()) && countCard == 0) {
                        list.add(card);
                    }

                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
            schemaHelper.closeDb();
        } catch (Exception e) {
            Log.e(TAG, "searchCard error", e);
        }

        return list;
    }
}

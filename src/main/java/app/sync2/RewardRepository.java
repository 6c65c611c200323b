/*
 * Reads reward listings from a content provider and writes reward and reward-branch data from
 * JSON. Each reader turns every joined result row into a Reward that links a CampaignRewardInfo,
 * with its RewardInfo, CardInfo and Campaign, to a Business. A reader builds a content URI whose
 * path picks the provider query and whose parameters carry the filters, walks the cursor, applies
 * any row filters it has, then closes the cursor and calls schemaHelper.closeDb. Text columns are
 * localized with the SettingsStore language, and image names are joined to its base paths. Every
 * reader catches any exception, logs it and returns the rewards gathered so far. insertRewards
 * writes through the provider's bulkInsert, while insertRewardBranches writes to a writable
 * database in one transaction.
 */
package app.sync2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import app.model.Branch;
import app.model.Business;
import app.model.Campaign;
import app.model.CampaignRewardInfo;
import app.model.CardInfo;
import app.model.Customer;
import app.model.Reward;
import app.model.RewardInfo;
import app.settings.SettingsStore;

import com.pelderio.stamp.cache.sync.provider.STContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * context, schemaHelper and the helpers that parse image names, render settings, privilege access
 * and localized maps are used here without qualification and are not declared in this class, so
 * they come from JsonFieldReader. Any change to how those helpers treat null or malformed JSON
 * changes what every reader below produces.
 */
public class RewardRepository extends JsonFieldReader {
    /**
     * Log tag used by every catch block in this class. The missing-location warning in
     * insertRewards logs under its own literal tag instead.
     */
    private static final String tag = RewardRepository.class.getSimpleName();

    /**
     * Supplies the current language for resolveMapValue and the image helpers, and the base paths
     * for card, reward, campaign and business images. It is read again for every field of every
     * row, not cached per call.
     */
    SettingsStore    settings;
    /**
     * Used in every reader for parseTag on bus_tag. The card, nearby and search readers also call
     * its getLogoImage and getBackgroundImage, while the other readers call the inherited
     * versions.
     */
    BusinessRepository businessRepository;

    /**
     * Both helpers are built from the same context passed to the superclass. Nothing is queried
     * here; each method runs its own provider query or database write when called.
     */
    public RewardRepository(Context context) {
        super(context);
        settings = new SettingsStore(context);
        businessRepository = new BusinessRepository(context);
    }

    /**
     * rewardType is passed through unchanged as the provider's cmpr_type filter. Campaign-reward
     * rows whose redemption cap is already reached are skipped. For RALLY campaigns, only rows with
     * no prerequisite reward ids are kept.
     */
    public List<Reward> getRewardsByBusinessAndCampaign(int businessId, int campaignId, String rewardType) {
        // The list is created outside the try, so if a row throws partway through, the rewards
        // already added are still returned, not an empty list.
        List<Reward> rewards = new ArrayList<>();
        try {
            // Kept null until the query returns, so the null check after the loop also covers a
            // provider that returns no cursor.
            Cursor cursor = null;

            Uri.Builder builder = new Uri.Builder();
            // The path segment chooses the provider query, and the three parameters are its
            // filters. appendQueryParameter percent-encodes each value, and the integer ids are
            // turned into decimal text first.
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_reward_by_business_id_and_campaign_id")
                    .appendQueryParameter("business_id", String.valueOf(businessId))
                    .appendQueryParameter("campaign_id", String.valueOf(campaignId))
                    .appendQueryParameter("cmpr_type", rewardType);
            Uri uri = builder.build();
            // Projection, selection and sort are all null. Every filter the provider applies comes
            // from the URI parameters above.
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            // A null cursor or an empty result skips the loop, so the method returns an empty
            // list. moveToFirst returns false when there are no rows.
            if ((cursor != null) && (cursor.moveToFirst())) {
                // In a do-while, continue jumps to the while condition. So each skipped row still
                // calls moveToNext, and the loop cannot stall on the same row.
                do {
                    //check if reward is exipred(the reward is expired if the number of point that user redeem is grater or equal to reward limit)
                    int limit = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_num"));
                    int counter = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_counter"));
                    if ((limit > 0) && (counter >= limit)) {
                        continue;
                    }

                    //create card object
                    CardInfo card = new CardInfo();
                    // The card, reward, campaign, campaign-reward and business objects are all
                    // read from the same joined row. A missing column makes getColumnIndexOrThrow
                    // throw, which ends the whole loop.
                    card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                    // Localized text columns go through resolveMapValue with the current language,
                    // just like image names do. Raw columns such as cmp_detail in some readers are
                    // not translated.
                    card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settings.getLanguage());
                    // The base path is prepended whatever the helper returns, so an empty image
                    // name gives the bare card path. getRewardsByBusiness and getNearbyRewards
                    // keep the URL empty in that case.
                    card.logoUrl = settings.getCardPath() + getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.iconUrl = settings.getCardPath() + getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.backgroundUrl = (settings.getCardPath() + getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage()));
                    card.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                    card.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                    card.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));

                    // The crd_render text is fetched and passed separately to each of the three
                    // helpers. Each helper reads its own setting from the same raw value.
                    card.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                    //create reward object
                    RewardInfo rewardInfo = new RewardInfo();
                    // rwd_tag, rwd_status and rwd_location are copied raw. Only the name and
                    // detail go through the language lookup.
                    rewardInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("rwd_id"));
                    rewardInfo.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_name")), settings.getLanguage());
                    rewardInfo.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_detail")), settings.getLanguage());
                    rewardInfo.tag = cursor.getString(cursor.getColumnIndexOrThrow("rwd_tag"));
                    rewardInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("rwd_status"));
                    rewardInfo.thumbnailUrl = (settings.getRewardPath() + getRewardThumbnail(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.smallBackgroundUrl = (settings.getRewardPath() + getRewardSmallBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.backgroundUrl = (settings.getRewardPath() + getRewardBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.location = cursor.getString(cursor.getColumnIndexOrThrow("rwd_location"));
                    rewardInfo.card = card;

                    // The campaign's image name is prefixed with the campaign path here and in
                    // getRewardsByBusiness. The card, nearby, rally and search readers store the
                    // raw cmp_image value instead.
                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    campaign.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_name")), settings.getLanguage());
                    campaign.detail = cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail"));
                    campaign.imageUrl = (settings.getCampaignPath() + getCampaignLogo(cursor.getString(cursor.getColumnIndexOrThrow("cmp_image")), settings.getLanguage()));
                    // Published start, end and date are read with getInt, so any value larger than
                    // an int's range would be cut down to 32 bits.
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
                    // A null or non-JSON cmp_card_privilege_access gives an empty list.
                    campaign.cardPrivilegeAccessArray = getPrivilegeAccess(campaign.cardPrivilegeAccess);
                    campaign.pointDecimalDigits = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));

                    // limit and counter reuse the values already read for the cap check, so the
                    // stored numbers are the same ones the filter tested.
                    CampaignRewardInfo campaignReward = new CampaignRewardInfo();
                    campaignReward.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_id"));
                    campaignReward.renderWeight = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_render_weight"));
                    campaignReward.limit = limit;
                    campaignReward.counter = counter;
                    campaignReward.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_start"));
                    campaignReward.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_end"));
                    campaignReward.status = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_status"));
                    campaignReward.type = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_type"));
                    campaignReward.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_point"));
                    campaignReward.requireRewardIds = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    campaignReward.platform = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_platform"));
                    campaignReward.maxRedemption = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                    campaignReward.maxViews = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_views"));
                    campaignReward.gainPoints = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_gain_points"));
                    campaignReward.customerTarget = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_cus_target"));
                    campaignReward.reward = rewardInfo;
                    campaignReward.campaign = campaign;

                    // The business comes from the bus_ columns of the same row, so two rewards
                    // from one business produce two separate Business objects.
                    Business business = new Business();
                    business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                    business.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), settings.getLanguage());
                    business.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), settings.getLanguage());
                    business.logoUrl = (settings.getBusinessPath() + getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.backgroundUrl = (settings.getBusinessPath() + getBackgroundImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.country = cursor.getString(cursor.getColumnIndexOrThrow("bus_country"));
                    // Tag parsing goes through businessRepository rather than an inherited helper,
                    // which keeps business tag handling in one place across readers.
                    business.tags = businessRepository.parseTag(cursor.getString(cursor.getColumnIndexOrThrow("bus_tag")));
                    business.status = cursor.getString(cursor.getColumnIndexOrThrow("bus_status"));

                    // A Reward only pairs the campaign reward with its business. The card is
                    // reached through campaignReward.reward.card, and the campaign through
                    // campaignReward.campaign.
                    Reward reward = new Reward();
                    reward.campaignReward = campaignReward;
                    reward.business = business;
                    // For RALLY campaigns, in any letter case, only rewards whose
                    // cmpr_require_rwd_ids is an empty JSON array are kept. For example, "[]" is
                    // kept and "[12]" is dropped. A null or non-JSON value, or a null cmp_type,
                    // throws and ends the loop, and the rewards collected so far are returned.
                    if (campaign.type.equalsIgnoreCase("RALLY")) {
                        JSONArray arrRewards = new JSONArray(campaignReward.requireRewardIds);
                        if (arrRewards.length() == 0) {
                            rewards.add(reward);
                        }
                    } else {
                        // Non-RALLY rows are added once they pass the cap check, whatever their
                        // prerequisite list holds.
                        rewards.add(reward);
                    }
                }
                while (cursor.moveToNext());
            }

            // The cursor is closed only on the success path. Any exception above skips both this
            // close and closeDb.
            if (cursor != null)
                cursor.close();
            // The cursor is closed before closeDb so the provider's result is released before the
            // database handle is closed.
            schemaHelper.closeDb();
        } catch (Exception e) {
            // The log message is fixed text and does not include the business or campaign ids, so
            // only the stack trace tells which call failed.
            Log.e(tag, "getAllRewardByBusinessAndCampaignID error", e);
        }
        return rewards;
    }

    /**
     * Lists every reward of one business. It applies the same cap check as the campaign reader but
     * no reward-type filter and no RALLY prerequisite filter. Rewards with prerequisite ids are
     * therefore included.
     */
    public List<Reward> getRewardsByBusiness(int businessId) {
        List<Reward> rewards = new ArrayList<>();
        try {
            Cursor cursor = null;

            Uri.Builder builder = new Uri.Builder();
            // platform_version is the fixed value 10, also sent by getNearbyRewards and
            // searchRewards but not by the other readers.
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_reward_by_business_id")
                    .appendQueryParameter("business_id", String.valueOf(businessId))
                    .appendQueryParameter("platform_version", String.valueOf(10));
            Uri uri = builder.build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    //check if reward is exipred(the reward is expired if the number of point that user redeem is grater or equal to reward limit)
                    int limit = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_num"));
                    int counter = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_counter"));
                    if ((limit > 0) && (counter >= limit)) {
                        continue;
                    }

                    //create card object
                    CardInfo card = new CardInfo();
                    card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                    card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settings.getLanguage());

                    // The three image names are resolved once into locals so that an empty result
                    // can be told apart from a real file name before the path is added.
                    String cardLogo = getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    String cardIcon = getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    String cardBackground = getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    // An empty helper result keeps the URL empty instead of turning it into the
                    // bare base path. For example, "" gives "", and "logo.png" gives the card path
                    // followed by "logo.png". Only the card images get this check; the reward,
                    // campaign and business URLs below are always prefixed.
                    if ("".equals(cardLogo)) {
                        card.logoUrl = "";
                    } else {
                        card.logoUrl = settings.getCardPath() + cardLogo;
                    }
                    if ("".equals(cardIcon)) {
                        card.iconUrl = "";
                    } else {
                        card.iconUrl = settings.getCardPath() + cardIcon;
                    }
                    if ("".equals(cardBackground)) {
                        card.backgroundUrl = "";
                    } else {
                        card.backgroundUrl = (settings.getCardPath() + cardBackground);
                    }
                    card.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                    card.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                    card.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));

                    card.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                    //create reward object
                    RewardInfo rewardInfo = new RewardInfo();
                    rewardInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("rwd_id"));
                    rewardInfo.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_name")), settings.getLanguage());
                    rewardInfo.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_detail")), settings.getLanguage());
                    rewardInfo.tag = cursor.getString(cursor.getColumnIndexOrThrow("rwd_tag"));
                    rewardInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("rwd_status"));
                    rewardInfo.thumbnailUrl = (settings.getRewardPath() + getRewardThumbnail(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.smallBackgroundUrl = (settings.getRewardPath() + getRewardSmallBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.backgroundUrl = (settings.getRewardPath() + getRewardBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.location = cursor.getString(cursor.getColumnIndexOrThrow("rwd_location"));
                    rewardInfo.card = card;

                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    campaign.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_name")), settings.getLanguage());
                    // As in the campaign reader, cmp_detail is stored raw, while the campaign name
                    // goes through resolveMapValue.
                    campaign.detail = cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail"));
                    campaign.imageUrl = (settings.getCampaignPath() + getCampaignLogo(cursor.getString(cursor.getColumnIndexOrThrow("cmp_image")), settings.getLanguage()));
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
                    campaign.cardPrivilegeAccessArray = getPrivilegeAccess(campaign.cardPrivilegeAccess);
                    campaign.pointDecimalDigits = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));

                    CampaignRewardInfo campaignReward = new CampaignRewardInfo();
                    campaignReward.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_id"));
                    campaignReward.renderWeight = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_render_weight"));
                    campaignReward.limit = limit;
                    campaignReward.counter = counter;
                    campaignReward.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_start"));
                    campaignReward.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_end"));
                    campaignReward.status = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_status"));
                    campaignReward.type = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_type"));
                    campaignReward.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_point"));
                    // The prerequisite ids are stored as raw text and are not parsed here, so a
                    // malformed value does not break this reader.
                    campaignReward.requireRewardIds = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    campaignReward.platform = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_platform"));
                    campaignReward.maxRedemption = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                    campaignReward.maxViews = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_views"));
                    campaignReward.gainPoints = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_gain_points"));
                    campaignReward.customerTarget = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_cus_target"));
                    campaignReward.reward = rewardInfo;
                    campaignReward.campaign = campaign;

                    Business business = new Business();
                    business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                    business.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), settings.getLanguage());
                    business.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), settings.getLanguage());
                    business.logoUrl = (settings.getBusinessPath() + getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.backgroundUrl = (settings.getBusinessPath() + getBackgroundImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.country = cursor.getString(cursor.getColumnIndexOrThrow("bus_country"));
                    business.tags = businessRepository.parseTag(cursor.getString(cursor.getColumnIndexOrThrow("bus_tag")));
                    business.status = cursor.getString(cursor.getColumnIndexOrThrow("bus_status"));

                    Reward reward = new Reward();
                    reward.campaignReward = campaignReward;
                    reward.business = business;
                    // Every row that passes the cap check is added. There is no second filter
                    // after the objects are built.
                    rewards.add(reward);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null)
                cursor.close();

            // closeDb runs only when the loop finishes. An exception from any row goes straight to
            // the catch.
            schemaHelper.closeDb();
        } catch (Exception e) {
            // This message is shared with getRewardsByCardId and getNearbyRewards, so the stack
            // trace is needed to tell which reader failed.
            Log.e(tag, "getAllReward error", e);
        }
        return rewards;
    }

    /**
     * offset is the page offset given to the provider. No cap filter is applied here, so rewards
     * that have reached their limit are returned too.
     */
    public List<Reward> getRewardsByCardId(int cardId, int offset) {
        // As in the other readers, the list is returned as it stands if a row throws.
        List<Reward> rewards = new ArrayList<>();
        try {
            Cursor cursor = null;

            Uri.Builder builder = new Uri.Builder();
            // Only card_id and offset are sent. Row selection and page size are decided by the
            // provider query.
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_reward_by_card_id")
                    .appendQueryParameter("card_id", String.valueOf(cardId))
                    .appendQueryParameter("offset", String.valueOf(offset));
            Uri uri = builder.build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            // An empty page, for example an offset past the last row, returns an empty list.
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    //create card object
                    CardInfo card = new CardInfo();
                    card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                    card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settings.getLanguage());

                    // As in the campaign reader, the card path is always prepended, even when the
                    // helper returns an empty name.
                    card.logoUrl = settings.getCardPath() + getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.iconUrl = settings.getCardPath() + getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.backgroundUrl = (settings.getCardPath() + getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage()));
                    card.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                    card.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                    card.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));

                    card.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                    //create reward object
                    RewardInfo rewardInfo = new RewardInfo();
                    rewardInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("rwd_id"));
                    rewardInfo.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_name")), settings.getLanguage());
                    rewardInfo.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_detail")), settings.getLanguage());
                    rewardInfo.tag = cursor.getString(cursor.getColumnIndexOrThrow("rwd_tag"));
                    rewardInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("rwd_status"));
                    rewardInfo.thumbnailUrl = (settings.getRewardPath() + getRewardThumbnail(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.smallBackgroundUrl = (settings.getRewardPath() + getRewardSmallBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.backgroundUrl = (settings.getRewardPath() + getRewardBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.location = cursor.getString(cursor.getColumnIndexOrThrow("rwd_location"));
                    rewardInfo.card = card;

                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    campaign.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_name")), settings.getLanguage());
                    campaign.detail = cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail"));
                    // The raw cmp_image value is kept without the campaign path, unlike in the
                    // campaign and business readers.
                    campaign.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("cmp_image"));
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
                    campaign.cardPrivilegeAccessArray = getPrivilegeAccess(campaign.cardPrivilegeAccess);
                    campaign.pointDecimalDigits = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));
                    CampaignRewardInfo campaignReward = new CampaignRewardInfo();
                    campaignReward.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_id"));
                    campaignReward.renderWeight = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_render_weight"));
                    // limit and counter are read straight into the campaign reward. With no cap
                    // check in this reader, a row with limit 2 and counter 2 is still returned.
                    campaignReward.limit = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_num"));
                    campaignReward.counter = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_counter"));
                    campaignReward.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_start"));
                    campaignReward.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_end"));
                    campaignReward.status = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_status"));
                    campaignReward.type = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_type"));
                    campaignReward.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_point"));
                    campaignReward.requireRewardIds = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    campaignReward.platform = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_platform"));
                    campaignReward.maxRedemption = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                    campaignReward.maxViews = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_views"));
                    campaignReward.gainPoints = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_gain_points"));
                    campaignReward.customerTarget = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_cus_target"));
                    campaignReward.reward = rewardInfo;
                    campaignReward.campaign = campaign;

                    // Only this reader builds a Branch, from the brn_ columns of the row. Latitude
                    // and longitude are read as doubles, and the branch is attached to the
                    // business below.
                    Branch branch = new Branch();
                    branch.id = cursor.getInt(cursor.getColumnIndexOrThrow("brn_id"));
                    branch.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("brn_name")), settings.getLanguage());
                    branch.status = cursor.getString(cursor.getColumnIndexOrThrow("brn_status"));
                    branch.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("brn_lat"));
                    branch.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("brn_lng"));

                    Business business = new Business();
                    business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                    business.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), settings.getLanguage());
                    business.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), settings.getLanguage());
                    // The business images use businessRepository's helpers here instead of the
                    // inherited getLogoImage and getBackgroundImage.
                    business.logoUrl = (settings.getBusinessPath() + businessRepository.getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.backgroundUrl = (settings.getBusinessPath() + businessRepository.getBackgroundImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.country = cursor.getString(cursor.getColumnIndexOrThrow("bus_country"));
                    business.tags = businessRepository.parseTag(cursor.getString(cursor.getColumnIndexOrThrow("bus_tag")));
                    business.status = cursor.getString(cursor.getColumnIndexOrThrow("bus_status"));
                    // Each row's business carries exactly one branch, the one joined to that row.
                    // A business with several branches therefore shows up once per row, each copy
                    // with a different branch.
                    business.branch = branch;

                    Customer customer = new Customer();
                    customer.id = cursor.getInt(cursor.getColumnIndexOrThrow("cus_id"));
                    customer.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cus_crd_id"));
                    customer.username = cursor.getString(cursor.getColumnIndexOrThrow("cus_username"));
                    customer.firstName = cursor.getString(cursor.getColumnIndexOrThrow("cus_firstname"));
                    customer.lastName = cursor.getString(cursor.getColumnIndexOrThrow("cus_lastname"));
                    customer.birthday = cursor.getString(cursor.getColumnIndexOrThrow("cus_birthday"));
                    customer.telephone = cursor.getString(cursor.getColumnIndexOrThrow("cus_telephone"));
                    customer.age = cursor.getInt(cursor.getColumnIndexOrThrow("cus_age"));
                    customer.gender = cursor.getString(cursor.getColumnIndexOrThrow("cus_gender"));
                    customer.expiredDate = cursor.getInt(cursor.getColumnIndexOrThrow("cus_expired_date"));
                    customer.token = cursor.getString(cursor.getColumnIndexOrThrow("cus_token"));
                    customer.tokenExpiredDate = cursor.getInt(cursor.getColumnIndexOrThrow("cus_token_expired_date"));
                    customer.refreshToken = cursor.getString(cursor.getColumnIndexOrThrow("cus_refresh_token"));
                    customer.refreshTokenExpiredDate = cursor.getLong(cursor.getColumnIndexOrThrow("cus_rtoken_expired_date"));
                    customer.status = cursor.getString(cursor.getColumnIndexOrThrow("cus_status"));
                    customer.points = cursor.getInt(cursor.getColumnIndexOrThrow("cus_points"));
                    customer.type = cursor.getString(cursor.getColumnIndexOrThrow("cus_type"));


                    // Every row is added, because this reader has no filter at all.
                    Reward reward = new Reward();
                    reward.campaignReward = campaignReward;
                    reward.business = business;
                    rewards.add(reward);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null)
                cursor.close();

            schemaHelper.closeDb();
        } catch (Exception e) {
            // The failure is logged and the rewards collected so far are returned, so a caller
            // cannot tell a short page from a failed one.
            Log.e(tag, "getAllReward error", e);
        }
        return rewards;
    }

    /**
     * offset is the page offset. Ordering and distance logic live in the provider's
     * select_nearby_reward. Like the card reader, this applies no cap filter.
     */
    public List<Reward> getNearbyRewards(int offset) {
        // The list is filled row by row, and a failure partway through leaves only the earlier
        // rows in it.
        List<Reward> rewards = new ArrayList<>();
        try {
            Cursor cursor = null;

            Uri.Builder builder = new Uri.Builder();
            // This query has no location parameter. Only the page offset and the fixed
            // platform_version are sent, so position and distance handling belong to the provider.
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_nearby_reward")
                    .appendQueryParameter("offset", String.valueOf(offset))
                    .appendQueryParameter("platform_version", String.valueOf(10));
            Uri uri = builder.build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if ((cursor != null) && (cursor.moveToFirst())) {
                do {

                    //create card object
                    CardInfo card = new CardInfo();
                    card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                    card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settings.getLanguage());
                    // Like getRewardsByBusiness, this reader keeps card URLs empty when the helper
                    // returns an empty name, instead of turning them into the bare card path.
                    String cardLogo = getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    String cardIcon = getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    String cardBackground = getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    if ("".equals(cardLogo)) {
                        card.logoUrl = "";
                    } else {
                        card.logoUrl = settings.getCardPath() + cardLogo;
                    }
                    if ("".equals(cardIcon)) {
                        card.iconUrl = "";
                    } else {
                        card.iconUrl = settings.getCardPath() + cardIcon;
                    }
                    if ("".equals(cardBackground)) {
                        card.backgroundUrl = "";
                    } else {
                        card.backgroundUrl = (settings.getCardPath() + cardBackground);
                    }
                    card.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                    card.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                    card.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));

                    card.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                    //create reward object
                    RewardInfo rewardInfo = new RewardInfo();
                    rewardInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("rwd_id"));
                    rewardInfo.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_name")), settings.getLanguage());
                    rewardInfo.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_detail")), settings.getLanguage());
                    rewardInfo.tag = cursor.getString(cursor.getColumnIndexOrThrow("rwd_tag"));
                    rewardInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("rwd_status"));
                    rewardInfo.thumbnailUrl = (settings.getRewardPath() + getRewardThumbnail(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.smallBackgroundUrl = (settings.getRewardPath() + getRewardSmallBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.backgroundUrl = (settings.getRewardPath() + getRewardBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    // rwd_location is not read in this reader, so rewardInfo.location is never set
                    // here.
                    rewardInfo.card = card;

                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    campaign.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_name")), settings.getLanguage());
                    campaign.detail = cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail"));
                    // cmp_image is stored raw, without the campaign path.
                    campaign.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("cmp_image"));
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
                    campaign.cardPrivilegeAccessArray = getPrivilegeAccess(campaign.cardPrivilegeAccess);
                    campaign.pointDecimalDigits = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));
                    CampaignRewardInfo campaignReward = new CampaignRewardInfo();
                    campaignReward.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_id"));
                    campaignReward.renderWeight = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_render_weight"));
                    campaignReward.limit = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_num"));
                    campaignReward.counter = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_counter"));
                    campaignReward.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_start"));
                    campaignReward.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_end"));
                    campaignReward.status = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_status"));
                    campaignReward.type = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_type"));
                    campaignReward.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_point"));
                    campaignReward.requireRewardIds = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    campaignReward.platform = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_platform"));
                    campaignReward.maxRedemption = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                    campaignReward.maxViews = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_views"));
                    campaignReward.gainPoints = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_gain_points"));
                    campaignReward.customerTarget = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_cus_target"));
                    campaignReward.reward = rewardInfo;
                    campaignReward.campaign = campaign;

                    Business business = new Business();
                    business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                    business.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), settings.getLanguage());
                    business.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), settings.getLanguage());
                    // As in the card reader, the business logo and background come from
                    // businessRepository's helpers.
                    business.logoUrl = (settings.getBusinessPath() + businessRepository.getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.backgroundUrl = (settings.getBusinessPath() + businessRepository.getBackgroundImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.country = cursor.getString(cursor.getColumnIndexOrThrow("bus_country"));
                    business.tags = businessRepository.parseTag(cursor.getString(cursor.getColumnIndexOrThrow("bus_tag")));
                    business.status = cursor.getString(cursor.getColumnIndexOrThrow("bus_status"));

                    Reward reward = new Reward();
                    reward.campaignReward = campaignReward;
                    reward.business = business;
                    // Every row is added; no cap, type or prerequisite check is made.
                    rewards.add(reward);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null)
                cursor.close();

            // The database is closed only after the cursor is closed, and only when no row threw.
            schemaHelper.closeDb();
        } catch (Exception e) {
            Log.e(tag, "getAllReward error", e);
        }
        return rewards;
    }

    /**
     * With withoutGainPoints true, the method keeps rows whose cmpr_gain_points text is "null".
     * With false, it keeps the rows that have a value. Rows whose cap is reached are skipped first.
     */
    public List<Reward> getRallyRewardsByCampaign(int campaignId, boolean withoutGainPoints) {
        // The returned list holds only the rows that pass both the cap check and the gain-points
        // filter.
        List<Reward> rewards = new ArrayList<>();

        try {
            Cursor cursor = null;
            Uri.Builder builder = new Uri.Builder();
            // Only campaign_id is sent. Selecting rally rewards is done by the provider query this
            // path names.
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_reward_rally_by_campaign_id")
                    .appendQueryParameter("campaign_id", String.valueOf(campaignId));
            Uri uri = builder.build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    // The cap check runs first, so a row over its cap is dropped whatever its
                    // gain-points value. For example, limit 1 with counter 1 is skipped.
                    int limit = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_num"));
                    int counter = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_counter"));
                    if ((limit > 0) && (counter >= limit)) {
                        continue;
                    }

                    CardInfo card = new CardInfo();
                    card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                    card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settings.getLanguage());
                    // Card, reward and business image URLs are always prefixed here, with no
                    // empty-name check.
                    card.logoUrl = settings.getCardPath() + getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.iconUrl = settings.getCardPath() + getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage());
                    card.backgroundUrl = (settings.getCardPath() + getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settings.getLanguage()));
                    card.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                    card.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                    card.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));

                    card.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    card.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                    RewardInfo rewardInfo = new RewardInfo();
                    rewardInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("rwd_id"));
                    rewardInfo.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_name")), settings.getLanguage());
                    rewardInfo.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_detail")), settings.getLanguage());
                    rewardInfo.tag = cursor.getString(cursor.getColumnIndexOrThrow("rwd_tag"));
                    rewardInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("rwd_status"));
                    rewardInfo.thumbnailUrl = (settings.getRewardPath() + getRewardThumbnail(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.smallBackgroundUrl = (settings.getRewardPath() + getRewardSmallBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.backgroundUrl = (settings.getRewardPath() + getRewardBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.location = cursor.getString(cursor.getColumnIndexOrThrow("rwd_location"));
                    rewardInfo.card = card;

                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    // The campaign name is stored raw, without resolveMapValue, unlike the other
                    // readers.
                    campaign.name = cursor.getString(cursor.getColumnIndexOrThrow("cmp_name"));
                    campaign.detail = cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail"));
                    // The raw cmp_image value is kept without the campaign path.
                    campaign.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("cmp_image"));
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
                    campaign.cardPrivilegeAccessArray = getPrivilegeAccess(campaign.cardPrivilegeAccess);
                    campaign.pointDecimalDigits = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));

                    CampaignRewardInfo campaignReward = new CampaignRewardInfo();
                    campaignReward.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_id"));
                    campaignReward.renderWeight = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_render_weight"));
                    campaignReward.limit = limit;
                    campaignReward.counter = counter;
                    campaignReward.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_start"));
                    campaignReward.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_end"));
                    campaignReward.status = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_status"));
                    campaignReward.type = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_type"));
                    campaignReward.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_point"));
                    campaignReward.requireRewardIds = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    campaignReward.platform = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_platform"));
                    campaignReward.maxRedemption = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                    campaignReward.maxViews = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_views"));
                    // gainPoints is read as an int even for rows whose text is "null". SQLite
                    // turns non-numeric text into 0, so such a reward carries gainPoints 0.
                    campaignReward.gainPoints = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_gain_points"));
                    campaignReward.customerTarget = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_cus_target"));
                    campaignReward.reward = rewardInfo;
                    campaignReward.campaign = campaign;

                    Business business = new Business();
                    business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                    business.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), settings.getLanguage());
                    business.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), settings.getLanguage());
                    business.logoUrl = (settings.getBusinessPath() + getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.backgroundUrl = (settings.getBusinessPath() + getBackgroundImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.country = cursor.getString(cursor.getColumnIndexOrThrow("bus_country"));
                    business.tags = businessRepository.parseTag(cursor.getString(cursor.getColumnIndexOrThrow("bus_tag")));
                    business.status = cursor.getString(cursor.getColumnIndexOrThrow("bus_status"));

                    Reward reward = new Reward();
                    reward.campaignReward = campaignReward;
                    reward.business = business;
                    // The filter tests the column's text, not the int stored above. With
                    // withoutGainPoints true, a row holding the text "null" in any letter case is
                    // kept and "5" is dropped. With false, it is the other way round.
                    if (withoutGainPoints) {
                        if (cursor.getString(cursor.getColumnIndexOrThrow("cmpr_gain_points")).equalsIgnoreCase("null"))
                            rewards.add(reward);
                    } else {
                        if (!cursor.getString(cursor.getColumnIndexOrThrow("cmpr_gain_points")).equalsIgnoreCase("null")) {
                            rewards.add(reward);
                        }
                    }
                }
                while (cursor.moveToNext());
            }

            if (cursor != null)
                cursor.close();

            // Reached only when the loop finishes. The catch below skips it.
            schemaHelper.closeDb();
        } catch (Exception e) {
            Log.e(tag, "getAllRewardRallyByCampaignID error", e);
        }
        return rewards;
    }

    /**
     * Sends every reward in the JSON array to the provider and returns the number of rows the
     * provider reports for both bulk inserts together.
     */
    public int insertRewards(JSONArray rewards) {
        int insertCount = 0;
        try {
            // Rewards are split by status so that inactive ones go to their own insert URI
            // carrying only id and status, while active ones carry the full set of fields.
            List<ContentValues> inactiveValues = new ArrayList<>();
            List<ContentValues> activeValues = new ArrayList<>();
            // All elements are parsed before anything is written. A missing required key in any
            // element throws here, before either bulkInsert, so nothing is written and 0 is
            // returned.
            for (int i = 0; i < rewards.length(); i++) {
                JSONObject reward = rewards.getJSONObject(i);
                ContentValues values = new ContentValues();
                // The status match is exact and case-sensitive, so "inactive" in lower case is
                // treated as active and needs every field below.
                if ("INACTIVE".equals(reward.getString("rwd_status"))) {
                    values.put("rwd_id", reward.getInt("rwd_id"));
                    values.put("rwd_status", reward.getString("rwd_status"));
                    inactiveValues.add(values);
                } else {
                    // getInt and getString throw on a missing key, so each of these fields is
                    // required for a non-INACTIVE reward.
                    values.put("rwd_id", reward.getInt("rwd_id"));
                    values.put("rwd_bus_id", reward.getInt("rwd_bus_id"));
                    values.put("rwd_name", reward.getString("rwd_name"));
                    values.put("rwd_detail", reward.getString("rwd_detail"));
                    values.put("rwd_tag", reward.getString("rwd_tag"));
                    values.put("rwd_status", reward.getString("rwd_status"));
                    values.put("rwd_image", reward.getString("rwd_image"));
                    if (!reward.has("rwd_location")) {
                        // This only logs the problem. The reward is still stored, with an empty
                        // location, and insertRewardBranches links no branch to it.
                        Log.e("Reward Manager", "no rwd location with id : " + reward.getInt("rwd_id"));
                    }
                    // optString gives an empty string when rwd_location is absent, so the row is
                    // still written with an empty location.
                    values.put("rwd_location", reward.optString("rwd_location"));
                    activeValues.add(values);
                }
            }
            // Active rows are written first, and insertCount is set from the provider's returned
            // count.
            if (activeValues.size() > 0) {
                insertCount = context.getContentResolver().
                        bulkInsert(STContentProvider.insertRewardUri, activeValues.toArray(new ContentValues[activeValues.size()]));
            }
            // The inactive count is added to the active one. If this second call throws, the catch
            // returns the active count alone, and the active rows stay written.
            if (inactiveValues.size() > 0) {
                insertCount += context.getContentResolver().
                        bulkInsert(STContentProvider.insertRewardInactiveUri, inactiveValues.toArray(new ContentValues[inactiveValues.size()]));
            }
            return insertCount;
        } catch (Exception e) {
            Log.e(tag, "insertReward", e);
        }
        return insertCount;
    }

    /**
     * Links rewards to branches by writing one reward_branch row for every branch entry in each
     * reward's rwd_location. The whole batch succeeds or fails together.
     */
    public int insertRewardBranches(JSONArray rewards) {
        int result = 0;
        // The writable database is opened before the try, so a failure here propagates to the
        // caller instead of being logged and turned into 0.
        SQLiteDatabase database = schemaHelper.writableDatabase();
        // The format gives the text insert or replace into reward_branch (rwd_id,brn_id) values
        // (?,?);. It is compiled once and reused for every pair.
        String sql = String.format("insert or replace into %s (%s) values (%s);", "reward_branch", "rwd_id,brn_id", "?,?");
        try {
            // Everything uses one transaction. Any exception skips setTransactionSuccessful, so
            // endTransaction rolls back every row, including those from earlier rewards, and 0 is
            // returned.
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(sql);
            // Rewards are processed in array order, and all their rows stay pending until the
            // single commit.
            for (int k = 0; k < rewards.length(); k++) {
                JSONObject reward = rewards.getJSONObject(k);
                // Rewards without rwd_location add no rows, which matches the empty location
                // insertRewards stores for them.
                if (reward.has("rwd_location")) {
                    // rwd_location holds a JSON array as text, and it is parsed again here. For
                    // example, "[{\"brn_id\":4},{\"brn_id\":9}]" gives two rows for the reward. A
                    // non-array value throws and rolls back the batch.
                    JSONArray locations = new JSONArray(reward.getString("rwd_location"));
                    for (int m = 0; m < locations.length(); m++) {
                        JSONObject location = locations.getJSONObject(m);
                        // Clearing the bindings keeps the previous pair's values from carrying
                        // over into the next insert.
                        statement.clearBindings();
                        // Both ids are bound as decimal text rather than as integers.
                        statement.bindString(1, String.valueOf(reward.getInt("rwd_id")));
                        statement.bindString(2, String.valueOf(location.getInt("brn_id")));
                        // executeInsert returns the new row id, or -1 on failure, so result adds
                        // up row ids rather than counting rows. For example, row ids 7 and 8 give
                        // 15.
                        result += (int) statement.executeInsert();
                    }
                }
            }
            // Only after every reward has been processed is the transaction marked to commit when
            // endTransaction runs.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // result is reset because the rows counted so far are rolled back by endTransaction.
            result = 0;
            Log.e(tag, "insertRewardBranch", e);
        } finally {
            // This runs even when writableDatabase succeeded but compileStatement failed. The
            // statement itself is never closed here.
            database.endTransaction();
        }
        // The database is not closed here, unlike in the readers that call closeDb.
        return result;
    }

    /**
     * Runs a text search through the provider and filters the hits by membership-card ownership
     * and redemption cap. It fills fewer fields than the other readers.
     */
    public List<Reward> searchRewards(String searchString) {
        List<Reward> rewards = new ArrayList<>();
        try {
            Cursor cursor = null;

            Uri.Builder builder = new Uri.Builder();
            // The search string is sent as given, and the builder percent-encodes it. Matching is
            // done by the provider.
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_search_reward")
                    .appendQueryParameter("search_str", searchString)
                    .appendQueryParameter("platform_version", String.valueOf(10));
            Uri uri = builder.build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if ((cursor != null) && (cursor.moveToFirst())) {

                do {
                    // Rows whose cmp_crd_id is -1 skip the card-ownership check entirely and go
                    // straight to the cap check.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id")) != -1) {
                        String cardType = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                        int cardId = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                        // The card name is localized before the comparison below, so the match
                        // against "STAMP POINT" uses the name in the current language.
                        String cardName = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settings.getLanguage());
                        // skip membership rewards (other than STAMP POINT) when the customer has no active card for them
                        if (cardType.equals("MEMBERSHIP") && !cardName.equals("STAMP POINT")) {
                            // This second provider query runs for every matching row, so a search
                            // that returns many such rows makes one extra query per row.
                            Uri.Builder cardBuilder = new Uri.Builder();
                            cardBuilder.scheme("content")
                                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                                    .appendPath("select_active_customer_card_by_card_id")
                                    .appendQueryParameter("card_id", String.valueOf(cardId));
                            Uri cardUri = cardBuilder.build();
                            Cursor cardCursor = context.getContentResolver().query(cardUri, null, null, null, null);
                            // A reward is skipped only when the lookup returns a cursor with no
                            // rows. A null cursor lets the reward through to the cap check.
                            if (cardCursor != null && cardCursor.getCount() == 0) {
                                cardCursor.close();
                                continue;
                            }
                            // The lookup cursor is closed on the path where the reward is kept as
                            // well.
                            if (cardCursor != null) {
                                cardCursor.close();
                            }
                        }
                    }

                    //check if reward is exipred(the reward is expired if the number of point that user redeem is grater or equal to reward limit)
                    int limit = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_num"));
                    int counter = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_counter"));
                    if ((limit > 0) && (counter >= limit)) {
                        continue;
                    }

                    //create card object
                    CardInfo card = new CardInfo();
                    // Only the card's id and name are set. Its images, type, period, status and
                    // render settings stay unset in search results.
                    card.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                    card.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settings.getLanguage());

                    //create reward object
                    RewardInfo rewardInfo = new RewardInfo();
                    rewardInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("rwd_id"));
                    rewardInfo.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_name")), settings.getLanguage());
                    rewardInfo.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_detail")), settings.getLanguage());
                    rewardInfo.tag = cursor.getString(cursor.getColumnIndexOrThrow("rwd_tag"));
                    rewardInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("rwd_status"));
                    // Only the thumbnail URL is built, and rwd_location is not read.
                    rewardInfo.thumbnailUrl = (settings.getRewardPath() + getRewardThumbnail(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settings.getLanguage()));
                    rewardInfo.card = card;

                    Campaign campaign = new Campaign();
                    campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    // The campaign name is stored raw, without resolveMapValue, and cmp_image also
                    // stays unprefixed.
                    campaign.name = cursor.getString(cursor.getColumnIndexOrThrow("cmp_name"));
                    campaign.detail = cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail"));
                    campaign.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("cmp_image"));
                    campaign.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_start"));
                    campaign.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_end"));
                    campaign.publishedDate = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_date"));
                    campaign.status = cursor.getString(cursor.getColumnIndexOrThrow("cmp_status"));
                    campaign.type = cursor.getString(cursor.getColumnIndexOrThrow("cmp_type"));
                    campaign.limitStamp = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                    campaign.scope = cursor.getString(cursor.getColumnIndexOrThrow("cmp_scope"));
                    campaign.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point"));
                    campaign.platform = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_platform"));
                    // Card tier and privilege access are not read here, so campaigns from search
                    // results carry neither.
                    campaign.pointDecimalDigits = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));

                    CampaignRewardInfo campaignReward = new CampaignRewardInfo();
                    campaignReward.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_id"));
                    campaignReward.renderWeight = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_render_weight"));
                    campaignReward.limit = limit;
                    campaignReward.counter = counter;
                    campaignReward.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_start"));
                    campaignReward.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_end"));
                    campaignReward.status = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_status"));
                    campaignReward.type = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_type"));
                    campaignReward.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_point"));
                    campaignReward.requireRewardIds = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    campaignReward.platform = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_platform"));
                    campaignReward.maxRedemption = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                    campaignReward.maxViews = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_views"));
                    campaignReward.gainPoints = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_gain_points"));
                    campaignReward.customerTarget = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_cus_target"));
                    campaignReward.reward = rewardInfo;
                    campaignReward.campaign = campaign;

                    Business business = new Business();
                    business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                    business.name = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), settings.getLanguage());
                    business.detail = resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), settings.getLanguage());
                    // The business images use businessRepository's helpers, as in the card and
                    // nearby readers.
                    business.logoUrl = (settings.getBusinessPath() + businessRepository.getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.backgroundUrl = (settings.getBusinessPath() + businessRepository.getBackgroundImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settings.getLanguage()));
                    business.country = cursor.getString(cursor.getColumnIndexOrThrow("bus_country"));
                    business.tags = businessRepository.parseTag(cursor.getString(cursor.getColumnIndexOrThrow("bus_tag")));
                    business.status = cursor.getString(cursor.getColumnIndexOrThrow("bus_status"));

                    Reward reward = new Reward();
                    reward.campaignReward = campaignReward;
                    reward.business = business;
                    // Every row that passes both the card check and the cap check is added.
                    rewards.add(reward);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null)
                cursor.close();

            // As in the other readers, closeDb runs only when every row was read without an
            // exception.
            schemaHelper.closeDb();
        } catch (Exception e) {
            // The search string is not logged, only the fixed message and the stack trace.
            Log.e(tag, "searchReward error", e);
        }
        return rewards;
    }
}

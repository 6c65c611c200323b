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
 * Reads locally cached rewards through the content provider and builds Reward objects that join a
 * card, reward, campaign, campaign-reward link and business. It also writes reward and
 * reward-branch rows received as JSON. Every reader swallows its exceptions and returns whatever
 * it had collected up to that point.
 */
public class RewardRepository extends JsonFieldReader {
    private static final String tag = "q";

    /**
     * Supplies the language code and the base paths that are prefixed to every image file name
     * resolved below.
     */
    SettingsStore    imageUrls;
    /**
     * Only its parseTag is used by the readers that call the inherited getLogoImage and
     * getBackgroundImage. The nearby, card and search readers also call its image getters.
     */
    BusinessRepository imageHelper;

    public RewardRepository(Context paramContext) {
        super(paramContext);
        imageUrls = new SettingsStore(paramContext);
        imageHelper = new BusinessRepository(paramContext);
    }

    /**
     * paramInt1 is the business id and paramInt2 is the campaign id. paramString is passed through
     * unchanged as the provider's cmpr_type filter. Campaign-reward rows whose redemption cap is
     * already reached are skipped. For RALLY campaigns, only rows with no prerequisite reward ids
     * are kept.
     */
    public List<Reward> getRewardsByBusinessAndCampaign(int paramInt1, int paramInt2, String paramString) {
        ArrayList localArrayList = new ArrayList();
        try {
            Cursor localCursor = null;

            android.net.Uri.Builder builder = new android.net.Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_reward_by_business_id_and_campaign_id")
                    .appendQueryParameter("business_id", String.valueOf(paramInt1))
                    .appendQueryParameter("campaign_id", String.valueOf(paramInt2))
                    .appendQueryParameter("cmpr_type", paramString);
            Uri uri = builder.build();
            // The query can return null. In that case the method returns an empty list without
            // touching the cursor.
            localCursor = context.getContentResolver().query(uri, null, null, null, null);

            if ((localCursor != null) && (localCursor.moveToFirst())) {
                do {
                    //check if reward is exipred(the reward is expired if the number of point that user redeem is grater or equal to reward limit)
                    int i = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_num"));
                    int j = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_counter"));
                    // A positive cmpr_num acts as a cap, and cmpr_num of zero or less means
                    // unlimited. For example, num 5 with counter 5 is skipped, num 5 with counter
                    // 4 is kept, and num 0 with counter 99 is kept.
                    if ((i > 0) && (j >= i)) {
                        continue;
                    }

                    //create card object
                    CardInfo localCard = new CardInfo();
                    localCard.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("crd_id"));
                    // Localized text columns go through resolveImageUrl with the current language,
                    // just like image names do. Raw columns such as cmp_detail in some readers are
                    // not translated.
                    localCard.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_name")), imageUrls.getLanguage());
                    // Here the card path is prefixed even when the resolved file name is empty, so
                    // a card with no image still gets the bare path. getRewardsByBusiness and
                    // getNearbyRewards keep such URLs empty instead.
                    localCard.logoUrl = imageUrls.getCardPath() + getCardLogo(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    localCard.iconUrl = imageUrls.getCardPath() + getCardIcon(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    localCard.backgroundUrl = (imageUrls.getCardPath() + getCardBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage()));
                    localCard.type = localCursor.getString(localCursor.getColumnIndexOrThrow("crd_type"));
                    localCard.period = localCursor.getLong(localCursor.getColumnIndexOrThrow("crd_period"));
                    localCard.status = localCursor.getString(localCursor.getColumnIndexOrThrow("crd_status"));

                    // crd_render is read three times and parsed separately for base colour, text
                    // colour and format. A malformed value affects each field on its own.
                    localCard.baseColor = getBaseColor(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));
                    localCard.textColor = getTextColor(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));
                    localCard.format = getFormat(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));

                    //create reward object
                    RewardInfo localReward = new RewardInfo();
                    localReward.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("rwd_id"));
                    localReward.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_name")), imageUrls.getLanguage());
                    localReward.detail = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_detail")), imageUrls.getLanguage());
                    localReward.tag = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_tag"));
                    localReward.status = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_status"));
                    localReward.thumbnailUrl = (imageUrls.getRewardPath() + getRewardThumbnail(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.smallBackgroundUrl = (imageUrls.getRewardPath() + getRewardSmallBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.backgroundUrl = (imageUrls.getRewardPath() + getRewardBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.location = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_location"));
                    localReward.card = localCard;

                    Campaign localCampaign = new Campaign();
                    localCampaign.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_id"));
                    localCampaign.cardId = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_crd_id"));
                    localCampaign.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_name")), imageUrls.getLanguage());
                    localCampaign.detail = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_detail"));
                    localCampaign.imageUrl = (imageUrls.getCampaignPath() + getCampaignLogo(localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_image")), imageUrls.getLanguage()));
                    localCampaign.publishedStart = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_start"));
                    localCampaign.publishedEnd = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_end"));
                    localCampaign.publishedDate = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_date"));
                    localCampaign.status = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_status"));
                    localCampaign.type = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_type"));
                    localCampaign.limitStamp = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                    localCampaign.scope = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_scope"));
                    localCampaign.point = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_point"));
                    localCampaign.platform = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_platform"));
                    localCampaign.cardTier = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_card_tier"));
                    localCampaign.cardPrivilegeAccess = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_card_privilege_access"));
                    // A null or non-JSON cmp_card_privilege_access gives an empty list.
                    localCampaign.cardPrivilegeAccessArray = getPrivilegeAccess(localCampaign.cardPrivilegeAccess);
                    localCampaign.pointDecimalDigits = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));

                    CampaignRewardInfo localCampaignReward = new CampaignRewardInfo();
                    localCampaignReward.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_id"));
                    localCampaignReward.renderWeight = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_render_weight"));
                    // These reuse the cap and counter that were already read for the skip test, so
                    // the stored values match the filter decision.
                    localCampaignReward.limit = i;
                    localCampaignReward.counter = j;
                    localCampaignReward.publishedStart = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_published_start"));
                    localCampaignReward.publishedEnd = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_published_end"));
                    localCampaignReward.status = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_status"));
                    localCampaignReward.type = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_type"));
                    localCampaignReward.point = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_point"));
                    localCampaignReward.requireRewardIds = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    localCampaignReward.platform = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_platform"));
                    localCampaignReward.maxRedemption = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                    localCampaignReward.maxViews = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_max_views"));
                    localCampaignReward.gainPoints = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_gain_points"));
                    localCampaignReward.customerTarget = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_cus_target"));
                    localCampaignReward.reward = localReward;
                    localCampaignReward.campaign = localCampaign;

                    Business localBusiness = new Business();
                    localBusiness.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("bus_id"));
                    localBusiness.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_name")), imageUrls.getLanguage());
                    localBusiness.detail = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_detail")), imageUrls.getLanguage());
                    localBusiness.logoUrl = (imageUrls.getBusinessPath() + getLogoImage(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.backgroundUrl = (imageUrls.getBusinessPath() + getBackgroundImage(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.country = localCursor.getString(localCursor.getColumnIndexOrThrow("bus_country"));
                    localBusiness.tags = imageHelper.parseTag(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_tag")));
                    localBusiness.status = localCursor.getString(localCursor.getColumnIndexOrThrow("bus_status"));

                    Reward localCampaignDTO = new Reward();
                    localCampaignDTO.campaignReward = localCampaignReward;
                    localCampaignDTO.business = localBusiness;
                    // A null cmp_type throws here and ends the loop through the catch. The check
                    // ignores case, so "rally" also matches.
                    if (localCampaign.type.equalsIgnoreCase("RALLY")) {
                        // cmpr_require_rwd_ids must hold a JSON array for RALLY campaigns. An
                        // empty array "[]" marks the entry reward of a rally, and only those rows
                        // are listed here.
                        JSONArray arrRewards = new JSONArray(localCampaignReward.requireRewardIds);
                        if (arrRewards.length() == 0) {
                            localArrayList.add(localCampaignDTO);
                        }
                    } else {
                        localArrayList.add(localCampaignDTO);
                    }
                }
                while (localCursor.moveToNext());
            }

            // The cursor is closed only on the success path. Any exception above skips both this
            // close and closeDatabase.
            if (localCursor != null)
                localCursor.close();
            // Releases the database that the provider opened for this query. Skipping this on
            // error leaves the database in whatever open state the manager tracks.
            store.closeDb();
        } catch (Exception localException) {
            // Errors are logged and not rethrown, so callers cannot tell a failure from an empty
            // result.
            Log.e(tag, "getAllRewardByBusinessAndCampaignID error", localException);
        }
        return localArrayList;
    }

    /**
     * Lists all rewards of a business. The provider is given platform_version 10. Rows whose cap
     * is reached are dropped, and rally rows are not filtered here.
     */
    public List<Reward> getRewardsByBusiness(int paramInt) {
        ArrayList localArrayList = new ArrayList();
        try {
            Cursor localCursor = null;

            android.net.Uri.Builder builder = new android.net.Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_reward_by_business_id")
                    .appendQueryParameter("business_id", String.valueOf(paramInt))
                    .appendQueryParameter("platform_version", String.valueOf(10));
            Uri uri = builder.build();
            localCursor = context.getContentResolver().query(uri, null, null, null, null);

            if ((localCursor != null) && (localCursor.moveToFirst())) {
                do {
                    //check if reward is exipred(the reward is expired if the number of point that user redeem is grater or equal to reward limit)
                    int i = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_num"));
                    int j = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_counter"));
                    if ((i > 0) && (j >= i)) {
                        continue;
                    }

                    //create card object
                    CardInfo localCard = new CardInfo();
                    localCard.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("crd_id"));
                    localCard.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_name")), imageUrls.getLanguage());

                    String card_logo = getCardLogo(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    String card_icon = getCardIcon(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    String card_background = getCardBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    // An empty resolved file name gives an empty URL instead of the bare card
                    // directory, so image loaders can treat "" as "no image".
                    if ("".equals(card_logo)) {
                        localCard.logoUrl = "";
                    } else {
                        localCard.logoUrl = imageUrls.getCardPath() + card_logo;
                    }
                    if ("".equals(card_icon)) {
                        localCard.iconUrl = "";
                    } else {
                        localCard.iconUrl = imageUrls.getCardPath() + card_icon;
                    }
                    if ("".equals(card_background)) {
                        localCard.backgroundUrl = "";
                    } else {
                        localCard.backgroundUrl = (imageUrls.getCardPath() + card_background);
                    }
                    localCard.type = localCursor.getString(localCursor.getColumnIndexOrThrow("crd_type"));
                    localCard.period = localCursor.getLong(localCursor.getColumnIndexOrThrow("crd_period"));
                    localCard.status = localCursor.getString(localCursor.getColumnIndexOrThrow("crd_status"));

                    localCard.baseColor = getBaseColor(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));
                    localCard.textColor = getTextColor(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));
                    localCard.format = getFormat(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));

                    //create reward object
                    RewardInfo localReward = new RewardInfo();
                    localReward.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("rwd_id"));
                    localReward.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_name")), imageUrls.getLanguage());
                    localReward.detail = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_detail")), imageUrls.getLanguage());
                    localReward.tag = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_tag"));
                    localReward.status = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_status"));
                    localReward.thumbnailUrl = (imageUrls.getRewardPath() + getRewardThumbnail(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.smallBackgroundUrl = (imageUrls.getRewardPath() + getRewardSmallBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.backgroundUrl = (imageUrls.getRewardPath() + getRewardBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.location = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_location"));
                    localReward.card = localCard;

                    Campaign localCampaign = new Campaign();
                    localCampaign.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_id"));
                    localCampaign.cardId = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_crd_id"));
                    localCampaign.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_name")), imageUrls.getLanguage());
                    localCampaign.detail = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_detail"));
                    localCampaign.imageUrl = (imageUrls.getCampaignPath() + getCampaignLogo(localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_image")), imageUrls.getLanguage()));
                    localCampaign.publishedStart = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_start"));
                    localCampaign.publishedEnd = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_end"));
                    localCampaign.publishedDate = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_date"));
                    localCampaign.status = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_status"));
                    localCampaign.type = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_type"));
                    localCampaign.limitStamp = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                    localCampaign.scope = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_scope"));
                    localCampaign.point = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_point"));
                    localCampaign.platform = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_platform"));
                    localCampaign.cardTier = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_card_tier"));
                    localCampaign.cardPrivilegeAccess = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_card_privilege_access"));
                    localCampaign.cardPrivilegeAccessArray = getPrivilegeAccess(localCampaign.cardPrivilegeAccess);
                    localCampaign.pointDecimalDigits = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));

                    CampaignRewardInfo localCampaignReward = new CampaignRewardInfo();
                    localCampaignReward.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_id"));
                    localCampaignReward.renderWeight = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_render_weight"));
                    localCampaignReward.limit = i;
                    localCampaignReward.counter = j;
                    localCampaignReward.publishedStart = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_published_start"));
                    localCampaignReward.publishedEnd = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_published_end"));
                    localCampaignReward.status = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_status"));
                    localCampaignReward.type = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_type"));
                    localCampaignReward.point = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_point"));
                    localCampaignReward.requireRewardIds = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    localCampaignReward.platform = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_platform"));
                    localCampaignReward.maxRedemption = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                    localCampaignReward.maxViews = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_max_views"));
                    localCampaignReward.gainPoints = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_gain_points"));
                    localCampaignReward.customerTarget = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_cus_target"));
                    localCampaignReward.reward = localReward;
                    localCampaignReward.campaign = localCampaign;

                    Business localBusiness = new Business();
                    localBusiness.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("bus_id"));
                    localBusiness.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_name")), imageUrls.getLanguage());
                    localBusiness.detail = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_detail")), imageUrls.getLanguage());
                    localBusiness.logoUrl = (imageUrls.getBusinessPath() + getLogoImage(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.backgroundUrl = (imageUrls.getBusinessPath() + getBackgroundImage(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.country = localCursor.getString(localCursor.getColumnIndexOrThrow("bus_country"));
                    localBusiness.tags = imageHelper.parseTag(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_tag")));
                    localBusiness.status = localCursor.getString(localCursor.getColumnIndexOrThrow("bus_status"));

                    Reward localCampaignDTO = new Reward();
                    localCampaignDTO.campaignReward = localCampaignReward;
                    localCampaignDTO.business = localBusiness;
                    // Unlike getRewardsByBusinessAndCampaign, RALLY rewards with prerequisites are
                    // included here.
                    localArrayList.add(localCampaignDTO);
                }
                while (localCursor.moveToNext());
            }

            if (localCursor != null)
                localCursor.close();

            store.closeDb();
        } catch (Exception localException) {
            // The log label does not match the method name. Search for "getAllReward" when tracing
            // this method's errors, keeping in mind that two other readers use the same label.
            Log.e(tag, "getAllReward error", localException);
        }
        return localArrayList;
    }

    /**
     * paramInt1 is the card id and paramInt2 is the page offset given to the provider. No cap
     * filter is applied here, so rewards that have reached their limit are returned too.
     */
    public List<Reward> getRewardsByCardId(int paramInt1, int paramInt2) {
        ArrayList localArrayList = new ArrayList();
        try {
            Cursor localCursor = null;

            android.net.Uri.Builder builder = new android.net.Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_reward_by_card_id")
                    .appendQueryParameter("card_id", String.valueOf(paramInt1))
                    .appendQueryParameter("offset", String.valueOf(paramInt2));
            Uri uri = builder.build();
            localCursor = context.getContentResolver().query(uri, null, null, null, null);

            if ((localCursor != null) && (localCursor.moveToFirst())) {
                do {
                    //create card object
                    CardInfo localCard = new CardInfo();
                    localCard.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("crd_id"));
                    localCard.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_name")), imageUrls.getLanguage());

                    localCard.logoUrl = imageUrls.getCardPath() + getCardLogo(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    localCard.iconUrl = imageUrls.getCardPath() + getCardIcon(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    localCard.backgroundUrl = (imageUrls.getCardPath() + getCardBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage()));
                    localCard.type = localCursor.getString(localCursor.getColumnIndexOrThrow("crd_type"));
                    localCard.period = localCursor.getLong(localCursor.getColumnIndexOrThrow("crd_period"));
                    localCard.status = localCursor.getString(localCursor.getColumnIndexOrThrow("crd_status"));

                    localCard.baseColor = getBaseColor(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));
                    localCard.textColor = getTextColor(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));
                    localCard.format = getFormat(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));

                    //create reward object
                    RewardInfo localReward = new RewardInfo();
                    localReward.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("rwd_id"));
                    localReward.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_name")), imageUrls.getLanguage());
                    localReward.detail = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_detail")), imageUrls.getLanguage());
                    localReward.tag = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_tag"));
                    localReward.status = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_status"));
                    localReward.thumbnailUrl = (imageUrls.getRewardPath() + getRewardThumbnail(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.smallBackgroundUrl = (imageUrls.getRewardPath() + getRewardSmallBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.backgroundUrl = (imageUrls.getRewardPath() + getRewardBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.location = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_location"));
                    localReward.card = localCard;

                    Campaign localCampaign = new Campaign();
                    localCampaign.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_id"));
                    localCampaign.cardId = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_crd_id"));
                    localCampaign.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_name")), imageUrls.getLanguage());
                    localCampaign.detail = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_detail"));
                    // cmp_image is stored raw, without the campaign path and without language
                    // resolution, unlike the business-and-campaign and business readers.
                    localCampaign.imageUrl = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_image"));
                    localCampaign.publishedStart = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_start"));
                    localCampaign.publishedEnd = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_end"));
                    localCampaign.publishedDate = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_date"));
                    localCampaign.status = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_status"));
                    localCampaign.type = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_type"));
                    localCampaign.limitStamp = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                    localCampaign.scope = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_scope"));
                    localCampaign.point = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_point"));
                    localCampaign.platform = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_platform"));
                    localCampaign.cardTier = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_card_tier"));
                    localCampaign.cardPrivilegeAccess = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_card_privilege_access"));
                    localCampaign.cardPrivilegeAccessArray = getPrivilegeAccess(localCampaign.cardPrivilegeAccess);
                    localCampaign.pointDecimalDigits = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));
                    CampaignRewardInfo localCampaignReward = new CampaignRewardInfo();
                    localCampaignReward.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_id"));
                    localCampaignReward.renderWeight = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_render_weight"));
                    // The cap and counter are copied as they are. Callers must check limit against
                    // counter themselves if they want to hide exhausted rewards.
                    localCampaignReward.limit = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_num"));
                    localCampaignReward.counter = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_counter"));
                    localCampaignReward.publishedStart = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_published_start"));
                    localCampaignReward.publishedEnd = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_published_end"));
                    localCampaignReward.status = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_status"));
                    localCampaignReward.type = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_type"));
                    localCampaignReward.point = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_point"));
                    localCampaignReward.requireRewardIds = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    localCampaignReward.platform = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_platform"));
                    localCampaignReward.maxRedemption = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                    localCampaignReward.maxViews = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_max_views"));
                    localCampaignReward.gainPoints = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_gain_points"));
                    localCampaignReward.customerTarget = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_cus_target"));
                    localCampaignReward.reward = localReward;
                    localCampaignReward.campaign = localCampaign;

                    // The branch columns come from the join for this card. Only one branch per row
                    // is attached, so a reward with several branches appears once per branch if
                    // the provider returns one row for each.
                    Branch localBranch = new Branch();
                    localBranch.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("brn_id"));
                    localBranch.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("brn_name")), imageUrls.getLanguage());
                    localBranch.status = localCursor.getString(localCursor.getColumnIndexOrThrow("brn_status"));
                    localBranch.latitude = localCursor.getDouble(localCursor.getColumnIndexOrThrow("brn_lat"));
                    localBranch.longitude = localCursor.getDouble(localCursor.getColumnIndexOrThrow("brn_lng"));

                    Business localBusiness = new Business();
                    localBusiness.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("bus_id"));
                    localBusiness.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_name")), imageUrls.getLanguage());
                    localBusiness.detail = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_detail")), imageUrls.getLanguage());
                    localBusiness.logoUrl = (imageUrls.getBusinessPath() + imageHelper.getLogoImage(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.backgroundUrl = (imageUrls.getBusinessPath() + imageHelper.getBackgroundImage(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.country = localCursor.getString(localCursor.getColumnIndexOrThrow("bus_country"));
                    localBusiness.tags = imageHelper.parseTag(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_tag")));
                    localBusiness.status = localCursor.getString(localCursor.getColumnIndexOrThrow("bus_status"));
                    localBusiness.branch = localBranch;

                    // The customer object is filled from the same row but is never attached to the
                    // result. Its columns still have to exist, because getColumnIndexOrThrow fails
                    // on a missing one.
                    Customer localCustomer = new Customer();
                    localCustomer.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("cus_id"));
                    localCustomer.cardId = localCursor.getInt(localCursor.getColumnIndexOrThrow("cus_crd_id"));
                    localCustomer.username = localCursor.getString(localCursor.getColumnIndexOrThrow("cus_username"));
                    localCustomer.firstName = localCursor.getString(localCursor.getColumnIndexOrThrow("cus_firstname"));
                    localCustomer.lastName = localCursor.getString(localCursor.getColumnIndexOrThrow("cus_lastname"));
                    localCustomer.birthday = localCursor.getString(localCursor.getColumnIndexOrThrow("cus_birthday"));
                    localCustomer.telephone = localCursor.getString(localCursor.getColumnIndexOrThrow("cus_telephone"));
                    localCustomer.age = localCursor.getInt(localCursor.getColumnIndexOrThrow("cus_age"));
                    localCustomer.gender = localCursor.getString(localCursor.getColumnIndexOrThrow("cus_gender"));
                    localCustomer.expiredDate = localCursor.getInt(localCursor.getColumnIndexOrThrow("cus_expired_date"));
                    localCustomer.token = localCursor.getString(localCursor.getColumnIndexOrThrow("cus_token"));
                    localCustomer.tokenExpiredDate = localCursor.getInt(localCursor.getColumnIndexOrThrow("cus_token_expired_date"));
                    localCustomer.refreshToken = localCursor.getString(localCursor.getColumnIndexOrThrow("cus_refresh_token"));
                    localCustomer.refreshTokenExpiredDate = localCursor.getLong(localCursor.getColumnIndexOrThrow("cus_rtoken_expired_date"));
                    localCustomer.status = localCursor.getString(localCursor.getColumnIndexOrThrow("cus_status"));
                    localCustomer.points = localCursor.getInt(localCursor.getColumnIndexOrThrow("cus_points"));
                    localCustomer.type = localCursor.getString(localCursor.getColumnIndexOrThrow("cus_type"));


                    Reward localCampaignDTO = new Reward();
                    localCampaignDTO.campaignReward = localCampaignReward;
                    localCampaignDTO.business = localBusiness;
                    localArrayList.add(localCampaignDTO);
                }
                while (localCursor.moveToNext());
            }

            if (localCursor != null)
                localCursor.close();

            store.closeDb();
        } catch (Exception localException) {
            Log.e(tag, "getAllReward error", localException);
        }
        return localArrayList;
    }

    /**
     * paramInt is the page offset. Ordering and distance logic live in the provider's
     * select_nearby_reward. Like the card reader, this applies no cap filter.
     */
    public List<Reward> getNearbyRewards(int paramInt) {
        ArrayList localArrayList = new ArrayList();
        try {
            Cursor localCursor = null;

            android.net.Uri.Builder builder = new android.net.Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_nearby_reward")
                    .appendQueryParameter("offset", String.valueOf(paramInt))
                    .appendQueryParameter("platform_version", String.valueOf(10));
            Uri uri = builder.build();
            localCursor = context.getContentResolver().query(uri, null, null, null, null);

            if ((localCursor != null) && (localCursor.moveToFirst())) {
                do {

                    //create card object
                    CardInfo localCard = new CardInfo();
                    localCard.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("crd_id"));
                    localCard.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_name")), imageUrls.getLanguage());
                    String card_logo = getCardLogo(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    String card_icon = getCardIcon(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    String card_background = getCardBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    if ("".equals(card_logo)) {
                        localCard.logoUrl = "";
                    } else {
                        localCard.logoUrl = imageUrls.getCardPath() + card_logo;
                    }
                    if ("".equals(card_icon)) {
                        localCard.iconUrl = "";
                    } else {
                        localCard.iconUrl = imageUrls.getCardPath() + card_icon;
                    }
                    if ("".equals(card_background)) {
                        localCard.backgroundUrl = "";
                    } else {
                        localCard.backgroundUrl = (imageUrls.getCardPath() + card_background);
                    }
                    localCard.type = localCursor.getString(localCursor.getColumnIndexOrThrow("crd_type"));
                    localCard.period = localCursor.getLong(localCursor.getColumnIndexOrThrow("crd_period"));
                    localCard.status = localCursor.getString(localCursor.getColumnIndexOrThrow("crd_status"));

                    localCard.baseColor = getBaseColor(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));
                    localCard.textColor = getTextColor(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));
                    localCard.format = getFormat(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_render")));

                    //create reward object
                    RewardInfo localReward = new RewardInfo();
                    localReward.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("rwd_id"));
                    localReward.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_name")), imageUrls.getLanguage());
                    localReward.detail = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_detail")), imageUrls.getLanguage());
                    localReward.tag = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_tag"));
                    localReward.status = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_status"));
                    localReward.thumbnailUrl = (imageUrls.getRewardPath() + getRewardThumbnail(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.smallBackgroundUrl = (imageUrls.getRewardPath() + getRewardSmallBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.backgroundUrl = (imageUrls.getRewardPath() + getRewardBackground(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    // rwd_location is not read here, so nearby rewards carry no location string.
                    localReward.card = localCard;

                    Campaign localCampaign = new Campaign();
                    localCampaign.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_id"));
                    localCampaign.cardId = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_crd_id"));
                    localCampaign.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_name")), imageUrls.getLanguage());
                    localCampaign.detail = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_detail"));
                    localCampaign.imageUrl = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_image"));
                    localCampaign.publishedStart = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_start"));
                    localCampaign.publishedEnd = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_end"));
                    localCampaign.publishedDate = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_date"));
                    localCampaign.status = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_status"));
                    localCampaign.type = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_type"));
                    localCampaign.limitStamp = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                    localCampaign.scope = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_scope"));
                    localCampaign.point = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_point"));
                    localCampaign.platform = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_platform"));
                    localCampaign.cardTier = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_card_tier"));
                    localCampaign.cardPrivilegeAccess = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_card_privilege_access"));
                    localCampaign.cardPrivilegeAccessArray = getPrivilegeAccess(localCampaign.cardPrivilegeAccess);
                    localCampaign.pointDecimalDigits = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));
                    CampaignRewardInfo localCampaignReward = new CampaignRewardInfo();
                    localCampaignReward.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_id"));
                    localCampaignReward.renderWeight = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_render_weight"));
                    localCampaignReward.limit = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_num"));
                    localCampaignReward.counter = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_counter"));
                    localCampaignReward.publishedStart = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_published_start"));
                    localCampaignReward.publishedEnd = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_published_end"));
                    localCampaignReward.status = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_status"));
                    localCampaignReward.type = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_type"));
                    localCampaignReward.point = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_point"));
                    localCampaignReward.requireRewardIds = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    localCampaignReward.platform = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_platform"));
                    localCampaignReward.maxRedemption = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                    localCampaignReward.maxViews = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_max_views"));
                    localCampaignReward.gainPoints = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_gain_points"));
                    localCampaignReward.customerTarget = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_cus_target"));
                    localCampaignReward.reward = localReward;
                    localCampaignReward.campaign = localCampaign;

                    Business localBusiness = new Business();
                    localBusiness.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("bus_id"));
                    localBusiness.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_name")), imageUrls.getLanguage());
                    localBusiness.detail = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_detail")), imageUrls.getLanguage());
                    localBusiness.logoUrl = (imageUrls.getBusinessPath() + imageHelper.getLogoImage(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.backgroundUrl = (imageUrls.getBusinessPath() + imageHelper.getBackgroundImage(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.country = localCursor.getString(localCursor.getColumnIndexOrThrow("bus_country"));
                    localBusiness.tags = imageHelper.parseTag(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_tag")));
                    localBusiness.status = localCursor.getString(localCursor.getColumnIndexOrThrow("bus_status"));

                    Reward localCampaignDTO = new Reward();
                    localCampaignDTO.campaignReward = localCampaignReward;
                    localCampaignDTO.business = localBusiness;
                    localArrayList.add(localCampaignDTO);
                }
                while (localCursor.moveToNext());
            }

            if (localCursor != null)
                localCursor.close();

            store.closeDb();
        } catch (Exception localException) {
            Log.e(tag, "getAllReward error", localException);
        }
        return localArrayList;
    }

    /**
     * paramInt is the campaign id. With paramBoolean true, the method keeps rows whose
     * cmpr_gain_points text is "null". With false, it keeps the rows that have a value. Rows whose
     * cap is reached are skipped first.
     */
    public List<Reward> getRallyRewardsByCampaign(int paramInt, boolean paramBoolean) {
        ArrayList localArrayList = new ArrayList();

        try {
            Cursor localCursor2 = null;
            android.net.Uri.Builder builder = new android.net.Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_reward_rally_by_campaign_id")
                    .appendQueryParameter("campaign_id", String.valueOf(paramInt));
            Uri uri = builder.build();
            localCursor2 = context.getContentResolver().query(uri, null, null, null, null);

            if ((localCursor2 != null) && (localCursor2.moveToFirst())) {
                do {
                    int i = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmpr_num"));
                    int j = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmpr_counter"));
                    if ((i > 0) && (j >= i)) {
                        continue;
                    }

                    CardInfo localCard = new CardInfo();
                    localCard.id = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("crd_id"));
                    localCard.name = resolveImageUrl(localCursor2.getString(localCursor2.getColumnIndexOrThrow("crd_name")), imageUrls.getLanguage());
                    localCard.logoUrl = imageUrls.getCardPath() + getCardLogo(localCursor2.getString(localCursor2.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    localCard.iconUrl = imageUrls.getCardPath() + getCardIcon(localCursor2.getString(localCursor2.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage());
                    localCard.backgroundUrl = (imageUrls.getCardPath() + getCardBackground(localCursor2.getString(localCursor2.getColumnIndexOrThrow("crd_image")), imageUrls.getLanguage()));
                    localCard.type = localCursor2.getString(localCursor2.getColumnIndexOrThrow("crd_type"));
                    localCard.period = localCursor2.getLong(localCursor2.getColumnIndexOrThrow("crd_period"));
                    localCard.status = localCursor2.getString(localCursor2.getColumnIndexOrThrow("crd_status"));

                    localCard.baseColor = getBaseColor(localCursor2.getString(localCursor2.getColumnIndexOrThrow("crd_render")));
                    localCard.textColor = getTextColor(localCursor2.getString(localCursor2.getColumnIndexOrThrow("crd_render")));
                    localCard.format = getFormat(localCursor2.getString(localCursor2.getColumnIndexOrThrow("crd_render")));

                    RewardInfo localReward = new RewardInfo();
                    localReward.id = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("rwd_id"));
                    localReward.name = resolveImageUrl(localCursor2.getString(localCursor2.getColumnIndexOrThrow("rwd_name")), imageUrls.getLanguage());
                    localReward.detail = resolveImageUrl(localCursor2.getString(localCursor2.getColumnIndexOrThrow("rwd_detail")), imageUrls.getLanguage());
                    localReward.tag = localCursor2.getString(localCursor2.getColumnIndexOrThrow("rwd_tag"));
                    localReward.status = localCursor2.getString(localCursor2.getColumnIndexOrThrow("rwd_status"));
                    localReward.thumbnailUrl = (imageUrls.getRewardPath() + getRewardThumbnail(localCursor2.getString(localCursor2.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.smallBackgroundUrl = (imageUrls.getRewardPath() + getRewardSmallBackground(localCursor2.getString(localCursor2.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.backgroundUrl = (imageUrls.getRewardPath() + getRewardBackground(localCursor2.getString(localCursor2.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.location = localCursor2.getString(localCursor2.getColumnIndexOrThrow("rwd_location"));
                    localReward.card = localCard;

                    Campaign localCampaign = new Campaign();
                    localCampaign.id = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmp_id"));
                    localCampaign.cardId = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmp_crd_id"));
                    // The campaign name is stored raw, without resolveImageUrl, unlike the other
                    // readers.
                    localCampaign.name = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmp_name"));
                    localCampaign.detail = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmp_detail"));
                    localCampaign.imageUrl = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmp_image"));
                    localCampaign.publishedStart = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmp_published_start"));
                    localCampaign.publishedEnd = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmp_published_end"));
                    localCampaign.publishedDate = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmp_published_date"));
                    localCampaign.status = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmp_status"));
                    localCampaign.type = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmp_type"));
                    localCampaign.limitStamp = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmp_limit_stamp"));
                    localCampaign.scope = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmp_scope"));
                    localCampaign.point = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmp_point"));
                    localCampaign.platform = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmp_platform"));
                    localCampaign.cardTier = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmp_card_tier"));
                    localCampaign.cardPrivilegeAccess = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmp_card_privilege_access"));
                    localCampaign.cardPrivilegeAccessArray = getPrivilegeAccess(localCampaign.cardPrivilegeAccess);
                    localCampaign.pointDecimalDigits = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmp_point_decimal_digits"));

                    CampaignRewardInfo localCampaignReward = new CampaignRewardInfo();
                    localCampaignReward.id = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmpr_id"));
                    localCampaignReward.renderWeight = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmpr_render_weight"));
                    localCampaignReward.limit = i;
                    localCampaignReward.counter = j;
                    localCampaignReward.publishedStart = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmpr_published_start"));
                    localCampaignReward.publishedEnd = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmpr_published_end"));
                    localCampaignReward.status = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmpr_status"));
                    localCampaignReward.type = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmpr_type"));
                    localCampaignReward.point = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmpr_point"));
                    localCampaignReward.requireRewardIds = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    localCampaignReward.platform = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmpr_platform"));
                    localCampaignReward.maxRedemption = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmpr_max_redemption"));
                    localCampaignReward.maxViews = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmpr_max_views"));
                    // getInt on a null column or on non-numeric text gives 0, so gainPoints alone
                    // cannot tell "null" apart from zero. The string check below is what separates
                    // them.
                    localCampaignReward.gainPoints = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("cmpr_gain_points"));
                    localCampaignReward.customerTarget = localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmpr_cus_target"));
                    localCampaignReward.reward = localReward;
                    localCampaignReward.campaign = localCampaign;

                    Business localBusiness = new Business();
                    localBusiness.id = localCursor2.getInt(localCursor2.getColumnIndexOrThrow("bus_id"));
                    localBusiness.name = resolveImageUrl(localCursor2.getString(localCursor2.getColumnIndexOrThrow("bus_name")), imageUrls.getLanguage());
                    localBusiness.detail = resolveImageUrl(localCursor2.getString(localCursor2.getColumnIndexOrThrow("bus_detail")), imageUrls.getLanguage());
                    localBusiness.logoUrl = (imageUrls.getBusinessPath() + getLogoImage(localCursor2.getString(localCursor2.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.backgroundUrl = (imageUrls.getBusinessPath() + getBackgroundImage(localCursor2.getString(localCursor2.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.country = localCursor2.getString(localCursor2.getColumnIndexOrThrow("bus_country"));
                    localBusiness.tags = imageHelper.parseTag(localCursor2.getString(localCursor2.getColumnIndexOrThrow("bus_tag")));
                    localBusiness.status = localCursor2.getString(localCursor2.getColumnIndexOrThrow("bus_status"));

                    Reward localCampaignDTO = new Reward();
                    localCampaignDTO.campaignReward = localCampaignReward;
                    localCampaignDTO.business = localBusiness;
                    if (paramBoolean) {
                        // This compares the literal text "null", ignoring case, and not SQL NULL.
                        // A real SQL NULL makes getString return null, and this call then throws,
                        // which ends the loop.
                        if (localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmpr_gain_points")).equalsIgnoreCase("null"))
                            localArrayList.add(localCampaignDTO);
                    } else {
                        if (!localCursor2.getString(localCursor2.getColumnIndexOrThrow("cmpr_gain_points")).equalsIgnoreCase("null")) {
                            localArrayList.add(localCampaignDTO);
                        }
                    }
                }
                while (localCursor2.moveToNext());
            }

            if (localCursor2 != null)
                localCursor2.close();

            store.closeDb();
        } catch (Exception localException) {
            Log.e(tag, "getAllRewardRallyByCampaignID error", localException);
        }
        return localArrayList;
    }

    /**
     * Splits incoming rewards by status. INACTIVE rows carry only id and status and go to the
     * status URI. All other rows go in full to the reward URI. The return value is the sum of both
     * bulkInsert counts.
     */
    public int insertRewards(JSONArray arrResult) {
        int insertCount = 0;
        try {
            List<ContentValues> listInactive = new ArrayList<>();
            List<ContentValues> listAdd = new ArrayList<>();
            for (int i = 0; i < arrResult.length(); i++) {
                JSONObject jbs = arrResult.getJSONObject(i);
                ContentValues values = new ContentValues();
                // Status matching is exact and case-sensitive, so "inactive" is treated as an
                // active reward and inserted in full.
                if ("INACTIVE".equals(jbs.getString("rwd_status"))) {
                    values.put("rwd_id", Integer.valueOf(jbs.getInt("rwd_id")));
                    values.put("rwd_status", jbs.getString("rwd_status"));
                    listInactive.add(values);
                } else {
                    values.put("rwd_id", Integer.valueOf(jbs.getInt("rwd_id")));
                    values.put("rwd_bus_id", Integer.valueOf(jbs.getInt("rwd_bus_id")));
                    values.put("rwd_name", jbs.getString("rwd_name"));
                    values.put("rwd_detail", jbs.getString("rwd_detail"));
                    values.put("rwd_tag", jbs.getString("rwd_tag"));
                    values.put("rwd_status", jbs.getString("rwd_status"));
                    values.put("rwd_image", jbs.getString("rwd_image"));
                    if (!jbs.has("rwd_location")) {
                        // This only logs the problem. The reward is still stored, with an empty
                        // location, and insertRewardBranches links no branch to it.
                        Log.e("Reward Manager", "no rwd location with id : " + jbs.getInt("rwd_id"));
                    }
                    // rwd_location is stored as the raw JSON text. insertRewardBranches parses the
                    // same field into branch links.
                    values.put("rwd_location", jbs.optString("rwd_location"));
                    listAdd.add(values);
                }
            }
            // Active rows are inserted before inactive ones. If one batch list contains an id
            // twice, whatever is passed last for that id is what the provider sees.
            if (listAdd.size() > 0) {
                insertCount = 0 + context.getContentResolver().
                        bulkInsert(STContentProvider.insertRewardUri, listAdd.toArray(new ContentValues[listAdd.size()]));
            }
            if (listInactive.size() > 0) {
                // If the first bulkInsert succeeded and this one throws, the catch returns the
                // count that was already added. Those rows stay written.
                insertCount += context.getContentResolver().
                        bulkInsert(STContentProvider.insertRewardInactiveUri, listInactive.toArray(new ContentValues[listInactive.size()]));
            }
            return insertCount;
        } catch (Exception localException) {
            Log.e(tag, "insertReward", localException);
        }
        return insertCount;
    }

    /**
     * Writes one (rwd_id, brn_id) row into reward_branch for every branch in each reward's
     * rwd_location array, all inside one transaction. "insert or replace" makes repeated pairs
     * overwrite instead of fail.
     */
    public int insertRewardBranches(JSONArray paramArrayOfJSONObject) {
        int i = 0;
        SQLiteDatabase localObject = store.writableDatabase();
        // With these constants the format gives "insert or replace into reward_branch
        // (rwd_id,brn_id) values (?,?);".
        String str = String.format("insert or replace into %s (%s) values (%s);", new Object[]{"reward_branch", "rwd_id,brn_id", "?,?"});
        try {
            // Everything uses one transaction. Any exception skips setTransactionSuccessful, so
            // endTransaction rolls back every row, including those from earlier rewards, and 0 is
            // returned.
            localObject.beginTransaction();
            SQLiteStatement localSQLiteStatement = localObject.compileStatement(str);
            for (int k = 0; k < paramArrayOfJSONObject.length(); k++) {
                JSONObject localJSONObject1 = paramArrayOfJSONObject.getJSONObject(k);
                if (localJSONObject1.has("rwd_location")) {
                    // rwd_location must be a string that contains a JSON array of objects, each
                    // with brn_id. A plain array value works only if getString turns it into valid
                    // JSON text.
                    JSONArray localJSONArray = new JSONArray(localJSONObject1.getString("rwd_location"));
                    for (int m = 0; m < localJSONArray.length(); m++) {
                        JSONObject localJSONObject2 = localJSONArray.getJSONObject(m);
                        // The single compiled statement is reused for every pair. Bindings are
                        // cleared so that nothing from the previous pair can carry over.
                        localSQLiteStatement.clearBindings();
                        localSQLiteStatement.bindString(1, String.valueOf(localJSONObject1.getInt("rwd_id")));
                        localSQLiteStatement.bindString(2, String.valueOf(localJSONObject2.getInt("brn_id")));
                        // executeInsert returns the new row id, or -1 on failure, so this adds up
                        // row ids and does not count rows. For example, inserting rows with ids 7
                        // and 8 gives 15. The value only means "rows were written" when it is
                        // non-zero.
                        i += (int) localSQLiteStatement.executeInsert();
                    }
                }
            }
            localObject.setTransactionSuccessful();
        } catch (Exception localException) {
            i = 0;
            Log.e(tag, "insertRewardBranch", localException);
        } finally {
            // This runs even when getDatabase succeeded but compileStatement failed. The statement
            // itself is never closed here.
            localObject.endTransaction();
        }
        // The database is not closed here, unlike in the readers that call closeDatabase.
        return i;
    }

    /**
     * Full-text style lookup through the provider's select_search_reward with platform_version 10.
     * Membership rewards need an active customer card, and capped rewards are skipped. The result
     * holds only a slim card and reward with no images or colours.
     */
    public List<Reward> searchRewards(String paramString) {
        ArrayList localArrayList = new ArrayList();
        try {
            Cursor localCursor = null;

            android.net.Uri.Builder builder = new android.net.Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_search_reward")
                    .appendQueryParameter("search_str", paramString)
                    .appendQueryParameter("platform_version", String.valueOf(10));
            Uri uri = builder.build();
            localCursor = context.getContentResolver().query(uri, null, null, null, null);

            if ((localCursor != null) && (localCursor.moveToFirst())) {

                do {
                    // -1 in cmp_crd_id marks a campaign without a card, which bypasses the
                    // membership check.
                    if (localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_crd_id")) != -1) {
                        String str = localCursor.getString(localCursor.getColumnIndexOrThrow("crd_type"));
                        int crd_id = localCursor.getInt(localCursor.getColumnIndexOrThrow("crd_id"));
                        String crd_name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_name")), imageUrls.getLanguage());
                        // skip membership rewards (other than STAMP POINT) when the customer has no active card for them
                        if (str.equals("MEMBERSHIP") && !crd_name.equals("STAMP POINT")) {
                            android.net.Uri.Builder cardBuilder = new android.net.Uri.Builder();
                            cardBuilder.scheme("content")
                                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                                    .appendPath("select_active_customer_card_by_card_id")
                                    .appendQueryParameter("card_id", String.valueOf(crd_id));
                            Uri cardUri = cardBuilder.build();
                            // One extra provider query runs for every membership row. A null
                            // cursor is treated as "has a card", so the row is kept.
                            Cursor cardCursor = context.getContentResolver().query(cardUri, null, null, null, null);
                            // A card cursor with no rows means the customer has no active card for
                            // this membership, so the reward is hidden.
                            if (cardCursor != null && cardCursor.getCount() == 0) {
                                cardCursor.close();
                                continue;
                            }
                            if (cardCursor != null) {
                                cardCursor.close();
                            }
                        }
                    }

                    //check if reward is exipred(the reward is expired if the number of point that user redeem is grater or equal to reward limit)
                    int i = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_num"));
                    int j = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_counter"));
                    // The same cap rule as the other readers applies. It runs after the membership
                    // check, so a skipped membership row never reads these columns.
                    if ((i > 0) && (j >= i)) {
                        continue;
                    }

                    //create card object
                    CardInfo localCard = new CardInfo();
                    localCard.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("crd_id"));
                    localCard.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("crd_name")), imageUrls.getLanguage());

                    //create reward object
                    RewardInfo localReward = new RewardInfo();
                    localReward.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("rwd_id"));
                    localReward.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_name")), imageUrls.getLanguage());
                    localReward.detail = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_detail")), imageUrls.getLanguage());
                    localReward.tag = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_tag"));
                    localReward.status = localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_status"));
                    // Only the thumbnail is resolved. Search results carry no reward background or
                    // location.
                    localReward.thumbnailUrl = (imageUrls.getRewardPath() + getRewardThumbnail(localCursor.getString(localCursor.getColumnIndexOrThrow("rwd_image")), imageUrls.getLanguage()));
                    localReward.card = localCard;

                    Campaign localCampaign = new Campaign();
                    localCampaign.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_id"));
                    localCampaign.cardId = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_crd_id"));
                    localCampaign.name = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_name"));
                    localCampaign.detail = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_detail"));
                    localCampaign.imageUrl = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_image"));
                    localCampaign.publishedStart = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_start"));
                    localCampaign.publishedEnd = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_end"));
                    localCampaign.publishedDate = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_published_date"));
                    localCampaign.status = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_status"));
                    localCampaign.type = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_type"));
                    localCampaign.limitStamp = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                    localCampaign.scope = localCursor.getString(localCursor.getColumnIndexOrThrow("cmp_scope"));
                    localCampaign.point = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_point"));
                    localCampaign.platform = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_platform"));
                    // cmp_card_tier and the privilege-access array are not read here, so those
                    // fields keep their defaults for search results.
                    localCampaign.pointDecimalDigits = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));

                    CampaignRewardInfo localCampaignReward = new CampaignRewardInfo();
                    localCampaignReward.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_id"));
                    localCampaignReward.renderWeight = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_render_weight"));
                    localCampaignReward.limit = i;
                    localCampaignReward.counter = j;
                    localCampaignReward.publishedStart = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_published_start"));
                    localCampaignReward.publishedEnd = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_published_end"));
                    localCampaignReward.status = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_status"));
                    localCampaignReward.type = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_type"));
                    localCampaignReward.point = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_point"));
                    localCampaignReward.requireRewardIds = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                    localCampaignReward.platform = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_platform"));
                    localCampaignReward.maxRedemption = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                    localCampaignReward.maxViews = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_max_views"));
                    localCampaignReward.gainPoints = localCursor.getInt(localCursor.getColumnIndexOrThrow("cmpr_gain_points"));
                    localCampaignReward.customerTarget = localCursor.getString(localCursor.getColumnIndexOrThrow("cmpr_cus_target"));
                    localCampaignReward.reward = localReward;
                    localCampaignReward.campaign = localCampaign;

                    Business localBusiness = new Business();
                    localBusiness.id = localCursor.getInt(localCursor.getColumnIndexOrThrow("bus_id"));
                    localBusiness.name = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_name")), imageUrls.getLanguage());
                    localBusiness.detail = resolveImageUrl(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_detail")), imageUrls.getLanguage());
                    localBusiness.logoUrl = (imageUrls.getBusinessPath() + imageHelper.getLogoImage(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.backgroundUrl = (imageUrls.getBusinessPath() + imageHelper.getBackgroundImage(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_image")), imageUrls.getLanguage()));
                    localBusiness.country = localCursor.getString(localCursor.getColumnIndexOrThrow("bus_country"));
                    localBusiness.tags = imageHelper.parseTag(localCursor.getString(localCursor.getColumnIndexOrThrow("bus_tag")));
                    localBusiness.status = localCursor.getString(localCursor.getColumnIndexOrThrow("bus_status"));

                    Reward localCampaignDTO = new Reward();
                    localCampaignDTO.campaignReward = localCampaignReward;
                    localCampaignDTO.business = localBusiness;
                    localArrayList.add(localCampaignDTO);
                }
                while (localCursor.moveToNext());
            }

            if (localCursor != null)
                localCursor.close();

            store.closeDb();
        } catch (Exception localException) {
            Log.e(tag, "searchReward error", localException);
        }
        return localArrayList;
    }
}

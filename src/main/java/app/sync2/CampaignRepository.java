/*
 * Reads campaign records from a content provider and maps each cursor row onto app.model objects:
 * Campaign alone, or joined with Customer, CardInfo, RewardInfo, CampaignRewardInfo and Business
 * columns. It also writes a JSON array of campaigns back through bulk inserts. Each read builds a
 * content URI from a path segment and query parameters, queries it through the ContentResolver,
 * reads the first row (or every row for the list method), then closes the cursor and calls
 * schemaHelper.close(). Exceptions are caught inside each method, so callers get null, 0 or a
 * possibly shorter list instead of an exception. Localized text and image URLs depend on the
 * language and path prefixes in settingsStore at the moment of the call.
 */
package app.sync2;

import android.content.ContentResolver;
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

/**
 * The fields context, settingsStore and schemaHelper, and helpers such as resolveMapValue,
 * getPrivilegeAccess and the image and render getters, are not declared in this class, so they
 * come from JsonFieldReader or a class above it. Every method here depends on them.
 */
public class CampaignRepository extends JsonFieldReader {
    /**
     * Tag for Log.e; it is the simple class name, so entries show as CampaignRepository.
     */
    private static final String logTag = CampaignRepository.class.getSimpleName();

    /**
     * The context goes only to the superclass constructor. The methods then reach the
     * ContentResolver through the inherited context field.
     */
    public CampaignRepository(Context context) {
        super(context);
    }

    /**
     * Looks up one campaign by id and uses only the first returned row. It returns null when the
     * cursor is null, when it has no rows, or when an exception is thrown before the Campaign
     * object is created.
     */
    public app.model.Campaign getCampaign(int id) {
        app.model.Campaign campaign = null;

        Cursor cursor = null;
        try {
            // The provider tells queries apart by the path segment and reads the id from a query
            // parameter. For example, id 42 gives path select_campaign_by_id with query
            // campaign_id=42.
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_campaign_by_id")
                    .appendQueryParameter("campaign_id", String.valueOf(id));
            Uri uri = builder.build();
            // Projection, selection, arguments and sort order are all null, so the provider alone
            // decides the columns and the filter from the URI.
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            // moveToFirst returns false on an empty cursor, which leaves campaign null. Any rows
            // after the first are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                // The object is assigned before its columns are read. If a getColumnIndexOrThrow
                // or getter throws partway through, the catch still returns this object with only
                // the fields set so far.
                campaign = new app.model.Campaign();

                // Columns are looked up by name with getColumnIndexOrThrow. A column missing from
                // the provider's result throws IllegalArgumentException, which sends control to
                // the catch block.
                campaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                campaign.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_bus_id"));
                campaign.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                // The stored name is passed through resolveMapValue with the current language, as
                // is renderMessage below. Other text fields are returned as stored.
                campaign.name = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_name")), settingsStore.getLanguage());
                campaign.detail = cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail"));
                // Both imageUrl and backgroundUrl are derived from the same cmp_image value. Each
                // gets the campaign image path prefixed to the part chosen for the current
                // language.
                campaign.imageUrl = settingsStore.getCampaignPath() + getCampaignLogo(cursor.getString(cursor.getColumnIndexOrThrow("cmp_image")), settingsStore.getLanguage());
                campaign.backgroundUrl = settingsStore.getCampaignPath() + getCampaignBackground(cursor.getString(cursor.getColumnIndexOrThrow("cmp_image")), settingsStore.getLanguage());
                // The three published times are read as int, while the refresh-token expiry in the
                // customer readers below is read as long.
                campaign.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_start"));
                campaign.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_end"));
                campaign.publishedDate = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_date"));
                campaign.status = cursor.getString(cursor.getColumnIndexOrThrow("cmp_status"));
                campaign.type = cursor.getString(cursor.getColumnIndexOrThrow("cmp_type"));
                campaign.limitStamp = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                campaign.scope = cursor.getString(cursor.getColumnIndexOrThrow("cmp_scope"));
                campaign.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point"));
                campaign.platform = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_platform"));
                campaign.specificData = cursor.getString(cursor.getColumnIndexOrThrow("cmp_specific_data"));
                campaign.renderMessage = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_render_message")), settingsStore.getLanguage());
                campaign.stamperVersion = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_stamper_version"));
                campaign.cardTier = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_card_tier"));
                campaign.cardPrivilegeAccess = cursor.getString(cursor.getColumnIndexOrThrow("cmp_card_privilege_access"));
                // insertCampaigns writes "[]" to cmp_card_privilege_access when none is given. A
                // null or non-array value also gives an empty list.
                campaign.cardPrivilegeAccessArray = getPrivilegeAccess(campaign.cardPrivilegeAccess);
                campaign.paymentMethod = cursor.getString(cursor.getColumnIndexOrThrow("cmp_payment_method"));
                campaign.pointDecimalDigits = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));
                campaign.requiredForm = cursor.getString(cursor.getColumnIndexOrThrow("cmp_required_form"));
                campaign.requiredWebForm = cursor.getString(cursor.getColumnIndexOrThrow("cmp_required_web_form"));
            }

            // The cursor is closed on the normal path here and again in the catch, so it is
            // released whether or not mapping succeeds.
            if (cursor != null)
                cursor.close();

            // schemaHelper.close() follows each query on both the success and the failure path of
            // this method.
            schemaHelper.close();
        } catch (Exception ex) {
            if (cursor != null) cursor.close();
            schemaHelper.close();
            // After logging, control falls through to the return, which yields null or the partly
            // filled campaign.
            Log.e(logTag, "getCampaign error", ex);
        }

        return campaign;
    }

    /**
     * Returns the campaign count that the provider reports in a single campaign_size column. It
     * gives 0 for a null cursor, an empty cursor, or any exception; the catch discards exceptions
     * without logging. A result of 0 therefore does not by itself tell "no campaigns" apart from a
     * failed query.
     */
    public int getCampaignCount() {
        int count = 0;
        Cursor cursor = null;

        try {
            // This uses a predefined URI constant from the provider class instead of building one,
            // and it has no query parameters.
            Uri uri = STContentProvider.selectAllCampaignUri;
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, null, null, null, null);

            // Only the first row is read, because the provider answers with one aggregate row.
            if (cursor != null && cursor.moveToFirst())
                count = cursor.getInt(cursor.getColumnIndexOrThrow("campaign_size"));

            if (cursor != null)
                cursor.close();

            schemaHelper.close();
        } catch (Exception ignored) {
        }

        return count;
    }


    /**
     * Fetches one joined row for a customer and campaign pair. From that row it builds a Customer,
     * a Campaign and the CustomerCampaign that links them. The result is null when there is no row
     * or when an exception is thrown before the CustomerCampaign is created.
     */
    public app.model.CustomerCampaign getCustomerCampaign(int customerId, int campaignId) {
        app.model.CustomerCampaign customerCampaign = null;

        try {
            // Both ids travel as query parameters, which the provider reads by name, so their
            // order in the URI does not matter. For example, customer 7 and campaign 3 give
            // customer_id=7 and campaign_id=3.
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_customer_campaign_by_customer_and_campaign_id")
                    .appendQueryParameter("campaign_id", String.valueOf(campaignId))
                    .appendQueryParameter("customer_id", String.valueOf(customerId));
            Uri uri = builder.build();
            // The cursor is declared inside the try, so only the normal path below closes it and
            // calls schemaHelper.close().
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                app.model.Customer customer = new app.model.Customer();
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
                // The refresh-token expiry is read with getLong, while the other customer times
                // use getInt.
                customer.refreshTokenExpiredDate = cursor.getLong(cursor.getColumnIndexOrThrow("cus_rtoken_expired_date"));
                customer.status = cursor.getString(cursor.getColumnIndexOrThrow("cus_status"));
                customer.points = cursor.getInt(cursor.getColumnIndexOrThrow("cus_points"));
                customer.type = cursor.getString(cursor.getColumnIndexOrThrow("cus_type"));

                app.model.Campaign campaignData = new app.model.Campaign();
                campaignData.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                campaignData.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_bus_id"));
                campaignData.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                // Here the name and detail are kept exactly as stored; they are not passed through
                // resolveMapValue as in getCampaign. renderMessage further down is resolved.
                campaignData.name = cursor.getString(cursor.getColumnIndexOrThrow("cmp_name"));
                campaignData.detail = cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail"));
                // The same campaign path prefix and language-based logo and background selection
                // are used as in getCampaign, so both readers return matching URLs for the same
                // row.
                campaignData.imageUrl = settingsStore.getCampaignPath() + getCampaignLogo(cursor.getString(cursor.getColumnIndexOrThrow("cmp_image")), settingsStore.getLanguage());
                campaignData.backgroundUrl = settingsStore.getCampaignPath() + getCampaignBackground(cursor.getString(cursor.getColumnIndexOrThrow("cmp_image")), settingsStore.getLanguage());
                campaignData.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_start"));
                campaignData.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_end"));
                campaignData.publishedDate = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_date"));
                campaignData.status = cursor.getString(cursor.getColumnIndexOrThrow("cmp_status"));
                campaignData.type = cursor.getString(cursor.getColumnIndexOrThrow("cmp_type"));
                campaignData.limitStamp = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                campaignData.scope = cursor.getString(cursor.getColumnIndexOrThrow("cmp_scope"));
                campaignData.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point"));
                campaignData.platform = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_platform"));
                campaignData.specificData = cursor.getString(cursor.getColumnIndexOrThrow("cmp_specific_data"));
                campaignData.renderMessage = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_render_message")), settingsStore.getLanguage());
                campaignData.stamperVersion = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_stamper_version"));
                campaignData.cardTier = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_card_tier"));
                campaignData.cardPrivilegeAccess = cursor.getString(cursor.getColumnIndexOrThrow("cmp_card_privilege_access"));
                // A malformed privilege-access value gives an empty list.
                campaignData.cardPrivilegeAccessArray = getPrivilegeAccess(campaignData.cardPrivilegeAccess);
                campaignData.paymentMethod = cursor.getString(cursor.getColumnIndexOrThrow("cmp_payment_method"));
                campaignData.pointDecimalDigits = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));
                campaignData.requiredForm = cursor.getString(cursor.getColumnIndexOrThrow("cmp_required_form"));
                campaignData.requiredWebForm = cursor.getString(cursor.getColumnIndexOrThrow("cmp_required_web_form"));

                // The CustomerCampaign is created only after the customer and campaign columns are
                // read, so a failure there leaves the result null. A failure in the four cusc_
                // reads below returns a partly filled object.
                customerCampaign = new app.model.CustomerCampaign();
                customerCampaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cusc_id"));
                customerCampaign.customerId = cursor.getInt(cursor.getColumnIndexOrThrow("cusc_cus_id"));
                customerCampaign.campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("cusc_cmp_id"));
                customerCampaign.points = cursor.getInt(cursor.getColumnIndexOrThrow("cusc_points"));
                customerCampaign.campaign = campaignData;
                customerCampaign.customer = customer;
            }

            if (cursor != null)
                cursor.close();

            schemaHelper.close();
        } catch (Exception ex) {
            // This method logs under the same message text as getCampaign, so the log entry alone
            // does not show which method failed.
            Log.e(logTag, "getCampaign error", ex);
        }

        return customerCampaign;
    }

    /**
     * Maps every row returned for a customer and card into a CustomerCampaign that carries a
     * Customer (with its CardInfo) and a Campaign. No rows give an empty list, never null. An
     * exception partway through returns the rows added before it; for example, a failure on the
     * third row returns the first two.
     */
    public List<app.model.CustomerCampaign> getCustomerCampaigns(int customerId, int cardId) {
        List<app.model.CustomerCampaign> customerCampaignList = new ArrayList<>();

        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_customer_campaign_by_customer_id_and_card_id")
                    .appendQueryParameter("customer_id", String.valueOf(customerId))
                    .appendQueryParameter("card_id", String.valueOf(cardId));
            Uri uri = builder.build();
            // The cursor is local to the try block; it is closed only when the loop ends normally.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            // moveToFirst followed by do/while ensures the first row is mapped before moveToNext
            // advances, and the loop stops when moveToNext reports no further row.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    app.model.CardInfo cardInfo = new app.model.CardInfo();
                    cardInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                    // Card text and images follow the same pattern as campaigns. The name is
                    // resolved for the current language, and three URLs are built from the single
                    // crd_image value, each prefixed with the card path.
                    cardInfo.name = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settingsStore.getLanguage());
                    cardInfo.logoUrl = settingsStore.getCardPath() + getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settingsStore.getLanguage());
                    cardInfo.iconUrl = settingsStore.getCardPath() + getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settingsStore.getLanguage());
                    cardInfo.backgroundUrl = settingsStore.getCardPath() + getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settingsStore.getLanguage());
                    cardInfo.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                    cardInfo.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                    cardInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));
                    // The crd_render text is passed separately to three helpers that pick the base
                    // color, the text color and the format from it.
                    cardInfo.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    cardInfo.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                    cardInfo.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                    // A condition equal to the literal text {} is skipped without parsing.
                    // Otherwise privilege.levels is copied when present. For example,
                    // {"privilege":{"levels":[1,2]}} sets privilegeLevels to [1,2], while
                    // {"privilege":{}} leaves it at the CardInfo default.
                    String cardConditionStr = cursor.getString(cursor.getColumnIndexOrThrow("crd_condition"));
                    if (!cardConditionStr.equals("{}")) {
                        // Malformed condition text makes the JSONObject constructor throw
                        // JSONException. That ends the loop through the catch, with only earlier
                        // rows kept in the list.
                        JSONObject cardConditionJson = new JSONObject(cardConditionStr);
                        if (cardConditionJson.has("privilege")) {
                            JSONObject privilegeJson = cardConditionJson.getJSONObject("privilege");
                            if (privilegeJson.has("levels")) {
                                cardInfo.privilegeLevels = privilegeJson.getJSONArray("levels");
                            }
                        }
                    }

                    app.model.Customer customer = new app.model.Customer();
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
                    // cus_privilege is read only by this method among the customer readers here.
                    customer.privilege = cursor.getInt(cursor.getColumnIndexOrThrow("cus_privilege"));

                    app.model.Campaign campaignData = new app.model.Campaign();
                    campaignData.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                    campaignData.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_bus_id"));
                    campaignData.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                    // The campaign name and detail stay as stored, without language resolution.
                    campaignData.name = cursor.getString(cursor.getColumnIndexOrThrow("cmp_name"));
                    campaignData.detail = cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail"));
                    // cmp_image is returned as the raw stored value, with no image path prefix and
                    // no language selection. backgroundUrl, renderMessage and stamperVersion are
                    // not filled here.
                    campaignData.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("cmp_image"));
                    campaignData.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_start"));
                    campaignData.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_end"));
                    campaignData.publishedDate = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_date"));
                    campaignData.status = cursor.getString(cursor.getColumnIndexOrThrow("cmp_status"));
                    campaignData.type = cursor.getString(cursor.getColumnIndexOrThrow("cmp_type"));
                    campaignData.limitStamp = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                    campaignData.scope = cursor.getString(cursor.getColumnIndexOrThrow("cmp_scope"));
                    campaignData.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point"));
                    campaignData.platform = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_platform"));
                    campaignData.specificData = cursor.getString(cursor.getColumnIndexOrThrow("cmp_specific_data"));
                    // cmp_card_tier and the privilege access columns are read here even though
                    // other campaign fields are skipped.
                    campaignData.cardTier = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_card_tier"));
                    campaignData.cardPrivilegeAccess = cursor.getString(cursor.getColumnIndexOrThrow("cmp_card_privilege_access"));
                    campaignData.cardPrivilegeAccessArray = getPrivilegeAccess(campaignData.cardPrivilegeAccess);
                    campaignData.paymentMethod = cursor.getString(cursor.getColumnIndexOrThrow("cmp_payment_method"));
                    campaignData.pointDecimalDigits = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));
                    campaignData.requiredForm = cursor.getString(cursor.getColumnIndexOrThrow("cmp_required_form"));
                    campaignData.requiredWebForm = cursor.getString(cursor.getColumnIndexOrThrow("cmp_required_web_form"));

                    // Only campaign, customer and points are set on this object. Its id,
                    // customerId and campaignId keep whatever defaults CustomerCampaign gives
                    // them.
                    app.model.CustomerCampaign customerCampaign = new app.model.CustomerCampaign();
                    // The card is attached to the customer, not to the CustomerCampaign, so
                    // callers reach it through customerCampaign.customer.card.
                    customer.card = cardInfo;
                    customerCampaign.campaign = campaignData;
                    customerCampaign.customer = customer;
                    customerCampaign.points = cursor.getInt(cursor.getColumnIndexOrThrow("cusc_points"));
                    // A row is added only after all its columns have been read, so a row that
                    // fails mapping is never in the list.
                    customerCampaignList.add(customerCampaign);
                } while (cursor.moveToNext());
            }

            if (cursor != null)
                cursor.close();

            schemaHelper.close();
        } catch (Exception ex) {
            Log.e(logTag, "getCustomerCampaign error", ex);
        }

        return customerCampaignList;
    }

    /**
     * Looks up a customer campaign by campaign id alone and keeps only the first row. When the
     * provider returns several rows, the customer in the result is whichever row the provider puts
     * first. The result is null for no rows.
     */
    public app.model.CustomerCampaign getCustomerCampaignByCampaignId(int campaignId) {
        app.model.CustomerCampaign customerCampaign = null;

        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_customer_campaign_by_id")
                    .appendQueryParameter("campaign_id", String.valueOf(campaignId));
            Uri uri = builder.build();
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                app.model.Customer customer = new app.model.Customer();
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

                app.model.Campaign campaignData = new app.model.Campaign();
                campaignData.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                campaignData.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_bus_id"));
                campaignData.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                // As in getCustomerCampaign, the name and detail stay raw while renderMessage is
                // resolved. cmp_stamper_version is not read here, so stamperVersion keeps its
                // default.
                campaignData.name = cursor.getString(cursor.getColumnIndexOrThrow("cmp_name"));
                campaignData.detail = cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail"));
                campaignData.imageUrl = settingsStore.getCampaignPath() + getCampaignLogo(cursor.getString(cursor.getColumnIndexOrThrow("cmp_image")), settingsStore.getLanguage());
                campaignData.backgroundUrl = settingsStore.getCampaignPath() + getCampaignBackground(cursor.getString(cursor.getColumnIndexOrThrow("cmp_image")), settingsStore.getLanguage());
                campaignData.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_start"));
                campaignData.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_end"));
                campaignData.publishedDate = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_date"));
                campaignData.status = cursor.getString(cursor.getColumnIndexOrThrow("cmp_status"));
                campaignData.type = cursor.getString(cursor.getColumnIndexOrThrow("cmp_type"));
                campaignData.limitStamp = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                campaignData.scope = cursor.getString(cursor.getColumnIndexOrThrow("cmp_scope"));
                campaignData.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point"));
                campaignData.platform = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_platform"));
                campaignData.specificData = cursor.getString(cursor.getColumnIndexOrThrow("cmp_specific_data"));
                campaignData.renderMessage = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_render_message")), settingsStore.getLanguage());
                campaignData.cardTier = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_card_tier"));
                campaignData.cardPrivilegeAccess = cursor.getString(cursor.getColumnIndexOrThrow("cmp_card_privilege_access"));
                campaignData.cardPrivilegeAccessArray = getPrivilegeAccess(campaignData.cardPrivilegeAccess);
                campaignData.paymentMethod = cursor.getString(cursor.getColumnIndexOrThrow("cmp_payment_method"));
                campaignData.pointDecimalDigits = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));
                campaignData.requiredForm = cursor.getString(cursor.getColumnIndexOrThrow("cmp_required_form"));
                campaignData.requiredWebForm = cursor.getString(cursor.getColumnIndexOrThrow("cmp_required_web_form"));

                // As in getCustomerCampaign, the link object is created last. A failure before
                // this point yields null, and a failure in the cusc_ reads yields a partly filled
                // object.
                customerCampaign = new app.model.CustomerCampaign();
                customerCampaign.id = cursor.getInt(cursor.getColumnIndexOrThrow("cusc_id"));
                customerCampaign.customerId = cursor.getInt(cursor.getColumnIndexOrThrow("cusc_cus_id"));
                customerCampaign.campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("cusc_cmp_id"));
                customerCampaign.points = cursor.getInt(cursor.getColumnIndexOrThrow("cusc_points"));
                customerCampaign.campaign = campaignData;
                customerCampaign.customer = customer;
            }

            if (cursor != null)
                cursor.close();

            schemaHelper.close();
        } catch (Exception ex) {
            Log.e(logTag, "getCampaign error", ex);
        }

        return customerCampaign;
    }

    /**
     * Fetches one row that joins card, reward, campaign, campaign-reward and business columns for
     * the given business, campaign and reward ids. It returns a Reward whose campaignReward links
     * the RewardInfo (with its CardInfo) and the Campaign, plus the Business. The result is null
     * when nothing matches.
     */
    public app.model.Reward getRewardCampaign(int businessId, int campaignId, int rewardId) {
        app.model.Reward rewardCampaign = null;

        try {
            Uri.Builder builder = new Uri.Builder();
            // All three ids go as named query parameters; for example, business 1, campaign 2 and
            // reward 5 give business_id=1, campaign_id=2 and reward_id=5.
            builder.scheme("content")
                    .authority("com.pelderio.stamp.provider.stcontentprovider")
                    .appendPath("select_campaign_by_business_campaign_reward_id")
                    .appendQueryParameter("business_id", String.valueOf(businessId))
                    .appendQueryParameter("campaign_id", String.valueOf(campaignId))
                    .appendQueryParameter("reward_id", String.valueOf(rewardId));
            Uri uri = builder.build();
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

            // Only the first matching row is mapped.
            if (cursor != null && cursor.moveToFirst()) {
                app.model.CardInfo cardInfo = new app.model.CardInfo();
                cardInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("crd_id"));
                cardInfo.name = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("crd_name")), settingsStore.getLanguage());
                cardInfo.logoUrl = settingsStore.getCardPath() + getCardLogo(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settingsStore.getLanguage());
                cardInfo.iconUrl = settingsStore.getCardPath() + getCardIcon(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settingsStore.getLanguage());
                cardInfo.backgroundUrl = settingsStore.getCardPath() + getCardBackground(cursor.getString(cursor.getColumnIndexOrThrow("crd_image")), settingsStore.getLanguage());
                cardInfo.type = cursor.getString(cursor.getColumnIndexOrThrow("crd_type"));
                cardInfo.period = cursor.getLong(cursor.getColumnIndexOrThrow("crd_period"));
                cardInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("crd_status"));
                cardInfo.baseColor = getBaseColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                cardInfo.textColor = getTextColor(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));
                cardInfo.format = getFormat(cursor.getString(cursor.getColumnIndexOrThrow("crd_render")));

                app.model.RewardInfo rewardInfo = new app.model.RewardInfo();
                rewardInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("rwd_id"));
                // Reward name and detail are both resolved for the current language, unlike the
                // campaign detail below, which stays raw.
                rewardInfo.name = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_name")), settingsStore.getLanguage());
                rewardInfo.detail = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("rwd_detail")), settingsStore.getLanguage());
                rewardInfo.tag = cursor.getString(cursor.getColumnIndexOrThrow("rwd_tag"));
                rewardInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("rwd_status"));
                // Three reward URLs come from the single rwd_image value, each with the reward
                // path prefix and a language-based selection.
                rewardInfo.thumbnailUrl = settingsStore.getRewardPath() + getRewardThumbnail(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settingsStore.getLanguage());
                rewardInfo.smallBackgroundUrl = settingsStore.getRewardPath() + getRewardSmallBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settingsStore.getLanguage());
                rewardInfo.backgroundUrl = settingsStore.getRewardPath() + getRewardBackground(cursor.getString(cursor.getColumnIndexOrThrow("rwd_image")), settingsStore.getLanguage());
                rewardInfo.location = cursor.getString(cursor.getColumnIndexOrThrow("rwd_location"));

                app.model.Campaign campaignData = new app.model.Campaign();
                campaignData.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_id"));
                campaignData.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_bus_id"));
                campaignData.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_crd_id"));
                // In this reader the campaign name is resolved for the current language.
                campaignData.name = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_name")), settingsStore.getLanguage());
                campaignData.detail = cursor.getString(cursor.getColumnIndexOrThrow("cmp_detail"));
                // The campaign image is kept as the raw stored value, without a path prefix. This
                // differs from getCampaign, which builds prefixed logo and background URLs.
                campaignData.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("cmp_image"));
                campaignData.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_start"));
                campaignData.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_end"));
                campaignData.publishedDate = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_published_date"));
                campaignData.status = cursor.getString(cursor.getColumnIndexOrThrow("cmp_status"));
                campaignData.type = cursor.getString(cursor.getColumnIndexOrThrow("cmp_type"));
                campaignData.limitStamp = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_limit_stamp"));
                campaignData.scope = cursor.getString(cursor.getColumnIndexOrThrow("cmp_scope"));
                campaignData.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point"));
                campaignData.platform = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_platform"));
                campaignData.specificData = cursor.getString(cursor.getColumnIndexOrThrow("cmp_specific_data"));
                campaignData.renderMessage = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("cmp_render_message")), settingsStore.getLanguage());
                campaignData.cardTier = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_card_tier"));
                campaignData.cardPrivilegeAccess = cursor.getString(cursor.getColumnIndexOrThrow("cmp_card_privilege_access"));
                campaignData.cardPrivilegeAccessArray = getPrivilegeAccess(campaignData.cardPrivilegeAccess);
                campaignData.paymentMethod = cursor.getString(cursor.getColumnIndexOrThrow("cmp_payment_method"));
                campaignData.pointDecimalDigits = cursor.getInt(cursor.getColumnIndexOrThrow("cmp_point_decimal_digits"));
                campaignData.requiredForm = cursor.getString(cursor.getColumnIndexOrThrow("cmp_required_form"));
                campaignData.requiredWebForm = cursor.getString(cursor.getColumnIndexOrThrow("cmp_required_web_form"));

                app.model.CampaignRewardInfo campaignRewardInfo = new app.model.CampaignRewardInfo();
                campaignRewardInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_id"));
                campaignRewardInfo.renderWeight = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_render_weight"));
                // The stored cmpr_num column becomes the limit field.
                campaignRewardInfo.limit = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_num"));
                campaignRewardInfo.counter = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_counter"));
                campaignRewardInfo.publishedStart = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_start"));
                campaignRewardInfo.publishedEnd = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_published_end"));
                campaignRewardInfo.status = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_status"));
                campaignRewardInfo.type = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_type"));
                campaignRewardInfo.point = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_point"));
                campaignRewardInfo.requireRewardIds = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_require_rwd_ids"));
                campaignRewardInfo.platform = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_platform"));
                campaignRewardInfo.maxRedemption = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_redemption"));
                campaignRewardInfo.maxViews = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_max_views"));
                campaignRewardInfo.gainPoints = cursor.getInt(cursor.getColumnIndexOrThrow("cmpr_gain_points"));
                // The per-branch number and counter, redeem and payment method are kept as the raw
                // strings from the provider.
                campaignRewardInfo.numBranch = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_num_branch"));
                campaignRewardInfo.counterBranch = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_counter_branch"));
                campaignRewardInfo.redeem = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_redeem"));
                campaignRewardInfo.paymentMethod = cursor.getString(cursor.getColumnIndexOrThrow("cmpr_payment_method"));

                app.model.Business business = new app.model.Business();
                business.id = cursor.getInt(cursor.getColumnIndexOrThrow("bus_id"));
                business.name = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_name")), settingsStore.getLanguage());
                business.detail = this.resolveMapValue(cursor.getString(cursor.getColumnIndexOrThrow("bus_detail")), settingsStore.getLanguage());
                // Business logo and background URLs come from the one bus_image value, with the
                // business path prefix and a language-based selection.
                business.logoUrl = settingsStore.getBusinessPath() + getLogoImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settingsStore.getLanguage());
                business.backgroundUrl = settingsStore.getBusinessPath() + getBackgroundImage(cursor.getString(cursor.getColumnIndexOrThrow("bus_image")), settingsStore.getLanguage());

                // The Reward is created only after every column in the row has been read. Any
                // exception during mapping therefore leaves the result null rather than partly
                // filled.
                rewardCampaign = new app.model.Reward();
                // The card hangs off the reward info, and the reward and campaign hang off the
                // campaign-reward info, so callers reach the card through
                // campaignReward.reward.card.
                rewardInfo.card = cardInfo;
                campaignRewardInfo.reward = rewardInfo;
                campaignRewardInfo.campaign = campaignData;
                rewardCampaign.campaignReward = campaignRewardInfo;
                rewardCampaign.business = business;
            }

            if (cursor != null)
                cursor.close();

            schemaHelper.close();
        } catch (Exception ex) {
            Log.e(logTag, "getCampaign error", ex);
        }

        return rewardCampaign;
    }

    /**
     * Converts a JSON array of campaign objects into ContentValues and splits them by status.
     * Inactive entries go to one list with only id and status; all others go to another list with
     * the full column set. Each list is then sent in one bulkInsert to its own URI. The return
     * value is the sum of the counts the two bulkInserts report.
     */
    public int insertCampaigns(JSONArray campaigns) {
        int totalInserted = 0;

        // Parsing finishes for the whole array before any insert starts. A missing required key or
        // malformed JSON in any element therefore aborts the batch with nothing written and a
        // result of 0.
        try {
            ArrayList<ContentValues> activeValues = new ArrayList<>();
            ArrayList<ContentValues> inactiveValues = new ArrayList<>();

            for (int i = 0; i < campaigns.length(); i++) {
                JSONObject campaign = campaigns.getJSONObject(i);
                ContentValues values = new ContentValues();

                // A missing cmp_status key makes getString throw, which aborts the whole batch.
                String status = campaign.getString("cmp_status");

                // Inactive campaigns only carry their id and status
                if ("INACTIVE".equals(status)) {
                    values.put("cmp_id", campaign.getInt("cmp_id"));
                    values.put("cmp_status", campaign.getString("cmp_status"));
                    inactiveValues.add(values);
                } else {
                    // isNull is true both for an absent key and for a JSON null, so either case
                    // falls back to the default. Here the default is an empty string.
                    String specificData = !campaign.isNull("cmp_specific_data") ? campaign.getString("cmp_specific_data") : "";

                    // cmp_render holds JSON text that is parsed again here. For example,
                    // {"type":"stamp","limit_stamp":10} gives type stamp, limitStamp 10 and an
                    // empty renderMessage.
                    JSONObject campaignRenderJson = new JSONObject(campaign.getString("cmp_render"));
                    String type = !campaignRenderJson.isNull("type") ? campaignRenderJson.getString("type") : "";
                    int limitStamp = !campaignRenderJson.isNull("limit_stamp") ? campaignRenderJson.getInt("limit_stamp") : 0;
                    String renderMessage = !campaignRenderJson.isNull("message") ? campaignRenderJson.getString("message") : "";

                    // cmp_condition is parsed the same way. Scope, point, payment method, decimal
                    // point and the forms each fall back to a default when the key is absent or
                    // null.
                    JSONObject campaignConditionJson = new JSONObject(campaign.getString("cmp_condition"));
                    String scope = !campaignConditionJson.isNull("scope") ? campaignConditionJson.getString("scope") : "";
                    int point = !campaignConditionJson.isNull("point") ? campaignConditionJson.getInt("point") : 0;
                    // The platform value is read as text and parsed as its own JSON object, and
                    // only version_android is taken. {"version_android":5} gives 5. A platform
                    // object without version_android throws and aborts the batch.
                    int platform = !campaignConditionJson.isNull("platform") ? new JSONObject(campaignConditionJson.getString("platform")).getInt("version_android") : 0;
                    // Without a versionStamper entry, the stamper version defaults to 2; with one,
                    // stamperVersion_android must be present.
                    int versionStamper = !campaignConditionJson.isNull("versionStamper") ? new JSONObject(campaignConditionJson.getString("versionStamper")).getInt("stamperVersion_android") : 2;

                    // The defaults -1 and "[]" keep cmp_card_privilege_access valid JSON. Readers
                    // parse it with getPrivilegeAccess, which gives an empty list for a non-array
                    // value.
                    int tier = -1;
                    String access = "[]";
                    // When privilege is present, both tier and access are required, and access is
                    // stored as text. For example, {"tier":2,"access":[1,3]} stores tier 2 and the
                    // string [1,3].
                    if (!campaignConditionJson.isNull("privilege")) {
                        JSONObject privilegeJson = new JSONObject(campaignConditionJson.getString("privilege"));
                        tier = privilegeJson.getInt("tier");
                        access = privilegeJson.getString("access");
                    }

                    String paymentMethod = !campaignConditionJson.isNull("payment_method") ? campaignConditionJson.getString("payment_method") : "";
                    int pointDecimal = !campaignConditionJson.isNull("decimal_point") ? campaignConditionJson.getInt("decimal_point") : 0;
                    // card_login_at_select_merchant defaults to 1 when absent.
                    int cardLoginAtSelectMerchant = !campaignConditionJson.isNull("card_login_at_select_merchant") ? campaignConditionJson.getInt("card_login_at_select_merchant") : 1;
                    // form defaults to the text [] while web_form defaults to an empty string, so
                    // the two columns use different empty markers.
                    String reqForm = !campaignConditionJson.isNull("form") ? campaignConditionJson.getString("form") : "[]";
                    String reqWeb = !campaignConditionJson.isNull("web_form") ? campaignConditionJson.getString("web_form") : "";

                    values.put("cmp_id", campaign.getInt("cmp_id"));
                    values.put("cmp_bus_id", campaign.getInt("cmp_bus_id"));
                    values.put("cmp_crd_id", campaign.getInt("cmp_crd_id"));
                    values.put("cmp_name", campaign.getString("cmp_name"));
                    values.put("cmp_detail", campaign.getString("cmp_detail"));
                    values.put("cmp_image", campaign.getString("cmp_image"));
                    values.put("cmp_published_start", campaign.getInt("cmp_published_start"));
                    values.put("cmp_published_end", campaign.getInt("cmp_published_end"));
                    values.put("cmp_published_date", campaign.getInt("cmp_published_start"));
                    values.put("cmp_status", campaign.getString("cmp_status"));
                    values.put("cmp_type", type);
                    values.put("cmp_limit_stamp", limitStamp);
                    values.put("cmp_scope", scope);
                    values.put("cmp_point", point);
                    values.put("cmp_platform", platform);
                    values.put("cmp_specific_data", specificData);
                    values.put("cmp_render_message", renderMessage);
                    values.put("cmp_stamper_version", versionStamper);
                    values.put("cmp_card_tier", tier);
                    values.put("cmp_card_privilege_access", access);
                    values.put("cmp_payment_method", paymentMethod);
                    values.put("cmp_point_decimal_digits", pointDecimal);
                    // cmp_clogin_at_select_merchant is written here but not read by any reader in
                    // this class.
                    values.put("cmp_clogin_at_select_merchant", cardLoginAtSelectMerchant);
                    values.put("cmp_required_form", reqForm);
                    values.put("cmp_required_web_form", reqWeb);

                    activeValues.add(values);
                }
            }

            // Each bulkInsert is skipped when its list is empty, so an array holding only inactive
            // campaigns never calls the active insert URI.
            if (activeValues.size() > 0) {
                Uri insertUri = STContentProvider.insertCampaignUri;
                ContentValues[] cvArray = new ContentValues[activeValues.size()];
                // toArray fills the presized array, which bulkInsert needs in place of a List.
                cvArray = activeValues.toArray(cvArray);
                // The count added is whatever the provider's bulkInsert reports, which can differ
                // from the number of values sent.
                totalInserted += context.getContentResolver().bulkInsert(insertUri, cvArray);
            }

            if (inactiveValues.size() > 0) {
                // Inactive rows go to a separate insert URI. How they change stored campaigns is
                // up to the provider.
                Uri insertUri = STContentProvider.insertCampaignInactiveUri;
                ContentValues[] cvArray = new ContentValues[inactiveValues.size()];
                cvArray = inactiveValues.toArray(cvArray);
                totalInserted += context.getContentResolver().bulkInsert(insertUri, cvArray);
            }
        } catch (Exception ex) {
            // If the active insert succeeded and the inactive one threw, totalInserted still holds
            // the active count and that count is returned.
            Log.e(logTag, "insertCampaign", ex);
        }

        return totalInserted;
    }
}

/*
 * Serves the app's local SQLite store to content resolvers. A static UriMatcher turns each URI
 * path into an integer code, and a switch on that code picks a fixed SQL statement. Reads are
 * hand-written joins filtered by ACTIVE status and by the country and server time held in
 * SettingsStore, and they return an open cursor. Writes upsert rows sent as ContentValues, one at
 * a time through insert or in batches through bulkInsert, each inside its own transaction followed
 * by a change notification. Codes are reused across the insert, select, update and delete groups,
 * so only the method being called decides what a code means, and onCreate must run first because
 * every method reads the objects it creates.
 */
package com.pelderio.stamp.cache.sync.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.util.Date;

import app.settings.SettingsStore;

import org.json.JSONArray;

import app.stamp.db.StampSchemaHelper;

/**
 * Holds one schema helper and one settings store per instance, both set in onCreate, while the URI
 * constants and the matcher are static and shared. Every path sits under the single authority used
 * in the constants below, so a URI with another authority matches nothing and lands in each
 * method's default branch, which throws.
 */
public class STContentProvider extends ContentProvider {

    /**
     * Insert paths. Their matcher codes follow the order of these constants, from insert_business
     * as 1 to insert_user_notification as 20. Of these, insert handles only 12, 15 and 17;
     * bulkInsert handles 1 to 20.
     */
    public static final Uri insertBusinessUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_business");
    public static final Uri insertCampaignUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_campaign");
    public static final Uri insertRewardUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_reward");
    public static final Uri insertCardUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_card");
    public static final Uri insertBranchUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_branch");
    public static final Uri insertAreaUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_area");
    public static final Uri insertBeaconUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_beacon");
    public static final Uri insertStamperUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_stamper");
    public static final Uri insertAreaBranchUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_area_branch");
    public static final Uri insertCampaignRewardUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_campaign_reward");
    public static final Uri insertTabUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_tab");
    public static final Uri insertCustomerUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_customer");
    public static final Uri insertCustomerCampaignUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_customer_campaign");
    public static final Uri insertCustomerCampaignRewardUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_customer_campaign_reward");
    public static final Uri insertTransactionUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_transaction");
    public static final Uri insertNotificationUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_notification");
    public static final Uri insertRewardBranchUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_reward_branch");
    public static final Uri insertPaymentUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_payment");
    public static final Uri insertBeaconNotificationUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_beacon_notification");
    public static final Uri insertUserNotificationUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_user_notification");
    /**
     * Inactive paths get codes 21 to 40, each exactly 20 above its plain counterpart:
     * insert_campaign is 2 and insert_campaign_inactive is 22. bulkInsert handles 21 to 30, 38 and
     * 39, and each of those writes only an id and a status. Any other inactive code reaches
     * bulkInsert's default branch and throws.
     */
    public static final Uri insertBusinessInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_business_inactive");
    public static final Uri insertCampaignInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_campaign_inactive");
    public static final Uri insertRewardInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_reward_inactive");
    public static final Uri insertCardInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_card_inactive");
    public static final Uri insertBranchInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_branch_inactive");
    public static final Uri insertAreaInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_area_inactive");
    public static final Uri insertBeaconInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_beacon_inactive");
    public static final Uri insertStamperInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_stamper_inactive");
    public static final Uri insertAreaBranchInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_area_branch_inactive");
    public static final Uri insertCampaignRewardInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_campaign_reward_inactive");
    public static final Uri insertTabInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_tab_inactive");
    public static final Uri insertCustomerInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_customer_inactive");
    public static final Uri insertCustomerCampaignInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_customer_campaign_inactive");
    public static final Uri insertCustomerCampaignRewardInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_customer_campaign_reward_inactive");
    public static final Uri insertTransactionInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_transaction_inactive");
    public static final Uri insertNotificationInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_notification_inactive");
    public static final Uri insertRewardBranchInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_reward_branch_inactive");
    public static final Uri insertPaymentInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_payment_inactive");
    public static final Uri insertBeaconNotificationInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_beacon_notification_inactive");
    public static final Uri insertUserNotificationInactiveUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/insert_user_notification_inactive");
    /**
     * Public constants cover only some select paths. Every select path, with or without a
     * constant, is registered in the static block, and only query interprets the codes those paths
     * produce.
     */
    public static final Uri selectNearbyBusinessUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_nearby_business");
    public static final Uri selectNearbyRewardUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_nearby_reward");
    public static final Uri selectBusinessCategoryUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_business_category");
    public static final Uri selectCardUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_card");
    public static final Uri selectCardCategoryUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_card_category");
    public static final Uri selectCustomerCardUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_customer_card");
    public static final Uri selectCustomerUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_customer");
    public static final Uri selectStamperUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_stamper");
    public static final Uri selectBranchUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_branch");
    public static final Uri selectNotificationUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_notification");
    public static final Uri selectTransactionUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_transaction");
    /**
     * Matched as 34 in query. That case returns every stamp_transaction row whose trn_cus_id is
     * zero or negative.
     */
    public static final Uri selectTransactionTempUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_transaction_temp");
    public static final Uri selectAllCampaignUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_all_campaign");
    public static final Uri selectAllStamperUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_all_stamper");
    public static final Uri selectStamperBusinessIdAndBranchIdsUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_stamper_business_id_and_branch_ids");
    public static final Uri selectStamperBusinessIdAndStamperSerialUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_stamper_business_id_and_stamper_serial");
    public static final Uri selectAllUserNotificationsUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_all_user_notifications");
    public static final Uri selectUserNotificationByIdUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_user_notification_by_id");
    /**
     * Update paths match as 1 to 4. update() turns each code into a plain db.update on branch,
     * stamp_transaction (two paths) or user_notification, using the caller's where clause.
     */
    public static final Uri updateBranchDistanceUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/update_branch_distance");
    public static final Uri updateTransactionTempUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/update_transaction_temp");
    public static final Uri updateTransactionMergeUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/update_transaction_merge");
    public static final Uri updateUserNotificationReadStatusAsReadUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/update_user_notification_read_status_as_read");
    /**
     * Delete paths match as 1 to 4. delete() removes rows from customer, stamp_transaction (two
     * paths) or user_notification, chosen only by the caller's where clause and arguments.
     */
    public static final Uri deleteCustomerUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/delete_customer");
    public static final Uri deleteStampTransactionUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/delete_stamp_transaction");
    public static final Uri deleteStampTransactionMistakeUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/delete_stamp_transaction_mistake");
    public static final Uri deleteUserNotificationUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/delete_user_notification");
    /**
     * Matched as 1000 in query. It runs a count over customer and always returns a single row with
     * the column count_customer.
     */
    public static final Uri selectCustomerMistakeUri = Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_customer_mistake");

    /**
     * Created in onCreate. Each query, insert, update, delete and bulkInsert call asks it for the
     * database before doing anything else.
     */
    private StampSchemaHelper databaseHelper;
    /**
     * Static and filled once, when the class loads, in the block below. Because the root code is
     * NO_MATCH, an unregistered path makes match() return -1, and -1 falls into each method's
     * default branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Supplies the country value and the server time that query filters on. bulkInsert compares
     * EVENT notification dates against the same server time. Set in onCreate.
     */
    private SettingsStore settings;

    static {
        // The same number appears in every group: insert_business, select_nearby_business,
        // update_branch_distance and delete_customer all match as 1. Only the called method
        // decides the meaning, so passing selectNearbyBusinessUri to bulkInsert runs the business
        // upsert in bulkInsert's case 1.
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_business", 1);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_campaign", 2);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_reward", 3);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_card", 4);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_branch", 5);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_area", 6);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_beacon", 7);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_stamper", 8);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_area_branch", 9);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_campaign_reward", 10);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_tab", 11);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_customer", 12);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_customer_campaign", 13);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_customer_campaign_reward", 14);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_transaction", 15);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_notification", 16);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_reward_branch", 17);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_payment", 18);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_beacon_notification", 19);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_user_notification", 20);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_business_inactive", 21);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_campaign_inactive", 22);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_reward_inactive", 23);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_card_inactive", 24);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_branch_inactive", 25);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_area_inactive", 26);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_beacon_inactive", 27);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_stamper_inactive", 28);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_area_branch_inactive", 29);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_campaign_reward_inactive", 30);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_tab_inactive", 31);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_customer_inactive", 32);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_customer_campaign_inactive", 33);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_customer_campaign_reward_inactive", 34);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_transaction_inactive", 35);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_notification_inactive", 36);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_reward_branch_inactive", 37);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_payment_inactive", 38);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_beacon_notification_inactive", 39);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "insert_user_notification_inactive", 40);
        // Select codes run from 1 to 50, plus 1000, and are not registered in numeric order. For
        // example, select_card_category is 33 and select_all_user_notifications is 49, so look a
        // path's number up here before editing its case in query.
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_nearby_business", 1);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_nearby_reward", 2);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_business_category", 3);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_reward_by_card_id", 4);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_card", 5);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_card_category", 33);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer_card", 6);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer", 7);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_search_business", 8);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_search_card", 9);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_search_reward", 10);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_reward_by_business_id", 11);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_card_by_business_id", 12);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_stamper", 13);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer_campaign_by_id", 23);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_campaign_by_id", 26);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_branch", 24);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_nearby_business_tag", 25);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_business_history", 27);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_all_user_notifications", 49);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_campaign_by_business_campaign_reward_id", 14);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer_campaign_by_business_id_and_card_id", 22);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer_campaign_by_customer_and_campaign_id", 42);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer_card_by_card_id", 15);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_active_customer_card_by_card_id", 41);

        // The # wildcard matches one segment made only of digits. select_card_by_id/card_id/7
        // therefore matches and select_card_by_id/card_id/x does not, and query later reads the
        // number back as path segment 2.
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_card_by_id/card_id/#", 16);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_transaction", 17);
        // Same shape as the card path. For select_customer_campaign_by_id/campaign_id/12 the
        // segments are select_customer_campaign_by_id, campaign_id and 12, so
        // getPathSegments().get(2) yields 12.
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer_campaign_by_id/campaign_id/#", 18);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_reward_rally_by_campaign_id", 19);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_reward_by_business_id_and_campaign_id", 20);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer_campaign_reward_by_campaign_id", 21);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer_campaign_reward_by_reward_id", 28);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_transaction_by_business_and_campaign_and_customer_id", 29);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_stamper_by_hardware_id", 30);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_all_business", 31);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_notification", 32);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_transaction_temp", 34);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_business_by_id", 35);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_card_by_business_campaign_id", 36);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_all_campaign", 37);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_all_stamper", 38);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer_campaign_reward_rally", 39);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_notification_by_id", 40);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_stamper_business_id_and_branch_ids", 43);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_stamper_business_id_and_stamper_serial", 44);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_payments_from_payment_ids", 45);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer_campaign_by_customer_id_and_card_id", 46);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_all_beacons", 47);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_available_beacon_notification", 48);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_user_notification_by_id", 50);
        // Update codes. Only update() reads these four, and in any other method the same numbers
        // select unrelated cases.
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "update_branch_distance", 1);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "update_transaction_temp", 2);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "update_transaction_merge", 3);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "update_user_notification_read_status_as_read", 4);
        // Delete codes. Only delete() reads these four; in query, insert and bulkInsert the same
        // numbers mean other operations.
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "delete_customer", 1);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "delete_stamp_transaction", 2);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "delete_stamp_transaction_mistake", 3);
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "delete_user_notification", 4);
        // The only code above 50. query's first case handles it.
        uriMatcher.addURI("com.pelderio.stamp.provider.stcontentprovider", "select_customer_mistake", 1000);
    }

    /**
     * Runs once per provider instance before requests are served, and returning true reports a
     * successful start. It opens no cursor and runs no SQL itself.
     */
    @Override
    public boolean onCreate() {
        // Both objects are built from the provider's context and kept for the instance's lifetime.
        // Every other method dereferences them without a null check.
        databaseHelper = new StampSchemaHelper(getContext());
        settings = new SettingsStore(getContext());
        return true;
    }

    /**
     * Maps the URI to a code, builds that code's SQL, runs it and returns the open cursor, which
     * the caller must close. The projection, selection, selectionArgs and sortOrder arguments are
     * not used by any case. Filters come only from the URI's query parameters, its path segments
     * and the settings store.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        // Obtained through the helper's writableDatabase() even though every statement in this
        // method only reads.
        SQLiteDatabase db = this.databaseHelper.writableDatabase();

        // Every case assigns cursor, registers its notification URI and breaks, so cursor is
        // always set when execution reaches the return. The default branch throws instead.
        switch (uriMatcher.match(uri)) {
            // Counts customers that meet any one of three tests: a cus_id of zero or less, one
            // fixed cus_id, or a cus_type of TEMP. COUNT always yields exactly one row, holding 0
            // when nothing matches.
            case 1000:
                String mistakeCheck = "SELECT COUNT(cus_id) as count_customer FROM customer WHERE cus_id <= 0 OR cus_id = 24539 OR cus_type = 'TEMP'";

                cursor = db.rawQuery(mistakeCheck, null);
                // Registers the cursor with the resolver under this same URI, so a change reported
                // on this URI tells the cursor's observers to requery. Every case does the same
                // with its own URI.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Nearby businesses. Each branch is joined to its business and to that business's
            // campaigns. A row is kept only when the branch, business and campaign are all ACTIVE,
            // the business country equals the stored country, and the campaign's publish window
            // contains the server time.
            case 1:
                String offset = uri.getQueryParameter("offset");

                // One server time fills both window bounds, so start <= t and end >= t must hold
                // together. With start 100 and end 200, t = 150 keeps the row and t = 250 drops
                // it.
                long currentTime = settings.getServerTime();

                // GROUP BY brn_bus_id folds all branch and campaign rows of a business into one
                // row. Because min() is the only aggregate, SQLite takes the other columns from
                // the row with the smallest brn_distance, so each result describes the nearest
                // branch and results are sorted by that distance, ascending.
                String nearbyBusinessSQL = "SELECT *," +
                        " min(br.brn_distance) as nearest " +
                        "FROM branch br " +
                        "INNER JOIN business b ON b.bus_id = br.brn_bus_id " +
                        "INNER JOIN campaign c ON c.cmp_bus_id = b.bus_id " +
                        "WHERE br.brn_status = 'ACTIVE' " +
                        "AND b.bus_status = 'ACTIVE' " +
                        "AND c.cmp_status = 'ACTIVE' " +
                        "AND b.bus_country = ? " +
                        "AND c.cmp_published_start <= ? " +
                        "AND c.cmp_published_end >= ? " +
                        "GROUP BY br.brn_bus_id " +
                        "ORDER BY nearest ";

                // The three bound values fill the three ? marks in order: the stored country, then
                // the server time for the start bound, then the server time for the end bound.
                cursor = db.rawQuery(nearbyBusinessSQL, new String[] {settings.getCountry(),
                        currentTime + "", currentTime + ""});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Nearby rewards. The inner SELECT gives each reward the distance of its nearest
            // ACTIVE branch, found through reward_branch. The outer query joins the reward's
            // campaign_reward, campaign, card and business rows and keeps only ACTIVE, published,
            // on-platform entries in the stored country, 20 per page.
            case 2:
                offset = uri.getQueryParameter("offset");
                // platform_version goes into the SQL unquoted, so it must be a numeric literal.
                // Version 5 keeps cmp_platform 3 and 5 but drops 6. An absent parameter becomes
                // the word null, the comparison is never true, and no rows come back.
                String platformVersion = uri.getQueryParameter("platform_version");
                // The country is quoted directly into the text rather than bound. That is why this
                // query has only four ? marks, all of them for the server time.
                String businessCondition = "AND bus.bus_country = " + "'" + settings.getCountry() + "' ";

                // The three NOT LIKE tests drop campaign_reward rows whose cmpr_type contains
                // REWARD, WEB or NONE anywhere, ASCII case ignored as LIKE does, so a type like
                // X_REWARD is excluded too. The LEFT OUTER JOINs behave as inner joins here,
                // because the WHERE tests reject the nulls they would add.
                String nearbyRewardCondition =
                        "SELECT * FROM (SELECT *, min(b.brn_distance) nearest FROM branch b " +
                        "INNER JOIN reward_branch rb ON b.brn_id = rb.brn_id " +
                        "WHERE b.brn_status = 'ACTIVE' " +
                        "GROUP BY rb.rwd_id " +
                        "ORDER BY nearest) " +
                        "nearby_reward " +
                        " LEFT OUTER JOIN reward r ON nearby_reward.rwd_id = r.rwd_id " +
                        " LEFT OUTER JOIN campaign_reward cmpr ON cmpr.cmpr_rwd_id = r.rwd_id " +
                        "LEFT OUTER JOIN campaign cmp ON cmp.cmp_id = cmpr.cmpr_cmp_id " +
                        "LEFT OUTER JOIN card c ON cmp.cmp_crd_id = c.crd_id " +
                        "LEFT OUTER JOIN business bus ON bus.bus_id = cmp.cmp_bus_id " +
                        "WHERE r.rwd_status = 'ACTIVE' " +
                        "AND cmpr.cmpr_status = 'ACTIVE' " +
                        "AND cmp.cmp_status = 'ACTIVE' " +
                        "AND bus.bus_status = 'ACTIVE' " +
                        "AND cmpr.cmpr_type not like '%REWARD%' " +
                        "AND cmpr.cmpr_type not like '%WEB%' " +
                        "AND cmpr.cmpr_type not like '%NONE%' " +
                        "AND cmp.cmp_platform <= " + platformVersion + " " +
                        businessCondition +
                        "AND cmp.cmp_published_start <= ? " +
                        "AND cmp.cmp_published_end >= ? " +
                        "AND cmpr.cmpr_published_start <= ? " +
                        "AND cmpr.cmpr_published_end >= ? " +
                        "ORDER BY nearby_reward.nearest, cmpr.cmpr_type, cmpr.cmpr_render_weight, cmpr.cmpr_point, cmpr.cmpr_rwd_id " +
                        "LIMIT 20 OFFSET " + offset;
                // This one server time is bound four times: for the campaign's start and end and
                // for the campaign_reward's start and end. A reward appears only while both
                // windows contain that moment.
                long time = settings.getServerTime();

                // Rows sort by nearest distance, then cmpr_type, render weight, point and reward
                // id. LIMIT 20 OFFSET n returns rows n+1 to n+20, so offset 40 yields rows 41 to
                // 60, the third page.
                cursor = db.rawQuery(nearbyRewardCondition, new String[]{time + "", time + "", time + "", time + ""});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Returns every tab row with four named columns, unfiltered and with no ordering
            // clause. This is the only case that goes through db.query instead of raw SQL.
            case 3:
                cursor = db.query("tab", new String[] {"tab_id", "tab_name", "tab_tag",
                    "tab_image"}, null, null, null, null, null);
                
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Rewards on one card. Uses the same nearest-branch ranking and 20-row paging as code
            // 2, restricted to crd_id equal to card_id. It also requires an ACTIVE card and an
            // ACTIVE customer row joined through cus_crd_id. Only the REWARD substring is excluded
            // here, and there is no platform test.
            case 4:
                // card_id and offset are pasted into the SQL unquoted, so both must be integer
                // literals. card_id 7 becomes crd.crd_id = 7, and offset 20 starts at the 21st
                // row.
                String cardId = uri.getQueryParameter("card_id");
                offset = uri.getQueryParameter("offset");
                businessCondition = "AND bus.bus_country = " + "'" + settings.getCountry() + "' ";

                String rewardByCardIdCondition = "SELECT * FROM (SELECT *, min(b.brn_distance) nearest FROM branch b " +
                        "INNER JOIN reward_branch rb ON b.brn_id = rb.brn_id " +
                        "WHERE b.brn_status = 'ACTIVE' " +
                        "GROUP BY rb.rwd_id " +
                        "ORDER BY nearest) " +
                        "nearby_reward LEFT OUTER JOIN reward rwd on nearby_reward.rwd_id = rwd.rwd_id " +
                        "LEFT OUTER JOIN campaign_reward cmpr on cmpr.cmpr_rwd_id = rwd.rwd_id " +
                        "LEFT OUTER JOIN campaign cmp on cmp.cmp_id = cmpr.cmpr_cmp_id " +
                        "LEFT OUTER JOIN card crd on cmp.cmp_crd_id = crd.crd_id " +
                        "LEFT OUTER JOIN customer cus on cmp.cmp_crd_id = cus.cus_crd_id " +
                        "LEFT OUTER JOIN business bus on bus.bus_id = cmp.cmp_bus_id " +
                        "WHERE rwd.rwd_status = 'ACTIVE' " +
                        "AND cmpr.cmpr_status = 'ACTIVE' " +
                        "AND cmp.cmp_status = 'ACTIVE' " +
                        "AND crd.crd_status = 'ACTIVE' " +
                        "AND bus.bus_status = 'ACTIVE' " +
                        "AND cus.cus_status = 'ACTIVE' " +
                        "AND cmpr.cmpr_type not like '%REWARD%' " +
                        "AND crd.crd_id = " + cardId + " " +
                        businessCondition +
                        "AND cmp.cmp_published_start <= ? " +
                        "AND cmp.cmp_published_end >= ? " +
                        "AND cmpr.cmpr_published_start <= ? " +
                        "AND cmpr.cmpr_published_end >= ? " +
                        "ORDER BY nearby_reward.nearest " +
                        "LIMIT 20 OFFSET " + offset;
                time = settings.getServerTime();

                // The trailing comma in this array initializer is legal Java and adds no fifth
                // element. The four times fill campaign start, campaign end, campaign_reward start
                // and campaign_reward end, in that order.
                cursor = db.rawQuery(rewardByCardIdCondition, new String[]{time + "", time + "", time + "", time + "",});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Cards that are ACTIVE, match the name pattern, and have no customer row. After the
            // LEFT OUTER JOIN, cus_status is null when no customer references the card, or when
            // the matched row's status is itself null, and the last test keeps exactly those rows.
            case 5:
                String cardCondition = "SELECT * FROM card " +
                        "LEFT OUTER JOIN customer on crd_id = cus_crd_id " +
                        "WHERE crd_status = 'ACTIVE' " +
                        " AND crd_name LIKE '%%%@%%' " +
                        " AND cus_status is null";

                cursor = db.rawQuery(cardCondition, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // ACTIVE cards of type MEMBERSHIP or CREDIT that have an ACTIVE customer row, sorted
            // by crd_id. The WHERE test on cus_status discards unmatched rows, so this LEFT OUTER
            // JOIN acts as an inner join.
            case 6:
                String customerCardCondition = "SELECT * FROM card crd" +
                        " LEFT OUTER JOIN customer cus on crd.crd_id = cus.cus_crd_id" +
                        " WHERE " +
                        "crd.crd_status = 'ACTIVE' AND " +
                        "cus.cus_status = 'ACTIVE' AND " +
                        "crd.crd_type in ('MEMBERSHIP', 'CREDIT') " +
                        "ORDER BY crd.crd_id";

                cursor = db.rawQuery(customerCardCondition, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Every customer row whose cus_type is one of the three listed values, whatever its
            // status and in no set order.
            case 7:
                String customerCondition = "select * from customer where cus_type in ('STAMP', 'FACEBOOK', 'TEMP')";

                cursor = db.rawQuery(customerCondition, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Business search. The term is wrapped as %term% and bound, so it matches anywhere in
            // bus_name, ignoring ASCII case: cafe matches Old Cafe. If search_str is absent, the
            // bound pattern becomes %null%.
            case 8:
                String searchStr = uri.getQueryParameter("search_str");

                // Grouped by business with no ORDER BY, so each business appears once, with
                // columns from an arbitrary one of its matching rows.
                String searchBusinessSql = "SELECT *" +
                        "FROM branch brn INNER JOIN business bus ON bus.bus_id = brn.brn_bus_id " +
                        "INNER JOIN campaign cmp ON cmp.cmp_bus_id = bus.bus_id " +
                        "WHERE bus.bus_name LIKE ?" +
                        " AND brn.brn_status = 'ACTIVE' " +
                        "AND bus.bus_status = 'ACTIVE' " +
                        "AND cmp.cmp_status = 'ACTIVE' " +
                        "AND bus.bus_country = " + "'" + settings.getCountry() + "'" +
                        "AND cmp.cmp_published_start <= ? " +
                        "AND cmp.cmp_published_end >= ? " +
                        "GROUP BY brn.brn_bus_id ";

                time = settings.getServerTime();

                // Bound order matches the ? marks: the pattern, then the server time for the start
                // bound and for the end bound. The country is already in the text.
                cursor = db.rawQuery(searchBusinessSql, new String[] {"%" + searchStr + "%", time + "", time + ""});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Card search over ACTIVE cards whose name contains the term. Names containing a fixed
            // phrase and cards of type BUSINESS are left out. The correlated subquery adds
            // count_cus_id, the number of ACTIVE customer rows referencing each card, so a card
            // nobody holds shows 0.
            case 9:
                searchStr = uri.getQueryParameter("search_str");

                String searchCardSql = "SELECT *, " +
                        "(SELECT count(cus_id) FROM customer where cus_crd_id = crd_id and cus_status = 'ACTIVE') count_cus_id " +
                        "FROM card crd " +
                        "WHERE crd_status = 'ACTIVE' " +
                        " AND crd_name LIKE ? " +
                        " AND crd_name not like '%%STAMP POINT%%' " +
                        "AND crd_type is not 'BUSINESS'";

                // crd_type is not 'BUSINESS' uses IS NOT, so a card whose crd_type is null still
                // passes; with != that comparison yields null and the row would drop.
                cursor = db.rawQuery(searchCardSql, new String[] {"%" + searchStr + "%"});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Reward search. The term is matched against the reward name or the business name,
            // both bound as %term%. Kept entries are ACTIVE, published, on-platform and in the
            // stored country, and the same three cmpr_type substrings as code 2 are excluded. No
            // paging or ordering applies.
            case 10:
                searchStr = uri.getQueryParameter("search_str");
                platformVersion = uri.getQueryParameter("platform_version");

                String searchRewardSql = "SELECT * FROM reward " +
                        "LEFT OUTER JOIN campaign_reward ON rwd_id = cmpr_rwd_id " +
                        "LEFT OUTER JOIN campaign ON cmp_id = cmpr_cmp_id " +
                        "LEFT OUTER JOIN card ON cmp_crd_id = crd_id " +
                        "LEFT OUTER JOIN business ON bus_id = cmp_bus_id " +
                        "WHERE (rwd_name LIKE ? OR bus_name LIKE ?) " +
                        "AND bus_country = '" + settings.getCountry() + "' " +
                        "AND cmpr_type not like '%REWARD%' " +
                        "AND cmpr_type not like '%WEB%' " +
                        "AND cmpr_type not like '%NONE%' " +
                        "AND rwd_status = 'ACTIVE' " +
                        "AND cmpr_status = 'ACTIVE' " +
                        "AND cmp_status = 'ACTIVE' " +
                        "AND bus_status = 'ACTIVE' " +
                        "AND cmp_platform <=" + platformVersion + " " +
                        "AND cmp_published_start <= ? " +
                        "AND cmp_published_end >= ? " +
                        "AND cmpr_published_start <= ? " +
                        "AND cmpr_published_end >= ? ";

                time = settings.getServerTime();

                // Six values fill the ? marks in order: the two name patterns, then the campaign
                // start and end times, then the campaign_reward start and end times.
                cursor = db.rawQuery(searchRewardSql, new String[]{"%" + searchStr + "%", "%" + searchStr + "%",
                        time + "", time + "", time + "", time + ""});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // All ACTIVE rewards of one business across its campaigns, filtered like code 10 but
            // by bus_id instead of a search term. Ordered by cmpr_type, render weight, point and
            // reward id, with no paging.
            case 11:
                String businessId = uri.getQueryParameter("business_id");
                platformVersion = uri.getQueryParameter("platform_version");

                String rewardByBusinessId = "SELECT * FROM reward r " +
                        "LEFT OUTER JOIN campaign_reward ON cmpr_rwd_id = r.rwd_id " +
                        "LEFT OUTER JOIN campaign ON cmp_id = cmpr_cmp_id " +
                        "LEFT OUTER JOIN card ON cmp_crd_id = crd_id " +
                        "LEFT OUTER JOIN business ON bus_id = cmp_bus_id " +
                        "WHERE rwd_status = 'ACTIVE' " +
                        "AND cmpr_status = 'ACTIVE' " +
                        "AND cmp_status = 'ACTIVE' " +
                        "AND bus_status = 'ACTIVE' " +
                        "AND cmpr_type not like '%REWARD%' " +
                        "AND cmpr_type not like '%WEB%' " +
                        "AND cmpr_type not like '%NONE%' " +
                        "AND bus_id = " + businessId + " " +
                        "AND cmp_platform <=" + platformVersion + " " +
                        "AND cmp_published_start <= ? " +
                        "AND cmp_published_end >= ? " +
                        "AND cmpr_published_start <= ? " +
                        "AND cmpr_published_end >= ? " +
                        "ORDER BY cmpr_type, cmpr_render_weight, cmpr_point,  rwd_id";
                time = settings.getServerTime();

                // Four copies of the server time, for the campaign window and the campaign_reward
                // window. business_id and platform_version are already pasted into the text as
                // unquoted numbers.
                cursor = db.rawQuery(rewardByBusinessId, new String[]{time + "", time + "", time + "", time + ""});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // ACTIVE, published campaigns of one business at or below the platform version, each
            // with its card joined. They sort by cmp_card_tier, then by a CASE rank: LOYALTY 0,
            // RALLY 1, COUPON 2. Any other cmp_type gets null from the CASE, and SQLite sorts null
            // before numbers in ascending order, so such campaigns come first within their tier.
            case 12:
                businessId = uri.getQueryParameter("business_id");
                platformVersion = uri.getQueryParameter("platform_version");
                String cardByBusinessId = "SELECT * " +
                        " FROM campaign " +
                        " LEFT JOIN card ON cmp_crd_id = crd_id " +
                        " WHERE cmp_bus_id = " + businessId + " " +
                        "AND cmp_status = 'ACTIVE' " +
                        "AND cmp_published_start <= ? " +
                        "AND cmp_published_end >= ? " +
                        "AND cmp_platform <= " + platformVersion + " " +
                        "ORDER BY cmp_card_tier, " +
                        "CASE cmp_type " +
                        "WHEN 'LOYALTY' THEN 0 " +
                        "WHEN 'RALLY' THEN 1 " +
                        "WHEN 'COUPON' THEN 2 " +
                        "END";
                time = settings.getServerTime();

                // Both bound values are the server time, for the campaign publish start and end.
                // The platform and business id sit in the text.
                cursor = db.rawQuery(cardByBusinessId, new String[] {time + "", time + ""});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 13:
                // This case reads the parameter named businessID, not business_id as codes 11, 12
                // and 14 do. A URI built with the other name leaves it null, the SQL then compares
                // stp_bus_id with null, and nothing is returned.
                businessId = uri.getQueryParameter("businessID");

                // Only ACTIVE stampers of that business are returned, in no set order.
                String stamperByBusinessSql = "SELECT * FROM stamper WHERE stp_bus_id = " + businessId + " " +
                        "AND stp_status = 'ACTIVE'";

                cursor = db.rawQuery(stamperByBusinessSql, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // One reward, looked up by business, campaign and reward id together, with the three
            // parameters pasted into the text. The WHERE tests on bus and cmp columns drop rows
            // the LEFT OUTER JOINs could not fill. No status filter applies, so inactive entries
            // come back too.
            case 14:
                String busCampaignRewardID = "SELECT * FROM reward rwd LEFT OUTER JOIN business bus ON rwd.rwd_bus_id = bus.bus_id" +
                        " LEFT OUTER JOIN campaign_reward cmpr ON rwd.rwd_id = cmpr.cmpr_rwd_id" +
                        " LEFT OUTER JOIN campaign cmp ON cmpr.cmpr_cmp_id = cmp.cmp_id" +
                        " LEFT OUTER JOIN card crd ON cmp.cmp_crd_id = crd.crd_id WHERE bus.bus_id = " + uri.getQueryParameter("business_id") +
                        " AND cmp.cmp_id = " + uri.getQueryParameter("campaign_id") +
                        " AND rwd.rwd_id = " + uri.getQueryParameter("reward_id");

                cursor = db.rawQuery(busCampaignRewardID, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // customer_campaign rows for one campaign and one customer, bound in that order. Only
            // cusc_status must be ACTIVE; the customer's and campaign's own statuses are not
            // checked.
            case 42:
                String customerId = uri.getQueryParameter("customer_id");

                String customerCampaignByCampaignIDandCustomerIDSQL = "SELECT * FROM campaign cmp " +
                        "INNER JOIN customer_campaign cusc ON cmp.cmp_id = cusc.cusc_cmp_id " +
                        "INNER JOIN customer cus ON cusc.cusc_cus_id = cus.cus_id " +
                        "WHERE cusc.cusc_cmp_id = ? " +
                        " AND cusc.cusc_cus_id = ? " +
                        " AND cusc.cusc_status = 'ACTIVE'";

                // campaign_id is read directly from the URI and bound first; customer_id fills the
                // second mark. A missing parameter binds as SQL null and matches nothing.
                cursor = db.rawQuery(customerCampaignByCampaignIDandCustomerIDSQL,
                        new String[] {uri.getQueryParameter("campaign_id"), customerId});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // All customers linked to one card, whatever their status. The inner join drops
            // customers whose cus_crd_id has no card row.
            case 15:
                String cardCustomer = "SELECT * FROM customer " +
                        "INNER JOIN card on customer.cus_crd_id = card.crd_id " +
                        "WHERE card.crd_id = " + uri.getQueryParameter("card_id");

                cursor = db.rawQuery(cardCustomer, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // Same as code 15 but keeps only ACTIVE customers.
            case 41:
                String activeCardCustomer = "SELECT * FROM customer " +
                        "INNER JOIN card on customer.cus_crd_id = card.crd_id " +
                        "WHERE card.crd_id = " + uri.getQueryParameter("card_id") +
                        " AND cus_status = 'ACTIVE'" ;

                cursor = db.rawQuery(activeCardCustomer, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 16:
                // Here the card id comes from the path rather than a query parameter. The
                // matcher's # already guaranteed that segment is digits, so it is always a valid
                // number in the SQL.
                String selectedCardId = uri.getPathSegments().get(2);

                String cardStatement = "select * from card where crd_id = " + selectedCardId;

                cursor = db.rawQuery(cardStatement, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // Every stamp_transaction row, unfiltered and unordered.
            case 17:
                String transactionCondition = "SELECT * FROM stamp_transaction";

                cursor = db.rawQuery(transactionCondition, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 18:
                // Again path segment 2, digits only. The campaign is joined with all of its
                // customer_campaign rows, and no status filter applies.
                String selectedCampaignId = uri.getPathSegments().get(2);

                String customerCampaignCondition = " select * from campaign inner join customer_campaign " +
                        "on campaign.cmp_id = customer_campaign.cusc_cmp_id " +
                        "where customer_campaign.cusc_cmp_id = " + selectedCampaignId;

                cursor = db.rawQuery(customerCampaignCondition, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // Rewards for a rally campaign. This is the reverse of codes 2, 10 and 11: it keeps
            // only campaign_reward rows whose cmpr_type contains REWARD. Only the campaign_reward
            // publish window is checked, not the campaign's. Ordered by render weight, point and
            // cmpr_rwd_id.
            case 19:
                String campaignId = uri.getQueryParameter("campaign_id");

                String rewardRallyByCampaignId = "SELECT * FROM reward r LEFT OUTER JOIN campaign_reward ON cmpr_rwd_id = r.rwd_id " +
                        "LEFT OUTER JOIN campaign ON cmp_id = cmpr_cmp_id " +
                        "LEFT OUTER JOIN card ON cmp_crd_id = crd_id " +
                        "LEFT OUTER JOIN business ON bus_id = cmp_bus_id " +
                        "WHERE rwd_status = 'ACTIVE' " +
                        "AND cmpr_status = 'ACTIVE' " +
                        "AND cmp_status = 'ACTIVE' " +
                        "AND bus_status = 'ACTIVE' " +
                        "AND cmpr_type like '%REWARD%' " +
                        "AND cmp_id = " + campaignId + " " +
                        "AND cmpr_published_start <= ? " +
                        "AND cmpr_published_end >= ? " +
                        "ORDER BY cmpr_render_weight, cmpr_point, cmpr_rwd_id";
                time = settings.getServerTime();

                cursor = db.rawQuery(rewardRallyByCampaignId, new String[]{time + "", time + ""});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Rewards of one business and campaign whose cmpr_type contains the given type text. A
            // cmpr_type parameter of REWARD matches any type containing that word. Both publish
            // windows must contain the server time.
            case 20:
                businessId = uri.getQueryParameter("business_id");
                campaignId = uri.getQueryParameter("campaign_id");
                String cmprType = uri.getQueryParameter("cmpr_type");

                String rewardRallyByBusinessCampaignId = "SELECT * FROM reward r LEFT OUTER JOIN campaign_reward ON cmpr_rwd_id = r.rwd_id " +
                        "LEFT OUTER JOIN campaign ON cmp_id = cmpr_cmp_id " +
                        "LEFT OUTER JOIN card ON cmp_crd_id = crd_id " +
                        "LEFT OUTER JOIN business ON bus_id = cmp_bus_id " +
                        "WHERE rwd_status = 'ACTIVE' " +
                        "AND cmpr_status = 'ACTIVE' " +
                        "AND cmp_status = 'ACTIVE' " +
                        "AND bus_status = 'ACTIVE' " +
                        "AND cmpr_type like ? " +
                        "AND bus_id = " + businessId + " " +
                        "AND cmp_id = " + campaignId + " " +
                        "AND cmp_published_start <= ? " +
                        "AND cmp_published_end >= ? " +
                        "AND cmpr_published_start <= ? " +
                        "AND cmpr_published_end >= ? " +
                        "ORDER BY cmpr_render_weight, cmpr_point, cmpr_rwd_id";
                time = settings.getServerTime();

                // Bound order: the %type% pattern, then the four times. An absent cmpr_type
                // parameter becomes the pattern %null%.
                cursor = db.rawQuery(rewardRallyByBusinessCampaignId, new String[]{"%" + cmprType + "%",
                        time + "", time + "", time + "", time + ""});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // customer_campaign_reward rows for one campaign, each joined to its ACTIVE customer
            // and that customer's customer_campaign rows. The second join matches on customer id
            // only, so a customer with 3 customer_campaign rows and 2 matching reward rows
            // contributes 6 rows.
            case 21:
                campaignId = uri.getQueryParameter("campaign_id");

                String customerCampaignRewardByCampaignIdSQL = "SELECT * FROM customer " +
                        " INNER JOIN customer_campaign ON cus_id = cusc_cus_id " +
                        "INNER JOIN customer_campaign_reward ON cusc_cus_id = ccr_cus_id " +
                        "WHERE ccr_cmp_id = " + campaignId + " " +
                        "AND cus_status = 'ACTIVE'";

                cursor = db.rawQuery(customerCampaignRewardByCampaignIdSQL, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // Campaigns of one business on one card, each joined to that card and to every
            // customer row holding it. No status is checked.
            case 22:
                businessId = uri.getQueryParameter("business_id");
                String campaignCardId = uri.getQueryParameter("card_id");

                String cardCampaignCondition =  "select * from campaign " +
                        "inner join card on campaign.cmp_crd_id = card.crd_id " +
                        "inner join customer on card.crd_id = customer.cus_crd_id " +
                        "where cmp_bus_id = " + businessId + " " +
                        "and cmp_crd_id = " + campaignCardId;

                cursor = db.rawQuery(cardCampaignCondition, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // customer_campaign rows of one campaign where both the customer_campaign row and the
            // customer are ACTIVE, with the campaign columns attached.
            case 23:
                campaignId = uri.getQueryParameter("campaign_id");

                String customerCampaignConditionsSQL = "SELECT * FROM campaign cmp " +
                        "INNER JOIN customer_campaign cusc ON cmp.cmp_id = cusc.cusc_cmp_id " +
                        "INNER JOIN customer cus ON cusc.cusc_cus_id = cus.cus_id " +
                        "WHERE cusc.cusc_cmp_id = " + campaignId + " " +
                        "AND cusc.cusc_status = 'ACTIVE' AND cus.cus_status = 'ACTIVE'";

                cursor = db.rawQuery(customerCampaignConditionsSQL, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // Every branch row, including inactive ones, with no ordering.
            case 24:
                String branchCondition = "select * from branch";

                cursor = db.rawQuery(branchCondition, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // Nearby businesses narrowed by a caller-supplied condition. whereTag is pasted into
            // the WHERE clause as SQL, so it must be a complete boolean expression over the joined
            // tables. It is not parenthesised, so a fragment containing OR combines with the
            // neighbouring AND terms by normal SQL precedence.
            case 25:
                String whereTag, query;
                offset = uri.getQueryParameter("offset");

                whereTag = uri.getQueryParameter("whereTag");

                query = "SELECT *, min(brn.brn_distance) as nearest " +
                        "FROM branch brn " +
                        "INNER JOIN business bus ON bus.bus_id = brn.brn_bus_id " +
                        "INNER JOIN campaign cmp ON cmp.cmp_bus_id = bus.bus_id " +
                        "WHERE brn.brn_status = 'ACTIVE' " +
                        "AND bus.bus_status = 'ACTIVE' " +
                        "AND cmp.cmp_status = 'ACTIVE' " +
                        "AND " + whereTag + " " +
                        "AND bus.bus_country = ?" +
                        "AND cmp.cmp_published_start <= ? " +
                        "AND cmp.cmp_published_end >= ? " +
                        "GROUP BY brn.brn_bus_id " +
                        "ORDER BY nearest";

                time = settings.getServerTime();

                // Same bound values and the same nearest-branch grouping and sort as code 1. The
                // offset parameter read above plays no part in the SQL.
                cursor = db.rawQuery(query, new String[] {settings.getCountry(), time + "", time + ""});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // One campaign row by id, whatever its status.
            case 26:
                campaignId = uri.getQueryParameter("campaign_id");

                String campaignCondition = "SELECT * FROM campaign cmp " +
                        "WHERE cmp.cmp_id = " + campaignId;

                cursor = db.rawQuery(campaignCondition, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // Business history: ACTIVE customer_campaign rows with their campaign and business, in
            // the stored country and inside the campaign window. The LEFT JOINs act as inner joins
            // because the WHERE tests their columns.
            case 27:
                // GROUP BY bus_id with no aggregate lets SQLite take each group's columns from an
                // arbitrary row of that group. The cusc_last_visited_date used for the ascending
                // sort is therefore one of the business's visit dates, not necessarily its latest.
                query = "SELECT * FROM customer_campaign LEFT JOIN campaign " +
                        "ON cusc_cmp_id = cmp_id " +
                        "LEFT JOIN business ON cmp_bus_id = bus_id " +
                        "WHERE cusc_status = 'ACTIVE' " +
                        "AND cmp_status = 'ACTIVE' " +
                        "AND bus_status = 'ACTIVE' " +
                        "AND bus_country = ?" +
                        "AND cmp_published_start <= ? " +
                        "AND cmp_published_end >= ? " +
                        "GROUP BY bus_id ORDER BY cusc_last_visited_date ASC";
                time = settings.getServerTime();

                cursor = db.rawQuery(query, new String[] {settings.getCountry(), time + "", time + ""});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // A customer's ACTIVE customer_campaign_reward rows for one campaign and one reward.
            // All three ids are pasted in unquoted and must be integer literals.
            case 28:
                customerId = uri.getQueryParameter("customer_id");
                campaignId = uri.getQueryParameter("campaign_id");
                String rewardId = uri.getQueryParameter("reward_id");

                String customerCampaignRewardWhere = "SELECT * FROM customer_campaign_reward "
                        + "WHERE ccr_cmp_id = " + campaignId
                        + " AND ccr_cus_id = " + customerId
                        + " AND ccr_rwd_id = " + rewardId
                        + " AND ccr_status = 'ACTIVE'";

                cursor = db.rawQuery(customerCampaignRewardWhere, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // Stamp transactions of one customer within one campaign and business, of any status
            // and in no set order.
            case 29:
                campaignId = uri.getQueryParameter("campaign_id");
                businessId = uri.getQueryParameter("business_id");
                customerId = uri.getQueryParameter("customer_id");

                String stampTransactionCondition = "SELECT * FROM stamp_transaction trn"
                            + " WHERE trn.trn_cmp_id = " + campaignId
                            + " AND trn.trn_bus_id = " + businessId
                            + " AND trn.trn_cus_id = " + customerId;

                cursor = db.rawQuery(stampTransactionCondition, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 30:
                // The hardware id is pasted into the SQL without quotes, so it must already be a
                // valid SQL literal. A numeric id such as 42 compares directly with
                // stp_hardware_id.
                String stamperHardwareID = uri.getQueryParameter("stamper_hardware_id");

                String stamperHardwareIDCondition = "SELECT * FROM stamper " +
                        "WHERE stp_hardware_id = " + stamperHardwareID;

                cursor = db.rawQuery(stamperHardwareIDCondition, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // Same filters and grouping as code 1, but with no min() and no ORDER BY. Each
            // business appears once, with columns from an arbitrary one of its rows, in no set
            // order.
            case 31:
                offset = uri.getQueryParameter("offset");

                currentTime = settings.getServerTime();

                String allBusiness = "SELECT *" +
                        "FROM branch brn INNER JOIN business bus ON bus.bus_id = brn.brn_bus_id " +
                        "INNER JOIN campaign cmp ON cmp.cmp_bus_id = bus.bus_id " +
                        "WHERE brn.brn_status = 'ACTIVE' " +
                        "AND bus.bus_status = 'ACTIVE' " +
                        "AND cmp.cmp_status = 'ACTIVE' " +
                        "AND bus.bus_country = ?" +
                        "AND cmp.cmp_published_start <= ? " +
                        "AND cmp.cmp_published_end >= ? " +
                        "GROUP BY brn.brn_bus_id ";

                cursor = db.rawQuery(allBusiness, new String[] {settings.getCountry(),
                        currentTime + "", currentTime + ""});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // ACTIVE notifications whose noti_publish_status is 0. bulkInsert's notification case
            // writes 0 for entries it treats as still unpublished and 1 otherwise, so this returns
            // the pending ones.
            case 32:
                String activeNotificationSql = "SELECT * FROM notification WHERE noti_status = 'ACTIVE' AND noti_publish_status = 0";

                cursor = db.rawQuery(activeNotificationSql, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // Like code 6 but with an inner join and no customer status test. Every customer row
            // on an ACTIVE MEMBERSHIP or CREDIT card is returned, unsorted.
            case 33:
                String cardCategorySql = "SELECT * FROM card INNER JOIN customer on crd_id = cus_crd_id " +
                        "WHERE crd_status = 'ACTIVE' " +
                        "AND crd_type in ('MEMBERSHIP', 'CREDIT')";

                cursor = db.rawQuery(cardCategorySql, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // A single row whose stamper_size counts ACTIVE stampers; 0 when there are none.
            case 38:
                String countStamperSql = "SELECT COUNT(*) as stamper_size FROM stamper WHERE stp_status = 'ACTIVE'";

                cursor = db.rawQuery(countStamperSql, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // A single row whose campaign_size counts ACTIVE campaigns, regardless of publish
            // window or platform.
            case 37:
                String countCampaignSql = "SELECT COUNT(*) as campaign_size FROM campaign WHERE cmp_status = 'ACTIVE'";

                cursor = db.rawQuery(countCampaignSql, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            // One business by id, whatever its status. The braces give this case its own scope for
            // selectedBusinessId.
            case 35: {
                String selectedBusinessId = uri.getQueryParameter("business_id");

                String businessWhereId = "select * FROM business WHERE bus_id = " + selectedBusinessId;

                cursor = db.rawQuery(businessWhereId, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            // A campaign and its card for one business and campaign id. The platform bound is
            // fixed at 10 here instead of coming from the URI, and no publish window is checked.
            case 36:
                campaignId = uri.getQueryParameter("campaign_id");
                businessId = uri.getQueryParameter("business_id");

                String cardWhere = "SELECT *  FROM campaign  LEFT JOIN card ON cmp_crd_id = crd_id  " +
                        "WHERE cmp_bus_id = " + businessId + " " +
                        "AND cmp_id = " + campaignId + " " +
                        "AND cmp_status = 'ACTIVE' " +
                        "AND cmp_platform <= 10";

                cursor = db.rawQuery(cardWhere, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Stamp transactions whose customer id is zero or negative. Code 1000 counts customers
            // with the same non-positive id test.
            case 34: {
                String transactionTempSql = "SELECT * " +
                        "FROM stamp_transaction WHERE trn_cus_id <= 0";

                cursor = db.rawQuery(transactionTempSql, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case 39: {
                campaignId = uri.getQueryParameter("campaign_id");

                // require_reward_ids is placed right after IN with no parentheses added, so the
                // parameter must carry its own: (3,5) gives ccr_rwd_id IN (3,5). Codes 43 and 45
                // instead wrap a bare list. Only rows whose ccr_counter is above 0 are kept.
                StringBuilder customerCampaignRewards = new StringBuilder("SELECT * FROM customer_campaign_reward cmpr " +
                        "WHERE cmpr.ccr_cmp_id = " + campaignId + " " +
                        "AND cmpr.ccr_rwd_id IN " + uri.getQueryParameter("require_reward_ids") + " " +
                        "AND cmpr.ccr_status = 'ACTIVE' " +
                        "AND cmpr.ccr_counter > 0");

                cursor = db.rawQuery(customerCampaignRewards.toString(), null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case 40: {// notification_id
                // One ACTIVE notification, with the notification_id parameter appended to the text
                // unquoted.
                StringBuilder notificationWhere = new StringBuilder(" SELECT * FROM notification WHERE noti_status = 'ACTIVE' AND noti_id = ");
                notificationWhere.append(uri.getQueryParameter("notification_id"));

                cursor = db.rawQuery(notificationWhere.toString(), null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            // Stampers of one business and version, limited to a set of branches. branchIds is a
            // bare comma list that this code wraps in parentheses, so 4,9 becomes stp_brn_id in
            // (4,9). Only ACTIVE stampers are returned.
            case 43: {
                businessId = uri.getQueryParameter("businessID");

                String branches = uri.getQueryParameter("branchIds");
                String version = uri.getQueryParameter("version");

                String stamperListWhere = "SELECT * FROM stamper WHERE stp_bus_id = " + businessId + " AND stp_version = " + version +  " AND stp_brn_id in (" + branches + ") AND stp_status = 'ACTIVE'";

                cursor = db.rawQuery(stamperListWhere, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            case 44: {
                businessId = uri.getQueryParameter("businessID");
                String stamperSerial = uri.getQueryParameter("stamperSerial");

                // The serial is bound rather than pasted, while the business id is pasted.
                // String.valueOf returns a non-null serial unchanged and turns a missing one into
                // the text null.
                String stamperSerialWhere = "SELECT * FROM stamper WHERE stp_bus_id = " + businessId + " AND stp_serial = ? AND stp_status = 'ACTIVE'";

                cursor = db.rawQuery(stamperSerialWhere, new String[] {String.valueOf(stamperSerial)});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            // payment_ids is a bare comma list wrapped in parentheses here, as branchIds is in
            // code 43. Only ACTIVE payments are returned.
            case 45: {
                String paymentIds = uri.getQueryParameter("payment_ids");

                String paymentsWhere = "SELECT * FROM payment WHERE pym_id IN (" + paymentIds + ") AND pym_status = 'ACTIVE'";

                cursor = db.rawQuery(paymentsWhere, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            // Campaigns of one customer on one card, both ids bound. COUPON campaigns are
            // excluded, and the customer_campaign and campaign rows must both be ACTIVE.
            case 46: {
                String selectedCustomerId = uri.getQueryParameter("customer_id");
                String customerCardId = uri.getQueryParameter("card_id");

                String allCustomerCampaignCondition = "SELECT * FROM customer_campaign INNER JOIN campaign ON cusc_cmp_id = cmp_id " +
                        "INNER JOIN customer on cusc_cus_id = cus_id " +
                        "INNER JOIN card on cmp_crd_id = crd_id " +
                        "WHERE cusc_cus_id = ? AND cmp_crd_id = ? " +
                        "AND cmp_type != 'COUPON' " +
                        "AND cusc_status = 'ACTIVE' AND cmp_status = 'ACTIVE'";

                cursor = db.rawQuery(allCustomerCampaignCondition, new String[] {selectedCustomerId, customerCardId});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            // Every ACTIVE beacon row, in no set order.
            case 47: {
                String allBeaconCondition = "SELECT * FROM beacon WHERE bac_status = 'ACTIVE'";

                cursor = db.rawQuery(allBeaconCondition, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            // Beacon notifications for one beacon UUID that are ACTIVE, on an ACTIVE beacon,
            // inside their publish window, and not yet turned into a user notification. The LEFT
            // OUTER JOIN on unt_bnt_id leaves unt_id null only when no user_notification row
            // points at that beacon notification.
            case 48: {
                String uuid = uri.getQueryParameter("bac_uuid");
                currentTime = settings.getServerTime();

                String beaconNotificationCondition = "SELECT * FROM beacon_notification INNER JOIN beacon ON bnt_bac_id = bac_id " +
                        "LEFT OUTER JOIN user_notification ON bnt_id = unt_bnt_id " +
                        "WHERE bac_uuid = ? " +
                        "AND bnt_status = 'ACTIVE' " +
                        "AND bac_status = 'ACTIVE' " +
                        "AND bnt_published_start < ? " +
                        "AND bnt_published_end > ? " +
                        "AND unt_id is null order by bnt_id";

                // The window uses strict < and >, unlike the other cases, so a notification whose
                // start equals the server time is not returned yet. Results come back in bnt_id
                // order.
                cursor = db.rawQuery(beaconNotificationCondition, new String[]{uuid, currentTime + "", currentTime + ""});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            // User notifications dated between the stored ready date and now, newest first. The
            // first SELECT takes ACTIVE ones targeted at ALL_CAMPAIGN. The second takes ACTIVE
            // CAMPAIGN-targeted ones whose campaign has an ACTIVE customer_campaign row. UNION
            // removes duplicate rows, so a notification matched through several customer_campaign
            // rows appears once.
            case 49: {
                // A fresh SettingsStore is built here from the same context rather than using the
                // settings field.
                long notificationReadyDate = new SettingsStore(getContext()).getNotificationReadyDate();
                // Device time in whole seconds: 5,999 ms becomes 5. Unlike the other time filters,
                // this one does not use the server time.
                long timeNow = new Date().getTime() / 1000;

                String allUserNotificationConditions = "SELECT * FROM ( " +
                        "SELECT * FROM user_notification " +
                        "WHERE unt_status = 'ACTIVE' " +
                        "AND unt_noti_date >= ? " +
                        "AND unt_noti_date <= ? " +
                        "AND unt_target = 'ALL_CAMPAIGN' " +
                        "UNION " +
                        "SELECT user_notification.* FROM user_notification " +
                        "INNER JOIN customer_campaign ON unt_cmp_id = cusc_cmp_id " +
                        "AND unt_status = 'ACTIVE' AND cusc_status = 'ACTIVE' " +
                        "AND unt_target = 'CAMPAIGN' " +
                        "AND unt_noti_date >= ? " +
                        "AND unt_noti_date <= ?)" +
                        "ORDER BY unt_noti_date DESC";

                // Four values fill the ? marks in order: the ready date and now for the first
                // SELECT, then the same pair for the second.
                cursor = db.rawQuery(allUserNotificationConditions, new String[]{notificationReadyDate + "", timeNow + "", notificationReadyDate + "", timeNow + ""});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            // One user notification by unt_id, returned only if ACTIVE and dated within the same
            // ready-date-to-now window as code 49. Its target is not checked.
            case 50: {
                String userNotificationId = uri.getQueryParameter("unt_id");
                long notificationReadyDate = new SettingsStore(getContext()).getNotificationReadyDate();
                long timeNow = new Date().getTime() / 1000;

                String userNotificationByIDConditions = "SELECT * FROM user_notification " +
                        "WHERE unt_id = ? " +
                        "AND unt_status = 'ACTIVE' " +
                        "AND unt_noti_date >= ? " +
                        "AND unt_noti_date <= ?";

                cursor = db.rawQuery(userNotificationByIDConditions, new String[]{userNotificationId, notificationReadyDate + "", timeNow + ""});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            // Reached by -1 for unregistered paths, and by any registered code this switch has no
            // case for, such as 4 or 50 paths sent to the wrong method.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return cursor;
    }

    /**
     * Returns null for every URI, so the provider reports no MIME type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes one row for codes 12, 15 or 17 inside its own transaction, reports the change on the
     * given URI, and returns null. Any other code throws UnsupportedOperationException. Every
     * value is bound as text through String.valueOf, so a key missing from the values is stored as
     * the text null, not SQL NULL.
     */
    @Override
    public Uri insert(Uri uri, ContentValues populateValues) {
        SQLiteDatabase sqLiteDatabase = databaseHelper.writableDatabase();
        switch (uriMatcher.match(uri)) {
            // Links one reward to one branch in reward_branch. OR REPLACE means a row clashing on
            // any unique key the table has is deleted and the new one inserted, instead of the
            // statement failing.
            case 17: {
                String insertStatement = "INSERT OR REPLACE INTO "
                    + "reward_branch" + " ("
                    +"rwd_id,"
                    +"brn_id"
                    + ") VALUES ("
                    +"?,"
                    +"?"
                    +");";
                try {
                    // If any step after this throws before setTransactionSuccessful,
                    // endTransaction in the finally block rolls the write back. The exception then
                    // reaches the caller, because this method catches nothing.
                    sqLiteDatabase.beginTransaction();
                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertStatement);
                    sqLiteStatement.clearBindings();

                    sqLiteStatement.bindString(1, String.valueOf(populateValues.get("rwd_id")));
                    sqLiteStatement.bindString(2, String.valueOf(populateValues.get("brn_id")));

                    // Returns the new row id, which this case discards; the method returns null
                    // regardless.
                    sqLiteStatement.executeInsert();

                    // notifyChange runs before setTransactionSuccessful and endTransaction, so
                    // observers are told of the change while the transaction is still open.
                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                } finally {
                    sqLiteDatabase.endTransaction();
                }
                break;
            }
            // Upserts one customer with 17 columns. The batch path in bulkInsert also writes
            // cus_privilege, which this case leaves out, so a row replaced here gets that column's
            // default.
            case 12: {
                String insertStatement = "INSERT OR REPLACE INTO "
                        + "customer" + " ("
                        +"cus_id,"
                        +"cus_crd_id,"
                        +"cus_username,"
                        +"cus_firstname,"
                        +"cus_lastname,"
                        +"cus_birthday,"
                        +"cus_telephone,"
                        +"cus_age,"
                        +"cus_gender,"
                        +"cus_expired_date,"
                        +"cus_token,"
                        +"cus_token_expired_date,"
                        +"cus_refresh_token,"
                        +"cus_rtoken_expired_date,"
                        +"cus_status,"
                        +"cus_points,"
                        +"cus_type"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";
                try {
                    sqLiteDatabase.beginTransaction();
                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertStatement);
                    sqLiteStatement.clearBindings();

                    // Bind positions follow the column list exactly, position 1 being cus_id and
                    // 17 being cus_type. Reordering either the list or these calls without the
                    // other shifts values into the wrong columns.
                    sqLiteStatement.bindString(1, String.valueOf(populateValues.get("cus_id")));
                    sqLiteStatement.bindString(2, String.valueOf(populateValues.get("cus_crd_id")));
                    sqLiteStatement.bindString(3, String.valueOf(populateValues.get("cus_username")));
                    sqLiteStatement.bindString(4, String.valueOf(populateValues.get("cus_firstname")));
                    sqLiteStatement.bindString(5, String.valueOf(populateValues.get("cus_lastname")));
                    sqLiteStatement.bindString(6, String.valueOf(populateValues.get("cus_birthday")));
                    sqLiteStatement.bindString(7, String.valueOf(populateValues.get("cus_telephone")));
                    sqLiteStatement.bindString(8, String.valueOf(populateValues.get("cus_age")));
                    sqLiteStatement.bindString(9, String.valueOf(populateValues.get("cus_gender")));
                    sqLiteStatement.bindString(10, String.valueOf(populateValues.get("cus_expired_date")));
                    sqLiteStatement.bindString(11, String.valueOf(populateValues.get("cus_token")));
                    sqLiteStatement.bindString(12, String.valueOf(populateValues.get("cus_token_expired_date")));
                    sqLiteStatement.bindString(13, String.valueOf(populateValues.get("cus_refresh_token")));
                    sqLiteStatement.bindString(14, String.valueOf(populateValues.get("cus_rtoken_expired_date")));
                    sqLiteStatement.bindString(15, String.valueOf(populateValues.get("cus_status")));
                    sqLiteStatement.bindString(16, String.valueOf(populateValues.get("cus_points")));
                    sqLiteStatement.bindString(17, String.valueOf(populateValues.get("cus_type")));

                    sqLiteStatement.executeInsert();

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                } finally {
                    sqLiteDatabase.endTransaction();
                }
                break;
            }

            // Stores one stamp transaction with 15 listed columns, but only positions 2 to 15 are
            // bound below.
            case 15: {
                String insertStatement = "INSERT OR REPLACE INTO "
                        + "stamp_transaction" + " ("
                        +"trn_id,"
                        +"trn_cus_id,"
                        +"trn_crd_id,"
                        +"trn_bus_id,"
                        +"trn_cmp_id,"
                        +"trn_stp_serial,"
                        +"trn_money,"
                        +"trn_point,"
                        +"trn_data,"
                        +"trn_created_date,"
                        +"trn_hwe_key,"
                        +"trn_seq_no,"
                        +"trn_pym_id,"
                        +"trn_method,"
                        +"trn_more_data"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";
                try {
                    sqLiteDatabase.beginTransaction();
                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertStatement);
                    sqLiteStatement.clearBindings();

                    // Position 1, trn_id, is never bound, so after clearBindings it stays NULL and
                    // the row is written with a NULL trn_id. What that yields depends on the
                    // table's definition of the column.
                    sqLiteStatement.bindString(2, String.valueOf(populateValues.get("trn_cus_id")));
                    sqLiteStatement.bindString(3, String.valueOf(populateValues.get("trn_crd_id")));
                    sqLiteStatement.bindString(4, String.valueOf(populateValues.get("trn_bus_id")));
                    sqLiteStatement.bindString(5, String.valueOf(populateValues.get("trn_cmp_id")));
                    sqLiteStatement.bindString(6, String.valueOf(populateValues.get("trn_stp_serial")));
                    sqLiteStatement.bindString(7, String.valueOf(populateValues.get("trn_money")));
                    sqLiteStatement.bindString(8, String.valueOf(populateValues.get("trn_point")));
                    sqLiteStatement.bindString(9, String.valueOf(populateValues.get("trn_data")));
                    sqLiteStatement.bindString(10, String.valueOf(populateValues.get("trn_created_date")));
                    sqLiteStatement.bindString(11, String.valueOf(populateValues.get("trn_hwe_key")));
                    sqLiteStatement.bindString(12, String.valueOf(populateValues.get("trn_seq_no")));
                    sqLiteStatement.bindString(13, String.valueOf(populateValues.get("trn_pym_id")));
                    sqLiteStatement.bindString(14, String.valueOf(populateValues.get("trn_method")));
                    sqLiteStatement.bindString(15, String.valueOf(populateValues.get("trn_more_data")));

                    sqLiteStatement.executeInsert();

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                } finally {
                    sqLiteDatabase.endTransaction();
                }
                break;
            }
            // Only three insert codes are handled here. Every other insert path, including the
            // batched tables, reaches this throw and has to go through bulkInsert.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Null is returned even after a successful write, so callers get no row URI back.
        return null;
    }

    /**
     * Passes the caller's ContentValues, where clause and arguments straight to
     * SQLiteDatabase.update on the table chosen by the code, and returns the number of rows
     * changed. A null where clause updates every row of that table. It runs no explicit
     * transaction and sends no change notification.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String where, String[] whereArgs) {
        int numberOfUpdatedRows = 0;
        SQLiteDatabase db = databaseHelper.writableDatabase();
        switch (uriMatcher.match(uri)) {
            case 1:
                numberOfUpdatedRows = db.update("branch", contentValues, where, whereArgs);
                break;

            // Codes 2 and 3 update stamp_transaction identically. Only the where clause and values
            // the caller sends tell the two paths apart.
            case 2:
                numberOfUpdatedRows = db.update("stamp_transaction", contentValues, where, whereArgs);
                break;

            case 3:
                numberOfUpdatedRows = db.update("stamp_transaction", contentValues, where, whereArgs);
                break;
            // user_notification changes exactly as the caller's values and where clause specify;
            // this code adds no condition of its own.
            case 4:
                numberOfUpdatedRows = db.update("user_notification", contentValues, where, whereArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return numberOfUpdatedRows;
    }

    /**
     * Deletes rows from the table chosen by the code, using the caller's where clause and
     * arguments, and returns the number removed. A null where clause empties the whole table. No
     * change notification is sent.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int numberOfDeletedRows = 0;
        SQLiteDatabase db = databaseHelper.writableDatabase();
        switch (uriMatcher.match(uri)) {
            case 1:
                numberOfDeletedRows = db.delete("customer", where, whereArgs);
                break;

            // Codes 2 and 3 both delete from stamp_transaction, and only the caller's where clause
            // distinguishes them.
            case 2:
                numberOfDeletedRows = db.delete("stamp_transaction", where, whereArgs);
                break;

            case 3:
                numberOfDeletedRows = db.delete("stamp_transaction", where, whereArgs);
                break;
            case 4:
                numberOfDeletedRows = db.delete("user_notification", where, whereArgs);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return numberOfDeletedRows;
    }

    /**
     * Writes a batch of ContentValues into one table per code. Statements are compiled once and
     * rebound for each entry, inside a single transaction, so the batch commits or rolls back as a
     * whole. The result is the row id from the last executeInsert, cast to int, not a count; an
     * empty array returns 0. Codes 16, 18, 19, 20, 38 and 39 catch failures, log them and return
     * the last id reached, while the others let the exception escape after rolling back.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] populateValues) {
        // One database handle serves the whole batch, and each case opens and closes its own
        // transaction on it.
        SQLiteDatabase sqLiteDatabase = databaseHelper.writableDatabase();
        // Every case ends in a return or a throw, so none falls through to the next. That includes
        // case 1, which has no braces.
        switch (uriMatcher.match(uri)) {
            // Inactive payments are upserted with only pym_id and pym_status. Any other payment
            // column of a replaced row resets to its default.
            case 38: {
                String insertStatement = "INSERT OR REPLACE INTO "
                        + "payment" + " ("
                        +"pym_id,"
                        +"pym_status"
                        + ") VALUES ("
                        +"?,"
                        +"?"
                        +");";
                // on failure the id of the last inserted row is returned
                int lastRowId = 0;
                try {
                    sqLiteDatabase.beginTransaction();

                    // Compiled once and reused for every entry. clearBindings at the top of each
                    // iteration resets all parameters before the new values are bound.
                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertStatement);

                    // With an empty array the loop never runs: the transaction still commits, the
                    // change is still reported, and 0 is returned.
                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("pym_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("pym_status")));

                        // executeInsert returns a long. The int cast keeps only the low 32 bits,
                        // so an id of 2,147,483,648 comes back as -2,147,483,648.
                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    // The value to return is taken first. The finally block's endTransaction then
                    // commits the batch before control leaves the method.
                    return lastRowId;
                } catch (Exception e) {
                    // Reaching this catch means setTransactionSuccessful was skipped, so
                    // endTransaction discards every entry of the batch. The log line is the only
                    // trace left.
                    Log.i("STContentProvider", "can not insert payment");
                } finally {
                    sqLiteDatabase.endTransaction();
                }
                // The id returned here belongs to the last entry inserted before the failure, and
                // that insert has already been rolled back.
                return lastRowId;
            }
            // Inactive beacon notifications have the same shape as code 38, writing only bnt_id
            // and bnt_status, with the same catch-and-log handling.
            case 39: {
                String insertStatement = "INSERT OR REPLACE INTO "
                        + "beacon_notification" + " ("
                        +"bnt_id,"
                        +"bnt_status"
                        + ") VALUES ("
                        +"?,"
                        +"?"
                        +");";
                int lastRowId = 0;
                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertStatement);

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        // A missing bnt_id key binds the text null as the key, so entries need
                        // bnt_id present to target an existing row.
                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("bnt_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("bnt_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } catch (Exception e) {
                    Log.i("STContentProvider", "can not insert beacon notification");
                } finally {
                    sqLiteDatabase.endTransaction();
                }
                return lastRowId;
            }
            // Business upsert with seven columns. This case has no braces, so insertStatement is
            // scoped to the rest of the switch, and no later case can declare another local with
            // that name.
            case 1:
                String insertStatement = "INSERT OR REPLACE INTO "
                        + "business" + " ("
                        +"bus_id,"
                        +"bus_name,"
                        +"bus_detail,"
                        +"bus_image,"
                        +"bus_country,"
                        +"bus_tag,"
                        +"bus_status"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";
                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertStatement);
                    // lastRowId lives inside the try here, unlike codes 38 and 39. This case has
                    // no catch, and it returns only from within the try.
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        // Positions 1 to 7 follow the column list: bus_id first, bus_status last.
                        // bus_country is the value query compares with the stored country.
                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("bus_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("bus_name")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("bus_detail")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("bus_image")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("bus_country")));
                        sqLiteStatement.bindString(6, String.valueOf(contentValue.get("bus_tag")));
                        sqLiteStatement.bindString(7, String.valueOf(contentValue.get("bus_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            // Inactive businesses are written by INSERT OR REPLACE with only bus_id and
            // bus_status. A stored business therefore loses its other columns to their defaults,
            // and an unseen id is created holding just an id and a status.
            case 21: {
                String insertBusinessInactiveStatement = "INSERT OR REPLACE INTO "
                        + "business" + " ("
                        + "bus_id,"
                        + "bus_status"
                        + ") VALUES ("
                        + "?,"
                        + "?"
                        + ");";
                try {
                    sqLiteDatabase.beginTransaction();
                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertBusinessInactiveStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("bus_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("bus_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Campaign upsert with 25 columns bound in list order. cmp_published_start and
            // cmp_published_end are the bounds query compares with the server time, and
            // cmp_platform is compared with platform_version.
            case 2: {
                String bulkInsertCampaignStatement = "INSERT OR REPLACE INTO "
                        + "campaign" + " ("
                        +"cmp_id,"
                        +"cmp_bus_id,"
                        +"cmp_crd_id,"
                        +"cmp_name,"
                        +"cmp_detail,"
                        +"cmp_image,"
                        +"cmp_published_start,"
                        +"cmp_published_end,"
                        +"cmp_published_date,"
                        +"cmp_status,"
                        +"cmp_type,"
                        +"cmp_limit_stamp,"
                        +"cmp_scope,"
                        +"cmp_point,"
                        +"cmp_platform,"
                        +"cmp_specific_data,"
                        +"cmp_render_message,"
                        +"cmp_stamper_version,"
                        +"cmp_card_tier,"
                        +"cmp_card_privilege_access,"
                        +"cmp_payment_method,"
                        +"cmp_point_decimal_digits,"
                        +"cmp_clogin_at_select_merchant,"
                        +"cmp_required_form,"
                        +"cmp_required_web_form"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";
                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertCampaignStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        // Each of the 25 positions must match the column list. For example,
                        // position 15 is cmp_platform and 19 is cmp_card_tier, the first sort key
                        // of query code 12.
                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("cmp_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("cmp_bus_id")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("cmp_crd_id")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("cmp_name")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("cmp_detail")));
                        sqLiteStatement.bindString(6, String.valueOf(contentValue.get("cmp_image")));
                        sqLiteStatement.bindString(7, String.valueOf(contentValue.get("cmp_published_start")));
                        sqLiteStatement.bindString(8, String.valueOf(contentValue.get("cmp_published_end")));
                        sqLiteStatement.bindString(9, String.valueOf(contentValue.get("cmp_published_date")));
                        sqLiteStatement.bindString(10, String.valueOf(contentValue.get("cmp_status")));
                        sqLiteStatement.bindString(11, String.valueOf(contentValue.get("cmp_type")));
                        sqLiteStatement.bindString(12, String.valueOf(contentValue.get("cmp_limit_stamp")));
                        sqLiteStatement.bindString(13, String.valueOf(contentValue.get("cmp_scope")));
                        sqLiteStatement.bindString(14, String.valueOf(contentValue.get("cmp_point")));
                        sqLiteStatement.bindString(15, String.valueOf(contentValue.get("cmp_platform")));
                        sqLiteStatement.bindString(16, String.valueOf(contentValue.get("cmp_specific_data")));
                        sqLiteStatement.bindString(17, String.valueOf(contentValue.get("cmp_render_message")));
                        sqLiteStatement.bindString(18, String.valueOf(contentValue.get("cmp_stamper_version")));
                        sqLiteStatement.bindString(19, String.valueOf(contentValue.get("cmp_card_tier")));
                        sqLiteStatement.bindString(20, String.valueOf(contentValue.get("cmp_card_privilege_access")));
                        sqLiteStatement.bindString(21, String.valueOf(contentValue.get("cmp_payment_method")));
                        sqLiteStatement.bindString(22, String.valueOf(contentValue.get("cmp_point_decimal_digits")));
                        sqLiteStatement.bindString(23, String.valueOf(contentValue.get("cmp_clogin_at_select_merchant")));
                        sqLiteStatement.bindString(24, String.valueOf(contentValue.get("cmp_required_form")));
                        sqLiteStatement.bindString(25, String.valueOf(contentValue.get("cmp_required_web_form")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Inactive campaigns use an UPDATE rather than a replace, so only cmp_status changes
            // and other columns stay intact. An id with no stored row is skipped without error.
            case 22: {
                // ?1 and ?2 are numbered parameters, so binding 1 to cmp_id and 2 to cmp_status
                // fills them wherever they appear in the text.
                String updateCampaignStatusStatement = "UPDATE campaign SET cmp_status = ?2 WHERE cmp_id = ?1;";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(updateCampaignStatusStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("cmp_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("cmp_status")));

                        // executeInsert is what runs this UPDATE. Its result is a row id, not the
                        // number of rows updated.
                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Reward upsert with eight columns. rwd_status is the ACTIVE test every reward query
            // applies.
            case 3: {
                String bulkInsertRewardStatement = "INSERT OR REPLACE INTO "
                        + "reward" + " ("
                        +"rwd_id,"
                        +"rwd_bus_id,"
                        +"rwd_name,"
                        +"rwd_detail,"
                        +"rwd_tag,"
                        +"rwd_status,"
                        +"rwd_image,"
                        +"rwd_location"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";
                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertRewardStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("rwd_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("rwd_bus_id")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("rwd_name")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("rwd_detail")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("rwd_tag")));
                        sqLiteStatement.bindString(6, String.valueOf(contentValue.get("rwd_status")));
                        sqLiteStatement.bindString(7, String.valueOf(contentValue.get("rwd_image")));
                        sqLiteStatement.bindString(8, String.valueOf(contentValue.get("rwd_location")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Inactive rewards behave like code 21: a replace carrying only rwd_id and rwd_status,
            // so the other columns of a replaced reward reset to defaults.
            case 23: {
                String insertRewardInactiveStatement = "INSERT OR REPLACE INTO "
                        + "reward" + " ("
                        + "rwd_id,"
                        + "rwd_status"
                        + ") VALUES ("
                        + "?,"
                        + "?"
                        + ");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertRewardInactiveStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("rwd_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("rwd_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;

                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Card upsert with nine columns. crd_type and crd_status are the values query filters
            // on when choosing MEMBERSHIP, CREDIT or non-BUSINESS cards.
            case 4: {
                String bulkInsertCardStatement = "INSERT OR REPLACE INTO "
                        + "card" + " ("
                        +"crd_id,"
                        +"crd_name,"
                        +"crd_description,"
                        +"crd_image,"
                        +"crd_type,"
                        +"crd_period,"
                        +"crd_status,"
                        +"crd_render,"
                        +"crd_condition"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertCardStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("crd_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("crd_name")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("crd_description")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("crd_image")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("crd_type")));
                        sqLiteStatement.bindString(6, String.valueOf(contentValue.get("crd_period")));
                        sqLiteStatement.bindString(7, String.valueOf(contentValue.get("crd_status")));
                        sqLiteStatement.bindString(8, String.valueOf(contentValue.get("crd_render")));
                        sqLiteStatement.bindString(9, String.valueOf(contentValue.get("crd_condition")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Inactive cards are replaced with only crd_id and crd_status, so a replaced card's
            // name and other columns reset to defaults.
            case 24: {
                String insertCardInactiveStatement = "INSERT OR REPLACE INTO "
                        + "card" + " ("
                        + "crd_id,"
                        + "crd_status"
                        + ") VALUES ("
                        + "?,"
                        + "?"
                        + ");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertCardInactiveStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("crd_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("crd_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Branch upsert with eleven columns. brn_distance is the value the nearby queries take
            // the minimum of and sort by. The latitude, longitude, sine and cosine columns are
            // stored as given, with no calculation here.
            case 5: {
                String bulkInsertBranchStatement = "INSERT OR REPLACE INTO "
                        + "branch" + " ("
                        +"brn_id,"
                        +"brn_bus_id,"
                        +"brn_name,"
                        +"brn_status,"
                        +"brn_lat,"
                        +"brn_lng,"
                        +"brn_lat_cos,"
                        +"brn_lat_sin,"
                        +"brn_lng_cos,"
                        +"brn_lng_sin,"
                        +"brn_distance"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertBranchStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        // Position 11, the last, is brn_distance. Swapping it with any coordinate
                        // column would change the nearby ordering in query without any error.
                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("brn_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("brn_bus_id")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("brn_name")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("brn_status")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("brn_lat")));
                        sqLiteStatement.bindString(6, String.valueOf(contentValue.get("brn_lng")));
                        sqLiteStatement.bindString(7, String.valueOf(contentValue.get("brn_lat_cos")));
                        sqLiteStatement.bindString(8, String.valueOf(contentValue.get("brn_lat_sin")));
                        sqLiteStatement.bindString(9, String.valueOf(contentValue.get("brn_lng_cos")));
                        sqLiteStatement.bindString(10, String.valueOf(contentValue.get("brn_lng_sin")));
                        sqLiteStatement.bindString(11, String.valueOf(contentValue.get("brn_distance")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Inactive branches change brn_status by brn_id through an UPDATE, keeping
            // brn_distance and every other column.
            case 25: {
                String updateBranchStatusStatement = "UPDATE branch SET brn_status = ?2 WHERE brn_id = ?1;";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(updateBranchStatusStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("brn_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("brn_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Area upsert with are_id, are_name and are_status, bound in that order.
            case 6: {
                String bulkInsertAreaStatement = "INSERT OR REPLACE INTO "
                        + "area" + " ("
                        +"are_id,"
                        +"are_name,"
                        +"are_status"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertAreaStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("are_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("are_name")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("are_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Inactive areas are replaced with only are_id and are_status, so are_name of a
            // replaced area resets to its default.
            case 26: {
                String insertAreaInactiveStatement = "INSERT OR REPLACE INTO "
                        + "area" + " ("
                        + "are_id,"
                        + "are_status"
                        + ") VALUES ("
                        + "?,"
                        + "?"
                        + ");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertAreaInactiveStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("are_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("are_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Beacon upsert. bac_uuid is the value query code 48 matches against the bac_uuid
            // parameter.
            case 7: {
                String bulkInsertBeaconStatement = "INSERT OR REPLACE INTO "
                        + "beacon" + " ("
                        +"bac_id,"
                        +"bac_uuid,"
                        +"bac_major,"
                        +"bac_minor,"
                        +"bac_status"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertBeaconStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("bac_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("bac_uuid")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("bac_major")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("bac_minor")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("bac_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Inactive beacons are replaced with only bac_id and bac_status, which also resets
            // bac_uuid, bac_major and bac_minor of a replaced row to their defaults.
            case 27: {
                String insertBeaconInactiveStatement = "INSERT OR REPLACE INTO "
                        + "beacon" + " ("
                        + "bac_id,"
                        + "bac_status"
                        + ") VALUES ("
                        + "?,"
                        + "?"
                        + ");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertBeaconInactiveStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("bac_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("bac_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Stamper upsert with nine columns. stp_bus_id, stp_brn_id, stp_serial, stp_version
            // and stp_hardware_id are the columns query codes 13, 30, 43 and 44 select by.
            case 8: {
                String bulkInsertStamperStatement = "INSERT OR REPLACE INTO "
                        + "stamper" + " ("
                        +"stp_id,"
                        +"stp_bus_id,"
                        +"stp_brn_id,"
                        +"stp_serial,"
                        +"stp_bit,"
                        +"stp_version,"
                        +"stp_status,"
                        +"stp_hardware_id,"
                        +"stp_scope"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertStamperStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("stp_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("stp_bus_id")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("stp_brn_id")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("stp_serial")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("stp_bit")));
                        sqLiteStatement.bindString(6, String.valueOf(contentValue.get("stp_version")));
                        sqLiteStatement.bindString(7, String.valueOf(contentValue.get("stp_status")));
                        sqLiteStatement.bindString(8, String.valueOf(contentValue.get("stp_hardware_id")));
                        sqLiteStatement.bindString(9, String.valueOf(contentValue.get("stp_scope")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Inactive stampers change stp_status by stp_id through an UPDATE, leaving serial,
            // version and hardware id as they were.
            case 28: {
                String updateStamperStatusStatement = "UPDATE stamper SET stp_status = ?2 WHERE stp_id = ?1;";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(updateStamperStatusStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("stp_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("stp_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // area_branch upsert, linking areb_brn_id to areb_are_id under its own id areb_id.
            case 9: {
                String bulkInsertAreaBranchStatement = "INSERT OR REPLACE INTO "
                        + "area_branch" + " ("
                        +"areb_id,"
                        +"areb_brn_id,"
                        +"areb_are_id,"
                        +"areb_status"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertAreaBranchStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("areb_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("areb_brn_id")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("areb_are_id")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("areb_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Inactive area_branch rows change only areb_status by areb_id; an id with no stored
            // row is skipped.
            case 29: {
                String updateAreaBranchStatusStatement = "UPDATE area_branch SET areb_status = ?2 WHERE areb_id = ?1;";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(updateAreaBranchStatusStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("areb_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("areb_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // campaign_reward upsert with 21 columns. cmpr_type, cmpr_render_weight, cmpr_point
            // and both publish bounds feed the filters and sort keys of the reward queries.
            case 10: {
                String bulkInsertCampaignRewardStatement = "INSERT OR REPLACE INTO "
                        + "campaign_reward" + " ("
                        +"cmpr_id,"
                        +"cmpr_cmp_id,"
                        +"cmpr_rwd_id,"
                        +"cmpr_render_weight,"
                        +"cmpr_num,"
                        +"cmpr_counter,"
                        +"cmpr_published_start,"
                        +"cmpr_published_end,"
                        +"cmpr_status,"
                        +"cmpr_type,"
                        +"cmpr_point,"
                        +"cmpr_require_rwd_ids,"
                        +"cmpr_platform,"
                        +"cmpr_max_redemption,"
                        +"cmpr_max_views,"
                        +"cmpr_gain_points,"
                        +"cmpr_num_branch,"
                        +"cmpr_counter_branch,"
                        +"cmpr_redeem,"
                        +"cmpr_cus_target,"
                        +"cmpr_payment_method"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertCampaignRewardStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        // Positions 7 and 8 are cmpr_published_start and cmpr_published_end, the
                        // window the reward queries check against the server time; position 10 is
                        // cmpr_type, tested with LIKE there.
                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("cmpr_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("cmpr_cmp_id")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("cmpr_rwd_id")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("cmpr_render_weight")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("cmpr_num")));
                        sqLiteStatement.bindString(6, String.valueOf(contentValue.get("cmpr_counter")));
                        sqLiteStatement.bindString(7, String.valueOf(contentValue.get("cmpr_published_start")));
                        sqLiteStatement.bindString(8, String.valueOf(contentValue.get("cmpr_published_end")));
                        sqLiteStatement.bindString(9, String.valueOf(contentValue.get("cmpr_status")));
                        sqLiteStatement.bindString(10, String.valueOf(contentValue.get("cmpr_type")));
                        sqLiteStatement.bindString(11, String.valueOf(contentValue.get("cmpr_point")));
                        sqLiteStatement.bindString(12, String.valueOf(contentValue.get("cmpr_require_rwd_ids")));
                        sqLiteStatement.bindString(13, String.valueOf(contentValue.get("cmpr_platform")));
                        sqLiteStatement.bindString(14, String.valueOf(contentValue.get("cmpr_max_redemption")));
                        sqLiteStatement.bindString(15, String.valueOf(contentValue.get("cmpr_max_views")));
                        sqLiteStatement.bindString(16, String.valueOf(contentValue.get("cmpr_gain_points")));
                        sqLiteStatement.bindString(17, String.valueOf(contentValue.get("cmpr_num_branch")));
                        sqLiteStatement.bindString(18, String.valueOf(contentValue.get("cmpr_counter_branch")));
                        sqLiteStatement.bindString(19, String.valueOf(contentValue.get("cmpr_redeem")));
                        sqLiteStatement.bindString(20, String.valueOf(contentValue.get("cmpr_cus_target")));
                        sqLiteStatement.bindString(21, String.valueOf(contentValue.get("cmpr_payment_method")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Inactive campaign_reward rows change only cmpr_status by cmpr_id, keeping type,
            // window and weights intact.
            case 30: {
                String updateCampaignRewardStatusStatement = "UPDATE campaign_reward SET cmpr_status = ?2 WHERE cmpr_id = ?1;";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(updateCampaignRewardStatusStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("cmpr_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("cmpr_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Tab upsert with the same four columns query code 3 returns.
            case 11: {
                String bulkInsertTabStatement = "INSERT OR REPLACE INTO "
                        + "tab" + " ("
                        +"tab_id,"
                        +"tab_name,"
                        +"tab_tag,"
                        +"tab_image"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertTabStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("tab_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("tab_name")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("tab_tag")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("tab_image")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Customer upsert with 18 columns, one more than insert's single-row case.
            // cus_privilege is position 18.
            case 12: {
                String bulkInsertCustomerStatement = "INSERT OR REPLACE INTO "
                        + "customer" + " ("
                        +"cus_id,"
                        +"cus_crd_id,"
                        +"cus_username,"
                        +"cus_firstname,"
                        +"cus_lastname,"
                        +"cus_birthday,"
                        +"cus_telephone,"
                        +"cus_age,"
                        +"cus_gender,"
                        +"cus_expired_date,"
                        +"cus_token,"
                        +"cus_token_expired_date,"
                        +"cus_refresh_token,"
                        +"cus_rtoken_expired_date,"
                        +"cus_status,"
                        +"cus_points,"
                        +"cus_type,"
                        +"cus_privilege"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertCustomerStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("cus_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("cus_crd_id")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("cus_username")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("cus_firstname")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("cus_lastname")));
                        sqLiteStatement.bindString(6, String.valueOf(contentValue.get("cus_birthday")));
                        sqLiteStatement.bindString(7, String.valueOf(contentValue.get("cus_telephone")));
                        sqLiteStatement.bindString(8, String.valueOf(contentValue.get("cus_age")));
                        sqLiteStatement.bindString(9, String.valueOf(contentValue.get("cus_gender")));
                        sqLiteStatement.bindString(10, String.valueOf(contentValue.get("cus_expired_date")));
                        sqLiteStatement.bindString(11, String.valueOf(contentValue.get("cus_token")));
                        sqLiteStatement.bindString(12, String.valueOf(contentValue.get("cus_token_expired_date")));
                        sqLiteStatement.bindString(13, String.valueOf(contentValue.get("cus_refresh_token")));
                        sqLiteStatement.bindString(14, String.valueOf(contentValue.get("cus_rtoken_expired_date")));
                        sqLiteStatement.bindString(15, String.valueOf(contentValue.get("cus_status")));
                        sqLiteStatement.bindString(16, String.valueOf(contentValue.get("cus_points")));
                        sqLiteStatement.bindString(17, String.valueOf(contentValue.get("cus_type")));
                        sqLiteStatement.bindString(18, String.valueOf(contentValue.get("cus_privilege")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // customer_campaign upsert with eight columns. cusc_last_visited_date is the sort key
            // of query code 27, and cusc_status is the ACTIVE test of codes 23, 42 and 46.
            case 13: {
                String bulkInsertCustomerCampaignStatement = "INSERT OR REPLACE INTO "
                        + "customer_campaign" + " ("
                        +"cusc_id,"
                        +"cusc_cus_id,"
                        +"cusc_cmp_id,"
                        +"cusc_points,"
                        +"cusc_first_visited_date,"
                        +"cusc_last_visited_date,"
                        +"cusc_total_visits,"
                        +"cusc_status"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertCustomerCampaignStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("cusc_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("cusc_cus_id")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("cusc_cmp_id")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("cusc_points")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("cusc_first_visited_date")));
                        sqLiteStatement.bindString(6, String.valueOf(contentValue.get("cusc_last_visited_date")));
                        sqLiteStatement.bindString(7, String.valueOf(contentValue.get("cusc_total_visits")));
                        sqLiteStatement.bindString(8, String.valueOf(contentValue.get("cusc_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // customer_campaign_reward upsert with six columns. ccr_counter is the value query
            // code 39 requires to be above 0.
            case 14: {
                String bulkInsertCustomerCampaignRewardStatement = "INSERT OR REPLACE INTO "
                        + "customer_campaign_reward" + " ("
                        +"ccr_id,"
                        +"ccr_cus_id,"
                        +"ccr_cmp_id,"
                        +"ccr_rwd_id,"
                        +"ccr_counter,"
                        +"ccr_status"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertCustomerCampaignRewardStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("ccr_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("ccr_cus_id")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("ccr_cmp_id")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("ccr_rwd_id")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("ccr_counter")));
                        sqLiteStatement.bindString(6, String.valueOf(contentValue.get("ccr_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Notification upsert with 14 columns, where the last one, noti_publish_status, is
            // computed here rather than taken from the values. Entries whose schedule type is
            // NONE, in any letter case, are skipped and leave no row.
            case 16: {
                String bulkInsertNotificationStatement = "INSERT OR REPLACE INTO "
                        + "notification" + " ("
                        +"noti_id,"
                        +"noti_bus_id,"
                        +"noti_cmp_id,"
                        +"noti_rwd_id,"
                        +"noti_crd_id,"
                        +"noti_type,"
                        +"noti_title,"
                        +"noti_message,"
                        +"noti_image,"
                        +"noti_data,"
                        +"noti_schedule_type,"
                        +"noti_publish_date,"
                        +"noti_status,"
                        +"noti_publish_status"
                        + ") VALUES ("
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?,"
                        +"?"
                        +");";

                // Declared outside the try so the catch path below can still return it.
                int lastRowId = 0;
                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertNotificationStatement);

                    for (ContentValues contentValue : populateValues) {

                        // String.valueOf turns a missing schedule type into the text null, which
                        // is not NONE. Such an entry is still stored, with publish status 0.
                        String scheduleType = String.valueOf(contentValue.get("noti_schedule_type"));

                        if (!scheduleType.equalsIgnoreCase("NONE")) {
                            // Bindings are cleared only for entries that pass the filter; a
                            // skipped entry binds and executes nothing.
                            sqLiteStatement.clearBindings();

                            sqLiteStatement.bindString(1, String.valueOf(contentValue.get("noti_id")));
                            sqLiteStatement.bindString(2, String.valueOf(contentValue.get("noti_bus_id")));
                            sqLiteStatement.bindString(3, String.valueOf(contentValue.get("noti_cmp_id")));
                            sqLiteStatement.bindString(4, String.valueOf(contentValue.get("noti_rwd_id")));
                            sqLiteStatement.bindString(5, String.valueOf(contentValue.get("noti_crd_id")));
                            sqLiteStatement.bindString(6, String.valueOf(contentValue.get("noti_type")));
                            sqLiteStatement.bindString(7, String.valueOf(contentValue.get("noti_title")));
                            sqLiteStatement.bindString(8, String.valueOf(contentValue.get("noti_message")));
                            sqLiteStatement.bindString(9, String.valueOf(contentValue.get("noti_image")));
                            sqLiteStatement.bindString(10, String.valueOf(contentValue.get("noti_data")));
                            sqLiteStatement.bindString(11, String.valueOf(contentValue.get("noti_schedule_type")));
                            sqLiteStatement.bindString(12, String.valueOf(contentValue.get("noti_publish_date")));
                            sqLiteStatement.bindString(13, String.valueOf(contentValue.get("noti_status")));

                            // an EVENT notification stays unpublished only while one of its dates lies in the future
                            boolean unpublished = true;

                            // Only EVENT entries are examined here, and every other schedule type
                            // keeps status 0. With dates [100, 200] and server time 150, 200 is
                            // later, so status is 0. With [100, 120], none is later, so status
                            // becomes 1. An empty array [] also gives 1.
                            if (scheduleType.equalsIgnoreCase("EVENT")) {
                                // A missing or null noti_publish_date skips the parse, so the
                                // EVENT entry keeps status 0.
                                if (contentValue.get("noti_publish_date") != null) {
                                    String eventDate = String.valueOf(contentValue.get("noti_publish_date"));
                                    // A value that is not a JSON array throws here, as does an
                                    // element that is not a whole number when parseLong reads it.
                                    // The catch below then rolls back the whole batch.
                                    JSONArray eventDateArr = new JSONArray(eventDate);
                                    unpublished = false;

                                    if (eventDateArr.length() > 0) {
                                        for (int i = 0; i < eventDateArr.length(); i++) {
                                            long date = Long.parseLong(eventDateArr.get(i).toString());
                                            // The server time is read again for each element, and
                                            // the loop stops at the first date strictly later than
                                            // it. A date equal to the server time does not count
                                            // as later.
                                            long serverDate = settings.getServerTime();
                                            if (date > serverDate) {
                                                unpublished = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            if (unpublished) {
                                // Stored as the text 0 or 1; query code 32 returns only rows with
                                // 0.
                                sqLiteStatement.bindString(14, "0");
                            } else {
                                sqLiteStatement.bindString(14, "1");
                            }

                            // lastRowId changes only for stored entries, so a batch made only of
                            // NONE entries returns 0.
                            lastRowId = (int) sqLiteStatement.executeInsert();
                        }
                    }

                    // The change is reported and the transaction committed even when every entry
                    // was skipped.
                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } catch (Exception e) {
                    Log.i("STContentProvider", "can not insert notification");
                    // Besides the log line the stack trace is printed. setTransactionSuccessful
                    // was not reached, so endTransaction discards every entry of the batch.
                    e.printStackTrace();
                } finally {
                    sqLiteDatabase.endTransaction();
                }
                return lastRowId;
            }
            // Batched reward_branch links. This is the same statement as insert's code 17,
            // compiled once and reused across entries.
            case 17: {
                String bulkInsertRewardBranchStatement = "INSERT OR REPLACE INTO "
                        + "reward_branch" + " ("
                        + "rwd_id,"
                        + "brn_id"
                        + ") VALUES ("
                        + "?,"
                        + "?"
                        + ");";

                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertRewardBranchStatement);
                    int lastRowId = 0;

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("rwd_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("brn_id")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
            // Payment upsert with five columns. A failure is caught and logged as in code 38, and
            // the last id reached is returned.
            case 18: {
                String bulkInsertPaymentStatement = "INSERT OR REPLACE INTO "
                        + "payment" + " ("
                        + "pym_id,"
                        + "pym_name,"
                        + "pym_images,"
                        + "pym_type,"
                        + "pym_status"
                        + ") VALUES ("
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?"
                        + ");";

                int lastRowId = 0;
                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertPaymentStatement);

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("pym_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("pym_name")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("pym_images")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("pym_type")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("pym_status")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } catch (Exception e) {
                    Log.i("STContentProvider", "can not insert payment");
                } finally {
                    sqLiteDatabase.endTransaction();
                }
                return lastRowId;
            }
            // Beacon notification upsert with 12 columns. bnt_bac_id, bnt_status and both publish
            // bounds are what query code 48 filters on.
            case 19: {
                String bulkInsertBeaconNotificationStatement = "INSERT OR REPLACE INTO "
                        + "beacon_notification" + " ("
                        + "bnt_id,"
                        + "bnt_bac_id,"
                        + "bnt_bus_id,"
                        + "bnt_cmp_id,"
                        + "bnt_rwd_id,"
                        + "bnt_type,"
                        + "bnt_title,"
                        + "bnt_message,"
                        + "bnt_image,"
                        + "bnt_status,"
                        + "bnt_published_start,"
                        + "bnt_published_end"
                        + ") VALUES ("
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?"
                        + ");";

                int lastRowId = 0;
                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(bulkInsertBeaconNotificationStatement);

                    for (ContentValues contentValue : populateValues) {
                        sqLiteStatement.clearBindings();

                        sqLiteStatement.bindString(1, String.valueOf(contentValue.get("bnt_id")));
                        sqLiteStatement.bindString(2, String.valueOf(contentValue.get("bnt_bac_id")));
                        sqLiteStatement.bindString(3, String.valueOf(contentValue.get("bnt_bus_id")));
                        sqLiteStatement.bindString(4, String.valueOf(contentValue.get("bnt_cmp_id")));
                        sqLiteStatement.bindString(5, String.valueOf(contentValue.get("bnt_rwd_id")));
                        sqLiteStatement.bindString(6, String.valueOf(contentValue.get("bnt_type")));
                        sqLiteStatement.bindString(7, String.valueOf(contentValue.get("bnt_title")));
                        sqLiteStatement.bindString(8, String.valueOf(contentValue.get("bnt_message")));
                        sqLiteStatement.bindString(9, String.valueOf(contentValue.get("bnt_image")));
                        sqLiteStatement.bindString(10, String.valueOf(contentValue.get("bnt_status")));
                        sqLiteStatement.bindString(11, String.valueOf(contentValue.get("bnt_published_start")));
                        sqLiteStatement.bindString(12, String.valueOf(contentValue.get("bnt_published_end")));

                        lastRowId = (int) sqLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();

                    return lastRowId;
                } catch (Exception e) {
                    Log.i("STContentProvider", "can not insert beacon notification");
                } finally {
                    sqLiteDatabase.endTransaction();
                }
                return lastRowId;
            }
            // User notifications are merged in two steps per entry. An UPDATE OR IGNORE first
            // refreshes an existing row by unt_id, then an INSERT OR IGNORE adds the row only if
            // that id is new. Stored rows keep their unt_bnt_id, unt_image and unt_read_status,
            // which the update does not set, so a notification already marked read stays read
            // after the batch.
            case 20: {
                // OR IGNORE instead of OR REPLACE means a conflicting insert is skipped, so a
                // stored row is never deleted and rewritten.
                String bulkInsertUserNotificationStatement = "INSERT OR IGNORE INTO "
                        + "user_notification" + " ("
                        + "unt_id,"
                        + "unt_bus_id,"
                        + "unt_cmp_id,"
                        + "unt_rwd_id,"
                        + "unt_bnt_id,"
                        + "unt_type,"
                        + "unt_title,"
                        + "unt_message,"
                        + "unt_image,"
                        + "unt_status,"
                        + "unt_noti_date,"
                        + "unt_read_status,"
                        + "unt_target"
                        + ") VALUES ("
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?,"
                        + "?"
                        + ");";

                int lastRowId = 0;
                try {
                    sqLiteDatabase.beginTransaction();

                    SQLiteStatement bulkInsertSQLiteStatement = sqLiteDatabase.compileStatement(bulkInsertUserNotificationStatement);
                    // Position 1 sets unt_id to the same value used in the where clause at
                    // position 11, so the key never changes. OR IGNORE skips a row whose update
                    // would break a uniqueness rule instead of failing the batch.
                    String updateStatement = "update or ignore user_notification set unt_id=?,unt_bus_id=?,unt_cmp_id=?,unt_rwd_id=?,unt_type=?,unt_title=?,unt_message=?,unt_status=?,unt_noti_date=?,unt_target=? where unt_id = ?";
                    SQLiteStatement updateSQLiteStatement = sqLiteDatabase.compileStatement(updateStatement);

                    for (ContentValues contentValue : populateValues) {
                        updateSQLiteStatement.clearBindings();
                        updateSQLiteStatement.bindString(1, String.valueOf(contentValue.get("unt_id")));
                        updateSQLiteStatement.bindString(2, String.valueOf(contentValue.get("unt_bus_id")));
                        updateSQLiteStatement.bindString(3, String.valueOf(contentValue.get("unt_cmp_id")));
                        updateSQLiteStatement.bindString(4, String.valueOf(contentValue.get("unt_rwd_id")));
                        updateSQLiteStatement.bindString(5, String.valueOf(contentValue.get("unt_type")));
                        updateSQLiteStatement.bindString(6, String.valueOf(contentValue.get("unt_title")));
                        updateSQLiteStatement.bindString(7, String.valueOf(contentValue.get("unt_message")));
                        updateSQLiteStatement.bindString(8, String.valueOf(contentValue.get("unt_status")));
                        updateSQLiteStatement.bindString(9, String.valueOf(contentValue.get("unt_noti_date")));
                        updateSQLiteStatement.bindString(10, String.valueOf(contentValue.get("unt_target")));
                        updateSQLiteStatement.bindString(11, String.valueOf(contentValue.get("unt_id")));
                        // For an id not yet stored, this update matches no row and the insert
                        // below creates it. For a stored id the update refreshes it and the insert
                        // is ignored.
                        updateSQLiteStatement.executeUpdateDelete();
                        bulkInsertSQLiteStatement.clearBindings();

                        bulkInsertSQLiteStatement.bindString(1, String.valueOf(contentValue.get("unt_id")));
                        bulkInsertSQLiteStatement.bindString(2, String.valueOf(contentValue.get("unt_bus_id")));
                        bulkInsertSQLiteStatement.bindString(3, String.valueOf(contentValue.get("unt_cmp_id")));
                        bulkInsertSQLiteStatement.bindString(4, String.valueOf(contentValue.get("unt_rwd_id")));
                        bulkInsertSQLiteStatement.bindString(5, String.valueOf(contentValue.get("unt_bnt_id")));
                        bulkInsertSQLiteStatement.bindString(6, String.valueOf(contentValue.get("unt_type")));
                        bulkInsertSQLiteStatement.bindString(7, String.valueOf(contentValue.get("unt_title")));
                        bulkInsertSQLiteStatement.bindString(8, String.valueOf(contentValue.get("unt_message")));
                        bulkInsertSQLiteStatement.bindString(9, String.valueOf(contentValue.get("unt_image")));
                        bulkInsertSQLiteStatement.bindString(10, String.valueOf(contentValue.get("unt_status")));
                        bulkInsertSQLiteStatement.bindString(11, String.valueOf(contentValue.get("unt_noti_date")));
                        // unt_read_status is written only when the insert creates a new row,
                        // taking whatever the entry carries. A missing key stores the text null.
                        bulkInsertSQLiteStatement.bindString(12, String.valueOf(contentValue.get("unt_read_status")));
                        bulkInsertSQLiteStatement.bindString(13, String.valueOf(contentValue.get("unt_target")));

                        lastRowId = (int) bulkInsertSQLiteStatement.executeInsert();
                    }

                    getContext().getContentResolver().notifyChange(uri, null);
                    sqLiteDatabase.setTransactionSuccessful();
                    return lastRowId;
                } catch (Exception e) {
                    // Any failure, including one in an update step, rolls back every entry, and
                    // the method then returns the id from the last completed insert.
                    Log.i("STContentProvider", "can not insert user notification");
                } finally {
                    sqLiteDatabase.endTransaction();
                }
                return lastRowId;
            }

            // Unmatched codes here throw IllegalArgumentException, while query, insert, update and
            // delete throw UnsupportedOperationException.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}

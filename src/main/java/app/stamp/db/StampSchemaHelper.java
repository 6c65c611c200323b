/*
 * Defines, migrates and empties the local SQLite schema. The constructor opens the file under
 * StampDatabase's name and version. On first access SQLiteOpenHelper calls either onCreate, which
 * builds every table through createTables, or onUpgrade, which walks cumulative oldVersion blocks
 * up to version 23. Every upgrade block except version 20 ends with resetSyncState, which writes
 * the shared AppGlobals flag and the SettingsStore timestamp; onCreate and the version 20 block
 * call setNotificationReadyNow instead. clearAllData and wipeAllData delete rows table by table
 * inside one transaction, then vacuum and close the connection.
 */
package app.stamp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.settings.AppGlobals;
import app.settings.SettingsStore;

public class StampSchemaHelper extends SQLiteOpenHelper {

    private static final String TAG = StampSchemaHelper.class.getSimpleName();
    /**
     * Kept for onCreate and onUpgrade, which build new SettingsStore objects from it instead of
     * using the settings field.
     */
    private Context context;
    /**
     * Created once in the constructor and read only by resetSyncState.
     */
    private SettingsStore settings;

    /**
     * SQLiteOpenHelper compares this version with the one stored in the file to choose between
     * onCreate and onUpgrade. onDowngrade is not overridden, so opening a file that carries a
     * version above 23 fails with the framework's default exception.
     */
    public StampSchemaHelper(Context context) {
        super(context, StampDatabase.NAME_STAMP_DATABASE, null, StampDatabase.VERSION_STAMP_DATABASE);
        this.context = context;
        this.settings = new SettingsStore(context);
    }

    /**
     * Builds the full current schema in one pass, so it has to list every column the upgrade
     * blocks add: a fresh install never runs onUpgrade, and a column added only there would be
     * missing on new devices. IF NOT EXISTS turns each statement into a no-op when its table is
     * already present. The declared types INT, TEXT and DOUBLE map to SQLite's INTEGER, TEXT and
     * REAL affinities.
     */
    private void createTables(SQLiteDatabase db) {
        // A key declared INT rather than INTEGER is not a rowid alias. SQLite keeps a separate
        // unique index for it and rejects a second row with the same key on a plain insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS business( "
                + "bus_id INT, "
                + "bus_name TEXT, "
                + "bus_detail TEXT, "
                + "bus_image TEXT, "
                + "bus_country TEXT, "
                + "bus_tag TEXT, "
                + "bus_status TEXT, "
                + "PRIMARY KEY (bus_id))");

        // Rows are unique per branch and business pair, so the same brn_id may appear under two
        // brn_bus_id values. Next to latitude and longitude it declares cosine, sine and distance
        // columns, which nothing in this class fills.
        db.execSQL("CREATE TABLE IF NOT EXISTS branch( "
                + "brn_id INT, "
                + "brn_bus_id INT, "
                + "brn_name TEXT, "
                + "brn_status TEXT, "
                + "brn_lat DOUBLE, "
                + "brn_lng DOUBLE, "
                + "brn_lat_cos DOUBLE, "
                + "brn_lat_sin DOUBLE, "
                + "brn_lng_cos DOUBLE, "
                + "brn_lng_sin DOUBLE, "
                + "brn_distance DOUBLE, "
                + "PRIMARY KEY (brn_id,brn_bus_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS reward_branch( "
                + "rwd_id INT, "
                + "brn_id INT, PRIMARY KEY (rwd_id, brn_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS area_branch( "
                + "areb_id INT, "
                + "areb_brn_id INT, "
                + "areb_are_id INT, "
                + "areb_status TEXT, "
                + "PRIMARY KEY (areb_id,areb_brn_id,areb_are_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS area( "
                + "are_id INT, "
                + "are_name TEXT, "
                + "are_status TEXT, "
                + "PRIMARY KEY (are_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS beacon( "
                + "bac_id INT, "
                + "bac_uuid TEXT, "
                + "bac_major INT, "
                + "bac_minor INT, "
                + "bac_status TEXT, "
                + "PRIMARY KEY (bac_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS card( "
                + "crd_id INT, "
                + "crd_name TEXT, "
                + "crd_description TEXT, "
                + "crd_image TEXT, "
                + "crd_type INT, "
                + "crd_period INT, "
                + "crd_status TEXT, "
                + "crd_render TEXT, "
                + "crd_condition TEXT, "
                + "PRIMARY KEY (crd_id))");

        // Already includes the columns that the version 14, 17, 18, 19, 21 and 23 blocks add with
        // ALTER TABLE, so fresh and upgraded files end up with the same set of campaign columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS campaign( "
                + "cmp_id INT, "
                + "cmp_bus_id INT, "
                + "cmp_crd_id INT, "
                + "cmp_name TEXT, "
                + "cmp_detail TEXT, "
                + "cmp_image TEXT, "
                + "cmp_published_start INT, "
                + "cmp_published_end INT, "
                + "cmp_published_date INT, "
                + "cmp_status TEXT, "
                + "cmp_type TEXT, "
                + "cmp_limit_stamp INT, "
                + "cmp_scope TEXT, "
                + "cmp_point INT, "
                + "cmp_platform INT, "
                + "cmp_specific_data TEXT, "
                + "cmp_render_message TEXT, "
                + "cmp_stamper_version INT, "
                + "cmp_card_tier INT, "
                + "cmp_card_privilege_access TEXT, "
                + "cmp_payment_method TEXT, "
                + "cmp_point_decimal_digits INT, "
                + "cmp_clogin_at_select_merchant INT, "
                + "cmp_required_form TEXT, "
                + "cmp_required_web_form TEXT, "
                + "PRIMARY KEY (cmp_id,cmp_bus_id))");

        // Already includes the columns added by the version 11, 15, 16, 17 and 22 blocks. The
        // three-part key allows one cmpr_id to repeat across different campaign and reward pairs.
        db.execSQL("CREATE TABLE IF NOT EXISTS campaign_reward( "
                + "cmpr_id INT, "
                + "cmpr_cmp_id INT, "
                + "cmpr_rwd_id INT, "
                + "cmpr_render_weight INT, "
                + "cmpr_num INT, "
                + "cmpr_counter INT, "
                + "cmpr_published_start INT, "
                + "cmpr_published_end INT, "
                + "cmpr_status TEXT, "
                + "cmpr_type TEXT, "
                + "cmpr_point INT, "
                + "cmpr_require_rwd_ids TEXT, "
                + "cmpr_platform TEXT, "
                + "cmpr_max_redemption INT, "
                + "cmpr_max_views INT, "
                + "cmpr_gain_points INT, "
                + "cmpr_num_branch TEXT, "
                + "cmpr_counter_branch TEXT, "
                + "cmpr_redeem TEXT, "
                + "cmpr_cus_target TEXT, "
                + "cmpr_payment_method TEXT, "
                + "PRIMARY KEY (cmpr_id,cmpr_cmp_id,cmpr_rwd_id))");

        // Same definition that the version 12 upgrade recreates. noti_publish_status is 0 when an
        // insert omits it, and the five-part key lets one noti_id repeat across different
        // business, campaign, reward and card ids.
        db.execSQL("CREATE TABLE IF NOT EXISTS notification( "
                + "noti_id INT, "
                + "noti_bus_id INT, "
                + "noti_cmp_id INT, "
                + "noti_rwd_id INT, "
                + "noti_crd_id INT, "
                + "noti_type TEXT, "
                + "noti_title TEXT, "
                + "noti_message TEXT, "
                + "noti_image TEXT, "
                + "noti_data TEXT, "
                + "noti_schedule_type TEXT, "
                + "noti_publish_date TEXT, "
                + "noti_status TEXT, "
                + "noti_publish_status INT DEFAULT 0, "
                + "PRIMARY KEY (noti_id,noti_bus_id,noti_cmp_id,noti_rwd_id, noti_crd_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS stamper( "
                + "stp_id INT, "
                + "stp_bus_id INT, "
                + "stp_brn_id INT, "
                + "stp_serial TEXT, "
                + "stp_bit INT, "
                + "stp_version INT, "
                + "stp_status TEXT, "
                + "stp_hardware_id TEXT, "
                + "stp_scope TEXT, "
                + "PRIMARY KEY (stp_id,stp_bus_id,stp_brn_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS customer_campaign( "
                + "cusc_id INT, "
                + "cusc_cus_id INT, "
                + "cusc_cmp_id INT, "
                + "cusc_points INT, "
                + "cusc_first_visited_date INT, "
                + "cusc_last_visited_date INT, "
                + "cusc_total_visits INT, "
                + "cusc_status TEXT, "
                + "PRIMARY KEY (cusc_id,cusc_cus_id,cusc_cmp_id))");

        // trn_id is an INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it when an insert
        // omits it and never reuses the id of a deleted row; the highest issued id is tracked in
        // sqlite_sequence. Deleting the rows in clearAllData does not reset that counter.
        db.execSQL("CREATE TABLE IF NOT EXISTS stamp_transaction( "
                + "trn_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "trn_cus_id INT, "
                + "trn_crd_id INT, "
                + "trn_bus_id INT, "
                + "trn_cmp_id INT, "
                + "trn_stp_serial TEXT, "
                + "trn_money DOUBLE, "
                + "trn_point INT, "
                + "trn_data TEXT, "
                + "trn_created_date INT, "
                + "trn_hwe_key TEXT, "
                + " trn_seq_no TEXT, "
                + "trn_pym_id INT, "
                + "trn_method TEXT, "
                + " trn_more_data TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS customer(" +
                "cus_id INT," +
                "cus_crd_id INT," +
                "cus_username TEXT," +
                "cus_firstname TEXT," +
                "cus_lastname TEXT," +
                "cus_birthday INT," +
                "cus_telephone TEXT," +
                "cus_age INT," +
                "cus_gender TEXT," +
                "cus_expired_date INT," +
                "cus_token TEXT," +
                "cus_token_expired_date INT," +
                "cus_refresh_token TEXT," +
                "cus_rtoken_expired_date INT," +
                "cus_status TEXT," +
                "cus_points INT," +
                "cus_type TEXT," +
                "cus_privilege INT," +
                "PRIMARY KEY (cus_id,cus_crd_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS customer_campaign_reward( "
                + "ccr_id INT, "
                + "ccr_cus_id INT, "
                + "ccr_cmp_id INT, "
                + "ccr_rwd_id INT, "
                + "ccr_counter INT, "
                + "ccr_status TEXT, "
                + "PRIMARY KEY (ccr_id,ccr_cus_id,ccr_cmp_id,ccr_rwd_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS reward(" +
                "rwd_id INT," +
                "rwd_bus_id INT," +
                "rwd_name TEXT," +
                "rwd_detail TEXT," +
                "rwd_tag TEXT," +
                "rwd_status INT," +
                "rwd_image TEXT," +
                "rwd_location TEXT," +
                "PRIMARY KEY (rwd_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS favorite(" +
                "fav_id INT," +
                "fav_cus_id INT," +
                "fav_bus_id INT," +
                "PRIMARY KEY (fav_id))");

        // Has no primary key, so the same fvs_rwd_id can be stored more than once.
        db.execSQL("CREATE TABLE IF NOT EXISTS first_visit_used(fvs_rwd_id INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS tab(" +
                "tab_id INT," +
                "tab_name TEXT," +
                "tab_tag TEXT," +
                "tab_image TEXT," +
                "PRIMARY KEY (tab_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS payment(" +
                "pym_id INT," +
                "pym_name TEXT," +
                "pym_images TEXT," +
                "pym_type TEXT," +
                "pym_status TEXT," +
                "PRIMARY KEY (pym_id))");


        db.execSQL("CREATE TABLE IF NOT EXISTS beacon_notification(" +
                "bnt_id INT," +
                "bnt_bac_id INT," +
                "bnt_bus_id INT," +
                "bnt_cmp_id INT," +
                "bnt_rwd_id INT," +
                "bnt_type TEXT," +
                "bnt_title TEXT," +
                "bnt_message TEXT," +
                "bnt_image TEXT," +
                "bnt_status TEXT," +
                "bnt_published_start INT," +
                "bnt_published_end INT," +
                "PRIMARY KEY (bnt_id))");


        // unt_id is an INTEGER PRIMARY KEY, an alias for the rowid, so an insert without it gets
        // the next free id. This table has no constant in StampDatabase and neither clear method
        // deletes from it, so its rows survive clearAllData and wipeAllData.
        db.execSQL("CREATE TABLE IF NOT EXISTS user_notification(" +
                "unt_id INTEGER PRIMARY KEY," +
                "unt_bus_id INT," +
                "unt_cmp_id INT," +
                "unt_rwd_id INT," +
                "unt_bnt_id INT," +
                "unt_type TEXT," +
                "unt_title TEXT," +
                "unt_message TEXT," +
                "unt_image TEXT," +
                "unt_status TEXT," +
                "unt_noti_date INT," +
                "unt_read_status TEXT," +
                "unt_target TEXT" +
                ")");
    }

    /**
     * Sets AppGlobals.isUpdateRequired to false and stores 0 as the SettingsStore timestamp. An
     * upgrade spanning several blocks calls it once per block, and the end state is the same as
     * one call.
     */
    private void resetSyncState() {
        AppGlobals.isUpdateRequired = false;
        settings.setTimestamp(0L);
    }

    /**
     * Closes whatever database object SQLiteOpenHelper has open; a later writableDatabase call
     * opens the file again.
     */
    public void closeDb() {
        close();
    }

    /**
     * Deletes every row from the tables named in StampDatabase, including stamp_transaction, while
     * keeping the tables themselves. All deletes share one transaction. If any statement throws,
     * the catch block skips setTransactionSuccessful, so endTransaction rolls back every earlier
     * delete and the method still returns normally.
     */
    public void clearAllData() {
        SQLiteDatabase db = writableDatabase();
        try {
            db.beginTransaction();
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_BUSINESS));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_BRANCH));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_REWARD_BRANCH));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_AREA_BRANCH));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_AREA));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_BEACON));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CARD));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CAMPAIGN));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CAMPAIGN_REWARD));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_NOTIFICATION));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_STAMPER));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CUSTOMER_CAMPAIGN));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_STAMP_TRANSACTION));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CUSTOMER));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CUSTOMER_CAMPAIGN_REWARD));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_REWARD));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_FAVORITE));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_FIRST_VISIT_USED));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_TAB));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_PAYMENT));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_BEACON_NOTIFICATION));
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            // VACUUM has to follow endTransaction because SQLite refuses to run it inside an open
            // transaction; it rebuilds the file to release the space the deletes freed. The
            // connection is then closed, so a caller that needs the database afterwards reopens it
            // through writableDatabase.
            db.endTransaction();
            db.execSQL("VACUUM");
            db.close();
        }
    }

    /**
     * Clear all data except the stamp transactions
     */
    public void wipeAllData() {
        // Runs the same statement list as clearAllData minus the stamp_transaction delete, with
        // the same rollback on failure, vacuum and close. A table added to the schema has to be
        // added to both lists to be emptied.
        SQLiteDatabase db = writableDatabase();
        try {
            db.beginTransaction();
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_BUSINESS));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_BRANCH));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_REWARD_BRANCH));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_AREA_BRANCH));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_AREA));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_BEACON));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CARD));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CAMPAIGN));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CAMPAIGN_REWARD));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_NOTIFICATION));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_STAMPER));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CUSTOMER_CAMPAIGN));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CUSTOMER));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_CUSTOMER_CAMPAIGN_REWARD));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_REWARD));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_FAVORITE));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_FIRST_VISIT_USED));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_TAB));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_PAYMENT));
            db.execSQL(String.format("DELETE FROM %s", StampDatabase.TABLE_BEACON_NOTIFICATION));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Do nothing
        } finally {
            db.endTransaction();
            db.execSQL("VACUUM");
            db.close();
        }
    }

    /**
     * Runs only when the file has no schema version yet, inside the transaction SQLiteOpenHelper
     * opens for creation. After building the tables it marks notifications ready through a fresh
     * SettingsStore, the same call the version 20 block makes.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        SettingsStore store = new SettingsStore(context);
        store.setNotificationReadyNow();
    }

    /**
     * The blocks are independent ifs, not else-ifs, so every block newer than oldVersion runs in
     * ascending order. For example, a version 15 file runs blocks 16 through 23, eight in all, and
     * each block sees the columns the earlier ones added. SQLiteOpenHelper wraps this whole call
     * in one transaction, so a failing statement leaves the file at its old version. ALTER TABLE
     * ADD COLUMN fails when the column already exists, so each column is added in exactly one
     * block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This is the first block to run for any oldVersion below 11.
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE campaign_reward ADD COLUMN cmpr_gain_points INT;");
            resetSyncState();
        }

        // VERSION 12
        if (oldVersion < 12) {
            // Dropping and recreating discards every stored notification row, leaving an empty
            // table that matches the definition in createTables.
            db.execSQL("DROP TABLE IF EXISTS notification;");
            db.execSQL("CREATE TABLE IF NOT EXISTS notification( "
                    + "noti_id INT, "
                    + "noti_bus_id INT, "
                    + "noti_cmp_id INT, "
                    + "noti_rwd_id INT, "
                    + "noti_crd_id INT, "
                    + "noti_type TEXT, "
                    + "noti_title TEXT, "
                    + "noti_message TEXT, "
                    + "noti_image TEXT, "
                    + "noti_data TEXT, "
                    + "noti_schedule_type TEXT, "
                    + "noti_publish_date TEXT, "
                    + "noti_status TEXT, "
                    + "noti_publish_status INT DEFAULT 0, "
                    + "PRIMARY KEY (noti_id,noti_bus_id,noti_cmp_id,noti_rwd_id, noti_crd_id))");

            resetSyncState();
        }

        // VERSION 13
        if (oldVersion < 13) {
            db.execSQL("ALTER TABLE stamp_transaction ADD COLUMN trn_seq_no TEXT;");
            resetSyncState();
        }

        // VERSION 14
        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE campaign ADD COLUMN cmp_stamper_version INT;");
            resetSyncState();
        }

        // VERSION 15
        if (oldVersion < 15) {
            Log.i(TAG, "upgrade database to version 15");
            db.execSQL("ALTER TABLE campaign_reward ADD COLUMN cmpr_num_branch TEXT;");
            db.execSQL("ALTER TABLE campaign_reward ADD COLUMN cmpr_counter_branch TEXT;");
            resetSyncState();
        }

        // VERSION 16
        if (oldVersion < 16) {
            Log.i(TAG, "upgrade database to version 16");
            db.execSQL("ALTER TABLE campaign_reward ADD COLUMN cmpr_redeem TEXT;");
            db.execSQL("ALTER TABLE stamper ADD COLUMN stp_scope TEXT;");
            resetSyncState();
        }

        // VERSION 17
        if (oldVersion < 17) {
            Log.i(TAG, "upgrade database to version 17");
            db.execSQL("ALTER TABLE campaign_reward ADD COLUMN cmpr_cus_target TEXT;");
            db.execSQL("ALTER TABLE campaign ADD COLUMN cmp_card_tier INT;");
            db.execSQL("ALTER TABLE campaign ADD COLUMN cmp_card_privilege_access TEXT;");
            db.execSQL("ALTER TABLE campaign ADD COLUMN cmp_payment_method TEXT;");
            db.execSQL("ALTER TABLE customer ADD COLUMN cus_privilege INT;");
            // IF NOT EXISTS keeps this statement from failing on a file that already has a payment
            // table.
            db.execSQL("CREATE TABLE IF NOT EXISTS payment("
                    + "pym_id INT,"
                    + "pym_name TEXT,"
                    + "pym_images TEXT,"
                    + "pym_type TEXT,"
                    + "pym_status TEXT,"
                    + "PRIMARY KEY (pym_id))");

            db.execSQL("ALTER TABLE stamp_transaction ADD COLUMN trn_pym_id INT;");
            db.execSQL("ALTER TABLE stamp_transaction ADD COLUMN trn_method TEXT;");
            db.execSQL("ALTER TABLE card ADD COLUMN crd_condition TEXT;");

            // Empties the stamper table after block 16 has added stp_scope, for any oldVersion
            // below 17.
            db.delete(StampDatabase.TABLE_STAMPER, null, null);
            resetSyncState();
        }

        // VERSION 18
        if (oldVersion < 18) {
            Log.i(TAG, "upgrade database to version 18");
            db.execSQL("ALTER TABLE campaign ADD COLUMN cmp_point_decimal_digits INT;");
            resetSyncState();
        }

        // VERSION 19
        if (oldVersion < 19) {
            Log.i(TAG, "upgrade database to version 19");
            db.execSQL("ALTER TABLE campaign ADD COLUMN cmp_clogin_at_select_merchant INT;");
            resetSyncState();
        }

        // VERSION 20
        if (oldVersion < 20) {
            Log.i(TAG, "upgrade database to version 20");
            // Add beacon_notification table and user_notification table
            db.execSQL("DROP TABLE IF EXISTS beacon");
            db.execSQL("CREATE TABLE IF NOT EXISTS beacon( "
                    + "bac_id INT, "
                    + "bac_uuid TEXT, "
                    + "bac_major INT, "
                    + "bac_minor INT, "
                    + "bac_status TEXT, "
                    + "PRIMARY KEY (bac_id))");

            db.execSQL("CREATE TABLE IF NOT EXISTS beacon_notification("
                    + "bnt_id INT,"
                    + "bnt_bac_id INT,"
                    + "bnt_bus_id INT,"
                    + "bnt_cmp_id INT,"
                    + "bnt_rwd_id INT,"
                    + "bnt_type TEXT,"
                    + "bnt_title TEXT,"
                    + "bnt_message TEXT,"
                    + "bnt_image TEXT,"
                    + "bnt_status TEXT,"
                    + "bnt_published_start INT,"
                    + "bnt_published_end INT,"
                    + "PRIMARY KEY (bnt_id))");


            db.execSQL("CREATE TABLE IF NOT EXISTS user_notification("
                    + "unt_id INTEGER PRIMARY KEY,"
                    + "unt_bus_id INT,"
                    + "unt_cmp_id INT,"
                    + "unt_rwd_id INT,"
                    + "unt_bnt_id INT,"
                    + "unt_type TEXT,"
                    + "unt_title TEXT,"
                    + "unt_message TEXT,"
                    + "unt_image TEXT,"
                    + "unt_status TEXT,"
                    + "unt_noti_date INT,"
                    + "unt_read_status TEXT,"
                    + "unt_target TEXT"
                    + ")");

            // Repeats the notification setup that onCreate performs, so files upgraded across
            // version 20 and newly created files both get it.
            SettingsStore store = new SettingsStore(context);
            store.setNotificationReadyNow();
        }

        // VERSION 21
        if (oldVersion < 21) {
            Log.i(TAG, "upgrade database to version 21");
            db.execSQL("ALTER TABLE campaign ADD COLUMN cmp_required_form TEXT;");
            db.execSQL("ALTER TABLE stamp_transaction ADD COLUMN trn_more_data TEXT;");
            resetSyncState();
        }

        // VERSION 22
        if (oldVersion < 22) {
            Log.i(TAG, "upgrade database to version 22");
            db.execSQL("ALTER TABLE campaign_reward ADD COLUMN cmpr_payment_method TEXT;");
            resetSyncState();
        }

        // VERSION 23
        if (oldVersion < 23) {
            // The newest block, whose number equals VERSION_STAMP_DATABASE. The next schema change
            // needs a block for 24, a matching bump of that constant and the new column in
            // createTables.
            Log.i(TAG, "upgrade database to version 23");
            db.execSQL("ALTER TABLE campaign ADD COLUMN cmp_required_web_form TEXT;");
            resetSyncState();
        }

    }

    /**
     * Returns the helper's cached writable connection and creates or upgrades the schema on first
     * use. Both clear methods take their connection from here and close it when done.
     */
    public SQLiteDatabase writableDatabase() {
        return getWritableDatabase();
    }
}

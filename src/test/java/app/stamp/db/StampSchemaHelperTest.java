/*
 * Exercises the stamp database schema on real SQLite files under Robolectric: wiping versus
 * clearing data, upgrading a version-21 database that lacks columns, and LocalDataCache reading
 * the older stamp_database file. Every helper here opens a fresh StampSchemaHelper, so each step
 * sees the rows that earlier steps wrote.
 */
package app.stamp.db;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model.Customer;
import app.model.Transaction;
import app.settings.SettingsStore;
import app.sync2.LocalDataCache;

/** The live "stamp" schema (wipe, clear, upgrade) and the old "stamp_database" that LocalDataCache reads. */
@RunWith(RobolectricTestRunner.class)
public class StampSchemaHelperTest {
    Context ctx = RuntimeEnvironment.getApplication();

    /** StampDatabase keeps the Context of its first caller; an earlier test's points at that test's files. */
    @Before public void newProcess() throws Exception {
        // setAccessible lets the test write the field whatever its access. Setting it to null
        // makes the next caller build a new instance with this test's Context.
        java.lang.reflect.Field f = StampDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    int count(String table) {
        // A count(*) query always yields one row, so moveToFirst and getInt(0) need no checks.
        Cursor c = new StampSchemaHelper(ctx).writableDatabase().rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Puts one row each into business, customer and stamp_transaction, with the transaction
     * belonging to customer 7, so that wiping and clearing can be told apart.
     */
    void fill() {
        SQLiteDatabase db = new StampSchemaHelper(ctx).writableDatabase();
        db.execSQL("insert into business (bus_id, bus_status) values (1, 'ACTIVE')");
        db.execSQL("insert into customer (cus_id, cus_crd_id, cus_status) values (7, 100, 'ACTIVE')");
        db.execSQL("insert into stamp_transaction (trn_cus_id, trn_point) values (7, 1)");
    }

    @Test
    public void wipeKeepsOfflineTransactionsAndClearDropsThem() {
        fill();
        new StampSchemaHelper(ctx).wipeAllData();
        assertEquals(0, count("business"));
        assertEquals(0, count("customer"));
        // The transaction row survives wipeAllData, so stamps not yet uploaded are kept. The
        // second fill adds another transaction, and clearAllData must remove both.
        assertEquals(1, count("stamp_transaction"));
        fill();
        new StampSchemaHelper(ctx).clearAllData();
        assertEquals(0, count("customer"));
        assertEquals(0, count("stamp_transaction"));
    }

    @Test
    public void upgradeFromVersion21AddsColumnsAndForcesFullSync() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("stamp"), null);
        old.execSQL("create table campaign (cmp_id INT, cmp_bus_id INT, cmp_status TEXT, cmp_required_form TEXT, PRIMARY KEY (cmp_id, cmp_bus_id))");
        old.execSQL("create table campaign_reward (cmpr_id INT, cmpr_status TEXT)");
        old.execSQL("insert into campaign (cmp_id, cmp_bus_id, cmp_status) values (1, 1, 'ACTIVE')");
        // Writing version 21 by hand makes the helper run its upgrade on the next open.
        old.setVersion(21);
        old.close();
        // A non-zero sync timestamp lets the test see the upgrade reset it.
        new SettingsStore(ctx).setTimestamp(99);
        SQLiteDatabase db = new StampSchemaHelper(ctx).writableDatabase();
        assertEquals(StampDatabase.VERSION_STAMP_DATABASE, db.getVersion());
        // Selecting the new column throws if the upgrade did not add it, and the earlier campaign
        // row must survive the upgrade.
        Cursor c = db.rawQuery("select cmp_id, cmp_required_web_form from campaign", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
        db.rawQuery("select cmpr_payment_method from campaign_reward", null).close();
        // Timestamp 0 is what sends the next sync back to a full download.
        assertEquals(0, new SettingsStore(ctx).getTimestamp());
    }

    @Test
    public void localDataCacheReadsTheOldDatabase() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("stamp_database"), null);
        old.execSQL("create table customer (cus_id INTEGER, cus_email TEXT)");
        old.execSQL("create table stamp_transaction (strn_id INTEGER, strn_cus_id INTEGER, strn_crd_id INTEGER, strn_bus_id INTEGER, strn_cmp_id INTEGER, strn_num INTEGER, strn_hwe_key INTEGER, strn_created_date INTEGER)");
        old.execSQL("insert into customer values (7, 'a@b.c')");
        // The hardware key 9000000001 is above the int range, so it must come back unchanged as a
        // long.
        old.execSQL("insert into stamp_transaction values (1, 7, 100, 1, 1000, 3, 9000000001, 1500000000)");
        old.setVersion(9);
        old.close();
        // The cache maps the old columns: strn_num to stampNumber, strn_hwe_key to hardwareKey,
        // strn_cmp_id to campaignId and cus_email to username.
        LocalDataCache cache = new LocalDataCache(ctx);
        assertTrue(cache.hasDatabase(ctx, "stamp_database"));
        List<Customer> customers = cache.selectCustomers();
        assertEquals("a@b.c", customers.get(0).username);
        Transaction t = cache.selectTransactions().get(0);
        assertEquals(3, t.stampNumber);
        assertEquals(9000000001L, t.hardwareKey);
        assertEquals(1000, t.campaignId);
    }
}

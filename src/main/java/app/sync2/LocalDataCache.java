package app.sync2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.Customer;
import app.model.RedeemTier;
import app.stamp.db.StampDatabase;

import java.util.ArrayList;

/**
 * Reads tables directly through StampDatabase instead of the content provider; each call opens the
 * database and closes it before returning.
 */
public class LocalDataCache {
    private static final String tag = "n";

    private final StampDatabase dbHelper;
    private SQLiteDatabase database;

    public LocalDataCache(Context context) {
        dbHelper = StampDatabase.getInstance(context);
    }

    /**
     * Only checks that the database file exists on disk; it does not open the file.
     */
    public boolean hasDatabase(Context context, String dbName) {
        return context.getDatabasePath(dbName).exists();
    }

    public ArrayList<Customer> selectCustomers() {
        ArrayList<Customer> list = new ArrayList<>();

        // A failure to open or query throws to the caller, because the try covers only the row
        // loop.
        database = dbHelper.getWritableDatabase();
        Cursor c = database.rawQuery("select * from customer;", null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        Customer m = new Customer();
                        m.id = c.getInt(c.getColumnIndexOrThrow("cus_id"));
                        // username is filled from the cus_email column; only id and username are
                        // set on each result.
                        m.username = c.getString(c.getColumnIndexOrThrow("cus_email"));
                        list.add(m);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e(tag, "selectCustomer", e);
            }
        }
        if (c != null) c.close();
        // The shared database handle is closed after every call, so concurrent callers on the same
        // instance can find it closed.
        database.close();

        return list;
    }

    public ArrayList<RedeemTier> selectTransactions() {
        ArrayList<RedeemTier> list = new ArrayList<>();

        database = dbHelper.getWritableDatabase();
        Cursor c = database.rawQuery("select * from stamp_transaction;", null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        RedeemTier m = new RedeemTier();
                        m.id = c.getInt(c.getColumnIndexOrThrow("strn_id"));
                        m.customerId = c.getInt(c.getColumnIndexOrThrow("strn_cus_id"));
                        m.cardId = c.getInt(c.getColumnIndexOrThrow("strn_crd_id"));
                        m.businessId = c.getInt(c.getColumnIndexOrThrow("strn_bus_id"));
                        m.campaignId = c.getInt(c.getColumnIndexOrThrow("strn_cmp_id"));
                        m.stampNumber = c.getInt(c.getColumnIndexOrThrow("strn_num"));
                        // hardwareKey and createdDate are read as longs to avoid truncating large
                        // values.
                        m.hardwareKey = c.getLong(c.getColumnIndexOrThrow("strn_hwe_key"));
                        m.createdDate = c.getLong(c.getColumnIndexOrThrow("strn_created_date"));
                        list.add(m);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e(tag, "selectTransaction", e);
            }
        }
        if (c != null) c.close();
        database.close();

        return list;
    }

}

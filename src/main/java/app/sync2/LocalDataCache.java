/*
 * Reads the customer and stamp transaction tables directly from the StampDatabase singleton with
 * raw SQL, bypassing the content provider. Each select opens a writable database, maps every row
 * and then closes both the cursor and the database. The database field is overwritten by each
 * call.
 */
package app.sync2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.Customer;
import app.model.Transaction;
import app.stamp.db.StampDatabase;

import java.util.ArrayList;

public class LocalDataCache {
    private static final String tag = LocalDataCache.class.getSimpleName();

    private final StampDatabase dbHelper;
    private SQLiteDatabase database;

    public LocalDataCache(Context context) {
        dbHelper = StampDatabase.getInstance(context);
    }

    /**
     * Checks only whether the database file exists, without opening or creating it.
     */
    public boolean hasDatabase(Context context, String dbName) {
        return context.getDatabasePath(dbName).exists();
    }

    /**
     * Maps only cus_id and cus_email, putting the email into username. Errors while reading rows
     * are logged and the rows read so far are returned, while a failure in rawQuery itself
     * propagates.
     */
    public ArrayList<Customer> selectCustomers() {
        ArrayList<Customer> list = new ArrayList<>();

        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from customer;", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Customer customer = new Customer();
                        customer.id = cursor.getInt(cursor.getColumnIndexOrThrow("cus_id"));
                        customer.username = cursor.getString(cursor.getColumnIndexOrThrow("cus_email"));
                        list.add(customer);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e(tag, "selectCustomer", e);
            }
        }
        if (cursor != null) cursor.close();
        // The database is closed after every select, so the next call must open it again through
        // getWritableDatabase.
        database.close();

        return list;
    }

    /**
     * Returns every stamp_transaction row as a Transaction. A read error stops the loop, keeps the
     * transactions already collected and logs the error; the cursor and database are closed in
     * every case that reaches this point.
     */
    public ArrayList<Transaction> selectTransactions() {
        ArrayList<Transaction> list = new ArrayList<>();

        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from stamp_transaction;", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Transaction transaction = new Transaction();
                        transaction.id = cursor.getInt(cursor.getColumnIndexOrThrow("strn_id"));
                        transaction.customerId = cursor.getInt(cursor.getColumnIndexOrThrow("strn_cus_id"));
                        transaction.cardId = cursor.getInt(cursor.getColumnIndexOrThrow("strn_crd_id"));
                        transaction.businessId = cursor.getInt(cursor.getColumnIndexOrThrow("strn_bus_id"));
                        transaction.campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("strn_cmp_id"));
                        transaction.stampNumber = cursor.getInt(cursor.getColumnIndexOrThrow("strn_num"));
                        // hardwareKey and createdDate are read as longs to avoid truncating large
                        // values.
                        transaction.hardwareKey = cursor.getLong(cursor.getColumnIndexOrThrow("strn_hwe_key"));
                        transaction.createdDate = cursor.getLong(cursor.getColumnIndexOrThrow("strn_created_date"));
                        list.add(transaction);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e(tag, "selectTransaction", e);
            }
        }
        if (cursor != null) cursor.close();
        database.close();

        return list;
    }

}

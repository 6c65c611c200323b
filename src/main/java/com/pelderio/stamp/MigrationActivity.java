package com.pelderio.stamp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import app.model.Customer;
import app.model.Transaction;
import app.settings.SettingsStore;
import app.sync2.CustomerCardCache;
import app.sync2.LocalDataCache;
import app.sync2.TransactionStore;
import app.ui.SplashActivity;

/**
 * Moves the customers and stamp transactions of the old "stamp_database" into the live data, then
 * removes the old file and goes back to WelcomeActivity, which routes on as usual.
 */
public class MigrationActivity extends SplashActivity {
    private static final String TAG = MigrationActivity.class.getSimpleName();
    static final String OLD_DATABASE = "stamp_database";

    private void migrate() {
        LocalDataCache oldData = new LocalDataCache(this);
        try {
            List<Customer> customers = oldData.selectCustomers();
            for (Customer customer : customers) customer.type = "STAMP"; // the type the customer queries read
            // A source with no customers skips the save.
            if (customers.size() > 0) new CustomerCardCache(this).saveCustomers(customers);

            // Old rows keep their customer id, so a later sign-in reassigns and uploads them like
            // any pending stamp: serial "0" has the upload find the stamper by hardware key.
            TransactionStore transactionStore = new TransactionStore(this);
            for (Transaction transaction : oldData.selectTransactions()) {
                // The old stamp count becomes the points of the row.
                transaction.point = transaction.stampNumber;
                transaction.stampSerial = "0";
                // Each moved row gets a new random sequence number.
                transaction.seqNo = TransactionStore.randomSerial();
                transactionStore.insertTransaction(transaction);
            }
        } catch (Exception e) {
            Log.e(TAG, "migration error", e);
        }
        // Runs even after a failure, so the old file is removed and the migration flagged, and it
        // is not attempted again.
        deleteDatabase(OLD_DATABASE);
        new SettingsStore(this).setMigratedV2(true);
    }

    private void goOn() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // Clears the task so that Back cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("is_not_now", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);

        // The database work runs off the UI thread. Navigation is posted back to it afterwards.
        new Thread(() -> {
            migrate();
            runOnUiThread(this::goOn);
        }).start();
    }
}

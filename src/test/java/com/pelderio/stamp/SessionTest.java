/*
 * Covers launch on a device that still has the legacy stamp_database, and the token checks screens
 * run on resume. The migration test builds that database by hand with one customer and two
 * transactions, follows WelcomeActivity to MigrationActivity and back, checks the rows moved into
 * TransactionStore and CustomerCardCache, then signs in so they upload. The token tests expire the
 * stored token and show that a refresh succeeds online, while a refused refresh or no network
 * leads to LoginActivity with the token cleared.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import app.model.Transaction;
import app.stamp.db.StampDatabase;
import app.sync2.CustomerCardCache;
import app.sync2.TransactionStore;

/** Launch through the old "stamp_database", and the session guard every screen runs on resume. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends SignInFixture {

    @Test
    public void oldDatabaseIsMigratedBeforeRouting() throws Exception {
        Field f = StampDatabase.class.getDeclaredField("instance"); // the helper keeps the first test's Context
        f.setAccessible(true);
        // Clearing the singleton makes the next use build a helper with this test's Context.
        f.set(null, null);
        int id = register("old@example.com").getJSONObject("customer").getInt("cus_id"); // the account the old install had
        syncStatic();
        settings.resetState();
        // Created at the app's database path under the legacy name, after the account exists on
        // the backend.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("stamp_database"), null);
        old.execSQL("create table customer (cus_id integer, cus_email text)");
        old.execSQL("create table stamp_transaction (strn_id integer, strn_cus_id integer, strn_crd_id integer, strn_bus_id integer,"
                + " strn_cmp_id integer, strn_num integer, strn_hwe_key integer, strn_created_date integer)");
        old.execSQL("insert into customer values (" + id + ", 'old@example.com')");
        // Two rows of 3 points each on card 1, business 1 and campaign 1.
        for (int i = 1; i <= 2; i++) old.execSQL("insert into stamp_transaction values (" + i + ", " + id + ", 1, 1, 1, 3, 1001, 1700000000)"); // stamper SER1
        // Closed before launch so the app can open and then delete the file.
        old.close();

        WelcomeActivity w = open(WelcomeActivity.class, new Intent());
        Intent next = next(w);
        // The launch screen finds the old file and routes to migration first.
        assertEquals(MigrationActivity.class.getName(), next.getComponent().getClassName());
        MigrationActivity m = open(MigrationActivity.class, next);
        // Migration returns to WelcomeActivity and removes the legacy file.
        assertEquals(WelcomeActivity.class.getName(), next(m).getComponent().getClassName());
        assertFalse(app.getDatabasePath("stamp_database").exists());
        TransactionStore transactions = new TransactionStore(app);
        List<Transaction> moved = transactions.getAllTransactions();
        assertEquals(2, moved.size());
        // strn_num became point, and the customer id is kept.
        assertEquals(3, moved.get(0).point);
        assertEquals(id, moved.get(0).customerId);
        assertEquals("old@example.com", new CustomerCardCache(app).getCustomer().username);

        // signing in uploads both: one point each under the campaign's money rule
        login("old@example.com", "pw1");
        // The store empties once both rows are accepted.
        await(() -> transactions.getAllTransactions().isEmpty());
        // A fresh authentication reads the server total: 2, one per transaction, not the 3 + 3 = 6
        // stored locally.
        JSONObject again = post("authentication", "username", "old@example.com", "password", "pw1", "type", "STAMP", "is_sign_in", "1");
        assertEquals(2, again.getJSONObject("data").getJSONObject("customer").getInt("cus_points"));
    }

    @Test
    public void expiredTokenIsRefreshedOnResumeWhenOnline() throws Exception {
        signedIn("ivy@example.com");
        String old = settings.getToken();
        // An expiry of 0 makes the token count as expired on the next resume.
        settings.setTokenExpireDate(0);
        ForgotPasswordActivity a = open(ForgotPasswordActivity.class, new Intent());
        // the new token and its expiry are stored one after the other: wait for both
        await(() -> !old.equals(settings.getToken()) && settings.getTokenExpireDate() > System.currentTimeMillis() / 1000);
        // A successful refresh keeps the user on the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusedRefreshSignsOut() throws Exception {
        signedIn("jay@example.com");
        settings.setTokenExpireDate(0);
        backend.advanceClock(40L * 86400); // past the refresh token's life too
        ForgotPasswordActivity a = open(ForgotPasswordActivity.class, new Intent());
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
        // Either null or empty counts as signed out.
        assertTrue(settings.getToken() == null || settings.getToken().isEmpty());
    }

    @Test
    public void expiredSessionOfflineSignsOut() throws Exception {
        signedIn("kim@example.com");
        settings.setTokenExpireDate(0);
        // No active network, so no refresh can reach the backend.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WelcomeSelectionActivity a = open(WelcomeSelectionActivity.class, new Intent()); // a SessionCheckActivity
        Intent next = next(a);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The offline sign-out marks the login intent with is_not_now.
        assertTrue(next.getBooleanExtra("is_not_now", false));
        assertTrue(settings.getToken() == null || settings.getToken().isEmpty());
    }
}

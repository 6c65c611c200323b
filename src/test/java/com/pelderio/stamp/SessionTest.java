package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import app.model.RedeemTier;
import app.stamp.db.StampDatabase;
import app.sync2.TransactionStore;

/** Launch through the old "stamp_database", and the session guard every screen runs on resume. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends SignInFixture {

    @Test
    public void oldDatabaseIsMigratedBeforeRouting() throws Exception {
        Field f = StampDatabase.class.getDeclaredField("instance"); // the helper keeps the first test's Context
        f.setAccessible(true);
        f.set(null, null);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("stamp_database"), null);
        old.execSQL("create table customer (cus_id integer, cus_email text)");
        old.execSQL("create table stamp_transaction (strn_id integer, strn_cus_id integer, strn_crd_id integer, strn_bus_id integer,"
                + " strn_cmp_id integer, strn_num integer, strn_hwe_key integer, strn_created_date integer)");
        old.execSQL("insert into customer values (55, 'old@example.com')");
        old.execSQL("insert into stamp_transaction values (1, 55, 1, 1, 1, 3, 1001, 1700000000)");
        old.close();

        WelcomeActivity w = open(WelcomeActivity.class, new Intent());
        Intent next = next(w);
        assertEquals(MigrationActivity.class.getName(), next.getComponent().getClassName());
        MigrationActivity m = open(MigrationActivity.class, next);
        assertEquals(WelcomeActivity.class.getName(), next(m).getComponent().getClassName());
        assertFalse(app.getDatabasePath("stamp_database").exists());
        List<RedeemTier> moved = new TransactionStore(app).getAllTransactions();
        assertEquals(1, moved.size());
        assertEquals(3, moved.get(0).point);
        assertEquals(55, moved.get(0).customerId);
    }

    @Test
    public void expiredTokenIsRefreshedOnResumeWhenOnline() throws Exception {
        signedIn("ivy@example.com");
        String old = settings.getToken();
        settings.setTokenExpireDate(0);
        ForgotPasswordActivity a = open(ForgotPasswordActivity.class, new Intent());
        // the new token and its expiry are stored one after the other: wait for both
        await(() -> !old.equals(settings.getToken()) && settings.getTokenExpireDate() > System.currentTimeMillis() / 1000);
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusedRefreshSignsOut() throws Exception {
        signedIn("jay@example.com");
        settings.setTokenExpireDate(0);
        backend.advanceClock(40L * 86400); // past the refresh token's life too
        ForgotPasswordActivity a = open(ForgotPasswordActivity.class, new Intent());
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(settings.getToken() == null || settings.getToken().isEmpty());
    }

    @Test
    public void expiredSessionOfflineSignsOut() throws Exception {
        signedIn("kim@example.com");
        settings.setTokenExpireDate(0);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WelcomeSelectionActivity a = open(WelcomeSelectionActivity.class, new Intent()); // a SessionCheckFragment
        Intent next = next(a);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_not_now", false));
        assertTrue(settings.getToken() == null || settings.getToken().isEmpty());
    }
}

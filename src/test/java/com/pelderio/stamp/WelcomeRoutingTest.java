/*
 * Robolectric tests of where WelcomeActivity sends the app at start-up, from what is stored on the
 * device. With no session it goes to LoginActivity; a stored customer with a token and the
 * authenticated flag goes to MainActivity. Leftover TEMP customers are deleted and Welcome
 * restarts with a cleared task, and an existing stamp_database file sends it to MigrationActivity
 * first. Before each test a StandInBackend with empty business data starts, and its base URL goes
 * into the stamp.api.url system property; afterwards the app's calls are ended and the server is
 * stopped.
 */
package com.pelderio.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.SettingsStore;
import app.sync2.CustomerCardCache;
import stub.backend.StandInBackend;

/** WelcomeActivity routes on from the session the app has stored. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeRoutingTest {
    final Application app = RuntimeEnvironment.getApplication();
    StandInBackend backend;

    @Before
    public void device() throws Exception {
        // a device has an ANDROID_ID (sent in every request header); the session check talks to the stand-in
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        // Port 0 lets the server take any free local port.
        backend = new StandInBackend("{}").start();
        System.setProperty("stamp.api.url", backend.baseUrl());
    }

    @After
    public void stop() throws Exception {
        SignInFixture.endAppCalls();
        backend.stop();
    }

    /**
     * A one-row customer array, in the form insertCustomers takes, for card 1 and the given id and
     * type.
     */
    static JSONArray customer(int id, String type) throws Exception {
        return new JSONArray().put(new JSONObject().put("cus_id", id).put("cus_crd_id", 1).put("cus_username", "ann")
                .put("cus_type", type).put("cus_status", "ACTIVE").put("cus_points", 0).put("cus_expired_date", 0)
                .put("cus_data", "{\"firstname\":\"Ann\"}"));
    }

    /**
     * Welcome must finish at once, and the activity it started is returned for the test to
     * inspect.
     */
    Intent route() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void withoutSessionGoesToLogin() throws Exception {
        Intent next = route();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen gets is_not_now, and the country setting is TH when nothing has been
        // stored.
        assertTrue(next.getBooleanExtra("is_not_now", false));
        assertEquals("TH", new SettingsStore(app).getCountry());
        // a stored customer and token without the authenticated flag is not yet a session
        new CustomerCardCache(app).insertCustomers(customer(1000, "STAMP"));
        new SettingsStore(app).setToken("tok");
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void signedInAndAuthenticatedGoesToMain() throws Exception {
        new CustomerCardCache(app).insertCustomers(customer(1000, "STAMP"));
        SettingsStore settings = new SettingsStore(app);
        settings.setToken("tok");
        // An expiry one hour past the server time keeps the session live.
        settings.setTokenExpireDate(settings.getServerTime() + 3600); // a live session: no refresh on resume
        settings.setAuthenticated(true);
        assertEquals(MainActivity.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void leftoverCustomersAreWipedAndWelcomeStartsAgain() throws Exception {
        CustomerCardCache customers = new CustomerCardCache(app);
        // A TEMP customer row is what the app treats as left over.
        customers.insertCustomers(customer(1000, "TEMP"));
        assertEquals(1, customers.countCustomers());
        Intent next = route();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(0, customers.countCustomers());
        assertNull(customers.getCustomer());
    }

    @Test
    public void oldDatabaseGoesToMigrationFirst() {
        // Creating the database file alone, with no tables, is enough to route to migration.
        app.openOrCreateDatabase("stamp_database", 0, null).close();
        assertEquals(MigrationActivity.class.getName(), route().getComponent().getClassName());
    }
}

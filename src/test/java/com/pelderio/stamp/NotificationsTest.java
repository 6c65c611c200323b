/*
 * Checks how notifications reach the user: pushes handled by FCMMessagingService, synced
 * notification rows scheduled as alarms that fire as a system notification or an in-app popup, and
 * the screen each type opens through NotificationFactory. Tests that need a server call
 * Backend10.signIn, which also stores the tokens and the customer, and tearDown releases it with
 * Backend10.stop. Statics that survive between tests in a sandbox are reset before each test.
 * Backend10, declared here, is also the session MerchantFixture uses.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.pelderio.stamp.receiver.FCMMessagingService;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.model.NotificationItem;
import app.settings.ApiClient;
import app.settings.AppGlobals;
import app.settings.AppFlags;
import app.settings.SettingsStore;
import app.sync.DataSyncManager;
import app.sync2.CustomerCardCache;
import app.ui.NotificationFactory;
import app.ui.NotificationFragment;
import stub.backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Seconds since the epoch, taken when the test object is built; row schedule times are offsets
     * from it.
     */
    final long now = System.currentTimeMillis() / 1000;

    /** Statics an earlier test's activities leave behind (the sandbox's classes are reused). */
    @Before public void reset() throws Exception {
        // isAppActive separates the popup case from the system-notification case, and the push
        // test reads pendingNotificationId after MainActivity is created.
        AppFlags.isAppActive = false;
        NotificationFragment.pendingNotificationId = -1;
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons(); // the popup queue outlives earlier tests' activities
    }

    /**
     * Also clears isAppActive, which the popup test sets to true.
     */
    @After public void tearDown() throws Exception { Backend10.stop(); AppFlags.isAppActive = false; }

    static JSONObject row(int id, String type, String message, long... times) throws Exception {
        // Business 1, campaign 2, reward 3 and card 0. Message and schedule are stored as JSON
        // strings, and times are publish_date seconds, so row(5, "CAMPAIGN", "Half price", now -
        // 60, now + 3600) holds one past time and one future time.
        return new JSONObject().put("noti_id", id).put("noti_bus_id", 1).put("noti_cmp_id", 2).put("noti_rwd_id", 3)
                .put("noti_crd_id", 0).put("noti_type", type).put("noti_message", new JSONObject().put("en_US", message).toString())
                .put("noti_status", "ACTIVE").put("noti_schedule", new JSONObject().put("type", "SCHEDULE")
                        .put("publish_date", new JSONArray(times)).toString());
    }

    /** Robolectric does not run FirebaseInitProvider, which MainActivity's token fetch needs. */
    <T> T main(T controller) {
        // Initialises Firebase only when no app exists yet, because initialising the default app a
        // second time throws IllegalStateException.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        return controller;
    }

    @Test
    public void pushPostsNotificationThatOpensMainActivityOnThatNotification() throws Exception {
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("message", "First").addData("noti_id", "7").build());
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("message", "Second").addData("noti_id", "8").build());
        // Both pushes post under notification id 0; reading id 0 after the second finds "Second".
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Second", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // The content intent targets MainActivity, marked isPush, with the push's noti_id parsed
        // into the int userNotificationID.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isPush", false));
        assertEquals(8, open.getIntExtra("userNotificationID", 0));
        // Signs in before MainActivity is created; create() alone then hands id 8 to
        // NotificationFragment.
        Backend10.signIn(Backend10.data(), "STAMP");
        main(Robolectric.buildActivity(MainActivity.class, open)).create();
        assertEquals(8, NotificationFragment.pendingNotificationId);

        // a push without noti_id opens MainActivity with id -1
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("message", "Third").build());
        assertEquals(-1, shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent().getIntExtra("userNotificationID", 0));
    }

    @Test
    public void syncedTimesAreScheduledAndFireAsSystemNotification() throws Exception {
        // One past time and two future times; now - 60 is already due.
        Backend10.signIn(Backend10.data().put("notification", new JSONArray().put(row(5, "CAMPAIGN", "Half price", now - 60, now + 3600, now + 7200))), "STAMP");
        new DataSyncManager(app).downloadDynamicData(false);
        Backend10.await(() -> alarms.getScheduledAlarms().size() == 2);  // the past time is skipped
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The earliest alarm is at now + 3600 seconds, expressed in milliseconds.
        assertEquals((now + 3600) * 1000, first.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        assertTrue(shadowOf(first.operation).isImmutable());  // Android 12+ refuses it otherwise

        // Firing runs the alarm's PendingIntent, and the idle lets the posted work build the
        // notification.
        alarms.fireAlarm(first);
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Half price", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // A CAMPAIGN row opens MRActivity with the row's noti_bus_id 1 and noti_cmp_id 2.
        assertEquals(MRActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("businessID", 0));
        assertEquals(2, open.getIntExtra("campaignID", 0));
        // The fired alarm is gone; only now + 7200 remains.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void dueNotificationShowsInAppPopupWhileAppIsActive() throws Exception {
        Backend10.signIn(Backend10.data().put("notification", new JSONArray().put(row(6, "CARD", "Card ready", now + 3600))), "STAMP");
        MainActivity main = main(Robolectric.buildActivity(MainActivity.class)).setup().get();
        new DataSyncManager(app).downloadDynamicData(false);
        Backend10.await(() -> alarms.getScheduledAlarms().size() == 1);
        // Marked active only after the sync, just before the alarm fires.
        AppFlags.isAppActive = true;
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // The popup sits in MainActivity's window, and the system tray stays empty.
        TextView text = main.getWindow().getDecorView().findViewById(R.id.popup_notification_textview);
        assertEquals("Card ready", text.getText().toString());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationOpensScreenByType() throws Exception {
        NotificationFactory factory = new NotificationFactory(app);
        // The type picks the target activity; the lowercase "reward" is one of the cases.
        String[][] cases = {{"reward", RedeemActivity.class.getName()}, {"CARD", MainActivity.class.getName()}, {"INFO", WelcomeActivity.class.getName()}};
        for (String[] c : cases) {
            NotificationItem item = new NotificationItem();
            item.type = c[0];
            item.message = "m";
            item.businessId = 1;
            item.rewardId = 3;
            item.cardId = 4;
            Intent open = shadowOf(factory.buildNotification(item).contentIntent).getSavedIntent();
            // The type is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], open.getComponent().getClassName());
        }
        NotificationItem reward = new NotificationItem();
        reward.type = "REWARD";
        reward.rewardId = 3;
        Intent open = shadowOf(factory.buildNotification(reward).contentIntent).getSavedIntent();
        // The defaults of true and 0 make a missing extra fail the test, just as a wrong value
        // would.
        assertFalse(open.getBooleanExtra("isCampaign", true));
        assertEquals(3, open.getIntExtra("rewardID", 0));

        // two campaign notifications: each keeps its own campaign
        Notification[] two = new Notification[2];
        // Ids 21 and 22 carry campaigns 7 and 8; the asserts fail if one notification's intent
        // ends up with the other's campaignID.
        for (int i = 0; i < 2; i++) {
            NotificationItem item = new NotificationItem();
            item.id = 21 + i;
            item.type = "CAMPAIGN";
            item.campaignId = 7 + i;
            two[i] = factory.buildNotification(item);
        }
        assertEquals(7, shadowOf(two[0].contentIntent).getSavedIntent().getIntExtra("campaignID", 0));
        assertEquals(8, shadowOf(two[1].contentIntent).getSavedIntent().getIntExtra("campaignID", 0));
    }
}

/** Stand-in backend session for this package's tests: a signed-up customer with its tokens stored. */
final class Backend10 {
    /**
     * The current session's server, set by signIn and cleared by stop; MerchantFixture copies it
     * after signing in.
     */
    static StandInBackend backend;

    static JSONObject data() throws Exception {
        // Reads stubs/data/example.json relative to the working directory. Each call parses a
        // fresh copy, so tests can put into it freely.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/example.json")), StandardCharsets.UTF_8));
    }

    static void await(BooleanSupplier c) throws Exception {
        // Same polling as MerchantFixture.await: 20 ms steps, a 10 second deadline, the main
        // looper idled between polls and once after success.
        for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean(); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) fail("timed out");
        }
        ShadowLooper.idleMainLooper();
    }

    /** Signs up a customer of the given type (STAMP, FACEBOOK) and caches it as the app does. */
    static JSONObject signIn(JSONObject data, String type) throws Exception {
        // Each call starts a new backend serving data and sets the stamp.api.url system property
        // to its base URL.
        backend = new StandInBackend(data.toString()).start();
        System.setProperty("stamp.api.url", backend.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-1");
        AtomicReference<String> body = new AtomicReference<>();
        // If the request fails, "{}" is stored so the await ends; getJSONObject("data") then
        // throws JSONException instead of the test waiting out 10 seconds.
        new ApiClient(app).postSignIn("authentication", "a@b.co", "pw", type, 0, new Callback() {
            public void onFailure(Request r, IOException e) { body.set("{}"); }
            public void onResponse(Response r) throws IOException { body.set(r.body().string()); }
        });
        await(() -> body.get() != null);
        JSONObject d = new JSONObject(body.get()).getJSONObject("data");
        SettingsStore s = new SettingsStore(app);
        // Stores the token and the refresh token with their expiry dates from the response.
        s.setToken(d.getJSONObject("token").getString("tok_id"));
        s.setTokenExpireDate(d.getJSONObject("token").getLong("tok_expired_date"));
        s.setRefreshToken(d.getJSONObject("refresh_token").getString("tokr_id"));
        s.setRefreshTokenExpireDate(d.getJSONObject("refresh_token").getLong("tokr_expired_date"));
        // Inserts the customer into CustomerCardCache and returns that same object to the caller.
        new CustomerCardCache(app).insertCustomers(new JSONArray().put(d.getJSONObject("customer")));
        return d.getJSONObject("customer");
    }

    static void stop() throws Exception {
        // Safe to call after a test that never signed in: endAppCalls still runs, and the null
        // check skips the server.
        SignInFixture.endAppCalls();
        if (backend != null) backend.stop();
        // Cleared so a later test can't reach a stopped server through this field.
        backend = null;
    }
}

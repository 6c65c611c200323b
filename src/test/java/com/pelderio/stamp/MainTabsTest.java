/*
 * Drives MainActivity and its merchants, rewards, cards and notifications tabs end to end. Each
 * test builds data from example.json, signs in through the app's own ApiClient against a
 * StandInBackend, often runs the app's DataSyncManager, then works the screens and checks what
 * they show or start. App-wide static fields are reset in @Before and the backend is ended in
 * @After, so no test sees another's selections or server. Replies arrive on other threads, so
 * await polls while idling the main looper, and next() reads started activities from the
 * application's shadow one at a time.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.settings.ApiClient;
import app.settings.AppFlags;
import app.settings.AppGlobals;
import app.settings.SettingsStore;
import app.sync.DataSyncManager;
import app.sync2.BusinessRepository;
import app.sync2.CustomerCardCache;
import app.sync2.RewardRepository;
import app.sync2.UserNotificationStore;
import app.ui.MainRewardFragment;
import app.ui.MerchantListFragment;
import app.ui.NotificationFragment;
import stub.backend.StandInBackend;

/** MainActivity and its four tabs, against the stand-in backend; the static helpers serve SearchTest too. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    static StandInBackend backend;
    static Application app;

    @Before public void reset() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // what a device has from the start: an ANDROID_ID, and FirebaseApp (FirebaseInitProvider is not created here)
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        AppGlobals.currentLatitude = AppGlobals.currentLongitude = 0; // as in a new process, before any fix
        // The merchant filter and the chosen reward card live in static fields and would otherwise
        // carry one test's choice into the next.
        MerchantListFragment.filterType = 0;
        MerchantListFragment.lastFilter = null;
        MainRewardFragment.cardId = 0;
        MainRewardFragment.cardPosition = 0;
        NotificationFragment.pendingNotificationId = -1;
        // Starts false so a test can see MainActivity's resume turn it on.
        AppFlags.isAppActive = false;
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons(); // the popup queue outlives earlier tests' activities
    }

    @After public void stop() throws Exception {
        // Lets the app's queued calls finish before the server stops; backend is nulled so a test
        // that never signed in skips the stop.
        SignInFixture.endAppCalls();
        if (backend != null) backend.stop();
        backend = null;
        AppGlobals.isUpdateRequired = false; // set by a forced update
    }

    static void await(BooleanSupplier c) throws Exception {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each round so callbacks
        // posted from background threads run; past the deadline the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean(); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) fail("timed out");
        }
        // One more idle runs whatever the callback that satisfied the condition posted.
        ShadowLooper.idleMainLooper();
    }

    /** example.json plus a second business (tag "shop") and {@code extraRewards} more rewards on campaign 1. */
    static JSONObject data(int extraRewards) throws Exception {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/example.json")), StandardCharsets.UTF_8));
        // The second business copies business 0 with bus_id 2, the name Book Shop in both locales
        // and the single tag shop; a branch and a campaign, both tied to business 2, follow.
        JSONObject bus = new JSONObject(d.getJSONArray("business").getJSONObject(0).toString()).put("bus_id", 2)
                .put("bus_name", new JSONObject().put("th_TH", "Book Shop").put("en_US", "Book Shop")).put("bus_tag", new JSONObject().put("tag", new JSONArray().put("shop")));
        d.getJSONArray("business").put(bus);
        // Its branch lies at 18.79, 98.98, so a device located exactly there has Book Shop
        // nearest.
        d.getJSONArray("branch").put(new JSONObject(d.getJSONArray("branch").getJSONObject(0).toString()).put("brn_id", 2).put("brn_bus_id", 2)
                .put("brn_latlong", new JSONObject().put("lat", 18.79).put("long", 98.98)));
        d.getJSONArray("campaign").put(new JSONObject(d.getJSONArray("campaign").getJSONObject(0).toString()).put("cmp_id", 2).put("cmp_bus_id", 2));
        // Extra rewards take ids 2 up to 1 + extraRewards, each a copy of reward 0 joined to the
        // campaign through a copied campaign_reward row; with the one reward already present,
        // data(24) gives the 25 rows the paging test expects.
        for (int i = 2; i < 2 + extraRewards; i++) {
            d.getJSONArray("reward").put(new JSONObject(d.getJSONArray("reward").getJSONObject(0).toString()).put("rwd_id", i)
                    .put("rwd_name", new JSONObject().put("th_TH", "Cake " + i).put("en_US", "Cake " + i)));
            d.getJSONArray("campaign_reward").put(new JSONObject(d.getJSONArray("campaign_reward").getJSONObject(0).toString()).put("cmpr_id", i).put("cmpr_rwd_id", i));
        }
        // Notification 2, a REWARD for reward 1 on campaign 1 titled Free drink, is the one the
        // notification tests open to reach RedeemActivity.
        d.getJSONArray("stamp_notification").put(new JSONObject().put("id", 2).put("business_id", 1).put("campaign_id", 1).put("reward_id", 1)
                .put("type", "REWARD").put("title", "Free drink").put("description", "Come and get it").put("active", 1)
                .put("published_at", 1700000100).put("target", "ALL_CAMPAIGN"));
        // the tab lists only what was published after the database was made (and not in the future)
        for (int i = 0; i < 2; i++) d.getJSONArray("stamp_notification").getJSONObject(i).put("published_at", System.currentTimeMillis() / 1000 + 1);
        // Notification 5, an EVENT scheduled 3600 seconds ahead with the text Happy hour now, is
        // the message ScheduleReceiver is asked to show.
        d.put("notification", new JSONArray().put(new JSONObject().put("noti_id", 5).put("noti_bus_id", 1).put("noti_cmp_id", 1).put("noti_rwd_id", 0)
                .put("noti_crd_id", 0).put("noti_type", "CAMPAIGN").put("noti_message", new JSONObject().put("th_TH", "Happy hour now").put("en_US", "Happy hour now"))
                .put("noti_status", "ACTIVE").put("noti_schedule", new JSONObject().put("type", "EVENT") // type NONE is not stored
                        .put("publish_date", new JSONArray().put(System.currentTimeMillis() / 1000 + 3600)).toString())));
        return d;
    }


    /**
     * Makes one ApiClient call and waits for its callback. A failure becomes "{}" so the caller
     * still parses a JSON object, and the wait fails the test after 10 seconds.
     */
    static String post(java.util.function.Consumer<Callback> call) throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        call.accept(new Callback() {
            public void onFailure(Request r, IOException e) { body.set("{}"); }
            public void onResponse(Response r) throws IOException { body.set(r.body().string()); }
        });
        await(() -> body.get() != null);
        return body.get();
    }

    /** Starts the stand-in on {@code data}, creates an account through the app's ApiClient and stores it as the app does after login. */
    static JSONObject signIn(JSONObject data, boolean tutorialsDone) throws Exception {
        // Each call starts a new server on the given data, and the property must point at it
        // before ApiClient is built below.
        backend = new StandInBackend(data.toString()).start();
        System.setProperty("stamp.api.url", backend.baseUrl());
        // nanoTime keeps the email unique when one test signs in twice.
        String email = "user" + System.nanoTime() + "@example.com";
        JSONObject d = new JSONObject(post(cb -> new ApiClient(app).postSignIn("authentication", email, "pw", "STAMP", 0, cb))).getJSONObject("data");
        SettingsStore s = new SettingsStore(app);
        // Stores the token pair and both expiry times from the sign-in reply, so later app calls
        // send a token the server knows.
        s.setToken(d.getJSONObject("token").getString("tok_id"));
        s.setTokenExpireDate(d.getJSONObject("token").getLong("tok_expired_date"));
        s.setRefreshToken(d.getJSONObject("refresh_token").getString("tokr_id"));
        s.setRefreshTokenExpireDate(d.getJSONObject("refresh_token").getLong("tokr_expired_date"));
        s.setCountry("TH"); // as WelcomeActivity does on the first start
        // false makes the first visit to each tab start its tutorial activity, which tests then
        // take off the queue with assertNext or next().
        s.setMerchantTutorialDone(tutorialsDone);
        s.setRewardTutorialDone(tutorialsDone);
        s.setCardTutorialDone(tutorialsDone);
        // The customer also goes into the local cache, where tests later look it up or overwrite
        // it.
        new CustomerCardCache(app).insertCustomers(new JSONArray().put(d.getJSONObject("customer")));
        return d.getJSONObject("customer");
    }

    /** Links the card through the stand-in's membership page, as its web form does. */
    static void linkMembership(int card) throws Exception {
        // Posts crd_id, member_no and the stored token as a form body; reading the whole reply
        // waits until the server has handled the link.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend.membershipUrl()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("crd_id=" + card + "&member_no=M-1&token=" + new SettingsStore(app).getToken()).getBytes(StandardCharsets.UTF_8));
        c.getInputStream().readAllBytes();
    }

    /** The app's own sync: version check with the static download, then the per-customer download. */
    static void sync() throws Exception {
        // Both listeners only set a done flag; onUpdateRequired and onInvalidCustomer do nothing.
        DataSyncManager m = new DataSyncManager(app);
        boolean[] done = new boolean[2];
        m.setStaticListener(listener(() -> done[0] = true));
        m.setDynamicListener(listener(() -> done[1] = true));
        m.checkAppVersion(true);
        // The static phase counts as over only when onComplete has fired and the master download
        // path is back to empty; a non-empty path marks a master download still running, as the
        // rewards test below sets it.
        await(() -> done[0] && "".equals(new SettingsStore(app).getMasterDownloadPath()));
        m.downloadDynamicData(true);
        await(() -> done[1]);
        SignInFixture.endAppCalls(); // the detail downloads the master file queued write the same tables
    }

    static DataSyncManager.SyncListener listener(Runnable complete) {
        return new DataSyncManager.SyncListener() {
            public void onComplete() { complete.run(); }
            public void onUpdateRequired(int n) { }
            public void onInvalidCustomer() { }
        };
    }

    /**
     * Idling first records any start posted to the looper; each call takes one intent off the
     * application's queue, or null.
     */
    static Intent next() { ShadowLooper.idleMainLooper(); return shadowOf(app).getNextStartedActivity(); }

    static void assertNext(Class<?> cls) {
        Intent i = next();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
    }

    /**
     * Setting the selected item runs the same listener as a tap, and the idle lets the tab change
     * complete before the caller looks.
     */
    static void select(MainActivity a, int tab) {
        ((BottomNavigationView) a.findViewById(R.id.main_container_tab_menu)).setSelectedItemId(tab);
        ShadowLooper.idleMainLooper();
    }

    static MainActivity main(Intent intent) throws Exception {
        // Granted before setup, so this MainActivity does not ask for location; without it, as the
        // location test shows, ACCESS_FINE_LOCATION is what gets requested.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** The device's last network fix. */
    static void fix(double lat, double lng) {
        // Enables the network provider and makes this its last known location, so a
        // LocationManager query finds it.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    static AlertDialog awaitDialog(String text) throws Exception {
        // Waits until the latest alert is showing with exactly this message; String.valueOf turns
        // a null message into the text "null", so equals never throws.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // ---- MainActivity ----

    @Test
    public void resumeSyncStoresStaticAndCustomerDataThenCloses() throws Exception {
        // Tutorials marked done, so no tutorial start gets in the way.
        signIn(data(0), true);
        MainActivity a = main(new Intent());
        // MainActivity's own sync must store both businesses and both notifications built by
        // data(0).
        await(() -> new BusinessRepository(app).getAllBusiness(0).size() == 2 && new UserNotificationStore(app).getAllUserNotifications().size() == 2);
        // The list is checked only after the latest dialog has closed.
        await(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertTrue(a.isTabActive("merchants"));
        assertEquals(2, ((ListView) a.findViewById(R.id.main_merchant_listview)).getAdapter().getCount());
    }

    @Test
    public void versionCheckShowsRecommendedOrForcedUpdate() throws Exception {
        JSONObject d = data(0);
        // With min 0 and latest 2.0 the expected dialog is the recommended one, which offers at
        // least one visible button.
        d.put("app_version", new JSONObject().put("min", "0").put("latest", "2.0"));
        signIn(d, true);
        main(new Intent());
        AlertDialog recommended = awaitDialog("The new version of Rewards app has been released. Please check it on Play Store");
        assertTrue(recommended.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE
                || recommended.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        // stop() is the @After method, called here to end this server before signing in again on
        // changed data.
        stop();
        // Raising min to 2.0 with the same latest must turn the check into a forced update.
        d.put("app_version", new JSONObject().put("min", "2.0").put("latest", "2.0"));
        signIn(d, true);
        MainActivity a = main(new Intent());
        AlertDialog forced = awaitDialog("In order to continue, You must update Rewards now. This should only take a few moments.");
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming must start an ACTION_VIEW intent and finish MainActivity.
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        assertTrue(a.isFinishing());
        // while the update is required, a new start syncs no more and shows no other dialog
        assertTrue(AppGlobals.isUpdateRequired);
        // Dialogs shown so far are counted; the third start must add none.
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        main(new Intent());
        SignInFixture.endAppCalls();
        assertEquals(shown, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void terminatedCustomerIsSignedOut() throws Exception {
        JSONObject customer = signIn(data(0), true);
        // The account is deleted on the server before MainActivity starts, so its sync meets a
        // terminated customer.
        post(cb -> new ApiClient(app).postWithIntId("delete_account", cb, customer.optInt("cus_id")));
        MainActivity a = main(new Intent());
        awaitDialog(app.getString(R.string.user_termination_error_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent login = next();
        while (login != null && !LoginActivity.class.getName().equals(login.getComponent().getClassName())) login = next();
        assertNotNull(login);
        // The login must carry is_not_now true, and the stored token must be cleared to an empty
        // string.
        assertTrue(login.getBooleanExtra("is_not_now", false));
        assertEquals("", new SettingsStore(app).getToken());
        assertTrue(a.isFinishing());
    }

    @Test
    public void locationFallsBackToDefaultOrUsesTheFixThenBranchDistances() throws Exception {
        signIn(data(0), true);
        sync();
        // Built without main(), so location permission is not granted and the first request must
        // be for it.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        // After a denial the current latitude must equal AppGlobals.latitude, the default
        // position.
        c.get().onRequestPermissionsResult(20, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(AppGlobals.latitude, AppGlobals.currentLatitude, 1e-9);
        // Pause and resume run the resume path again with the default position in place.
        c.pause().resume();
        // nearest branch first: Siam (Bangkok) before Chiang Mai
        assertEquals("Corner Cafe", new BusinessRepository(app).getNearbyBusiness(0).get(0).name);

        // At 18.79, 98.98 the Book Shop branch from data() is at zero distance, so it must come
        // first.
        fix(18.79, 98.98);
        main(new Intent());
        assertEquals(18.79, AppGlobals.currentLatitude, 1e-6);
        assertEquals("Book Shop", new BusinessRepository(app).getNearbyBusiness(0).get(0).name);
    }

    @Test
    public void notificationPermissionIsAskedOnApi33() throws Exception {
        signIn(data(0), true);
        MainActivity a = main(new Intent());
        // Location is already granted by main(), so the last request must be POST_NOTIFICATIONS.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pushLaunchOpensTheNotificationsTabAndTheDetail() throws Exception {
        signIn(data(0), true);
        sync();
        await(() -> new app.sync2.UserNotificationStore(app).getAllUserNotifications().size() == 2); // published a second ahead
        // A launch carrying isPush and userNotificationID 2 must switch to the notification tab
        // and start that notification's detail.
        MainActivity a = main(new Intent().putExtra("isPush", true).putExtra("userNotificationID", 2));
        await(() -> a.isTabActive("notification"));
        Intent detail = next();
        while (detail != null && (detail.getComponent() == null || !NotificationDetailActivity.class.getName().equals(detail.getComponent().getClassName()))) detail = next();
        assertNotNull(detail);
        assertEquals(2, detail.getIntExtra("userNotificationID", 0));
    }

    @Test
    public void scheduledNotificationShowsThePopupOnlyWhileMainIsInFront() throws Exception {
        signIn(data(0), true);
        sync();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Resuming MainActivity must mark the app active.
        assertTrue(AppFlags.isAppActive);
        Intent alarm = new Intent(app, ScheduleReceiver.class).putExtra(ScheduleReceiver.notificationIdExtra, 5)
                .putExtra(ScheduleReceiver.notificationExtra, new Notification());
        // The alarm for notification 5 is delivered directly; the extra 500 ms of looper time lets
        // the popup's posted work run.
        new ScheduleReceiver().onReceive(app, alarm);
        ShadowLooper.idleMainLooper();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The popup is looked up from the window's root view.
        View popup = c.get().getWindow().getDecorView().getRootView().findViewById(R.id.popup_notification_textview);
        assertNotNull(popup);
        assertEquals("Happy hour now", ((TextView) popup).getText().toString());
        c.get().findViewById(R.id.popup_notification_relativelayout_container).performClick();
        // Tapping the popup must start an intent flagged isPush.
        Intent again = next();
        assertTrue(again.getBooleanExtra("isPush", false));
        // Pausing must turn the active flag off again.
        c.pause();
        assertFalse(AppFlags.isAppActive);
    }

    // ---- tabs ----

    @Test
    public void tabsKeepTheirStateWhenSwitchedAndRecreated() throws Exception {
        // data(24) gives 25 reward rows, enough to scroll to position 6.
        signIn(data(24), true);
        sync();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        select(c.get(), R.id.tabbar_navigation_rewards);
        ListView list = c.get().findViewById(R.id.main_reward_listview);
        // Leaving the tab and coming back must restore first visible position 6, and recreating
        // the activity must keep the rewards tab selected.
        list.setSelection(6);
        ShadowLooper.idleMainLooper();
        select(c.get(), R.id.tabbar_navigation_cards);
        assertTrue(c.get().isTabActive("cards"));
        select(c.get(), R.id.tabbar_navigation_rewards);
        assertEquals(6, ((ListView) c.get().findViewById(R.id.main_reward_listview)).getFirstVisiblePosition());
        c.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(c.get().isTabActive("rewards"));
    }

    @Test
    public void merchantsTabShowsTheStoreAgainOnResume() throws Exception {
        signIn(data(0), true);
        sync();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        ListView list = c.get().findViewById(R.id.main_merchant_listview);
        assertEquals(2, list.getAdapter().getCount());
        // the Book Shop closes while the app is away; on return no sync runs, only the list's own query
        new BusinessRepository(app).insertBusinesses(new JSONArray().put(new JSONObject().put("bus_id", 2).put("bus_status", "INACTIVE")));
        AppGlobals.isUpdateRequired = true;
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        // One row must remain, business 1.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ((app.model.Business) list.getAdapter().getItem(0)).id);
    }

    @Test
    public void merchantsTabListsFiltersRefreshesAndOpensAMerchant() throws Exception {
        // Tutorials not done, so the merchants tab must start TutorialMerchantActivity first.
        signIn(data(0), false);
        sync();
        fix(13.7456, 100.5341); // at Siam: Corner Cafe first
        MainActivity a = main(new Intent());
        await(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()); // the list reloads after MainActivity's sync
        assertNext(TutorialMerchantActivity.class);
        ListView list = a.findViewById(R.id.main_merchant_listview);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is business 1 and must open MRActivity with businessID 1.
        list.getAdapter().getView(0, null, list).performClick();
        Intent mr = next();
        assertEquals(MRActivity.class.getName(), mr.getComponent().getClassName());
        assertEquals(1, mr.getIntExtra("businessID", 0));
        a.findViewById(R.id.title_bar_search).performClick();
        assertNext(SearchMerchantActivity.class);
        a.findViewById(R.id.title_bar_category).performClick();
        Intent pick = next();
        assertEquals(MerchantCategoryActivity.class.getName(), pick.getComponent().getClassName());
        // the picker's third cell is the "Food" tab (after all and history)
        MerchantCategoryActivity picker = Robolectric.buildActivity(MerchantCategoryActivity.class, pick).setup().get();
        android.widget.GridView grid = picker.findViewById(R.id.category_gridview);
        // Position and id 2 choose the third cell; the picker's result code and intent are then
        // passed to MainActivity with receiveResult.
        grid.performItemClick(null, 2, 2);
        shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        list = a.findViewById(R.id.main_merchant_listview);
        // The Food filter must leave one business, id 1.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ((app.model.Business) list.getAdapter().getItem(0)).id);
        // pull to refresh: a static check and a reload, keeping the filter
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh_layout);
        new SettingsStore(app).setTimestamp(0);
        // The refresh listener is read from the private mListener field, so onRefresh runs as a
        // pull would, without a touch gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // one task at a time up to the posted start: the sync it starts may end before an idle returns
        for (int i = 0; i < 100 && !swipe.isRefreshing(); i++) shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertTrue(swipe.isRefreshing());
        // After the refresh ends the list must still hold one row, so the filter survived the
        // reload.
        await(() -> !swipe.isRefreshing());
        assertEquals(1, ((ListView) a.findViewById(R.id.main_merchant_listview)).getAdapter().getCount());
    }

    @Test
    public void rewardsTabPagesTwentyAtATimeWithTheCardHeader() throws Exception {
        JSONObject d = data(24);
        // Campaign 1 moves to card 2, and card 3 is a credit copy of card 1, so the picker has
        // card 2 at position 1 and card 3 at position 2.
        d.getJSONArray("campaign").getJSONObject(0).put("cmp_crd_id", 2); // the picker lists membership and credit cards
        d.getJSONArray("card").put(new JSONObject(d.getJSONArray("card").getJSONObject(1).toString()).put("crd_id", 3).put("crd_type", "CREDIT"));
        signIn(d, false);
        // Both cards are linked before the sync so it brings them down as customer cards.
        linkMembership(2);
        linkMembership(3);
        sync();
        MainActivity a = main(new Intent());
        // Takes the merchants tutorial off the queue.
        next();
        select(a, R.id.tabbar_navigation_rewards);
        assertNext(TutorialRewardActivity.class);
        ListView list = a.findViewById(R.id.main_reward_listview);
        // The first page holds 20 of the 25 rewards; one scrollToEnd loads the other 5.
        assertEquals(20, list.getAdapter().getCount());
        scrollToEnd(list);
        assertEquals(25, list.getAdapter().getCount());
        scrollToEnd(list); // an empty page: paging ends on this list, not on the next card's
        assertEquals(25, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_reward_relativelayout_container).performClick();
        assertNext(RedeemActivity.class);

        a.findViewById(R.id.title_bar_search).performClick();
        assertNext(SearchRewardActivity.class);
        // Choosing card 2 adds a header row with the card's points, so each count grows by one: 21
        // after the first page, 26 after paging.
        pickCard(a, 1);
        assertEquals(2, MainRewardFragment.cardId);
        list = a.findViewById(R.id.main_reward_listview);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(21, list.getAdapter().getCount());
        scrollToEnd(list);
        // every reward once: header + 25 (a skipped row would leave 25)
        assertEquals(26, list.getAdapter().getCount());
        TextView points = a.findViewById(R.id.item_reward_header_textview_tab_to_sign_in);
        assertTrue(points.getText().toString(), points.getText().toString().contains("0"));

        // signed out of credit card 3, which the picker still lists: the plain card and the sign-in prompt
        int member = new CustomerCardCache(app).getCustomerCardByCardId(3, true).id;
        post(cb -> new ApiClient(app).postAction("membership", "logout", "{\"crd_id\":3,\"cus_id\":" + member + "}", cb));
        sync();
        pickCard(a, 2);
        assertEquals(3, MainRewardFragment.cardId);
        assertEquals("Tap to sign in", points.getText().toString());
    }

    @Test
    public void rewardRowBoundAgainShowsTheLockAndCountOfItsNewReward() throws Exception {
        JSONObject d = data(1);
        JSONArray cmps = d.getJSONArray("campaign");
        // The copy becomes campaign 3 at index 2, because data() already appended campaign 2 at
        // index 1.
        cmps.put(new JSONObject(cmps.getJSONObject(0).toString()).put("cmp_id", 3));
        // customers of tier 2 may redeem on campaign 1, only tier 1 on campaign 3
        cmps.getJSONObject(0).getJSONObject("cmp_condition").put("privilege", new JSONObject().put("tier", 0).put("access", "[{\"tier\":2,\"redeem\":true}]").toString());
        // Index 2 is campaign 3.
        cmps.getJSONObject(2).getJSONObject("cmp_condition").put("privilege", new JSONObject().put("tier", 0).put("access", "[{\"tier\":1,\"redeem\":true}]").toString());
        // Coupons left are cmpr_num total minus cmpr_counter total: 5 − 2 = 3 for the drink and 5
        // − 5 = 0 for Cake 2.
        JSONArray cmprs = d.getJSONArray("campaign_reward");
        // coupons: 3 of 5 "Free drink" left on campaign 1, no "Cake 2" left on campaign 3
        cmprs.getJSONObject(0).put("cmpr_condition", new JSONObject().put("type", "COUPON").put("points", 5))
                .put("cmpr_num", new JSONObject().put("total", 5).put("branch", "[]")).put("cmpr_counter", new JSONObject().put("total", 2).put("branch", "[]"));
        cmprs.getJSONObject(1).put("cmpr_cmp_id", 3).put("cmpr_condition", new JSONObject().put("type", "COUPON").put("points", 5))
                .put("cmpr_num", new JSONObject().put("total", 5).put("branch", "[]")).put("cmpr_counter", new JSONObject().put("total", 5).put("branch", "[]"));
        JSONObject me = signIn(d, true);
        sync();
        me.put("cus_data", new JSONObject(me.getString("cus_data")).put("privilege", 2).toString()); // a tier 2 customer
        new CustomerCardCache(app).insertCustomers(new JSONArray().put(me));
        AppGlobals.isUpdateRequired = true; // no sync of its own, which would bring the row without a tier back
        MainActivity a = main(new Intent());
        select(a, R.id.tabbar_navigation_rewards);
        ListView list = a.findViewById(R.id.main_reward_listview);
        // Rows are located by reward id, so no list order is assumed.
        int drink = -1, cake = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            int reward = ((app.model.Reward) list.getAdapter().getItem(i)).campaignReward.reward.id;
            if (reward == 1) drink = i;
            if (reward == 2) cake = i;
        }
        // A tier 2 customer may redeem on campaign 1: no lock, and the count shows 3.
        View row = list.getAdapter().getView(drink, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.item_reward_linearlayout_lock).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_reward_linearlayout_total_reward).getVisibility());
        assertEquals("3", ((TextView) row.findViewById(R.id.total_reward_text)).getText().toString());
        // the same row view bound again, as the list recycles it
        row = list.getAdapter().getView(cake, row, list);
        // Campaign 3 admits tier 1 only, so the lock must show and the count hide, even though the
        // view last showed the opposite.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_reward_linearlayout_lock).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.item_reward_linearlayout_total_reward).getVisibility());
    }

    @Test
    public void rewardsTabLeftBeforeTheMasterDownloadEndsStaysQuiet() throws Exception {
        signIn(data(0), true);
        sync();
        AppGlobals.isUpdateRequired = true; // no sync of its own
        SettingsStore settings = new SettingsStore(app);
        settings.setMasterDownloadPath("master.json"); // a master download still running
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        select(c.get(), R.id.tabbar_navigation_rewards);
        // The screen is torn down while the path is still set.
        c.pause().stop().destroy();
        settings.setMasterDownloadPath(""); // the download ends after the screen has gone
        // Clearing the path after destroy must reach no destroyed view; the test passes when this
        // idle throws nothing.
        ShadowLooper.idleMainLooper();
    }

    /** Picks the card at this position of the rewards tab's card picker. */
    static void pickCard(MainActivity a, int position) {
        // Opens the rewards tab's picker, clicks the cell at this position, then hands its result
        // back to MainActivity with receiveResult.
        a.findViewById(R.id.title_bar_category).performClick();
        Intent pick = next();
        assertEquals(RewardCategoryActivity.class.getName(), pick.getComponent().getClassName());
        RewardCategoryActivity picker = Robolectric.buildActivity(RewardCategoryActivity.class, pick).setup().get();
        ((android.widget.GridView) picker.findViewById(R.id.category_gridview)).performItemClick(null, position, position);
        shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static void scrollToEnd(ListView list) throws Exception {
        // Calls the list's private scroll listener with first visible total − 5 and 4 visible, so
        // the last visible row is total − 2; for 20 rows that is onScroll(list, 15, 4, 20).
        java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        int total = list.getAdapter().getCount();
        ((android.widget.AbsListView.OnScrollListener) f.get(list)).onScroll(list, total - 5, 4, total);
        // 1100 ms of looper time runs any delayed load the listener posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cardsTabRowsOpenAddInfoAndSettings() throws Exception {
        JSONObject d = data(0); // card 3: a credit card that expires 30 days after it was joined
        d.getJSONArray("card").put(new JSONObject(d.getJSONArray("card").getJSONObject(1).toString()).put("crd_id", 3).put("crd_type", "CREDIT").put("crd_period", "30"));
        String username = signIn(d, false).getString("cus_username");
        linkMembership(2); // the tab lists membership and credit cards
        linkMembership(3);
        // Expected text: the expiration label, a space, and the date 30 × 86,400,000 ms from now
        // in AppGlobals.dateFormat.
        String expires = app.getString(R.string.expiration_date) + " " + AppGlobals.dateFormat.format(new java.util.Date(System.currentTimeMillis() + 30 * 86400000L));
        sync();
        MainActivity a = main(new Intent());
        next();
        select(a, R.id.tabbar_navigation_cards);
        assertNext(TutorialCardActivity.class);
        RecyclerView cards = a.findViewById(R.id.main_card_listview);
        // A RecyclerView has no child rows until measured and laid out; 1000 by 3000 pixels leaves
        // room for every row.
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 3000);
        assertTrue(cards.getAdapter().getItemCount() >= 2);
        a.findViewById(R.id.title_bar_setting).performClick();
        assertNext(NewSettingActivity.class);
        int credit = 0;
        for (int i = 0; i < cards.getChildCount(); i++) {
            View row = cards.getChildAt(i);
            // As the branches below use them, view type 0 is the add row, types 3 and 4 carry an
            // information button, and type 2 is the credit card with the username and expiry.
            int type = cards.getChildViewHolder(row).getItemViewType();
            if (type == 0) { row.findViewById(R.id.item_customer_card_relativelayout_container).performClick(); assertNext(SearchCardActivity.class); }
            if (type == 3 || type == 4) row.findViewById(R.id.item_customer_card_button_information).performClick();
            if (type == 2) {
                assertEquals(username, ((TextView) row.findViewById(R.id.item_customer_card_textview_card_number)).getText().toString());
                assertEquals(expires, ((TextView) row.findViewById(R.id.item_customer_card_textview_card_expire_date)).getText().toString());
                credit++;
            }
        }
        assertEquals(1, credit);
        // The first intent left after the loop must be MemberShipLogoutActivity for card 2.
        Intent logout = next();
        assertEquals(MemberShipLogoutActivity.class.getName(), logout.getComponent().getClassName());
        assertEquals(2, logout.getIntExtra("cardID", 0));
    }

    @Test
    public void notificationsTabListsAndOpensTheDetailWhichMarksReadAndOpensByType() throws Exception {
        signIn(data(0), true);
        sync();
        await(() -> new app.sync2.UserNotificationStore(app).getAllUserNotifications().size() == 2); // published a second ahead
        MainActivity a = main(new Intent());
        select(a, R.id.tabbar_navigation_notifications);
        RecyclerView list = a.findViewById(R.id.main_noti_listview);
        // Measured and laid out as in the cards test so both rows exist as children.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        assertEquals(2, list.getAdapter().getItemCount());
        int reward = 0;
        // The Free drink row is found by title, so no order is assumed.
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Free drink".equals(((TextView) list.getChildAt(i).findViewById(R.id.item_notification_textview_title)).getText().toString())) reward = i;
        list.getChildAt(reward).performClick();
        Intent detail = next();
        assertEquals(NotificationDetailActivity.class.getName(), detail.getComponent().getClassName());
        NotificationDetailActivity d = Robolectric.buildActivity(NotificationDetailActivity.class, detail).setup().get();
        // Opening the detail must mark notification 2 READ in the store.
        assertEquals("READ", new UserNotificationStore(app).getUserNotificationById(2).readStatus);
        d.findViewById(R.id.notification_action_button).performClick();
        assertNext(RedeemActivity.class);
        // Notification 1 from example.json is opened directly, and its action button must start
        // MRActivity.
        NotificationDetailActivity info = Robolectric.buildActivity(NotificationDetailActivity.class,
                new Intent(app, NotificationDetailActivity.class).putExtra("userNotificationID", 1)).setup().get();
        info.findViewById(R.id.notification_action_button).performClick();
        assertNext(MRActivity.class);
    }
}

/*
 * Runs the app's server jobs end to end against a local backend started with DATA. The jobs are
 * static and dynamic sync through DataSyncManager, sign-up and sign-in through their activities,
 * token refresh, invalid or terminated customers, and the sync adapter service. Each test aims the
 * API property at that server, drives activities or ApiClient calls whose answers arrive
 * asynchronously, and polls with await, idling the main looper, until the expected callback or
 * stored row appears. Heard collects what the listeners hear, and the repositories read the stored
 * result back from the database.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;

import com.pelderio.stamp.CreateAccountActivity;
import com.pelderio.stamp.LoginActivity;
import com.pelderio.stamp.NotNowActivity;
import com.pelderio.stamp.R;
import com.pelderio.stamp.cache.sync.STSyncService;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import app.data.AccountStore;
import app.model.Transaction;
import app.settings.ApiClient;
import app.settings.SettingsStore;
import app.stamp.db.StampSchemaHelper;
import app.sync2.BusinessRepository;
import app.sync2.CampaignRepository;
import app.sync2.CustomerCardCache;
import app.sync2.RewardRepository;
import app.sync2.TransactionStore;
import stub.backend.StandInBackend;

/** The server jobs of DataSyncManager, sign-up/sign-in and the sync adapter, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncManagerTest {
    /**
     * A localized-text template: %1$s fills both the th_TH and en_US keys with the same text, so
     * either locale reads the same value.
     */
    static final String L = "{\"th_TH\":\"%1$s\",\"en_US\":\"%1$s\"}";
    /**
     * One static-sync answer, written with single quotes and turned into JSON by replacing them
     * with double quotes. It holds business 1 with branch 1, card 1, campaign 1, reward 1 linked
     * through campaign_reward 1, stamper SER1 and one notification. Its localized fields are built
     * with L.
     */
    static final String DATA = ("{'stamp_card_id':1,"
            + "'business':[{'bus_id':1,'bus_status':'ACTIVE','bus_country':'TH','bus_name':" + String.format(L, "Corner Cafe")
            + ",'bus_detail':" + String.format(L, "Coffee") + ",'bus_image':{'bus_logo':" + String.format(L, "l.png")
            + ",'bus_background':" + String.format(L, "b.png") + "},'bus_tag':{'tag':['food']}}],"
            + "'branch':[{'brn_id':1,'brn_bus_id':1,'brn_status':'ACTIVE','brn_name':" + String.format(L, "Siam")
            + ",'brn_latlong':{'lat':13.7,'long':100.5}}],"
            + "'card':[{'crd_id':1,'crd_status':'ACTIVE','crd_type':'BUSINESS','crd_period':'0','crd_name':" + String.format(L, "Points")
            + ",'crd_description':" + String.format(L, "Card") + ",'crd_image':{'crd_logo':" + String.format(L, "c.png")
            + ",'crd_icon':" + String.format(L, "i.png") + ",'crd_background':" + String.format(L, "g.png")
            + "},'crd_render':{'base_color':'#2E7D32','text_color':'#FFFFFF','format':'POINT'},'crd_condition':{}}],"
            + "'campaign':[{'cmp_id':1,'cmp_bus_id':1,'cmp_crd_id':1,'cmp_status':'ACTIVE','cmp_name':" + String.format(L, "Buy 5")
            + ",'cmp_detail':" + String.format(L, "Stamp") + ",'cmp_image':{'cmp_image_logo':" + String.format(L, "m.png")
            + ",'cmp_image_background':" + String.format(L, "n.png") + "},'cmp_published_start':1500000000,'cmp_published_end':2000000000,"
            + "'cmp_render':{'type':'LOYALTY','limit_stamp':5,'message':" + String.format(L, "Hi")
            + "},'cmp_condition':{'scope':'BUSINESS','point':1,'platform':{'version_android':1}}}],"
            + "'reward':[{'rwd_id':1,'rwd_bus_id':1,'rwd_status':'ACTIVE','rwd_tag':'food','rwd_name':" + String.format(L, "Free drink")
            + ",'rwd_detail':" + String.format(L, "Any") + ",'rwd_image':{'rwd_thumbnail':" + String.format(L, "t.png")
            + ",'rwd_small_background':" + String.format(L, "s.png") + ",'rwd_background':" + String.format(L, "r.png")
            + "},'rwd_location':[{'brn_id':1}]}],"
            + "'campaign_reward':[{'cmpr_id':1,'cmpr_cmp_id':1,'cmpr_rwd_id':1,'cmpr_status':'ACTIVE','cmpr_published_start':1500000000,"
            + "'cmpr_published_end':2000000000,'cmpr_render':{'weight':1,'max_views':0},'cmpr_num':{'total':0,'branch':'[]'},"
            + "'cmpr_counter':{'total':0,'branch':'[]'},'cmpr_condition':{'type':'LOYALTY','points':5}}],"
            + "'stamper':[{'stb_id':1,'stb_bus_id':1,'stb_brn_id':1,'stb_status':'ACTIVE','stp_serial':'SER1',"
            + "'stp_data':{'bits':8,'version':2,'hardware_id':'1001'}}],"
            + "'stamp_notification':[{'id':1,'business_id':1,'campaign_id':1,'reward_id':0,'type':'INFO','title':'Welcome',"
            + "'description':'Hello','active':1,'published_at':1700000000,'target':'ALL_CAMPAIGN'}]}").replace('\'', '"');

    StandInBackend backend;
    Context ctx;
    SettingsStore settings;

    /** Counts what the listeners hear. */
    static class Heard implements DataSyncManager.SyncListener, DataSyncManager.TokenListener {
        /**
         * volatile so the polling in await sees counts and results written from whichever thread
         * runs the callbacks.
         */
        volatile int complete, invalid;
        /**
         * Null until a token result arrives. Tests reset it to null before each refresh so that
         * await waits for the new answer.
         */
        volatile Boolean token;
        public void onUpdateRequired(int updateType) { }
        public void onComplete() { complete++; }
        public void onInvalidCustomer() { invalid++; }
        public void onTokenResult(boolean ok) { token = ok; }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server serving DATA. The system property aims the API calls at
        // it, and the last test swaps in a server of its own.
        backend = new StandInBackend(DATA).start();
        System.setProperty("stamp.api.url", backend.baseUrl());
        ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718"); // null under Robolectric
        settings = new SettingsStore(ctx);
    }

    @After
    public void tearDown() throws Exception {
        com.pelderio.stamp.SignInFixture.endAppCalls();
        backend.stop();
        System.clearProperty("stamp.api.url");
    }

    /**
     * Polls done for up to 10 seconds, idling the main looper on each round so callbacks posted to
     * the main thread run, and sleeping 20 ms between rounds. A final idle runs work posted
     * alongside the last change. Past the deadline it fails with "timed out".
     */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The guest path of NotNowActivity: authentication (TEMP), login, the customer row and the Android account. */
    int guest() throws Exception {
        NotNowActivity a = Robolectric.buildActivity(NotNowActivity.class).setup().get();
        a.findViewById(R.id.not_now_relativelayout_not_now).performClick();
        // The test relies on the customer row being stored by the time the next screen is started.
        await(() -> shadowOf(a).getNextStartedActivity() != null);
        return new CustomerCardCache(ctx).getCustomer().id;
    }

    DataSyncManager manager(Heard h) {
        // A fresh manager with Heard in all three listener slots, so every callback a job makes is
        // counted.
        DataSyncManager m = new DataSyncManager(ctx);
        m.setStaticListener(h);
        m.setDynamicListener(h);
        m.setTokenListener(h);
        return m;
    }

    int points() {
        app.model.CustomerCampaign cc = new CampaignRepository(ctx).getCustomerCampaignByCampaignId(1);
        // -1 marks a missing customer-campaign row, which keeps it distinct from a stored row with
        // zero points.
        return cc == null ? -1 : cc.points;
    }

    /** Runs an ApiClient call and returns the answer's body. */
    static JSONObject call(java.util.function.Consumer<Callback> send) throws Exception {
        // A one-slot array, because the anonymous callback cannot assign a local variable. A
        // failed request stores {} so that await still ends and the later key lookup fails instead
        // of timing out.
        final String[] body = new String[1];
        send.accept(new Callback() {
            public void onFailure(Request request, IOException e) { body[0] = "{}"; }
            public void onResponse(Response response) throws IOException { body[0] = response.body().string(); }
        });
        await(() -> body[0] != null);
        return new JSONObject(body[0]);
    }

    void staticSync() throws Exception {
        new DataSyncManager(ctx).checkAppVersion(false);
        // Waits for the rewards of business 1, which come from DATA, as the sign that the static
        // data is stored.
        await(() -> !new RewardRepository(ctx).getRewardsByBusiness(1).isEmpty());
    }

    /** A stamp the merchant's scanner gives to the customer's QR code (qr_generate). */
    void qrStamp() throws Exception {
        // Asks the server for a QR code for campaign 1 and has the server scan it, crediting the
        // stamp on the server side only. A later dynamic sync brings the point to the device.
        JSONObject qr = call(cb -> new ApiClient(ctx).postAction("qr_generate", "POINT", "{\"cmp_id\":1}", cb));
        assertTrue(backend.scanQr(qr.getJSONObject("data").getString("qr_code")));
    }

    @Test
    public void signUpThenSignInStoreTheIssuedTokens() throws Exception {
        Intent i = new Intent(ctx, CreateAccountActivity.class).putExtra("is_not_now", true);
        CreateAccountActivity up = Robolectric.buildActivity(CreateAccountActivity.class, i).setup().get();
        ((EditText) up.findViewById(R.id.create_account_edittext_email)).setText("ann@example.com");
        ((EditText) up.findViewById(R.id.create_account_edittext_password)).setText("secret1");
        up.findViewById(R.id.create_account_relativelayout_create_account).performClick();
        await(() -> shadowOf(up).getNextStartedActivity() != null);
        // Sign-up must store a 32-character token whose expiry, in seconds, lies in the future.
        String first = settings.getToken();
        assertEquals(32, first.length());
        assertTrue(settings.getTokenExpireDate() > System.currentTimeMillis() / 1000);

        LoginActivity in = Robolectric.buildActivity(LoginActivity.class,
                new Intent(ctx, LoginActivity.class).putExtra("is_not_now", true)).setup().get();
        ((EditText) in.findViewById(R.id.login_edittext_email)).setText("ann@example.com");
        ((EditText) in.findViewById(R.id.login_edittext_password)).setText("secret1");
        in.findViewById(R.id.login_relativelayout_login).performClick();
        // Sign-in counts as done once the stored token differs from the sign-up token.
        await(() -> !first.equals(settings.getToken()));
        assertEquals(32, settings.getRefreshToken().length());
        // the new token is one the server accepts
        JSONObject ans = call(cb -> new ApiClient(ctx).postWithIntId("download_dynamic", cb, 0));
        // Customer id 0 belongs to nobody, so an accepted token gets the customer error rather
        // than a token error.
        assertEquals("Invalid customer.", ans.getString("response_message"));
    }

    @Test
    public void staticSyncFillsTheStoresWithTheFilesBusinessesAndRewards() throws Exception {
        Heard h = new Heard();
        manager(h).checkAppVersion(true);
        // checkAppVersion(true) must report onComplete at least twice and store the rewards before
        // the test goes on.
        await(() -> !new RewardRepository(ctx).getRewardsByBusiness(1).isEmpty() && h.complete >= 2);
        assertEquals("Corner Cafe", new BusinessRepository(ctx).getBusinessById(1).name);
        assertEquals("Free drink", new RewardRepository(ctx).getRewardsByBusiness(1).get(0).campaignReward.reward.name);
        assertTrue(settings.getTimestamp() > 0);
        // DATA carries no download path, so the stored path stays empty.
        assertEquals("", settings.getMasterDownloadPath());
    }

    @Test
    public void dynamicSyncGivesTheCustomersPoints() throws Exception {
        // The guest customer, the static rows and a server-side stamp must all exist before the
        // dynamic sync can report 1 point for campaign 1.
        guest();
        staticSync();
        qrStamp();
        Heard h = new Heard();
        manager(h).downloadDynamicData(true);
        await(() -> h.complete == 1);
        assertEquals(1, points());
    }

    @Test
    public void offlineStampIsUploadedAndChangesThePointsOnTheNextDynamicSync() throws Exception {
        int cus = guest();
        staticSync();
        TransactionStore store = new TransactionStore(ctx);
        Transaction t = new Transaction();
        t.customerId = cus;
        t.cardId = 1;
        t.businessId = 1;
        t.campaignId = 1;
        t.money = 1;
        t.stampSerial = "SER1";
        t.createdDate = settings.getServerTime();
        t.seqNo = TransactionStore.randomSerial();
        t.moreData = "{\"receipt\":\"RC-77\"}"; // what a receipt form collected
        store.insertTransaction(t);
        // as KeypadActivity uploads it
        String upload = store.listToJson(store.getAllTransactions());
        assertEquals(t.moreData, new JSONArray(upload).getJSONObject(0).getString("trn_more_data"));
        JSONObject ans = call(cb -> new ApiClient(ctx).postTypeAndData("upload_dynamic", "upload", upload, cb));
        // accepted = 1 means the server took the one uploaded row. The next dynamic sync then
        // returns 1 point.
        assertEquals(1, ans.getJSONObject("data").getInt("accepted"));
        Heard h = new Heard();
        manager(h).downloadDynamicData(true);
        await(() -> h.complete == 1);
        assertEquals(1, points());
    }

    @Test
    public void tokenRefreshStoresNewTokensAndAFailedOneReachesTheListener() throws Exception {
        int cus = guest();
        String old = settings.getToken(), oldRefresh = settings.getRefreshToken();
        Heard h = new Heard();
        // A refresh with a valid refresh token must replace both stored tokens, and a dynamic sync
        // using them must not reach onInvalidCustomer.
        manager(h).refreshToken(cus);
        await(() -> h.token != null);
        assertTrue(h.token);
        assertNotEquals(old, settings.getToken());
        assertNotEquals(oldRefresh, settings.getRefreshToken());
        manager(h).downloadDynamicData(true);
        await(() -> h.complete == 1);
        assertEquals(0, h.invalid);

        // the refresh token is used up (response_code 10), then a new one expires (11): both end in onTokenResult(false)
        settings.setRefreshToken(oldRefresh);
        // Reset so that await waits for this refresh's own answer.
        h.token = null;
        manager(h).refreshToken(cus);
        await(() -> h.token != null);
        assertFalse(h.token);
        // Moves the server clock 31 days, 31 × 86400 = 2678400 seconds, ahead.
        backend.advanceClock(31L * 86400);
        h.token = null;
        manager(h).refreshToken(cus);
        await(() -> h.token != null);
        assertFalse(h.token);
    }

    @Test
    public void invalidOrTerminatedCustomerReachesOnInvalidCustomer() throws Exception {
        // Signs in straight through ApiClient, with no activity, and keeps only the issued token,
        // so no customer row is stored by it.
        JSONObject d = call(cb -> new ApiClient(ctx).postSignIn("authentication", "bob@example.com", "pw", "STAMP", 0, cb)).getJSONObject("data");
        settings.setToken(d.getJSONObject("token").getString("tok_id"));
        CustomerCardCache customers = new CustomerCardCache(ctx);
        Heard h = new Heard();
        // a stored customer the token does not own: HTTP 400 "Invalid customer."
        customers.insertCustomers(new JSONArray("[{\"cus_id\":1,\"cus_type\":\"STAMP\",\"cus_data\":\"\"}]"));
        manager(h).downloadDynamicData(true);
        await(() -> h.invalid == 1);
        // The invalid-customer answer still ends the job with onComplete.
        assertEquals(1, h.complete);
        // the customer's own account, deleted on the server: TERMINATED
        new StampSchemaHelper(ctx).clearAllData();
        customers.insertCustomers(new JSONArray().put(d.getJSONObject("customer")));
        int cus = d.getJSONObject("customer").getInt("cus_id");
        assertEquals(0, call(cb -> new ApiClient(ctx).postWithId("delete_account", String.valueOf(cus), cb)).getInt("response_code"));
        manager(h).downloadDynamicData(true);
        // Heard is reused, so its counts add up: 2 means one more onInvalidCustomer.
        await(() -> h.invalid == 2);
    }

    @Test
    public void nonZeroResponseCodeStillReachesTheListeners() throws Exception {
        // The JDK's HttpServer on a free port (0) answers every path with response_code 3, so each
        // job receives a well-formed but non-zero answer.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "{\"timestamp\":1,\"response_code\":3,\"response_message\":\"Busy.\",\"app_version\":\"{\\\"version\\\":\\\"{}\\\"}\"}"
                .getBytes(StandardCharsets.UTF_8);
        busy.createContext("/", ex -> { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close(); });
        busy.start();
        System.setProperty("stamp.api.url", "http://127.0.0.1:" + busy.getAddress().getPort() + "/");
        try {
            // A stored customer 5, the same id that refreshToken is later given.
            new CustomerCardCache(ctx).insertCustomers(new JSONArray("[{\"cus_id\":5,\"cus_type\":\"STAMP\",\"cus_data\":\"\"}]"));
            Heard h = new Heard();
            DataSyncManager m = manager(h);
            m.checkAppVersion(true);
            // The counts climb by one per job because the same Heard hears all three. Each job
            // must call onComplete despite the error code.
            await(() -> h.complete == 1);
            m.checkStaticData(true);
            await(() -> h.complete == 2);
            m.downloadDynamicData(true);
            await(() -> h.complete == 3);
            m.refreshToken(5);
            await(() -> h.token != null);
            assertFalse(h.token);
        } finally {
            busy.stop(0);
        }
    }

    @Test
    public void accountAddedAfterSignInRequestsASyncThatTheSyncServiceRuns() throws Exception {
        int cus = guest();
        Account account = AccountManager.get(ctx).getAccountsByType(AccountStore.ACCOUNT_TYPE)[0];
        // The guest sign-in must have added an account named guest plus the customer id, and asked
        // for a sync on the app's authority.
        assertEquals("guest" + cus, account.name);
        assertTrue(ContentResolver.isSyncActive(account, AccountStore.AUTHORITY));
        // what the system does for the request: bind STSyncService and start the sync
        STSyncService service = Robolectric.buildService(STSyncService.class).create().get();
        // onBind with the sync-adapter action returns the adapter binder, which is wrapped here as
        // the system would wrap it.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // The server-side stamp comes before the sync so that the dynamic part of it has a point
        // to bring back.
        qrStamp();
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // startSync only serves the system
        adapter.startSync(null, AccountStore.AUTHORITY, account, new Bundle());
        await(() -> points() == 1); // campaign rows from checkAppVersion, the customer's from downloadDynamicData
        // The business name shows that the same sync also ran the static part.
        assertEquals("Corner Cafe", new BusinessRepository(ctx).getBusinessById(1).name);
    }
}

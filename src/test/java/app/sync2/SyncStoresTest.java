/*
 * Feeds sync sections into the app's store classes as org.json objects and checks what the stores,
 * their queries and the content provider return. Builder helpers make one row of each section from
 * its ids and status. seedMaster lays down a Thai and a US shop, each with a branch, campaign,
 * reward and campaign reward, plus a shared card. Each test reads back through the repositories or
 * counts rows with raw SQL. setUp fixes the filters the queries apply: country TH, English locale
 * and a device position on the seeded branches. Only the rules test changes the server time
 * offset.
 */
package app.sync2;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model.Business;
import app.model.Reward;
import app.model.Tab;
import app.settings.AppGlobals;
import app.settings.SettingsStore;
import app.stamp.db.StampSchemaHelper;
import com.pelderio.stamp.cache.sync.provider.STContentProvider;

/** Sync sections in (org.json, as DataSyncManager hands them over), store rows out, through STContentProvider. */
@RunWith(RobolectricTestRunner.class)
public class SyncStoresTest {
    /**
     * Seconds, taken once when the class loads, so every builder and assertion shares one clock.
     * The seeded campaigns and every campaign reward run from an hour before this time to an hour
     * after it.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    Context ctx;
    SettingsStore settings;

    /** JSONObject from key, value pairs. */
    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        // Reads the arguments as key, value pairs. JSONException is rethrown unchecked so the
        // builders need no throws clause, and an odd count ends in an index error.
        try { for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]); } catch (Exception e) { throw new RuntimeException(e); }
        return j;
    }
    static JSONArray a(Object... items) { JSONArray r = new JSONArray(); for (Object i : items) r.put(i); return r; }
    /**
     * Localized text with different th_TH and en_US values, so a test can tell which locale a
     * query used.
     */
    static JSONObject lang(String th, String en) { return o("th_TH", th, "en_US", en); }

    static JSONObject business(int id, String country, String status) {
        // Nested objects such as images and tags are put in as JSON text, not as objects.
        return o("bus_id", id, "bus_status", status, "bus_name", lang("ร้าน" + id, "Shop" + id), "bus_detail", lang("d", "detail" + id),
                "bus_image", o("bus_logo", lang("l.png", "l.png"), "bus_background", lang("b.png", "b.png")).toString(),
                "bus_country", country, "bus_tag", o("tag", a("cafe")).toString());
    }
    static JSONObject branch(int id, int bus, double lat, String status) {
        // The branch position is lat and long 100.0 as JSON text. setUp puts the device at 13.0,
        // 100.0, so a branch at latitude 13.0 is at distance 0.
        return o("brn_id", id, "brn_bus_id", bus, "brn_status", status, "brn_name", lang("ส", "Branch" + id), "brn_latlong", o("lat", lat, "long", 100.0).toString());
    }
    static JSONObject campaign(int id, int bus, int card, long start, long end, String status) {
        // cmp_condition nests its platform object as text inside text.
        return o("cmp_id", id, "cmp_bus_id", bus, "cmp_crd_id", card, "cmp_status", status, "cmp_name", lang("แคมเปญ", "Camp" + id), "cmp_detail", lang("d", "d"),
                "cmp_image", o("cmp_image_logo", lang("c.png", "c.png"), "cmp_image_background", lang("c.png", "c.png")).toString(),
                "cmp_published_start", start, "cmp_published_end", end,
                "cmp_render", o("type", "LOYALTY", "limit_stamp", 10, "message", lang("ข", "msg")).toString(),
                "cmp_condition", o("scope", "ALL", "point", 3, "platform", o("version_android", 1).toString()).toString());
    }
    static JSONObject campaignReward(int id, int cmp, int rwd, String type, String status) {
        // Every campaign reward is live for the hour either side of NOW, and its condition lists
        // reward 301, the id the rally check uses later.
        return o("cmpr_id", id, "cmpr_cmp_id", cmp, "cmpr_rwd_id", rwd, "cmpr_status", status, "cmpr_published_start", NOW - 3600, "cmpr_published_end", NOW + 3600,
                "cmpr_render", o("weight", 1).toString(), "cmpr_num", "{}", "cmpr_counter", "{}",
                "cmpr_condition", o("type", type, "points", 5, "rewards", "[301]").toString());
    }
    static JSONObject reward(int id, int bus, int brn, String status) {
        return o("rwd_id", id, "rwd_bus_id", bus, "rwd_status", status, "rwd_name", lang("ของรางวัล", "Gift" + id), "rwd_detail", lang("d", "d"), "rwd_tag", "",
                "rwd_image", o("rwd_thumbnail", lang("t.png", "t.png")).toString(), "rwd_location", a(o("brn_id", brn)).toString());
    }
    static JSONObject card(int id, String type, String status) {
        return o("crd_id", id, "crd_status", status, "crd_name", lang("บัตร", "Card" + id), "crd_description", lang("d", "d"), "crd_type", type,
                "crd_image", o("crd_logo", lang("k.png", "k.png")).toString(), "crd_render", o("base_color", "#fff").toString(), "crd_condition", "{}");
    }
    /**
     * Customer points are fixed at 7, and the name comes from cus_data, which the customer tests
     * read back.
     */
    static JSONObject customer(int id, int card, String type, String status) {
        return o("cus_id", id, "cus_crd_id", card, "cus_username", "u" + id, "cus_status", status, "cus_type", type, "cus_points", 7,
                "cus_data", o("firstname", "Ann", "lastname", "Lee").toString());
    }
    static JSONObject stamper(int id, int bus, int brn, String serial, String status) {
        // hardware_id is 900 plus the stamper id, written as a string, so stamper 1 is found under
        // 901.
        return o("stb_id", id, "stb_bus_id", bus, "stb_brn_id", brn, "stp_serial", serial, "stb_status", status,
                "stp_data", o("bits", 8, "version", 2, "hardware_id", "" + (900 + id)).toString());
    }

    /** The master data of one Thai shop (bus 1, branch 10, card 100, campaign 1000, reward 300) and one US shop (bus 2). */
    void seedMaster() {
        new BusinessRepository(ctx).insertBusinesses(a(business(1, "TH", "ACTIVE"), business(2, "US", "ACTIVE")));
        new BranchDistanceUpdater(ctx).insertBranches(a(branch(10, 1, 13.0, "ACTIVE"), branch(20, 2, 13.0, "ACTIVE")));
        new CardRepository(ctx).insertCards(a(card(100, "MEMBERSHIP", "ACTIVE")));
        new CampaignRepository(ctx).insertCampaigns(a(campaign(1000, 1, 100, NOW - 3600, NOW + 3600, "ACTIVE"), campaign(2000, 2, 100, NOW - 3600, NOW + 3600, "ACTIVE")));
        RewardRepository rewards = new RewardRepository(ctx);
        JSONArray rw = a(reward(300, 1, 10, "ACTIVE"), reward(400, 2, 20, "ACTIVE"));
        // Rewards and their branch links are separate inserts from the same array. The
        // reward_branch rows come from each rwd_location.
        rewards.insertRewards(rw);
        rewards.insertRewardBranches(rw);
        new CampaignRewardSync(ctx).insertCampaignRewards(a(campaignReward(5000, 1000, 300, "COUPON", "ACTIVE"), campaignReward(6000, 2000, 400, "COUPON", "ACTIVE")));
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        settings = new SettingsStore(ctx);
        // Country TH filters the US shop out of most lists, and the US locale makes names read in
        // English.
        settings.setCountry("TH");
        Locale.setDefault(Locale.US);
        // The device position equals that of the seeded branches, so their distance is 0.
        AppGlobals.currentLatitude = 13.0;
        AppGlobals.currentLongitude = 100.0;
    }

    /**
     * The default Locale is JVM-wide and one test switches it to Thai, so it is put back after
     * each test.
     */
    @After
    public void tearDown() { Locale.setDefault(Locale.US); }

    int count(String sql) {
        // Returns the first column of the first row. It serves both for counts and for the
        // computed distance.
        Cursor c = new StampSchemaHelper(ctx).writableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void businessSectionFeedsTheMerchantLists() throws Exception {
        seedMaster();
        new BusinessRepository(ctx).insertTabs(a(o("tab_id", 1, "tab_name", lang("กาแฟ", "Coffee"), "tab_tag", o("tags", a("cafe")).toString(), "tab_image", "t.png")));
        BusinessRepository repo = new BusinessRepository(ctx);
        List<Business> nearby = repo.getNearbyBusiness(0);
        // Only Shop1 is nearby: Shop2 is in the US while the country is TH.
        assertEquals(1, nearby.size());
        assertEquals("Shop1", nearby.get(0).name);
        assertEquals("Shop1", repo.getBusinessById(1).name);
        // The lowercase query finds Shop1, so the search ignores case for these names.
        assertEquals(1, repo.searchBusiness("shop").size());
        assertEquals(1, repo.getAllBusiness(0).size());
        // The tag filter is passed as an SQL fragment over the bus alias.
        assertEquals(1, repo.getNearbyBusinessByTag(0, "bus.bus_tag LIKE '%cafe%'").size());
        List<Tab> tabs = repo.getAllTabs(); // the two fixed tabs, then the stored one
        assertEquals(3, tabs.size());
        assertEquals("Coffee", tabs.get(2).name);
    }

    @Test
    public void cardAndRewardSectionsFeedTheRewardLists() {
        seedMaster();
        RewardRepository rewards = new RewardRepository(ctx);
        List<Reward> nearby = rewards.getNearbyRewards(0);
        assertEquals(1, nearby.size());
        // Reward 400 belongs to the US shop, so only reward 300 is nearby.
        assertEquals(300, nearby.get(0).campaignReward.reward.id);
        assertEquals(1, rewards.getRewardsByBusiness(1).size());
        assertEquals(1, rewards.getRewardsByBusinessAndCampaign(1, 1000, "COUPON").size());
        CardRepository cards = new CardRepository(ctx);
        assertEquals("Card100", cards.getCard(100).name);
        settings.setCardPath("https://files.example/card/");
        // The card path is joined directly in front of the logo file name, k.png.
        assertEquals("https://files.example/card/k.png", cards.getCard(100).logoUrl);
        assertEquals(1, cards.searchCards("card").size());
        assertEquals(0, rewards.searchRewards("gift").size()); // a membership reward needs the customer's card
        new CustomerCardCache(ctx).insertCustomers(a(customer(7, 100, "STAMP", "ACTIVE")));
        assertEquals(1, rewards.searchRewards("gift").size());
        assertEquals(1, rewards.getRewardsByCardId(100, 0).size());
        assertEquals(0, cards.searchCards("card").size()); // search offers only cards not yet joined
    }

    @Test
    public void rewardWithoutALocationIsStoredAndABadLocationRollsBackToZero() throws Exception {
        RewardRepository rewards = new RewardRepository(ctx);
        JSONObject noLocation = reward(500, 1, 10, "ACTIVE");
        noLocation.remove("rwd_location");
        rewards.insertRewards(a(noLocation, reward(300, 1, 10, "ACTIVE")));
        // Without rwd_location the reward row must still be written, so the count of 2 includes
        // it.
        assertEquals(2, count("select count(*) from reward"));
        // a later reward's location without brn_id rolls back the whole branch batch, and the count says so
        JSONObject badLocation = reward(600, 1, 10, "ACTIVE").put("rwd_location", a(o("brn_name", "Siam")).toString());
        assertEquals(0, rewards.insertRewardBranches(a(reward(300, 1, 10, "ACTIVE"), badLocation)));
        assertEquals(0, count("select count(*) from reward_branch"));
    }

    @Test
    public void campaignWithAnUnreadablePrivilegeAccessIsStillListed() throws Exception {
        seedMaster();
        JSONObject tiered = campaign(1001, 1, 100, NOW - 3600, NOW + 3600, "ACTIVE");
        // Adds a privilege whose access is an empty string, which cannot be read as an array.
        tiered.put("cmp_condition", new JSONObject(tiered.getString("cmp_condition")).put("privilege", o("tier", 1, "access", "")).toString());
        new CampaignRepository(ctx).insertCampaigns(a(tiered));
        List<Reward> categories = new CardRepository(ctx).getCardCategories(1, 10);
        assertEquals(3, categories.size()); // "all rewards", then campaigns 1000 and 1001
        assertEquals(1001, categories.get(2).campaignReward.campaign.id);
        // The unreadable access becomes an empty array, and the campaign is neither dropped nor
        // turned into an error.
        assertEquals(0, categories.get(2).campaignReward.campaign.cardPrivilegeAccessArray.length());
    }

    @Test
    public void customerSectionsFeedCardsCampaignsAndCoupons() {
        seedMaster();
        new CustomerCardCache(ctx).insertCustomers(a(customer(7, 100, "STAMP", "ACTIVE")));
        // Customer 7 has joined campaign 1000 with 4 points, and its campaign reward row for
        // reward 301 holds counter 2.
        new CustomerCampaignSync(ctx).insertCustomerCampaigns(a(o("cusc_id", 1, "cusc_cus_id", 7, "cusc_cmp_id", 1000, "cusc_points", 4, "cusc_status", "ACTIVE", "cusc_data", "[]")));
        new CampaignRewardCache(ctx).saveCampaignRewards(a(o("ccr_id", 1, "ccr_cus_id", 7, "ccr_cmp_id", 1000, "ccr_rwd_id", 301, "ccr_counter", 2, "ccr_status", "ACTIVE")));
        CustomerCardCache customers = new CustomerCardCache(ctx);
        assertEquals(7, customers.getCustomer().id);
        assertEquals("Ann", customers.getCustomer().firstName);
        assertEquals(7, customers.getAllCustomerCards().get(0).id); // then the scan entry
        assertEquals(7, customers.getCustomerCardByCardId(100, true).id);
        CampaignRepository campaigns = new CampaignRepository(ctx);
        assertEquals("Camp1000", campaigns.getCampaign(1000).name);
        assertEquals(4, campaigns.getCustomerCampaign(7, 1000).points);
        assertEquals(1, campaigns.getCustomerCampaigns(7, 100).size());
        assertEquals(2, new CampaignRewardCache(ctx).getCustomerCampaignReward(7, 1000, 301).counter);
        // The rally list [301] matches the stored row for reward 301.
        assertTrue(new CampaignRewardCache(ctx).checkRallyRewards(1000, "[301]"));
        assertEquals(0, customers.countCustomers()); // no TEMP or unsigned customer: nothing to mend
    }

    @Test
    public void stamperPaymentAreaAndBeaconSections() {
        StamperStore stampers = new StamperStore(ctx);
        // Two stampers of business 1, at branches 10 and 11, with hardware ids 901 and 902.
        stampers.insertStampers(a(stamper(1, 1, 10, "S1", "ACTIVE"), stamper(2, 1, 11, "S2", "ACTIVE")));
        assertEquals(2, stampers.getStamperSize());
        assertEquals("S1", stampers.getStamperByHardwareId(901).serial);
        assertEquals(2, stampers.getStamperByBusinessAndSerial(1, "S2").id);
        ArrayList<String> brn = new ArrayList<>(); brn.add("11");
        // Only stamper 2 sits at branch 11.
        assertEquals(1, stampers.getStampersByBranchIds(1, brn, 2).size());
        // A row holding just the id and INACTIVE replaces stamper 2, which removes it from the
        // look-ups.
        stampers.insertStampers(a(o("stb_id", 2, "stb_status", "INACTIVE")));
        assertNull(stampers.getStamperByBusinessAndSerial(1, "S2"));
        PaymentStore payments = new PaymentStore(ctx);
        payments.insertPayments(a(o("pym_id", 1, "pym_name", lang("เงินสด", "Cash"), "pym_type", "CASH", "pym_status", "ACTIVE", "pym_images", "{}"), o("pym_id", 2, "pym_name", lang("บัตร", "Card"), "pym_status", "ACTIVE")));
        payments.insertPayments(a(o("pym_id", 2, "pym_status", "INACTIVE")));
        // Payment 2 was replaced by an inactive row, so of the ids 1,2 only payment 1, Cash, comes
        // back.
        assertEquals(1, payments.getPaymentsByIds("1,2").size());
        assertEquals("Cash", payments.getPaymentsByIds("1,2").get(0).name);
        new AreaSync(ctx).insertAreas(a(o("are_id", 1, "are_name", "Bangkok", "are_status", "ACTIVE")));
        new AreaBranchSync(ctx).insertAreaBranches(a(o("areb_id", 1, "areb_brn_id", 10, "areb_are_id", 1, "areb_status", "ACTIVE")));
        // The area-branch link is made inactive the same way, while the area itself stays active.
        new AreaBranchSync(ctx).insertAreaBranches(a(o("areb_id", 1, "areb_status", "INACTIVE")));
        assertEquals(1, count("select count(*) from area where are_status='ACTIVE'"));
        assertEquals(0, count("select count(*) from area_branch where areb_status='ACTIVE'"));
        new BeaconSync(ctx).insertBeacons(a(o("bac_id", 1, "bac_uuid", "U", "bac_major", 1, "bac_minor", 2, "bac_status", "ACTIVE")));
        new NotificationSync(ctx).insertNotifications(a(o("noti_id", 3, "noti_bus_id", 1, "noti_cmp_id", 1000, "noti_rwd_id", 0, "noti_bac_id", 1, "noti_type", "T", "noti_message", "{}", "noti_status", "ACTIVE", "noti_schedule", "")));
        // Reads the beacons back through the content provider rather than through a store class.
        Cursor c = ctx.getContentResolver().query(android.net.Uri.parse("content://com.pelderio.stamp.provider.stcontentprovider/select_all_beacons"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        // NotificationSync stores a notification that has noti_bac_id as a beacon_notification row
        // for beacon 1.
        assertEquals(1, count("select count(*) from beacon_notification where bnt_bac_id=1"));
    }

    @Test
    public void notificationSectionsAndMarkAsRead() throws Exception {
        NotificationStore notes = new NotificationStore(ctx);
        notes.insertNotifications(a(o("noti_id", 3, "noti_bus_id", 1, "noti_cmp_id", 1000, "noti_rwd_id", 0, "noti_crd_id", 100, "noti_type", "PROMO", "noti_status", "ACTIVE",
                "noti_message", lang("สวัสดี", "Hello"), "noti_schedule", o("type", "EVENT", "publish_date", a(NOW + 600)).toString()),
                o("noti_id", 4, "noti_bus_id", 1, "noti_cmp_id", 1000, "noti_rwd_id", 0, "noti_crd_id", 100, "noti_status", "ACTIVE", "noti_message", "{}", "noti_schedule", o("type", "NONE").toString())));
        List<app.model.NotificationItem> all = notes.getAllNotifications();
        // Of the two stored notifications, only id 3, the one with an English message and an EVENT
        // schedule, comes back.
        assertEquals(1, all.size());
        assertEquals("Hello", all.get(0).message);
        assertEquals(NOW + 600, new JSONArray(all.get(0).publishDate).optLong(0)); // DataSyncManager schedules from publishDate
        assertEquals("Hello", notes.getNotificationById(3).message); // ScheduleReceiver's look-up
        UserNotificationStore users = new UserNotificationStore(ctx);
        long now = System.currentTimeMillis() / 1000; // not before the notification-ready date the new database set
        users.insertUserNotifications(a(o("id", 9, "business_id", 1, "campaign_id", 1000, "reward_id", 0, "type", "T", "title", "Hi", "description", "Msg", "active", 1, "published_at", now, "target", "ALL_CAMPAIGN"),
                o("id", 10, "business_id", 1, "campaign_id", 1000, "reward_id", 0, "type", "T", "title", "Hi", "description", "Msg", "active", 1, "published_at", now, "target", "CAMPAIGN")));
        assertEquals(1, users.getAllUserNotifications().size()); // CAMPAIGN targets only campaigns the customer joined
        assertTrue(users.markAsRead(9));
        // Syncing row 9 again with a new title must update the title but keep the READ status set
        // on the device.
        users.insertUserNotifications(a(o("id", 9, "business_id", 1, "campaign_id", 1000, "reward_id", 0, "type", "T", "title", "Hi2", "description", "Msg", "active", 1, "published_at", now, "target", "ALL_CAMPAIGN")));
        assertEquals("READ", users.getUserNotificationById(9).readStatus);
        assertEquals("Hi2", users.getUserNotificationById(9).title);
    }

    @Test
    public void offlineStampTransactionsAreRekeyedUploadedAndDeleted() throws Exception {
        TransactionStore store = new TransactionStore(ctx);
        app.model.Transaction t = new app.model.Transaction();
        // Two stamps of 2 points each for campaign 1000, one under customer 0 and one under -5.
        t.customerId = 0; t.campaignId = 1000; t.businessId = 1; t.point = 2; t.money = 50; t.stampSerial = "S1"; t.seqNo = "Q1"; t.createdDate = NOW;
        store.insertTransaction(t);
        // The same Transaction object is changed and inserted again, so each insert must store the
        // values it had at that moment.
        t.customerId = -5; t.seqNo = "Q2";
        store.insertTransaction(t);
        store.reassignCustomerId(7, -5);
        // After these two calls both rows belong to customer 7, hence 2 + 2 = 4 points.
        store.updateCustomerId(7);
        assertEquals(2, store.getAllTransactions().size());
        assertEquals(4, store.getTotalPoints(1000, 1, 7));
        // The upload keeps insertion order and carries the customer, serial and sequence number
        // under trn_ keys.
        JSONArray upload = new JSONArray(store.listToJson(store.getAllTransactions()));
        assertEquals(2, upload.length());
        assertEquals(7, upload.getJSONObject(0).getInt("trn_cus_id"));
        assertEquals("S1", upload.getJSONObject(0).getString("trn_serial"));
        assertEquals("Q1", upload.getJSONObject(0).getString("trn_seq_no"));
        store.deleteAll();
        assertEquals(0, store.getAllTransactions().size());
        // a keypad stamp with no stamper (serial "0", key 0, no such stamper stored) does not hold back the rows after it
        t.stampSerial = "0"; t.hardwareKey = 0; t.seqNo = "Q3";
        store.insertTransaction(t);
        t.stampSerial = "S1"; t.seqNo = "Q4";
        store.insertTransaction(t);
        upload = new JSONArray(store.listToJson(store.getAllTransactions()));
        assertEquals(1, upload.length());
        assertEquals("Q4", upload.getJSONObject(0).getString("trn_seq_no"));
    }

    @Test
    public void inactiveRowsReplaceActiveOnesInEveryKeyedTable() {
        seedMaster();
        // Each insert below carries only the key and INACTIVE. It must replace the stored active
        // row rather than add a second one.
        new BusinessRepository(ctx).insertBusinesses(a(o("bus_id", 2, "bus_status", "INACTIVE")));
        new CampaignRepository(ctx).insertCampaigns(a(o("cmp_id", 1000, "cmp_status", "INACTIVE")));
        new BranchDistanceUpdater(ctx).insertBranches(a(o("brn_id", 20, "brn_status", "INACTIVE")));
        new CampaignRewardSync(ctx).insertCampaignRewards(a(o("cmpr_id", 6000, "cmpr_status", "INACTIVE")));
        new RewardRepository(ctx).insertRewards(a(o("rwd_id", 400, "rwd_status", "INACTIVE")));
        new CardRepository(ctx).insertCards(a(o("crd_id", 100, "crd_status", "INACTIVE")));
        assertEquals(0, count("select count(*) from campaign where cmp_id=1000 and cmp_status='ACTIVE'"));
        assertEquals(0, count("select count(*) from branch where brn_id=20 and brn_status='ACTIVE'"));
        assertEquals(0, count("select count(*) from campaign_reward where cmpr_id=6000 and cmpr_status='ACTIVE'"));
        assertEquals(0, count("select count(*) from business where bus_status='ACTIVE' and bus_id=2"));
        // Campaign 1000 is now inactive, so Shop1 has nothing live and drops out; Shop2 is
        // inactive anyway.
        assertEquals(0, new BusinessRepository(ctx).getNearbyBusiness(0).size());
        // Card 100 is inactive, so the search offers nothing.
        assertEquals(0, new CardRepository(ctx).searchCards("card").size());
        // Reward 400 and its campaign reward 6000 are both inactive.
        assertEquals(0, new RewardRepository(ctx).getRewardsByBusiness(2).size());
    }

    @Test
    public void rulesDateWindowCountryLanguageAndDistance() {
        seedMaster();
        BusinessRepository repo = new BusinessRepository(ctx);
        new BusinessRepository(ctx).insertBusinesses(a(business(3, "TH", "ACTIVE"), business(4, "TH", "ACTIVE")));
        // Branch 30 lies 0.01 degree north of the device and branch 40 lies 0.5 degree north.
        new BranchDistanceUpdater(ctx).insertBranches(a(branch(30, 3, 13.01, "ACTIVE"), branch(40, 4, 13.5, "ACTIVE")));
        // Campaign 4000 starts ten minutes after NOW, so business 4 stays out until the server
        // clock passes that point.
        new CampaignRepository(ctx).insertCampaigns(a(campaign(3000, 3, 100, NOW - 3600, NOW + 3600, "ACTIVE"), campaign(4000, 4, 100, NOW + 600, NOW + 3600, "ACTIVE")));
        List<Business> nearby = repo.getNearbyBusiness(0);
        assertEquals(2, nearby.size()); // 4 has not started, 2 is in the US
        // Nearest first: branch 10 is at distance 0 and branch 30 about 1.11 away.
        assertEquals(1, nearby.get(0).id); // nearest first
        assertEquals(3, nearby.get(1).id);
        // 0.01 degree of latitude is about 1.11 km. The cast keeps two decimals, and the tolerance
        // of 0.011 allows for the cut.
        assertEquals(1.11, count("select cast(brn_distance * 100 as int) from branch where brn_id=30") / 100.0, 0.011);
        settings.setTimeDiff(NOW + 1200); // device clock 20 min behind the server: campaign 4000 has started
        assertEquals(3, repo.getNearbyBusiness(0).size());
        // At NOW + 4000, every campaign end, NOW + 3600, has passed.
        settings.setTimeDiff(NOW + 4000); // server past every end
        assertEquals(0, repo.getNearbyBusiness(0).size());
        // NOW as the server time brings the two clocks together again before the country checks.
        settings.setTimeDiff(NOW);
        settings.setCountry("US");
        // Once the country is US, the look-up by id finds the US shop, and it is the only shop
        // nearby.
        assertEquals(2, repo.getBusinessById(2).id);
        assertEquals(1, repo.getNearbyBusiness(0).size());
        settings.setCountry("TH");
        Locale.setDefault(new Locale("th", "TH"));
        // With the Thai locale, names come from th_TH. tearDown restores the US locale.
        assertEquals("ร้าน1", repo.getBusinessById(1).name);
        assertEquals("แคมเปญ", new CampaignRepository(ctx).getCampaign(1000).name);
    }
}

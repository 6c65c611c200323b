/*
 * Builds the JSON a test backend serves for one business, starts that backend through Backend10
 * with a signed-in customer, runs the app's static sync, and polls until the synced campaign can
 * be read. Subclasses put data() together from campaign(), reward() and stamper() rows, then call
 * start() before building any activity. start() fills backend and customer, which the tests read
 * afterwards. await() is the wait used throughout: it drains the Robolectric main looper between
 * polls, so callbacks that sync threads post get delivered.
 */
package com.pelderio.stamp;

import static org.junit.Assert.fail;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.sync.DataSyncManager;
import app.sync2.CampaignRepository;
import stub.backend.StandInBackend;

/** Signs in against the stand-in backend with one business (id 1), syncs its data, and waits for the app's threads. */
public abstract class MerchantFixture {
    /**
     * The server Backend10.signIn started for this test; start() sets it and tests use it to fetch
     * and scan issued QR codes.
     */
    StandInBackend backend;
    /**
     * The customer object from the sign-in response; null until start() runs.
     */
    JSONObject customer;
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test so the next start() finds no server left from this one;
     * Backend10.stop() also resets its static backend to null.
     */
    @After public void stopBackend() throws Exception { Backend10.stop(); }

    /**
     * Polls c every 20 ms for up to 10 seconds. It idles the main looper before each deadline
     * check, so handlers posted from other threads run, and fails with "timed out" once the
     * deadline passes with c still false. The final idle delivers work posted after the last poll.
     */
    static void await(BooleanSupplier c) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean(); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) fail("timed out");
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pairs alternating arguments: o("a", 1, "b", 2) gives {"a":1,"b":2}. A non-String key throws
     * ClassCastException, an odd count throws ArrayIndexOutOfBoundsException, and a repeated key
     * keeps the later value because put replaces.
     */
    static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    /**
     * Same string under th_TH and en_US, so either locale finds it.
     */
    static JSONObject text(String s) throws Exception { return o("th_TH", s, "en_US", s); }

    /** A campaign of business 1 on card 1; extra condition keys go into cmp_condition. */
    static JSONObject campaign(int id, String type, Object... condition) throws Exception {
        // Condition defaults are BUSINESS scope and point 10. Pairs added after them overwrite
        // these, so campaign(1, "LOYALTY", "point", 7) stores point 7.
        JSONObject c = o("scope", "BUSINESS", "point", 10);
        for (int i = 0; i < condition.length; i += 2) c.put((String) condition[i], condition[i + 1]);
        // Every campaign is ACTIVE, belongs to business 1 and card 1, and renders as the given
        // type with a limit_stamp of 5. Tests move a campaign to another card by calling put on
        // cmp_crd_id afterwards.
        return o("cmp_id", id, "cmp_bus_id", 1, "cmp_crd_id", 1, "cmp_status", "ACTIVE", "cmp_name", text("Cmp" + id),
                "cmp_detail", text("Detail" + id), "cmp_image", o("cmp_image_logo", text("l.png"), "cmp_image_background", text("b.png")),
                "cmp_published_start", 1500000000, "cmp_published_end", 2000000000,
                "cmp_render", o("type", type, "limit_stamp", 5, "message", text("Spend " + id)), "cmp_condition", c);
    }

    static JSONObject reward(int id, int cmp, String type, int points) throws Exception {
        // The reward id equals the row's own id, so data() can build a matching reward row from
        // cmpr_rwd_id. points is the cost in the condition, and tests that need a limit replace
        // the zero cmpr_num total.
        return o("cmpr_id", id, "cmpr_cmp_id", cmp, "cmpr_rwd_id", id, "cmpr_status", "ACTIVE",
                "cmpr_published_start", 1500000000, "cmpr_published_end", 2000000000, "cmpr_render", o("weight", id, "max_views", 0),
                "cmpr_num", o("total", 0, "branch", "[]"), "cmpr_counter", o("total", 0, "branch", "[]"),
                "cmpr_condition", o("type", type, "points", points));
    }

    static JSONObject stamper(int id, String serial, int version) throws Exception {
        // The serial doubles as hardware_id; tests stamp with serial 1234.
        return o("stb_id", id, "stb_bus_id", 1, "stb_brn_id", 1, "stb_status", "ACTIVE", "stp_serial", serial,
                "stp_data", o("bits", 8, "version", version, "hardware_id", serial));
    }

    /** Business 1 with card 1 of cardType, the given campaigns, campaign rewards and stampers. */
    static JSONObject data(String cardType, JSONArray campaigns, JSONArray campaignRewards, JSONArray stampers) throws Exception {
        // One reward row per campaign reward, keyed by cmpr_rwd_id and located at branch 1; a
        // repeated id gives a repeated row.
        JSONArray rewards = new JSONArray();
        for (int i = 0; i < campaignRewards.length(); i++) {
            int id = campaignRewards.getJSONObject(i).getInt("cmpr_rwd_id");
            rewards.put(o("rwd_id", id, "rwd_bus_id", 1, "rwd_status", "ACTIVE", "rwd_tag", "food", "rwd_name", text("Reward" + id),
                    "rwd_detail", text("d"), "rwd_image", o("rwd_thumbnail", text("t.png"), "rwd_small_background", text("s.png"),
                            "rwd_background", text("b.png")), "rwd_location", new JSONArray().put(o("brn_id", 1))));
        }
        // Only one business, branch and card are built, with app_version min and latest both "0".
        // Every list besides the given campaigns, rewards and stampers is empty.
        return o("app_version", o("min", "0", "latest", "0"), "stamp_card_id", 1,
                "business", new JSONArray().put(o("bus_id", 1, "bus_status", "ACTIVE", "bus_country", "TH", "bus_name", text("Corner Cafe"),
                        "bus_detail", text("Coffee"), "bus_image", o("bus_logo", text("l.png"), "bus_background", text("b.png")),
                        "bus_tag", o("tag", new JSONArray().put("food")))),
                "branch", new JSONArray().put(o("brn_id", 1, "brn_bus_id", 1, "brn_status", "ACTIVE", "brn_name", text("Siam"),
                        "brn_latlong", o("lat", 13.7, "long", 100.5))),
                "tabs", new JSONArray(),
                "card", new JSONArray().put(o("crd_id", 1, "crd_status", "ACTIVE", "crd_type", cardType, "crd_period", "0",
                        "crd_name", text("Card"), "crd_description", text("d"), "crd_image", o("crd_logo", text("l.png"),
                                "crd_icon", text("i.png"), "crd_background", text("b.png")),
                        "crd_render", o("base_color", "#2E7D32", "text_color", "#FFFFFF", "format", "POINT"), "crd_condition", o())),
                "campaign", campaigns, "reward", rewards, "campaign_reward", campaignRewards, "stamper", stampers,
                "payment", new JSONArray(), "area", new JSONArray(), "area_branch", new JSONArray(), "beacon", new JSONArray(),
                "beacon_notification", new JSONArray(), "notification", new JSONArray(), "stamp_notification", new JSONArray());
    }

    /** Starts the backend with the data, signs in, and syncs the static and the customer's data. */
    void start(JSONObject data, int campaignId) throws Exception {
        // backend must be read after this call, because signIn is what assigns Backend10.backend.
        customer = Backend10.signIn(data, "STAMP");
        backend = Backend10.backend;
        DataSyncManager sync = new DataSyncManager(app);
        // The listener's callback flips detail[0]; the array lets the lambda write it.
        boolean[] detail = {false}; // business 1's detail file, fetched after the master file (stampers) is stored
        sync.setStaticListener(MainTabsTest.listener(() -> detail[0] = true));
        sync.checkStaticData(false);
        // Waiting on both conditions starts the test only after the detail arrived and campaignId
        // is readable. A wrong id times out after 10 seconds.
        CampaignRepository campaigns = new CampaignRepository(app);
        await(() -> detail[0] && campaigns.getCampaign(campaignId) != null);
    }
}

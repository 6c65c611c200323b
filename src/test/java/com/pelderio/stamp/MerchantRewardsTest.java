/*
 * Drives MRActivity and its picker MRCategoryActivity through Robolectric against MerchantFixture
 * data. The tests check which campaign screen opens, which campaigns and rewards are locked or
 * hidden, how balances are shown, when the membership sign-in prompt appears, and what the
 * information page loads. Most tests call open(), which adds a MEMBERSHIP copy of card 1 as card
 * 2, syncs, and launches MRActivity on the first campaign; others build MRActivity from a
 * push-style intent with pushed(). Balances change through the backend's QR scan or posted
 * transactions, followed by a refresh and an await on the shown text.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.model.Reward;
import app.settings.SettingsStore;
import app.sync2.TransactionStore;

/** A merchant's campaigns: the picker with its tier rules, the membership gate, the loyalty card's balance and the info page. */
@RunWith(RobolectricTestRunner.class)
public class MerchantRewardsTest extends MerchantFixture {

    MRActivity open(JSONArray campaigns, JSONArray rewards) throws Exception {
        // Every open() call has stamper 1 with serial 1234.
        JSONObject d = data("POINT", campaigns, rewards, new JSONArray().put(stamper(1, "1234", 2)));
        // Card 2 is a string round-trip copy of card 1, so changing its id and type leaves card 1
        // untouched. Campaigns moved to cmp_crd_id 2 therefore sit on a MEMBERSHIP card.
        d.getJSONArray("card").put(new JSONObject(d.getJSONArray("card").getJSONObject(0).toString()).put("crd_id", 2).put("crd_type", "MEMBERSHIP"));
        // Requires at least one campaign: the first one's id is both what start() waits for and
        // the campaignID extra.
        start(d, campaigns.getJSONObject(0).getInt("cmp_id"));
        MRActivity a = Robolectric.buildActivity(MRActivity.class, new Intent().putExtra("businessID", 1)
                .putExtra("campaignID", campaigns.getJSONObject(0).getInt("cmp_id"))).setup().get();
        // Delivers messages posted during setup before tests inspect the screen.
        ShadowLooper.idleMainLooper();
        return a;
    }

    static JSONObject tiered(int id, String type, int tier, String access) throws Exception {
        // The privilege is stored as a JSON string, not a nested object, and its access is a
        // string inside that string. For example, tiered(2, "RALLY", 1, "[...]") stores privilege
        // as {"tier":1,"access":"[...]"} in text form.
        return campaign(id, type, "privilege", o("tier", tier, "access", access).toString());
    }

    /** The picker MRActivity opened, and the grid position of the campaign with this id (-1 if not listed). */
    static int position(MRCategoryActivity c, int campaignId) {
        // The scan starts at index 1, so item 0 is never matched. Each later item is cast to
        // Reward, and the first match wins.
        GridView grid = c.findViewById(R.id.category_gridview);
        for (int i = 1; i < grid.getAdapter().getCount(); i++)
            if (((Reward) grid.getAdapter().getItem(i)).campaignReward.campaign.id == campaignId) return i;
        return -1;
    }

    @Test
    public void pickerChoiceOpensThatCampaign() throws Exception {
        MRActivity a = open(new JSONArray().put(campaign(1, "LOYALTY")).put(campaign(2, "COUPON")),
                new JSONArray().put(reward(1, 1, "POINT", 5)).put(reward(2, 2, "COUPON", 0)));
        // On launch MRActivity starts the picker for a result. That intent is reused both to build
        // the picker and to route its result back.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MRCategoryActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("Corner Cafe", ((TextView) a.findViewById(R.id.title_bar_merchant_name)).getText().toString());
        MRCategoryActivity c = Robolectric.buildActivity(MRCategoryActivity.class, pick).setup().get();
        GridView grid = c.findViewById(R.id.category_gridview);
        // Clicking the COUPON campaign finishes the picker with result code 0x01, which is then
        // handed to MRActivity as the picker's answer.
        grid.performItemClick(null, position(c, 2), 0);
        assertEquals(0x01, shadowOf(c).getResultCode());
        shadowOf(a).receiveResult(pick, 0x01, shadowOf(c).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The coupon fragment is in place and the title changed from the business name to the
        // campaign name.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("COUPON") instanceof CouponFragment);
        assertEquals("Cmp2", ((TextView) a.findViewById(R.id.title_bar_merchant_name)).getText().toString());
    }

    /** Customer without a tier (-1): a tier-1 campaign whose -1 entry forbids viewing is locked and can't be picked; a disabled one is not listed. */
    @Test
    public void tierRulesLockAndHideCampaigns() throws Exception {
        MRActivity a = open(new JSONArray().put(campaign(1, "LOYALTY"))
                        .put(tiered(2, "RALLY", 1, "[{\"tier\":-1,\"view\":false,\"disable\":false}]"))
                        .put(tiered(3, "COUPON", 0, "[{\"tier\":-1,\"view\":true,\"disable\":true}]")),
                new JSONArray().put(reward(1, 1, "POINT", 5)));
        MRCategoryActivity c = Robolectric.buildActivity(MRCategoryActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        GridView grid = c.findViewById(R.id.category_gridview);
        // Campaign 3's -1 entry has disable true, so it is left out of the grid even though view
        // is true.
        assertEquals(-1, position(c, 3));
        // Views come straight from the adapter with no convertView, so each shows only its own
        // item's state.
        View locked = grid.getAdapter().getView(position(c, 2), null, grid), open = grid.getAdapter().getView(position(c, 1), null, grid);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.merchant_reward_linearlayout_lock).getVisibility());
        assertEquals(View.GONE, open.findViewById(R.id.merchant_reward_linearlayout_lock).getVisibility());
        // Clicking the locked campaign leaves the picker open.
        grid.performItemClick(null, position(c, 2), 0);
        assertFalse(c.isFinishing());
        grid.performItemClick(null, position(c, 1), 0);
        // Only the open campaign returns a result, carrying its type in campaign_type.
        assertEquals("LOYALTY", shadowOf(c).getResultIntent().getStringExtra("campaign_type"));
    }

    @Test
    public void campaignsOfAnUnjoinedCardAskForMembershipSignIn() throws Exception {
        // Both campaigns move to card 2, the MEMBERSHIP copy added by open().
        JSONArray cmps = new JSONArray().put(campaign(1, "LOYALTY").put("cmp_crd_id", 2)).put(campaign(2, "RALLY").put("cmp_crd_id", 2));
        MRActivity a = open(cmps, new JSONArray().put(reward(1, 1, "POINT", 5)));
        Intent login = asksMembershipSignIn(a);
        // Request code 11 with login_success false: declining the sign-in finishes MRActivity.
        shadowOf(a).receiveResult(login, 11, new Intent().putExtra("login_success", false));
        assertTrue(a.isFinishing());
    }

    /** Two decimal points (one point = 100 units): a scanned POINT QR code shows after a manual refresh, a stamp of 10 at 7 a point adds 1.42. */
    @Test
    public void loyaltyCardKeepsDecimalBalanceThroughRefreshAndStamp() throws Exception {
        // decimal_point 2 divides raw units by 100 for display, and point 7 is the rate applied to
        // a stamp's value.
        MRActivity a = open(new JSONArray().put(campaign(1, "LOYALTY", "decimal_point", 2, "point", 7)), new JSONArray().put(reward(1, 1, "POINT", 5)));
        GridView pager = a.findViewById(R.id.reward_pager_gridview); // the reward's cost of 5 units
        // A cost of 5 units shows as 5 / 100 = 0.05, followed by a space.
        assertEquals("0.05 ", ((TextView) pager.getAdapter().getView(0, null, pager).findViewById(R.id.item_merchant_reward_textview_point)).getText().toString());
        TextView points = a.findViewById(R.id.mr_loyalty_textview_customer_point);
        // The QR button starts QRCodeActivity with action POINT. Building that activity is what
        // makes a code appear at the backend's lastQr.
        a.findViewById(R.id.qr_code_linear_layout).performClick();
        Intent qr = shadowOf(a).getNextStartedActivity();
        assertEquals("POINT", qr.getStringExtra("action"));
        Robolectric.buildActivity(QRCodeActivity.class, qr).setup();
        await(() -> backend.lastQr() != null);
        // The scan changes the balance on the server only; the screen shows "1" after the refresh
        // click syncs it.
        assertTrue(backend.scanQr(backend.lastQr()));
        a.findViewById(R.id.refresh_linear_layout).performClick();
        await(() -> points.getText().toString().equals("1"));

        // Stamps with serial 1234, which opens the keypad for a result.
        StampingTest.stamp(a.findViewById(R.id.mr_loyalty_stamp_button), 1234);
        Intent keypad = shadowOf(a).getNextStartedActivityForResult().intent;
        KeypadActivity k = Robolectric.buildActivity(KeypadActivity.class, keypad).setup().get();
        // Keys 1, 0 and OK enter a value of 10.
        for (int id : new int[]{R.id.keypad_button_1, R.id.keypad_button_0, R.id.keypad_button_ok}) k.findViewById(id).performClick();
        app.sync2.TransactionStore store = new app.sync2.TransactionStore(app);
        // Waits for the local transaction store to empty, then gives background work 500 ms more
        // before the keypad result is delivered with request code 10.
        await(() -> store.getAllTransactions().isEmpty());
        Thread.sleep(500);
        shadowOf(a).receiveResult(keypad, 10, shadowOf(k).getResultIntent());
        // Advancing the clock lets delayed main-looper messages run at the next idle.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ShadowLooper.idleMainLooper();
        // 10 at 7 a point is 1000 / 7 = 142.857 units; the fraction is dropped to 142, shown as
        // 1.42, and added to the 1 point: 2.42.
        assertEquals("2.42", points.getText().toString());
    }

    /** A POINT QR code for campaign 1 scanned by the merchant adds one point to the customer. */
    void scanPointQr(int campaignId, int cardId) throws Exception {
        // The customerID comes from the cached customer card of cardId. If that lookup returns
        // null, the .id access throws NullPointerException.
        Robolectric.buildActivity(QRCodeActivity.class, new Intent().putExtra("action", "POINT").putExtra("businessID", 1).putExtra("campaignID", campaignId)
                .putExtra("cardID", cardId).putExtra("customerID", new app.sync2.CustomerCardCache(app).getCustomerCardByCardId(cardId, true).id)).setup();
        // Waits until the backend has issued a code, then scans it as the merchant would.
        await(() -> backend.lastQr() != null);
        assertTrue(backend.scanQr(backend.lastQr()));
    }

    /** One point after a refresh: the pager's reward costing 1 is open, the one costing 2 shows the lock. */
    @Test
    public void rewardPagerLocksRewardsBeyondThePoints() throws Exception {
        MRActivity a = open(new JSONArray().put(campaign(1, "LOYALTY")), new JSONArray().put(reward(1, 1, "POINT", 1)).put(reward(2, 1, "POINT", 2)));
        scanPointQr(1, 1);
        // The scan alone changes nothing on screen; the refresh click syncs the new balance.
        a.findViewById(R.id.refresh_linear_layout).performClick();
        await(() -> ((TextView) a.findViewById(R.id.mr_loyalty_textview_customer_point)).getText().toString().equals("1"));
        GridView grid = a.findViewById(R.id.reward_pager_gridview);
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.merchant_reward_linearlayout_lock).getVisibility());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.merchant_reward_linearlayout_lock).getVisibility());
    }

    /** One point, spent on reward 2 (cost 1, limit 2); reward 1 (free, limit 1) used up: reward 2 is locked, and a row recycled from reward 1 for reward 3 drops the used mark. */
    @Test
    public void rewardPagerMarksLimitedRewardsByPointsAndUse() throws Exception {
        // Reward 1 is free with a cmpr_num total of 1, reward 2 costs 1 with a total of 2, and
        // reward 3 costs 5 with the default total.
        MRActivity a = open(new JSONArray().put(campaign(1, "LOYALTY")), new JSONArray().put(reward(1, 1, "POINT", 0).put("cmpr_num", o("total", 1, "branch", "[]")))
                .put(reward(2, 1, "POINT", 1).put("cmpr_num", o("total", 2, "branch", "[]"))).put(reward(3, 1, "POINT", 5)));
        scanPointQr(1, 1);
        // Redeems reward 1 and then reward 2 through ApiClient, with serial 1234, a fresh random
        // serial and the stored server time. MainTabsTest.post returns the body, and response_code
        // 0 marks success. Reward 2 spends the single point, so the balance falls to 0.
        for (int reward : new int[]{1, 2})
            assertTrue(MainTabsTest.post(cb -> new app.settings.ApiClient(app).postTransaction("redeem", customer.optInt("cus_id"), 1, reward, "1234",
                    TransactionStore.randomSerial(), new SettingsStore(app).getServerTime(), "MANUAL", 1, cb)).contains("\"response_code\":0"));
        a.findViewById(R.id.refresh_linear_layout).performClick();
        GridView grid = a.findViewById(R.id.reward_pager_gridview);
        // An await rather than an assert, because the used mark appears only once the refresh has
        // synced both redemptions.
        await(() -> grid.getAdapter().getView(0, null, grid).findViewById(R.id.merchant_reward_linearlayout_stamp_used).getVisibility() == View.VISIBLE);
        // Reward 2 costs 1 against the balance of 0, so it is locked.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.merchant_reward_linearlayout_lock).getVisibility());
        // Passes reward 1's view, which shows the used mark, as convertView for position 2. The
        // adapter has to clear that mark and still lock reward 3, which costs 5.
        View recycled = grid.getAdapter().getView(2, grid.getAdapter().getView(0, null, grid), grid);
        assertEquals(View.GONE, recycled.findViewById(R.id.merchant_reward_linearlayout_stamp_used).getVisibility());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.merchant_reward_linearlayout_lock).getVisibility());
    }

    /** A campaign as a push notification opens it: straight to its screen. */
    MRActivity pushed(int campaignId) {
        // Requires start() to have synced already; the intent names business and campaign but no
        // card.
        MRActivity a = Robolectric.buildActivity(MRActivity.class, new Intent().putExtra("businessID", 1).putExtra("campaignID", campaignId)
                .putExtra("isPush", true)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Campaigns of a points card the customer holds no record of yet (card 2): the loyalty card shows no points and a locked reward; the coupons' points bar opens nothing. */
    @Test
    public void campaignsOfACardWithoutCustomerRecord() throws Exception {
        // Both campaigns sit on card 2, which here stays a POINT card, and the signed-in customer
        // holds no record for it.
        JSONObject d = data("POINT", new JSONArray().put(campaign(1, "LOYALTY").put("cmp_crd_id", 2)).put(campaign(2, "COUPON").put("cmp_crd_id", 2)),
                new JSONArray().put(reward(1, 1, "POINT", 5)).put(reward(2, 2, "COUPON", 0)), new JSONArray().put(stamper(1, "1234", 2)));
        // Only crd_id changes in the copy, so card 2 keeps type POINT.
        d.getJSONArray("card").put(new JSONObject(d.getJSONArray("card").getJSONObject(0).toString()).put("crd_id", 2));
        start(d, 2);
        MRActivity a = pushed(1);
        // No record gives a balance of "0", and the reward costing 5 is locked.
        assertEquals("0", ((TextView) a.findViewById(R.id.mr_loyalty_textview_customer_point)).getText().toString());
        GridView grid = a.findViewById(R.id.reward_pager_gridview);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.merchant_reward_linearlayout_lock).getVisibility());
        MRActivity c = pushed(2);
        c.findViewById(R.id.mr_coupon_textview_points).performClick();
        // The click starts no activity for a result.
        assertNull(shadowOf(c).getNextStartedActivityForResult());
    }

    /** Coupons of the customer's membership card under its header; pulling to refresh syncs the new balance (2 decimal points); the header signs out. */
    @Test
    public void couponsUnderMembershipHeaderRefreshAndSignOut() throws Exception {
        // Card 1 is MEMBERSHIP here. The COUPON campaign earns 20 units per point of value, shown
        // with two decimals.
        start(data("MEMBERSHIP", new JSONArray().put(campaign(1, "COUPON", "decimal_point", 2, "point", 20)), new JSONArray().put(reward(1, 1, "COUPON", 0)),
                new JSONArray().put(stamper(1, "1234", 2))), 1);
        MRActivity a = Robolectric.buildActivity(MRActivity.class, new Intent().putExtra("businessID", 1).putExtra("campaignID", 1)).setup().get();
        ShadowLooper.idleMainLooper();
        android.widget.ListView list = a.findViewById(R.id.mr_coupon_listview);
        assertEquals(1, list.getHeaderViewsCount());
        // One header plus one coupon; the wrapped adapter's count includes the header, hence 2.
        assertEquals(2, list.getAdapter().getCount());
        TextView points = a.findViewById(R.id.mr_coupon_textview_points);
        // The balance appears as 0 with a space on each side inside the points text.
        assertTrue(points.getText().toString(), points.getText().toString().contains(" 0 "));
        scanPointQr(1, 1); // 100 units, then a stamp of 1 at 20 a point: 5 more
        // A stamp of value 1 for campaign 1, uploaded as a dynamic transaction with serial 1234
        // and sequence number S1.
        JSONArray stamp = new JSONArray().put(o("trn_cus_id", customer.getInt("cus_id"), "trn_cmp_id", 1, "trn_value", 1, "trn_serial", "1234", "trn_seq_no", "S1"));
        MainTabsTest.post(cb -> new app.settings.ApiClient(app).postTypeAndData("upload_dynamic", "upload", stamp.toString(), cb));
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection lets the test call onRefresh the way a pull would; if the library renames the
        // field, this throws NoSuchFieldException.
        java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        // 100 + 5 = 105 units, shown as 1.05.
        await(() -> points.getText().toString().contains(" 1.05 "));
        // On a joined membership card, the points text opens MemberShipLogoutActivity for card 1.
        a.findViewById(R.id.mr_coupon_textview_points).performClick();
        Intent out = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MemberShipLogoutActivity.class.getName(), out.getComponent().getClassName());
        assertEquals(1, out.getIntExtra("cardID", 0));
    }

    /** The loyalty card of an unjoined membership card asks for sign-in and, until then, offers no manual stamp code. */
    @Test
    public void loyaltyOfAnUnjoinedMembershipCardAsksForSignInFirst() throws Exception {
        // The loyalty campaign moves to card 2, the MEMBERSHIP copy.
        MRActivity a = open(new JSONArray().put(campaign(1, "LOYALTY").put("cmp_crd_id", 2)), new JSONArray().put(reward(1, 1, "POINT", 5)));
        asksMembershipSignIn(a);
        // While sign-in is pending, the manual stamp view stays GONE.
        assertEquals(View.GONE, a.findViewById(R.id.view_manual_stamp).getVisibility());
    }

    /** Leaving the coupons while their pulled refresh is still syncing: the sync's end reloads nothing and crashes nothing. */
    @Test
    public void couponRefreshEndingAfterTheScreenClosed() throws Exception {
        // No stampers; the campaign is a COUPON on membership card 1.
        start(data("MEMBERSHIP", new JSONArray().put(campaign(1, "COUPON")), new JSONArray().put(reward(1, 1, "COUPON", 0)), new JSONArray()), 1);
        org.robolectric.android.controller.ActivityController<MRActivity> screen = Robolectric.buildActivity(MRActivity.class,
                new Intent().putExtra("businessID", 1).putExtra("campaignID", 1)).setup();
        ShadowLooper.idleMainLooper();
        SignInFixture.endAppCalls();
        java.util.concurrent.atomic.AtomicReference<Throwable> crash = new java.util.concurrent.atomic.AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread land in crash instead of being lost on that thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e)); // the sync answers on an HTTP client thread
        try {
            java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(screen.get().findViewById(R.id.swipe_refresh_layout))).onRefresh();
            // The screen is destroyed while the refresh is still pending, so its completion finds
            // no live activity.
            screen.pause().stop().destroy();
            ShadowLooper.idleMainLooper(); // the refresh posted before leaving starts the sync
            SignInFixture.endAppCalls();
            // Gives the HTTP thread time to answer and post before the last idle runs whatever it
            // posted.
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            assertNull(crash.get());
        } finally {
            // Restores the previous handler so later tests report crashes normally.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** A campaign opened from a push notification: its information page gets the campaign's detail, not the business's. */
    @Test
    public void pushOpenedCampaignInformationIsTheCampaigns() throws Exception {
        // open() syncs the data and leaves its MRActivity running; a second one is built as if
        // from a push.
        open(new JSONArray().put(campaign(1, "LOYALTY")), new JSONArray().put(reward(1, 1, "POINT", 5)));
        MRActivity a = pushed(1);
        a.findViewById(R.id.title_bar_information).performClick();
        // The detail extra is "campaign=" followed by the synced campaign's detail.
        assertEquals("campaign=" + new app.sync2.CampaignRepository(app).getCampaign(1).detail, shadowOf(a).getNextStartedActivity().getStringExtra("detail"));
    }

    @Test
    public void rallyOfAnUnjoinedMembershipCardAsksForSignIn() throws Exception {
        MRActivity a = open(new JSONArray().put(campaign(1, "RALLY").put("cmp_crd_id", 2)), new JSONArray().put(reward(1, 1, "RALLY", 0)));
        // The RALLY fragment is shown with the sign-in prompt over it.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("RALLY") instanceof RallyFragment);
        asksMembershipSignIn(a);
    }

    /** The prompt to sign in to membership card 2: its button opens MemberShipLoginActivity, whose intent is returned. */
    Intent asksMembershipSignIn(MRActivity a) {
        // The newest dialog Robolectric recorded must carry the membership sign-in message.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.require_membership_signin), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MemberShipLoginActivity.class.getName(), login.getComponent().getClassName());
        // Card 2 is the MEMBERSHIP copy added by open().
        assertEquals(2, login.getIntExtra("cardID", 0));
        return login;
    }

    @Test
    public void informationPageAndDeviceDataUpload() throws Exception {
        MRActivity a = open(new JSONArray().put(campaign(1, "LOYALTY")), new JSONArray().put(reward(1, 1, "POINT", 5)));
        a.findViewById(R.id.title_bar_information).performClick();
        Intent info = shadowOf(a).getNextStartedActivity();
        assertTrue(info.getStringExtra("detail").startsWith("campaign="));
        InformationActivity i = Robolectric.buildActivity(InformationActivity.class, info).setup().get();
        String url = shadowOf((WebView) i.findViewById(R.id.info_webview_information)).getLastLoadedUrl();
        // The WebView loads a page under the settings' HTML path at campaign/en/.
        assertTrue(url, url.startsWith(new SettingsStore(app).getHtmlPath() + "campaign/en/"));
        i.findViewById(R.id.info_linearlayout_upload_device_data).performClick();
        // The upload finishes off the main thread, so the test polls until the latest dialog shows
        // the success text. The null checks cover the time before any dialog or message exists.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && app.getString(R.string.info_upload_device_data_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }
}

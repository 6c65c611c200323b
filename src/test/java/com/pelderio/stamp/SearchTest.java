/*
 * Checks the merchant, reward and card search screens over data that setUp signs in and syncs
 * through MainTabsTest's helpers. type sets the search text, then waits both in real time and for
 * the progress bar to hide, since the search runs in the background; a hidden list counts as zero
 * rows. Each screen test filters to one row, opens it and checks the started intent, then types a
 * query with no match to see the not-found text. Two more tests check that a used-up coupon is
 * hidden and that new rows reach the adapter only when the UI thread runs.
 */
package com.pelderio.stamp;

import static com.pelderio.stamp.MainTabsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The three search screens filter the synced data as typed; an empty result shows the not-found text. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The instance supplies reset and stop; signIn, data, sync, next and await come through the
     * static import of MainTabsTest.
     */
    private final MainTabsTest base = new MainTabsTest();

    @Before public void setUp() throws Exception {
        base.reset();
        // Every test starts signed in with data(0) already synced.
        signIn(data(0), true);
        sync();
    }

    /**
     * Runs after each test, failed ones included, so the next reset starts from a stopped base.
     */
    @After public void tearDown() throws Exception { base.stop(); }

    /** Types the text and waits for the screen's background search; returns the list's row count. */
    static int type(Activity a, String text) throws Exception {
        ((EditText) a.findViewById(R.id.search_edittext_name)).setText(text);
        // Idling runs the text listener; the sleep gives the search time to start, so the progress
        // check below does not pass before it has shown.
        ShadowLooper.idleMainLooper();
        Thread.sleep(400);
        await(() -> a.findViewById(R.id.search_progressbar).getVisibility() != View.VISIBLE);
        ListView list = a.findViewById(R.id.search_listview);
        // A hidden list counts as zero rows whatever its adapter still holds.
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getCount() : 0;
    }

    static boolean notFoundShown(Activity a) {
        return a.findViewById(R.id.search_textview_data_not_found).getVisibility() == View.VISIBLE;
    }

    @Test
    public void merchantSearchFiltersAndOpensTheMerchant() throws Exception {
        SearchMerchantActivity a = Robolectric.buildActivity(SearchMerchantActivity.class).setup().get();
        ListView list = a.findViewById(R.id.search_listview);
        // Before typing, both synced merchants are listed.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, type(a, "book"));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Book Shop", ((TextView) row.findViewById(R.id.search_textview_merchant_name)).getText().toString());
        // The row container opens MRActivity for the matched merchant, businessID 2.
        row.findViewById(R.id.item_search_container).performClick();
        Intent mr = next();
        assertEquals(MRActivity.class.getName(), mr.getComponent().getClassName());
        assertEquals(2, mr.getIntExtra("businessID", 0));
        // zzz matches nothing, giving zero rows and the not-found text.
        assertEquals(0, type(a, "zzz"));
        assertTrue(notFoundShown(a));
    }

    @Test
    public void rewardSearchFiltersAndOpensRedeem() throws Exception {
        SearchRewardActivity a = Robolectric.buildActivity(SearchRewardActivity.class).setup().get();
        // Unlike the merchant screen, the reward screen shows not-found before anything is typed.
        assertTrue(notFoundShown(a));
        assertEquals(1, type(a, "drink"));
        ListView list = a.findViewById(R.id.search_listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Free drink", ((TextView) row.findViewById(R.id.search_textview_reward_name)).getText().toString());
        row.findViewById(R.id.item_search_container).performClick();
        Intent redeem = next();
        assertEquals(RedeemActivity.class.getName(), redeem.getComponent().getClassName());
        assertEquals(1, redeem.getIntExtra("rewardID", 0));
        assertEquals(0, type(a, "zzz"));
        assertTrue(notFoundShown(a));
    }

    /** A coupon of one redemption that the customer has used up is not shown again in the reward search. */
    @Test
    public void usedUpCouponIsHiddenInRewardSearch() throws Exception {
        // Makes reward 1 a coupon of at most one redemption directly in the database, before the
        // screen loads it.
        new app.stamp.db.StampSchemaHelper(app).getWritableDatabase()
                .execSQL("UPDATE campaign_reward SET cmpr_type = 'COUPON', cmpr_max_redemption = 1 WHERE cmpr_rwd_id = 1");
        SearchRewardActivity a = Robolectric.buildActivity(SearchRewardActivity.class).setup().get();
        assertEquals(1, type(a, "drink"));
        ListView list = a.findViewById(R.id.search_listview);
        // Still shown, since the customer has not redeemed it yet.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.item_search_container).getVisibility());
        // Records one redemption, counter 1, of reward 1 by the signed-in customer; the row is
        // rebuilt below without a new search.
        new app.sync2.CampaignRewardCache(app).saveCampaignRewards(new org.json.JSONArray().put(new org.json.JSONObject().put("ccr_id", 1)
                .put("ccr_cus_id", new app.sync2.CustomerCardCache(app).getCustomer().id).put("ccr_cmp_id", 1).put("ccr_rwd_id", 1)
                .put("ccr_counter", 1).put("ccr_status", "ACTIVE")));
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.item_search_container).getVisibility());
    }

    /** Each search screen hands its new list to the adapter on the UI thread: until then the adapter keeps the rows the list view knows. */
    @Test
    public void searchResultsReachTheAdapterOnlyOnTheUiThread() throws Exception {
        Activity[] screens = {Robolectric.buildActivity(SearchMerchantActivity.class).setup().get(),
                Robolectric.buildActivity(SearchRewardActivity.class).setup().get(), Robolectric.buildActivity(SearchCardActivity.class).setup().get()};
        String[] queries = {"zzz", "drink", "zzz"}; // each changes the row count
        for (int i = 0; i < screens.length; i++) {
            ListView list = screens[i].findViewById(R.id.search_listview);
            // The row count the list view was last told about.
            int known = list.getCount();
            ((EditText) screens[i].findViewById(R.id.search_edittext_name)).setText(queries[i]);
            Thread.sleep(1500); // the background search ends; its result waits for the UI thread
            // Until the UI thread runs, the adapter must still report the old count.
            assertEquals(known, list.getAdapter().getCount());
            Activity a = screens[i];
            // Once the progress bar is hidden the new list has been applied, so the count must now
            // differ.
            await(() -> a.findViewById(R.id.search_progressbar).getVisibility() != View.VISIBLE);
            assertNotEquals(known, list.getAdapter().getCount());
        }
    }

    @Test
    public void cardSearchFiltersAndOpensMembershipSignIn() throws Exception {
        SearchCardActivity a = Robolectric.buildActivity(SearchCardActivity.class).setup().get();
        assertEquals(1, type(a, "club"));
        ListView list = a.findViewById(R.id.search_listview);
        // Here the row view itself takes the click, and the sign-in screen is started for a
        // result.
        list.getAdapter().getView(0, null, list).performClick();
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MemberShipLoginActivity.class.getName(), login.getComponent().getClassName());
        // The card matched by club has id 2.
        assertEquals(2, login.getIntExtra("cardID", 0));
        assertEquals(0, type(a, "zzz"));
        assertTrue(notFoundShown(a));
        // Result 11 with login_success true makes the search screen finish.
        shadowOf(a).receiveResult(login, 11, new Intent().putExtra("login_success", true));
        assertTrue(a.isFinishing());
    }
}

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
    private final MainTabsTest base = new MainTabsTest();

    @Before public void setUp() throws Exception {
        base.reset();
        signIn(data(0), true);
        sync();
    }

    @After public void tearDown() throws Exception { base.stop(); }

    /** Types the text and waits for the screen's background search; returns the list's row count. */
    static int type(Activity a, String text) throws Exception {
        ((EditText) a.findViewById(R.id.search_edittext_name)).setText(text);
        ShadowLooper.idleMainLooper();
        Thread.sleep(400);
        await(() -> a.findViewById(R.id.search_progressbar).getVisibility() != View.VISIBLE);
        ListView list = a.findViewById(R.id.search_listview);
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getCount() : 0;
    }

    static boolean notFoundShown(Activity a) {
        return a.findViewById(R.id.search_textview_data_not_found).getVisibility() == View.VISIBLE;
    }

    @Test
    public void merchantSearchFiltersAndOpensTheMerchant() throws Exception {
        SearchMerchantActivity a = Robolectric.buildActivity(SearchMerchantActivity.class).setup().get();
        ListView list = a.findViewById(R.id.search_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, type(a, "book"));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Book Shop", ((TextView) row.findViewById(R.id.search_textview_merchant_name)).getText().toString());
        row.findViewById(R.id.item_search_container).performClick();
        Intent mr = next();
        assertEquals(MRActivity.class.getName(), mr.getComponent().getClassName());
        assertEquals(2, mr.getIntExtra("businessID", 0));
        assertEquals(0, type(a, "zzz"));
        assertTrue(notFoundShown(a));
    }

    @Test
    public void rewardSearchFiltersAndOpensRedeem() throws Exception {
        SearchRewardActivity a = Robolectric.buildActivity(SearchRewardActivity.class).setup().get();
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

    @Test
    public void cardSearchFiltersAndOpensMembershipSignIn() throws Exception {
        SearchCardActivity a = Robolectric.buildActivity(SearchCardActivity.class).setup().get();
        assertEquals(1, type(a, "club"));
        ListView list = a.findViewById(R.id.search_listview);
        list.getAdapter().getView(0, null, list).performClick();
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MemberShipLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(2, login.getIntExtra("cardID", 0));
        assertEquals(0, type(a, "zzz"));
        assertTrue(notFoundShown(a));
        shadowOf(a).receiveResult(login, 11, new Intent().putExtra("login_success", true));
        assertTrue(a.isFinishing());
    }
}

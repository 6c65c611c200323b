/*
 * Exercises reward redemption against the fixture backend. open loads one LOYALTY campaign whose
 * only reward costs the given number of points, plus a stamper with code 1234. earnPoint shows a
 * POINT QR code and has the backend scan it, crediting the signed-in customer. redeem then opens
 * RedeemActivity for that reward, and typeCode types a code into its dialog and returns whichever
 * dialog follows. Spent points are shown by redeeming again and getting Not enough points. The
 * rally test builds its own campaign and follows result 12 back into MRActivity's grid.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Redeeming a campaign reward with a stamper's code or a REDEEM QR code; a POINT QR code earns the points first. */
@RunWith(RobolectricTestRunner.class)
public class RedeemTest extends MerchantFixture {

    /**
     * cost is the reward's point price; condition goes to the campaign, as decimal_point does in
     * tooFewPointsIsRefused.
     */
    void open(int cost, Object... condition) throws Exception {
        start(data("POINT", new JSONArray().put(campaign(1, "LOYALTY", condition)), new JSONArray().put(reward(1, 1, "POINT", cost)),
                new JSONArray().put(stamper(1, "1234", 2))), 1);
    }

    /** Shows a QR code of this action through QRCodeActivity and has the merchant scan it. */
    QRCodeActivity showQr(Intent i) throws Exception {
        // setClass keeps the caller's extras and only points the intent at QRCodeActivity, so an
        // intent RedeemActivity started can be replayed here.
        QRCodeActivity q = Robolectric.buildActivity(QRCodeActivity.class, i.setClass(app, QRCodeActivity.class)).setup().get();
        Dialog loading = null;
        for (Dialog x : ShadowDialog.getShownDialogs()) if (x instanceof android.app.ProgressDialog) loading = x; // this screen's, the last one
        // A final copy is needed because the lambda cannot capture loading, which the loop
        // reassigns.
        Dialog l = loading;
        await(() -> !l.isShowing()); // closed on success and on every failure
        return q;
    }

    void earnPoint() throws Exception {
        // A POINT code for the signed-in customer on card 1 of campaign 1 of business 1.
        showQr(new Intent().putExtra("action", "POINT").putExtra("customerID", customer.getInt("cus_id")).putExtra("businessID", 1).putExtra("campaignID", 1).putExtra("cardID", 1));
        // lastQr is the code the screen asked the backend for; scanning it as the merchant earns
        // the point.
        assertTrue(backend.scanQr(backend.lastQr()));
        assertFalse(backend.scanQr(backend.lastQr())); // once only
    }

    /** A coupon's or reward's screen, as the lists open it (isCampaign false). */
    RedeemActivity redeem() {
        return Robolectric.buildActivity(RedeemActivity.class, new Intent().putExtra("businessID", 1).putExtra("campaignID", 1)
                .putExtra("rewardID", 1).putExtra("isCampaign", false)).setup().get();
    }

    static AlertDialog typeCode(RedeemActivity r, String code) throws Exception {
        // The redeem button opens a dialog for the stamper code; idling lets it appear before it
        // is fetched.
        r.findViewById(R.id.redeem_button_redeem).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.redeem_edittext)).setText(code);
        // Confirming sends the code; the wait ends when a different dialog is latest, that is,
        // when the reply, success or error, is shown.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The cast follows from ShadowAlertDialog working on AlertDialog; a plain Dialog would throw
     * ClassCastException.
     */
    static String message(Dialog d) { return shadowOf((AlertDialog) d).getMessage().toString(); }

    @Test
    public void stamperCodeRedeemsOnceAndAnswers12() throws Exception {
        open(1);
        earnPoint();
        RedeemActivity r = redeem();
        // Without decimal_point the cost 1 is shown as a whole number.
        assertEquals(app.getString(R.string.redeem_points_cost, 1), ((TextView) r.findViewById(R.id.redeem_textview_point)).getText().toString());
        assertEquals(app.getString(R.string.manual_stamp_failed), message(typeCode(r, "9999"))); // not a stamper of the business
        // The right code brings the success dialog, whose button closes the screen with result 12
        // and the reward id.
        AlertDialog ok = typeCode(r, "1234");
        assertEquals(app.getString(R.string.redeem_success), message(ok));
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(12, shadowOf(r).getResultCode());
        assertEquals(1, shadowOf(r).getResultIntent().getIntExtra("rewardID", 0));
        // A new RedeemActivity is built because r has finished.
        assertEquals("Not enough points.", message(typeCode(redeem(), "1234"))); // the point was spent
    }

    @Test
    public void redeemQrCodeShowsExpiryAndSpendsPointsWhenScanned() throws Exception {
        open(1);
        earnPoint();
        redeem().findViewById(R.id.redeem_button_qrcode).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        // The QR button's intent carries action REDEEM and is replayed through showQr.
        assertEquals("REDEEM", i.getStringExtra("action"));
        QRCodeActivity q = showQr(i);
        // The instruction must end with a space and an expiry time: two digits, two digits and
        // four digits separated by slashes, then hours, minutes and seconds.
        assertTrue(((TextView) q.findViewById(R.id.activity_qr_code_time_instruction)).getText().toString().matches(".* \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(backend.scanQr(backend.lastQr()));
        assertEquals("Not enough points.", message(typeCode(redeem(), "1234"))); // the QR code spent the point
    }

    @Test
    public void qrCodeOfUnknownRewardClosesLoadingAndShowsError() throws Exception {
        open(1);
        // rewardID 9 is not in the data, so the loading dialog must still close and an error
        // follow.
        showQr(new Intent().putExtra("action", "REDEEM").putExtra("businessID", 1).putExtra("campaignID", 1).putExtra("rewardID", 9));
        assertEquals("Unknown reward.", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void qrImageThatFailsToLoadClosesLoadingAndShowsError() throws Exception {
        open(1);
        // The backend answers 404 for requests under /files/qr/, so the QR image cannot load.
        backend.refuse("/files/qr/", 404, "Not found.");
        showQr(new Intent().putExtra("action", "POINT").putExtra("customerID", customer.getInt("cus_id")).putExtra("businessID", 1).putExtra("campaignID", 1).putExtra("cardID", 1));
        // The generic error string is shown, not the backend's Not found. text.
        assertEquals(app.getString(R.string.error_occurred), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** Two decimal points: the cost of 105 units shows as 1.05, more than the 1.00 earned. */
    @Test
    public void tooFewPointsIsRefused() throws Exception {
        // decimal_point 2 moves the displayed point two places: cost 105 shows as 1.05, and the
        // one point earned as 1.00.
        open(105, "decimal_point", 2);
        earnPoint();
        RedeemActivity r = redeem();
        assertEquals(app.getString(R.string.redeem_points_cost, "1.05"), ((TextView) r.findViewById(R.id.redeem_textview_point)).getText().toString());
        assertEquals("Not enough points.", message(typeCode(r, "1234")));
        // A refusal sets no result, so the caller gets no answer from this screen.
        assertNull(shadowOf(r).getResultIntent());
    }

    /** A rally reward limited to one: redeemed from the rally grid with a stamper code, result 12 reloads the grid with it marked used. */
    @Test
    public void rallyRewardRedeemedShowsUsedAfterResult12() throws Exception {
        // A RALLY reward of type REWARD costing 0 points; cmpr_num total 1 allows one redemption,
        // and branch is an empty JSON list held as a string.
        start(data("POINT", new JSONArray().put(campaign(1, "RALLY")), new JSONArray().put(reward(1, 1, "REWARD", 0)
                .put("cmpr_num", o("total", 1, "branch", "[]")).put("cmpr_condition", o("type", "REWARD", "points", 0, "gain_points", 1))), new JSONArray().put(stamper(1, "1234", 2))), 1);
        MRActivity a = Robolectric.buildActivity(MRActivity.class, new Intent().putExtra("businessID", 1).putExtra("campaignID", 1)).setup().get();
        ShadowLooper.idleMainLooper();
        android.widget.GridView grid = a.findViewById(R.id.fragment_mr_rally_gridview);
        // getView builds a fresh row, so the used marker reflects the adapter's data at each call.
        android.view.View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(android.view.View.GONE, cell.findViewById(R.id.item_mr_sub_linearlayout_stamp_used).getVisibility());
        cell.findViewById(R.id.item_mr_sub_linearlayout_container).performClick();
        Intent ri = shadowOf(a).getNextStartedActivityForResult().intent;
        // The default true makes this fail if the grid omits the extra.
        assertFalse(ri.getBooleanExtra("isCampaign", true));
        RedeemActivity r = Robolectric.buildActivity(RedeemActivity.class, ri).setup().get();
        // A zero-point reward shows the free label instead of a point cost.
        assertEquals(app.getString(R.string.reward_type_free), ((TextView) r.findViewById(R.id.redeem_textview_point)).getText().toString());
        AlertDialog ok = typeCode(r, "1234");
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Idles the looper for 1.5 seconds of wall time so callbacks posted by background work get
        // to run.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) ShadowLooper.idleMainLooper(); // the sync after redeeming
        // The result is handed back by hand, as answer does in PaymentTest, so MRActivity reloads
        // the grid.
        shadowOf(a).receiveResult(ri, 12, shadowOf(r).getResultIntent());
        ShadowLooper.idleMainLooper();
        android.view.View used = grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_mr_sub_linearlayout_stamp_used);
        assertEquals(android.view.View.VISIBLE, used.getVisibility());
        assertEquals("Not enough points.", message(typeCode(Robolectric.buildActivity(RedeemActivity.class, ri).setup().get(), "1234"))); // its limit is reached
    }
}

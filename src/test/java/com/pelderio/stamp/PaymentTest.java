/*
 * Drives the payment steps that follow a stamp on the merchant screen under Robolectric. stamped
 * builds a business with one campaign, one Cash payment method and a stamper with code 1234, opens
 * MRActivity and stamps. Each flow test then builds the screen MRActivity started, acts on it, and
 * calls answer to hand that screen's result back, so the next screen can be read. A category
 * choice answers 20001, and a completed form or purchase page answers 20002. The keypad intent
 * carries the payment id, the collected data and the stamper code. The last two tests open
 * PaymentDetailActivity alone to check its validation.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;

/** After a stamp: the payment category, the receipt forms or the purchase page, then the keypad with what they collected. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends MerchantFixture {

    /**
     * condition goes to the campaign as key-value pairs, so each test picks whether the stamp
     * leads to a category screen, a receipt form or a web page.
     */
    MRActivity stamped(Object... condition) throws Exception {
        JSONObject d = data("POINT", new JSONArray().put(campaign(1, "LOYALTY", condition)),
                new JSONArray().put(reward(1, 1, "POINT", 5)), new JSONArray().put(stamper(1, "1234", 2)));
        // The payment list is put after data builds the base object; its single ACTIVE entry,
        // pym_id 4, is why the category grid below holds one item.
        d.put("payment", new JSONArray().put(o("pym_id", 4, "pym_name", text("Cash"), "pym_images", o("pym_logo", text("c.png")),
                "pym_type", "CASH", "pym_status", "ACTIVE")));
        start(d, 1);
        // The extras match the ids used in the fixture data, business 1 and campaign 1.
        MRActivity a = Robolectric.buildActivity(MRActivity.class, new Intent().putExtra("businessID", 1).putExtra("campaignID", 1)).setup().get();
        // Runs work posted during setup before the stamp button is pressed.
        ShadowLooper.idleMainLooper();
        // After the stamp, MRActivity has started the first payment screen, which each test takes
        // with getNextStartedActivityForResult.
        StampingTest.stamp(a.findViewById(R.id.mr_loyalty_stamp_button), 1234);
        return a;
    }

    /** Hands the started screen's result back to MRActivity and returns the next screen it starts. */
    static Intent answer(MRActivity a, Intent started, Activity screen) {
        // Requires the screen to have finished, so the code and intent read next are the ones it
        // set when closing.
        assertTrue(screen.isFinishing());
        // Delivers the result for the request that started the screen, then idles so MRActivity's
        // reaction runs before its next started intent is taken.
        shadowOf(a).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /**
     * Reads the most recently shown alert dialog, so each call checks the message raised by the
     * action just before it.
     */
    static String error() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    @Test
    public void categoryThenReceiptFormThenKeypad() throws Exception {
        // Both conditions are set, so the category screen comes first and the receipt form second.
        MRActivity a = stamped("payment_method", "[4]", "form", "[\"receipt\"]");
        Intent cat = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PaymentCategoryActivity.class.getName(), cat.getComponent().getClassName());
        PaymentCategoryActivity c = Robolectric.buildActivity(PaymentCategoryActivity.class, cat).setup().get();
        GridView grid = c.findViewById(R.id.category_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        await(() -> grid.getOnItemClickListener() != null); // taps count after one second
        grid.performItemClick(null, 0, 0);
        // 20001 is the category screen's answer after a choice; MRActivity reacts by starting the
        // form.
        assertEquals(20001, shadowOf(c).getResultCode());

        Intent form = answer(a, cat, c);
        assertEquals(PaymentDetailActivity.class.getName(), form.getComponent().getClassName());
        PaymentDetailActivity p = Robolectric.buildActivity(PaymentDetailActivity.class, form).setup().get();
        // Closing with the receipt field empty must raise the data error instead of finishing.
        p.findViewById(R.id.payment_detail_button_close).performClick();
        assertEquals(app.getString(R.string.purchase_detail_data_error), error());
        ((EditText) p.findViewById(R.id.receipt_edittext)).setText("R-77");
        // With the receipt filled, the same button ends the form and answer passes its result on.
        p.findViewById(R.id.payment_detail_button_close).performClick();

        Intent keypad = answer(a, form, p);
        assertEquals(KeypadActivity.class.getName(), keypad.getComponent().getClassName());
        // The keypad gets the Cash id 4, the form fields as JSON under moreData, and the stamper
        // code 1234 as hardwareSerial.
        assertEquals(4, keypad.getIntExtra("paymentId", 0));
        assertEquals("R-77", new JSONObject(keypad.getStringExtra("moreData")).getString("receipt"));
        assertEquals("1234", keypad.getStringExtra("hardwareSerial"));
    }

    @Test
    public void purchasePageAnswersThroughStampUrlThenKeypad() throws Exception {
        // The url extra is the web_form value passed on unchanged.
        MRActivity a = stamped("web_form", "shop.html");
        Intent web = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("shop.html", web.getStringExtra("url"));
        PurchaseDetailWebActivity w = Robolectric.buildActivity(PurchaseDetailWebActivity.class, web).setup().get();
        WebView view = w.findViewById(R.id.purchase_detail_webview);
        // The page answers by navigating to this prefix followed by URL-encoded JSON, which the
        // client intercepts.
        String prefix = "stamp://purchase-detail/#";
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, prefix + URLEncoder.encode("{\"status\":\"Receipt used\"}", "UTF-8"))); // handled here, not loaded
        // A status other than success becomes the dialog message, and the page stays open.
        assertEquals("Receipt used", error());
        assertFalse(w.isFinishing());
        // On success, data is itself a JSON string, so it is escaped once inside the JSON value
        // and once more for Java source; the page then ends with 20002.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, prefix + URLEncoder.encode("{\"status\":\"success\",\"data\":\"{\\\"bill\\\":9}\"}", "UTF-8"));
        assertEquals(20002, shadowOf(w).getResultCode());
        Intent keypad = answer(a, web, w);
        // With no payment_method condition the keypad gets payment id 1, and moreData is the
        // page's data string as sent.
        assertEquals(1, keypad.getIntExtra("paymentId", 0));
        assertEquals("{\"bill\":9}", keypad.getStringExtra("moreData"));
    }

    /** A form type the app does not know shows the basic receipt form, which is checked and stored like "receipt". */
    @Test
    public void unknownFormTypeIsCheckedAndStoredAsReceipt() throws Exception {
        // Opened with only a form extra, so no MRActivity is involved and the result is read from
        // the screen itself.
        PaymentDetailActivity p = Robolectric.buildActivity(PaymentDetailActivity.class,
                new Intent().putExtra("form", "[\"member-card\"]")).setup().get();
        p.findViewById(R.id.payment_detail_button_close).performClick();
        assertEquals(app.getString(R.string.purchase_detail_data_error), error());
        ((EditText) p.findViewById(R.id.receipt_edittext)).setText("R-9");
        p.findViewById(R.id.payment_detail_button_close).performClick();
        assertEquals(20002, shadowOf(p).getResultCode());
        // The screen's result uses the key more_data, while the keypad intent above uses moreData.
        assertEquals("R-9", new JSONObject(shadowOf(p).getResultIntent().getStringExtra("more_data")).getString("receipt"));
    }

    @Test
    public void themallFormNeedsItsFirstRowThenNextFormFollows() throws Exception {
        // Two forms in order: the themall form must be completed before the receipt form is shown.
        PaymentDetailActivity p = Robolectric.buildActivity(PaymentDetailActivity.class,
                new Intent().putExtra("form", "[\"themall-receipt\",\"receipt\"]")).setup().get();
        p.findViewById(R.id.payment_detail_button_close).performClick();
        assertEquals(app.getString(R.string.themall_receipt_data_error), error());
        ((EditText) p.findViewById(R.id.amount1_edittext)).setText("250");
        p.findViewById(R.id.payment_detail_button_close).performClick();
        // Filling amount 1 moves on to the receipt form instead of finishing the screen.
        assertFalse(p.isFinishing());
        ((EditText) p.findViewById(R.id.receipt_edittext)).setText("R-1");
        p.findViewById(R.id.payment_detail_button_close).performClick();
        assertEquals(20002, shadowOf(p).getResultCode());
        // The result merges both forms' fields into one JSON object, with amount 1 under amount-1.
        JSONObject more = new JSONObject(shadowOf(p).getResultIntent().getStringExtra("more_data"));
        assertEquals("250", more.getString("amount-1"));
        assertEquals("R-1", more.getString("receipt"));
    }
}

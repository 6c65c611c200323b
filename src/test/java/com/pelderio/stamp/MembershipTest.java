package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.model.Customer;
import app.sync2.CustomerCardCache;

/** Membership card 2: sign-in through the membership page (stamp://membership/#…), then sign-out. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest extends SignInFixture {

    @Override
    void edit(JSONObject data) throws Exception {
        // Rebuilding from toString gives an independent copy, so card 2 keeps every field of the
        // first card, and changing its id and type leaves the first entry as it was.
        JSONObject card = new JSONObject(data.getJSONArray("card").getJSONObject(0).toString()).put("crd_id", 2).put("crd_type", "MEMBERSHIP");
        data.getJSONArray("card").put(card);
    }

    /** The membership page's answer to a form the user sent: the stamp://membership/#… address it goes to. */
    String page(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.membershipUrl()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The address is assumed to sit in single quotes, so it is cut from the marker to the next
        // quote. If the marker is missing, i is -1 and substring throws, which fails the test.
        int i = html.indexOf("stamp://membership/#");
        return html.substring(i, html.indexOf('\'', i));
    }

    @Test
    public void membershipSignInSyncsAndSignOutUnlinks() throws Exception {
        signedIn("lee@example.com");
        syncStatic();
        MemberShipLoginActivity a = open(MemberShipLoginActivity.class, new Intent().putExtra("cardID", 2));
        WebView w = a.findViewById(R.id.membership_webview);
        WebViewClient client = shadowOf(w).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(w, page("crd_id=2&token=stale&member_no=M-7"))); // handled here, not loaded
        assertEquals("Your session has expired. Please sign in again.", dialogText());
        // The session's current token makes this address valid, unlike the stale one above.
        client.shouldOverrideUrlLoading(w, page("crd_id=2&token=" + settings.getToken() + "&member_no=M-7"));
        await(a::isFinishing);
        assertEquals(11, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("login_success", false));
        Customer member = new CustomerCardCache(app).getCustomerCardByCardId(2, true);
        assertNotNull(member);

        MemberShipLogoutActivity out = open(MemberShipLogoutActivity.class, new Intent().putExtra("cardID", 2).putExtra("customerID", member.id));
        click(out, R.id.membership_logout_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running pending main-thread work lets the confirmed logout proceed before the wait
        // starts.
        ShadowLooper.idleMainLooper();
        await(out::isFinishing);
        assertEquals(11, shadowOf(out).getResultCode());
        // A fresh cache instance reads the stored data again, so null shows card 2 is no longer
        // linked.
        assertNull(new CustomerCardCache(app).getCustomerCardByCardId(2, true));
    }
}

/*
 * Walks a new customer through account creation, the gender and age pages, phone entry and code
 * verification, and also covers guest use, all against the fixture's server. Each step reads the
 * next screen from the intent it started and reopens that screen with open, so the extras are
 * carried forward as the app sets them. codeScreen chains registration, phone entry and the code
 * screen, so the two code tests differ only in how the code arrives; assertSignedIn checks the
 * state both should end in. pdu builds raw message bytes so that IncomingSms can be given a
 * received SMS directly.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import app.data.AccountStore;
import app.model.Customer;
import app.sync2.CustomerCardCache;

/** New customers: create account, gender and age pages, phone verification (typed or SMS code), guest use. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends SignInFixture {
    /**
     * Serves both as the typed number and as the key for looking up the server's code.
     */
    static final String PHONE = "+66812345678";

    static String started(Intent i) { return i.getComponent().getClassName(); }

    @Test
    public void createAccountChecksFieldsThenAsksGenderAndAge() throws Exception {
        register("dan@example.com");
        settings.resetState();
        CreateAccountActivity a = open(CreateAccountActivity.class, new Intent().putExtra("is_not_now", true));
        type(a, R.id.create_account_edittext_email, "eve@example.com");
        // With no password, the button does nothing and no dialog appears.
        click(a, R.id.create_account_relativelayout_create_account); // no password: nothing happens
        assertNull(ShadowDialog.getLatestDialog());
        type(a, R.id.create_account_edittext_password, "pw1");
        // A malformed address is caught with the invalid_data string.
        type(a, R.id.create_account_edittext_email, "eve@");
        click(a, R.id.create_account_relativelayout_create_account);
        assertEquals(app.getString(R.string.invalid_data), dialogText());
        type(a, R.id.create_account_edittext_email, "dan@example.com");
        click(a, R.id.create_account_relativelayout_create_account);
        // A duplicate address is refused by the server, and its message is shown.
        assertEquals("This email is already registered.", dialogText());
        type(a, R.id.create_account_edittext_email, "eve@example.com");
        click(a, R.id.create_account_relativelayout_create_account);
        Intent next = next(a);
        assertEquals(WelcomeSelectionActivity.class.getName(), started(next));
        assertEquals("eve@example.com", next.getStringExtra("cus_username"));
        assertFalse(settings.getToken().isEmpty());
    }

    @Test
    public void genderAndAgePagesLeadToPhoneCheck() throws Exception {
        WelcomeSelectionActivity a = open(WelcomeSelectionActivity.class, new Intent().putExtra("cus_id", 7).putExtra("cus_username", "u"));
        click(a, R.id.welcome_selection_age_next); // no gender yet: back to the gender page
        click(a, R.id.welcome_selection_gender_male);
        click(a, R.id.welcome_selection_gender_next);
        type(a, R.id.welcome_selection_age_edittext_age, "31");
        click(a, R.id.welcome_selection_age_next);
        Intent next = next(a);
        assertEquals(VerifyActivity.class.getName(), started(next));
        assertEquals("M", next.getStringExtra("cus_gender"));
        assertEquals(31, next.getIntExtra("cus_age", 0));
        // cus_id passes through unchanged from the intent that opened the gender page.
        assertEquals(7, next.getIntExtra("cus_id", 0));
    }

    /** A rotation between the pages recreates the screen; the choices made before it still go to phone verification. */
    @Test
    public void genderAndAgeOutlastARotation() throws Exception {
        ActivityController<WelcomeSelectionActivity> c = Robolectric.buildActivity(WelcomeSelectionActivity.class, new Intent().putExtra("cus_id", 7)).setup();
        click(c.get(), R.id.welcome_selection_gender_male);
        click(c.get(), R.id.welcome_selection_gender_next);
        type(c.get(), R.id.welcome_selection_age_edittext_age, "31");
        // Recreating destroys and rebuilds the activity; the gender and age chosen before it must
        // still reach the next intent.
        c.recreate();
        click(c.get(), R.id.welcome_selection_age_next);
        Intent next = next(c.get());
        assertEquals(VerifyActivity.class.getName(), started(next));
        assertEquals("M", next.getStringExtra("cus_gender"));
        assertEquals(31, next.getIntExtra("cus_age", 0));
        c.pause().stop().destroy(); // finished: the choices are reset for the next run
        assertEquals(0, WelcomeSelectionActivity.selectedGender);
    }

    /** VerifyActivity for a just registered customer, its phone sent: returns the VerifyCodeActivity it opened. */
    VerifyCodeActivity codeScreen(String email) throws Exception {
        // Registering also stores tokens; the reply's cus_password is passed on as VerifyActivity
        // expects.
        JSONObject c = register(email).getJSONObject("customer");
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        VerifyActivity v = open(VerifyActivity.class, new Intent().putExtra("cus_id", c.getInt("cus_id"))
                .putExtra("cus_username", email).putExtra("cus_password", c.getString("cus_password"))
                .putExtra("cus_type", "STAMP").putExtra("cus_gender", "F").putExtra("cus_age", 28));
        click(v, R.id.verify_phone_edittext_phone_number);
        type(v, R.id.verify_phone_edittext_phone_number, PHONE);
        click(v, R.id.verify_phone_relativelayout_enter);
        Intent next = next(v);
        assertEquals(PHONE, next.getStringExtra("cus_phonenumber"));
        // The server recorded a code for this number, which the code tests then read back.
        assertNotNull(backend.smsCode(PHONE));
        return open(VerifyCodeActivity.class, next);
    }

    @Test
    public void unreachableServerLetsThePhoneBeSentAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        VerifyActivity v = open(VerifyActivity.class, new Intent().putExtra("cus_id", 7));
        // The server stops after the screen opens, so only the send fails.
        backend.stop();
        type(v, R.id.verify_phone_edittext_phone_number, PHONE);
        click(v, R.id.verify_phone_relativelayout_enter);
        await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the progress dialog, closed on the UI thread
        // The enter button is clickable again after the failure, so the number can be sent once
        // more.
        assertTrue(v.findViewById(R.id.verify_phone_relativelayout_enter).isClickable());
    }

    void assertSignedIn(Activity codeScreen, String email) throws Exception {
        assertEquals(MainActivity.class.getName(), started(next(codeScreen)));
        assertTrue(settings.isAuthenticated());
        Customer c = new CustomerCardCache(app).getCustomer();
        assertEquals(email, c.username);
        // Exactly one account of the app's type must exist, so signing in adds no duplicate.
        assertEquals(1, AccountManager.get(app).getAccountsByType(AccountStore.ACCOUNT_TYPE).length);
    }

    @Test
    public void typedSmsCodeSignsIn() throws Exception {
        VerifyCodeActivity a = codeScreen("fred@example.com");
        // Chooses a code sure to be wrong: "1111" if the real code is "0000", otherwise "0000".
        type(a, R.id.verify_phone_edittext_verification_code, backend.smsCode(PHONE).equals("0000") ? "1111" : "0000");
        click(a, R.id.verify_phone_relativelayout_next);
        assertEquals("Invalid code.", dialogText());
        type(a, R.id.verify_phone_edittext_verification_code, backend.smsCode(PHONE));
        click(a, R.id.verify_phone_relativelayout_next);
        assertSignedIn(a, "fred@example.com");
    }

    @Test
    public void receivedSmsCodeSignsIn() throws Exception {
        VerifyCodeActivity a = codeScreen("gil@example.com");
        // The sender differs from PHONE; only the message body holds the code.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("66800000000", "Your code " + backend.smsCode(PHONE))}).putExtra("format", "3gpp");
        // The receiver is called directly with the built intent instead of through a broadcast.
        new IncomingSms().onReceive(app, sms);
        assertSignedIn(a, "gil@example.com");
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, 7-bit text). */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(4);
        // The address length counts digits before any padding.
        o.write(from.length());
        o.write(0x91);
        // An odd digit count is padded so the pairs fill whole bytes: "66800000000" becomes
        // "66800000000F".
        String d = from.length() % 2 == 1 ? from + "F" : from;
        // Each pair is written with its digits swapped: "66"→0x66, "80"→0x08, and the final
        // "0F"→0xF0.
        for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        o.write(0);
        o.write(0);
        for (int i = 0; i < 7; i++) o.write(0x11);
        // The length counts characters, not packed bytes.
        o.write(text.length());
        int acc = 0, bits = 0;
        // The low 7 bits of each character are appended to acc and whole bytes are emitted; for
        // "Yo", 0x59 then 0x6F<<7 gives 0x37D9, which writes 0xD9 and leaves 0x37 in 6 bits, so 8
        // characters pack into 7 bytes.
        for (char ch : text.toCharArray()) {
            acc |= (ch & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) o.write(acc & 0xFF);
        }
        // Fewer than 8 bits can remain; they are written as a final byte.
        if (bits > 0) o.write(acc);
        return o.toByteArray();
    }

    @Test
    public void guestUseSignsInATemporaryCustomer() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent().putExtra("is_not_now", true));
        login.onBackPressed(); // leaving the sign-in screen offers guest use
        NotNowActivity a = open(NotNowActivity.class, next(login));
        click(a, R.id.not_now_relativelayout_not_now);
        // A guest reaches MainActivity signed in, as a customer of type TEMP.
        assertEquals(MainActivity.class.getName(), started(next(a)));
        assertTrue(settings.isAuthenticated());
        assertEquals("TEMP", new CustomerCardCache(app).getCustomer().type);
    }

    /** A refusal (non-zero response_code) of either step of guest use closes the loading dialog and shows the server's message. */
    @Test
    public void refusedGuestUseShowsTheServersMessage() throws Exception {
        NotNowActivity a = open(NotNowActivity.class, new Intent());
        backend.refuse("/v3/authentication", 200, "Guest use is closed.");
        click(a, R.id.not_now_relativelayout_not_now);
        assertEquals("Guest use is closed.", dialogText());
        // The second attempt gets past authentication and is refused at the login step instead.
        backend.refuse("/v3/authentication", 0, null);
        backend.refuse("/v3/login", 200, "Guest sign-in refused.");
        click(a, R.id.not_now_relativelayout_not_now);
        assertEquals("Guest sign-in refused.", dialogText());
        // Every dialog shown, the loading dialog included, is closed after the refusals.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
        assertFalse(settings.isAuthenticated());
        assertFalse(a.isFinishing());
    }
}

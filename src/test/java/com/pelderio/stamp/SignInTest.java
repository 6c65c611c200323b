/*
 * Runs LoginActivity and the screens it leads to against the fixture's server, entering text and
 * tapping views through the fixture's helpers. The results come from three places: the intent next
 * waits for, the dialog text dialogText waits for, and direct server calls made with post. Tests
 * that need an existing account call register, which also stores tokens, and then
 * settings.resetState() before the form is used.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Transaction;
import app.sync2.TransactionStore;

/** LoginActivity: email and Facebook sign-in, its links, and the forgot-password and guest screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SignInFixture {

    @Test
    public void emailSignInStoresTokensUploadsLocalStampsAndOpensPhoneCheck() throws Exception {
        // The login post sends gender and age, which come back later as extras on the
        // VerifyActivity intent.
        register("ann@example.com");
        post("login", "username", "ann@example.com", "password", "pw1", "gender", "F", "age", "30", "telephone", "",
                "type", "STAMP", "fb_id", "", "is_sign_in", "1");
        // The static data provides campaign 1 and stamper SER1, which the local stamp below refers
        // to.
        syncStatic();
        settings.resetState();
        Transaction t = new Transaction(); // a stamp collected before signing in (customer 0)
        // The chained assignment sets all four fields to 1.
        t.cardId = t.businessId = t.campaignId = t.point = 1;
        t.money = 1; // spent 1 under the campaign's 1-a-point money rule
        t.stampSerial = "SER1";
        t.seqNo = "seq-1";
        t.createdDate = System.currentTimeMillis() / 1000;
        TransactionStore transactions = new TransactionStore(app);
        transactions.insertTransaction(t);

        Intent next = next(login("ann@example.com", "pw1"));
        assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("F", next.getStringExtra("cus_gender"));
        assertEquals(30, next.getIntExtra("cus_age", 0));
        assertFalse(settings.getToken().isEmpty());
        // The local stamp is gone after sign-in, and the server's point count below shows it
        // arrived there.
        assertTrue(transactions.getAllTransactions().isEmpty());
        JSONObject again = post("authentication", "username", "ann@example.com", "password", "pw1", "type", "STAMP", "is_sign_in", "1");
        assertEquals(1, again.getJSONObject("data").getJSONObject("customer").getInt("cus_points"));
    }

    @Test
    public void refusedSignInsShowWhy() throws Exception {
        register("bob@example.com");
        settings.resetState();
        login("bob@example.com", "wrong");
        // The server's refusal text is shown word for word.
        assertEquals("Invalid email or password.", dialogText());
        assertTrue(settings.getToken() == null || settings.getToken().isEmpty());
        // An empty email fails the local check before any request, with the invalid_email string.
        login("", "pw1");
        assertEquals(app.getString(R.string.invalid_email), dialogText());
    }

    @Test
    public void facebookSignInAuthenticatesWithTheProfileId() throws Exception {
        LoginManager.setProfile("fb42", "fay@example.com", "Fay");
        LoginActivity a = open(LoginActivity.class, new Intent().putExtra("is_not_now", true));
        click(a, R.id.login_relativelayout_login_facebook);
        Intent next = next(a);
        // Facebook sign-in skips phone verification's inputs and goes to WelcomeSelectionActivity
        // with the profile id and the FACEBOOK type.
        assertEquals(WelcomeSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("fb42", next.getStringExtra("facebookID"));
        assertEquals("FACEBOOK", next.getStringExtra("cus_type"));
        assertFalse(settings.getToken().isEmpty());
    }

    @Test
    public void facebookSignInFailuresShowWhy() throws Exception {
        LoginActivity a = open(LoginActivity.class, new Intent().putExtra("is_not_now", true));
        LoginManager.setProfile("fb43", "gus@example.com", "Gus");
        // No looper idle after the click, so the logout below happens before the pending profile
        // request is handled.
        a.findViewById(R.id.login_relativelayout_login_facebook).performClick();
        LoginManager.getInstance().logOut(); // the session ends before the profile request answers: no profile
        assertEquals(app.getString(R.string.error_occurred), dialogText());
        LoginManager.setProfile("", "", "Gus"); // a profile without id or email, which the server refuses
        click(a, R.id.login_relativelayout_login_facebook);
        assertEquals("Invalid email or password.", dialogText());
        assertTrue(settings.getToken() == null || settings.getToken().isEmpty());
        // The profile lives in static LoginManager state, so it is cleared for later tests.
        LoginManager.setProfile(null, null, null);
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() throws Exception {
        LoginActivity a = open(LoginActivity.class, new Intent());
        click(a, R.id.terms_and_conditions_textview);
        // next removes each intent it returns, so the second call sees only the privacy link's
        // intent.
        assertEquals(Uri.parse(app.getString(R.string.term_of_services)), next(a).getData());
        click(a, R.id.privacy_policy_textview);
        Intent i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse(app.getString(R.string.privacy_url)), i.getData());
    }

    @Test
    public void forgotPasswordMailsANewPassword() throws Exception {
        register("cat@example.com");
        settings.resetState();
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.login_textview_forgot_password);
        // The intent started by the forgot-password link is reopened as the real screen.
        ForgotPasswordActivity a = open(ForgotPasswordActivity.class, next(login));
        type(a, R.id.forgot_password_edittext_email, "nobody@example.com");
        click(a, R.id.forgot_password_relativelayout_enter);
        assertEquals("This email is not registered.", dialogText());
        // The padded address is accepted, so the spaces don't stop the lookup.
        type(a, R.id.forgot_password_edittext_email, " cat@example.com ");
        click(a, R.id.forgot_password_relativelayout_enter);
        assertEquals(app.getString(R.string.your_password_has_been_sent_to), dialogText());
        assertNotNull(backend.mail("cat@example.com"));
    }
}

/*
 * Drives the settings screens under Robolectric against a Backend10 server signed in as a given
 * customer type, and checks what each preference row shows and which activity it starts. open
 * signs in, builds NewSettingActivity and takes its SettingsFragment from the container, storing
 * both in fields that pref and clickAndNext read later. The shared steps click a row or a dialog
 * button, idle the main looper so posted work runs, and then read the next intent recorded on the
 * application. The final test uses the older SettingActivity, whose rows are framework
 * preferences, and drives its lifecycle through the controller it keeps.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import app.settings.SettingsStore;
import app.sync2.CustomerCardCache;
import app.ui.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the instance is created, before any test body runs, so tearDown can put back
     * the default Locale that a language test may change.
     */
    final Locale locale = Locale.getDefault();
    NewSettingActivity activity;
    SettingsFragment fragment;

    @After public void tearDown() throws Exception { Backend10.stop(); Locale.setDefault(locale); }

    /**
     * The type argument, such as "STAMP" or "FACEBOOK", sets the kind of customer the rows render
     * for; the signed-in customer's JSON is returned.
     */
    JSONObject open(String type) throws Exception {
        JSONObject customer = Backend10.signIn(Backend10.data(), type);
        activity = Robolectric.buildActivity(NewSettingActivity.class).setup().get();
        // Lets work posted during setup finish before the fragment is looked up in its container.
        ShadowLooper.idleMainLooper();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.new_setting_container);
        return customer;
    }

    /**
     * Preferences are found by their string-resource key, so a renamed key string only needs
     * changing in resources.
     */
    Preference pref(int key) { return fragment.findPreference(activity.getString(key)); }

    Intent clickAndNext(int key) {
        pref(key).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // click started, or null if the click started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    static void confirm() {
        // A dialog must already be showing; with none, getLatestAlertDialog gives null and this
        // throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static boolean progressShowing() {
        // Dismissed dialogs stay in the shown list, so the dialog's own isShowing state decides;
        // other dialog types are ignored.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    @Test
    public void aboutRowsOpenTheirScreensAndCountryIsStored() throws Exception {
        open("STAMP");
        // For a STAMP customer, the sign-in row's title is the customer's username rather than a
        // sign-in prompt.
        assertEquals("a@b.co", pref(R.string.pref_key_account_setting_signin).getTitle().toString());
        assertTrue(pref(R.string.pref_key_about_stamp_version).getTitle().toString().contains("1.0"));
        assertEquals(DialogContactUSActivity.class.getName(), clickAndNext(R.string.pref_key_about_stamp_contact_us).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), clickAndNext(R.string.pref_key_about_stamp_feedback).getComponent().getClassName());
        Intent privacy = clickAndNext(R.string.pref_key_about_stamp_privacy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(activity.getString(R.string.privacy_url), privacy.getDataString());
        // The terms row's data string is the term_of_services resource itself.
        assertEquals(activity.getString(R.string.term_of_services), clickAndNext(R.string.pref_key_about_stamp_terms).getDataString());

        ListPreference country = (ListPreference) pref(R.string.pref_key_general_setting_country);
        // After the value changes and the looper idles, SettingsStore returns the code and the
        // summary shows its display name.
        country.setValue("TH");
        ShadowLooper.idleMainLooper();
        assertEquals("TH", new SettingsStore(app).getCountry());
        assertEquals("Thailand", country.getSummary().toString());
    }

    @Test
    public void languageRestartsIntoTheChosenLanguage() throws Exception {
        open("STAMP");
        // This row opens the system per-app language screen, scoped to the app's own package.
        Intent system = clickAndNext(R.string.pref_key_setting_language_android13);
        assertEquals(Settings.ACTION_APP_LOCALE_SETTINGS, system.getAction());
        assertEquals("package:" + app.getPackageName(), system.getDataString());

        ((ListPreference) pref(R.string.pref_key_general_setting_language)).setValue("th_TH");
        ShadowLooper.idleMainLooper();
        assertEquals("th_TH", new SettingsStore(app).getLanguage());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookSignOutOpensLoginWithoutTheSession() throws Exception {
        open("FACEBOOK");
        // For a FACEBOOK customer, the row's summary offers sign-out.
        assertEquals(activity.getString(R.string.title_account_setting_sign_out), pref(R.string.pref_key_account_setting_signin).getSummary().toString());
        pref(R.string.pref_key_account_setting_signin).performClick();
        confirm();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("is_not_now", false));
        // Signing out leaves the token as an empty string rather than null.
        assertEquals("", new SettingsStore(app).getToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteAccountSignsOutAfterTheServerDeletesIt() throws Exception {
        open("STAMP");
        pref(R.string.pref_key_account_setting_delete_account).performClick();
        confirm();
        // The deletion goes over the network, so await keeps idling the looper until the callback
        // has finished the activity.
        Backend10.await(() -> activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(progressShowing());
    }

    @Test
    public void deleteAccountFailureClosesProgressDialog() throws Exception {
        open("STAMP");
        new SettingsStore(app).setToken("expired");  // refused with HTTP 401
        pref(R.string.pref_key_account_setting_delete_account).performClick();
        confirm();
        Backend10.await(() -> !progressShowing());
        // Proves a progress dialog was shown before the failure closed it, so the earlier wait
        // didn't pass just because no dialog ever appeared.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals("Invalid token.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()); // the server's refusal is shown
        assertFalse(activity.isFinishing());

        // The same flow with the server gone fails at the connection, not with a server reply.
        Backend10.stop();  // no server: the network error is shown
        pref(R.string.pref_key_account_setting_delete_account).performClick();
        confirm();
        Backend10.await(() -> !progressShowing());
        assertEquals(activity.getString(R.string.network_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void olderSettingScreenSignsGuestIn() throws Exception {
        JSONObject guest = Backend10.signIn(Backend10.data(), "TEMP");
        // The controller is kept so that the lifecycle can be run again later, after the customer
        // changes.
        org.robolectric.android.controller.ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity old = screen.get();
        @SuppressWarnings("deprecation")
        android.preference.Preference row = old.findPreference(old.getString(R.string.pref_key_account_setting_signin));
        assertEquals(old.getString(R.string.title_account_setting_signin), row.getTitle().toString());
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        confirm();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default is true, so only an explicit false extra passes.
        assertFalse(login.getBooleanExtra("is_not_now", true));
        // A default of 0 means a missing extra fails the comparison with the guest's id.
        assertEquals(guest.getInt("cus_id"), login.getIntExtra("customerID", 0));
        // signed in there, as customer a@b.co; Back returns here and the row offers to sign out
        new CustomerCardCache(app).insertCustomers(new JSONArray().put(guest.put("cus_type", "STAMP").put("cus_username", "a@b.co")));
        // The cache now holds a STAMP customer; cycling the lifecycle makes the screen read it
        // again, as when the user returns.
        screen.pause().stop().restart().start().resume();
        assertEquals("a@b.co", row.getTitle().toString());
        assertEquals(old.getString(R.string.title_account_setting_sign_out), row.getSummary().toString());

        @SuppressWarnings("deprecation")
        android.preference.Preference contact = old.findPreference(old.getString(R.string.pref_key_about_stamp_contact_us));
        contact.getOnPreferenceClickListener().onPreferenceClick(contact);
        assertEquals(DialogContactUSActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Runs the settings screen built from the setting preference XML. It fills the language and
 * country entries from SettingsStore, wires the About entries to web pages or other activities,
 * and sets the account entry to sign in or sign out based on the customer held by
 * CustomerCardCache. onCreate sets up the toolbar and the fixed entries once. onResume reloads the
 * customer, refreshes the account entry and registers for shared-preference changes, and onStop
 * unregisters. A language change saves the value, applies the locale and restarts at
 * WelcomeActivity with the task cleared. A country change saves the value and refreshes its
 * summary.
 */
package com.pelderio.stamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.model.Customer;

import app.settings.SettingsStore;

import com.facebook.login.LoginManager;

import app.sync2.CustomerCardCache;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingActivity.class.getSimpleName();

    /**
     * Its type chooses which account entry is shown. It is set in onCreate and reloaded in each
     * onResume, and a null value leaves the account entry as the XML defines it.
     */
    private Customer customer;
    /**
     * Created in onCreate before setupPreferences runs, because every setup and change handler
     * reads or writes through it.
     */
    private SettingsStore settingsStore;

    /**
     * Opens the privacy URL from string resources in whatever app handles ACTION_VIEW for it.
     * Returning false tells the preference framework the click was not consumed.
     */
    private boolean onPrivacyClick(Preference preference) {
        Uri uri = Uri.parse(getString(R.string.privacy_url));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(webIntent);

        return false;
    }

    /**
     * Works like onPrivacyClick, but opens the terms-of-service URL.
     */
    private boolean onTermsClick(Preference preference) {
        Uri uri = Uri.parse(getString(R.string.term_of_services));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(webIntent);

        return false;
    }

    /**
     * Reads customer.type, so customer must be non-null here. Only the sign-out entry that
     * updateAccountPreference attaches for a loaded customer leads to this method.
     */
    private void signOut() {
        if(customer.type.equalsIgnoreCase("FACEBOOK")) {
            // log out of the Facebook session as well
            LoginManager.getInstance().logOut();
        }

        // Stored state is cleared before LoginActivity starts, so the login screen does not see
        // the old session's settings.
        settingsStore.resetState();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("is_not_now", true);
        // The three flags drop every activity in the task, so pressing back from the login screen
        // cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Clearing the task recreates every screen under the newly applied locale. Calling
     * overridePendingTransition(0, 0) right after finish removes the exit animation.
     */
    private void restartToWelcome() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
        overridePendingTransition(0, 0);
    }

    @SuppressWarnings("deprecation")
    private void updateAccountPreference() {
        try {
            // The entry is found by its key string. If it is missing, the first setTitle throws
            // and the catch leaves the screen unchanged.
            Preference signInOutPreference = getPreferenceScreen().findPreference(getString(R.string.pref_key_account_setting_signin));

            if (null != customer) {
                // The type is matched without regard to case, so "facebook" and "FACEBOOK" take
                // the same branch.
                if (customer.type.equalsIgnoreCase("FACEBOOK")) {
                    // An empty username falls back to the generic account title. For example, type
                    // "FACEBOOK" with username "" shows that title with the sign-out summary.
                    if (customer.username.equals(""))
                        signInOutPreference.setTitle(getString(R.string.facebook_account));
                    else
                        signInOutPreference.setTitle(customer.username);

                    signInOutPreference.setSummary(getString(R.string.title_account_setting_sign_out));
                    signInOutPreference.setOnPreferenceClickListener(this::onFacebookSignOutClick);
                } else if(customer.type.equalsIgnoreCase("STAMP")) {
                    signInOutPreference.setTitle(customer.username);
                    signInOutPreference.setSummary(getString(R.string.title_account_setting_sign_out));
                    signInOutPreference.setOnPreferenceClickListener(this::onStampSignOutClick);
                } else {
                    signInOutPreference.setTitle(getString(R.string.title_account_setting_signin));
                    signInOutPreference.setSummary(getString(R.string.pref_signin_summary));
                    signInOutPreference.setOnPreferenceClickListener(this::onSignInClick);
                }
            }
        } catch(Exception ignored) {
        }
    }

    @SuppressWarnings("deprecation")
    private void setupContactUs() {
        try {
            Preference contactUsPreference = getPreferenceScreen().findPreference(getString(R.string.pref_key_about_stamp_contact_us));
            contactUsPreference.setOnPreferenceClickListener(this::onContactClick);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void setupCountry() {
        // Unlike the About entries, this lookup is not inside a try, so a missing country entry
        // throws out of onCreate. It is also called after each country change so that the summary
        // follows the stored value.
        ListPreference countryPreference = (ListPreference) findPreference(getString(R.string.pref_key_general_setting_country));
        // The list is selected by the stored code, and the summary shows the readable name
        // SettingsStore gives for it.
        countryPreference.setValue(settingsStore.getCountry());
        countryPreference.setSummary(settingsStore.getCountryName(this));
    }

    @SuppressWarnings("deprecation")
    private void setupFeedback() {
        try {
            Preference feedbackPreference = getPreferenceScreen().findPreference(getString(R.string.pref_key_about_stamp_feedback));
            feedbackPreference.setOnPreferenceClickListener(this::onFeedbackClick);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void setupLanguage() {
        // Works like setupCountry, but for the language list; the value is the stored language
        // code and the summary is its display name.
        ListPreference languagePreference = (ListPreference) findPreference(getString(R.string.pref_key_general_setting_language));
        languagePreference.setValue(settingsStore.getLanguage());
        languagePreference.setSummary(settingsStore.getLanguageName(this));
    }

    @SuppressWarnings("deprecation")
    private void setupPrivacy() {
        try {
            Preference privacyPreference = getPreferenceScreen().findPreference(getString(R.string.pref_key_about_stamp_privacy));
            privacyPreference.setOnPreferenceClickListener(this::onPrivacyClick);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void setupTerms() {
        try {
            Preference termsPreference = getPreferenceScreen().findPreference(getString(R.string.pref_key_about_stamp_terms));
            termsPreference.setOnPreferenceClickListener(this::onTermsClick);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void setupVersion() {
        try {
            Preference versionPreference = getPreferenceScreen().findPreference(getString(R.string.pref_key_about_stamp_version));
            // The title takes the installed versionName from PackageManager. getPackageInfo can
            // throw NameNotFoundException, and the catch below handles it.
            versionPreference.setTitle(getString(R.string.pref_version_info_title, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            versionPreference.setSummary(getString(R.string.pref_version_info_summary, "29/9/2022 18:00:00"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming calls onSignOutConfirmed and then signOut. Cancel only closes the dialog.
     */
    private void showSignOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sign_out));
        builder.setMessage(getString(R.string.sign_out_dialog_message));
        builder.setPositiveButton(getString(R.string.sign_out), this::onSignOutConfirmed);
        builder.setNegativeButton(getResources().getString(R.string.cancel), SettingActivity::onSignOutCancelled);
        builder.create().show();
    }

    /**
     * Confirming starts LoginActivity through onSignInConfirmed. Cancel only closes the dialog.
     */
    private void showSignInDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sign_in));
        builder.setMessage(getString(R.string.save_your_stamp));
        builder.setPositiveButton(getString(R.string.sign_in), this::onSignInConfirmed);
        builder.setNegativeButton(getResources().getString(R.string.cancel), SettingActivity::onSignInCancelled);
        builder.create().show();
    }

    /**
     * Returns the resource id that a theme attribute points to in the activity's theme. An
     * attribute of 0 returns 0, and an unresolved attribute leaves TypedValue.resourceId at its
     * default of 0.
     */
    private static int resolveThemeAttribute(Activity activity, int attrCode) {
        if (attrCode == 0) {
            return 0;
        }
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(attrCode, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * Language and country come first and are not inside a try, so they need their entries and
     * settingsStore to be present.
     */
    private void setupPreferences() {
        setupLanguage();
        setupCountry();
        setupVersion();
        setupFeedback();
        setupContactUs();
        setupTerms();
        setupPrivacy();
    }


    /**
     * The dialog is dismissed before signOut finishes this activity.
     */
    private void onSignOutConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        signOut();
    }

    private static void onSignOutCancelled(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }

    /**
     * Unlike signOut, this neither clears the task nor finishes this screen. Back from login
     * returns here, and onResume then reloads the customer.
     */
    private void onSignInConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        settingsStore.resetState();

        CustomerCardCache customerCardCache = new CustomerCardCache(this);
        // The customer is read after resetState, and its id is passed to LoginActivity as
        // customerID.
        Customer cachedCustomer = customerCardCache.getCustomer();

        Intent intent= new Intent(this, LoginActivity.class);
        // is_not_now is false here, while signOut sends true.
        intent.putExtra("is_not_now", false);
        intent.putExtra("customerID", cachedCustomer.id);
        startActivity(intent);
    }

    private static void onSignInCancelled(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }

    private void onNavigateBack(View v) {
        finish();
    }

    /**
     * Both sign-out paths show the same dialog. The Facebook session logout is decided later in
     * signOut by the customer type.
     */
    private boolean onFacebookSignOutClick(Preference preference) {
        showSignOutDialog();
        return false;
    }

    private boolean onStampSignOutClick(Preference preference) {
        showSignOutDialog();
        return false;
    }

    private boolean onSignInClick(Preference preference) {
        showSignInDialog();
        return false;
    }

    private boolean onContactClick(Preference preference) {
        Intent contactIntent = new Intent(this, DialogContactUSActivity.class);
        startActivity(contactIntent);
        return false;
    }

    private boolean onFeedbackClick(Preference preference) {
        Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
        startActivity(feedbackIntent);
        return false;
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // The preferences must be loaded before any setup method looks up entries by key.
        addPreferencesFromResource(R.xml.setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setClickable(true);
        // The back arrow comes from the theme's homeAsUpIndicator attribute, and tapping it calls
        // onNavigateBack, which finishes the screen.
        toolbar.setNavigationIcon(resolveThemeAttribute(this, R.attr.homeAsUpIndicator));
        toolbar.setTitle(R.string.settings);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        // Both the store and the customer are set before setupPreferences, which depends on the
        // store.
        settingsStore = new SettingsStore(this);

        CustomerCardCache customerCardCache = new CustomerCardCache(this);
        customer = customerCardCache.getCustomer();

        setupPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration here pairs with unregistration in onStop, so changes are handled only while
        // the screen is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The cached customer is read again, as signing in from here changes it.
        customer = new CustomerCardCache(this).getCustomer();
        updateAccountPreference();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is compared against the string resources below. Keys for other entries fall
        // through with no action.
        Preference updatePreference = findPreference(key);
        if (key.equals(getString(R.string.pref_key_general_setting_language))) {
            String languageSetting = ((ListPreference) updatePreference).getValue();

            settingsStore.setLanguage(languageSetting);
            // The locale is applied before restartToWelcome, so the restarted activities pick up
            // the new language.
            settingsStore.applyLocale(this, languageSetting);

            restartToWelcome();
        } else if (key.equals(getString(R.string.pref_key_general_setting_country))) {
            // String.valueOf turns a null list value into the text "null", which is then stored as
            // the country.
            String countrySetting = String.valueOf(((ListPreference) updatePreference).getValue());

            settingsStore.setCountry(countrySetting);
            // Re-reads the stored country so the summary shows the name for the new code.
            setupCountry();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}

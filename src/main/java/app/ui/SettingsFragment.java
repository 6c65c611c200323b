/*
 * Builds the settings screen from an XML preference resource and wires its rows: language,
 * country, the account row, and links for feedback, contact, terms, privacy and version. onCreate
 * creates the helpers, reads the cached customer and binds the fixed rows. onResume starts
 * listening for preference writes and rebuilds the account row. A language change saves and
 * applies the locale, then restarts the app at the welcome screen; a country change saves the
 * value and refreshes its summary. The account row opens confirmation dialogs for sign-in,
 * sign-out or a delete-account request, and that request's reply is handled on the UI thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.model.Customer;
import app.settings.ApiClient;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;
import app.settings.SettingsStore;
import app.sync2.CustomerCardCache;

import com.pelderio.stamp.DialogContactUSActivity;
import com.pelderio.stamp.FeedbackActivity;
import com.pelderio.stamp.LoginActivity;
import com.pelderio.stamp.R;
import com.pelderio.stamp.WelcomeActivity;
import com.facebook.login.LoginManager;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Settings screen. It listens for shared-preference changes only between onResume and onPause, because
 * the listener is registered in onResume and removed in onPause.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Helper for the stored language, country and session state. It is created in onCreate and
     * used by the handlers below.
     */
    private SettingsStore prefs;
    private ApiClient api;
    /**
     * Read once in onCreate. The account row, sign-out and delete all use this same snapshot, so a
     * customer change after onCreate is not seen until the fragment is recreated.
     */
    private Customer account;
    /**
     * A single progress dialog is built up front, then shown and dismissed around the delete
     * request.
     */
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new SettingsStore(getActivity());
        api = new ApiClient(getActivity());
        account = new CustomerCardCache(getActivity()).getCustomer();
        progressDialog = DialogFactory.createProgressDialog(getActivity());
        // This must follow super.onCreate, because the preference fragment inflates the XML
        // through onCreatePreferences during that call. Before it, findPreference returns null and
        // the requireNonNull lookups would throw.
        initPreferences();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.setting, rootKey);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This removal is paired with the registration in onResume. requireNonNull throws if the preferences are
        // null instead of skipping the call.
        Objects.requireNonNull(getPreferenceManager().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Objects.requireNonNull(getPreferenceManager().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
        updateAccountPreference();
    }

    private void initPreferences() {
        // These run from onCreate, before onResume registers the listener, so the setValue calls
        // inside them write preferences without reaching onSharedPreferenceChanged.
        setupLanguagePreference();
        updateCountryPreference();
        bindVersion();
        bindFeedback();
        bindContactUs();
        bindTerms();
        bindPrivacy();
    }

    private void setupLanguagePreference() {
        // Below API 33 the choice is stored by the list preference, and onSharedPreferenceChanged
        // saves and applies it. Only the preference of the branch taken is made visible here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Use the Android 13 style for the language preference, which just launches the
            // Android 13 style language settings page for this application.
            Preference languageSettingsPreference = Objects.requireNonNull(findPreference(getString(R.string.pref_key_setting_language_android13)));
            languageSettingsPreference.setVisible(true);
            languageSettingsPreference.setSummary(prefs.getLanguageName(requireContext()));
            languageSettingsPreference.setOnPreferenceClickListener(this::onLanguageSettingsClicked);
        } else {
            // Use our own list preference if we're on a version of Android before Android 13
            ListPreference languageListPreference = (ListPreference) Objects.requireNonNull(findPreference(getString(R.string.pref_key_general_setting_language)));
            languageListPreference.setVisible(true);
            // The stored language is pushed into the list so its checked entry matches prefs. The
            // summary uses the language name from prefs.
            languageListPreference.setValue(prefs.getLanguage());
            languageListPreference.setSummary(prefs.getLanguageName(requireContext()));
        }
    }

    /**
     * Also called after each country change, so the list value and the summary are re-read from
     * prefs after every save.
     */
    private void updateCountryPreference() {
        ListPreference countryPreference = (ListPreference) Objects.requireNonNull(findPreference(getString(R.string.pref_key_general_setting_country)));
        countryPreference.setValue(prefs.getCountry());
        countryPreference.setSummary(prefs.getCountryName(requireContext()));
    }

    private void updateAccountPreference() {
        try {
            // findPreference can return null, so when the row or the account is missing the whole
            // update is skipped without throwing.
            Preference signInPreference = findPreference(getString(R.string.pref_key_account_setting_signin));
            if (account != null && signInPreference != null) {
                // The customer type decides the row's behaviour. FACEBOOK and STAMP, compared ignoring
                // case, offer sign-out, and any other value offers sign-in. A null type or
                // username throws, the catch below swallows it, and the row keeps its layout defaults.
                if (account.type.equalsIgnoreCase("FACEBOOK")) {
                    // An empty username falls back to a generic account title string.
                    if (account.username.equals("")) signInPreference.setTitle(getString(R.string.facebook_account)); else signInPreference.setTitle(account.username);
                    signInPreference.setSummary(getString(R.string.title_account_setting_sign_out));
                    signInPreference.setOnPreferenceClickListener(this::onFacebookSignOutClicked);
                } else if (account.type.equalsIgnoreCase("STAMP")) {
                    signInPreference.setTitle(account.username);
                    signInPreference.setSummary(getString(R.string.title_account_setting_sign_out));
                    signInPreference.setOnPreferenceClickListener(this::onStampSignOutClicked);
                } else {
                    signInPreference.setTitle(getString(R.string.title_account_setting_signin));
                    signInPreference.setSummary(getString(R.string.pref_signin_summary));
                    signInPreference.setOnPreferenceClickListener(this::onSignInClicked);
                }

                // The delete handler is attached whenever an account exists, whatever its type.
                Preference deleteAccountPreference = findPreference(getString(R.string.pref_key_account_setting_delete_account));
                if (deleteAccountPreference != null) deleteAccountPreference.setOnPreferenceClickListener(this::onDeleteAccountClicked);
            }

        } catch (Exception e) {
            // Errors are ignored here
        }
    }

    /**
     * Returning false tells the preference the click was not handled, so its own default click
     * handling still runs. The same holds for every click handler below.
     */
    private boolean onFacebookSignOutClicked(Preference preference) {
        showSignOutDialog();
        return false;
    }

    private boolean onStampSignOutClicked(Preference preference) {
        showSignOutDialog();
        return false;
    }

    private boolean onSignInClicked(Preference preference) {
        showSignInDialog();
        return false;
    }

    private boolean onDeleteAccountClicked(Preference preference) {
        showDeleteAccountDialog();
        return false;
    }

    private void bindContactUs() {
        try {
            // requireNonNull turns a missing row into an exception, which the catch prints; the
            // row is then left without a click handler. The other bind methods follow the same
            // pattern.
            Preference preference = Objects.requireNonNull(findPreference(getString(R.string.pref_key_about_stamp_contact_us)));
            preference.setOnPreferenceClickListener(this::onContactUsClicked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindFeedback() {
        try {
            Preference preference = Objects.requireNonNull(findPreference(getString(R.string.pref_key_about_stamp_feedback)));
            preference.setOnPreferenceClickListener(this::onFeedbackClicked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean onContactUsClicked(Preference preference) {
        startActivity(new Intent(getActivity(), DialogContactUSActivity.class));
        return false;
    }

    private boolean onFeedbackClicked(Preference preference) {
        startActivity(new Intent(getActivity(), FeedbackActivity.class));
        return false;
    }

    private boolean onLanguageSettingsClicked(Preference preference) {
        // The package URI tells the system locale screen which app's language to show.
        Intent intent = new Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.parse("package:com.pelderio.stamp"));
        startActivity(intent);
        return false;
    }

    private void bindPrivacy() {
        try {
            Preference preference = Objects.requireNonNull(findPreference(getString(R.string.pref_key_about_stamp_privacy)));
            preference.setOnPreferenceClickListener(this::onPrivacyClicked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean onPrivacyClicked(Preference preference) {
        // The URL comes from a string resource and opens in whichever app handles ACTION_VIEW for
        // it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url))));
        return false;
    }

    private void bindTerms() {
        try {
            Preference preference = Objects.requireNonNull(findPreference(getString(R.string.pref_key_about_stamp_terms)));
            preference.setOnPreferenceClickListener(this::onTermsClicked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean onTermsClicked(Preference preference) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.term_of_services))));
        return false;
    }

    private void bindVersion() {
        try {
            Preference versionPref = findPreference(getString(R.string.pref_key_about_stamp_version));
            // getPackageInfo throws if the package cannot be found. The catch prints the error and
            // the row keeps its XML text.
            String versionName = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
            if (versionPref != null) {
                versionPref.setTitle(getString(R.string.pref_version_info_title, versionName));
                versionPref.setSummary(getString(R.string.pref_version_info_summary, "28/10/2022 17:00:00"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Called for writes to any key while the screen is resumed, but only the language and
        // country keys are acted on. findPreference maps the key back to its row so the new value
        // can be read from the widget.
        Preference pref = findPreference(key);

        if (key.equals(getString(R.string.pref_key_general_setting_language))) {
            String language = ((ListPreference) Objects.requireNonNull(pref)).getValue();
            prefs.setLanguage(language);
            // The locale is applied before the restart, so the relaunched welcome screen starts in
            // the new language.
            prefs.applyLocale(getContext(), language);
            restartToWelcome();

        } else if (key.equals(getString(R.string.pref_key_general_setting_country))) {
            // String.valueOf turns a null value into the text "null" rather than throwing.
            String country = String.valueOf(((ListPreference) Objects.requireNonNull(pref)).getValue());
            prefs.setCountry(country);
            updateCountryPreference();
        }
    }

    private void showSignOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.sign_out));
        builder.setMessage(getString(R.string.sign_out_dialog_message));

        builder.setPositiveButton(getString(R.string.sign_out),
                (dialog, id) -> onSignOutConfirmed(dialog, id));

        builder.setNegativeButton(getResources().getString(R.string.cancel),
                (dialog, id) -> onSignOutCancelled(dialog, id));

        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns null until the dialog has been shown, so the red tint on the confirm
        // button is applied after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.red));
    }

    private void showSignInDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.sign_in));
        builder.setMessage(getString(R.string.save_your_stamp));

        builder.setPositiveButton(getString(R.string.sign_in),
                (dialog, id) -> onSignInConfirmed(dialog, id));

        builder.setNegativeButton(getResources().getString(R.string.cancel),
                (dialog, id) -> onSignInCancelled(dialog, id));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showDeleteAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.delete_account_dialog_title));
        builder.setMessage(getString(R.string.delete_account_dialog_message));

        builder.setPositiveButton(getString(R.string.delete_account_dialog_positive_button),
                (dialog, id) -> onDeleteConfirmed(dialog, id));

        builder.setNegativeButton(getResources().getString(R.string.cancel),
                (dialog, id) -> onDeleteCancelled(dialog, id));

        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.red));
    }

    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        // The dialog closes before the request starts. The progress dialog is shown inside
        // deleteAccount.
        dialog.dismiss();
        deleteAccount();
    }

    private static void onDeleteCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onSignOutConfirmed(DialogInterface dialog, int id) {
        dialog.dismiss();
        logoutAndOpenLogin();
    }

    private static void onSignOutCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void onSignInCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onSignInConfirmed(DialogInterface dialog, int id) {
        dialog.dismiss();
        // Session state is cleared before the login screen opens. The customer id is read fresh
        // from the cache, not from the account snapshot, and is sent with is_not_now false. This
        // fragment's activity is not finished, so it stays on the back stack.
        prefs.resetState();
        CustomerCardCache customerCardCache = new CustomerCardCache(getContext());
        Customer customer = customerCardCache.getCustomer();
        Intent loginIntent = new Intent(getContext(), LoginActivity.class);
        loginIntent.putExtra("is_not_now", false);
        loginIntent.putExtra("customerID", customer.id);
        startActivity(loginIntent);
    }

    private void logoutAndOpenLogin() {
        // Only a FACEBOOK account also logs out of the Facebook login SDK; every type then has its
        // session state cleared.
        if (account.type.equalsIgnoreCase("FACEBOOK")) {
            LoginManager.getInstance().logOut();
        }
        prefs.resetState();
        Intent loginIntent = new Intent(getContext(), LoginActivity.class);
        loginIntent.putExtra("is_not_now", true);
        // NEW_TASK with CLEAR_TASK empties the current task so the login screen becomes its only
        // activity, and finish() ends this activity as well. Back therefore cannot return to the
        // signed-in screens.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        requireActivity().finish();
    }

    private void restartToWelcome() {
        Intent welcomeIntent = new Intent(getContext(), WelcomeActivity.class);
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(welcomeIntent);
        requireActivity().finish();
        // Zero enter and exit animations remove the transition when the app restarts in the new
        // language.
        requireActivity().overridePendingTransition(0, 0);
    }

    private void deleteAccount() {
        // The progress dialog stays up until one of the callback paths below dismisses it. Every
        // path does, whether the request succeeds or fails.
        progressDialog.show();
        Callback deleteAccountCallback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // OkHttp runs its callbacks on a background thread, so dialogs and navigation are
                // moved to the UI thread.
                requireActivity().runOnUiThread(() -> handleFailure(e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read here, on the background thread, because string() does blocking
                // I/O and a body can be read only once. The text is passed along instead.
                String json = response.body().string();
                requireActivity().runOnUiThread(() -> handleResponse(response, json));
            }

            private void handleFailure(IOException e) {
                progressDialog.dismiss();
                ErrorHandler.handleNetworkError(getActivity(), e);
            }

            private void handleResponse(Response response, String json) {
                if (response.isSuccessful()) {
                    try {
                        progressDialog.dismiss();
                        JSONObject object = new JSONObject(json);
                        // Only a response_code of 0 counts as deleted and signs the user out. Any
                        // other code, a missing field or JSON that does not parse shows the same
                        // error dialog.
                        int responseCode = object.getInt("response_code");
                        if (responseCode == 0) logoutAndOpenLogin();
                        else DialogFactory.createErrorDialog(getActivity(), getString(R.string.info_upload_device_data_failed)).show();
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        DialogFactory.createErrorDialog(getActivity(), getString(R.string.info_upload_device_data_failed)).show();
                    }
                } else {
                    progressDialog.dismiss();
                    // Replies outside the 2xx range hand the response and its raw body to the
                    // shared error handler.
                    ErrorHandler.handleErrorResponse(getActivity(), response, json);
                }
            }
        };

        // The customer id is sent as a string to the delete_account endpoint, and the result
        // arrives in the callback above.
        api.postWithId("delete_account", String.valueOf(account.id), deleteAccountCallback);
    }
}

/*
 * Shows a card's membership sign-in page in a WebView by posting the card id and the user's token,
 * then watches navigation for a URL starting with the membership prefix that carries URL-encoded
 * JSON. A "success" status marks login and starts a dynamic data download, whose completion ends
 * the activity with result code 11 and a login_success extra. Back press or the title bar back
 * button ends with the same code and false.
 */
package com.pelderio.stamp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.sync2.CardRepository;
import app.model.CardInfo;
import app.settings.DialogFactory;
import app.settings.SettingsStore;
import app.sync.DataSyncManager;
import app.ui.SplashActivity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MemberShipLoginActivity extends SplashActivity implements View.OnClickListener {
    private static String logTag = MemberShipLoginActivity.class.getSimpleName();
    private WebView webView;
    private RelativeLayout webContainer;
    private LinearLayout backButton;
    private TextView titleView;
    private SettingsStore userPrefs;
    private int cardId;
    private CardRepository cardRepository;
    private DataSyncManager syncManager;
    /**
     * The JSON result follows this prefix; everything up to and including '#' is removed before
     * parsing.
     */
    private final String membershipUrlPrefix = "stamp://membership/#";
    private boolean loginSuccess = false;

    /**
     * Valid web URLs are loaded in the same WebView, prefixed URLs are parsed as a result, and any
     * other URL is shown in an error dialog.
     */
    private class MembershipWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url){
            if (URLUtil.isValidUrl(url)) {
                view.loadUrl(url);
            } else if (url.startsWith(membershipUrlPrefix)) {
                try {
                    // The whole URL is decoded before the prefix is removed: the prefix followed
                    // by %7B%22status%22%3A%22success%22%7D becomes {"status":"success"}.
                    String membershipJSON = URLDecoder.decode(url, "UTF-8").replace(membershipUrlPrefix, "");
                    // A body without "status" is shown as error text as it is; a body naming
                    // status that is not valid JSON throws and shows the generic error.
                    if(membershipJSON.contains("status")) {
                        JSONObject json = new JSONObject(membershipJSON);
                        String status = json.getString("status");
                        if (status.equalsIgnoreCase("success")) {
                            loginSuccess = true;
                            webContainer.setVisibility(View.VISIBLE);
                            // Load the dynamic data for stamps
                            syncManager.downloadDynamicData(true);
                        } else {
                            DialogFactory.createErrorDialog(MemberShipLoginActivity.this, status).show();
                        }
                    } else {
                        DialogFactory.createErrorDialog(MemberShipLoginActivity.this, membershipJSON).show();
                    }
                } catch (Exception ex) {
                    DialogFactory.createErrorDialog(MemberShipLoginActivity.this, getString(R.string.error_occurred)).show();
                }
            } else {
                DialogFactory.createErrorDialog(MemberShipLoginActivity.this, url).show();
            }
            // Every URL was loaded or handled above, so the WebView must not load it again.
            return true;
        }
    }

    /**
     * Needs cardRepository, userPrefs and the views set first, as onCreate does.
     */
    private void loadMembershipPage(){
        CardInfo card = cardRepository.getCard(cardId);
        titleView.setText(card.name);

        // The form body carries the card id and token, sent as UTF-8 bytes to postUrl.
        String postParameters = "crd_id=" + cardId + "&" +
                "token=" + userPrefs.getToken();
        byte[] encodedParameters = postParameters.getBytes(StandardCharsets.UTF_8);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new MembershipWebViewClient());

        // This is the url to load the membership page
        String baseUrl = System.getProperty("stamp.membership.url", "https://connector.loyaltycards.example/generate_card");
        // The system property "stamp.membership.url", when set, replaces the default base URL.
        webView.postUrl(baseUrl, encodedParameters);
    }

    /**
     * Code 11 is the one MainActivity.onActivityResult checks.
     */
    private void finishWithResult(boolean isLoggedIn){
        Intent intent = new Intent();
        intent.putExtra("login_success", isLoggedIn);
        this.setResult(11, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.i("Member Login", "back pressed");
        finishWithResult(false);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            Log.i("Member Login", "click back pressed");
            finishWithResult(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_membership_webview);
        // Initialize the views
        webView = findViewById(R.id.membership_webview);
        webContainer = findViewById(R.id.membership_relativelayout_view);
        backButton = findViewById(R.id.title_bar_back);
        titleView = findViewById(R.id.title_bar_normal_textview_title);
        backButton.setOnClickListener(this);

        this.cardRepository = new CardRepository(this);
        userPrefs = new SettingsStore(this);
        syncManager = new DataSyncManager(this);
        // The listener is set before the page loads, so a success's download reports to
        // syncListener.
        syncManager.setDynamicListener(syncListener);

        Intent intent = getIntent();
        // A missing extra gives card id 0.
        cardId = intent.getIntExtra("cardID", 0);

        loadMembershipPage();
    }

    private DataSyncManager.SyncListener syncListener = new DataSyncManager.SyncListener() {

        @Override
        public void onComplete() {
            // loginSuccess is true only after a "success" status was seen.
            finishWithResult(loginSuccess);
        }

        @Override
        public void onUpdateRequired(final int updateCondition) {

        }

        @Override
        public void onInvalidCustomer() {

        }
    };
}

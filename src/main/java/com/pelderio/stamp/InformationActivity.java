/*
 * Shows an HTML information page in a WebView above the customer's id, and lets the user upload
 * device data for a business. onCreate binds the views and builds the card cache, settings store
 * and API client before calling loadInformationPage, because that method uses all three.
 * loadInformationPage reads the "detail", "bus_id" and "cmp_id" extras, picks which customer id to
 * display and builds the page URL. It also fills the customer and busId fields that
 * uploadDeviceData sends later. Valid links tapped inside the page open in another app rather than
 * in the WebView.
 */
package com.pelderio.stamp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import app.model.Customer;

import java.io.IOException;

import app.settings.ApiClient;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;
import app.settings.SettingsStore;

import org.json.JSONObject;

import app.ui.SplashActivity;

import app.sync2.CampaignRepository;
import app.sync2.CustomerCardCache;

public class InformationActivity extends SplashActivity implements View.OnClickListener {

    private LinearLayout closeLayout;
    private LinearLayout uploadLayout;
    private WebView webView;
    private TextView customerIdView;
    private CustomerCardCache customerCardCache;
    private SettingsStore settingsStore;
    private ApiClient apiClient;
    private Dialog progressDialog;
    private Customer customer;
    private String busId = "";

    private void loadInformationPage() {
        Intent intent = getIntent();
        String detail = intent.getStringExtra("detail");
        // Int extras become strings, and a missing extra gives "0"; busId is kept as a field for
        // the upload request.
        busId = intent.getIntExtra("bus_id", 0) + "";
        String cmpId = intent.getIntExtra("cmp_id", 0) + "";
        // detail must hold "=" with a folder name before it and a page name after it, because both
        // parts go into the URL; "promo=index.html" splits into "promo" and "index.html".
        String[] detailParts = detail.split("=");
        customer = customerCardCache.getCustomer();

        // Temporary customers show "-" instead of an id.
        if (customer.type.equalsIgnoreCase("TEMP")){
            customerIdView.setText(String.format("%s %s", getString(R.string.customer_id), "-"));
        }else {
            // With a campaign id, the card linked to that campaign is looked up. If the cache
            // holds a customer card for it, that card's id is shown; with no campaign, a card id
            // of -1 or no cached card, the base customer id is shown.
            if (!cmpId.equals("0")) {
                CampaignRepository campaignRepository = new CampaignRepository(InformationActivity.this);
                int cardId = campaignRepository.getCampaign(Integer.parseInt(cmpId)).cardId;
                if (cardId != -1) {
                    Customer customerCard = customerCardCache.getCustomerCardByCardId(cardId, true);
                    if (customerCard != null) {
                        customerIdView.setText(String.format("%s %s", getString(R.string.customer_id), customerCard.id));
                    } else {
                        customerIdView.setText(String.format("%s %s", getString(R.string.customer_id), customer.id));
                    }
                } else {
                    customerIdView.setText(String.format("%s %s", getString(R.string.customer_id), customer.id));
                }
            } else {
                customerIdView.setText(String.format("%s %s", getString(R.string.customer_id), customer.id));
            }
        }

        // Example: with detail "promo=index.html" and language "th_TH" the URL is the HTML path
        // followed by "promo/th/index.html".
        String pageUrl = settingsStore.getHtmlPath() + detailParts[0] + "/" + getLocaleCode() + "/" + detailParts[1];
        // Set before loadUrl so link handling applies from the first navigation inside the page.
        webView.setWebViewClient(new InformationWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        webView.loadUrl(pageUrl);
    }

    /**
     * Maps the stored language setting to the code used in the page path; any unlisted value falls
     * back to "en", the same as "en_US".
     */
    private String getLocaleCode() {
        if (settingsStore.getLanguage().equals("th_TH")) {
            return "th";
        } else if (settingsStore.getLanguage().equals("en_US")) {
            return "en";
        } else if (settingsStore.getLanguage().equals("zh_rHK")) {
            return "tc";
        } else if (settingsStore.getLanguage().equals("ja_JP")) {
            return "jp";
        }
        return "en";
    }

    private void uploadDeviceData() {
        // The progress dialog is created on first use and reused on later taps.
        if (progressDialog == null) {
            progressDialog = DialogFactory.createProgressDialog(this);
        }
        progressDialog.show();

        Callback dataUploadCb = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    ErrorHandler.handleNetworkError(InformationActivity.this, e);
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                final String responseBody = response.body().string();
                runOnUiThread(() -> {
                    if (response.isSuccessful()) {
                        try {
                            JSONObject responseJSON = new JSONObject(responseBody);
                            int responseCode = responseJSON.getInt("response_code");

                            // Only code 0 shows a success dialog; any other code ends with the
                            // progress dialog closed and no message.
                            if (responseCode == 0) {
                                DialogFactory.createConfirmDialog(InformationActivity.this,
                                        getString(R.string.info_upload_device_data_success),
                                        (dialog, which) -> dialog.dismiss()).show();
                            }
                        } catch (Exception e) {
                            // Reached when the body is not JSON or has no "response_code".
                            DialogFactory.createErrorDialog(InformationActivity.this,
                                    getString(R.string.info_upload_device_data_failed)).show();
                        }
                    } else {
                        ErrorHandler.handleErrorResponse(InformationActivity.this, response, responseBody);
                    }
                });
            }
        };


        // Sends the base customer's id from loadInformationPage, even when a campaign card's id
        // was displayed, together with the business id from the intent.
        apiClient.postCustomerBusiness("upload_device_data", customer.id + "", busId, dataUploadCb);
    }

    @Override
    public void onClick(View v) {
        if (v == closeLayout) {
            finish();
        } else if (v == uploadLayout) {
            uploadDeviceData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        closeLayout = (LinearLayout) findViewById(R.id.info_linearlayout_close);
        uploadLayout = (LinearLayout) findViewById(R.id.info_linearlayout_upload_device_data);
        webView = (WebView) findViewById(R.id.info_webview_information);
        customerIdView = (TextView) findViewById(R.id.info_textview_customer_id);

        closeLayout.setOnClickListener(this);
        uploadLayout.setOnClickListener(this);

        customerCardCache = new CustomerCardCache(this);
        settingsStore = new SettingsStore(this);
        apiClient = new ApiClient(this);

        loadInformationPage();
    }

    private class InformationWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A valid URL is handed to another app through ACTION_VIEW, and returning true stops
            // the WebView from loading it; anything else returns false and loads in the WebView
            // itself.
            if (URLUtil.isValidUrl(url)) {
                Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(openBrowserIntent);
                return true;
            }
            return false;
        }

    }
}

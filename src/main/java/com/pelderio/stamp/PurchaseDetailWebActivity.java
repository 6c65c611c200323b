package com.pelderio.stamp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

import app.settings.DialogFactory;
import app.settings.SettingsStore;

import app.ui.SplashActivity;

import org.json.JSONObject;

public class PurchaseDetailWebActivity extends SplashActivity {
    private WebView webView;
    private String purchaseUrl;
    private SettingsStore settingsStore;
    /**
     * Address the form navigates to when it reports a result; the JSON payload follows the "#".
     */
    private final String urlPrefix = "stamp://purchase-detail/#";
    private static String TAG = "PurchaseDetailWebActivity";

    private void loadPurchaseForm() {
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes the form load fresh on every open.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.setWebViewClient(new PurchaseDetailWebClient());
        this.webView.loadUrl(settingsStore.getHtmlPath() + "purchase_form/" + purchaseUrl);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_purchase_detail_webview);
        this.webView = (WebView) findViewById(R.id.purchase_detail_webview);
        settingsStore = new SettingsStore(this);
        purchaseUrl = getIntent().getStringExtra("url");
        loadPurchaseForm();
    }

    private class PurchaseDetailWebClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (URLUtil.isValidUrl(url)) {
                webView.loadUrl(url);
            } else {
                Log.i(PurchaseDetailWebActivity.TAG, url);
                if (url.startsWith(urlPrefix)) {
                    try {
                        String result = URLDecoder.decode(url, "UTF-8").replace(urlPrefix, "");
                        // A plain text check for "status"; text without it is shown as-is rather
                        // than parsed.
                        if (result.contains("status")) {
                            JSONObject res = new JSONObject(result);
                            String status = res.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                Intent intent = new Intent();
                                intent.putExtra("more_data", res.getString("data"));
                                // On success the caller receives result code 20002 and the form's
                                // "data" string under "more_data".
                                PurchaseDetailWebActivity.this.setResult(20002, intent);
                                PurchaseDetailWebActivity.this.finish();
                            } else {
                                DialogFactory.createErrorDialog(PurchaseDetailWebActivity.this, status).show();
                            }
                        } else {
                            DialogFactory.createErrorDialog(PurchaseDetailWebActivity.this, result).show();
                        }
                    } catch (Exception e) {
                        // Reached when decoding fails, the JSON is malformed, or "status" or
                        // "data" is missing.
                        DialogFactory.createErrorDialog(PurchaseDetailWebActivity.this, PurchaseDetailWebActivity.this.getString(R.string.error_occurred)).show();
                    }
                } else {
                    // Neither a loadable URL nor a form result, so the raw URL is shown.
                    DialogFactory.createErrorDialog(PurchaseDetailWebActivity.this, url).show();
                }
            }
            // Every URL was loaded or handled above, so the WebView must not load it again.
            return true;
        }
    }
}

/*
 * Fetches a time-limited QR code image for a customer's card from the server and shows it with its
 * expiry time. onCreate reads the ids and action from the launching intent. Each onResume shows
 * the loading dialog and calls requestQrCode, so a fresh code is requested whenever the screen
 * comes back to the front. The OkHttp callback reads the body on its own thread, then passes the
 * response and body text to the UI thread. There handleResponse has ImageLoader download qr_url
 * and writes the expiry text once the bitmap arrives. The success, server-error, parse-error,
 * download-failure and network-failure paths each dismiss the shared loadingDialog.
 */
package com.pelderio.stamp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.settings.ApiClient;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.SplashActivity;

public class QRCodeActivity extends SplashActivity implements View.OnClickListener {
    private int campaignId;
    private int businessId;
    private ApiClient apiClient;
    private int customerId;
    private LinearLayout doneButton;
    private TextView timeText;
    private ImageView qrImageView;
    private Dialog loadingDialog;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    /**
     * Sent as the action of the qr_generate call; the value "REDEEM" also adds the reward id to
     * the request.
     */
    private String action;
    /**
     * Read from the intent only for "REDEEM"; otherwise it stays 0 and is not sent.
     */
    private int rewardId;
    private int cardId;

    /**
     * Builds the JSON body from the ids read in onCreate plus the current time, then posts it. The
     * result is delivered asynchronously through the Callback below.
     */
    private void requestQrCode() {
        JSONObject jsonRequest = new JSONObject();
        String jsonStr = "";
        try {
            jsonRequest.put("cus_id", this.customerId);
            jsonRequest.put("bus_id", this.businessId);
            jsonRequest.put("cmp_id", this.campaignId);
            jsonRequest.put("crd_id", this.cardId);
            // The server gets Unix time in whole seconds; integer division drops the milliseconds,
            // so 5999 ms becomes 5.
            jsonRequest.put("timestamp", System.currentTimeMillis() / 1000);
            if (this.action.equals("REDEEM")) {
                jsonRequest.put("rwd_id", this.rewardId);
            }
            jsonStr = jsonRequest.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // OkHttp calls these methods on a background thread, so any view or dialog work is posted
        // with runOnUiThread.
        this.apiClient.postAction("qr_generate", this.action, jsonStr, new Callback() {
            public void onFailure(Request request, final IOException e) {
                QRCodeActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        handleFailure(e);
                    }
                });
            }

            public void onResponse(final Response response) throws IOException {
                // The body is read here, off the UI thread, because string() performs I/O and a
                // body can be consumed only once; the text is then handed on.
                final String jsonBodyResponse = response.body().string();
                QRCodeActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        handleResponse(response, jsonBodyResponse);
                    }
                });
            }


            private void handleResponse(Response response, String jsonBodyResponse) {
                // A non-2xx HTTP status goes straight to ErrorHandler together with the body text.
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonResponse = new JSONObject(jsonBodyResponse);
                        // Only response_code 0 is treated as success; any other code is passed to
                        // ErrorHandler.
                        if (jsonResponse.getInt("response_code") == 0) {
                            // Final so the image listener can read qr_expired_time after the
                            // download finishes.
                            final JSONObject data = jsonResponse.getJSONObject("data");
                            imageLoader.displayImage(data.getString("qr_url"), qrImageView, displayOptions, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                    // The loading dialog stays up until this point, so the spinner
                                    // covers both the request and the image download.
                                    qrImageView.setImageBitmap(bitmap);
                                    try {
                                        // The server sends seconds and Date expects milliseconds,
                                        // so 90 becomes 90000.
                                        long qrExpireTime = data.getLong("qr_expired_time") * 1000;
                                        Date date = new Date(qrExpireTime);
                                        SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                        // The expiry is always shown in the Asia/Bangkok zone,
                                        // whatever the device's own zone is.
                                        timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
                                        String validUntil = timeFormat.format(date);
                                        QRCodeActivity.this.timeText.setText(QRCodeActivity.this.getString(R.string.qr_valid_text) + " " + validUntil);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    loadingDialog.dismiss();
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    loadingDialog.dismiss();
                                    DialogFactory.createErrorDialog(QRCodeActivity.this, QRCodeActivity.this.getString(R.string.error_occurred)).show();
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                        } else {
                            loadingDialog.dismiss();
                            ErrorHandler.handleErrorResponse(QRCodeActivity.this, response, jsonBodyResponse);
                        }
                    } catch (Exception e) {
                        // Catches a body that is not JSON or lacks "data" or "qr_url", and shows
                        // the info_upload_device_data_failed message.
                        loadingDialog.dismiss();
                        DialogFactory.createErrorDialog(QRCodeActivity.this, QRCodeActivity.this.getString(R.string.info_upload_device_data_failed)).show();
                    }
                } else {
                    loadingDialog.dismiss();
                    ErrorHandler.handleErrorResponse(QRCodeActivity.this, response, jsonBodyResponse);
                }
            }

            // Connection-level failures, where no HTTP response arrived.
            private void handleFailure(IOException e) {
                QRCodeActivity.this.loadingDialog.dismiss();
                ErrorHandler.handleNetworkError(QRCodeActivity.this, e);
            }

        });
    }

    public void onClick(View view) {
        if (view == this.doneButton) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        // Placeholders are transparent, and the image is cached on disk only, not in memory. The
        // Handler is created here on the main thread, so ImageLoader delivers its callbacks there.
        this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.color.transparent).showImageForEmptyUri(R.color.transparent).showImageOnFail(R.color.transparent).resetViewBeforeLoading(false).cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
        this.imageLoader = ImageLoader.getInstance();
        LinearLayout backButton = (LinearLayout) findViewById(R.id.title_bar_back);
        this.doneButton = (LinearLayout) findViewById(R.id.title_bar_done);
        TextView titleTextView = (TextView) findViewById(R.id.title_bar_normal_textview_title);
        this.qrImageView = (ImageView) findViewById(R.id.activity_qr_code_imageview);
        this.timeText = (TextView) findViewById(R.id.activity_qr_code_time_instruction);
        this.loadingDialog = DialogFactory.createProgressDialog(this);
        // The title bar shows Done in place of Back; onClick finishes the screen when Done is
        // tapped.
        backButton.setVisibility(View.GONE);
        this.doneButton.setVisibility(View.VISIBLE);
        this.doneButton.setOnClickListener(this);
        this.apiClient = new ApiClient(this);
        titleTextView.setText(R.string.qr_title);
        Intent data = getIntent();
        this.action = data.getStringExtra("action");
        // Any missing id extra defaults to 0 and is sent as 0.
        this.businessId = data.getIntExtra("businessID", 0);
        this.campaignId = data.getIntExtra("campaignID", 0);
        this.cardId = data.getIntExtra("cardID", 0);
        this.customerId = data.getIntExtra("customerID", 0);
        if ("REDEEM".equals(this.action)) {
            this.rewardId = data.getIntExtra("rewardID", 0);
        }
    }

    protected void onResume() {
        super.onResume();
        this.loadingDialog.show();
        requestQrCode();
    }
}

/*
 * Sign-up screen. It posts an email and password to the authentication endpoint and, on success,
 * stores the issued tokens, moves local transactions to the new customer id, optionally uploads
 * them, then opens the next screen. Network callbacks arrive off the main thread; each reads the
 * body there and hands the string to the UI thread before touching views or stores. Launch extras
 * decide whether a new account is created or a temporary customer is sent for merging.
 */
package com.pelderio.stamp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import app.stamp.db.StampSchemaHelper;
import app.sync2.CampaignRepository;
import app.sync2.StamperStore;
import app.sync2.TransactionStore;
import app.settings.ApiClient;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;
import app.settings.JsonUtils;
import app.settings.SettingsStore;
import app.settings.Validators;
import app.ui.SplashActivity;

import app.model.Transaction;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CreateAccountActivity extends SplashActivity implements View.OnClickListener {

    private final static String TAG = CreateAccountActivity.class.getSimpleName();

    private LinearLayout closeButton;
    private RelativeLayout createAccountButton;
    private EditText emailField;
    private EditText passwordField;
    private ImageView backgroundImage;
    private TextView termsTextView;
    private TextView privacyTextView;
    private Dialog progressDialog;

    private ApiClient apiClient;
    private SettingsStore settingsStore;
    private TransactionStore transactionStore;
    private CampaignRepository campaignRepository;
    private StamperStore stamperStore;

    /**
     * From the is_not_now extra. True sends a plain sign-in; false also sends customerId, the path
     * logged as a merge.
     */
    private boolean isNotNow;
    /**
     * Temporary id from the customerID extra, 0 when absent. Local transactions are reassigned
     * from it to the id the server returns.
     */
    private int customerId;


    /**
     * Both response handlers dismiss the progress dialog before showing anything else.
     */
    private void requestCreateAccount(String email, String password, String cusType) {
        progressDialog.show();
        Callback callback = new Callback() {

            private void handleFailure(IOException e) {
                progressDialog.dismiss();
                ErrorHandler.handleNetworkError(CreateAccountActivity.this, e);
            }

            // Runs on the UI thread. The server clock offset is saved from timestamp before
            // response_code is checked, so it is kept even on a rejected sign-up. A missing key or
            // bad JSON ends in the catch with the generic error.
            private void handleResponse(Response response, String body) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonResponse = new JSONObject(body);
                        settingsStore.setTimeDiff(jsonResponse.getLong("timestamp"));
                        int responseCode = jsonResponse.getInt("response_code");
                        if (responseCode == 0) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            JSONObject customer = data.getJSONObject("customer");
                            JSONObject token = data.getJSONObject("token");
                            JSONObject refreshToken = data.getJSONObject("refresh_token");
                            // A missing or non-positive cus_id counts as failure: all local data
                            // is wiped and the generic error is shown, with no tokens stored.
                            if (JsonUtils.optInt(customer, "cus_id") <= 0) {
                                progressDialog.dismiss();
                                StampSchemaHelper databaseHelper = new StampSchemaHelper(CreateAccountActivity.this);
                                databaseHelper.wipeAllData();
                                DialogFactory.createErrorDialog(CreateAccountActivity.this, getString(R.string.error_occurred)).show();
                            } else {
                                settingsStore.setToken(token.getString("tok_id"));
                                settingsStore.setTokenExpireDate(token.getLong("tok_expired_date"));
                                settingsStore.setRefreshToken(refreshToken.getString("tokr_id"));
                                settingsStore.setRefreshTokenExpireDate(refreshToken.getLong("tokr_expired_date"));

                                // Both id updates run before the transactions are read below, with
                                // the server's id first and the temporary id second.
                                transactionStore.reassignCustomerId(customer.getInt("cus_id"), customerId);
                                transactionStore.updateCustomerId(customer.getInt("cus_id"));

                                List<Transaction> transactionList = transactionStore.getAllTransactions();
                                // Uploads only when there are transactions and at least one
                                // stamper and one campaign stored. Otherwise it dispatches at once
                                // and the transactions stay in the store.
                                if (transactionList.size() > 0) {
                                    if (stamperStore.getStamperSize() > 0 && campaignRepository.getCampaignCount() > 0) {
                                        String jsonData = transactionStore.listToJson(transactionList);
                                        uploadThenDispatch(jsonData, jsonResponse, "");
                                    } else {
                                        dispatchToNextScreen(jsonResponse, "");
                                    }
                                } else {
                                    dispatchToNextScreen(jsonResponse, "");
                                }
                            }
                        } else {
                            DialogFactory.createErrorDialog(CreateAccountActivity.this, jsonResponse.getString("response_message")).show();
                        }
                    } catch (Exception e) {
                        DialogFactory.createErrorDialog(CreateAccountActivity.this, getString(R.string.error_occurred)).show();
                    }
                } else {
                    // A non-2xx status goes to ErrorHandler with the raw body.
                    ErrorHandler.handleErrorResponse(CreateAccountActivity.this, response, body);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                CreateAccountActivity.this.runOnUiThread(() -> handleFailure(e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read here, on the callback thread, because string() reads from the
                // network. Only the finished string crosses to the UI thread.
                String body = response.body().string();
                CreateAccountActivity.this.runOnUiThread(() -> handleResponse(response, body));
            }
        };
        // Both calls use the authentication endpoint and the same callback; only the merge variant
        // carries customerId.
        if (isNotNow) {
            Log.i(TAG, "create account");
            apiClient.postSignIn(
                    "authentication", email, password, cusType, 0, callback);
        } else {
            Log.i(TAG, "merge account");
            apiClient.postSignInWithTmpId(
                    "authentication", customerId, email, password, cusType, 0, callback);
        }
    }

    /**
     * Opens VerifyActivity when the nested profile has a non-zero age and a gender. Otherwise
     * opens WelcomeSelectionActivity. Either way this screen finishes. cus_data is a JSON string
     * inside customer and is parsed separately. Errors are logged and shown as the generic error
     * dialog, and the user stays on this screen.
     */
    private void dispatchToNextScreen(JSONObject jsonResponse, String fbId) {
        try {
            JSONObject customer = jsonResponse.getJSONObject("data").getJSONObject("customer");
            JSONObject cusData = new JSONObject(customer.getString("cus_data"));
            // Age 0 is treated as missing, and a gender counts as present when JsonUtils.optString
            // gives non-null.
            if (JsonUtils.optInt(cusData, "age") != 0 && JsonUtils.optString(cusData, "gender") != null) {
                Intent intent = new Intent(this, VerifyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("cus_id", JsonUtils.optInt(customer, "cus_id"));
                intent.putExtra("cus_username", JsonUtils.optString(customer, "cus_username"));
                intent.putExtra("cus_password", JsonUtils.optString(customer, "cus_password"));
                intent.putExtra("cus_type", JsonUtils.optString(customer, "cus_type"));
                intent.putExtra("cus_gender", JsonUtils.optString(cusData, "gender"));
                intent.putExtra("cus_age", JsonUtils.optInt(cusData, "age"));
                intent.putExtra("facebookID", fbId);
                intent.putExtra("is_not_now", isNotNow);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, WelcomeSelectionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // This branch reads with getInt and getString, so a customer missing any of these
                // keys throws and ends in the error dialog.
                intent.putExtra("cus_id", customer.getInt("cus_id"));
                intent.putExtra("cus_username", customer.getString("cus_username"));
                intent.putExtra("cus_password", customer.getString("cus_password"));
                intent.putExtra("cus_type", customer.getString("cus_type"));
                intent.putExtra("facebookID", fbId);
                intent.putExtra("is_not_now", isNotNow);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "dispatch error", e);
            DialogFactory.createErrorDialog(this, getString(R.string.error_occurred)).show();
        }
    }

    /**
     * Posts the serialized transactions to upload_dynamic. No progress dialog is shown, since the
     * caller already dismissed it. The clock offset is updated again from this reply. On any
     * failure the user stays here, with tokens already stored and the transactions kept.
     */
    private void uploadThenDispatch(String jsonData, JSONObject signInJson, String fbId) {
        Callback callback = new Callback() {
            private void handleFailure(IOException e) {
                ErrorHandler.handleNetworkError(CreateAccountActivity.this, e);
            }

            private void handleResponse(Response response, String body) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonResponse = new JSONObject(body);
                        settingsStore.setTimeDiff(jsonResponse.getLong("timestamp"));
                        int responseCode = jsonResponse.getInt("response_code");
                        if (responseCode == 0) {
                            // Cleared only after the server answers with code 0, then dispatch
                            // uses the original sign-in reply, not this one.
                            transactionStore.deleteAll();
                            dispatchToNextScreen(signInJson, fbId);
                        } else {
                            DialogFactory.createErrorDialog(CreateAccountActivity.this, jsonResponse.getString("response_message")).show();
                        }
                    } catch (Exception e) {
                        DialogFactory.createErrorDialog(CreateAccountActivity.this, getString(R.string.error_occurred)).show();
                    }
                } else {
                    ErrorHandler.handleErrorResponse(CreateAccountActivity.this, response, body);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                CreateAccountActivity.this.runOnUiThread(() -> handleFailure(e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String body = response.body().string();
                CreateAccountActivity.this.runOnUiThread(() -> handleResponse(response, body));
            }
        };
        apiClient.postTypeAndData(
                "upload_dynamic", "upload", jsonData, callback);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Create account needs both fields non-empty and otherwise does nothing. Values are sent
     * untrimmed. A malformed email shows the invalid_data dialog. Terms and privacy open their URL
     * strings with ACTION_VIEW.
     */
    @Override
    public void onClick(View v) {
        if (v == createAccountButton) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();
            if (Validators.isNotEmpty(email) && Validators.isNotEmpty(password)) {
                if (Validators.isValidEmail(email)) {
                    requestCreateAccount(email, password, "STAMP");
                } else {
                    DialogFactory.createConfirmDialog(this, getString(R.string.invalid_data), (dialog, which) -> {
                        dismissDialog(dialog, which);
                    }).show();
                }
            }
        } else if (v == closeButton) {
            finish();
        } else if (v == termsTextView) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.term_of_services)));
            startActivity(intent);
        } else if (v == privacyTextView) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.privacy_url)));
            startActivity(intent);
        }
    }

    /**
     * Stores and the progress dialog must exist before the first click, since the request path
     * uses them. Clicks are only delivered after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        apiClient = new ApiClient(this);
        settingsStore = new SettingsStore(this);
        transactionStore = new TransactionStore(this);
        campaignRepository = new CampaignRepository(this);
        stamperStore = new StamperStore(this);

        emailField = (EditText) findViewById(R.id.create_account_edittext_email);
        passwordField = (EditText) findViewById(R.id.create_account_edittext_password);
        closeButton = (LinearLayout) findViewById(R.id.create_account_linearlayout_close);
        createAccountButton = (RelativeLayout) findViewById(R.id.create_account_relativelayout_create_account);
        backgroundImage = (ImageView) findViewById(R.id.create_account_imageview_bg);
        termsTextView = (TextView) findViewById(R.id.create_account_terms_and_conditions_textview);
        privacyTextView = (TextView) findViewById(R.id.create_account_privacy_policy_textview);

        // The background loads asynchronously from a drawable URI and is set only on completion. A
        // failed load leaves the image view unset.
        ImageLoader.getInstance().loadImage("drawable://" + R.drawable.stamp_bg_create_account,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        backgroundImage.setImageBitmap(loadedImage);
                    }
                });

        createAccountButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        termsTextView.setOnClickListener(this);
        privacyTextView.setOnClickListener(this);

        progressDialog = DialogFactory.createProgressDialog(this);

        Intent intent = getIntent();
        isNotNow = intent.getBooleanExtra("is_not_now", false);
        customerId = intent.getIntExtra("customerID", 0);
    }
}

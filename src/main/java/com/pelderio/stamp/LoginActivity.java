/*
 * Drives the sign-in screen, where a user signs in with email and password or through Facebook and
 * the server's reply decides the next screen. Both sign-in paths send a request through ApiClient,
 * then on the UI thread parse the reply, record the server timestamp, turn away terminated or
 * invalid accounts, store the access and refresh tokens and move locally held transactions onto
 * the returned customer id. If local transactions exist and stampers and campaigns are also
 * stored, the transactions are uploaded first and deleted once the server accepts them. Either
 * path ends in dispatchToNextScreen, which opens a verification or welcome screen. The Facebook
 * path goes through LoginManager, onActivityResult and a Graph profile request before it reaches
 * the same reply handling.
 */
package com.pelderio.stamp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import app.model.Transaction;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.settings.ApiClient;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;
import app.settings.JsonUtils;
import app.settings.NetworkChecker;
import app.settings.SettingsStore;
import app.settings.Validators;

import app.stamp.db.StampSchemaHelper;

import app.sync2.CampaignRepository;
import app.sync2.StamperStore;
import app.sync2.TransactionStore;

import app.ui.SplashActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

/**
 * Every clickable view shares this one listener, and onClick tells the views apart by comparing
 * the view reference with the fields set in onCreate.
 */
public class LoginActivity extends SplashActivity implements View.OnClickListener {
    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText emailField;
    private EditText passwordField;

    private RelativeLayout loginButton;
    private RelativeLayout createAccountButton;
    private RelativeLayout facebookButton;
    private RelativeLayout lineButton;

    private TextView forgotPasswordView;
    private TextView termsView;
    private TextView privacyView;

    private ImageView backgroundView;

    /**
     * Hold the values read from the form on the last tap of the login button.
     */
    private String email;
    private String password;

    /**
     * Customer id from the launching intent's customerID extra, 0 when absent. The TmpId sign-in
     * requests send it, the transaction reassignment uses it as the old id, and account creation
     * receives it.
     */
    private int customerId;
    /**
     * Read from the is_not_now extra, false when absent. When true the sign-in requests go out
     * without customerId, and when false the TmpId variants carry it. It is also passed on to
     * every screen opened after sign-in.
     */
    private boolean isNotNow;

    private NetworkChecker networkChecker;
    private SettingsStore settingsStore;
    private TransactionStore transactionStore;
    private StamperStore stamperStore;
    private CampaignRepository campaignRepository;

    /**
     * Shown when a sign-in request starts, and dismissed on the error branches or as soon as an
     * upload reply arrives.
     */
    private Dialog progressDialog;
    private ApiClient apiClient;
    /**
     * Receives Facebook login results forwarded from onActivityResult. onCreate creates and
     * registers it before any button can start a Facebook login.
     */
    private CallbackManager callbackManager;

    /**
     * Email sign-in shows the progress dialog, then sends the credentials with cusType and the
     * fixed value 1 to the authentication endpoint. All handling of the reply happens in the
     * callback below.
     */
    private void login(String email, String password, String cusType) {
        progressDialog.show();

        // OkHttp calls onFailure and onResponse on a background thread, so each hands off to
        // runOnUiThread before touching dialogs or starting activities.
        Callback callback = new Callback() {

            private void handleFailure(IOException e) {
                progressDialog.dismiss();
                ErrorHandler.handleNetworkError(LoginActivity.this, e);
            }

            // Runs on the UI thread. A non-2xx status goes to ErrorHandler. For a 2xx body,
            // response_code decides between the success path and a dialog showing
            // response_message. A missing key or wrong type thrown by any JSON getter lands in the
            // catch and shows the generic error.
            private void handleResponse(Response response, String responseBody) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        // The server timestamp is recorded before response_code is checked, so it
                        // is updated even when the sign-in is rejected.
                        settingsStore.setTimeDiff(jsonResponse.getLong("timestamp"));

                        if (jsonResponse.getInt("response_code") == 0) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            JSONObject customer = data.getJSONObject("customer");
                            JSONObject token = data.getJSONObject("token");
                            // All four objects are read up front, so a reply that lacks any of
                            // them fails into the catch before anything is stored.
                            JSONObject refreshToken = data.getJSONObject("refresh_token");

                            // Terminated accounts are turned away before the tokens are saved, so
                            // nothing from this reply is kept.
                            if ("TERMINATED".equals(customer.getString("cus_status"))) {
                                progressDialog.dismiss();
                                DialogFactory.createErrorDialog(LoginActivity.this, getString(R.string.user_termination_error_message)).show();
                                return;
                            }

                            // A missing or non-positive cus_id wipes the local database and shows
                            // the generic error, and no tokens are stored.
                            if (JsonUtils.optInt(customer, "cus_id") <= 0) {
                                progressDialog.dismiss();
                                StampSchemaHelper helper = new StampSchemaHelper(LoginActivity.this);
                                helper.wipeAllData();
                                DialogFactory.createErrorDialog(LoginActivity.this, getString(R.string.error_occurred)).show();
                                return;
                            }

                            settingsStore.setToken(token.getString("tok_id"));
                            settingsStore.setTokenExpireDate(token.getLong("tok_expired_date"));
                            settingsStore.setRefreshToken(refreshToken.getString("tokr_id"));
                            settingsStore.setRefreshTokenExpireDate(refreshToken.getLong("tokr_expired_date"));

                            // Transactions recorded under the temporary customerId are moved to
                            // the returned id, and the stored customer id is updated, before the
                            // transactions are read back.
                            transactionStore.reassignCustomerId(customer.getInt("cus_id"), customerId);
                            transactionStore.updateCustomerId(customer.getInt("cus_id"));
                            List<Transaction> transactions = transactionStore.getAllTransactions();

                            // The upload runs only when transactions exist and stampers and
                            // campaigns are both stored. For example, 3 transactions, 2 stampers
                            // and 0 campaigns skip the upload and open the next screen at once,
                            // and the transactions stay in the store.
                            if (transactions.size() > 0) {
                                if (stamperStore.getStamperSize() > 0 && campaignRepository.getCampaignCount() > 0) {
                                    String logsString = transactionStore.listToJson(transactions);
                                    // The Facebook id passed on here is the customer record's
                                    // cus_fb_id, because the email path has no Graph id.
                                    uploadThenDispatch(logsString, jsonResponse, customer.getString("cus_fb_id"));
                                } else {
                                    dispatchToNextScreen(jsonResponse, customer.getString("cus_fb_id"));
                                }
                            } else {
                                dispatchToNextScreen(jsonResponse, customer.getString("cus_fb_id"));
                            }
                        } else {
                            progressDialog.dismiss();
                            DialogFactory.createErrorDialog(LoginActivity.this, jsonResponse.getString("response_message")).show();
                        }

                    } catch (Exception e) {
                        progressDialog.dismiss();
                        DialogFactory.createErrorDialog(LoginActivity.this, getString(R.string.error_occurred)).show();
                    }

                } else {
                    progressDialog.dismiss();
                    ErrorHandler.handleErrorResponse(LoginActivity.this, response, responseBody);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(() -> handleFailure(e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read on the background thread because string() reads the network
                // stream. Only the resulting text is handed to the UI thread.
                String responseBody = response.body().string();
                runOnUiThread(() -> handleResponse(response, responseBody));
            }
        };

        // isNotNow picks the request form: true sends no customer id, and false includes
        // customerId as the temporary id.
        if (isNotNow)
            apiClient.postSignIn("authentication", email, password, cusType, 1, callback);
        else
            apiClient.postSignInWithTmpId("authentication", customerId, email, password, cusType, 1, callback);
    }

    /**
     * Facebook sign-in follows the same reply handling as login. The difference is that the
     * Facebook id passed to the next screen is the id argument from the Graph profile, not
     * cus_fb_id from the reply. The username is sent as given, and handleProfile passes an empty
     * one.
     */
    private void signInFacebookUser(String email, String username, String gender, int age, String cusType, String id) {
        progressDialog.show();

        Callback callback = new Callback() {

            private void handleFailure(IOException e) {
                progressDialog.dismiss();
                ErrorHandler.handleNetworkError(LoginActivity.this, e);
            }

            // The id parameter shadows the method argument and carries the same value, captured
            // when onResponse schedules this call.
            private void handleResponse(Response response, String responseBody, String id) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        settingsStore.setTimeDiff(jsonResponse.getLong("timestamp"));

                        if (jsonResponse.getInt("response_code") == 0) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            JSONObject customer = data.getJSONObject("customer");
                            JSONObject token = data.getJSONObject("token");
                            JSONObject refreshToken = data.getJSONObject("refresh_token");

                            if ("TERMINATED".equals(customer.getString("cus_status"))) {
                                progressDialog.dismiss();
                                DialogFactory.createErrorDialog(LoginActivity.this, getString(R.string.user_termination_error_message)).show();
                                return;
                            }

                            if (JsonUtils.optInt(customer, "cus_id") <= 0) {
                                progressDialog.dismiss();
                                StampSchemaHelper helper = new StampSchemaHelper(LoginActivity.this);
                                helper.wipeAllData();
                                DialogFactory.createErrorDialog(LoginActivity.this, getString(R.string.error_occurred)).show();
                                return;
                            }

                            settingsStore.setToken(token.getString("tok_id"));
                            settingsStore.setTokenExpireDate(token.getLong("tok_expired_date"));
                            settingsStore.setRefreshToken(refreshToken.getString("tokr_id"));
                            settingsStore.setRefreshTokenExpireDate(refreshToken.getLong("tokr_expired_date"));

                            transactionStore.reassignCustomerId(customer.getInt("cus_id"), customerId);
                            transactionStore.updateCustomerId(customer.getInt("cus_id"));
                            List<Transaction> transactions = transactionStore.getAllTransactions();

                            // Same choice as login: with transactions present, the upload path
                            // needs both the stamper count and the campaign count above zero.
                            if (transactions.size() > 0) {
                                if (stamperStore.getStamperSize() > 0 && campaignRepository.getCampaignCount() > 0) {
                                    String logsString = transactionStore.listToJson(transactions);
                                    uploadThenDispatch(logsString, jsonResponse, id);
                                } else {
                                    dispatchToNextScreen(jsonResponse, id);
                                }
                            } else {
                                dispatchToNextScreen(jsonResponse, id);
                            }
                        } else {
                            progressDialog.dismiss();
                            DialogFactory.createErrorDialog(LoginActivity.this, jsonResponse.getString("response_message")).show();
                        }

                    } catch (Exception e) {
                        progressDialog.dismiss();
                        DialogFactory.createErrorDialog(LoginActivity.this, getString(R.string.error_occurred)).show();
                    }

                } else {
                    progressDialog.dismiss();
                    ErrorHandler.handleErrorResponse(LoginActivity.this, response, responseBody);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(() -> handleFailure(e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String responseBody = response.body().string();
                runOnUiThread(() -> handleResponse(response, responseBody, id));
            }
        };

        // Splits on isNotNow the same way login does, sending the Facebook id and username in
        // place of the password.
        if (isNotNow)
            apiClient.postSignInWithFacebook("authentication", email, username, cusType, 1, id, callback);
        else
            apiClient.postFacebookSignInWithTmpId("authentication", customerId, email, username, cusType, 1, id, callback);
    }

    /**
     * Opens the next screen from the saved sign-in reply. cus_data is a JSON string inside
     * customer and is parsed on its own. Both targets carry FLAG_ACTIVITY_CLEAR_TOP, and finish()
     * removes this screen so Back does not return to sign-in.
     */
    private void dispatchToNextScreen(JSONObject jsonResponse, String fbId) {
        try {
            JSONObject data = jsonResponse.getJSONObject("data");
            JSONObject customer = data.getJSONObject("customer");
            JSONObject cusData = new JSONObject(customer.getString("cus_data"));

            // Example: cus_data with age 25 and a gender goes to verification, and age 0 goes to
            // welcome selection whatever the gender.
            if (JsonUtils.optInt(cusData, "age") != 0 && JsonUtils.optString(cusData, "gender") != null) {
                Intent intent = new Intent(LoginActivity.this, VerifyActivity.class);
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
                Intent intent = new Intent(LoginActivity.this, WelcomeSelectionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // This branch uses the throwing getters, so a customer missing any of these keys
                // falls into the catch and shows the generic error instead of navigating.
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
            progressDialog.dismiss();
            DialogFactory.createErrorDialog(LoginActivity.this, getString(R.string.error_occurred)).show();
        }
    }


    /**
     * Uploads the local transaction log as JSON under the upload_dynamic type, then moves on only
     * if the server accepts it. jsonResponse and fbId are the sign-in reply and Facebook id, held
     * over for dispatchToNextScreen.
     */
    private void uploadThenDispatch(String logString, JSONObject jsonResponse, String fbId) {
        Callback callback = new Callback() {

            private void handleFailure(IOException e) {
                progressDialog.dismiss();
                ErrorHandler.handleNetworkError(LoginActivity.this, e);
            }

            private void handleResponse(Response response, String responseBody, JSONObject jsonResponse, String fbId) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject uploadResponse = new JSONObject(responseBody);
                        settingsStore.setTimeDiff(uploadResponse.getLong("timestamp"));
                        // Local transactions are deleted only after response_code 0. A rejected or
                        // failed upload keeps them in the store and leaves the user on this
                        // screen.
                        if (uploadResponse.getInt("response_code") == 0) {
                            transactionStore.deleteAll();
                            dispatchToNextScreen(jsonResponse, fbId);
                        } else {
                            DialogFactory.createErrorDialog(LoginActivity.this, uploadResponse.getString("response_message")).show();
                        }
                    } catch (Exception e) {
                        DialogFactory.createErrorDialog(LoginActivity.this, getString(R.string.error_occurred)).show();
                    }

                } else {
                    ErrorHandler.handleErrorResponse(LoginActivity.this, response, responseBody);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(() -> handleFailure(e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The progress dialog is dismissed as soon as any upload reply arrives, before its
                // body is read.
                progressDialog.dismiss();
                String responseBody = response.body().string();
                runOnUiThread(() -> handleResponse(response, responseBody, jsonResponse, fbId));
            }
        };

        apiClient.postTypeAndData("upload_dynamic", "upload", logString, callback);
    }

    /**
     * Registered with LoginManager in onCreate. On success it fetches the Graph profile and hands
     * the fields to signInFacebookUser. onError and onCancel take no action.
     */
    private final FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

        // Runs when the Graph me request completes. A field that is absent or JSON null becomes an
        // empty string. Gender maps "male" in any letter case to M and any other present value to
        // F.
        private void handleProfile(JSONObject me, GraphResponse response) {
            try {
                String id = me.isNull("id") ? "" :
                        me.has("id") ? me.getString("id") : "";
                String email = me.isNull("email") ? "" :
                        me.has("email") ? me.getString("email") : "";
                String gender = me.isNull("gender") ? "" :
                        me.has("gender") ? me.getString("gender").equalsIgnoreCase("male") ? "M" : "F" : "";

                // Age stays 0 when the profile has no birthday.
                int age = 0;
                if (!me.isNull("birthday") && me.has("birthday")) {
                    // The birthday is split on slashes, with month first, day second and year
                    // third. A value with fewer than three parts or a non-numeric part throws and
                    // reaches the catch.
                    String[] birthday = me.getString("birthday").split("/");
                    int day = Integer.parseInt(birthday[1]);
                    int month = Integer.parseInt(birthday[0]);
                    int year = Integer.parseInt(birthday[2]);
                    age = calculateAge(year, month, day);
                }

                Log.i(TAG, "id : " + id);
                Log.i(TAG, "email : " + email);

                // The Facebook path always uses cusType FACEBOOK and an empty username.
                signInFacebookUser(email, "", gender, age, "FACEBOOK", id);
            } catch (Exception e) {
                Log.e(TAG, "error facebook callback", e);
                DialogFactory.createErrorDialog(LoginActivity.this, getString(R.string.error_occurred)).show();
            }
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // Asks the Graph API for the signed-in user's profile with the new access token, and
            // handleProfile receives the result asynchronously.
            GraphRequest profileRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> handleProfile(object, response));

            Bundle params = new Bundle();
            // Email and birthday come back only if the matching permissions from
            // requestFacebookLogin were granted.
            params.putString("fields", "id, name, email, gender, birthday");

            profileRequest.setParameters(params);
            profileRequest.executeAsync();
        }

        @Override
        public void onError(FacebookException error) {}
        @Override
        public void onCancel() {}
    };

    /**
     * Starts the Facebook login flow. Its result returns through onActivityResult to
     * callbackManager and then to facebookCallback.
     */
    private void requestFacebookLogin() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to callbackManager is what delivers the login result, and without this call
        // facebookCallback would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View v) {
        if(v == loginButton) {
            email = emailField.getText().toString();
            password = passwordField.getText().toString();

            // Only the email format is checked before the request, and the password is sent as
            // typed.
            if(Validators.isValidEmail(email)) {
                login(email, password, "STAMP");
            } else {
                // When the email is invalid, the dialog's button marks the email field as
                // selected.
                DialogFactory.createConfirmDialog(LoginActivity.this, getString(R.string.invalid_email),
                        (dialog, which) -> emailField.setSelected(true)).show();
            }

        } else if(v == createAccountButton) {
            Intent createAccountIntent = new Intent(LoginActivity.this, CreateAccountActivity.class);
            // Account creation receives the same customerID and is_not_now values this screen was
            // started with.
            createAccountIntent.putExtra("customerID", customerId);
            createAccountIntent.putExtra("is_not_now", isNotNow);
            startActivity(createAccountIntent);

        } else if(v == facebookButton) {
            // Facebook login starts only when a network connection is available, and otherwise the
            // generic error dialog is shown.
            if (networkChecker.isNetworkAvailable())
                requestFacebookLogin();
            else
                DialogFactory.createErrorDialog(LoginActivity.this, getString(R.string.error_occurred)).show();

        } else if(v == lineButton) {
            // the LINE button does nothing

        } else if(v == forgotPasswordView) {
            Intent forgotPasswordIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
            startActivity(forgotPasswordIntent);

        } else if(v == termsView) {
            // Terms and privacy open URLs taken from string resources in an external viewer.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.term_of_services))));

        } else if(v == privacyView) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url))));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsStore = new SettingsStore(this);

        // A language is stored from the device locale only when none is saved. It is applied
        // before setContentView so the layout is inflated with it.
        if(Validators.isNullOrEmpty(settingsStore.getLanguage())) {
            settingsStore.setLanguage(Locale.getDefault().toString());
            settingsStore.applyLocale(this, settingsStore.getLanguage());
        }

        setContentView(R.layout.activity_login);

        emailField = (EditText) findViewById(R.id.login_edittext_email);
        passwordField = (EditText) findViewById(R.id.login_edittext_password);
        loginButton = (RelativeLayout) findViewById(R.id.login_relativelayout_login);
        createAccountButton = (RelativeLayout) findViewById(R.id.login_relativelayout_create_account);
        facebookButton = (RelativeLayout) findViewById(R.id.login_relativelayout_login_facebook);
        lineButton = (RelativeLayout) findViewById(R.id.login_relativelayout_login_line);
        forgotPasswordView = (TextView) findViewById(R.id.login_textview_forgot_password);
        backgroundView = (ImageView) findViewById(R.id.login_imageview_bg);
        termsView = (TextView) findViewById(R.id.terms_and_conditions_textview);
        privacyView = (TextView) findViewById(R.id.privacy_policy_textview);

        loginButton.setOnClickListener(this);
        createAccountButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        lineButton.setOnClickListener(this);
        termsView.setOnClickListener(this);
        privacyView.setOnClickListener(this);

        // The background bitmap is loaded asynchronously through Universal Image Loader from a
        // drawable URI, and set on the view when loading completes.
        ImageLoader.getInstance().loadImage("drawable://" + R.drawable.stamp_bg_login, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                backgroundView.setImageBitmap(loadedImage);
            }
        });

        networkChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        callbackManager = CallbackManager.Factory.create();
        campaignRepository = new CampaignRepository(this);
        stamperStore = new StamperStore(this);
        transactionStore = new TransactionStore(this);
        progressDialog = DialogFactory.createProgressDialog(this);

        // Links LoginManager to callbackManager, whose results onActivityResult forwards to
        // facebookCallback.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

        Intent intent = getIntent();
        // The extras are read last, since nothing earlier in onCreate uses them.
        isNotNow = intent.getBooleanExtra("is_not_now", false);
        customerId = intent.getIntExtra("customerID", 0);
    }

    @Override
    public void onBackPressed() {
        // Leaving the sign-in screen offers guest use (NotNowActivity), unless a guest is signing in.
        if (isNotNow) startActivity(new Intent(this, NotNowActivity.class));
        else super.onBackPressed();
    }

    /**
     * Returns age in whole years from a birth year, a month from 1 to 12 and a day: the year
     * difference, less one if this year's birthday is still ahead. Example: a year difference of
     * 30 with birth month 7 while the current month is 3 gives 29. With birth month 3, day 10, and
     * today the 10th of month 3, it stays 30.
     */
    public int calculateAge(int year, int month, int dayOfMonth) {
        final Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to compare it with the month parsed from the
        // birthday string.
        final int thisMonth = (calendar.get(Calendar.MONTH) + 1);
        final int thisYear = calendar.get(Calendar.YEAR);
        final int thisDay = calendar.get(Calendar.DAY_OF_MONTH);
        int age = (thisYear - year);
        if ((month > thisMonth) || (month == thisMonth && dayOfMonth > thisDay))
            --age;
        return age;
    }
}

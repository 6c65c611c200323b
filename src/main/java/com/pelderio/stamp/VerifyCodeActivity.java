/*
 * Takes the 4-digit SMS code, verifies it with the server, then logs in with the registration
 * details passed in the start intent. After a successful login, local data is cleared, the
 * customers from the response are stored, an account is added, the user is marked authenticated,
 * and MainActivity starts in a new task. OkHttp callbacks arrive off the UI thread and pass their
 * work to it through runOnUiThread. An SMS broadcast receiver, registered in onResume and
 * unregistered in onPause, fills in the code and submits it.
 */
package com.pelderio.stamp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import app.model.Customer;

import java.io.IOException;

import app.settings.ApiClient;
import app.settings.AppGlobals;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;
import app.settings.SettingsStore;

import app.sync.DataSyncManager;

import app.sync2.CustomerCardCache;
import app.sync2.TransactionStore;

import app.stamp.db.StampSchemaHelper;

import app.ui.SplashActivity;

import app.data.AccountStore;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyCodeActivity extends SplashActivity implements View.OnClickListener
{

    private static final String TAG = VerifyCodeActivity.class.getSimpleName();

    /**
     * Next submits the code; resend only closes this screen.
     */
    private RelativeLayout nextButton, resendButton;

    private EditText codeEditText;

    private TextView hintTextView;

    private String username;

    private String password;

    private String gender;

    private String type;

    private String phoneNumber;

    private String facebookId;

    /**
     * age and customerId come from intent extras and default to 0.
     */
    private int age;

    private int customerId;

    private SettingsStore preferences;

    private ApiClient apiClient;

    /**
     * Shown when verification starts and dismissed on each failure path or once the login response
     * arrives, so it covers both requests.
     */
    private Dialog progressDialog;

    private TransactionStore transactionStore;

    private CustomerCardCache customerCardCache;

    private StampSchemaHelper schemaHelper;

    private boolean notNow;

    private ImageView backgroundImage;

    /**
     * Loads the background through ImageLoader and hides the hint label while the code field holds
     * text.
     */
    private void setupViews()
    {
        ImageLoader.getInstance().loadImage("drawable://" + R.drawable.stamp_bg_verify_code, new SimpleImageLoadingListener()
        {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                backgroundImage.setImageBitmap(loadedImage);
            }

        });

        codeEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }


            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.length() > 0)
                {
                    hintTextView.setVisibility(View.GONE);
                }
                else
                {
                    hintTextView.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    /**
     * Posts a "login" request with the registration fields; the callback below finishes the
     * sign-in on success.
     */
    private void loginWithCustomer(final String username, final String password, final String gender, int age, String phoneNumber, String type, String facebookId)
    {
        final Callback loginCallback = new Callback()
        {

            @Override
            public void onFailure(Request request, final IOException e)
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        handleFailure(e);
                    }

                });
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                // Dismissed before the body is parsed, so the dialog is gone whether or not the
                // login succeeds.
                progressDialog.dismiss();

                // The body is read here, off the UI thread, and only the resulting string is
                // handed to the UI thread.
                final String json = response.body().string();

                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        handleResponse(response, json);
                    }

                });
            }

            private void handleFailure(IOException e)
            {

                progressDialog.dismiss();
                ErrorHandler.handleNetworkError(VerifyCodeActivity.this, e);
            }

            private void handleResponse(Response response, String json)
            {
                if (response.isSuccessful())
                {

                    try
                    {
                        JSONObject root = new JSONObject(json);

                        // The server timestamp is stored before response_code is checked, so a
                        // refused login updates it too.
                        preferences.setTimeDiff(root.getLong("timestamp"));

                        // A code other than 0 in a successful HTTP response shows the server's
                        // message and leaves the screen as it is.
                        if (root.getInt("response_code") == 0)
                        {
                            // The helper method used depends on whether any transactions are
                            // stored locally.
                            if (transactionStore.getAllTransactions().size() > 0)
                            {
                                schemaHelper.wipeAllData();

                            }
                            else
                            {
                                schemaHelper.clearAllData();
                            }

                            // The update flag and stored endpoints are reset for the newly
                            // logged-in customer.
                            AppGlobals.isUpdateRequired = false;
                            preferences.clearEndpoints();

                            JSONObject rootData = root.getJSONObject("data");

                            JSONArray customers = rootData.getJSONArray("customer");

                            // The customer array from the response is stored, then read back as
                            // the single current customer.
                            customerCardCache.insertCustomers(customers);

                            Customer customer = customerCardCache.getCustomer();

                            AccountStore account = new AccountStore(VerifyCodeActivity.this);

                            // A customer with an empty username is added under the fixed name
                            // "Stamp" with "Android" as the third argument; otherwise the username
                            // fills both.
                            if (customer.username.equalsIgnoreCase(""))
                            {
                                account.addAccount("Stamp", customer.token, "Android");

                            }
                            else
                            {
                                account.addAccount(customer.username, customer.token, customer.username);
                            }
                            // Local transactions are given the logged-in customer's id.
                            transactionStore.updateCustomerId(customer.id);

                            preferences.setAuthenticated(true);
                            Intent mainIntent = new Intent(VerifyCodeActivity.this, MainActivity.class);
                            // Clearing the task means back does not return to the sign-up screens.
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mainIntent);
                            finish();
                        }
                        else
                        {
                            DialogFactory.createErrorDialog(VerifyCodeActivity.this, root.getString("response_message")).show();
                        }
                    }
                    catch (Exception e)
                    {

                        Log.e(TAG, "login error", e);
                        DialogFactory.createErrorDialog(VerifyCodeActivity.this, getString(R.string.error_occurred)).show();
                    }

                }
                else
                {
                    ErrorHandler.handleErrorResponse(VerifyCodeActivity.this, response, json);
                }
            }

        };
        // Before posting, an expired session triggers a token refresh for the customer stored
        // locally.
        if (apiClient.isSessionExpired())
        {
            new DataSyncManager(this).refreshToken(customerCardCache.getCustomer().id);
        }
        apiClient.postRegister("login", username, password, gender, age, phoneNumber, type, facebookId, 1, loginCallback);
    }

    /**
     * Shows the progress dialog and sends the code with the phone number and customer id from the
     * start intent. On success the dialog stays up while loginWithCustomer runs.
     */
    private void verifySmsCode(String verificationCode)
    {
        progressDialog.show();

        final Callback callback = new Callback()
        {

            @Override
            public void onFailure(Request request, final IOException e)
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        handleFailure(e);

                    }

                });
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                // Read on the callback thread, like the login response.
                final String json = response.body().string();
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {

                        handleResponse(response, json);
                    }

                });
            }

            private void handleFailure(IOException e)
            {

                progressDialog.dismiss();
                ErrorHandler.handleNetworkError(VerifyCodeActivity.this, e);
            }

            private void handleResponse(Response response, String json)
            {
                if (response.isSuccessful())
                {

                    try
                    {
                        JSONObject root = new JSONObject(json);
                        preferences.setTimeDiff(root.getLong("timestamp"));
                        // A zero code chains into login without dismissing the dialog; every other
                        // path dismisses it here.
                        if (root.getInt("response_code") == 0)
                        {

                            loginWithCustomer(username, password, gender, age, phoneNumber, type, facebookId);
                        }
                        else
                        {
                            progressDialog.dismiss();
                            DialogFactory.createErrorDialog(VerifyCodeActivity.this, root.getString("response_message")).show();
                        }
                    }
                    catch (Exception e)
                    {
                        progressDialog.dismiss();

                        Log.e(TAG, "phone number error", e);
                        DialogFactory.createErrorDialog(VerifyCodeActivity.this, getString(R.string.error_occurred)).show();
                    }
                }
                else
                {
                    progressDialog.dismiss();
                    ErrorHandler.handleErrorResponse(VerifyCodeActivity.this, response, json);
                }

            }

        };
        // customerId defaults to 0 when the starting intent has no "cus_id" extra.
        apiClient.verifyPhoneCode("sms", phoneNumber, customerId, verificationCode, callback);

    }

    @Override
    public void onClick(View v)
    {
        if (v == nextButton)
        {
            // Only exactly four characters after trimming are sent; e.g. "1234 " is sent as
            // "1234", while "123" is ignored without a message.
            String verificationCode = codeEditText.getText().toString().trim();
            if (verificationCode.length() == 4)
            {
                verifySmsCode(verificationCode);
                // The keyboard is hidden once a code is sent.
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
        else if (v == resendButton)
        {
            finish();
        }
    }

    /**
     * Reads the registration details from the start intent. Missing string extras stay null,
     * except facebookId, which becomes empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        nextButton = (RelativeLayout) findViewById(R.id.verify_phone_relativelayout_next);

        resendButton = (RelativeLayout) findViewById(R.id.verify_phone_relativelayout_resend);
        codeEditText = (EditText) findViewById(R.id.verify_phone_edittext_verification_code);
        hintTextView = (TextView) findViewById(R.id.verify_phone_textview_verification_code);
        backgroundImage = (ImageView) findViewById(R.id.verify_code_imageview_bg);

        nextButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);

        progressDialog = DialogFactory.createProgressDialog(this);

        apiClient = new ApiClient(this);
        customerCardCache = new CustomerCardCache(this);
        transactionStore = new TransactionStore(this);
        preferences = new SettingsStore(this);
        schemaHelper = new StampSchemaHelper(this);

        Intent startIntent = getIntent();

        customerId = startIntent.getIntExtra("cus_id", 0);
        username = startIntent.getStringExtra("cus_username");
        password = startIntent.getStringExtra("cus_password");
        type = startIntent.getStringExtra("cus_type");
        gender = startIntent.getStringExtra("cus_gender");
        age = startIntent.getIntExtra("cus_age", 0);
        notNow = startIntent.getBooleanExtra("is_not_now", false);

        phoneNumber = startIntent.getStringExtra("cus_phonenumber");

        facebookId = startIntent.getStringExtra("facebookID");

        if (facebookId == null)
        {
            facebookId = "";
        }

        setupViews();

    }

    /**
     * Unregistering here pairs with registering in onResume, so the receiver is only active while
     * the screen is in front.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(smsReceiver);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        ContextCompat.registerReceiver(this, smsReceiver, new IntentFilter("SmsMessage.intent.MAIN"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The code SMS that IncomingSms hands on while this screen is shown: its digits fill the code
     * field and are sent as with the next button.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Non-digits are stripped, e.g. "Code: 1234." becomes "1234". A missing extra becomes
            // "null" and then empty, and the next-button check ignores it.
            codeEditText.setText(String.valueOf(intent.getStringExtra("message")).replaceAll("\\D", ""));
            onClick(nextButton);
        }
    };
}

/*
 * Runs the phone-number step of account verification. It takes the customer's details from the
 * launching intent and checks the typed number with Validators. Once RECEIVE_SMS is handled, it
 * asks the server through ApiClient to send an SMS code. A successful reply with response_code 0
 * forwards every customer field plus the phone number to VerifyCodeActivity. The clickable flag on
 * enterButton blocks repeat requests: it is cleared when a request starts and set again on
 * failure, on every reply path and in onResume.
 */
package com.pelderio.stamp;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import app.settings.ApiClient;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;
import app.settings.SettingsStore;
import app.settings.Validators;

import app.ui.SplashActivity;

import org.json.JSONObject;

import com.nostra13.universalimageloader.core.ImageLoader;

public class VerifyActivity extends SplashActivity
        implements
        View.OnClickListener {
    private static final String TAG = VerifyActivity.class.getSimpleName();

    /**
     * Its clickable flag is the only guard against sending two code requests at once.
     */
    private RelativeLayout enterButton;
    private EditText phoneEditText;
    private TextView hintTextView;
    private ImageView backgroundImage;
    private Dialog progressDialog;

    private ApiClient apiClient;
    private SettingsStore settingsStore;

    /**
     * These fields are copied from the launching intent in onCreate and passed on unchanged to
     * VerifyCodeActivity. phoneNumber is set from the text field on each Enter tap.
     */
    private int customerId;
    private String username, password, type, gender, phoneNumber, facebookId;
    private int age;
    private boolean isNotNow;

    /**
     * onRequestPermissionsResult matches this code to continue the request that was held back for
     * the permission prompt.
     */
    private final int permissionRequestCode = 10;

    public VerifyActivity() {
        // onCreate replaces this with the facebookID extra, and getStringExtra gives null when
        // that extra is absent.
        facebookId = "";
    }

    private void setupViews() {
        ImageLoader.getInstance().loadImage("drawable://" + R.drawable.stamp_bg_verify_phone,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        backgroundImage.setImageBitmap(loadedImage);
                    }
                });

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The hint overlay shows only while the field is empty. For example, typing "0"
                // hides it, and deleting back to "" shows it again.
                if (editable.length() > 0) {
                    hintTextView.setVisibility(View.GONE);
                } else {
                    hintTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        phoneEditText.setOnClickListener(this::onPhoneFieldClick);
    }

    private void onPhoneFieldClick(View v) {
        // Each tap on the field replaces its whole content with "+66" and puts the cursor at the
        // end. For example, "+66812" becomes "+66" after a tap.
        phoneEditText.setText("+66");
        phoneEditText.setSelection(phoneEditText.length());
    }

    private static void onInvalidDataDismiss(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Shows the progress dialog and sends an "sms" code request for phoneNumber and customerId.
     * OkHttp runs the callbacks on a background thread, so all view changes are posted with
     * runOnUiThread.
     */
    private void requestVerificationCode() {
        progressDialog.show();

        Callback requestVerifyCodeCallback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // No error is shown to the user on a network failure.
                runOnUiThread(() -> {
                    enterButton.setClickable(true);
                    progressDialog.dismiss();
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                // The body can be read only once and reading it does I/O, so it is read here on
                // the callback thread and the text is passed to the UI thread.
                final String responseString = response.body().string();
                runOnUiThread(() -> handleResponse(response, responseString));
            }

            private void handleResponse(Response response, String responseString) {
                // isSuccessful means an HTTP status in the 200 range. Any other status goes to
                // ErrorHandler with the body already read.
                if (response.isSuccessful()) {
                    try {
                        enterButton.setClickable(true);
                        final JSONObject jsonObject = new JSONObject(responseString);

                        // The server timestamp is saved through setTimeDiff before response_code
                        // is checked, so it is stored whatever the code. A missing key throws and
                        // leads to the error dialog.
                        long timestamp = jsonObject.getLong("timestamp");
                        settingsStore.setTimeDiff(timestamp);

                        final int statusCode = jsonObject.getInt("response_code");

                        // Only code 0 moves on to code entry. Any other code leaves the user here
                        // with the button enabled again and no message.
                        if (statusCode == 0) {
                            Intent intent = new Intent(VerifyActivity.this, VerifyCodeActivity.class);
                            // These are the same extra keys this activity reads in onCreate, plus
                            // cus_phonenumber from this step.
                            intent.putExtra("cus_id", customerId);
                            intent.putExtra("cus_username", username);
                            intent.putExtra("cus_password", password);
                            intent.putExtra("cus_type", type);
                            intent.putExtra("cus_gender", gender);
                            intent.putExtra("cus_age", age);
                            intent.putExtra("is_not_now", isNotNow);
                            intent.putExtra("facebookID", facebookId);
                            intent.putExtra("cus_phonenumber", phoneNumber);

                            startActivity(intent);
                        }
                    } catch(Exception e) {
                        enterButton.setClickable(true);
                        // A malformed body or a missing field shows the generic error dialog.
                        DialogFactory.createErrorDialog(
                                VerifyActivity.this,
                                getString(R.string.error_occurred)
                        ).show();
                    }
                } else {
                    enterButton.setClickable(true);
                    ErrorHandler.handleErrorResponse(VerifyActivity.this, response, responseString);
                }
            }
        };

        // The callback above is passed in here, and all of its paths set enterButton clickable
        // again.
        apiClient.requestPhoneCode("sms", phoneNumber, customerId, requestVerifyCodeCallback);
    }

    @Override
    public void onClick(View v) {
        // Only enterButton is registered with this listener, so other views never reach this code.
        if(v == enterButton) {
            // The number is read at tap time and kept in the field, because
            // onRequestPermissionsResult sends it later without reading the text again.
            phoneNumber = phoneEditText.getText().toString();

            if (Validators.isValidPhone(phoneNumber)) {
                try {
                    // IncomingSms can read the code SMS only with RECEIVE_SMS; the request goes on in
                    // onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, permissionRequestCode);
                        return;
                    }
                    // The button is disabled before the request goes out, so a second tap cannot
                    // send a second code request.
                    enterButton.setClickable(false);
                    requestVerificationCode();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // An invalid number shows a dialog whose button only dismisses it. No request is
                // sent.
                Dialog dialog = DialogFactory.createConfirmDialog(this, getString(R.string.invalid_data), VerifyActivity::onInvalidDataDismiss);
                dialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        // The keyboard starts hidden. onClick and onRequestPermissionsResult hide it again when a
        // request is sent.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        enterButton = (RelativeLayout) findViewById(R.id.verify_phone_relativelayout_enter);
        phoneEditText = (EditText) findViewById(R.id.verify_phone_edittext_phone_number);
        hintTextView = (TextView) findViewById(R.id.verify_phone_textview_phone_number);
        backgroundImage = (ImageView) findViewById(R.id.verify_phone_imageview_bg);

        enterButton.setOnClickListener(this);

        progressDialog = DialogFactory.createProgressDialog(this);

        apiClient = new ApiClient(this);
        settingsStore = new SettingsStore(this);

        final Intent intent = getIntent();
        // Missing extras become 0 for the ids and age and false for is_not_now.
        customerId = intent.getIntExtra("cus_id", 0);
        username = intent.getStringExtra("cus_username");
        password = intent.getStringExtra("cus_password");
        type = intent.getStringExtra("cus_type");
        gender = intent.getStringExtra("cus_gender");
        age = intent.getIntExtra("cus_age", 0);
        isNotNow = intent.getBooleanExtra("is_not_now", false);
        facebookId = intent.getStringExtra("facebookID");

        // Must run after the views are found, because it uses phoneEditText, hintTextView and
        // backgroundImage.
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        if(requestCode == permissionRequestCode) {
            try {
                // Repeats the request steps from onClick's granted path, using the phoneNumber
                // that onClick stored before asking for the permission.
                enterButton.setClickable(false);
                requestVerificationCode();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the button whenever the screen returns to the foreground, for example when
        // coming back from VerifyCodeActivity.
        enterButton.setClickable(true);
    }
}

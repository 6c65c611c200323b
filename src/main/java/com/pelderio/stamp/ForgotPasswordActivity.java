/*
 * Lets a user ask for a password reset by entering an email address. onCreate binds the views,
 * builds the API client and settings store, and makes the activity the click listener for the
 * enter area and the close button. A tap on enter trims and checks the address, and only a valid
 * one reaches requestPasswordReset. The server reply arrives on an OkHttp callback thread, so
 * every UI reaction is posted to the main thread with runOnUiThread. A keyboard watcher on the
 * email field hides the close button while the soft keyboard is up.
 */
package com.pelderio.stamp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import app.settings.ApiClient;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;
import app.settings.SettingsStore;
import app.settings.Validators;

import app.ui.SplashActivity;

import com.pelderio.stamp.view.KeyboardVisibilityWatcher;

import org.json.JSONObject;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ForgotPasswordActivity extends SplashActivity implements View.OnClickListener {

    private static final String logTag = ForgotPasswordActivity.class.getSimpleName();

    private EditText emailField;
    private Button closeButton;
    private ImageView backgroundView;
    private RelativeLayout enterLayout;
    private ApiClient apiClient;
    private SettingsStore preferences;

    /**
     * Posts the address to the "forgot_password" endpoint and returns at once; the outcome shows
     * only through the dialogs raised later by the callback.
     */
    private void requestPasswordReset(String email) {
        Callback passwordRequestCb = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Covers requests that got no HTTP reply at all; the dialog work is posted to the
                // main thread because it cannot run on the OkHttp thread.
                runOnUiThread(() -> ErrorHandler.handleNetworkError(ForgotPasswordActivity.this, e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read here, off the main thread, because reading it is blocking I/O
                // and the stream can be consumed only once; the lambda then uses this string.
                final String responseBody = response.body().string();
                runOnUiThread(() -> {
                    if (response.isSuccessful()) {
                        try {
                            JSONObject responseJSON = new JSONObject(responseBody);
                            // The server timestamp is stored before the response code is checked,
                            // so it is saved even when the reset is refused.
                            preferences.setTimeDiff(responseJSON.getLong("timestamp"));

                            int responseCode = responseJSON.getInt("response_code");
                            // Code 0 means the mail went out, and the dialog's button closes the
                            // screen; any other code shows the server's response_message and
                            // leaves the screen open so the user can correct the address.
                            if (responseCode == 0) {
                                DialogFactory.createConfirmDialog(ForgotPasswordActivity.this, getString(R.string.your_password_has_been_sent_to), (dialog, which) -> finish()).show();
                            } else {
                                DialogFactory.createConfirmDialog(ForgotPasswordActivity.this, responseJSON.getString("response_message"), (dialog, which) -> dialog.dismiss()).show();
                            }
                        } catch (Exception e) {
                            // Reached when the body is not JSON or lacks "timestamp",
                            // "response_code" or "response_message"; a missing timestamp also
                            // means setTimeDiff is never called.
                            DialogFactory.createErrorDialog(ForgotPasswordActivity.this, getString(R.string.error_occurred)).show();
                        }
                    } else {
                        // Non-2xx statuses go to ErrorHandler together with the body already read
                        // above.
                        ErrorHandler.handleErrorResponse(ForgotPasswordActivity.this, response, responseBody);
                    }
                });
            }
        };

        apiClient.postWithEmail("forgot_password", email, passwordRequestCb);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the layout does not jump while the
     * keyboard opens or closes.
     */
    private void onKeyboardVisibilityChanged(boolean keyboardShown) {
        if (keyboardShown) {
            closeButton.setVisibility(View.INVISIBLE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == enterLayout) {
            String email = emailField.getText().toString().trim();

            // Empty and malformed addresses get the same dialog and send nothing; for example "
            // " trims to "" and fails the first check.
            if (Validators.isNotEmpty(email)) {
                if (Validators.isValidEmail(email)) {
                    requestPasswordReset(email);
                } else {
                    DialogFactory.createConfirmDialog(this, getString(R.string.invalid_data), (dialog, which) -> dialog.dismiss()).show();
                }
            } else {
                DialogFactory.createConfirmDialog(this, getString(R.string.invalid_data), (dialog, which) -> dialog.dismiss()).show();
            }
        } else if (v == closeButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);
        // Keeps the keyboard closed when the screen opens, so it appears only after the user taps
        // the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        emailField = (EditText) findViewById(R.id.forgot_password_edittext_email);
        enterLayout = (RelativeLayout) findViewById(R.id.forgot_password_relativelayout_enter);
        closeButton = (Button) findViewById(R.id.forgot_password_button_close);
        backgroundView = (ImageView) findViewById(R.id.forgot_password_imageview_bg);

        enterLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        apiClient = new ApiClient(this);
        preferences = new SettingsStore(this);

        // Universal Image Loader decodes the background from the drawable resource id on its own
        // thread, and the bitmap is set only when loading completes.
        ImageLoader.getInstance().loadImage("drawable://" + R.drawable.stamp_bg, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                backgroundView.setImageBitmap(loadedImage);
            }
        });

        // Hide the close button while the keyboard is shown
        KeyboardVisibilityWatcher keyboardVisibilityWatcher = new KeyboardVisibilityWatcher();
        keyboardVisibilityWatcher
                .observeKeyboard(emailField)
                .setListener(keyboardShown -> onKeyboardVisibilityChanged(keyboardShown));

    }
}

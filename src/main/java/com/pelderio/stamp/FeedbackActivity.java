/*
 * Feedback form. It prefills the email from the cached customer and checks that email, subject and
 * message are filled after trimming. It then posts them with the customer's id to the feedback
 * endpoint and answers the reply with a dialog on the UI thread. showSavedEmail runs in onCreate
 * and sets currentCustomer, whose id the done button later needs.
 */
package com.pelderio.stamp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import app.model.Customer;

import java.io.IOException;

import app.settings.ApiClient;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;
import app.settings.Validators;

import org.json.JSONObject;

import app.sync2.CustomerCardCache;

public class FeedbackActivity extends Activity implements
        View.OnClickListener {

    private final static String TAG = FeedbackActivity.class.getSimpleName();

    private LinearLayout titleBackButton;
    private TextView titleTextView;

    private EditText emailField;
    private EditText subjectField;
    private EditText messageField;
    private RelativeLayout doneButton;
    private Dialog progressDialog;

    private ApiClient apiClient;
    /**
     * Loaded from CustomerCardCache in showSavedEmail. onClick reads its id, so it must be set
     * before any submit.
     */
    private Customer currentCustomer;

    /**
     * The progress dialog is shown until the reply. With response_code 0, a thank-you dialog
     * appears, and its button closes this screen; any other code shows the server's
     * response_message.
     */
    private void submitFeedback(int customerId, String email, String subject, String message) {
        progressDialog.show();
        Callback callback = new Callback() {

            private void handleFailure(IOException e) {
                progressDialog.dismiss();
                ErrorHandler.handleNetworkError(FeedbackActivity.this, e);
            }

            // Button handler of the thank-you dialog: closing the dialog also closes the feedback
            // screen.
            private void dismissAndFinish(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }

            // Runs on the UI thread after onResponse has already dismissed the progress dialog.
            // Bad JSON or a missing response_code ends in the generic error dialog, and a non-2xx
            // status goes to ErrorHandler with the body.
            private void handleResponse(Response response, String body) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonResponse = new JSONObject(body);
                        final int responseCode = jsonResponse.getInt("response_code");
                        if (responseCode == 0) {
                            DialogFactory.createConfirmDialog(FeedbackActivity.this, getString(R.string.feed_back_thank_you_for_your_feedback), (dialog, which) -> {
                                dismissAndFinish(dialog, which);
                            }).show();
                        } else {
                            DialogFactory.createErrorDialog(FeedbackActivity.this, jsonResponse.getString("response_message")).show();
                        }
                    } catch (Exception e) {
                        DialogFactory.createErrorDialog(FeedbackActivity.this, getString(R.string.error_occurred)).show();
                    }
                } else {
                    ErrorHandler.handleErrorResponse(FeedbackActivity.this, response, body);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                FeedbackActivity.this.runOnUiThread(() -> handleFailure(e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                // The body is read before switching threads, since string() does network I/O.
                String body = response.body().string();
                FeedbackActivity.this.runOnUiThread(() -> handleResponse(response, body));
            }
        };
        apiClient.postSupportMessage(
                "feedback", customerId, email, subject, message, callback);
    }

    /**
     * Also sets the screen title. A TEMP customer, matched in any letter case, gets an empty email
     * field; any other type gets its stored username.
     */
    private void showSavedEmail() {
        titleTextView.setText(getString(R.string.feed_back_title));
        CustomerCardCache customerCardCache = new CustomerCardCache(this);
        currentCustomer = customerCardCache.getCustomer();
        // A null type would throw here, since equalsIgnoreCase is called on it.
        if (!currentCustomer.type.equalsIgnoreCase("TEMP")) {
            emailField.setText(currentCustomer.username);
        } else {
            emailField.setText("");
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v == titleBackButton) {
            this.finish();
        } else if (v == doneButton) {
            // Trimmed before checking and sending, so surrounding whitespace is neither validated
            // nor posted.
            final String email = emailField.getText().toString().trim();
            final String subject = subjectField.getText().toString().trim();
            final String message = messageField.getText().toString().trim();

            if (Validators.isNotEmpty(email) &&
                    Validators.isNotEmpty(subject) &&
                    Validators.isNotEmpty(message)) {

                submitFeedback(currentCustomer.id, email, subject, message);
            } else {
                // Any empty field shows wrong_input. Its button only dismisses the dialog, and the
                // entered text stays.
                DialogFactory.createConfirmDialog(FeedbackActivity.this, getString(R.string.wrong_input), (dialog, which) -> {
                    dismissDialog(dialog, which);
                }).show();
            }
        }
    }

    /**
     * Views, listeners and the progress dialog are set up first. showSavedEmail runs last because
     * it writes to titleTextView and emailField.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        titleBackButton = (LinearLayout) findViewById(R.id.title_bar_back);
        titleTextView = (TextView) findViewById(R.id.title_bar_normal_textview_title);
        emailField = (EditText) findViewById(R.id.feedback_edittext_email);
        subjectField = (EditText) findViewById(R.id.feedback_edittext_subject);
        messageField = (EditText) findViewById(R.id.feedback_edittext_message);
        doneButton = (RelativeLayout) findViewById(R.id.feedback_relativelayout_done);

        titleBackButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        apiClient = new ApiClient(this);
        progressDialog = DialogFactory.createProgressDialog(this);

        showSavedEmail();
    }
}

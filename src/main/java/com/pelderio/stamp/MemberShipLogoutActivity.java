/*
 * onCreate reads the card and customer ids, fills the title from the stored card and the name and
 * points from the cached member, and registers a sync listener. The logout button asks for
 * confirmation, then logout posts the ids. handleResponse checks the HTTP status and response_code
 * on the UI thread, and a success starts a dynamic-data download. That download's onComplete sets
 * the result and finishes. A progress dialog stays up from the request until its answer or
 * failure.
 */
package com.pelderio.stamp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

import app.model.CardInfo;
import app.model.Customer;
import app.settings.ApiClient;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;
import app.sync.DataSyncManager;
import app.sync2.CardRepository;
import app.sync2.CustomerCardCache;
import app.ui.SplashActivity;

/**
 * Shows a membership card of the customer and signs it out. After a sign-out the cards are synced
 * again and the screen returns result code 11 with "login_success" false, as MemberShipLoginActivity
 * does for a membership that is not signed in.
 */
public class MemberShipLogoutActivity extends SplashActivity implements View.OnClickListener {
    private int cardId;
    private int customerId;
    private LinearLayout backButton;
    private RelativeLayout logoutButton;
    private Dialog progressDialog;
    private ApiClient apiClient;
    private DataSyncManager syncManager;

    /**
     * onComplete moves to the UI thread before setting the result, so it works whichever thread
     * the sync manager calls from. The screen closes after a logout only through this callback.
     */
    private final DataSyncManager.SyncListener syncListener = new DataSyncManager.SyncListener() {
        @Override
        public void onComplete() {
            runOnUiThread(() -> {
                Intent intent = new Intent();
                intent.putExtra("login_success", false);
                setResult(11, intent);
                finish();
            });
        }

        // The other two sync events are ignored here and leave the screen open.
        @Override
        public void onUpdateRequired(int updateType) {
        }

        @Override
        public void onInvalidCustomer() {
        }
    };

    private void logout() {
        progressDialog.show();
        Callback callback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The progress dialog is dismissed before the network error dialog appears.
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    ErrorHandler.handleNetworkError(MemberShipLogoutActivity.this, e);
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read once, here on the callback's thread, because reading it is
                // blocking I/O; only the finished string goes to the UI thread.
                String body = response.body().string();
                runOnUiThread(() -> handleResponse(response, body));
            }
        };
        try {
            // The server expects the keys crd_id and cus_id.
            JSONObject data = new JSONObject().put("crd_id", cardId).put("cus_id", customerId);
            apiClient.postAction("membership", "logout", data.toString(), callback);
        } catch (Exception e) {
            // If building or sending the request throws, the dialog is closed without any message.
            progressDialog.dismiss();
        }
    }

    private void handleResponse(Response response, String body) {
        progressDialog.dismiss();
        // A non-2xx answer goes to ErrorHandler, which shows the server's response_message when it
        // has one.
        if (!response.isSuccessful()) {
            ErrorHandler.handleErrorResponse(this, response, body);
            return;
        }
        try {
            JSONObject json = new JSONObject(body);
            // response_code 0 means the logout succeeded. The result is not set here; it waits for
            // the sync listener's onComplete.
            if (json.getInt("response_code") == 0) {
                syncManager.downloadDynamicData(true);
            } else {
                // The server's message is shown, or the generic error text when response_message
                // is absent.
                DialogFactory.createErrorDialog(this, json.optString("response_message", getString(R.string.error_occurred))).show();
            }
        } catch (Exception e) {
            // An unparsable body or a missing response_code, where getInt throws, ends here with
            // the generic error.
            DialogFactory.createErrorDialog(this, getString(R.string.error_occurred)).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == logoutButton) {
            // logout is passed as the dialog's click listener instead of being called here, so the
            // request waits for the user's choice.
            DialogFactory.createOptionDialog(this, getString(R.string.membership_logout_message),
                    (dialog, which) -> logout(), true).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_ship_logout);

        // Missing extras give 0 for both ids.
        cardId = getIntent().getIntExtra("cardID", 0);
        customerId = getIntent().getIntExtra("customerID", 0);

        backButton = findViewById(R.id.title_bar_back);
        logoutButton = findViewById(R.id.membership_logout_button);
        // The listeners are attached before apiClient and progressDialog exist, which works
        // because clicks are delivered only after onCreate returns.
        backButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        // If the card is not stored, the title keeps its layout text.
        CardInfo card = new CardRepository(this).getCard(cardId);
        if (card != null) ((TextView) findViewById(R.id.title_bar_normal_textview_title)).setText(card.name);

        // If no cached member is found, the name and points views keep their layout text.
        Customer member = new CustomerCardCache(this).getCustomerCardByCardId(cardId, true);
        if (member != null) {
            // Null name parts become empty, and trim removes the joining space, so a first name
            // alone gives "<first> " and then "<first>".
            String name = (member.firstName == null ? "" : member.firstName) + " " + (member.lastName == null ? "" : member.lastName);
            ((TextView) findViewById(R.id.membership_logout_name)).setText(name.trim());
            ((TextView) findViewById(R.id.membership_logout_points)).setText(String.valueOf(member.points));
        }

        apiClient = new ApiClient(this);
        progressDialog = DialogFactory.createProgressDialog(this);
        syncManager = new DataSyncManager(this);
        // The listener must be set before any download starts, because its onComplete is what
        // closes the screen after a logout.
        syncManager.setDynamicListener(syncListener);
    }
}

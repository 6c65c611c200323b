/*
 * Checks the local session each time the activity comes to the front. It first handles a faulty
 * cached customer row, then looks at the session. If the API session has expired while the user is
 * still logged in, it asks DataSyncManager for a new token when online, or logs out to
 * LoginActivity when offline. A failed token refresh also logs out, and a successful one leaves
 * the activity as it is.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.pelderio.stamp.LoginActivity;
import com.pelderio.stamp.WelcomeActivity;

import app.model.Customer;
import app.settings.ApiClient;
import app.settings.AppGlobals;
import app.settings.NetworkChecker;
import app.settings.SettingsStore;
import app.stamp.db.StampSchemaHelper;
import app.sync.DataSyncManager;
import app.sync2.CustomerCardCache;

public class SessionCheckActivity extends FragmentActivity {
    private DataSyncManager syncManager;
    private CustomerCardCache customerCardCache;
    private SettingsStore settingsStore;
    private ApiClient apiClient;
    private NetworkChecker networkChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customerCardCache = new CustomerCardCache(this);
        settingsStore = new SettingsStore(this);
        apiClient = new ApiClient(this);
        syncManager = new DataSyncManager(this);
        networkChecker = new NetworkChecker(this);
    }

    /**
     * Runs only when a faulty customer row is cached (countCustomers counts rows with an id of 0 or
     * less, or of type TEMP, and one fixed id); it wipes local data and restarts the task at
     * WelcomeActivity.
     */
    private void showWelcomeIfNeeded() {
        if (customerCardCache.countCustomers() <= 0) return;
        StampSchemaHelper dbHelper = new StampSchemaHelper(this);
        dbHelper.wipeAllData();
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("is_not_now", true);
        startActivity(intent);
        finish();
    }

    private void checkSession() {
        // Both conditions must hold; an expired session of a logged-out user is left alone.
        if (apiClient.isSessionExpired() && settingsStore.isLoggedIn()) {
            if (networkChecker.isNetworkAvailable()) {
                Customer user = customerCardCache.getCustomer();
                // The listener is set before refreshToken so the result reaches loginCallback.
                syncManager.setTokenListener(loginCallback);
                syncManager.refreshToken(user.id);
            } else {
                // Offline the token cannot be renewed, so the stored state is reset and the task
                // is cleared, leaving LoginActivity as its only screen.
                settingsStore.resetState();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("is_not_now", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    DataSyncManager.TokenListener loginCallback = new DataSyncManager.TokenListener() {
        @Override
        public void onTokenResult(boolean success) {
            if (!success) {
                settingsStore.resetState();
                Intent intent = new Intent(SessionCheckActivity.this, LoginActivity.class);
                intent.putExtra("is_not_now", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        AppGlobals.isDialogShown = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isDialogShown is true exactly while this activity is between onResume and onPause.
        AppGlobals.isDialogShown = true;
        showWelcomeIfNeeded();
        // Runs even when showWelcomeIfNeeded has just wiped data and called finish, since finish
        // does not return from onResume.
        checkSession();
    }
}

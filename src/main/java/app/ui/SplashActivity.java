/*
 * On every resume it clears local data and restarts at WelcomeActivity if a faulty customer row is
 * cached, then handles an expired session. When the user is logged in and the API session has
 * expired, it requests a new token while online. While offline, it resets the stored state and
 * opens LoginActivity instead. The token result comes back through loginCallback, which logs out
 * the same way only when the refresh failed.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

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

public class SplashActivity extends AppCompatActivity {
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
     * less, or of type TEMP, and one fixed id); it wipes all local data, then clears the task and
     * opens WelcomeActivity.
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
        // Nothing happens unless the API session has expired and the settings store still reports
        // a login.
        if (apiClient.isSessionExpired() && settingsStore.isLoggedIn()) {
            if (networkChecker.isNetworkAvailable()) {
                Customer user = customerCardCache.getCustomer();
                // Set first, so the result of refreshToken is delivered to loginCallback.
                syncManager.setTokenListener(loginCallback);
                syncManager.refreshToken(user.id);
            } else {
                // The token cannot be renewed offline, so the task is cleared and LoginActivity
                // becomes its only screen.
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
            // A successful refresh needs no action and keeps this activity open.
            if (!success) {
                settingsStore.resetState();
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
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
        // Raised for exactly the span between onResume and onPause.
        AppGlobals.isDialogShown = true;
        showWelcomeIfNeeded();
        // Still runs after a wipe in showWelcomeIfNeeded, because finish does not leave onResume
        // early.
        checkSession();
    }
}

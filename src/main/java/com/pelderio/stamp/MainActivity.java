/*
 * Hosts the app's main screen: a bottom navigation bar whose four items each swap a new fragment
 * into one container, with the outgoing fragment's saved state kept in a map keyed by tab id and
 * handed to that tab's next fragment. Each resume starts a sync through DataSyncManager with two
 * listeners: one dismisses the loading dialog and reloads merchants, the other moves to the
 * notification tab when the activity was opened from a push. It also asks for location and
 * notification permissions, copies the device position into AppGlobals, and sends the FCM token to
 * the server. Incoming notifications can be shown as an in-app popup that relaunches this
 * activity, and a rejected customer gets a dialog that resets settings and opens login in a new
 * task.
 */
package com.pelderio.stamp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.base.BaseFragment;
import app.data.AccountStore;
import app.sync2.BranchDistanceUpdater;
import app.model.Customer;
import app.settings.ApiClient;
import app.settings.AppFlags;
import app.settings.AppGlobals;
import app.settings.DialogFactory;
import app.settings.LocationService;
import app.settings.NetworkChecker;
import app.settings.SettingsStore;
import app.sync.DataSyncManager;
import app.ui.CardListFragment;
import app.ui.MainRewardFragment;
import app.ui.MerchantListFragment;
import app.ui.NotificationFragment;
import app.ui.SessionCheckActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.snackbar.Snackbar;
import com.facebook.login.LoginManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import com.google.android.gms.tasks.Task;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

public class MainActivity extends SessionCheckActivity {

    // A reference to the latest instance of MainActivity
    public static MainActivity instance;
    
    /**
     * Constants
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * These menu item ids do three jobs: they identify the tapped item, they are the keys of
     * fragmentStates, and they are the values held in currentTab.
     */
    private static final int MERCHANT_TAB = R.id.tabbar_navigation_merchants;
    private static final int REWARD_TAB = R.id.tabbar_navigation_rewards;
    private static final int CARD_TAB = R.id.tabbar_navigation_cards;
    private static final int NOTIFICATION_TAB = R.id.tabbar_navigation_notifications;
    /**
     * Each tag names one tab's fragment in the fragment manager; addTabFragment uses it to skip a
     * tab that is already shown, and isTabActive uses it to find the fragment.
     */
    private static final String MERCHANT_FRAGMENT_TAG = "merchants";
    private static final String REWARD_FRAGMENT_TAG = "rewards";
    private static final String CARD_FRAGMENT_TAG = "cards";
    private static final String NOTIFICATION_FRAGMENT_TAG = "notification";

    /**
     * Members used for this activity
     */
    private final int locationRequestCode = 20;
    /**
     * Set up in onCreate and exposed by getters so other screens can share one loader and one set
     * of display options.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private DataSyncManager syncManager;
    private SettingsStore settingsStore;
    private ApiClient apiClient;
    private NetworkChecker networkChecker;
    private LocationService locationService;
    private BranchDistanceUpdater branchDistanceUpdater;
    /**
     * Created in onCreate, shown by startSync, and dismissed by the sync listeners or the
     * termination dialog path.
     */
    private Dialog loadingDialog;

    /**
     * Keeps only the most recent popup, so onDestroy can cancel it; each new popup replaces the
     * reference.
     */
    private Crouton popupNotification;

    /**
     * Set from the launch intent by handlePushIntent and cleared by dynamicDataListener after its
     * first switch to the notification tab, so the switch happens once per launch.
     */
    private boolean isPushLaunch = false;
    /**
     * Saved fragment state per tab id; replaced from savedInstanceState in onCreate and written
     * back in onSaveInstanceState, so each tab's state survives recreation.
     */
    private SparseArray<Fragment.SavedState> fragmentStates = new SparseArray<Fragment.SavedState>();
    /**
     * The tab whose fragment is in the container, used as the key when that fragment's state is
     * saved; the merchant default matches the first fragment onCreate adds.
     */
    private int currentTab = MERCHANT_TAB;

    /**
     * Registered as a field initializer, which meets the AndroidX rule that launchers be
     * registered before the activity is started.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), MainActivity::onNotificationReady);

    /**
     * Only a grant is logged; a denial does nothing further.
     */
    private static void onNotificationReady(Boolean granted) {
        if (granted) {
            Log.i(TAG, "Notification ready");
        }
    }

    /**
     * Asks Firebase for the registration token asynchronously; the result reaches onFcmTokenResult
     * when the task completes.
     */
    private void fetchFcmToken() {
        FirebaseMessaging.getInstance()
            .getToken()
            .addOnCompleteListener(this::onFcmTokenResult);
    }

    /**
     * A failed task is logged and ends here, so no server update is sent; a success passes the
     * token to updateRegistrationId.
     */
    private void onFcmTokenResult(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.i(TAG, "Fetching FCM registration token failed", task.getException());
            return;
        }
        updateRegistrationId(task.getResult());
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions return at
     * once. Three outcomes follow: already granted is just logged, a needed rationale shows a
     * snackbar whose action opens app settings, otherwise the system prompt is launched.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Notification permission : OK.");
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            Snackbar.make(findViewById(R.id.main_relative_layout),
                getString(R.string.noti_show_permission_rationale_text),
                Snackbar.LENGTH_LONG).setAction(R.string.noti_go_to_setting, this::openAppSettings).show();
        } else {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Opens the system details screen for the package named in the URI, where the user can grant
     * the permission by hand.
     */
    private void openAppSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:com.pelderio.stamp"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Saves the state of the fragment currently shown before switching to the new tab
    private void saveCurrentTabState(int newTab) {
        // The fragment is looked up by container id, not tag, so whatever is shown is saved. The
        // put must use currentTab before it changes: switching from cards to rewards stores the
        // card fragment's state under CARD_TAB, then currentTab becomes REWARD_TAB.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_framelayout_container);
        if (current != null) {
            fragmentStates.put(currentTab, getSupportFragmentManager().saveFragmentInstanceState(current));
        }
        currentTab = newTab;
    }

    private final NavigationBarView.OnItemSelectedListener tabSelectListener =
            this::onTabItemSelected;

    /**
     * Each known item id maps to its tag; returning false for any other id tells the navigation
     * bar not to show that item as selected.
     */
    private boolean onTabItemSelected(MenuItem item) {
        if (item.getItemId() == MERCHANT_TAB) {
            addTabFragment(item.getItemId(), MERCHANT_FRAGMENT_TAG);
        } else if (item.getItemId() == REWARD_TAB) {
            addTabFragment(item.getItemId(), REWARD_FRAGMENT_TAG);
        } else if (item.getItemId() == CARD_TAB) {
            addTabFragment(item.getItemId(), CARD_FRAGMENT_TAG);
        } else if (item.getItemId() == NOTIFICATION_TAB) {
            addTabFragment(item.getItemId(), NOTIFICATION_FRAGMENT_TAG);
        } else {
            return false;
        }
        return true;
    }

    private void addTabFragment(int tabId, String tag) {
        // Replace leaves only one fragment in the container, so a tag already found means that tab
        // is showing; reselecting it neither saves state nor builds a new fragment.
        if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }
        saveCurrentTabState(tabId);
        addFragment(tag, tabId);
    }

    /**
     * A new fragment is built on every switch; its earlier state, if any, comes from
     * fragmentStates, and a tab never saved gets null from the SparseArray and starts fresh.
     */
    private void addFragment(String tag, int tabId) {
        BaseFragment newFragment;
        if (tabId == MERCHANT_TAB) {
            newFragment = new MerchantListFragment();
        } else if (tabId == REWARD_TAB) {
            newFragment = new MainRewardFragment();
        } else if (tabId == CARD_TAB) {
            newFragment = new CardListFragment();
        } else if (tabId == NOTIFICATION_TAB) {
            newFragment = new NotificationFragment();
        } else {
            newFragment = null;
        }
        // An unknown tab id leaves newFragment null, so this throws NullPointerException before
        // any transaction is started.
        Objects.requireNonNull(newFragment);
        newFragment.setInitialSavedState(fragmentStates.get(tabId));

        // commit only schedules the replace for a later main-loop pass, which is why onCreate can
        // call this before setContentView has created the container.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.main_framelayout_container, newFragment, tag)
            .commit();
    }

    /**
     * True only when a fragment with this tag exists and its isVisible() check passes. An unknown tag, or
     * a tab not in the manager, gives false.
     */
    public boolean isTabActive(String tag) {
        // A null from the lookup casts without error and falls through to false. The tag itself
        // must not be null, since switching on a null String throws NullPointerException.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
        switch (tag) {
            case REWARD_FRAGMENT_TAG: {
                MainRewardFragment reward = (MainRewardFragment) frag;
                if (reward != null && reward.isVisible()) {
                    return true;
                }
                break;
            }
            case CARD_FRAGMENT_TAG: {
                CardListFragment card = (CardListFragment) frag;
                if (card != null && card.isVisible()) {
                    return true;
                }
                break;
            }
            case NOTIFICATION_FRAGMENT_TAG: {
                NotificationFragment notification = (NotificationFragment) frag;
                if (notification != null && notification.isVisible()) {
                    return true;
                }
                break;
            }
            case MERCHANT_FRAGMENT_TAG: {
                MerchantListFragment merchant = (MerchantListFragment) frag;
                if (merchant != null && merchant.isVisible()) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public DisplayImageOptions getImageOptions() {
        return imageOptions;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * With a fix from LocationService, its coordinates go into AppGlobals and updates stop;
     * without one, the stored AppGlobals latitude and longitude are copied instead. Called after
     * getLocation in onCreate and from the permission result.
     */
    public void initLocation() {
        if (locationService.isLocationAvailable()) {
            AppGlobals.currentLatitude = locationService.getLatitude();
            AppGlobals.currentLongitude = locationService.getLongitude();
            locationService.stopUpdates();
        } else {
            AppGlobals.currentLatitude = AppGlobals.latitude;
            AppGlobals.currentLongitude = AppGlobals.longitude;
        }
    }

    public void refreshData() {
        branchDistanceUpdater.updateBranchDistance();
    }

    /**
     * A sync starts only when the session has not expired, the loading dialog is not already up,
     * the network is available and no update is required. The dialog check keeps a second resume
     * during a running sync from starting another one. Both listeners are set before the version
     * check and the dynamic download begin.
     */
    private void startSync() {
        if (!apiClient.isSessionExpired()) {
            if (!loadingDialog.isShowing() && loadingDialog != null
                    && networkChecker.isNetworkAvailable()
                    && !AppGlobals.isUpdateRequired) {
                loadingDialog.show();
                if (networkChecker.isNetworkAvailable()) {
                    syncManager.setStaticListener(appVersionListener);
                    syncManager.setDynamicListener(dynamicDataListener);
                    syncManager.checkAppVersion(true);
                    syncManager.downloadDynamicData(true);
                }
            }
        }
        // Branch distances are recomputed on every call, even when the sync above is skipped, for
        // example when offline.
        refreshData();
    }

    public void showLoading() {
        loadingDialog.show();
    }

    /**
     * hide keeps the dialog for reuse by the next showLoading, unlike the dismiss calls in the
     * listeners.
     */
    public void hideLoading() {
        loadingDialog.hide();
    }

    /**
     * May be called from any thread; the popup is built on the UI thread, using the title as its
     * message text.
     */
    public void showPopup(final String title, final String description,
                          final int targetID, final int targetType, final int targetSubID,
                          final int notificationSubType, final int userNotificationID) {
        // Run on UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                showPopupNotification(title, userNotificationID);
            }
        });
    }

    /**
     * The root is passed only for layout parameters, with attachToRoot false, because Crouton
     * attaches the view itself when shown.
     */
    private void showPopupNotification(String msg, final int userNotificationID) {
        // Inflate the crouton view
        View view = LayoutInflater.from(this).inflate(R.layout.popup_notification,
            (ViewGroup) findViewById(R.id.main_relative_layout), false);

        final RelativeLayout notificationContainer = (RelativeLayout) view.findViewById(R.id.popup_notification_relativelayout_container);
        TextView messageView = (TextView) notificationContainer.findViewById(R.id.popup_notification_textview);
        Button closeButton = (Button) view.findViewById(R.id.popup_notification_button_close);

        // Render the notification popup
        final Crouton popup = Crouton.make(this, view);
        popupNotification = popup;
        // The popup stays up for 5000 ms unless closed earlier.
        popup.setConfiguration(new Configuration.Builder().setDuration(5000).build());
        messageView.setText(msg);

        // Register tapping events
        notificationContainer.setOnClickListener(v -> openFromPush(userNotificationID, v));
        // Tapping the popup body relaunches through openFromPush; the close button only hides this
        // popup.
        closeButton.setOnClickListener(v -> dismissPopup(popup, v));

        // Show the popup
        popup.show();
    }

    private static void dismissPopup(Crouton popup, View view) {
        popup.hide();
    }

    /**
     * The extras mirror those read by handlePushIntent, so the started instance goes to the
     * notification tab after its first sync; finish() then ends this instance.
     */
    private void openFromPush(int userNotificationID, View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isPush", true);
        intent.putExtra("userNotificationID", userNotificationID);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Must run in onCreate before the first sync completes, because dynamicDataListener reads
     * isPushLaunch to switch to the notification tab. A missing id is stored as -1.
     */
    private void handlePushIntent() {
        Intent intent = getIntent();
        isPushLaunch = intent.getBooleanExtra("isPush", false);
        if (isPushLaunch) {
            Log.i(TAG, "push content available");
            // The id is kept in a static field of NotificationFragment rather than in fragment
            // arguments, so it is set before any tab switch builds that fragment.
            NotificationFragment.pendingNotificationId = intent.getIntExtra("userNotificationID", -1);
        }
    }

    /**
     * Receives the version-check results. Each callback moves to the UI thread before touching
     * dialogs or views.
     */
    private DataSyncManager.SyncListener appVersionListener = new DataSyncManager.SyncListener() {
        @Override
        public void onComplete() {
            // The isShowing guard means a completion arriving after the dialog was dismissed, for
            // example by the termination path, does nothing.
            if (loadingDialog.isShowing() && loadingDialog != null &&
                    !AppGlobals.isUpdateRequired) {
                // Run on UI thread
                runOnUiThread(() -> onSyncSuccess());
            }
        }

        @Override
        public void onUpdateRequired(final int updateCondition) {
            runOnUiThread(() -> showUpdateDialog(updateCondition));
        }

        @Override
        public void onInvalidCustomer() {
            // Run on UI thread
            runOnUiThread(() -> showTerminationError());
        }

        // Dismisses the dialog and, if the merchant tab is visible, reloads it with the static
        // filterType and lastFilter so the current filter stays. Any exception is logged and
        // swallowed so the activity keeps running.
        private void onSyncSuccess() {
            try {
                loadingDialog.dismiss();

                if (isTabActive(MERCHANT_FRAGMENT_TAG)) {
                    MerchantListFragment merchantListFragment = (MerchantListFragment) getSupportFragmentManager().findFragmentByTag(MERCHANT_FRAGMENT_TAG);
                    // isTabActive returning true means the fragment was found, so this check
                    // passes there.
                    Objects.requireNonNull(merchantListFragment);
                    merchantListFragment.loadMerchants(MerchantListFragment.filterType,
                            MerchantListFragment.lastFilter);
                }

            } catch (Exception e) {
                Log.e(TAG, "onSyncSuccess error", e);
            }
        }

        /**
         * Displays the update dialog
         */
        private void showUpdateDialog(int condition) {
            Log.i(TAG, "updateCondition : " + condition);
            // DialogFactory builds the dialog from the condition code; this method only logs and
            // shows it.
            Dialog dialog = DialogFactory.createUpdateDialog(MainActivity.this, condition);
            dialog.show();
        }

        /**
         * Displays the termination error dialog
         */
        private void showTerminationError() {
            // Hide Progress dialog
            if (loadingDialog.isShowing() && loadingDialog != null &&
                    !AppGlobals.isUpdateRequired)
                loadingDialog.dismiss();

            // Show Termination Error Dialog
            Dialog dialog = DialogFactory
                    .createDialog(
                            MainActivity.this,
                            getString(R.string.user_termination_error_message),
                            (dialog1, which) -> onLogoutConfirmed(dialog1, which)
                    );
            // The dialog's button runs onLogoutConfirmed.
            dialog.show();
        }

        // Clears the stored session and opens login in a new, cleared task, so Back cannot return
        // to this screen. The Facebook check needs a stored customer whose type is not null.
        private void onLogoutConfirmed(DialogInterface dialog, int which) {
            // If App is linked with facebook, log out of facebook
            boolean isFacebookUser = new AccountStore(MainActivity.this)
                    .getCustomer()
                    .type
                    .equalsIgnoreCase("FACEBOOK");
            if (isFacebookUser) {
                LoginManager.getInstance().logOut();
            }

            // Stored settings are reset before the login activity is started.
            settingsStore.resetState();
            // Launch the login activity
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            intent.putExtra("is_not_now", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Receives the dynamic data results. Unlike appVersionListener, onComplete runs its success
     * step with no dialog check.
     */
    private DataSyncManager.SyncListener dynamicDataListener = new DataSyncManager.SyncListener() {

        @Override
        public void onComplete() {
            // Run on ui thread
            runOnUiThread(() -> onSyncSuccess());
        }

        @Override
        public void onUpdateRequired(final int updateCondition) {
            runOnUiThread(() -> showUpdateDialog(updateCondition));
        }

        @Override
        public void onInvalidCustomer() {
            // Run on UI thread
            runOnUiThread(() -> showTerminationError());
        }

        /**
         * Displays the update dialog
         */
        private void showUpdateDialog(int condition) {
            Log.i(TAG, "updateCondition : " + condition);
            Dialog dialog = DialogFactory.createUpdateDialog(MainActivity.this, condition);
            dialog.show();
        }

        /**
         * Displays the termination error dialog
         */
        private void showTerminationError() {
            // Hide Progress dialog
            if (loadingDialog.isShowing() && loadingDialog != null &&
                    !AppGlobals.isUpdateRequired)
                loadingDialog.dismiss();

            // Show Termination Error Dialog
            Dialog dialog = DialogFactory
                    .createDialog(
                            MainActivity.this,
                            getString(R.string.user_termination_error_message),
                            (dialog1, which) -> onLogoutConfirmed(dialog1, which)
                    );
            dialog.show();
        }

        // The Facebook check needs a stored customer whose type is not null; a Facebook account is
        // also logged out of the Facebook SDK. The cleared new task keeps Back from returning
        // here.
        private void onLogoutConfirmed(DialogInterface dialog, int which) {
            // If App is linked with facebook, log out of facebook
            boolean isFacebookUser = new AccountStore(MainActivity.this)
                    .getCustomer()
                    .type
                    .equalsIgnoreCase("FACEBOOK");
            if (isFacebookUser) {
                LoginManager.getInstance().logOut();
            }

            settingsStore.resetState();
            // Launch the login activity
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            intent.putExtra("is_not_now", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            finish();
        }

        // setSelectedItemId fires tabSelectListener, so the notification fragment is added through
        // the normal tab path with its state saved. Clearing the flag stops later syncs from
        // switching again; exceptions are logged and swallowed.
        private void onSyncSuccess() {
            try {
                if (isPushLaunch) {
                    BottomNavigationView tabLayout =
                            findViewById(R.id.main_container_tab_menu);
                    tabLayout.setSelectedItemId(NOTIFICATION_TAB);
                    isPushLaunch = false;
                }
            } catch (Exception e) {
                Log.e(TAG, "onSyncSuccess error", e);
            }
        }
    };

    /**
     * Result code 11 is the code MemberShipLoginActivity passes to setResult in finishWithResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If we got result code 11, that means that we did membership sign in
        if(resultCode == 11){
            Log.i(TAG, "got from membership sign in");

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when this window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // get the saved instance of state first
        if(savedInstanceState != null){
            //fragmentStates has to be checked if null, since it is a parcelable
            fragmentStates = savedInstanceState.getSparseParcelableArray("ContainerKey") != null ?
                    savedInstanceState.getSparseParcelableArray("ContainerKey") : fragmentStates;
            // On recreation the fragment manager restores the shown fragment itself, so only a
            // fresh launch adds the merchant tab; currentTab is restored so the next switch saves
            // that fragment under the right id.
            currentTab = savedInstanceState.getInt("CurrentTabKey");
        }
        else {
            // Show the merchant fragment
            addTabFragment(MERCHANT_TAB, MERCHANT_FRAGMENT_TAG);
        }

        // Key layout components for the activity
        setContentView(R.layout.activity_main);

        BottomNavigationView container =
                findViewById(R.id.main_container_tab_menu);
        // The navigation view exists only after setContentView, so the listener is attached here.
        container.setOnItemSelectedListener(tabSelectListener);

        // Initialize the modules used for this activity
        instance = this;
        // These modules are used by startSync in onResume, which always runs after onCreate.
        syncManager = new DataSyncManager(this);
        settingsStore = new SettingsStore(this);
        apiClient = new ApiClient(this);
        networkChecker = new NetworkChecker(this);
        locationService = new LocationService(this);
        branchDistanceUpdater = new BranchDistanceUpdater(this);

        // Must exist before onResume, because startSync reads its state.
        loadingDialog = DialogFactory.createProgressDialog(this);
        // updateRegistrationId uses apiClient and settingsStore, both built above.
        fetchFcmToken();

        // Initialize image loader to have misc option
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.white)
                .showImageForEmptyUri(R.color.white)
                .showImageOnFail(R.color.white)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();

        // The options above show white while loading, for an empty URI and on failure, cache on
        // disk but not in memory, and downsample by powers of two.
        imageLoader = ImageLoader.getInstance();
        // The locale is applied before onResume sets the tab titles from string resources.
        settingsStore.applyLocale(this, settingsStore.getLanguage());
        handlePushIntent();

        // Initialize the location updates
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale needed, OK requests the permission and Cancel does nothing, so
            // initLocation is not called and the AppGlobals current coordinates keep their earlier
            // values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setMessage("You need to allow access to location service to explore merchants around you.")
                        .setPositiveButton("OK", (dialog, which) -> requestLocationPermission(dialog, which))
                        .setNegativeButton("Cancel",null)
                        .create()
                        .show();
            } else {
                // The answer arrives in onRequestPermissionsResult under locationRequestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        locationRequestCode);
            }
        } else {
            // Only this branch reaches requestNotificationPermission, so a launch without location
            // permission asks for location alone.
            locationService.getLocation();
            initLocation();
            requestNotificationPermission();
        }
    }

    /**
     * The dialog and button arguments are not used; the signature only matches the dialog click
     * listener.
     */
    private void requestLocationPermission(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                locationRequestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling removes the popup from Crouton's queue so it is not shown after the activity
        // is gone.
        if (popupNotification != null) {
            popupNotification.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // initLocation runs whether or not the permission was granted; on denial getLocation is
        // skipped, and initLocation then falls back to the stored coordinates unless
        // LocationService reports a fix.
        if (requestCode == locationRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                locationService.getLocation();
            initLocation();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // refresh the name of the tab menus, set the text of the tab
        BottomNavigationView tabLayout =
                findViewById(R.id.main_container_tab_menu);

        // Titles are set again on every resume, so a language change made on another screen shows
        // here; getString reads the current locale.
        tabLayout.getMenu().findItem(MERCHANT_TAB)
                .setTitle(getString(R.string.merchants));
        tabLayout.getMenu().findItem(REWARD_TAB)
                .setTitle(getString(R.string.rewards));
        tabLayout.getMenu().findItem(CARD_TAB).setTitle(getString(R.string.cards));
        tabLayout.getMenu().findItem(NOTIFICATION_TAB).setTitle(getString(R.string.notification));

        // Call for sync when app is activated
        startSync();
        // Set after startSync and cleared in onPause, so it is true only while this activity is in
        // the foreground.
        AppFlags.isAppActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppFlags.isAppActive = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the MainActivity's states
        outState.putSparseParcelableArray("ContainerKey", fragmentStates);
        // Read back in onCreate to restore the tab key.
        outState.putInt("CurrentTabKey", currentTab);
    }

    /**
     * Posts the FCM token with the stored customer's id to the "update_notification" call; a
     * successful reply's JSON "timestamp" is passed to settingsStore.setTimeDiff.
     */
    private void updateRegistrationId(String token) {
        Callback callback = new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {

                // The body can be read only once, so it is read before the success check and
                // serves both the parse and the error log.
                String responseString = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JSONObject body = new JSONObject(responseString);
                        // A non-JSON body or a missing "timestamp" throws, which is caught and
                        // logged, leaving the stored time difference unchanged.
                        settingsStore.setTimeDiff(body.getLong("timestamp"));
                    } catch (Exception e) {
                        Log.e(TAG, "updateGcmRegistrationId error", e);
                    }
                } else {
                    Log.e(TAG, "updateGcmRegistrationId not success : " + responseString);
                }
            }
        };

        Customer customer =
                new AccountStore(this)
                        .getCustomer();
        apiClient.postWithIdAndToken("update_notification", customer.id, token, callback);
    }


}

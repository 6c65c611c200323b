/*
 * Shows merchants from the local business repository in a pull-to-refresh list, filtered as
 * nearby, history or nearby by tag. It also opens the search and category screens. The chosen
 * filter lives in the static fields filterType and lastFilter, so it outlasts this fragment
 * instance and every query here reads it. A pull starts a sync through DataSyncManager. Its
 * listener callbacks are moved to the UI thread and then reload the list, show an update dialog,
 * or end the session for an invalid customer. The view is built once and kept in rootView.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelderio.stamp.LoginActivity;
import com.pelderio.stamp.MainActivity;
import com.pelderio.stamp.MerchantCategoryActivity;
import com.pelderio.stamp.R;
import com.pelderio.stamp.SearchMerchantActivity;
import com.pelderio.stamp.TutorialMerchantActivity;

import app.base.BaseFragment;
import app.merchant.MerchantAdapter;
import app.model.Business;
import app.model.Customer;
import app.settings.DialogFactory;
import app.settings.NetworkChecker;
import app.settings.SettingsStore;
import com.facebook.login.LoginManager;
import app.sync.DataSyncManager;
import app.sync2.BusinessRepository;
import app.sync2.CustomerCardCache;

import java.util.List;

public class MerchantListFragment extends BaseFragment implements View.OnClickListener, DataSyncManager.SyncListener{

    private static final String TAG = MerchantListFragment.class.getSimpleName();

    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private ListView merchantList;
    private LinearLayout searchButton;
    private LinearLayout categoryButton;

    private BusinessRepository businessRepository;
    /**
     * Any value other than 0 or 1 selects the tag query with lastFilter as the tag; both fields
     * are static, so they survive fragment recreation while the process lives.
     */
    public static int filterType = 0; // 0 -> near, 1 -> history, else -> by tag
    public static String lastFilter;

    private List<Business> merchants;
    private DataSyncManager syncManager;
    private MerchantAdapter adapter;
    private NetworkChecker networkChecker;
    private SettingsStore preferences;

    /**
     * Registered in a field initializer, because registerForActivityResult must be called before
     * the fragment is created. A result without a data intent leaves the filter unchanged, and a
     * missing position falls back to 0, the nearby query.
     */
    ActivityResultLauncher<Intent> categoryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getData() != null) {
            int position = result.getData().getIntExtra("position", 0);
            String tagID = result.getData().getStringExtra("whereTag");
            loadMerchants(position, tagID);
        }
    });

    public MerchantListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncManager = new DataSyncManager(getActivity());
        preferences = new SettingsStore(getActivity());
        networkChecker = new NetworkChecker(getActivity());
        businessRepository = new BusinessRepository(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resource Find View
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_main_merchant, container, false);
            swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
            merchantList = rootView.findViewById(R.id.main_merchant_listview);
            searchButton = rootView.findViewById(R.id.title_bar_search);
            categoryButton = rootView.findViewById(R.id.title_bar_category);

            // Resource View Set
            searchButton.setOnClickListener(this);
            categoryButton.setOnClickListener(this);
            // This fragment is handed to the sync manager as its listener before any pull can
            // start a sync.
            syncManager.setStaticListener(this);
            // Needs merchantList, found just above, and restores whatever filter the static fields
            // still hold.
            loadMerchants(filterType, lastFilter);

            swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
            swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
            swipeRefresh.setOnRefreshListener(this::onPullRefresh);

            // Any scroll state change, including the end of a scroll, hides the refresh spinner.
            merchantList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    swipeRefresh.setRefreshing(false);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
            });

            if(!preferences.isMerchantTutorialDone()) {
                Intent intent = new Intent(getActivity(), TutorialMerchantActivity.class);
                startActivity(intent);
            }
        }

        return rootView;
    }

    /**
     * Shows the spinner first, then asks for the static data check and the dynamic data download;
     * onRefreshSuccess or showTerminationError clears the spinner afterwards.
     */
    private void startRefresh() {
        swipeRefresh.setRefreshing(true);
        syncManager.checkStaticData(true);
        syncManager.downloadDynamicData(false);
    }

    private void onPullRefresh() {
        // Without a network no sync starts and the spinner the pull showed is hidden at once; with
        // one, startRefresh is posted so it runs on the UI thread after the current pull handling.
        if(networkChecker.isNetworkAvailable()) {
            swipeRefresh.post(this::startRefresh);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void onTerminationConfirmed(DialogInterface dialog, int which) {
        CustomerCardCache customerCardCache = new CustomerCardCache(getActivity());
        Customer customer = customerCardCache.getCustomer();
        // Needs a cached customer with a non-null type, or this throws.
        if(customer.type.equalsIgnoreCase("FACEBOOK")) {
            LoginManager.getInstance().logOut();
        }

        // Resets the settings store, then clears the whole task so the login screen is the only
        // activity left, and finishes the host.
        preferences.resetState();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("is_not_now", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }

    private void showTerminationError() {
        swipeRefresh.setRefreshing(false);
        Dialog dialog = DialogFactory.createDialog(getActivity(), getString(R.string.user_termination_error_message), this::onTerminationConfirmed);
        dialog.show();
    }

    private void onRefreshSuccess() {
        swipeRefresh.setRefreshing(false);
        // The cast throws ClassCastException unless the host is MainActivity.
        MainActivity activity = (MainActivity) requireActivity();
        activity.refreshData();
        loadMerchants(filterType, lastFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    /**
     * Re-queries with the same rules as loadMerchants and copies the result into the list the
     * adapter holds, so the list keeps its scroll position.
     */
    private void refreshData() {
        // Keeps the list the adapter was built with, so it can be refilled in place instead of
        // replacing the adapter.
        List<Business> shown = merchants;
        if(filterType == 0) {
            merchants = businessRepository.getNearbyBusiness(0);

        } else if(filterType == 1) {
            merchants = businessRepository.getBusinessHistory();

        } else {
            merchants = businessRepository.getNearbyBusinessByTag(0, lastFilter);
        }

        if(adapter != null) {
            // Example: shown holds 5 rows and the query returns 3, so shown is cleared and gets
            // those 3, and merchants points at it again, keeping the field and the adapter in
            // step.
            shown.clear();
            shown.addAll(merchants);
            merchants = shown;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onUpdateRequired(int updateType) {
        // Each sync callback is moved onto the UI thread before touching views; requireActivity
        // throws IllegalStateException if the fragment is no longer attached.
        requireActivity().runOnUiThread(()->showErrorMessage(updateType));
    }

    private void showErrorMessage(int updateType) {
        Dialog dialog = DialogFactory.createUpdateDialog(getActivity(), updateType);
        dialog.show();
    }

    @Override
    public void onComplete() {
        requireActivity().runOnUiThread(this::onRefreshSuccess);
    }

    @Override
    public void onInvalidCustomer() {
        requireActivity().runOnUiThread(this::showTerminationError);
    }

    @Override
    public void onClick(View v) {
        if(v == searchButton) {
            Intent intent = new Intent(getActivity(), SearchMerchantActivity.class);
            startActivity(intent);

        } else if(v == categoryButton) {
            Intent intent = new Intent(getActivity(), MerchantCategoryActivity.class);
            // The current filter is sent as the starting position, and the chosen category comes
            // back through categoryLauncher.
            intent.putExtra("position", filterType);
            categoryLauncher.launch(intent);
        }
    }

    /**
     * Example: filter 2 with tag t stores both in the static fields and queries
     * getNearbyBusinessByTag(0, t); each call builds a new adapter, which resets the scroll
     * position.
     */
    public void loadMerchants(int filter, String filterWhere) {
        filterType = filter;
        lastFilter = filterWhere;

        if(filterType == 0) {
            merchants = businessRepository.getNearbyBusiness(0);

        } else if(filterType == 1) {
            merchants = businessRepository.getBusinessHistory();

        } else {
            merchants = businessRepository.getNearbyBusinessByTag(0, filterWhere);
        }

        adapter = new MerchantAdapter(getActivity(), merchants);
        merchantList.setAdapter(adapter);
    }
}

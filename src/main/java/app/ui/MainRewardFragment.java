/*
 * Shows a paged reward list: either nearby rewards (position 0), or the rewards of one card under
 * a parallax header built from the card and the customer's data for it. The selection lives in the
 * static cardId and cardPosition fields, which loadCard writes and which the scroll listener,
 * resume, sync and preference callbacks read back. onCreate must build the repositories before
 * onCreateView wires the views, and loadCard needs those views. The first load waits while a
 * master download path is stored, and pull to refresh starts a DataSyncManager download whose
 * callbacks reload the list or show dialogs on the UI thread.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelderio.stamp.LoginActivity;
import com.pelderio.stamp.MainActivity;
import com.pelderio.stamp.R;
import com.pelderio.stamp.RewardCategoryActivity;
import com.pelderio.stamp.SearchRewardActivity;
import com.pelderio.stamp.TutorialRewardActivity;

import app.base.BaseFragment;

import app.model.CardInfo;
import app.model.Customer;
import app.model.CustomerCampaign;
import app.model.Reward;

import app.reward.RewardAdapter;
import app.settings.DialogFactory;
import app.settings.NetworkChecker;
import app.settings.SettingsStore;
import app.sync.DataSyncManager;
import app.sync2.CampaignRepository;
import app.sync2.CardRepository;
import app.sync2.CustomerCardCache;
import app.sync2.RewardRepository;

import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Reward list with a header for the selected card
public class MainRewardFragment extends BaseFragment implements View.OnClickListener, DataSyncManager.SyncListener {

    private static final String TAG = MainRewardFragment.class.getSimpleName();
    /**
     * Kept across view recreation: onCreateView inflates and wires views only while this is null,
     * and later calls return the same tree.
     */
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView rewardListView;
    private LinearLayout searchBar, categoryBar;
    private CardRepository cardRepository;
    private RewardRepository rewardRepository;
    private CustomerCardCache customerCardCache;
    private DataSyncManager syncManager;
    private List<Reward> rewards;
    private RewardAdapter rewardAdapter;
    private NetworkChecker connectivityChecker;
    /**
     * True while another page may be requested. It is set false while a request is pending or
     * after an empty page, which stops onScroll from triggering more loads.
     */
    private boolean hasMorePages = true;
    /**
     * new Handler() binds to the looper of the thread that constructs the fragment; it delays page
     * loads by one second.
     */
    private Handler handler;
    private LinearLayout headerContainer;
    private TextView headerTabToSignInText, cardNumberText, cardPrivilegeMilesText;
    private ImageView headerBackgroundImage, cardLogoImage;
    private Customer selectedCard;
    private View headerView, footerView, stickyPlaceholder;
    private SettingsStore userPrefs;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Static, so every instance shares the selection and it outlives the fragment; 0 and 0 select
     * the nearby list.
     */
    public static int cardId = 0, cardPosition = 0;
    /**
     * Registered in a field initializer, so before the fragment is created, which
     * registerForActivityResult requires; results go to onCardResult.
     */
    ActivityResultLauncher<Intent> categoryLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        this::onCardResult
    );

    public MainRewardFragment() {
         this.handler = new Handler();
        this.rewards = new ArrayList<Reward>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.cardRepository = new CardRepository(getContext());
        this.rewardRepository = new RewardRepository(getContext());
        this.customerCardCache = new CustomerCardCache(getContext());
        this.syncManager = new DataSyncManager(getContext());
        this.userPrefs = new SettingsStore(getContext());
        this.connectivityChecker = new NetworkChecker(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_main_reward, container, false);
            this.swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            this.rewardListView = rootView.findViewById(R.id.main_reward_listview);
            this.searchBar = rootView.findViewById(R.id.title_bar_search);
            this.categoryBar = rootView.findViewById(R.id.title_bar_category);
            this.headerContainer = rootView.findViewById(R.id.item_reward_header_container);
            this.headerBackgroundImage = rootView.findViewById(R.id.item_reward_imageview_header_background);
            this.headerTabToSignInText = rootView.findViewById(R.id.item_reward_header_textview_tab_to_sign_in);
            this.cardNumberText = rootView.findViewById(R.id.item_reward_textview_card_number);
            this.cardPrivilegeMilesText = rootView.findViewById(R.id.item_reward_textview_card_privilege_mile);
            this.cardLogoImage = rootView.findViewById(R.id.item_reward_imageview_card_logo);


            this.searchBar.setOnClickListener(this);
            this.categoryBar.setOnClickListener(this);
            // The sync callbacks onComplete, onUpdateRequired and onInvalidCustomer reach this
            // fragment through this registration.
            this.syncManager.setDynamicListener(this);
            this.swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
            this.swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
            this.swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);

            //Initialize the header
            this.headerView = inflater.inflate(R.layout.item_reward_header, container, false);
            // The placeholder marks where the sign-in strip rests inside the header; the scroll
            // listener reads its top to pin the strip.
            this.stickyPlaceholder = headerView.findViewById(R.id.stickyViewPlaceholder);

            //Initialize the listener
            this.preferenceListener = this::onPreferenceChanged;
            // A non-empty master download path keeps the list waiting; onPreferenceChanged loads
            // it once the path is cleared. Only a MainActivity host gets the loading indicator and
            // the listener.
            if(!(new SettingsStore(getContext())).getMasterDownloadPath().equals("")) {
                if(getContext() instanceof MainActivity) {
                    ((MainActivity) requireActivity()).showLoading();
                    SharedPreferences sharedPrefs = requireActivity().getSharedPreferences("Stamp-Preference", Context.MODE_PRIVATE);
                    sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);
                }
            } else {
                // Nothing is pending, so the last selection, or the nearby list on first use,
                // loads right away.
                loadCard(cardId, cardPosition);
            }

            // The tutorial opens each time this view is first built, until the settings report it
            // as done.
            if (!userPrefs.isRewardTutorialDone()) startActivity(new Intent(getContext(), TutorialRewardActivity.class));
        }

        return rootView;
    }

    /**
     * Position 0 drops the header and shows nearby rewards. Any other position adds the header
     * once and lists that card's rewards. Both paths start again from page 0 with a new adapter,
     * with paging on.
     */
    public void loadCard(int cardID, int position) {
        // The statics are updated first because the scroll listener below reads them, not the
        // parameters.
        cardPosition = position;
        cardId = cardID;
        hasMorePages = true;
        if (position == 0) {
            this.headerContainer.setVisibility(View.GONE);
            this.headerTabToSignInText.setVisibility(View.GONE);
            this.selectedCard = this.customerCardCache.getCustomer();
            this.rewards = this.rewardRepository.getNearbyRewards(0);
            this.rewardListView.removeHeaderView(headerView);
            this.rewardAdapter = new RewardAdapter(getContext(), this.rewards);
        } else {
            this.headerContainer.setVisibility(View.VISIBLE);
            this.headerTabToSignInText.setVisibility(View.VISIBLE);
            this.selectedCard = this.customerCardCache.getCustomerCardByCardId(cardID, true);
            updateHeader(cardID);

            // Checking the header count stops the header being added twice when one card replaces
            // another; the header is in place before setAdapter runs.
            if(this.rewardListView.getHeaderViewsCount() == 0) this.rewardListView.addHeaderView(headerView);
            this.rewards = this.rewardRepository.getRewardsByCardId(cardID, 0);
            this.rewardAdapter = new RewardAdapter(getContext(), this.rewards);
        }
        LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new footer is inflated with no parent on each load; it is attached only while a page
        // request is in flight.
        this.footerView = inflater.inflate(R.layout.layout_item_footer, null, false);
        // Each call replaces the previous scroll listener, so only the current selection's paging
        // and header logic run.
        this.rewardListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // The offset is the scroll position plus one, which is the number of rows shown. With
            // 20 rewards shown, the request starts at the 21st. The card list's header row is not
            // a reward.
            private void loadNextPage(int position) {
                List<Reward> newRewards;
                if (cardPosition == 0) newRewards = rewardRepository.getNearbyRewards(position+1);
                else newRewards = rewardRepository.getRewardsByCardId(cardId, position+1-rewardListView.getHeaderViewsCount());

                // An empty page ends paging until a pull to refresh or the next loadCard sets
                // hasMorePages to true again.
                if(newRewards.size() == 0) {
                    rewardListView.removeFooterView(footerView);
                    hasMorePages = false;
                } else {
                    rewardListView.removeFooterView(footerView);
                    hasMorePages = true;
                    rewards.addAll(newRewards);
                    rewardAdapter.notifyDataSetChanged();
                }
                newRewards.clear();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state stops the refresh spinner.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // position counts the rows up to and including the last visible one, with header
                // and footer rows counted too.
                int position = firstVisibleItem+visibleItemCount;
                // Fires only while exactly one row lies below the visible ones. Example: 21 rows
                // (header plus 20 rewards), first visible 14 and 6 visible gives 20, which equals
                // 21 minus 1, so a load starts.
                if (position == totalItemCount-1 && totalItemCount!=0 && hasMorePages){
                    rewardListView.addFooterView(footerView);
                    // Cleared before posting so later scroll events cannot queue a second request
                    // until loadNextPage sets it again; the footer shows a loading row during the
                    // one-second delay.
                    hasMorePages = false;
                    handler.postDelayed(() -> loadNextPage(position), 1000);
                }

                // Looked up on every scroll event so the strip color follows the current card;
                // when it is null the strip keeps its color.
                CardInfo cardInfo = cardRepository.getCard(cardId);

                if (rewardListView.getFirstVisiblePosition() == 0) {
                    // Calculate the amount of scroll/translation
                    View firstChild = rewardListView.getChildAt(0);
                    int scrollY = firstChild != null ? firstChild.getTop() : 0;
                    // With the header row on screen, scrollY is its top, 0 or negative. The strip
                    // follows the placeholder until it reaches the list top, then stays there:
                    // stickyTop 300 with 120 px scrolled gives 180, and with 400 px scrolled
                    // max(0, -100) gives 0.
                    int stickyTop = stickyPlaceholder.getTop();
                    //translate the card_tab_to_sign_in textview with the amount of scroll
                    headerTabToSignInText.setTranslationY(Math.max(0, stickyTop + scrollY));
                    // The colored container moves half the scroll distance, using integer division
                    // (top -120 moves it -60), so it lags behind the list.
                    headerContainer.setTranslationY(scrollY/2);

                    if(cardInfo != null) {
                        // A card with a background image leaves the strip transparent while the
                        // header is visible; a card without one gets its base color.
                        if(cardInfo.backgroundUrl != null && !"".equals(cardInfo.backgroundUrl)) headerTabToSignInText.setBackgroundColor(Color.TRANSPARENT);
                        else headerTabToSignInText.setBackgroundColor(Color.parseColor(cardInfo.baseColor));
                    }
                } else {
                    // Once the header row has scrolled away the strip sits at the top with the
                    // opaque base color, whether or not the card has an image.
                    headerTabToSignInText.setTranslationY(0);
                    if(cardInfo != null) headerTabToSignInText.setBackgroundColor(Color.parseColor(cardInfo.baseColor));
                }
            }
        });

        // Setting the adapter last shows page 0 of the chosen source after the header has been
        // added or removed.
        this.rewardListView.setAdapter(this.rewardAdapter);
    }

    /**
     * If there is no customer card, or the card is of type TEMP, the plain card is shown with a
     * sign-in prompt; otherwise the customer's card is shown with its background, logo, name and
     * points. The null check comes before type is read. Colors are hex strings, and
     * Color.parseColor throws IllegalArgumentException on one it cannot parse.
     */
    private void updateHeader(int cardID) {
        if (selectedCard == null || selectedCard.type.equalsIgnoreCase("TEMP")) {
            CardInfo cardInfo = cardRepository.getCard(cardID);
            if(cardInfo != null) {
                //Update the background color
                headerContainer.setBackgroundColor(Color.parseColor(cardInfo.baseColor));
                headerTabToSignInText.setBackgroundColor(Color.parseColor(cardInfo.baseColor));

                ((MainActivity) requireActivity()).getImageLoader().displayImage(cardInfo.logoUrl, cardLogoImage, ((MainActivity) requireActivity()).getImageOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {}
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {}

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        cardLogoImage.setImageBitmap(loadedImage);
                    }
                }, (imageUri, view, current, total) -> onCardLogoLoadNoop(imageUri, view, current, total));

                //Write the texts
                cardNumberText.setText("");
                headerTabToSignInText.setText(Html.fromHtml(getString(R.string.tab_to_sign_in)));

                // The header still gets a click listener, but it does nothing.
                headerView.setOnClickListener(view -> onHeaderClickNoop(view));
            }
        } else {
            //Update the background color or header background

            if(selectedCard.card.backgroundUrl != null && !"".equals(selectedCard.card.backgroundUrl)) {
                ((MainActivity) requireActivity()).getImageLoader().displayImage(selectedCard.card.backgroundUrl, headerBackgroundImage, ((MainActivity) requireActivity()).getImageOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {}
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {}

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        headerBackgroundImage.setImageBitmap(loadedImage);
                    }
                });

                // With a background image, the container and strip are cleared so that only the
                // image colors the header.
                headerContainer.setBackgroundColor(Color.TRANSPARENT);
                headerTabToSignInText.setBackgroundColor(Color.TRANSPARENT);
            }else {
                headerContainer.setBackgroundColor(Color.parseColor(selectedCard.card.baseColor));
                headerTabToSignInText.setBackgroundColor(Color.parseColor(selectedCard.card.baseColor));

            }

            //Display the logo
            ((MainActivity) requireActivity()).getImageLoader().displayImage(selectedCard.card.logoUrl, cardLogoImage, ((MainActivity) requireActivity()).getImageOptions(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                @Override
                public void onLoadingCancelled(String imageUri, View view) {}

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    cardLogoImage.setImageBitmap(loadedImage);
                }
            }, (imageUri, view, current, total) -> onHeaderLoadNoop(imageUri, view, current, total));

            //Update the header contents
            if (selectedCard.privilege > 0) {
                //Display the name
                if (!"".equals(selectedCard.firstName) && !"null".equals(selectedCard.firstName)) {
                    // A first name counts only when it is neither empty nor the text "null". The
                    // last name is added only under the same rule, and without a first name the
                    // username is shown instead.
                    String displayName = selectedCard.firstName;
                    if (!"".equals(selectedCard.lastName) && !"null".equals(selectedCard.lastName))
                        displayName += " " + selectedCard.lastName;
                    cardNumberText.setText(Html.fromHtml("<b>" + displayName.toUpperCase() + "</b>"));
                } else {
                    cardNumberText.setText(Html.fromHtml("<b>" + selectedCard.username.toUpperCase() + "</b>"));
                }
                //Display the points and tier
                CampaignRepository campaignStore = new CampaignRepository(getContext());
                Log.i(TAG, "cus_id : " + selectedCard.id);
                // Only the first campaign is read for points and tier; when there is none, the
                // miles text and tier label keep what they showed before.
                List<CustomerCampaign> customerCampaignList = campaignStore.getCustomerCampaigns(selectedCard.id, selectedCard.card.id);
                if (customerCampaignList.size() > 0) {
                    int points = customerCampaignList.get(0).points;
                    int tier = customerCampaignList.get(0).customer.privilege;

                    //Extract the tier name
                    JSONArray arrayTiers = customerCampaignList.get(0).customer.card.privilegeLevels;
                    String tierName = "";
                    // Finds the level whose "tier" equals the customer's privilege and takes its
                    // name in the language from settings. Entries without "tier" are skipped, a
                    // malformed entry is logged and skipped, and with no match tierName stays
                    // empty.
                    for (int i = 0; i < arrayTiers.length(); i++) {
                        try {
                            JSONObject cardTier = arrayTiers.getJSONObject(i);
                            if (cardTier.has("tier")) {
                                if (tier == cardTier.getInt("tier")) {
                                    SettingsStore settings = new SettingsStore(getContext());
                                    tierName = cardTier.getJSONObject("name").getString(settings.getLanguage());
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    cardPrivilegeMilesText.setVisibility(View.VISIBLE);
                    SpannableString pointsText = new SpannableString(points + "");
                    // The number is drawn 1.5 times the size of the unit text.
                    pointsText.setSpan(new RelativeSizeSpan(1.5f), 0, pointsText.length(), 0);
                    SpannableString unitText;
                    // The plural unit is used only above 1, so 0 and 1 both use the singular
                    // string.
                    if (points > 1)
                        unitText = new SpannableString(getString(R.string.card_privilege_miles).toUpperCase());
                    else
                        unitText = new SpannableString(getString(R.string.card_privilege_mile).toUpperCase());
                    CharSequence privilegeMilesText = TextUtils.concat(pointsText, " ", unitText);
                    cardPrivilegeMilesText.setText(privilegeMilesText);
                    cardPrivilegeMilesText.setTextColor(Color.parseColor(selectedCard.card.textColor));
                    headerTabToSignInText.setText(tierName.toUpperCase());
                }

            } else {
                // Without privilege, the header shows the card name and the points balance, and
                // the miles line is hidden.
                cardNumberText.setText(selectedCard.card.name.toUpperCase());
                String yourPoints = getString(R.string.card_you_have);
                String points = "<b>" + selectedCard.points + "</b>";
                String unit = getString(R.string.card_points_to_redeem);
                headerTabToSignInText.setText(Html.fromHtml(yourPoints + " " + points + " " + unit));
                cardPrivilegeMilesText.setVisibility(View.GONE);
            }
        }

        // Without a customer card the plain card's text color is used, as in the first branch.
        CardInfo card = selectedCard != null ? selectedCard.card : cardRepository.getCard(cardID);
        if (card != null) {
            cardNumberText.setTextColor(Color.parseColor(card.textColor));
            headerTabToSignInText.setTextColor(Color.parseColor(card.textColor));
        }
    }

    /**
     * These empty handlers fill places that need a listener; they make the header click and load
     * progress do nothing.
     */
    private static void onHeaderClickNoop(View view) {
    }

    private static void onHeaderLoadNoop(String imageUri, View view, int current, int total) {
    }

    private static void onCardLogoLoadNoop(String imageUri, View view, int current, int total) {
    }

    /**
     * Any returned Intent triggers a reload; missing extras default to 0, which opens the nearby
     * list.
     */
    private void onCardResult(ActivityResult result) {
        if (result.getData() != null ) {
            loadCard(result.getData().getIntExtra("cardID", 0), result.getData().getIntExtra("position", 0));
        }
    }

    /**
     * Runs posted to the refresh layout; downloadDynamicData(true) starts the sync, whose outcome
     * comes back through the SyncListener callbacks.
     */
    private void startRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        syncManager.downloadDynamicData(true);
    }

    private void onRefreshRequested() {
        // Paging is turned back on at once; the list itself is rebuilt when the sync completes and
        // onComplete reloads the selection.
        hasMorePages = true;
        if (connectivityChecker.isNetworkAvailable()) {
            swipeRefreshLayout.post(this::startRefresh);
        } else {
            // When offline, the spinner is dropped at once and no sync starts.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void onPreferenceChanged(SharedPreferences pref, String key) {
        // Only the master download path key matters. The first load happens when that path becomes
        // empty, and the listener then unregisters itself, so this runs once.
        if (key.equals("static::master_download_path")) {
            String masterDownloadPath = pref.getString(key, "");
            if("".equals(masterDownloadPath)) {
                loadCard(cardId, cardPosition);
                ((MainActivity)requireActivity()).hideLoading();

                //Unregister the listener
                SharedPreferences sharedPrefs = requireActivity().getSharedPreferences("Stamp-Preference", Context.MODE_PRIVATE);
                sharedPrefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            }
        }
    }

    /**
     * Dialog button callback: signs a Facebook customer out of Facebook, resets stored state and
     * starts LoginActivity with "is_not_now" set. The flags clear the task, so going back cannot
     * return here.
     */
    private void logOut(DialogInterface dialog, int which) {
        CustomerCardCache customerCardCache = new CustomerCardCache(getContext());
        if (customerCardCache.getCustomer().type.equalsIgnoreCase("FACEBOOK")) {
            LoginManager.getInstance().logOut();
        }
        userPrefs.resetState();
        Intent notNowIntent = new Intent(getContext(), LoginActivity.class);
        notNowIntent.putExtra("is_not_now", true);
        notNowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(notNowIntent);
        requireActivity().finish();
    }

    private void showTerminationError() {
        swipeRefreshLayout.setRefreshing(false);
        // The dialog's button leads to logOut.
        DialogFactory.createDialog(getContext(), getString(R.string.user_termination_error_message), this::logOut).show();
    }

    @Override
    public void onUpdateRequired(int updateType) {
        // runOnUiThread runs each sync callback on the UI thread, immediately if it is already
        // there, because the callbacks touch views and dialogs.
        requireActivity().runOnUiThread(() -> showErrorMessage(updateType));
    }

    @Override
    public void onInvalidCustomer() {
        requireActivity().runOnUiThread(this::showTerminationError);
    }

    /**
     * Stops the spinner, lets the activity refresh its data, then rebuilds the current list from
     * page 0.
     */
    private void reloadAfterUpdate() {
        swipeRefreshLayout.setRefreshing(false);
        ((MainActivity)requireActivity()).refreshData();
        loadCard(cardId, cardPosition);
    }

    /**
     * Reloads the selected card, falling back to the default list when the card is gone.
     */
    private void reloadSelectedCard() {
        // Only card selections are read again on resume; the nearby list is not reloaded.
        if (cardPosition != 0) {
            selectedCard = customerCardCache.getCustomerCardByCardId(cardId, true);
            if (selectedCard == null) {
                loadCard(0,0);
            } else {
                loadCard(cardId, cardPosition);
            }
        }
    }

    @Override
    public void onComplete() {
        requireActivity().runOnUiThread(this::reloadAfterUpdate);
    }

    @Override
    public void onClick(View view) {
        if (view == this.searchBar) {
            startActivity(new Intent(getContext(), SearchRewardActivity.class));
        } else if (view == this.categoryBar) {
            Intent intent = new Intent(getContext(), RewardCategoryActivity.class);
            // The current position goes out with the request, and the choice comes back through
            // categoryLauncher to onCardResult.
            intent.putExtra("position", cardPosition);
            categoryLauncher.launch(intent);
        }
    }

    private void showErrorMessage(int updateType) {
        DialogFactory.createUpdateDialog(getContext(), updateType).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadSelectedCard();
    }

    @Override
    public void onDestroy() {
        // A listener still waiting for the master download goes with the fragment.
        requireActivity().getSharedPreferences("Stamp-Preference", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }


}

/*
 * Shows a card's coupon list under a header that shows the card's background, logo, holder name,
 * and either points or a privilege tier with miles. loadCoupons fetches the card, decides whether
 * a signed-in customer card is needed, calls refreshHeader, and rebinds the list. Swipe-to-refresh
 * asks DataSyncManager for fresh data, and onComplete reloads on the UI thread. The scroll
 * listener keeps the points bar pinned against a placeholder inside the header. Header and points
 * clicks open sign-out for the stored customer card, and every login or logout screen is launched
 * through the host activity's result launcher.
 */
package com.pelderio.stamp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.reward.RewardAdapter;
import app.settings.NetworkChecker;
import app.settings.SettingsStore;
import app.sync.DataSyncManager;
import app.sync2.CampaignRepository;
import app.sync2.CardRepository;
import app.sync2.CustomerCardCache;
import app.sync2.RewardRepository;

import app.model.CardInfo;
import app.model.Customer;
import app.model.CustomerCampaign;
import app.model.Reward;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponFragment extends Fragment implements View.OnClickListener, DataSyncManager.SyncListener {
	private static final String TAG = CouponFragment.class.getSimpleName();
	
	/**
	 * Repositories and caches are built in onCreate from the host activity and are read again on
	 * every load, scroll and click, so they must exist before onCreateView runs.
	 */
	private RewardRepository rewardRepository;
	private CardRepository cardRepository;
	private CustomerCardCache customerCardCache;
	private CampaignRepository campaignRepository;
	
	private NetworkChecker networkChecker;
	/**
	 * Sync source for swipe refresh; this fragment registers itself as its listener in
	 * onCreateView, and results come back through onComplete.
	 */
	private DataSyncManager dataLoader;
	
	private SwipeRefreshLayout swipeRefresh;
	private ListView listView;
	private LinearLayout headerContainer;
	private LinearLayout cardIdContainer, cardNameContainer, privilegeMileContainer;
	private TextView pointsText, cardNumberText, cardNumberLabel, cardNameText, privilegeMileText;
	private ImageView cardLogo, backgroundImage;
	
	/**
	 * headerView is inflated separately and added to the list as its first header row;
	 * stickyPlaceholder lives inside it and marks the height at which pointsText stops sliding.
	 */
	private View headerView, stickyPlaceholder;
	
	/**
	 * Replaced with a fresh list on every load; a new RewardAdapter is built around it each time
	 * instead of updating the old one.
	 */
	private List<Reward> coupons = new ArrayList<>();
	
	private RewardAdapter couponAdapter;
	
	/**
	 * Filled from the arguments bundle in onCreate; they stay 0 if no arguments were given.
	 */
	private int businessId, campaignId, cardId;
	private CardInfo cardInfo;
	private String businessName;
	
	/**
	 * Rebuilds the card header from cardInfo and the customer's card record. Callers must have set
	 * cardInfo non-null, and a customer card must exist for cardId, since customerCard is
	 * dereferenced without a check.
	 */
	private void refreshHeader() {
		// Adding the header only once keeps repeated refreshes from onResume and onComplete from
		// stacking duplicate header rows; onResume relies on this count being 1 afterwards.
		if(listView.getHeaderViewsCount() == 0) {
			listView.addHeaderView(headerView);
		}
		
		/**
		 * card header background
		 */
		Log.i(TAG, "header background : " + cardInfo.backgroundUrl);
		// With a background URL, the base colour is used only if the image fails to load; without
		// one, the base colour is applied at once. Both paths pass cardInfo.baseColor to
		// Color.parseColor, so it must be a colour string that method accepts.
		if(cardInfo.backgroundUrl != null && ! "".equals(cardInfo.backgroundUrl)) {
			((MRActivity) getActivity()).getImageLoader().displayImage(cardInfo.backgroundUrl, backgroundImage, ((MRActivity) getActivity()).getDisplayOptions(), new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					headerContainer.setBackgroundColor(Color.parseColor(cardInfo.baseColor));
					pointsText.setBackgroundColor(Color.parseColor(cardInfo.baseColor));
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					backgroundImage.setImageBitmap(loadedImage);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
		}
		else {
			headerContainer.setBackgroundColor(Color.parseColor(cardInfo.baseColor));
			pointsText.setBackgroundColor(Color.parseColor(cardInfo.baseColor));
		}
		
		/**
		 * card header logo
		 */
		((MRActivity) getActivity()).getImageLoader().displayImage(cardInfo.logoUrl, cardLogo, ((MRActivity) getActivity()).getDisplayOptions(), new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				cardLogo.setImageBitmap(loadedImage);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
		
		// The same lookup with flag true that loadCoupons null-checks before calling here.
		Customer customerCard = customerCardCache.getCustomerCardByCardId(cardId, true);
		
		Log.i(TAG, "header - cus_id : " + customerCard.id + " , username : " + customerCard.username + " , cmp_id : " + campaignId);
		
		// Used only by the plain-points branch below, where a null result means 0 points.
		CustomerCampaign customerCampaign = campaignRepository.getCustomerCampaign(customerCard.id, campaignId);
		
		/**
		 * username / name
		 */
		if("".equals(customerCard.firstName) || "null".equals(customerCard.firstName)) {
			cardIdContainer.setVisibility(View.VISIBLE);
			cardNameContainer.setVisibility(View.GONE);
			cardNumberText.setText(String.valueOf(customerCard.username));
			cardNumberText.setTextColor(Color.parseColor(cardInfo.textColor));
			
			cardNumberLabel.setTextColor(Color.parseColor(cardInfo.textColor));
		}
		else {
			cardIdContainer.setVisibility(View.GONE);
			cardNameContainer.setVisibility(View.VISIBLE);
			String fullName = customerCard.firstName;
			// Adds the last name only when it is present by the same rule. For example, first
			// "ann" and last "lee" become a bold "ANN LEE".
			if(! "".equals(customerCard.lastName) && ! "null".equals(customerCard.lastName)) {
				fullName += " " + customerCard.lastName;
			}
			
			cardNameText.setText(Html.fromHtml("<b>" + fullName.toUpperCase() + "</b>"));
			cardNameText.setTextColor(Color.parseColor(cardInfo.textColor));
		}
		

		// A privilege of 0 or more puts the header into tier mode: the miles row shows points and
		// pointsText shows the tier name. A negative privilege shows the points sentence instead.
		if(customerCard.privilege > -1) {
			/**
			 * privilege mile
			 */
			
			List<CustomerCampaign> customerCampaigns = campaignRepository.getCustomerCampaigns(customerCard.id, customerCard.cardId);
			int points = 0;
			
			if(customerCampaigns.size() > 0) {
				points = customerCampaigns.get(0).points;
				
				int decimalPlaces = customerCampaigns.get(0).campaign.pointDecimalDigits;
				String pointsTxt = points + "";
				
				if(decimalPlaces > 0) {
					// Builds 10 to the power of decimalPlaces, so 2 places gives 100, which splits
					// the stored integer into whole and fraction parts.
					int decimalRoundingNum = 1;
					for(int j = 0; j < decimalPlaces; j ++) {
						decimalRoundingNum *= 10;
					}
					
					if(decimalRoundingNum > 1) {
						int whole = points / decimalRoundingNum;
						int fraction = points % decimalRoundingNum;
						
						if(fraction > 0) {
							// Points are stored as scaled integers. With 2 places, 1234 shows as
							// "12.34", 1205 as "12.05" and 1200 as "12".
							String fractionText = fraction + "";
							// Left-pads the fraction with zeros so 1205 at 2 places gives fraction
							// 5, padded to "05".
							while(fractionText.length() < decimalPlaces)
								fractionText = "0" + fractionText;
							pointsTxt = whole + "." + fractionText;
						}
						else
							pointsTxt = whole + "";
					}
						
				}
				
				privilegeMileContainer.setVisibility(View.VISIBLE);
				
				SpannableString spanText = new SpannableString(pointsTxt);
				// Enlarges only the number to 1.5 times the size; the span is lost anyway because
				// result.toString() is what gets set on the view.
				spanText.setSpan(new RelativeSizeSpan(1.5f), 0, spanText.length(), 0);
				
				SpannableString spanMiles = null;
				// The plural is chosen on the raw stored integer, before scaling. With 2 decimal
				// places, a stored 100 (shown as "1") still reads as plural, and only a stored 0
				// or 1 gets the singular.
				if(points > 1) { 
					spanMiles = new SpannableString(getString(R.string.card_privilege_miles).toUpperCase());
				}
				else {
					spanMiles = new SpannableString(getString(R.string.card_privilege_mile).toUpperCase());
				}
				
				CharSequence result = TextUtils.concat(spanText, " ", spanMiles);
				
				privilegeMileText.setText(result.toString());
			}
			else {
				// With no customer campaign for the card, the text is fixed English rather than a
				// string resource.
				privilegeMileText.setText("0 MILE");
			}
			
			privilegeMileText.setTextColor(Color.parseColor(cardInfo.textColor));
			
			
			/**
			 * card tier name
			 */
			
			String tierName = "";
			JSONArray tiers = cardInfo.privilegeLevels;
			// Looks for the entry whose "tier" number equals the customer's privilege and takes
			// its "name" object's value for the current app language. A JSONException skips only
			// that entry, and with no match the tier name stays empty.
			for(int i = 0; i < tiers.length(); i ++) {
				try {
					JSONObject dataItem = tiers.getJSONObject(i);
					if(dataItem.has("tier")) {
						if(customerCard.privilege == dataItem.getInt("tier")) {
							SettingsStore settings = new SettingsStore(getActivity());
							JSONObject nameObj = dataItem.getJSONObject("name");
							tierName = nameObj.getString(settings.getLanguage());
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			pointsText.setText(tierName.toUpperCase());
		}
		else {
			int points = 0;
			if(customerCampaign != null) { 
				points = customerCampaign.points;
				
			}
			
			// When no customer campaign exists, both points and decimal places are 0, so the text
			// reads "0".
			int decimalPlaces = customerCampaign != null ? customerCampaign.campaign.pointDecimalDigits : 0;
			String pointsTxt = points + "";
			
			if(decimalPlaces > 0) {
				int decimalRoundingNum = 1;
				for(int j = 0; j < decimalPlaces; j ++) {
					decimalRoundingNum *= 10;
				}
				
				if(decimalRoundingNum > 1) {
					int whole = points / decimalRoundingNum;
					int fraction = points % decimalRoundingNum;
					// Same scaling as the miles branch. For example, 7 stored points at 3 places
					// gives whole 0 and fraction "007", shown as "0.007", while 2000 gives "2".
					if(fraction > 0) {
						String fractionText = fraction + "";
						while(fractionText.length() < decimalPlaces)
							fractionText = "0" + fractionText;
						pointsTxt = whole + "." + fractionText;
					}
					else {
						pointsTxt = whole + "";
					}
				}
			}
			
			// The strings are joined into HTML so that only the number is bold.
			pointsText.setText(Html.fromHtml(getString(R.string.card_you_have) + " <b>" + pointsTxt + "</b> " + getString(R.string.card_points_to_redeem)));
		}
		
		pointsText.setTextColor(Color.parseColor(cardInfo.textColor));
	}
	
	/**
	 * Runs from the membership dialog's OK button and opens the login screen for this card.
	 */
	private void onLoginConfirmed(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		Intent intent = new Intent(getActivity(), MemberShipLoginActivity.class);
	    intent.putExtra("cardID", cardId);
	    ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
	}
	
	/**
	 * The bundle keys here must match the ones onCreate reads back.
	 */
	public static CouponFragment newInstance(int campaignId, int cardId, int businessId, String businessName) {
		CouponFragment fragment = new CouponFragment();
		Bundle args = new Bundle();
		args.putInt("campaignID", campaignId);
		args.putInt("cardID", cardId);
		args.putInt("businessID", businessId);
		args.putString("businessName", businessName);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public void loadCoupons() {
		// The card is looked up again on each load, so a sync that changes the card's type or
		// colours takes effect on the next reload.
		cardInfo = cardRepository.getCard(cardId);
		
		if(cardInfo != null) {
			// BUSINESS cards without a stored customer card go straight to login, and MEMBERSHIP
			// cards ask first through a dialog. In both cases the header and list are left as they
			// were, and any other card type or an unknown card shows coupons with no header.
			if(cardInfo.type.equalsIgnoreCase("BUSINESS")) {
				Customer customerCard = customerCardCache.getCustomerCardByCardId(cardId, true);
				if(customerCard != null) {
					refreshHeader();
					// Only rewards of kind "COUPON" for this business and campaign are listed.
					coupons = rewardRepository.getRewardsByBusinessAndCampaign(businessId, campaignId, "COUPON");
					couponAdapter = new RewardAdapter(getActivity(), coupons);
					listView.setAdapter(couponAdapter);
				}
				else {
					Intent intent = new Intent(getActivity(), MemberShipLoginActivity.class);
				    intent.putExtra("cardID", cardId);
				    ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
				}
			}
			else if(cardInfo.type.equalsIgnoreCase("MEMBERSHIP")) {
				/**
				 * check membership card type
				 */
				Customer customerCard = customerCardCache.getCustomerCardByCardId(cardId, true);
				if(customerCard != null) {
					refreshHeader();
					coupons = rewardRepository.getRewardsByBusinessAndCampaign(businessId, campaignId, "COUPON");
					couponAdapter = new RewardAdapter(getActivity(), coupons);
					listView.setAdapter(couponAdapter);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.require_membership_signin));
					builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onLoginConfirmed(dialog, which));
					
					builder.create().show();
				}
			}
			else {
				coupons = rewardRepository.getRewardsByBusinessAndCampaign(businessId, campaignId, "COUPON");
				couponAdapter = new RewardAdapter(getActivity(), coupons);
				listView.setAdapter(couponAdapter);
			}
		}
		else {
			coupons = rewardRepository.getRewardsByBusinessAndCampaign(businessId, campaignId, "COUPON");
			couponAdapter = new RewardAdapter(getActivity(), coupons);
			listView.setAdapter(couponAdapter);
			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Repositories take the activity, which is attached by the time onCreate runs.
		rewardRepository = new RewardRepository(getActivity());
		customerCardCache = new CustomerCardCache(getActivity());
		cardRepository = new CardRepository(getActivity());
		campaignRepository = new CampaignRepository(getActivity());
		networkChecker = new NetworkChecker(getActivity());
		dataLoader = new DataSyncManager(getActivity());
		
		Bundle args = getArguments();
		if(args != null) {
			campaignId = args.getInt("campaignID");
			cardId = args.getInt("cardID");
			businessId = args.getInt("businessID");
			businessName = args.getString("businessName");
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment container attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_mr_coupon, null, false);
        
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        listView = (ListView) view.findViewById(R.id.mr_coupon_listview);
        
        headerContainer = (LinearLayout) view.findViewById(R.id.item_reward_header_container);
        cardIdContainer = (LinearLayout) view.findViewById(R.id.item_reward_header_card_id_container);
        cardNameContainer = (LinearLayout) view.findViewById(R.id.item_reward_header_card_name_container);
        privilegeMileContainer = (LinearLayout) view.findViewById(R.id.item_reward_header_card_privilege_mile_container);
        backgroundImage = (ImageView) view.findViewById(R.id.item_customer_card_imageview_background);
        
        pointsText = (TextView) view.findViewById(R.id.mr_coupon_textview_points);
        
        cardNumberText = (TextView) view.findViewById(R.id.mr_coupon_textview_card_number);
        cardNumberLabel = (TextView) view.findViewById(R.id.mr_coupon_textview_card_number_text);
        
        cardNameText = (TextView) view.findViewById(R.id.mr_coupon_textview_card_name);
        privilegeMileText = (TextView) view.findViewById(R.id.mr_coupon_textview_card_privilege_mile);
        
        cardLogo = (ImageView) view.findViewById(R.id.mr_coupon_imageview_card_logo);
        
        // The header row is inflated on its own here and only added to the list by refreshHeader,
        // so a card that never reaches refreshHeader shows no header row.
        headerView = inflater.inflate(R.layout.item_reward_header, null);
        stickyPlaceholder = headerView.findViewById(R.id.stickyViewPlaceholder);
        
        headerView.setOnClickListener(this);
        pointsText.setOnClickListener(this);
        
        // Registers this fragment for sync callbacks before any refresh can start.
        dataLoader.setDynamicListener(this);
        
        /**
         * swipe refresh layout
         */
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				if(networkChecker.isNetworkAvailable()) {
					// Posting puts the spinner change and the download on the view's message
					// queue. When the download finishes, onComplete clears the spinner and
					// reloads.
					swipeRefresh.post(new Runnable() {
						
						@Override
						public void run() {
							swipeRefresh.setRefreshing(true);
							dataLoader.downloadDynamicData(true);
						}
					});
				}
				else {
					// Offline, the pull gesture is cancelled at once and no download starts.
					swipeRefresh.setRefreshing(false);
				}
			}
		});
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change, including the start of a drag, stops a running refresh
                // spinner.
                swipeRefresh.setRefreshing(false); // Hide refresh layout after scroll
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	// The card is read from the repository on every scroll callback so the colours
            	// below follow the current card data.
            	CardInfo cardInfo = cardRepository.getCard(cardId);
                // While the header row is the first visible row, its top goes negative as the list
                // scrolls.
                if (listView.getFirstVisiblePosition() == 0) {
                    // Get the child view at the top
                    View topView = listView.getChildAt(0);
                    int top = topView != null ? topView.getTop() : 0; // Get how much it's scrolled down

                    int placeholderTop = stickyPlaceholder.getTop(); // Get top of threshold view

                    // Move the pointsText up, but only until it hits the sticky placeholder
                    float newTranslationY = Math.max(0, placeholderTop + top);
                    pointsText.setTranslationY(newTranslationY);

                    // Move the header at half the scroll speed
                    int imageScroll = top / 2;
                    headerContainer.setTranslationY(imageScroll);
                    
                    
                    if(cardInfo != null) {
                    	String bgImage = cardInfo.backgroundUrl;
                    	// Over a background image the bar is transparent so the image shows
                    	// through; without one it keeps the base colour.
                    	if(bgImage != null && ! "".equals(bgImage)) {
                    		pointsText.setBackgroundColor(Color.TRANSPARENT);
                    	}
                    	else {
                    		pointsText.setBackgroundColor(Color.parseColor(cardInfo.baseColor));
                    	}
                    }
                    
                    
                } else {
                    // Keep pointsText sticky
                    pointsText.setTranslationY(0);
                    
                    // Once the header has scrolled out, the pinned bar always gets the solid base
                    // colour, since nothing is behind it.
                    if(cardInfo != null) {
                    	pointsText.setBackgroundColor(Color.parseColor(cardInfo.baseColor));
                    }
                    
                }
            }
        });
        
        loadCoupons();
        
        return view;
    }
    
    @Override
	public void onComplete() {
		// The sync listener may call back off the main thread. getActivity() is null once the
		// fragment is detached, and then there is nothing to reload.
		FragmentActivity activity = getActivity();
		if(activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(! isAdded())
					return;
				swipeRefresh.setRefreshing(false);
				loadCoupons();
			}
		});
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// A header count of 1 means refreshHeader already ran, so cardInfo and a customer card
    	// were present. The header is then rebuilt so changes made on a screen this fragment
    	// launched show up on return.
    	if(listView.getHeaderViewsCount() == 1) {
    		refreshHeader();
    	}
    	
    	// Redraws the existing rows without reloading the coupon list.
    	if(couponAdapter != null) {
    		couponAdapter.notifyDataSetChanged();
    	}
    	
    }
    
	@Override
	public void onUpdateRequired(int versionCode) {
		
	}
	
	@Override
	public void onInvalidCustomer() {
		
	}

	/**
	 * Both the header row and the points bar share this handler, and other views are ignored.
	 */
	@Override
	public void onClick(View v) {
		if(v == headerView || v == pointsText) {
			// The points bar is shown for every card, but only a stored customer card can be
			// signed out of.
			Customer customerCard = customerCardCache.getCustomerCardByCardId(cardId, true);
			if(customerCard == null)
				return;
			Intent intent = new Intent(getActivity(), MemberShipLogoutActivity.class);
			intent.putExtra("cardID", cardId);
			intent.putExtra("customerID", customerCard.id);
			((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
		}
	}
}

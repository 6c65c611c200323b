/*
 * Shows one merchant's rewards screen. onCreate wires the title bar and builds the repositories
 * and image options, then calls loadCampaign, which reads the business and campaign from the
 * launching intent and decides what to show. getCampaign is the single place that swaps the
 * content fragment, sets the title and sets the detail string later sent to InformationActivity.
 * When several campaigns exist, the campaign picker (MRCategoryActivity) is launched, and its
 * choice comes back through categoryCampaignActivityResultLauncher into getCampaign. A second
 * launcher handles the membership login and the result codes that refresh the loyalty, rally or
 * coupon fragment, which it finds by tag.
 */
package com.pelderio.stamp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import app.sync.DataSyncManager;
import app.settings.NetworkChecker;
import app.sync2.BusinessRepository;
import app.sync2.CampaignRepository;
import app.sync2.CardRepository;
import app.sync2.CustomerCardCache;
import app.ui.CampaignRewardsFragment;
import app.ui.SessionCheckActivity;

import app.model.Business;
import app.model.Campaign;
import app.model.Customer;
import app.model.Reward;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/**
 * @class MRActivity
 * @brief Merchant reward activity
 */
public class MRActivity extends SessionCheckActivity implements View.OnClickListener {
	private static final String TAG = MRActivity.class.getSimpleName();
	
	/**
	 * Created in onCreate before loadCampaign runs. loadCampaign and getCampaign use them without
	 * checks, so neither may be called earlier.
	 */
	private CampaignRepository campaignRepository = null;
	private CardRepository cardRepository = null;
	private BusinessRepository businessRepository = null;
	
	/**
	 * Built in onCreate with transparent placeholders and no memory or disk cache.
	 * getDisplayOptions hands it out together with getImageLoader.
	 */
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	
	private TextView merchantNameView;
	private LinearLayout backButton;
	private LinearLayout informationButton;
	private LinearLayout categoryButton;
	
	/**
	 * Set only when getCampaign shows a loyalty campaign, and read by onClick and
	 * getLoyaltyFragment. The rally and coupon fragments are not kept in fields; they are found
	 * again by tag.
	 */
	private LoyaltyFragment loyaltyFragment = null;
	
	private String businessName;
	private String businessDetail;
	/**
	 * campaignId and position are overwritten whenever the picker returns a choice. They are what
	 * the information and category buttons send, so they follow the last picker choice rather than
	 * the launching intent.
	 */
	public int businessId = 0;
	public int campaignCardId = 0;
	public int campaignId = 0;
	/**
	 * Grid index in MRCategoryActivity of the entry being shown: 0 is the all-rewards cell, and 1
	 * and up are campaigns. It is sent to the picker as "position" so the picker underlines that
	 * cell.
	 */
	public int position = 0;
	/**
	 * Built by getCampaign as "campaign=" plus the campaign detail, or "business=" plus the
	 * business detail.
	 */
	private String detailParam;
	private boolean isPush = false;
	
	private NetworkChecker networkChecker;
	private DataSyncManager syncManager;
	
	/**
	 * Reads businessID and campaignID from the launching intent. Both default to 0, and the
	 * business and campaign they name must exist, because the business and campaign are dereferenced with no null
	 * check.
	 */
	private void loadCampaign() {
		// Dynamic data is downloaded only when a network is available. The lookups below run right
		// after this call either way.
		if (networkChecker.isNetworkAvailable()) {
			syncManager.downloadDynamicData(false);
        }
		
		Intent intent = getIntent();
    	isPush = intent.getBooleanExtra("isPush", false);
		businessId = intent.getIntExtra("businessID", 0);
    	campaignId = intent.getIntExtra("campaignID", 0);
    	
		Business business = businessRepository.getBusinessById(businessId);
		Campaign campaignFromIntent = campaignRepository.getCampaign(campaignId);
		
		// campaignCardId starts as the intent campaign's card id. The two-entry branch below
		// replaces it with the card of the list's only campaign.
		campaignCardId = campaignFromIntent.cardId;
		businessName = business.name;
		businessDetail = business.detail;
		
		// Campaign
		if (isPush) {
			getCampaign(campaignId, campaignCardId, campaignFromIntent.type, campaignFromIntent.detail);
		
		} else {
			// Index 0 of this list is taken as the all-rewards entry, as in the picker, so the
			// size tells how many campaigns there are. A size of 2 means exactly one campaign, at
			// index 1, which is shown directly. A size of 1 means there are none, so the
			// all-rewards view is shown. Any other size opens the picker.
			List<Reward> categoryList = cardRepository.getCardCategories(businessId, 0x000a);
			if (categoryList.size() == 2) {
				// Position 1 matches that campaign's cell in the picker grid, so the category
				// button later underlines it.
				position = 1;
				campaignId = categoryList.get(position).campaignReward.campaign.id;
				campaignCardId = categoryList.get(position).campaignReward.campaign.cardId;
				
				getCampaign(campaignId, 
						campaignCardId, 
						categoryList.get(position).campaignReward.campaign.type,
						categoryList.get(position).campaignReward.campaign.detail);
    		
    		} else if (categoryList.size() == 1){
    			position = 0;
    			// Campaign id 0 with type "ALL" falls through to the CampaignRewardsFragment
    			// branch of getCampaign.
    			getCampaign(0, 0, "ALL", "");
    			
    		} else {
    			position = 0;
    			Intent pickerIntent = new Intent(this, MRCategoryActivity.class);
    			pickerIntent.putExtra("businessID", businessId);
    			pickerIntent.putExtra("position", position);
    			
    			// Only the card of the first campaign, index 1, decides whether membership is
    			// checked. The picker reads its customer card from the same entry.
    			Campaign campaign = categoryList.get(1).campaignReward.campaign;
    			
    			// A cardId of -1 skips the customer-card lookup and opens the picker directly.
    			if (campaign.cardId != -1) {
    				CustomerCardCache customerCardCache = new CustomerCardCache(this);
    				Customer cardCustomer = customerCardCache.getCustomerCardByCardId(campaign.cardId, true);
    				
    				// With no stored customer card and cloginAtSelectMerchant == 1, the user is sent
    				// through the membership login first. That result arrives with code 11 in
    				// merchantRewardActivityResultLauncher, which reopens the picker when no
    				// campaign fragment is showing.
    				if (cardCustomer == null) {
            			if (campaign.cloginAtSelectMerchant == 1) {
			    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(getString(R.string.require_membership_signin));
			                // Unlike the other branches, this one makes no getCampaign call, so
			                // the container stays empty until the login result arrives.
			                builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onMembershipDialogClick(campaign, dialog, which));
							builder.create().show();
            			} else {
            				// The picker is launched first, and the all-rewards view is set
            				// beneath it at once. Closing the picker without a choice leaves that
            				// view; a choice returns code 0x01 and replaces it.
            				categoryCampaignActivityResultLauncher.launch(pickerIntent);
            				getCampaign(campaignId, campaignCardId, "ALL", businessDetail);
            			}
            			
    				} else {
    					categoryCampaignActivityResultLauncher.launch(pickerIntent);
        				getCampaign(campaignId, campaignCardId, "ALL", businessDetail);
    				}
    			} else {
    				categoryCampaignActivityResultLauncher.launch(pickerIntent);
    				getCampaign(campaignId, campaignCardId, "ALL", businessDetail);
    			}
    		}
			
		}
		
	}

	/**
	 * Matches type case-insensitively. LOYALTY, RALLY and COUPON each get their own fragment,
	 * tagged with the type string, and the campaign's name as title. Any other type, such as
	 * "ALL", gets CampaignRewardsFragment and the business name. The tag is how
	 * merchantRewardActivityResultLauncher finds the fragment on screen.
	 */
	private void getCampaign(int campaignId, int cardId, String type, String detail) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		// Is looked up even on the "ALL" path, where campaign id 0 may match nothing. campaign is
		// only dereferenced on the three campaign branches.
		Campaign campaign = campaignRepository.getCampaign(campaignId);
			
		if (type.equalsIgnoreCase("LOYALTY")) {
			merchantNameView.setText(campaign.name);
			detailParam = "campaign=" + detail;
			
			// Kept in the field as well as tagged, so onClick can reach its stamp button without a
			// lookup.
			loyaltyFragment = LoyaltyFragment.newInstance(campaignId, cardId, businessId, businessName);
			ft.replace(R.id.layout_fragment_container, loyaltyFragment, type);
			ft.commit();
			
		} else if (type.equalsIgnoreCase("RALLY")) {
			merchantNameView.setText(campaign.name);
			detailParam = "campaign=" + detail;
			
			RallyFragment rallyFragment = RallyFragment.newInstance(campaignId, cardId, businessId, businessName);
			ft.replace(R.id.layout_fragment_container, rallyFragment, type);
			ft.commit();
			
		} else if (type.equalsIgnoreCase("COUPON")) {
			merchantNameView.setText(campaign.name);
			detailParam = "campaign=" + detail;
			
			CouponFragment couponFragment = CouponFragment.newInstance(campaignId, cardId, businessId, businessName);
			ft.replace(R.id.layout_fragment_container, couponFragment, type);
			ft.commit();
		
		} else {
			merchantNameView.setText(businessName);
			detailParam = "business=" + businessDetail;
			
			// Added without a tag, so the tag lookups in the result handlers find nothing while
			// this view is shown. After a successful login (code 11) that leads to the picker
			// being reopened.
			ft.replace(R.id.layout_fragment_container, CampaignRewardsFragment.newInstance(businessId, campaignId));
	        ft.commit();  
		}
	}

	/**
	 * Returns the ImageLoader singleton fetched in onCreate, or null before onCreate has run.
	 */
	public ImageLoader getImageLoader() {
        return imageLoader;
    }
	
	/**
	 * Returns the last loyalty fragment created by getCampaign, or null if none was shown. A later
	 * rally, coupon or all-rewards view does not clear it.
	 */
	public LoyaltyFragment getLoyaltyFragment() {
		return loyaltyFragment;
	}
	
	public DisplayImageOptions getDisplayOptions() {
        return displayOptions;
    }
	
	/**
	 * Registered as a field initializer, which AndroidX requires to happen before the activity is
	 * started. Closing the picker without a choice returns no data and is ignored.
	 */
	ActivityResultLauncher<Intent> categoryCampaignActivityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getData() == null) 
					return;

				int resultCode = result.getResultCode();

				Intent data = result.getData();

				if (resultCode == 0x01) {
					// These are kept in fields so the information and category buttons send the
					// new choice. For the all-rewards cell the picker sends no campaign_id or
					// card_id, so both default to 0, and type "ALL" selects
					// CampaignRewardsFragment.
					campaignId = data.getIntExtra("campaign_id", 0x00);
					int cardId = data.getIntExtra("card_id", 0x00);
					position = data.getIntExtra("position", 0x00);
					
					// cardId is passed on to the fragment here, as loadCampaign passes
					// campaign.cardId as campaignCardId.
					getCampaign(campaignId, cardId, data.getStringExtra("campaign_type"), data.getStringExtra("campaign_detail"));
				}
			}			
	);
	
	/**
	 * Dispatches by result code: 20001 and 20002 continue a loyalty flow, 10 refreshes loyalty
	 * points or the card, 12 reloads rally rewards, and 11 is the membership login. Results with
	 * no data are dropped, as are results whose fragment is not found under its tag.
	 */
	ActivityResultLauncher<Intent> merchantRewardActivityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				if (result.getData() == null) 
					return;

				int resultCode = result.getResultCode();

				Intent data = result.getData();

				if (resultCode == 20001) {
					Fragment fragment = getSupportFragmentManager().findFragmentByTag("LOYALTY");
					if (fragment instanceof LoyaltyFragment) {
						LoyaltyFragment loyaltyFragment = (LoyaltyFragment)fragment;
						
						// The payment method id defaults to 1 when absent. It is stored as the
						// fragment's selectedPaymentId so that code 20002 can later reopen the
						// keypad with the same method.
						int pymMethodId = data.getIntExtra("selected_pym_id", 1);
						String moreData = "{}";
						
						// For form waiting
						if (loyaltyFragment.hasPendingForm) {
							loyaltyFragment.skipPermissionCheck = true;
							loyaltyFragment.hasPendingForm = false;
							loyaltyFragment.selectedPaymentId = pymMethodId;
							loyaltyFragment.openPaymentDetail();
							return; 
						}
						
						// For purchase waiting
						if (loyaltyFragment.hasPendingPurchase) {
							loyaltyFragment.skipPermissionCheck = true;
							loyaltyFragment.hasPendingPurchase = false;
							loyaltyFragment.selectedPaymentId = pymMethodId;
							loyaltyFragment.openPurchaseDetailWeb();
							return; 
						}
						
						// For dig waiting
						loyaltyFragment.skipPermissionCheck = true;
						loyaltyFragment.openKeypad(pymMethodId, moreData);
						
					}

				} else if (resultCode == 20002) {
					Fragment fragment = getSupportFragmentManager().findFragmentByTag("LOYALTY");
					if (fragment instanceof LoyaltyFragment) {
						LoyaltyFragment loyaltyFragment = (LoyaltyFragment)fragment;
						
						// more_data is passed on as given, and is null when the extra is absent.
						String moreData = data.getStringExtra("more_data");
						
						loyaltyFragment.skipPermissionCheck = true;
						loyaltyFragment.openKeypad(loyaltyFragment.selectedPaymentId, moreData);
						
					}
					
					
				} else if (resultCode == 10) { 
					Fragment fragment = getSupportFragmentManager().findFragmentByTag("LOYALTY");
					if (fragment instanceof LoyaltyFragment) {
						LoyaltyFragment loyaltyFragment = (LoyaltyFragment)fragment;
						
						// Without a merchant_point extra nothing is refreshed. A nonzero point
						// count reloads only the points; zero reloads the whole card.
						if (data.hasExtra("merchant_point")) {
							int point = data.getIntExtra("merchant_point", 0x00);
							if (point != 0) {
								loyaltyFragment.refreshPoints();
							} else {
								loyaltyFragment.refreshCard();
							}
								
						} 
					}
					
				} else if (resultCode == 12) {
					Fragment fragment = getSupportFragmentManager().findFragmentByTag("RALLY");
					if (fragment instanceof RallyFragment) {
						RallyFragment rallyFragment = (RallyFragment)fragment;
						rallyFragment.loadRewards();
					}
					
				} else if (resultCode == 11) {
					
					// A missing or false login_success closes this screen. Otherwise the first
					// fragment found is refreshed, checking loyalty, then rally, then coupon.
					if (!data.getBooleanExtra("login_success", false)) {
						finish();
						return;
					}
					
					Fragment fragment = getSupportFragmentManager().findFragmentByTag("LOYALTY");
					if (fragment instanceof LoyaltyFragment) {
						LoyaltyFragment loyaltyFragment = (LoyaltyFragment)fragment;
						loyaltyFragment.refreshCard();
					} else {
						Fragment rallyFragment = getSupportFragmentManager().findFragmentByTag("RALLY");
						if (rallyFragment instanceof RallyFragment) {
							((RallyFragment) rallyFragment).loadRewards();
						} else {
							Fragment couponFragment = getSupportFragmentManager().findFragmentByTag("COUPON");
							if (couponFragment instanceof CouponFragment) {
								((CouponFragment) couponFragment).loadCoupons();
							} else {
								Intent pickerIntent = new Intent(this, MRCategoryActivity.class);
				    			pickerIntent.putExtra("businessID", businessId);
				    			pickerIntent.putExtra("position", position);
				    			
				    			categoryCampaignActivityResultLauncher.launch(pickerIntent);
				    			// As in loadCampaign, the all-rewards view is placed beneath the
				    			// picker at once.
				    			getCampaign(campaignId, campaignCardId, "ALL", businessDetail);
							}
							
						}
						
						
					}
					
					
				}


			}			
	);
	
	/**
	 * Dismisses the sign-in prompt and starts MemberShipLoginActivity for the campaign's card. Its
	 * result is handled by merchantRewardActivityResultLauncher.
	 */
	private void onMembershipDialogClick(Campaign campaign, DialogInterface dialog, int which) {
		dialog.dismiss();
		
		Intent intent = new Intent(getApplicationContext(), MemberShipLoginActivity.class);
		intent.putExtra("cardID", campaign.cardId);
		merchantRewardActivityResultLauncher.launch(intent);
		
	}
	
	@Override
	public void onClick(View v) {
		// A tap on any title-bar button first resets the stamp button's touch state, when a
		// loyalty fragment was shown and has such a button.
		if (loyaltyFragment != null && loyaltyFragment.getStampV3Button() != null)
			loyaltyFragment.getStampV3Button().resetTouchState();
		
		if (v == backButton) {
			finish();
			
		} else if (v == informationButton) {
			// InformationActivity gets the detail string and ids of the view that getCampaign last
			// set up.
			Intent intent = new Intent(this, InformationActivity.class);
			intent.putExtra("detail", detailParam);
			intent.putExtra("bus_id", businessId);
			intent.putExtra("cmp_id", campaignId);
			startActivity(intent);
			
		} else if (v == categoryButton) {
			// Reopens the picker with the current position so it underlines the cell being shown.
			// Its choice returns through categoryCampaignActivityResultLauncher.
			Intent intent = new Intent(this, MRCategoryActivity.class);
			intent.putExtra("businessID", businessId);
			intent.putExtra("position", position);
			categoryCampaignActivityResultLauncher.launch(intent);
			
		} 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_reward);
		
		merchantNameView = (TextView) findViewById(R.id.title_bar_merchant_name);
		backButton = (LinearLayout) findViewById(R.id.title_bar_back);
		informationButton = (LinearLayout) findViewById(R.id.title_bar_information);
		categoryButton = (LinearLayout) findViewById(R.id.title_bar_category);
		
		backButton.setOnClickListener(this);
		informationButton.setOnClickListener(this);
		categoryButton.setOnClickListener(this);
		
		// Every helper and repository must exist before loadCampaign at the end of onCreate, which
		// uses them all.
		syncManager = new DataSyncManager(this);
		networkChecker = new NetworkChecker(this);
		
		businessRepository = new BusinessRepository(this);
		cardRepository = new CardRepository(this);
		campaignRepository = new CampaignRepository(this);
		
		
		// Custom option
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.transparent)
				.showImageForEmptyUri(R.color.transparent)
				.showImageOnFail(R.color.transparent)
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer())
				.handler(new Handler())
				.build();
		
		imageLoader = ImageLoader.getInstance();
		
		loadCampaign();
		
	}
}

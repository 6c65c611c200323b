/*
 * Shows a campaign's rally rewards as a pager of reward pages over the campaign background and a
 * grid of reward thumbnails that marks fully used rewards. onViewCreated finds the views and calls
 * loadRewards. loadRewards resolves the customer id, gates MEMBERSHIP cards behind a sign-in
 * dialog, loads the campaign and both reward lists, builds the adapters and finally calls
 * setupPager, which needs the campaign loaded by then. Tapping a grid item opens the redeem screen
 * through the host activity's result launcher.
 */
package com.pelderio.stamp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.sync2.CampaignRepository;
import app.sync2.CampaignRewardCache;
import app.sync2.CardRepository;
import app.sync2.CustomerCardCache;
import app.sync2.RewardRepository;
import app.ui.RewardPagerAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import app.model.Campaign;
import app.model.CardInfo;
import app.model.CouponProgress;
import app.model.Customer;
import app.model.CustomerCampaign;
import app.model.Reward;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class RallyFragment extends Fragment {
	private static final String TAG = RallyFragment.class.getSimpleName();
	
	private RewardRepository rewardRepository;
	private CampaignRepository campaignRepository;
	private CustomerCardCache customerCardCache;
	private CampaignRewardCache campaignRewardCache;
	
	private ViewPager loyaltyPager;
	/**
	 * Set from page selections and restored with setCurrentItem when loadRewards runs again.
	 */
	private int currentPage = 0;
	private RewardPagerAdapter pagerAdapter;
	private List<Reward> pageCards = new ArrayList<>();
	private ImageView backgroundImage, leftArrow, rightArrow;
	private TextView yourRewardText;
	
	private List<Reward> rewardItems = new ArrayList<>();
	/**
	 * customerId comes from the campaign membership when one exists and otherwise from the cached
	 * customer. The grid uses it to look up each reward's redemption count.
	 */
	private int customerId, businessId, campaignId, cardId;
	
	private Campaign campaign;
	private CustomerCampaign membership;
	private GridView rewardGrid;
	
	/**
	 * Wires the arrow visibility to page changes and loads the campaign background. Requires
	 * campaign to be set by loadRewards.
	 */
	private void setupPager() {
        loyaltyPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				// With more than one page, an arrow is hidden only at its end. For example, with 3
				// pages, position 0 hides the left arrow, position 2 hides the right one, and
				// position 1 shows both. A single page hides both.
				if(pagerAdapter.getCount() > 1) {
					if(position == 0) {
						leftArrow.setVisibility(View.INVISIBLE);
						rightArrow.setVisibility(View.VISIBLE);
					}
					else if(pagerAdapter.getCount() - 1 == position) {
						leftArrow.setVisibility(View.VISIBLE);
						rightArrow.setVisibility(View.INVISIBLE);
					}
					else {
						leftArrow.setVisibility(View.VISIBLE);
						rightArrow.setVisibility(View.VISIBLE);
					}
				}
				else {
					leftArrow.setVisibility(View.INVISIBLE);
					rightArrow.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
        
        /**
         * card background
         */
        String bgImageUrl = campaign.backgroundUrl;
        ((MRActivity) requireActivity()).getImageLoader().displayImage(bgImageUrl, backgroundImage, ((MRActivity) requireActivity()).getDisplayOptions(), new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				backgroundImage.setImageBitmap(loadedImage);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
    }
	
	private void onLoginConfirmed(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		Intent intent = new Intent(getActivity(), MemberShipLoginActivity.class);
	    intent.putExtra("cardID", cardId);
	    ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
	}
	
	/**
	 * The bundle keys must match the ones onCreate reads; businessName is stored in the bundle but
	 * not read back here.
	 */
	public static RallyFragment newInstance(int campaignId, int cardId, int businessId, String businessName) {
		RallyFragment fragment = new RallyFragment();
		Bundle args = new Bundle();
		args.putInt("campaignID", campaignId);
		args.putInt("cardID", cardId);
		args.putInt("businessID", businessId);
		args.putString("businessName", businessName);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rewardRepository = new RewardRepository(getActivity());
		campaignRepository = new CampaignRepository(getActivity());
		customerCardCache = new CustomerCardCache(getActivity());
		campaignRewardCache = new CampaignRewardCache(getActivity());
		
		Bundle args = getArguments();
		if(args != null) {
			campaignId = args.getInt("campaignID");
			cardId = args.getInt("cardID");
			businessId = args.getInt("businessID");
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; view lookup and loading happen in onViewCreated, once the view
        // exists.
        return inflater.inflate(R.layout.fragment_mr_rally, null, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	rewardGrid = (GridView) view.findViewById(R.id.fragment_mr_rally_gridview);
    	
        loyaltyPager = (ViewPager) view.findViewById(R.id.mr_loyalty_viewpager);
        backgroundImage = (ImageView) view.findViewById(R.id.mr_rally_imageview_background);
        leftArrow = (ImageView) view.findViewById(R.id.mr_rally_imageview_left);
        rightArrow = (ImageView) view.findViewById(R.id.mr_rally_imageview_right);
        yourRewardText = (TextView) view.findViewById(R.id.fragment_mr_rally_textview_your_reward);
        
        loadRewards();
    }
    
    public void loadRewards() { 	
    	// The membership found for this campaign supplies the customer id; otherwise the cache's
    	// current customer is used, and that lookup's result is dereferenced directly.
    	this.membership = campaignRepository.getCustomerCampaignByCampaignId(campaignId);
    	
    	if(this.membership != null) {
			this.customerId = this.membership.customer.id;
		}
		else {
			this.customerId = customerCardCache.getCustomer().id;
		}
    	
    	CardInfo cardInfo = new CardRepository(getActivity()).getCard(cardId);
    	
    	if(cardInfo != null) {
    		if(cardInfo.type.equalsIgnoreCase("BUSINESS")) {
        		// A BUSINESS card with no membership launches login but does not return, so the
        		// rewards below still load behind the login screen.
        		if(membership == null) {
        			Intent intent = new Intent(getActivity(), MemberShipLoginActivity.class);
            	    intent.putExtra("cardID", cardId);
            	    ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
        		}
        	}
    		else if(cardInfo.type.equalsIgnoreCase("MEMBERSHIP")) {
        		/**
        		 * check membership card type
        		**/
        		Customer customer = customerCardCache.getCustomerCardByCardId(cardId, true);
        		if(customer == null) {
        			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        			alertDialog.setMessage(getString(R.string.require_membership_signin));
        			alertDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> onLoginConfirmed(dialog, which));
        			
        			alertDialog.create().show();
        			// Returning here leaves the grid and pager empty until a later loadRewards
        			// call after sign-in.
        			return;
        		}
        	}
    	}
    	
    	    	
    	Log.i(TAG, "cmp_id : "+campaignId);
    	campaign = campaignRepository.getCampaign(campaignId);
    	
    	yourRewardText.setPaintFlags(yourRewardText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    	
    	// The false variant fills the grid. The true variant's size, taken just below, sets how
    	// many pages the pager builds.
    	rewardItems = rewardRepository.getRallyRewardsByCampaign(campaignId, false);
    	rewardGrid.setAdapter(new RallyRewardAdapter());
    	
    	pageCards = rewardRepository.getRallyRewardsByCampaign(campaignId, true);
    	pagerAdapter = new RewardPagerAdapter(getChildFragmentManager(), getActivity(), pageCards.size(), businessId, campaignId, 0);
        loyaltyPager.setAdapter(pagerAdapter);
        loyaltyPager.setCurrentItem(currentPage);
        
        // The arrows start as if on the first page: both hidden for one page, otherwise only the
        // right one shown. Later page changes are handled by the listener in setupPager.
        if(pagerAdapter.getCount() == 1) {
        	leftArrow.setVisibility(View.INVISIBLE);
        	rightArrow.setVisibility(View.INVISIBLE);
        }
        else {
        	leftArrow.setVisibility(View.INVISIBLE);
        	rightArrow.setVisibility(View.VISIBLE);
        }
        
        setupPager();
    }
    
    /**
     * Caches a grid row's views in the row's tag so recycled rows skip findViewById.
     */
    public class ViewHolder {
		CircleImageView logoImage;
		LinearLayout containerLayout, stampUsedLayout;
	}

	public class RallyRewardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rewardItems.size();
		}

		@Override
		public Reward getItem(int position) {
			return rewardItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			final ViewHolder holder;
			
			if(view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.item_mr_sub, null);
				holder = new ViewHolder();
				holder.stampUsedLayout = (LinearLayout) view.findViewById(R.id.item_mr_sub_linearlayout_stamp_used);
				holder.logoImage = (CircleImageView) view.findViewById(R.id.item_mr_sub_imageview_logo);
				holder.containerLayout = (LinearLayout) view.findViewById(R.id.item_mr_sub_linearlayout_container);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}
			
			// A limit of 0 means the reward is never shown as used. Otherwise the overlay appears
			// once the customer's counter reaches the limit; for example, limit 3 with counter 3
			// shows it, and counter 2 hides it.
			if(getItem(position).campaignReward.limit != 0) {
				CouponProgress rewardProgress = campaignRewardCache.getCustomerCampaignReward(customerId, getItem(position).campaignReward.campaign.id, getItem(position).campaignReward.reward.id);
				
				if(rewardProgress != null) {
					if(rewardProgress.counter >= getItem(position).campaignReward.limit) {
						holder.stampUsedLayout.setVisibility(View.VISIBLE);
					}
					else {
						// Every branch sets the overlay's visibility explicitly because a recycled
						// row may still show it from an earlier position.
						holder.stampUsedLayout.setVisibility(View.GONE);	
					}
				}
				else {
					holder.stampUsedLayout.setVisibility(View.GONE);
				}
				
			}
			else {
				holder.stampUsedLayout.setVisibility(View.GONE);
			}
			
			((MRActivity) requireActivity()).getImageLoader().displayImage(getItem(position).campaignReward.reward.thumbnailUrl, holder.logoImage, ((MRActivity) requireActivity()).getDisplayOptions(), new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder.logoImage.setImageBitmap(loadedImage);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
			
			// The listener is set again on every bind so a recycled row opens the reward at its
			// current position.
			holder.containerLayout.setOnClickListener(v -> openRedeem(position, v));
			
			return view;
		}
		
		/**
		 * Opens the redeem screen for a single reward (isCampaign false), passing the business,
		 * campaign and reward ids of the tapped item.
		 */
		private void openRedeem(int position, View v) {
			Intent intent = new Intent(getActivity(), RedeemActivity.class);
			intent.putExtra("isCampaign", false);
			intent.putExtra("businessID", getItem(position).business.id);
			intent.putExtra("campaignID", getItem(position).campaignReward.campaign.id);
			intent.putExtra("rewardID", getItem(position).campaignReward.reward.id);
			((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
		}
	}
}

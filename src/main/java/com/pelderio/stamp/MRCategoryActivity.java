/*
 * Shows a grid picker of one business's campaigns and returns the chosen one to the caller.
 * onCreate loads the list and stores the caller's selected position. When the customer holds the
 * card of the first campaign, it also drops campaigns whose tier entry for the customer's
 * privilege is marked disable. CategoryAdapter draws cell 0 as the all-rewards entry and every
 * other cell from its campaign, with a lock overlay decided by the card tier rules. A tap goes to
 * onItemSelected, which may refuse it by tier and otherwise finishes with result code 0x01 and the
 * campaign's id, card, type and detail.
 */
package com.pelderio.stamp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import app.sync2.CardRepository;
import app.sync2.CustomerCardCache;
import app.ui.SplashActivity;

import app.model.Customer;
import app.model.Reward;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRCategoryActivity extends SplashActivity implements View.OnClickListener {
	
	private static final String TAG = MRCategoryActivity.class.getSimpleName();
	private DisplayImageOptions displayOptions;
	private GridView gridView;
	private ImageLoader imageLoader;
	private CategoryAdapter adapter;
	private TextView titleView;
	private Button closeButton;
	/**
	 * Index of the cell to underline, taken from the caller's "position" extra. 0 is the
	 * all-rewards cell.
	 */
	private int selectedPosition = 0x00;
	
	private CardRepository cardRepository = null;
	/**
	 * Replaced in onCreate by the repository list and then filtered in place. Index 0 is the
	 * all-rewards entry, whose campaign data is never read here.
	 */
	private List<Reward> campaigns = new ArrayList<>();
	
	/**
	 * The customer card for the first campaign's card. It is null when there is no such card, when
	 * the list has at most one entry, or when that card id is -1. onItemSelected uses its
	 * privilege as the customer's tier for every campaign.
	 */
	private Customer customerCard;
	
	// ******************************************************** Adapter
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the field on each call, so the removals that onCreate makes before the grid is
            // first drawn are reflected.
            return campaigns.size();
        }

        @Override
        public Reward getItem(int position) {
            return campaigns.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses cells through CategoryViewHolder. Each cell is made a square of itemWidth, its
         * title is underlined only at selectedPosition, and its lock overlay is set from the
         * campaign's card, the customer's privilege and the tier array.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	CategoryViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(MRCategoryActivity.this).inflate(R.layout.item_category_card, null);
                
                holder = new CategoryViewHolder();
                
                holder.imageView = (CircleImageView) convertView.findViewById(R.id.category_card_imageview);
                holder.titleView = (TextView) convertView.findViewById(R.id.category_textview);
                holder.lockView = (LinearLayout) convertView.findViewById(R.id.merchant_reward_linearlayout_lock);
                
                holder.container = (RelativeLayout) convertView.findViewById(R.id.category_linearlayout_container);
                // Square cell of itemWidth pixels. The width is computed in onCreate before the
                // adapter exists.
                holder.container.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));

                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }
            
            // The underline is added only when a cell matches the selected position, and cleared
            // otherwise, so a recycled cell does not carry it onto a different position.
            if (selectedPosition == position) {
        		holder.titleView.setPaintFlags(titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
        		holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }

            // A recycled cell may still show the lock of another campaign; the branches below show
            // it again where it applies.
            holder.lockView.setVisibility(View.GONE);
            

            if (position == 0) {
            	holder.titleView.setText(getString(R.string.all_rewards));
            	imageLoader.displayImage("drawable://" + R.drawable.my_stamp_1024, holder.imageView, displayOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.imageView.setImageBitmap(loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
            	
            } else {
            	holder.titleView.setText(getItem(position).campaignReward.campaign.name);
            	imageLoader.displayImage(getItem(position).campaignReward.campaign.imageUrl, holder.imageView, displayOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.imageView.setImageBitmap(loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
            	
            	
            	// A card id of -1 leaves the lock hidden. With a card id, the lock shows when no
            	// customer card is stored, and stays hidden when there is a card but cardTier is
            	// -1 or below.
            	if (campaigns.get(position).campaignReward.campaign.cardId != -1) {
                	CustomerCardCache customerCardCache = new CustomerCardCache(getApplicationContext());
                    Customer card = customerCardCache.getCustomerCardByCardId(campaigns.get(position).campaignReward.campaign.cardId, true);
                    
            		if (card != null) {
            			if (campaigns.get(position).campaignReward.campaign.cardTier > -1 ) {
        					int privilege = card.privilege;
        					
        					Log.i(TAG, "card id : " + campaigns.get(position).campaignReward.campaign.cardId + " - privilege : " + privilege);
        					
        					boolean viewDenied = false;
        					JSONArray tiers = campaigns.get(position).campaignReward.campaign.cardPrivilegeAccessArray;
        					
        					// Only the first entry whose tier equals the privilege counts. An
        					// entry that fails to parse is logged and skipped, and with no match
        					// viewDenied stays false.
        					for (int i = 0; i < tiers.length(); i++) {
        						try {
        							JSONObject tier = tiers.getJSONObject(i);
        							
        						
        							if (tier.getInt("tier") == privilege) {
        								// Inverted: a matching tier with view == true leaves
        								// viewDenied false. The lock is then shown when the
        								// user's tier is below requiredTier, or when the matching
        								// tier entry has view == false.
        								viewDenied = !tier.getBoolean("view");
        								break;
        							}
        							
        						} catch (JSONException e) {
        							e.printStackTrace();
        						}
        					}
        					
        					// Example: cardTier 2 with privilege 1 locks the cell whatever the
        					// array says. cardTier 1 with privilege 2 locks it only if the tier-2
        					// entry has view false.
        					if (campaigns.get(position).campaignReward.campaign.cardTier > card.privilege) {
        						holder.lockView.setVisibility(View.VISIBLE);
        						
        					} else {
        						if (viewDenied) {
        							holder.lockView.setVisibility(View.VISIBLE);
        						} else {
        							holder.lockView.setVisibility(View.GONE);
        						}
        					}
        					
            			} else {
            				holder.lockView.setVisibility(View.GONE);
            			}
        				
            		} else {
        				holder.lockView.setVisibility(View.VISIBLE);
        			}

            	}
            }
        
            
            
            return convertView;
        }
        
    }

    class CategoryViewHolder {
        CircleImageView imageView;
        TextView titleView;
        LinearLayout lockView;
        RelativeLayout container;
    }
    // ******************************************************** End Adapter
	private int itemWidth = 0;
	
	/**
	 * Only the grid position is used. Position 0 returns type "ALL" with no campaign or card id,
	 * which the caller reads as 0.
	 */
	private void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra("position", position);
        
        // To MerchantReward
        if (position == 0) {
        	data.putExtra("campaign_type", "ALL");
        	data.putExtra("campaign_detail", "");
        	
        } else {
        	// tier stays -1 when no customer card was found, so it can then match only an array
        	// entry with tier -1.
        	int requiredTier = campaigns.get(position).campaignReward.campaign.cardTier;
        	int tier = -1;
        	
        	if (customerCard != null) {
        		tier = customerCard.privilege;
        	}
        	
        	// A requiredTier of -1 or below skips the check. Otherwise the first array entry
        	// matching the tier decides: view false ignores the tap and the picker stays open, and
        	// with no match the choice goes through.
        	if (requiredTier > -1) {
				JSONArray tiers = campaigns.get(position).campaignReward.campaign.cardPrivilegeAccessArray;
				// Allowed unless the matching tier says otherwise
				boolean viewAllowed = true;
				
				for (int i = 0; i < tiers.length(); i++) {
					try {
						JSONObject jtier = tiers.getJSONObject(i);
				
						if (jtier.getInt("tier") == tier) {
							viewAllowed = jtier.getBoolean("view");
							break;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
        		
        		
        		if (!viewAllowed) {
        			return;
        		}
        	}
        	
        	// These four extras are what MRActivity's picker handler reads before it calls
        	// getCampaign.
        	data.putExtra("campaign_id", campaigns.get(position).campaignReward.campaign.id);
        	data.putExtra("card_id", campaigns.get(position).campaignReward.campaign.cardId);
        	data.putExtra("campaign_type", campaigns.get(position).campaignReward.campaign.type);
        	data.putExtra("campaign_detail", campaigns.get(position).campaignReward.campaign.detail);
        }
        
        // 0x01 is the only result code that MRActivity's picker handler acts on.
        setResult(0x01, data);
        finish();
	}

	@Override
	public void onClick(View v) {
		// Finishing without setResult leaves the caller no data, which it ignores, so the caller
		// keeps its current view.
		if (v == closeButton) {
			finish();
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mr_category_campaign);
		
		// Custom option
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(0)
				.showImageForEmptyUri(0)
				.showImageOnFail(0)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer())
				.handler(new Handler())
				.build();
		
		imageLoader = ImageLoader.getInstance();


		cardRepository = new CardRepository(this);
		
		DisplayMetrics metrics =new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Gives three columns, each less a fixed 120 px. A 1080 px wide screen gives 1080 / 3 -
		// 120 = 240 px square cells. It must be set before the adapter creates any cell.
		itemWidth = metrics.widthPixels / 3 - 120;
		
		gridView = (GridView) findViewById(R.id.category_gridview);
		titleView = (TextView) findViewById(R.id.category_textview_title);
		closeButton = (Button) findViewById(R.id.category_button_close);
		closeButton.setOnClickListener(this); 
		
		titleView.setPaintFlags(titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		Intent intent = getIntent();
		
		int businessId = intent.getIntExtra("businessID", 0x00);
		selectedPosition = intent.getIntExtra("position", 0x00);
		
		// Same query as MRActivity.loadCampaign, so both screens see the same list, and index 0 is
		// the same all-rewards entry in both.
		campaigns = cardRepository.getCardCategories(businessId, 0x000a);
		
		adapter = new CategoryAdapter();

		gridView.setAdapter(adapter);
		
		// Remove category not allow
		if (campaigns.size() > 1 
				&& campaigns.get(1).campaignReward.campaign.cardId != -1) {
			// Reached only when at least one campaign exists and the first one, index 1, has a
			// card. That card alone is looked up, and the customer's privilege on it is applied to
			// every campaign.
			CustomerCardCache customerCardCache = new CustomerCardCache(this);
			
        	customerCard = customerCardCache.getCustomerCardByCardId(campaigns.get(1).campaignReward.campaign.cardId, true);
        	
			if (customerCard != null) {
				// Not allow to view
				List<Reward> disablePrivilege = new ArrayList<>();
				
				// Starts at 1 so the all-rewards entry is never removed. Removals are collected
				// and applied after the loop, because removing while indexing the same list would
				// skip entries.
				for (int j = 1; j < campaigns.size(); j++) {
					Reward reward = campaigns.get(j);
					JSONArray tiers = reward.campaignReward.campaign.cardPrivilegeAccessArray;
					
					int privilege = customerCard.privilege;
					
					for (int k = 0; k < tiers.length(); k++) {
						try {
							JSONObject tier = tiers.getJSONObject(k);
							
							if (tier.getInt("tier") == privilege) {
								// Only the first entry matching the privilege is checked, and only
								// disable true removes the campaign. With no match the campaign is
								// kept.
								if (tier.getBoolean("disable")) {
									Log.i(TAG, "disable cmp id : " + reward.campaignReward.campaign.id);
									disablePrivilege.add(reward);
								}
									
									
								break;
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Takes effect even though it runs after setAdapter, because the adapter reads
				// this same list. Later entries shift down, so grid positions index the filtered
				// list.
				campaigns.removeAll(disablePrivilege);
			}
		}
			
		
		// Taps pass the grid position to onItemSelected, which uses it as an index into the
		// filtered campaigns list.
		gridView.setOnItemClickListener((parent, view, position, id) -> onItemSelected(parent, view, position, id));
	}
	
}

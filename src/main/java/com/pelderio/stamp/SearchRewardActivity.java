/*
 * Lets the user search rewards by text and open one in RedeemActivity. The list starts empty with
 * the not-found text shown. Each edit that leaves text in the search field runs a
 * RewardSearchTask, and its result replaces the rewards list that RewardAdapter reads. While
 * binding each row, the adapter decides whether the row is visible: POINT rewards always show,
 * while a COUPON row is hidden once the customer's counter reaches maxRedemption or when a
 * customer target list leaves the customer out. onResume rebinds the rows so those checks run
 * again whenever the screen comes back.
 */
package com.pelderio.stamp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import app.model.CouponProgress;
import app.model.Customer;
import app.model.CustomerCampaign;
import app.model.Reward;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.ui.SplashActivity;

import app.sync2.CampaignRepository;
import app.sync2.CampaignRewardCache;
import app.sync2.CustomerCardCache;
import app.sync2.RewardRepository;

public class SearchRewardActivity extends SplashActivity implements View.OnClickListener {

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private EditText searchEditText;
    private TextView cancelTextView, notFoundTextView;
    private ListView resultsListView;
    private ProgressBar progressBar;
    private RewardRepository searchRewardRepository;
    private CampaignRepository campaignRepository;
    /**
     * Supplies the customer when a coupon's campaign has no CustomerCampaign record.
     */
    private CustomerCardCache customerCardCache;
    /**
     * Holds per-customer progress records whose counter is compared with maxRedemption.
     */
    private CampaignRewardCache campaignRewardCache;
    /**
     * Backing list for RewardAdapter. It stays empty until the first search finishes, and it is
     * replaced by each finished search.
     */
    private List<Reward> rewards;
    private RewardAdapter rewardAdapter;
    
    /**
     * Caches a row's child views in its tag so recycled rows skip the lookups.
     */
    private class RewardViewHolder {
        LinearLayout container;
        CircleImageView image;
        TextView nameTextView, merchantNameTextView;
    }

    /**
     * Every non-empty edit starts a new instance, and each one that finishes replaces rewards with
     * its own result.
     */
    private class RewardSearchTask extends AsyncTask<String, Void, List<Reward>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the spinner shows while the query runs.
            resultsListView.setVisibility(View.GONE);
            notFoundTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Reward> doInBackground(String... params) {
            try {
                // short pause before querying
                Thread.sleep(300);
                // Any exception, including an interrupted sleep, falls through to an empty list,
                // which shows the not-found text.
                return searchRewardRepository.searchRewards(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<Reward> result) {
            super.onPostExecute(result);
            // The list the adapter reads is replaced here, on the UI thread, where it is notified.
            rewards = result;
            if (rewards.size() > 0) {
                resultsListView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                notFoundTextView.setVisibility(View.GONE);
                rewardAdapter.notifyDataSetChanged();
            } else {
                // On zero hits only the not-found text stays visible.
                resultsListView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                notFoundTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class RewardAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever rewards is replaced.
            return position;
        }

        @Override
        public int getCount() {
            // Reads the rewards field on every call, so a replacement followed by a notify is what
            // the list view shows.
            return rewards.size();
        }

        @Override
        public Reward getItem(int position) {
            return rewards.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            RewardViewHolder holder;

            if (v == null) {
                v = LayoutInflater.from(SearchRewardActivity.this).inflate(R.layout.item_search_reward, null, false);
                holder = new RewardViewHolder();
                holder.container = (LinearLayout) v.findViewById(R.id.item_search_container);
                holder.image = (CircleImageView) v.findViewById(R.id.search_imageview_reward_image);
                holder.nameTextView = (TextView) v.findViewById(R.id.search_textview_reward_name);
                holder.merchantNameTextView = (TextView) v.findViewById(R.id.search_textview_merchant_name);
                v.setTag(holder);
            } else {
                holder = (RewardViewHolder) v.getTag();
            }

            // Loads the reward thumbnail with white placeholders. The trailing progress listener
            // ignores its updates, and on success the bitmap is also set on holder.image directly.
            imageLoader.displayImage(getItem(position).campaignReward.reward.thumbnailUrl, holder.image,
                    imageOptions,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            holder.image.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    }, (imageUri, view, current, total) -> {
                    });

            // The reward name comes from the campaign reward, and the merchant name comes from the
            // item's business.
            holder.nameTextView.setText(getItem(position).campaignReward.reward.name);
            holder.merchantNameTextView.setText(getItem(position).business.name);

            // The tap opens RedeemActivity with the business, campaign and reward ids of the item
            // at the position bound here.
            holder.container.setOnClickListener(view -> {
                Intent intent = new Intent(SearchRewardActivity.this, RedeemActivity.class);
                intent.putExtra("businessID", getItem(position).business.id);
                intent.putExtra("campaignID", getItem(position).campaignReward.campaign.id);
                intent.putExtra("rewardID", getItem(position).campaignReward.reward.id);
                startActivity(intent);
            });
            // Visibility is decided again on every bind from the item's type; for types other than
            // POINT and COUPON, this method does not set the container's visibility.
            String campaignType = getItem(position).campaignReward.type;
            // Both branches show the row, so POINT rewards are always visible whatever
            // maxRedemption is.
            if (campaignType.equalsIgnoreCase("POINT")) {
                if (getItem(position).campaignReward.maxRedemption != 0) {
                    holder.container.setVisibility(View.VISIBLE);
                } else {
                    holder.container.setVisibility(View.VISIBLE);
                }
            } else if (campaignType.equalsIgnoreCase("COUPON")) {
                // The customer is taken from the campaign's CustomerCampaign when one exists,
                // otherwise from the cached customer card, and its id drives both the progress
                // lookup and the target check.
                CustomerCampaign customerCampaign = campaignRepository.getCustomerCampaignByCampaignId(getItem(position).campaignReward.campaign.id);
                Customer customer;
                if (customerCampaign != null) {
                    customer = customerCampaign.customer;
                } else {
                    customer = customerCardCache.getCustomer();
                }
                int customerId = customer.id;
                // A maxRedemption value of 0 means the coupon has no stamp limit and is always
                // shown. Otherwise the row is hidden once counter reaches the limit, for
                // example 5 collected against 5 required hides it.
                if (getItem(position).campaignReward.maxRedemption != 0) {
                    // Progress is looked up by customer id, campaign id and reward id together.
                    CouponProgress rewardProgress = campaignRewardCache.getCustomerCampaignReward
                            (customerId, getItem(position).campaignReward.campaign.id,
                                    getItem(position).campaignReward.reward.id);
                    // With no progress record nothing has been collected yet, so the row is shown.
                    if (rewardProgress != null) {
                        if (rewardProgress.counter >= getItem(position)
                                .campaignReward.maxRedemption) {
                            holder.container.setVisibility(View.GONE);
                        } else {
                            holder.container.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.container.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.container.setVisibility(View.VISIBLE);
                }
                // The target check runs only when the limit check left the row visible, so it
                // cannot show an exhausted coupon again.
                if (holder.container.getVisibility() == View.VISIBLE) {
                    // the ids are stored as a bracketed, comma-separated list
                    if (!"[]".equals(getItem(position).campaignReward.customerTarget)) {
                        // The first and last characters are dropped and the rest is split on
                        // commas: "[12,34]" becomes "12,34", then "12" and "34". A customer with
                        // id 34 keeps the row, and one with id 56 hides it.
                        String customerTargetString = getItem(position).campaignReward.customerTarget;
                        String[] customerTargetIds = (customerTargetString.substring(1, customerTargetString
                                .length() - 1)).split(",");
                        List<String> list = Arrays.asList(customerTargetIds);
                        // customerTarget lists customer ids, compared as strings.
                        if (!list.contains(String.valueOf(customer.id))) {
                            holder.container.setVisibility(View.GONE);
                        } else {
                            holder.container.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.container.setVisibility(View.VISIBLE);
                    }
                }
            }
            return v;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the cancel text registers this activity as its click listener, and tapping it
        // closes the screen.
        if (v == cancelTextView) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Thumbnails are cached on disk but not in memory and are decoded with power-of-two
        // subsampling; white shows while loading, for empty URIs and on failure.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.white)
                .showImageForEmptyUri(R.color.white)
                .showImageOnFail(R.color.white)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        imageLoader = ImageLoader.getInstance();

        Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        searchEditText = (EditText) findViewById(R.id.search_edittext_name);
        cancelTextView = (TextView) findViewById(R.id.search_textview_cancel);
        resultsListView = (ListView) findViewById(R.id.search_listview);
        progressBar = (ProgressBar) findViewById(R.id.search_progressbar);
        notFoundTextView = (TextView) findViewById(R.id.search_textview_data_not_found);

        cancelTextView.setOnClickListener(this);
        searchEditText.setHint(getString(R.string.search_for_a_reward));

        searchRewardRepository = new RewardRepository(SearchRewardActivity.this);
        campaignRepository = new CampaignRepository(this);
        customerCardCache = new CustomerCardCache(this);
        campaignRewardCache = new CampaignRewardCache(this);

        // No search has run yet and the list is empty, so the not-found text shows from the start.
        notFoundTextView.setVisibility(View.VISIBLE);
        // A mutable list, so clearing it in afterTextChanged works even before any search has run.
        rewards = new ArrayList<>();

        rewardAdapter = new RewardAdapter();
        resultsListView.setAdapter(rewardAdapter);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length check is on the untrimmed text, so a field holding only spaces still
                // searches, with an empty string.
                if (s.length() > 0) {
                    new RewardSearchTask().execute(s.toString().trim());
                } else {
                    // An empty field shows the not-found text, then the current list is emptied in
                    // place and the adapter is notified.
                    notFoundTextView.setVisibility(View.VISIBLE);
                    rewards.clear();
                    rewardAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Notifying rebinds the visible rows, so on return to this screen the COUPON limit and
        // target checks read the progress cache and customer data again.
        if (rewardAdapter != null) {
            rewardAdapter.notifyDataSetChanged();
        }
    }
}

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

import f2.CouponProgress;
import f2.Customer;
import f2.CustomerCampaign;
import f2.Reward;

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

/**
 * Search screen for rewards. It has the same search and clear flow as the merchant search, and
 * each row's visibility depends on the campaign type and the customer's progress.
 */
public class SearchRewardActivity extends SplashActivity implements View.OnClickListener {

    private t6.d_2 imageLoader;
    private t6.c_2 imageOptions;
    private EditText searchEditText;
    private TextView cancelTextView, notFoundTextView;
    private ListView resultsListView;
    private ProgressBar progressBar;
    private RewardRepository searchRewardRepository;
    private CampaignRepository stampRepository;
    private CustomerCardCache pointRepository;
    private CampaignRewardCache rewardRepository;
    private List<Reward> rewards;
    private RewardAdapter rewardAdapter;
    
    private class RewardViewHolder {
        LinearLayout container;
        CircleImageView image;
        TextView nameTextView, merchantNameTextView;
    }

    /**
     * The last task to finish wins when several searches overlap; an exception or a null result
     * counts as zero hits.
     */
    private class RewardSearchTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            resultsListView.setVisibility(View.GONE);
            notFoundTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // short pause before querying
                Thread.sleep(300);
                rewards = searchRewardRepository.searchRewards(params[0]);
                return rewards.size();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (integer > 0) {
                resultsListView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                notFoundTextView.setVisibility(View.GONE);
                rewardAdapter.notifyDataSetChanged();
            } else {
                resultsListView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                notFoundTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class RewardAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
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
                // Inflated without a parent, so the layout params of the item's root are ignored.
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

            final RewardViewHolder finalHolder = holder;

            imageLoader.d(getItem(position).customerCampaign.reward.imageUrl, holder.image,
                    imageOptions,
                    new a7.a_2() {
                        @Override
                        public void c(String imageUri, View view) {

                        }

                        @Override
                        public void b(String imageUri, View view, Bitmap bitmap) {
                            finalHolder.image.setImageBitmap(bitmap);
                        }

                        @Override
                        public void a(String imageUri, View view, u6.b_2 failReason) {

                        }

                        @Override
                        public void d(String imageUri, View view) {

                        }
                    }, (imageUri, view, current, total) -> {
                    });

            holder.nameTextView.setText(getItem(position).customerCampaign.reward.name);
            holder.merchantNameTextView.setText(getItem(position).business.name);

            holder.container.setOnClickListener(view -> {
                Intent i = new Intent(SearchRewardActivity.this, RedeemActivity.class);
                i.putExtra("businessID", getItem(position).business.id);
                i.putExtra("campaignID", getItem(position).customerCampaign.campaign.id);
                i.putExtra("rewardID", getItem(position).customerCampaign.reward.id);
                startActivity(i);
            });
            // A null campaign type throws here. Types other than POINT and COUPON leave visibility
            // as the recycled row had it.
            String campaignType = getItem(position).customerCampaign.campaignType;
            // Both branches show the row, so POINT rewards are always visible whatever
            // requiredStamps is.
            if (campaignType.equalsIgnoreCase("POINT")) {
                if (getItem(position).customerCampaign.requiredStamps != 0) {
                    holder.container.setVisibility(View.VISIBLE);
                } else {
                    holder.container.setVisibility(View.VISIBLE);
                }
            } else if (campaignType.equalsIgnoreCase("COUPON")) {
                // The customer comes from the campaign record if there is one, otherwise from the
                // card cache. A null customer from the cache would throw at customer.id.
                CustomerCampaign customerCampaign = stampRepository.getCustomerCampaignByCampaignId(getItem(position).customerCampaign.campaign.id);
                Customer customer;
                if (customerCampaign != null) {
                    customer = customerCampaign.customer;
                } else {
                    customer = pointRepository.getCustomer();
                }
                int customerId = customer.id;
                // A requiredStamps value of 0 means the coupon has no stamp limit and is always
                // shown. Otherwise the row is hidden once collectedCount reaches the limit, for
                // example 5 collected against 5 required hides it.
                if (getItem(position).customerCampaign.requiredStamps != 0) {
                    CouponProgress rewardProgress = rewardRepository.getCustomerCampaignReward
                            (customerId, getItem(position).customerCampaign.campaign.id,
                                    getItem(position).customerCampaign.reward.id);
                    // With no progress record, visibility is not set here and stays as the
                    // recycled view had it, until the branch check below sets it.
                    if (rewardProgress != null) {
                        if (rewardProgress.collectedCount >= getItem(position)
                                .customerCampaign.requiredStamps) {
                            holder.container.setVisibility(View.GONE);
                        } else {
                            holder.container.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    holder.container.setVisibility(View.VISIBLE);
                }
                // the ids are stored as a bracketed, comma-separated list
                if (!"[]".equals(getItem(position).customerCampaign.branchIds)) {
                    String branchIdString = getItem(position).customerCampaign.branchIds;
                    // Strips the first and last character and splits on commas only. "[3,7]" gives
                    // ["3","7"], but "[3, 7]" gives ["3"," 7"], and " 7" would not match "7".
                    String[] branchIdArray = (branchIdString.substring(1, branchIdString
                            .length() - 1)).split(",");
                    List<String> list = Arrays.asList(branchIdArray);
                    // Compares against the customer's id, not a branch id, as a string.
                    if (!list.contains(String.valueOf(customer.id))) {
                        holder.container.setVisibility(View.GONE);
                    } else {
                        holder.container.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.container.setVisibility(View.VISIBLE);
                }
            }
            return v;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == cancelTextView) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        imageOptions = new t6.c_2.b_2()
                .E(R.color.white)
                .C(R.color.white)
                .D(R.color.white)
                .B(true)
                .v(false)
                .w(true)
                .A(u6.d_2.IN_SAMPLE_POWER_OF_2)
                .t(Bitmap.Config.ARGB_8888)
                .y(new x6.b_2())
                .z(new Handler())
                .u();
        imageLoader = t6.d_2.g();

        // The returned calendar is discarded, so this line has no effect on state.
        Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        searchEditText = (EditText) findViewById(R.id.search_edittext_name);
        cancelTextView = (TextView) findViewById(R.id.search_textview_cancel);
        resultsListView = (ListView) findViewById(R.id.search_listview);
        progressBar = (ProgressBar) findViewById(R.id.search_progressbar);
        notFoundTextView = (TextView) findViewById(R.id.search_textview_data_not_found);

        cancelTextView.setOnClickListener(this);
        searchEditText.setHint(getString(R.string.search_for_a_reward));

        searchRewardRepository = new RewardRepository(SearchRewardActivity.this);
        stampRepository = new CampaignRepository(this);
        pointRepository = new CustomerCardCache(this);
        rewardRepository = new CampaignRewardCache(this);

        // Starts empty with the not-found text shown, unlike the merchant search, which preloads
        // all businesses.
        notFoundTextView.setVisibility(View.VISIBLE);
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
                if (s.length() > 0) {
                    new RewardSearchTask().execute(s.toString().trim());
                } else {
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
        // Refreshes rows on return, so coupon progress changed on the redeem screen is reflected
        // in visibility. The first onResume comes after onCreate, but the guard covers a missing
        // adapter.
        if (rewardAdapter != null) {
            rewardAdapter.notifyDataSetChanged();
        }
    }
}

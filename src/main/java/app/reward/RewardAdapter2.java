/*
 * Binds a list of Reward items to list rows. Each row shows the business name, the reward name, a
 * point cost or a free label, a lock overlay, a remaining-redemptions badge and three images
 * loaded through the Universal Image Loader singleton. For every row, getView consults local
 * stores (customer card cache, campaign repository, coupon progress cache and pending transaction
 * store) to decide whether the row is collapsed, locked or shown. Collapsing a row also increments
 * the public hiddenCount. Tapping a shown row opens RedeemActivity for that reward.
 */
package app.reward;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderio.stamp.R;
import com.pelderio.stamp.RedeemActivity;

import app.sync2.CampaignRepository;
import app.sync2.CampaignRewardCache;
import app.sync2.CardRepository;
import app.sync2.CustomerCardCache;
import app.sync2.TransactionStore;

import app.model.Campaign;
import app.model.Customer;
import app.model.CustomerCampaign;
import app.model.CouponProgress;
import app.model.Reward;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

public class RewardAdapter2 extends BaseAdapter {

    private static final String TAG = RewardAdapter2.class.getSimpleName();

    /**
     * Incremented each time getView takes a path that collapses a row. This class never resets or
     * reads it, so a row that is bound again adds to it again.
     */
    public int hiddenCount = 0;

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    /**
     * Shared by all three image loads: a white placeholder while loading, for an empty URI and on
     * failure; disk caching without memory caching; and power-of-two downsampling on decode.
     */
    private DisplayImageOptions displayOptions;

    private List<Reward> rewards;
    private Context context;
    private CardRepository cardRepository;
    private CampaignRepository campaignRepository;

    private CampaignRewardCache campaignRewardCache;
    private TransactionStore transactionStore;
    private CustomerCardCache customerCardCache;
    /**
     * Reassigned in the POINT and COUPON branches of getView before it is read there. As a field,
     * it keeps the last row's card between calls.
     */
    private Customer currentCard;

    public RewardAdapter2(Context context, List<Reward> rewards) {
        this.context = context;
        this.rewards = rewards;

        inflater = LayoutInflater.from(context);

        // The no-argument Handler binds to the looper of the thread running this constructor, so
        // the adapter has to be built on a thread that has one, such as the main thread.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.white)
                .showImageForEmptyUri(R.color.white)
                .showImageOnFail(R.color.white)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler()).build();

        imageLoader = ImageLoader.getInstance();
        cardRepository = new CardRepository(context);
        customerCardCache = new CustomerCardCache(context);
        campaignRepository = new CampaignRepository(context);
        campaignRewardCache = new CampaignRewardCache(context);
        transactionStore = new TransactionStore(context);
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
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the Reward if the
        // list changes.
        return position;
    }

    /**
     * Called from each row's click listener. It passes isCampaign false plus the business,
     * campaign and reward ids of the item at position.
     */
    private void startRedeem(int position, View view) {

        Intent intent = new Intent(context, RedeemActivity.class);
        intent.putExtra("isCampaign", false);
        intent.putExtra("businessID", this.getItem(position).business.id);
        intent.putExtra("campaignID", this.getItem(position).campaignReward.campaign.id);
        intent.putExtra("rewardID", this.getItem(position).campaignReward.reward.id);
        context.startActivity(intent);
    }


    /**
     * Holds the row's child views after the first inflate, stored as the row's tag, so recycled
     * rows skip findViewById.
     */
    public class ViewHolder {
        ImageView background;
        ImageView logo;
        ImageView cardLogo;
        RelativeLayout container;
        LinearLayout lockLayout;
        TextView businessName;
        TextView description;
        TextView points;
        TextView pointType;
        RelativeLayout totalRewardLayout;
        RelativeLayout totalRewardLongLayout;
        TextView totalRewardText;
        TextView totalRewardLeftText;
        TextView totalRewardLongText;
        TextView totalRewardLeftLongText;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View view = convertView;

        // Only a fresh inflate builds a holder. A recycled convertView brings its holder and any
        // visibility left from the row it showed before, which is why later steps set visibility
        // explicitly on most paths.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_reward, parent, false);
            {
                holder.container = view.findViewById(R.id.item_reward_relativelayout_container);
                holder.lockLayout = view.findViewById(R.id.item_reward_linearlayout_lock);
                holder.background = view.findViewById(R.id.item_reward_imageview_background);
                holder.logo = view.findViewById(R.id.item_reward_imageview_logo);
                holder.cardLogo = view.findViewById(R.id.item_reward_imageview_card_logo);
                holder.businessName = view.findViewById(R.id.item_reward_textview_business_name);
                holder.description = view.findViewById(R.id.item_reward_textview_reward_description);
                holder.points = view.findViewById(R.id.item_reward_textview_point);
                holder.pointType = view.findViewById(R.id.item_reward_textview_point_type);
                holder.totalRewardLayout = view.findViewById(R.id.item_reward_linearlayout_total_reward);
                holder.totalRewardText = holder.totalRewardLayout.findViewById(R.id.total_reward_text);
                holder.totalRewardLeftText = holder.totalRewardLayout.findViewById(R.id.total_reward_left_textview);
                holder.totalRewardLongLayout = view.findViewById(R.id.item_reward_relativelayout_total_reward_long);
                holder.totalRewardLongText = holder.totalRewardLongLayout.findViewById(R.id.total_reward_text_long);
                holder.totalRewardLeftLongText = holder.totalRewardLongLayout.findViewById(R.id.total_reward_left_textview_long);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        Campaign campaign = getItem(position).campaignReward.campaign;

        holder.businessName.setText(getItem(position).business.name);

        holder.description.setText(getItem(position).campaignReward.reward.name);

        // Only POINT and COUPON, compared case-insensitively, get visibility, point text and lock
        // handling. Any other type goes straight to images and the badge, keeping whatever a
        // recycled view showed.
        String rewardType = getItem(position).campaignReward.type;

        // card the campaign is bound to, -1 when none
        int linkedCardId = campaign.cardId;

        // For a campaign bound to a card, a MEMBERSHIP card whose name is not STAMP POINT must be
        // present in the customer card cache. Otherwise the row collapses and getView returns
        // before images or the click listener are set.
        if (linkedCardId != -1) {

            // equals is called on these values, so reward.card, its type and its name must be
            // non-null for bound campaigns.
            String cardType = getItem(position).campaignReward.reward.card.type;
            String cardSubType = getItem(position).campaignReward.reward.card.name;

            Customer card = null;
            if (cardType.equals("MEMBERSHIP") && !cardSubType.equals("STAMP POINT")) {
                card = customerCardCache.getCustomerCardByCardId(linkedCardId, true);
                if (card == null) {
                    holder.container.setVisibility(View.GONE);
                    this.hiddenCount += 1;

                    return view;
                }
            }
        }

        // A limit of 0 or less means no cap. For example, limit 5 with counter 5 collapses the row
        // and returns early.
        int maxRedeem = getItem(position).campaignReward.limit;
        int redeemCount = getItem(position).campaignReward.counter;

        if (maxRedeem > 0 && redeemCount >= maxRedeem) {

            holder.container.setVisibility(View.GONE);

            this.hiddenCount += 1;

            return view;
        }

        if (rewardType.equalsIgnoreCase("POINT")) {

            int redemptionLimit = getItem(position).campaignReward.maxRedemption;

            // Both branches show the row. Setting VISIBLE still matters because a recycled view
            // may have been collapsed for an earlier row.
            if (redemptionLimit != 0) {
                /////////////////////////////////////////////////////////////////// REWARD AVAILABILITY
                holder.container.setVisibility(View.VISIBLE);
            } else {
                holder.container.setVisibility(View.VISIBLE);
            }

            // The integer point is shown with pointDecimalDigits implied decimals. With 2 digits,
            // 1234 becomes 12.34, 1205 becomes 12.05 through the zero padding, and 1200 becomes
            // 12, since a zero remainder adds no fraction.
            int points = getItem(position).campaignReward.point;

            int decimal = getItem(position).campaignReward.campaign.pointDecimalDigits;

            int divide = 1;

            // divide ends as 10 to the power decimal, e.g. 100 for 2 digits; 0 digits leaves it at
            // 1 and skips the split.
            for (int i = 0; i < decimal; i++) {
                divide *= 10;
            }

            String strPoints = points + "";

            if (divide > 1) {
                int leftPoint = points / divide;
                int rightPoint = points % divide;
                strPoints = leftPoint + "";
                if (rightPoint > 0) {
                    String fraction = String.valueOf(rightPoint);
                    // keep the leading zeros of the fractional part
                    while (fraction.length() < decimal) {
                        fraction = "0" + fraction;
                    }
                    strPoints += ("." + fraction);
                }
            }

            holder.points.setText(strPoints);
            // Reset to normal because the FREE case below bolds it and a recycled view may still
            // carry that bold.
            holder.pointType.setTypeface(null, Typeface.NORMAL);

            // The label follows the raw integer, not the formatted text, so with 2 decimals a
            // stored 150 shown as 1.50 takes the plural label.
            if (getItem(position).campaignReward.point > 1) {
                holder.pointType.setText(context.getString(R.string.reward_type_points));
            } else if (getItem(position).campaignReward.point == 1) {
                holder.pointType.setText(context.getString(R.string.reward_type_point));
            } else if (getItem(position).campaignReward.point == 0) {
                holder.points.setText("");
                holder.pointType.setTypeface(null, Typeface.BOLD);
                holder.pointType.setText(context.getString(R.string.reward_type_free));
            } else {
                holder.pointType.setText(context.getString(R.string.reward_type_point));
            }

            // A bound campaign looks up its specific card with the same call as the membership
            // check; an unbound one uses the cache's getCustomer record.
            if (linkedCardId != -1) {
                currentCard = customerCardCache.getCustomerCardByCardId(linkedCardId, true);
            } else {
                currentCard = customerCardCache.getCustomer();
            }

            // No card, or a card whose type is TEMP in any case, always shows the lock.
            if (currentCard == null || currentCard.type.equalsIgnoreCase("TEMP")) {
                holder.lockLayout.setVisibility(View.VISIBLE);
            } else {

                CustomerCampaign customerCampaign;
                // The bound-card lookup is keyed by card id and campaign id; the unbound one by
                // campaign id alone.
                if (linkedCardId != -1) {
                    customerCampaign = campaignRepository.getCustomerCampaign(currentCard.id, getItem(position).campaignReward.campaign.id);
                } else {
                    customerCampaign = campaignRepository.getCustomerCampaignByCampaignId(getItem(position).campaignReward.campaign.id);
                }

                // Pending points from transactionStore count too: customerCampaign.points of 40 plus 10 pending meets a
                // point of 50 and unlocks. A missing customerCampaign always locks.
                int unprocessedPoints = transactionStore.getTotalPoints(getItem(position).campaignReward.campaign.id, getItem(position).business.id, currentCard.id);
                if (customerCampaign == null || customerCampaign.points + unprocessedPoints < getItem(position).campaignReward.point) {
                    holder.lockLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.lockLayout.setVisibility(View.GONE);
                }
            }
        } else if (rewardType.equalsIgnoreCase("COUPON")) {

            // currentCard is chosen the same way as in the POINT branch.
            if (linkedCardId != -1) {
                currentCard = customerCardCache.getCustomerCardByCardId(linkedCardId, true);

                if (currentCard != null) {
                    CustomerCampaign customerCampaign = campaignRepository.getCustomerCampaign(currentCard.id, getItem(position).campaignReward.campaign.id);
                }
            } else {
                CustomerCampaign customerCampaign = campaignRepository.getCustomerCampaignByCampaignId(getItem(position).campaignReward.campaign.id);
                currentCard = customerCardCache.getCustomer();
            }

            if (currentCard != null) {

                int customerId = currentCard.id;

                int redeemLimit = getItem(position).campaignReward.maxRedemption;

                // A nonzero maxRedemption caps redemptions, and the row hides once couponProgress.counter reaches it.
                // Without a couponProgress record the visibility is left as it was.
                if (redeemLimit != 0) {

                    /////////////////////////////////////////////////////////////////// REWARD AVAILABILITY
                    CouponProgress couponProgress = campaignRewardCache.getCustomerCampaignReward(customerId, getItem(position).campaignReward.campaign.id, getItem(position).campaignReward.reward.id);

                    if (couponProgress != null) {

                        int customerRedeemCount = couponProgress.counter;

                        if (customerRedeemCount >= getItem(position).campaignReward.maxRedemption) {
                            holder.container.setVisibility(View.GONE);
                            this.hiddenCount += 1;

                            return view;
                        } else {
                            holder.container.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    holder.container.setVisibility(View.VISIBLE);
                }

                /////////////////////////////////////////////////////////////////// STORE AVAILABILITY
                if (!"[]".equals(getItem(position).campaignReward.customerTarget)) {
                    // customerTarget is a bracketed comma list such as "[3,7]". The row shows only if an
                    // entry equals currentCard.id exactly, so entries must carry no spaces. A row
                    // the limit check hid has already returned.
                    String customerIds = getItem(position).campaignReward.customerTarget;

                    // This drops the brackets, so customerTarget must be at least two characters long.
                    customerIds = customerIds.substring(1, customerIds.length() - 1);
                    List<String> customerList = Arrays.asList(customerIds.split(","));

                    if (!customerList.contains(String.valueOf(currentCard.id))) {
                        holder.container.setVisibility(View.GONE);
                    } else {
                        holder.container.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.container.setVisibility(View.VISIBLE);
                }

            } else {
                // With no card the row collapses but binding continues, so texts, lock, images and
                // the click listener are still set on the hidden row.
                holder.container.setVisibility(View.GONE);
                this.hiddenCount += 1;
            }

            // Uses the same implied-decimal formatting as the POINT branch; a cost of 0 shows the
            // bold FREE label with empty points text.
            int couponPoints = getItem(position).campaignReward.point;

            if (couponPoints != 0) {

                int decimal = getItem(position).campaignReward.campaign.pointDecimalDigits;

                int divide = 1;

                for (int i = 0; i < decimal; i++) {
                    divide *= 10;
                }

                String strPoints = couponPoints + "";

                if (divide > 1) {
                    int leftPoint = couponPoints / divide;
                    int rightPoint = couponPoints % divide;
                    strPoints = leftPoint + "";
                    if (rightPoint > 0) {
                        String fraction = String.valueOf(rightPoint);
                        // keep the leading zeros of the fractional part
                        while (fraction.length() < decimal) {
                            fraction = "0" + fraction;
                        }
                        strPoints += ("." + fraction);
                    }
                }

                holder.points.setText(strPoints);

                // Any cost not above 1, including negatives, gets the singular label.
                if (couponPoints > 1) {
                    holder.pointType.setText(context.getString(R.string.reward_type_points));
                } else {
                    holder.pointType.setText(context.getString(R.string.reward_type_point));
                }

            } else {
                holder.points.setText("");
                holder.pointType.setTypeface(null, Typeface.BOLD);
                holder.pointType.setText(context.getString(R.string.reward_type_free));
            }

            // A missing or TEMP card locks as in the POINT branch; otherwise the lock depends on a
            // customer campaign keyed by currentCard.id.
            if (currentCard == null || currentCard.type.equalsIgnoreCase("TEMP")) {
                holder.lockLayout.setVisibility(View.VISIBLE);
            } else {
                int customerId = currentCard.id;

                // The customer campaign decides the lock only when cardRepository holds the reward's card;
                // otherwise the row is unlocked.
                if (cardRepository.getCard(getItem(position).campaignReward.reward.card.id) != null) {

                    CustomerCampaign customerCampaign = campaignRepository.getCustomerCampaign(customerId, getItem(position).campaignReward.campaign.id);

                    if (customerCampaign != null) {
                        holder.lockLayout.setVisibility(View.GONE);
                    } else {
                        holder.lockLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.lockLayout.setVisibility(View.GONE);
                }
            }

            //// TIER VALIDITY

            if (currentCard != null) {
                // This runs after the lock check above and can override it. No card, a missing card,
                // card.id at or below -1, or privilege at or below -1 clears the lock.
                if (currentCard.card == null || currentCard.card.id <= -1
                    ) {
                    holder.lockLayout.setVisibility(View.GONE);
                } else {
                    int tier = currentCard.privilege;

                    if (tier <= -1) {
                        holder.lockLayout.setVisibility(View.GONE);
                    } else {
                        if (tier > -1) {
                            // Each entry holds tier and redeem; the first entry whose tier equals
                            // privilege decides the lock. Without a match the earlier state stays, and an
                            // empty array unlocks.
                            JSONArray arr = getItem(position).campaignReward.campaign.cardPrivilegeAccessArray;
                            // A null array leaves the lock as the card check above set it.
                            if (arr != null) {
                                if (arr.length() == 0) {
                                    holder.lockLayout.setVisibility(View.GONE);
                                }

                                for (int i = 0; i < arr.length(); i++) {
                                    // An entry missing tier or redeem throws JSONException, which
                                    // is printed, and the loop moves on to the next entry.
                                    // Example: privilege 2 with entries tier 1 redeem true and
                                    // tier 2 redeem false shows the lock.
                                    try {
                                        JSONObject tierObj = arr.getJSONObject(i);
                                        int entryTier = tierObj.getInt("tier");
                                        if (entryTier == tier) {
                                            boolean redeem = tierObj.getBoolean("redeem");
                                            if (redeem) {
                                                holder.lockLayout.setVisibility(View.GONE);
                                            } else {
                                                holder.lockLayout.setVisibility(View.VISIBLE);
                                            }

                                            break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // The lock set above for a null card is cleared here; the row itself was already
                // collapsed.
                holder.lockLayout.setVisibility(View.GONE);
            }
        }

        // Each load writes the bitmap onto the holder's view on completion. The failed, started
        // and cancelled callbacks and the progress lambda do nothing, so on failure the white
        // placeholder from displayOptions stays.
        imageLoader.displayImage(getItem(position).campaignReward.reward.backgroundUrl, holder.background, displayOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.background.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

        }, (imageUri, progressView, current, total) -> {
        });

        // Business logo, loaded the same way as the background.
        imageLoader.displayImage(getItem(position).business.logoUrl, holder.logo, displayOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.logo.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

        }, (imageUri, progressView, current, total) -> {
        });

        // Card logo of the reward's card; reward.card is dereferenced here for every row that
        // reaches this point.
        imageLoader.displayImage(getItem(position).campaignReward.reward.card.logoUrl, holder.cardLogo, displayOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.cardLogo.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

        }, (imageUri, progressView, current, total) -> {
        });


        // Attached to the container of every row that reaches this point, capturing position so a
        // tap redeems that item.
        holder.container.setOnClickListener((v) -> startRedeem(position, v));

        /////////////////////////////////////////////////////////// TOTAL REDEEM
        if (getItem(position).campaignReward.limit > 0) {
            // Remaining equals limit minus counter; for example, 10 and 3 leave 7. It is always positive
            // here, since rows at or over the limit returned earlier.
            int count = getItem(position).campaignReward.limit - getItem(position).campaignReward.counter;
            if (count > 0) {
                // Counts under 1000 use the compact badge; 1000 and up switch to the long layout.
                if (count < 1000) {
                    holder.totalRewardLayout.setVisibility(View.VISIBLE);
                    holder.totalRewardLongLayout.setVisibility(View.GONE);
                    holder.totalRewardText.setText(count + "");

                    // Up to two digits get 36sp text with the tighter margins, three digits 28sp;
                    // e.g. 7 gives 36 and 250 gives 28. The pixel margins are set every time
                    // because the view may be recycled.
                    if (count < 100) {
                        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) holder.totalRewardText.getLayoutParams();
                        textParams.setMargins(0, -10, 0, -5);
                        holder.totalRewardText.setLayoutParams(textParams);

                        holder.totalRewardText.setTextSize(36);
                    } else {
                        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) holder.totalRewardText.getLayoutParams();
                        textParams.setMargins(0, 0, 0, -20);
                        holder.totalRewardText.setLayoutParams(textParams);

                        holder.totalRewardText.setTextSize(28);
                    }
                } else {
                    holder.totalRewardLayout.setVisibility(View.GONE);
                    holder.totalRewardLongLayout.setVisibility(View.VISIBLE);
                    // Groups digits by the default locale, e.g. 12500 as 12,500 under an English
                    // locale.
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    holder.totalRewardLongText.setText(numberFormat.format(count));
                }
            }
        } else {
            // Without a positive limit both badges are hidden, undoing any badge a recycled view
            // showed.
            holder.totalRewardLayout.setVisibility(View.GONE);
            holder.totalRewardLongLayout.setVisibility(View.GONE);
        }
        return view;
    }

}

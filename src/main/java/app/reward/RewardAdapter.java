/*
 * Binds a list of Reward objects to rows of the item_reward layout, and reuses inflated rows
 * through a ViewHolder kept in each view's tag. For each row, getView fills in the business and
 * reward names and resolves a customer for the reward's campaign card. It then takes one of two
 * paths by reward type. POINT rows show a fixed-point cost and stay locked until earned points
 * reach that cost. COUPON rows can be hidden by a redemption cap or a customer target list, and
 * are unlocked by card tier access. Every row then loads three images through the shared
 * ImageLoader, opens RedeemActivity when clicked, and shows a badge with how many rewards remain;
 * the customer field is shared state that each bind overwrites.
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

import app.model.CardInfo;
import app.model.Customer;
import app.model.CouponProgress;
import app.model.CustomerCampaign;
import app.model.Reward;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sync2.CampaignRepository;
import app.sync2.CampaignRewardCache;
import app.sync2.CardRepository;
import app.sync2.CustomerCardCache;
import app.sync2.TransactionStore;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/**
 * List adapter whose getView queries the caches and repositories below on the calling thread for
 * every row it binds.
 */
public class RewardAdapter extends BaseAdapter{
    private static final String TAG = RewardAdapter.class.getSimpleName();

    /**
     * Held by reference and not copied, so getCount and getItem always reflect the caller's
     * current list.
     */
    private List<Reward> items;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    /**
     * Built once in the constructor and reused for every image this adapter loads.
     */
    private DisplayImageOptions imageOptions;
	private Context context;
    /**
     * Null when the cache has no matching customer; each branch checks for null before reading id,
     * type or privilege.
     */
    private Customer customer;

    private TransactionStore transactionStore;
    private CampaignRepository campaignRepository;
    private CampaignRewardCache campaignRewardCache;
    private CardRepository cardRepository;
    private CustomerCardCache customerCardCache;


    public RewardAdapter(Context ctx, List<Reward> list) {
        context = ctx;
        items = list;

        inflater = LayoutInflater.from(context);

        // Shows white while loading, for an empty URI and on failure. Caches on disk but not in
        // memory, and keeps the old image on a recycled view until the new one arrives. new
        // Handler() binds to the constructing thread's Looper, so the adapter must be built on a
        // thread that has one, such as the main thread.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.white)
                .showImageForEmptyUri(R.color.white)
                .showImageOnFail(R.color.white)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        // Process-wide loader; it must be initialised with a configuration before getView calls
        // displayImage.
        imageLoader = ImageLoader.getInstance();

        // All five stores are built from the constructor's context and are only read by getView.
        cardRepository= new CardRepository(context);
        customerCardCache = new CustomerCardCache(context);
        campaignRepository = new CampaignRepository(context);
        campaignRewardCache = new CampaignRewardCache(context);
        transactionStore = new TransactionStore(context);
    }

    /**
     * Sends isCampaign false with the row's business, campaign and reward ids. No new-task flag is
     * added, so the context has to be an Activity for startActivity to work.
     */
    private void openRedeem(int position, View view) {
        Intent intent = new Intent(context, RedeemActivity.class);
        intent.putExtra("isCampaign", false);
        intent.putExtra("businessID", getItem(position).business.id);
        intent.putExtra("campaignID", getItem(position).campaignReward.campaign.id);
        intent.putExtra("rewardID", getItem(position).campaignReward.reward.id);
        context.startActivity(intent);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Called many times per bind rather than cached in a local; an out-of-range position throws
     * from List.get.
     */
    @Override
    public Reward getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A null convertView means no recycled row is available. The row is inflated against the
        // parent for its layout params but not attached, since the list attaches it.
        if(convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_reward, parent, false);

            holder.container = convertView.findViewById(R.id.item_reward_relativelayout_container);

            holder.lockOverlay = convertView.findViewById(R.id.item_reward_linearlayout_lock);

            holder.background = convertView.findViewById(R.id.item_reward_imageview_background);
            holder.logo = convertView.findViewById(R.id.item_reward_imageview_logo);
            holder.cardLogo = convertView.findViewById(R.id.item_reward_imageview_card_logo);
            holder.businessName = convertView.findViewById(R.id.item_reward_textview_business_name);
            holder.description = convertView.findViewById(R.id.item_reward_textview_reward_description);
            holder.points = convertView.findViewById(R.id.item_reward_textview_point);
            holder.pointType = convertView.findViewById(R.id.item_reward_textview_point_type);

            holder.totalRewardLayout = convertView.findViewById(R.id.item_reward_linearlayout_total_reward);
            // These two lookups search inside the badge layout only, so their ids must exist
            // within it.
            holder.totalRewardText = holder.totalRewardLayout.findViewById(R.id.total_reward_text);
            holder.totalRewardLeftText  = holder.totalRewardLayout.findViewById(R.id.total_reward_left_textview);

            holder.totalRewardLayoutLong = convertView.findViewById(R.id.item_reward_relativelayout_total_reward_long);
            holder.totalRewardTextLong = holder.totalRewardLayoutLong.findViewById(R.id.total_reward_text_long);
            holder.totalRewardLeftTextLong  = holder.totalRewardLayoutLong.findViewById(R.id.total_reward_left_textview_long);

            // Stores the holder so that later binds of this view skip every findViewById.
            convertView.setTag(holder);

        } else {
            // A recycled row keeps the text, visibility, typeface, margins and images of the row
            // it showed before. The code below therefore reassigns those states on each bind.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.businessName.setText(getItem(position).business.name);
        holder.description.setText(getItem(position).campaignReward.reward.name);

        // Compared case-insensitively with "POINT" and "COUPON"; a null type would throw at the
        // first comparison.
        String rewardType = getItem(position).campaignReward.type;

        // cardId -1 marks a campaign not tied to a card, so the default customer is used.
        // this.customer is overwritten on every getView call and is only valid for the row being
        // bound.
        if(getItem(position).campaignReward.campaign.cardId != -1)
            this.customer = customerCardCache.getCustomerCardByCardId(getItem(position).campaignReward.campaign.cardId,true);
        else
            this.customer = customerCardCache.getCustomer();

        // POINT path: per-customer cap, fixed-point cost text, singular or plural label, then a
        // lock decided by point balance.
        if(rewardType.equalsIgnoreCase("POINT")) {

            // A maxRedemption of 0 means no cap. Otherwise the row hides once this customer's
            // counter reaches the cap: with maxRedemption 3, a counter of 3 hides it and a counter
            // of 2 shows it. With no customer or no progress record the row is shown.
            if (getItem(position).campaignReward.maxRedemption != 0 && this.customer != null) {

                CouponProgress couponProgress = campaignRewardCache.getCustomerCampaignReward(this.customer.id, getItem(position).campaignReward.campaign.id, getItem(position).campaignReward.reward.id);
                if (couponProgress != null) {
                    if (couponProgress.counter >= getItem(position).campaignReward.maxRedemption)
                        holder.container.setVisibility(View.GONE);
                    else
                        holder.container.setVisibility(View.VISIBLE);
                } else {
                    holder.container.setVisibility(View.VISIBLE);
                }

            }

            else
                holder.container.setVisibility(View.VISIBLE);

            // Raw stored cost; the campaign's pointDecimalDigits says how many of its digits are
            // fractional.
            int pointCost = getItem(position).campaignReward.point;

            int decimal = getItem(position).campaignReward.campaign.pointDecimalDigits;

            // divisor is 10^decimal. int multiplication wraps silently from decimal=10 on, and a zero
            // or negative decimal leaves divisor at 1, so the raw integer is shown.
            int divisor = 1;
            if(decimal > 0) {
                for(int j=0; j<decimal; j++) {
                    divisor *= 10;
                }
            }

            // Stays the plain integer text whenever divisor is 1.
            String pointText = pointCost+"";

            // Renders pointCost as a fixed-point number with `decimal` implied places. With decimal=2,
            // divisor=100: pointCost=1505 gives quotient=15 and remainder=5, and the padding makes
            // "15.05". pointCost=1500 gives "15", so trailing zeros are dropped and no point is shown.
            if(divisor>1) {
                int quotient = pointCost/divisor;
                int remainder = pointCost%divisor;
                // A negative cost also gives a remainder of 0 or less, so its fraction is dropped:
                // pointCost -1505 with divisor 100 shows "-15".
                if(remainder>0) {
                    // pad the fraction with leading zeros up to the decimal places
                    String remainderText = remainder+"";
                    // With decimal 3 and remainder 7, two zeros are added, giving "007".
                    while(remainderText.length() < decimal)
                        remainderText = "0"+remainderText;
                    pointText = quotient+"."+remainderText;
                }
                else
                    pointText = quotient+"";
            }

            // The cost text is set before the label, because the free case below clears it again.
            holder.points.setText(pointText);

            // Reset because a recycled row may still be bold from a free reward.
            holder.pointType.setTypeface(null, Typeface.NORMAL);
            // The label follows the raw cost, not the scaled one: a cost of 100 with 2 decimals
            // shows "1" but takes the plural label. A cost of 0 blanks the number and shows a bold
            // free label, and a negative cost takes the singular label.
            if(getItem(position).campaignReward.point > 1)
                holder.pointType.setText(context.getString(R.string.reward_type_points));
            else if(getItem(position).campaignReward.point == 1)
                holder.pointType.setText(context.getString(R.string.reward_type_point));
            else if(getItem(position).campaignReward.point == 0) {
                holder.points.setText("");
                holder.pointType.setTypeface(null, Typeface.BOLD);
                holder.pointType.setText(context.getString(R.string.reward_type_free));
            }
            else
                holder.pointType.setText(context.getString(R.string.reward_type_point));

            //check lock overlay
            if(this.customer != null && !this.customer.type.equalsIgnoreCase("TEMP")) {

                // Card-bound campaigns are looked up by customer and campaign; campaigns with no
                // card are looked up by campaign id alone.
                CustomerCampaign customerCampaign;

                if(getItem(position).campaignReward.campaign.cardId != -1)
                    customerCampaign = campaignRepository.getCustomerCampaign(this.customer.id, getItem(position).campaignReward.campaign.id);
                else
                    customerCampaign = campaignRepository.getCustomerCampaignByCampaignId(getItem(position).campaignReward.campaign.id);

                // Transaction points for this campaign, business and customer, added to the
                // campaign record's own points below.
                int points = transactionStore.getTotalPoints(getItem(position).campaignReward.campaign.id, getItem(position).business.id, this.customer.id);

                // Compares the sum with the raw cost: 40 transaction points plus 60 campaign
                // points reach a cost of 100 and unlock. A missing campaign record keeps the row
                // locked whatever the transactions add up to.
                if(customerCampaign != null && (points + customerCampaign.points) >= getItem(position).campaignReward.point ) {
                    holder.lockOverlay.setVisibility(View.GONE);
                }
                else {
                    holder.lockOverlay.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Reached with no customer, or with a TEMP customer, so such customers always see
                // POINT rewards locked.
                holder.lockOverlay.setVisibility(View.VISIBLE);
            }

        }
        else if(rewardType.equalsIgnoreCase("COUPON")) {
            // Without a customer the COUPON row is always shown, and both the cap and the target
            // list are skipped.
            if (this.customer != null) {

                // Same cap rule as the POINT path: 0 means no cap, and the row hides once the
                // counter reaches maxRedemption.
                if (getItem(position).campaignReward.maxRedemption != 0) {

                    CouponProgress couponProgress = campaignRewardCache.getCustomerCampaignReward(this.customer.id, getItem(position).campaignReward.campaign.id, getItem(position).campaignReward.reward.id);
                    if(couponProgress != null) {
                        if (couponProgress.counter >= getItem(position).campaignReward.maxRedemption)
                            holder.container.setVisibility(View.GONE);
                        else
                            holder.container.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.container.setVisibility(View.VISIBLE);
                    }

                } else
                    holder.container.setVisibility(View.VISIBLE);

                // The target check runs only on rows the cap left visible, so a capped row is
                // never shown again here.
                if (holder.container.getVisibility() == View.VISIBLE) {

                    //check if have specific customer or not
                    if (!"[]".equals(getItem(position).campaignReward.customerTarget)) {
                        // here customer id is exist, so check if passed customer id exists or not
                        String customerIds = getItem(position).campaignReward.customerTarget.substring(1, getItem(position).campaignReward.customerTarget.length() - 1);
                        // The target is expected as a bracketed, comma-separated list. Its first
                        // and last characters are cut off before splitting. Matching compares
                        // exact strings, so "[12,34]" yields "12" and "34", while "[12, 34]"
                        // yields " 34", which never matches id 34.
                        List<String> customerList = Arrays.asList(customerIds.split(","));

                        if (!customerList.contains(String.valueOf(this.customer.id)))
                            holder.container.setVisibility(View.GONE);
                        else
                            holder.container.setVisibility(View.VISIBLE);

                    } else {
                        //otherwise this is for all customers, so just display
                        holder.container.setVisibility(View.VISIBLE);
                    }
                }

            } else
                holder.container.setVisibility(View.VISIBLE);

            // The coupon value is read from the same point field that POINT rewards use as their
            // cost.
            int coupon = getItem(position).campaignReward.point;

            // A zero value takes the free-label branch below instead of the number formatting.
            if(coupon != 0) {

                int couponDecimal = getItem(position).campaignReward.campaign.pointDecimalDigits;

                int couponDivisor = 1;
                if (couponDecimal > 0) {
                    for (int j = 0; j < couponDecimal; j++) {
                        couponDivisor *= 10;
                    }
                }
                String couponStr = coupon + "";

                // Same fixed-point rendering as the POINT branch. With couponDecimal=3,
                // coupon=2040 gives "2.04" and coupon=7 gives "0.007". A negative coupon gives a
                // negative remainder, so it is shown unpadded as the raw integer.
                if (couponDivisor > 1) {
                    int quotient = coupon / couponDivisor;
                    int remainder = coupon % couponDivisor;
                    if (remainder > 0) {
                        // pad the fraction with leading zeros up to the decimal places
                        String remainderText = remainder + "";
                        while (remainderText.length() < couponDecimal)
                            remainderText = "0" + remainderText;
                        couponStr = quotient + "." + remainderText;
                    } else
                        couponStr = quotient + "";
                }

                holder.points.setText(couponStr);
                holder.pointType.setTypeface(null, Typeface.NORMAL);

                // Unlike the POINT path, every value that is not above 1, negatives included, gets
                // the singular label.
                if (coupon > 1)
                    holder.pointType.setText(context.getString(R.string.reward_type_points));
                else
                    holder.pointType.setText(context.getString(R.string.reward_type_point));
            }
            else {
                holder.points.setText("");
                holder.pointType.setTypeface(null, Typeface.BOLD);
                holder.pointType.setText(context.getString(R.string.reward_type_free));
            }

            //check lock overlay
            if(this.customer != null && !this.customer.type.equalsIgnoreCase("TEMP")) {

                // The card is found through the reward's own card, not the campaign's cardId; no
                // card at all unlocks the row.
                CardInfo card = cardRepository.getCard(getItem(position).campaignReward.reward.card.id);

                if(card != null) {
                    // Looks up this customer's record for the card; without one the row is locked
                    // below.
                    Customer customerCompare = customerCardCache.getCustomerCardByCardId(card.id,true);
                    if(card.id != -1) {
                        if(customerCompare != null) {

                            // A privilege of -1 or lower skips the tier check and unlocks the row.
                            if (this.customer.privilege > -1) {

                                JSONArray tierAccess = getItem(position).campaignReward.campaign.cardPrivilegeAccessArray;

                                if (tierAccess != null) {
                                    // An empty tier list unlocks the reward for every tier. If the
                                    // list has entries but none matches the customer's tier, the
                                    // reward stays locked.
                                    if (tierAccess.length() == 0) {
                                        holder.lockOverlay.setVisibility(View.GONE);
                                    } else {
                                        holder.lockOverlay.setVisibility(View.VISIBLE);
                                    }

                                    // The first entry whose tier equals the customer's privilege
                                    // decides the lock, and the loop then stops. With privilege 2
                                    // and entries tier 1 redeem true, then tier 2 redeem false,
                                    // the row is locked.
                                    for (int i = 0; i < tierAccess.length(); i++) {
                                        JSONObject tierEntry = null;
                                        try {
                                            tierEntry = tierAccess.getJSONObject(i);
                                            // A missing or non-numeric tier or redeem key throws
                                            // JSONException. The entry is then logged and skipped,
                                            // and the loop goes on to the next one.
                                            int tier = tierEntry.getInt("tier");
                                            if (tier == this.customer.privilege) {
                                                boolean redeem = tierEntry.getBoolean("redeem");
                                                if (redeem) {
                                                    holder.lockOverlay.setVisibility(View.GONE);
                                                    break;
                                                } else {
                                                    holder.lockOverlay.setVisibility(View.VISIBLE);
                                                    break;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }
                            else {
                                holder.lockOverlay.setVisibility(View.GONE);
                            }
                        }
                        else {
                            holder.lockOverlay.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else {
                    holder.lockOverlay.setVisibility(View.GONE);
                }
            }
            else {
                holder.lockOverlay.setVisibility(View.VISIBLE);
            }
        }

        //load background image by universal image loader
        imageLoader.displayImage(getItem(position).campaignReward.reward.backgroundUrl, holder.background , imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    // Writes through the holder captured for this bind, which refers to the same
                    // views the row's tag holds.
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        holder.background.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }, (imageUri, view, current, total) -> onBackgroundProgress(imageUri, view, current, total)
        );

        //load logo image by universal image loader
        imageLoader.displayImage(getItem(position).business.logoUrl, holder.logo , imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        // Puts the business logo into the holder's logo view once the loader
                        // delivers the bitmap.
                        holder.logo.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }, (imageUri, view, current, total) -> onLogoProgress(imageUri, view, current, total)
        );

        // Only an empty string skips the load. A null URL is still passed to the loader, which
        // shows the white empty-URI placeholder.
        if(!"".equals(getItem(position).campaignReward.reward.card.logoUrl)) {

            //load card logo image by universal image loader
            imageLoader.displayImage(getItem(position).campaignReward.reward.card.logoUrl, holder.cardLogo, imageOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            holder.cardLogo.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    }, (imageUri, view, current, total) -> onCardLogoProgress(imageUri, view, current, total)
            );
        }


        // Replaced on every bind, so a click always opens the position this view was last bound
        // to.
        holder.container.setOnClickListener(v -> {
               openRedeem(position,v);
        });


        // The remaining count is totalCount minus redeemedCount. A totalCount of 0 or less, or
        // nothing remaining, hides both badges.
        if (getItem(position).campaignReward.limit > 0) {
            // The stored limit is the total number of rewards available; counter is the number
            // already redeemed.
            int totalCount = getItem(position).campaignReward.limit;
            int redeemedCount = getItem(position).campaignReward.counter;
            // With limit 500 and counter 120, 380 remain: the short badge uses 28sp text and a -20
            // bottom margin. With limit 50 and counter 8, 42 remain and use 36sp. Below 1
            // remaining, both badges hide.
            int totalReward = totalCount - redeemedCount;

            if (totalReward > 0) {
                if (totalReward < 1000) {
                    holder.totalRewardLayout.setVisibility(View.VISIBLE);
                    holder.totalRewardLayoutLong.setVisibility(View.GONE);
                    String totalRewardText = totalReward + "";
                    holder.totalRewardText.setText(totalRewardText);
                    if (totalReward >= 100) {
                        // The cast requires the text's parent to be a RelativeLayout. Margins and
                        // size are set on both paths because recycled rows carry the previous
                        // values.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.totalRewardText.getLayoutParams();
                        layoutParams.setMargins(0, 0, 0, -20);
                        holder.totalRewardText.setLayoutParams(layoutParams);
                        holder.totalRewardText.setTextSize(28);
                    } else {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.totalRewardText.getLayoutParams();
                        layoutParams.setMargins(0, -10, 0, -5);
                        holder.totalRewardText.setLayoutParams(layoutParams);
                        holder.totalRewardText.setTextSize(36);
                    }
                } else {
                    holder.totalRewardLayout.setVisibility(View.GONE);
                    holder.totalRewardLayoutLong.setVisibility(View.VISIBLE);
                    // Uses the default locale, so 4999 shows with that locale's grouping, such as
                    // "4,999" in US English.
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    String totalRewardText = numberFormat.format(totalReward);
                    holder.totalRewardTextLong.setText(totalRewardText);
                }
            } else {
                holder.totalRewardLayout.setVisibility(View.GONE);
                holder.totalRewardLayoutLong.setVisibility(View.GONE);
            }
        } else {
            holder.totalRewardLayout.setVisibility(View.GONE);
            holder.totalRewardLayoutLong.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Receives background download progress as bytes loaded so far and total bytes; nothing is
     * done with it.
     */
    private static void onBackgroundProgress(String imageUri, View view, int current, int total) {
    }

    /**
     * Receives business logo download progress from the loader's progress callback.
     */
    private static void onLogoProgress(String imageUri, View view, int current, int total) {
    }

    /**
     * Receives card logo download progress; it is called only when a card logo URL is loaded.
     */
    private static void onCardLogoProgress(String imageUri, View view, int current, int total) {
    }


    /**
     * Caches one row's child views so that recycled rows are bound without repeated lookups.
     */
    public class ViewHolder {

        /**
         * Row root that holds the click listener; it is set to GONE for capped or untargeted
         * rewards.
         */
        RelativeLayout container;

        /**
         * Drawn over the row while the customer cannot yet redeem the reward.
         */
        LinearLayout lockOverlay;

        ImageView background;
        ImageView logo;
        ImageView cardLogo;
        TextView businessName;
        TextView description;
        TextView points;
        TextView pointType;
        /**
         * Badge used while fewer than 1000 rewards remain; it is swapped with the long badge
         * below.
         */
        RelativeLayout totalRewardLayout;
        TextView totalRewardText;
        TextView totalRewardLeftText;
        RelativeLayout totalRewardLayoutLong;
        TextView totalRewardTextLong;
        TextView totalRewardLeftTextLong;
    }

}

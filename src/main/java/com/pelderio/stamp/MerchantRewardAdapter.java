/*
 * Shows a window of rewards as list rows, each with a logo, a cost label and lock or used
 * overlays, and opens RedeemActivity through the hosting MRActivity when a row is tapped. getCount
 * and getView use offset and maxCount to pick the window, and getView reads items at offset plus
 * the row position, clamped into the list. Each row's lock state comes from local stores:
 * CampaignRewardCache for redeem counters, and CampaignRepository and TransactionStore for point
 * balances. getView puts the item index in the container's view id, and onRewardClicked reads it
 * back from there.
 */
package com.pelderio.stamp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelderio.stamp.view.STTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import app.model.CouponProgress;
import app.model.Customer;
import app.model.CustomerCampaign;
import app.model.Reward;

import java.util.List;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import app.sync2.CampaignRepository;
import app.sync2.CampaignRewardCache;
import app.sync2.CustomerCardCache;
import app.sync2.TransactionStore;

public class MerchantRewardAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    private List<Reward> items;

    /**
     * Index in items of the first row shown; getView and getItemId add it to each row position.
     */
    private int offset = 0;

    /**
     * Most rows shown at once; getCount returns it unless the window would run past the end of the
     * list.
     */
    private int maxCount = -1;

    /**
     * Taken once from items in the constructor; getCount and the two-reward layout rule in getView
     * use it.
     */
    private int totalCount = 0;

    private Context context;

    private static final String TAG = MerchantRewardAdapter.class.getSimpleName();

    private CampaignRepository campaignRepository;

    private TransactionStore transactionStore;

    private CampaignRewardCache campaignRewardCache;

    private Customer customer;

    /**
     * Balance from the caller, used only for POINT rewards that have a redeem limit; the unlimited
     * POINT branch in getView declares a local of the same name from TransactionStore instead.
     */
    private int userPoints = 0;

    private DisplayImageOptions displayOptions;

    private ImageLoader imageLoader;

    /**
     * items must not be null, because its size is read here.
     */
    public MerchantRewardAdapter(Context context, int offset, int maxCount, List<Reward> items, int userPoints, Customer customer)
    {
        inflater = LayoutInflater.from(context);

        this.context = context;
        this.offset = offset;
        this.maxCount = maxCount;
        this.userPoints = userPoints;
        this.items = items;
        this.totalCount = items.size();
        this.customer = customer;
        campaignRepository = new CampaignRepository(context);
        transactionStore = new TransactionStore(context);
        campaignRewardCache = new CampaignRewardCache(this.context);

        // Placeholders are resource 0 and images are cached in memory and on disk, downscaled by
        // powers of two. Callbacks go through a Handler created on the thread that builds the
        // adapter.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(0).showImageForEmptyUri(0).showImageOnFail(0).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Builds the redeem intent from the reward at the index held in the clicked view's id. A type
     * other than POINT or REWARD launches nothing.
     */
    private void onRewardClicked(final String rewardType, View view)
    {
        // getView already applied offset and clamping to this id, so it indexes items directly.
        final int position = view.getId();
        final Intent redeemIntent = new Intent(context, RedeemActivity.class);
        redeemIntent.putExtra("businessID", getItem(position).business.id);
        redeemIntent.putExtra("campaignID", getItem(position).campaignReward.campaign.id);
        redeemIntent.putExtra("rewardID", getItem(position).campaignReward.reward.id);

        // If the stamp-code dialog is open it is closed first, and the UI thread waits 300 ms before
        // the redeem screen opens.
        if (context instanceof MRActivity)
        {
            Log.i(TAG, "your reward clicked - context is MRActivity");
            MRActivity activity = ((MRActivity) context);
            if (activity.getLoyaltyFragment() != null && activity.getLoyaltyFragment().getStampCodeDialog() != null)
            {
                activity.getLoyaltyFragment().getStampCodeDialog().dismiss();
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {

                    e.printStackTrace();
                }
            }
        }

        // Both types launch through the same MRActivity launcher, so the result returns there;
        // only the isCampaign extra differs.
        if (rewardType.equalsIgnoreCase("POINT"))
        {
            // This cast assumes the context is an MRActivity. The check above only guards closing
            // the dialog.
            redeemIntent.putExtra("isCampaign", true);
            ((MRActivity) context).merchantRewardActivityResultLauncher.launch(redeemIntent);
        }
        else if (rewardType.equalsIgnoreCase("REWARD"))
        {
            redeemIntent.putExtra("isCampaign", false);
            ((MRActivity) context).merchantRewardActivityResultLauncher.launch(redeemIntent);
        }
    }

    @Override
    public int getCount()
    {
        // E.g. offset 8, maxCount 5 and 10 items: 13 ≥ 10, so 10 − 8 = 2 rows; with offset 0 the
        // result is 5.
        int remainingCount = (offset + maxCount) >= totalCount ? (totalCount - offset) : maxCount;

        return remainingCount;
    }

    @Override
    public Reward getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Returns the index into items, the same value getView computes before clamping.
     */
    @Override
    public long getItemId(int position)
    {
        return offset + position;
    }

    /**
     * Caches a row's child views so a recycled row skips findViewById; it is stored as the row's
     * tag.
     */
    class ViewHolder
    {
        LinearLayout lockLayout;

        CircleImageView logoImage;

        STTextView pointsText;

        STTextView pointsUnitText;

        LinearLayout containerLayout;

        LinearLayout mainContainer;

        LinearLayout stampUsedLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int listSize = items.size();
        ViewHolder holder;

        // New rows are inflated and tagged with a fresh holder, and recycled rows reuse the holder
        // in their tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_mr_main, parent, false);

            holder = new ViewHolder();

            holder.lockLayout = (LinearLayout) convertView.findViewById(R.id.merchant_reward_linearlayout_lock);
            holder.logoImage = (CircleImageView) convertView.findViewById(R.id.merchant_reward_imageview_reward_logo);
            holder.pointsText = (STTextView) convertView.findViewById(R.id.item_merchant_reward_textview_point);
            holder.pointsUnitText = (STTextView) convertView.findViewById(R.id.item_merchant_reward_textview_point_unit);
            holder.containerLayout = (LinearLayout) convertView.findViewById(R.id.merchant_reward_linearlayout_container);
            holder.mainContainer = (LinearLayout) convertView.findViewById(R.id.merchant_reward_linearlayout_main_container);
            holder.stampUsedLayout = (LinearLayout) convertView.findViewById(R.id.merchant_reward_linearlayout_stamp_used);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        try
        {
            // Clamping keeps the index inside the list. With 3 items, offset 2 and position 3, the
            // raw index 5 becomes 2, so the row repeats the last item. With an empty list it
            // becomes −1, getItem throws, and the catch below returns the row unfilled.
            int positionIndex = offset + position;

            positionIndex = positionIndex < 0 ? 0 : positionIndex;
            positionIndex = positionIndex >= listSize ? listSize - 1 : positionIndex;

            // With exactly two rewards, the first is pushed right and the other left by 30-pixel
            // margins, so the pair sits together toward the middle.
            if (this.totalCount == 2)
            {

                if (positionIndex != 0)
                {
                    holder.mainContainer.setGravity(Gravity.LEFT);
                    LinearLayout.LayoutParams newLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    newLayout.setMargins(30, 0, 0, 0);
                    holder.containerLayout.setLayoutParams(newLayout);
                }
                else
                {
                    holder.mainContainer.setGravity(Gravity.RIGHT);
                    LinearLayout.LayoutParams newLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    newLayout.setMargins(0, 0, 30, 0);
                    holder.containerLayout.setLayoutParams(newLayout);
                }
            }

            // Costs above 1 are scaled by the campaign's decimal digits and use the plural unit, 0
            // shows the free label, and any other value, such as 1, shows as is with the singular
            // unit.
            if (getItem(positionIndex).campaignReward.point > 1)
            {

                int points = getItem(positionIndex).campaignReward.point;

                int pointDecimals = getItem(positionIndex).campaignReward.campaign.pointDecimalDigits;

                // divisor becomes 10 to the power of pointDecimals, e.g. 100 for two digits.
                int divisor = 1;

                if (pointDecimals > 0)
                {
                    for (int p = 0; p < pointDecimals; p++)
                    {
                        divisor *= 10;
                    }
                }

                // The trailing space separates the number from the unit text beside it.
                String availablePoints = points + " ";

                if (divisor > 1)
                {
                    int quotient = points / divisor;
                    int remainder = points % divisor;

                    if (remainder > 0)
                    {
                        // pad the remainder with leading zeros, so 1205 with 2 decimals shows "12.05"
                        String remainderText = remainder + "";
                        while (remainderText.length() < pointDecimals)
                            remainderText = "0" + remainderText;
                        availablePoints = quotient + "." + remainderText + " ";
                    }
                    else
                    {
                        // A whole result drops the decimals: 1200 with two digits gives "12".
                        availablePoints = quotient + " ";
                    }
                }

                holder.pointsText.setText(availablePoints);

                holder.pointsUnitText.setText(context.getString(R.string.reward_type_points));
            }
            else if (getItem(positionIndex).campaignReward.point == 0)
            {
                // A free reward shows no number, only the bold free label.
                holder.pointsText.setText("");
                holder.pointsUnitText.setTypeface(null, Typeface.BOLD);
                holder.pointsUnitText.setText(context.getString(R.string.reward_type_free));
            }
            else
            {
                holder.pointsText.setText(getItem(positionIndex).campaignReward.point + " ");

                holder.pointsUnitText.setText(context.getString(R.string.reward_type_point));
            }

            // Final because the click listener below captures it.
            final String rewardType = getItem(positionIndex).campaignReward.type;

            // A recycled row still shows the overlays of the reward it held before, so both start
            // hidden here and the branches below show the ones this reward needs.
            holder.lockLayout.setVisibility(View.GONE);
            holder.stampUsedLayout.setVisibility(View.GONE);

            if (rewardType.equalsIgnoreCase("POINT"))
            {

                // A POINT reward with a redeem limit is marked used once the limit is reached.
                // Below the limit, or without any progress record, it is locked by comparing the
                // adapter's userPoints with the cost.
                if (getItem(positionIndex).campaignReward.limit != 0)
                {

                    // Looked up by customer, campaign and reward; its counter is compared with the
                    // limit below.
                    CouponProgress couponProgress = campaignRewardCache.getCustomerCampaignReward(customer.id, getItem(positionIndex).campaignReward.campaign.id,
                            getItem(positionIndex).campaignReward.reward.id);

                    if (couponProgress != null)
                    {
                        if (couponProgress.counter >= getItem(positionIndex).campaignReward.limit)
                        {
                            holder.stampUsedLayout.setVisibility(View.VISIBLE);
                            holder.lockLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.stampUsedLayout.setVisibility(View.GONE);
                            if (userPoints >= getItem(positionIndex).campaignReward.point)
                            {
                                holder.lockLayout.setVisibility(View.GONE);
                            }
                            else
                            {
                                holder.lockLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else
                    {
                        if (userPoints >= getItem(positionIndex).campaignReward.point)
                        {
                            holder.lockLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.lockLayout.setVisibility(View.VISIBLE);
                        }
                    }

                }
                else
                {
                    // Without a limit, the balance is the transaction total for this campaign,
                    // business and customer, plus the stored campaign points when a record exists.
                    // E.g. 30 + 50 = 80 ≥ cost 70 leaves the row unlocked.
                    CustomerCampaign customerCampaign;

                    // A campaign tied to a card (cardId not −1) finds its record through the
                    // card's customer, and others by campaign id alone.
                    if (getItem(positionIndex).campaignReward.campaign.cardId != -1)
                    {
                        CustomerCardCache customerCardCache = new CustomerCardCache(context);
                        Customer cardCustomer = customerCardCache.getCustomerCardByCardId(getItem(positionIndex).campaignReward.campaign.cardId, true);
                        // For a card the customer has no record of yet, the adapter's customer stands in.
                        if (cardCustomer == null) cardCustomer = customer;

                        customerCampaign = campaignRepository.getCustomerCampaign(cardCustomer.id, getItem(positionIndex).campaignReward.campaign.id);
                    }
                    else
                    {
                        customerCampaign = campaignRepository.getCustomerCampaignByCampaignId(getItem(positionIndex).campaignReward.campaign.id);
                    }

                    // Shadows the userPoints field for the rest of this branch.
                    int userPoints = transactionStore.getTotalPoints(getItem(positionIndex).campaignReward.campaign.id, getItem(positionIndex).business.id, customer.id);

                    if (customerCampaign != null)
                    {
                        if ((userPoints + customerCampaign.points) >= getItem(positionIndex).campaignReward.point)
                        {
                            holder.lockLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.lockLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {

                        if (userPoints >= getItem(positionIndex).campaignReward.point)
                        {
                            holder.lockLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.lockLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            else if (rewardType.equalsIgnoreCase("REWARD"))
            {
                // A REWARD row is marked used once the counter reaches a positive limit. A counter
                // of 0 stands in when there is no progress record.
                int redeemLimit = getItem(positionIndex).campaignReward.limit;

                CouponProgress couponProgress = campaignRewardCache.getCustomerCampaignReward(customer.id, getItem(positionIndex).campaignReward.campaign.id, getItem(positionIndex).campaignReward.reward.id);

                int couponCompletedCount = 0;

                if (couponProgress != null)
                {
                    couponCompletedCount = couponProgress.counter;
                }

                // "[]" means no prerequisite rewards; any other value is passed to
                // checkRallyRewards to decide whether the prerequisites are met.
                String rallyRewards = getItem(positionIndex).campaignReward.requireRewardIds;
                int points = getItem(positionIndex).campaignReward.point;
                if (!rallyRewards.equals("[]"))
                {
                    boolean checkRallyReward = this.campaignRewardCache.checkRallyRewards(getItem(positionIndex).campaignReward.campaign.id, rallyRewards);
                    if (points > 0)
                    {
                        // The balance is the stored campaign points, or 0 without a record. E.g.
                        // prerequisites met, cost 20, balance 25: the lock stays hidden; a balance
                        // of 10 shows it.
                        CustomerCampaign customerCampaign = campaignRepository.getCustomerCampaignByCampaignId(getItem(positionIndex).campaignReward.campaign.id);

                        int userPoints = customerCampaign != null ? customerCampaign.points : 0;
                        // A redeemLimit of 0 means there is no limit, so a reward is
                        // never marked used on that basis.
                        if (redeemLimit > 0 && couponCompletedCount >= redeemLimit)
                        {
                            holder.stampUsedLayout.setVisibility(View.VISIBLE);
                            holder.lockLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            // Empty branches leave the lock hidden.
                            if (checkRallyReward && points <= userPoints)
                            {

                            }
                            else
                            {
                                holder.lockLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else
                    {

                        // A prerequisite reward with no cost is locked only when checkRallyRewards
                        // reports its prerequisites unmet.
                        if (redeemLimit > 0 && couponCompletedCount >= redeemLimit)
                        {
                            holder.stampUsedLayout.setVisibility(View.VISIBLE);
                            holder.lockLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            if (checkRallyReward)
                            {

                            }
                            else
                            {
                                holder.lockLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                else
                {

                    // Without prerequisites, a cost of 0 gets no overlay, and a positive cost
                    // locks the row when there is no campaign record or the points fall short.
                    if (points > 0)
                    {

                        CustomerCampaign customerCampaign = campaignRepository.getCustomerCampaignByCampaignId(getItem(positionIndex).campaignReward.campaign.id);
                        if (customerCampaign != null)
                        {
                            int userPoints = customerCampaign.points;

                            if (redeemLimit > 0 && couponCompletedCount >= redeemLimit)
                            {
                                holder.stampUsedLayout.setVisibility(View.VISIBLE);
                                holder.lockLayout.setVisibility(View.GONE);
                            }
                            else
                            {
                                if (points <= userPoints)
                                {

                                }
                                else
                                {
                                    holder.lockLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        else
                        {
                            holder.lockLayout.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }

            String logoUrl = getItem(positionIndex).campaignReward.reward.thumbnailUrl;

            // holder is assigned in two branches and so is not effectively final; this copy lets
            // the listener below capture it.
            final ViewHolder finalHolder = holder;

            // Loads the thumbnail asynchronously; on completion the bitmap is set on the holder's
            // image view. The progress callback goes to onLoadingProgress.
            imageLoader.displayImage(logoUrl, holder.logoImage, displayOptions, new ImageLoadingListener()
            {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    finalHolder.logoImage.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {

                }

                @Override
                public void onLoadingStarted(String imageUri, View view)
                {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {

                }

            }, (imageUri, view, current, total) -> onLoadingProgress(imageUri, view, current, total));

            // The container's id carries the item index for the click handler
            holder.containerLayout.setId(positionIndex);
            // The listener is replaced each time the row is bound, so a tap uses the type of the
            // reward shown now.
            holder.containerLayout.setOnClickListener((view) -> onRewardClicked(rewardType, view));
        }
        catch (Exception e)
        {

            // Any exception while filling the row is printed, and the row is returned as far as it
            // got.
            e.printStackTrace();

        }

        return convertView;
    }

    /**
     * Receives image progress updates; its body is empty, so they are ignored.
     */
    private static void onLoadingProgress(String imageUri, View view, int current, int total)
    {

    }
}

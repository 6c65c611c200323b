/*
 * Binds a list of Customer records to a RecyclerView, one card per customer. getItemViewType
 * returns each customer's itemType, and onCreateViewHolder inflates the matching layout and
 * holder. onBindViewHolder switches on the holder's type to fill in text, apply colors parsed from
 * the card's color strings, and load logo or background images asynchronously through the shared
 * ImageLoader. The membership case also reads the customer's points from a CampaignRepository and
 * looks up the tier name for the current language. Clicks on the add card and on the membership
 * and stamp info buttons start other activities through the adapter's context.
 */
package app.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelderio.stamp.MemberShipLogoutActivity;
import com.pelderio.stamp.R;
import com.pelderio.stamp.SearchCardActivity;

import app.settings.AppGlobals;
import app.settings.SettingsStore;
import app.sync2.CampaignRepository;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import app.model.Customer;
import app.model.CustomerCampaign;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a customer's cards. Each Customer carries its own itemType, which picks the layout and
 * holder for add-card, barcode, stamp and membership cards.
 */
public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is kept as passed, and getItemCount reads it directly, so changes made to it
     * elsewhere appear only after the RecyclerView is notified.
     */
    private List<Customer> items;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * One options object is shared by every image load. Views show white while loading, for an
     * empty URI and on failure, and bitmaps are cached both in memory and on disk.
     */
    private DisplayImageOptions imageOptions;

    /**
     * These values must match Customer.itemType. Any other value gets the barcode card layout in
     * onCreateViewHolder.
     */
    private static final int ITEM_TYPE_ADD_CARD = 0;
    /**
     * No constant has the value 1, so a customer with itemType 1 is shown with the barcode card
     * layout.
     */
    private static final int ITEM_TYPE_WITH_BARCODE = 2;
    private static final int ITEM_TYPE_STAMP = 3;
    private static final int ITEM_TYPE_MEMBERSHIP_AND_PRIVILEGE = 4;


    public CardListAdapter(Context context, List<Customer> items) {
        this.context = context;
        this.items = items;
        // new Handler() binds to the constructing thread's Looper, so the adapter must be built on
        // a thread that has one, normally the main thread.
        this.imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.white)
                .showImageForEmptyUri(R.color.white)
                .showImageOnFail(R.color.white)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer()).handler(new Handler())
                .build();
        // The process-wide UIL singleton; displayImage works only after it has been initialized
        // with a configuration.
        this.imageLoader = ImageLoader.getInstance();
    }

    /**
     * The customer's expiredDate (epoch seconds) is passed as milliseconds and formatted with the shared
     * AppGlobals.dateFormat.
     */
    private String formatDate(long datetime) {
        Date date = new Date(datetime);
        return AppGlobals.dateFormat.format(date);
    }

    /**
     * Starts the search screen from the stored context. If that context is not an Activity,
     * startActivity needs FLAG_ACTIVITY_NEW_TASK.
     */
    private void onAddCardClick(View v) {
        Intent intent = new Intent(context, SearchCardActivity.class);
        this.context.startActivity(intent);
    }

    private static void onCardImageClick(View v) {

    }

    private static void onCardInfoButtonClick(View v) {

    }

    private static void onCardLogoProgress(String imageUri, View view, int current, int total) {

    }

    /**
     * Passes the card and customer ids under the keys cardID and customerID, which the receiving
     * activity must read with the same names.
     */
    private void onCardInfoClick(Customer customer, View v) {
        Intent intent = new Intent(context, MemberShipLogoutActivity.class);
        intent.putExtra("cardID", customer.card.id);
        Log.i("CC Adapter", "cus_id : " + customer.id);
        intent.putExtra("customerID", customer.id);
        this.context.startActivity(intent);
    }

    private static void onStampBackgroundProgress(String imageUri, View view, int current, int total) {

    }

    private static void onStampLogoProgress(String imageUri, View view, int current, int total) {

    }

    private static void onStampContainerClick(View v) {

    }

    private static void onMembershipContainerClick(View v) {

    }

    private static void onMembershipBackgroundProgress(String imageUri, View view, int current, int total) {

    }

    private static void onMembershipLogoProgress(String imageUri, View view, int current, int total) {

    }

    /**
     * Same extras and target as onCardInfoClick; it is bound to the stamp card's info button.
     */
    private void onStampInfoClick(Customer customer, View v) {
        Intent intent = new Intent(context, MemberShipLogoutActivity.class);
        intent.putExtra("cardID", customer.card.id);
        Log.i("CC Adapter", "cus_id : " + customer.id);
        intent.putExtra("customerID", customer.id);
        this.context.startActivity(intent);
    }

    public Customer getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes straight from the model, so RecyclerView recycles holders per itemType
        // and onCreateViewHolder receives this value.
        return items.get(position).itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;

        switch (viewType){
            case ITEM_TYPE_ADD_CARD:
                // Inflating with attachToRoot false takes the parent's layout params without
                // adding the view, because RecyclerView attaches it itself.
                ViewGroup addCardLayout = (ViewGroup) inflater.inflate(R.layout.item_customer_add_card, parent, false);
                holder = new AddCardHolder(addCardLayout);
                break;
            case ITEM_TYPE_WITH_BARCODE:
                ViewGroup cardLayout = (ViewGroup) inflater.inflate(R.layout.item_customer_card, parent, false);
                holder = new CardHolder(cardLayout);
                break;
            case ITEM_TYPE_STAMP:
                ViewGroup stampPointsCardLayout = (ViewGroup) inflater.inflate(R.layout.item_customer_card_stamp_point, parent, false);
                holder = new StampPointHolder(stampPointsCardLayout);
                break;
            case ITEM_TYPE_MEMBERSHIP_AND_PRIVILEGE:
                ViewGroup membershipPrivilegeCardLayout =  (ViewGroup) inflater.inflate(R.layout.item_customer_card_membership_privilege, parent, false);
                holder = new MembershipPrivilegeHolder(membershipPrivilegeCardLayout);
                break;
            default:
                // Unknown types reuse the barcode layout, which is why onBindViewHolder's default
                // branch can cast to CardHolder.
                cardLayout =  (ViewGroup) inflater.inflate(R.layout.item_customer_card, parent, false);
                holder = new CardHolder(cardLayout);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The holder's own type is the one it was created with, so each cast below matches the
        // class built in onCreateViewHolder.
        switch (holder.getItemViewType()){
            case ITEM_TYPE_ADD_CARD:

                AddCardHolder addCardHolder = (AddCardHolder) holder;
                addCardHolder.container.setOnClickListener(this::onAddCardClick);
                break;
            case ITEM_TYPE_WITH_BARCODE:
            default:
                final CardHolder cardHolder = (CardHolder) holder;
                // Points are wrapped in bold HTML before the label. For example, points 120
                // renders as a bold 120 followed by the card_point string.
                cardHolder.pointText.setText(Html.fromHtml(String.format("<b>%s</b> %s", getItem(position).points, context.getString(R.string.card_point))));
                cardHolder.nameText.setText(getItem(position).card.name);
                cardHolder.numberText.setText(getItem(position).username);
                int noExpiration = getItem(position).card.noExpiration;

                // Only the value 1 hides the date; any other value shows the formatted expiry
                // date.
                if (noExpiration == 1) {
                    cardHolder.expireDateText.setText(context.getString(R.string.no_expiration_date));
                }
                else {
                    // expiredDate holds seconds. The 1000L keeps the product in long arithmetic,
                    // so 1,700,000,000 becomes 1,700,000,000,000 ms without int overflow.
                    cardHolder.expireDateText.setText(String.format("%s %s", context.getString(R.string.expiration_date), formatDate(getItem(position).expiredDate * 1000L)));
                }

                // parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException on
                // other strings. Only an exact opaque white base color switches the info button
                // drawable.
                if(Color.parseColor(getItem(position).card.baseColor) == Color.WHITE){
                    cardHolder.infoButton.setBackgroundResource(R.drawable.information_campaign);
                }
                cardHolder.pointText.setTextColor(Color.parseColor(getItem(position).card.textColor));
                cardHolder.nameText.setTextColor(Color.parseColor(getItem(position).card.textColor));
                cardHolder.numberText.setTextColor(Color.parseColor(getItem(position).card.textColor));
                cardHolder.expireDateText.setTextColor(Color.parseColor(getItem(position).card.textColor));
                cardHolder.container.setBackgroundColor(Color.parseColor(getItem(position).card.baseColor));
                // Loads the logo asynchronously; the listener sets the bitmap again once loading
                // completes.
                imageLoader.displayImage(getItem(position).card.logoUrl, cardHolder.logo, imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        cardHolder.logo.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }, CardListAdapter::onCardLogoProgress);

                cardHolder.infoButton.setOnClickListener(CardListAdapter::onCardInfoButtonClick);

                cardHolder.container.setOnClickListener(CardListAdapter::onCardImageClick);
                break;
            case ITEM_TYPE_MEMBERSHIP_AND_PRIVILEGE:
                final MembershipPrivilegeHolder membershipPrivilegeHolder = (MembershipPrivilegeHolder) holder;
                Customer membershipCustomer = getItem(position);
                // Stays 0 when the repository returns no campaigns; otherwise only the first
                // campaign's points are used.
                int privilegeMiles = 0;

                // A new repository is created and queried on every bind of a membership card,
                // keyed by customer id and card id.
                CampaignRepository repository = new CampaignRepository(context);
                List<CustomerCampaign> campaigns = repository.getCustomerCampaigns(membershipCustomer.id, membershipCustomer.card.id);
                if(campaigns.size() > 0){
                    CustomerCampaign campaign = campaigns.get(0);
                    privilegeMiles = campaign.points;
                }

                int customerTier = membershipCustomer.privilege;
                JSONArray tierListArray = membershipCustomer.card.privilegeLevels;
                String tierName = "";

                // Finds the first level whose tier equals the customer's privilege. If its name
                // object lacks the current language code, getString throws JSONException, the
                // catch logs it and the loop goes on to later entries. With no match, tierName
                // stays empty.
                for (int i = 0; i < tierListArray.length(); i++) {
                    try {
                        JSONObject tier = tierListArray.getJSONObject(i);
                        if (tier.has("tier") && customerTier == tier.getInt("tier")) {
                            SettingsStore setting = new SettingsStore(context);
                            JSONObject nameObj = tier.getJSONObject("name");
                            String languageCode = setting.getLanguage();

                            tierName = nameObj.getString(languageCode);
                            break;
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }

                // The number is drawn at 1.5 times size and bold over its full length. For
                // example, 250 becomes a large bold 250.
                SpannableString pointTxt = new SpannableString(privilegeMiles + "");
                pointTxt.setSpan(new RelativeSizeSpan(1.5f), 0, pointTxt.length(), 0);
                pointTxt.setSpan(new StyleSpan(Typeface.BOLD), 0, pointTxt.length(), 0);

                // Only values above 1 take the plural label, so 0 and 1 both use
                // card_privilege_mile.
                SpannableString privilegeTxt = privilegeMiles > 1 ?
                          new SpannableString(context.getString(R.string.card_privilege_miles)) :
                          new SpannableString(context.getString(R.string.card_privilege_mile));

                // TextUtils.concat keeps the spans on pointTxt, which joining with plain String
                // operations would lose.
                membershipPrivilegeHolder.pointText.setText(TextUtils.concat(pointTxt, " ", privilegeTxt));
                membershipPrivilegeHolder.levelText.setText(tierName.toUpperCase());

                membershipPrivilegeHolder.pointText.setTextColor(Color.parseColor(getItem(position).card.textColor));
                membershipPrivilegeHolder.privilegeText.setTextColor(Color.parseColor(getItem(position).card.textColor));
                membershipPrivilegeHolder.levelText.setTextColor(Color.parseColor(getItem(position).card.textColor));
                String url = membershipCustomer.card.backgroundUrl;

                // A null or empty background URL leaves the image view alone and colors the
                // container with the base color instead.
                if(url != null && !"".equals(url)){
                    imageLoader.displayImage(membershipCustomer.card.backgroundUrl, membershipPrivilegeHolder.background, imageOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            membershipPrivilegeHolder.background.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    }, CardListAdapter::onMembershipBackgroundProgress);
                }
                else{
                    membershipPrivilegeHolder.container.setBackgroundColor(Color.parseColor(getItem(position).card.baseColor));
                }

                imageLoader.displayImage(membershipCustomer.card.logoUrl, membershipPrivilegeHolder.logo, imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        membershipPrivilegeHolder.logo.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }, CardListAdapter::onMembershipLogoProgress);

                // The lambda captures the customer bound now; the listener is set again on every
                // bind, so a recycled holder always opens the current customer.
                membershipPrivilegeHolder.infoButton.setOnClickListener(view -> onCardInfoClick(membershipCustomer, view));

                membershipPrivilegeHolder.container.setOnClickListener(CardListAdapter::onMembershipContainerClick);
                break;
            // This is the last case and has no break, so any case added after it needs one.
            case ITEM_TYPE_STAMP:
                final StampPointHolder stampPointHolder = (StampPointHolder) holder;
                // The container gets the base color before the background check, so the color
                // shows behind or instead of the background image.
                stampPointHolder.container.setBackgroundColor(Color.parseColor(getItem(position).card.baseColor));
                Customer customer = getItem(position);
                String stampUrl = customer.card.backgroundUrl;
                if(stampUrl != null && !"".equals(stampUrl)){
                    imageLoader.displayImage(customer.card.backgroundUrl, stampPointHolder.background, imageOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            stampPointHolder.background.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    }, CardListAdapter::onStampBackgroundProgress);
                }
                else{
                    stampPointHolder.container.setBackgroundColor(Color.parseColor(getItem(position).card.baseColor));
                }

                imageLoader.displayImage(customer.card.logoUrl, stampPointHolder.logo, imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        stampPointHolder.logo.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }, CardListAdapter::onStampLogoProgress);
                stampPointHolder.infoButton.setOnClickListener(view -> onStampInfoClick(customer, view));

                stampPointHolder.container.setOnClickListener(CardListAdapter::onStampContainerClick);
        }
    }

}

/*
 * Shows one customer's point balance for one campaign, a pager of point rewards and a stamp
 * control, and starts the purchase flow when a stamp is detected or a stamp code is typed in. The
 * ids come from the arguments bundle that newInstance builds and onCreate reads. onViewCreated
 * binds the views and then calls refreshCard, which checks the card's login state, loads the
 * campaign and customer, formats the points and sets up either the StampButton (rule 2) or the
 * audio-recording StampV3Button (rule 3). A detection callback or a valid manual code leads to one
 * of the stampWith methods on the UI thread. These clear the cached stamp and payment data and
 * open a payment-category, form, web-form or keypad screen through the activity's result launcher.
 * The campaign, customer and customerPoint fields set during refreshCard are read later by the
 * stamp flow, openKeypad and the QR screen, so refreshCard must finish before stamping.
 */
package com.pelderio.stamp;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelderio.stamp.view.AutoFitTextView;
import com.pelderio.stamp.view.StampButton;
import com.pelderio.stamp.view.StampV3Button;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import app.ui.RewardPagerAdapter;
import app.sync2.CampaignRepository;
import app.sync2.CardRepository;
import app.sync2.CustomerCardCache;
import app.sync2.RewardRepository;
import app.sync2.StamperStore;
import app.sync2.TransactionStore;
import stampsdk.StampV3Listener;
import stampsdk.StampError;
import stampsdk.StampListener;
import app.model.Campaign;
import app.model.CardInfo;
import app.model.Customer;
import app.model.CustomerCampaign;
import app.model.Reward;
import app.model.Stamper;
import app.sync.DataSyncManager;
import app.settings.CacheUtil;
import app.settings.DialogFactory;
import app.settings.SettingsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the sync listener of its own DataSyncManager, whose three callbacks each hide the
 * loading dialog that the refresh button shows.
 */
public class LoyaltyFragment extends Fragment implements StampListener, View.OnClickListener, View.OnTouchListener, StampV3Listener, DataSyncManager.SyncListener {
    private static final String TAG = LoyaltyFragment.class.getSimpleName();
    /**
     * Holds "STAMPER" for hardware detections or "MANUAL" for a typed code, and is passed to the
     * keypad screen; stampWithCode leaves it as validateManualCode set it.
     */
    private String stampMethod;

    private RewardRepository rewardRepository;
    private StamperStore stamperStore;
    private CampaignRepository campaignRepository;
    private TransactionStore transactionStore;
    private CustomerCardCache customerCardCache;

    private SettingsStore settings;
    private DataSyncManager dataLoader;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    private RewardPagerAdapter pagerAdapter;

    private ViewPager viewPager;
    private TextView pointsView, spendAndGetView;
    private AutoFitTextView businessNameView;
    private TextView rewardView;
    private ImageView backgroundImage;
    private ImageView leftArrow, rightArrow;
    private StampButton stampButton;
    private StampV3Button stampV3Button;
    private ProgressBar progressBar;

    private Handler mainHandler;
    private Handler delayHandler;
    private Runnable longPressRunnable;
    private Runnable progressRunnable;
    private Dialog loadingDialog;

    /**
     * Set to true when a stamp attempt succeeds or fails, and back to false by resetProgress;
     * progressRunnable polls it to decide when to finish the progress bar.
     */
    private boolean isStamping;

    private Campaign campaign;
    private Customer customer;
    private CustomerCampaign customerCampaign;
    private String backgroundUrl;
    private String description;

    /**
     * The last selected reward page, kept so that refreshCard and refreshPoints reopen the pager
     * on the same page after they replace the adapter.
     */
    private int currentPage = 0;
    private int businessId;
    private int campaignId;
    private String businessName;
    private int cardId;
    private View manualStampView;
    /**
     * The stamper serial, recognized audio result or manual code of the current stamp, passed to
     * the keypad as "hardwareSerial".
     */
    private String hardwareSerial;


    private List<Reward> rewards = new ArrayList<>();

    /**
     * Parsed from the campaign's specificData by the StampButton, then passed back to it in
     * initDecoders.
     */
    private int collectPoints = 0;
    private int stamperVersion = 0;
    /**
     * The campaign's point value, passed to the keypad as "campaignMoney".
     */
    private int campaignMoney = 0;
    /**
     * The total set by computePoints: stored campaign points plus points still pending in the
     * transaction store.
     */
    private int customerPoint = 0;

    private LinearLayout qrCodeLayout;
    private LinearLayout refreshLayout;

    public LoyaltyFragment() {
        // Both handlers are bound to the looper of the thread that constructs the fragment;
        // mainHandler times the long press and delayHandler polls progressRunnable.
        mainHandler = new Handler();
        delayHandler = new Handler();

        // keeps waiting until the stamp has been registered, then finishes the progress bar
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Re-posts itself every 1200 ms until a stamp callback sets isStamping;
                // resetProgress removes any pending copy.
                if (isStamping) {
                    finishProgress();
                } else delayHandler.postDelayed(progressRunnable, 1200);
            }
        };

        // a long press on the manual stamp area opens the code entry dialog
        longPressRunnable = () -> showManualStampDialog();
    }

    /**
     * The keys written here must match the ones onCreate reads back; cardId -1 tells computePoints
     * to use the default customer.
     */
    public static LoyaltyFragment newInstance(int campaignId, int cardId, int businessId, String businessName) {
        LoyaltyFragment fragment = new LoyaltyFragment();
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
        stamperStore = new StamperStore(getActivity());
        campaignRepository = new CampaignRepository(getActivity());
        transactionStore = new TransactionStore(getActivity());
        customerCardCache = new CustomerCardCache(getActivity());
        settings = new SettingsStore(getActivity());

        // White is shown while loading, for an empty URL and on failure, and images are cached on
        // disk only, not in memory.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.color.white).showImageForEmptyUri(R.color.white).showImageOnFail(R.color.white).resetViewBeforeLoading(false).cacheInMemory(false).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).handler(new Handler())
                .build();
        imageLoader = ImageLoader.getInstance();

        // Without arguments the ids stay 0 and businessName stays null.
        Bundle args = getArguments();
        if (args != null) {
            campaignId = args.getInt("campaignID");
            cardId = args.getInt("cardID");
            businessId = args.getInt("businessID");
            businessName = args.getString("businessName");
        }

        dataLoader = new DataSyncManager(getActivity());
        // Registers this fragment so that onComplete, onUpdateRequired and onInvalidCustomer
        // receive the results of the refresh button's sync.
        dataLoader.setDynamicListener(this);
        // Created once and shown again on each refresh click; the callbacks only hide it, so it
        // can be reused.
        loadingDialog = DialogFactory.createProgressDialog(getActivity());

    }

    /**
     * Formats an animated integer point value as a decimal using divisor, a power of ten. With
     * divisor = 100, a value of 1205 shows as "12.05", 1207 as "12.07" and 1200 as "12". A divisor of 1
     * or less leaves the plain integer.
     */
    private static void updatePointText(int divisor, TextView v, ValueAnimator anim) {
        // The animator produces boxed integers, so the text form is parsed back to an int for each
        // frame.
        int point = Integer.parseInt(anim.getAnimatedValue().toString());
        String pointString = point + "";
        if (divisor > 1) {
            int whole = point / divisor;
            int fraction = point % divisor;
            if (fraction > 0) {
                String decimals = String.valueOf(fraction);
                while (decimals.length() < String.valueOf(divisor).length() - 1) decimals = "0" + decimals;
                pointString = whole + "." + decimals;
            } else pointString = whole + "";
        }
        v.setText(pointString);
    }

    /**
     * Runs over one second, redrawing the text each frame through updatePointText with the same
     * decimal divisor that refreshCard uses.
     */
    public void animatePoints(int initialValue, int finalValue, TextView v) {
        ValueAnimator anim = ValueAnimator.ofInt(initialValue, finalValue);
        anim.setDuration(1000);

        int powerOfTen = 1;
        Campaign campaign = campaignRepository.getCampaign(this.campaignId);
        // With 2 decimal digits the loop below gives 100, so a stored 1205 animates toward
        // "12.05"; 0 or fewer digits keeps divisor 1 and plain integers.
        int decimalPlaces = campaign.pointDecimalDigits;
        if (decimalPlaces > 0) {
            for (int i = 0; i < decimalPlaces; i++) powerOfTen *= 10;
        }
        final int divisor = powerOfTen;
        // The lambda needs an effectively final copy of the divisor, which is why powerOfTen is
        // copied into divisor first.
        anim.addUpdateListener(a -> updatePointText(divisor, v, a));
        anim.start();
    }

    /**
     * Sets customer, customerCampaign and customerPoint as side effects, and returns the total. The total
     * is the customer campaign's stored point plus the points summed by the transaction store.
     */
    public int computePoints() {
        // Any cardId other than -1 looks up the customer tied to that card.
        if (cardId != -1) {
            customer = customerCardCache.getCustomerCardByCardId(cardId, true);
        } else
            customer = customerCardCache.getCustomer();
        // A card the customer has no record of yet also selects the default customer.
        if (customer == null) customer = customerCardCache.getCustomer();

        customerCampaign = campaignRepository.getCustomerCampaign(this.customer.id, this.campaignId);
        // Pending points are added even without a customer campaign record: a stored 300 with 45
        // pending gives 345, and no record with 45 pending gives 45.
        int pendingPoints = transactionStore.getTotalPoints(campaignId, businessId, customer.id);

        if (customerCampaign != null) {
            customerPoint = customerCampaign.points + pendingPoints;
        } else customerPoint = pendingPoints;

        return customerPoint;
    }

    public StampV3Button getStampV3Button() {
        return stampV3Button;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mr_loyalty, container, false);
    }

    /**
     * Called through onComplete after a sync, so the balance animates to the freshly downloaded
     * total.
     */
    private void hideDialogAndRefresh() {
        loadingDialog.hide();
        refreshPoints();
    }

    private void hideLoadingDialog() {
        loadingDialog.hide();
    }

    private void dismissLoadingDialog() {
        loadingDialog.hide();
    }

    /**
     * Returns early, before any view is filled, when the card needs a login first; the rest loads
     * the campaign, draws the balance and rewards and sets up the stamp control.
     */
    public void refreshCard() {
        CardInfo cardInfo = new CardRepository(getActivity()).getCard(cardId);

        Customer cardCustomer;
        if (cardInfo != null) {
            cardCustomer = customerCardCache.getCustomerCardByCardId(cardId, true);
            // A business card with no customer campaign for this campaign goes straight to
            // membership login with the card id.
            if (cardInfo.type.equalsIgnoreCase("BUSINESS")) {
                if (campaignRepository.getCustomerCampaignByCampaignId(campaignId) == null) {
                    Intent intent = new Intent(getActivity() , MemberShipLoginActivity.class);
                    intent.putExtra("cardID" , cardId);
                    ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
                    return;
                }

            } else if (cardInfo.type.equalsIgnoreCase("MEMBERSHIP")){
                // A membership card whose customer is unknown first shows a message; its OK button
                // starts the same login as above.
                if (cardCustomer == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.require_membership_signin));
                    builder.setPositiveButton(getString(R.string.ok) , (dialog , which) -> startMembershipLogin(dialog , which));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return;
                }
            }
        } else {
            // Without card info for this id, the default customer is used.
            cardCustomer = customerCardCache.getCustomer();
        }

        // The manual stamp area is shown only past the login gate above, as a stamp code needs
        // the campaign and customer read below.
        manualStampView.setVisibility(View.VISIBLE);
        // When cardInfo is present but of another type, the customer may have no record of this
        // card yet; the signed-in customer stands in for it, as in computePoints.
        if (cardCustomer == null) cardCustomer = customerCardCache.getCustomer();
        // Read before computePoints, whose own lookup then overwrites customerCampaign and also
        // sets customer and customerPoint for the text below and the keypad.
        customerCampaign = campaignRepository.getCustomerCampaign(cardCustomer.id, campaignId);
        campaign = campaignRepository.getCampaign(this.campaignId);

        int rule;
        // The campaign nested in the customer's record is preferred; the repository's campaign is
        // used only when that record is missing.
        if (customerCampaign != null) {
            collectPoints = stampButton.parseCollectPoints(customerCampaign.campaign.specificData);
            stamperVersion = stampButton.parseStamperVersion(customerCampaign.campaign.specificData);
            campaignMoney = customerCampaign.campaign.point;
            computePoints();
            backgroundUrl = customerCampaign.campaign.backgroundUrl;
            description = customerCampaign.campaign.renderMessage;
            // rule picks the stamp control further down: 2 for StampButton, 3 for StampV3Button;
            // any other value configures neither.
            rule = customerCampaign.campaign.stamperVersion;
        } else {
            collectPoints = stampButton.parseCollectPoints(campaign.specificData);
            stamperVersion = stampButton.parseStamperVersion(campaign.specificData);
            campaignMoney = campaign.point;
            computePoints();
            backgroundUrl = campaign.backgroundUrl;
            description = campaign.renderMessage;
            rule = campaign.stamperVersion;
        }
        spendAndGetView.setText(description);

        // This repeats the decimal formatting of updatePointText, but it pads to decimalPlaces
        // digits. With 2 places and 7 points, the text is "0.07". With 250 points, it is "2.50",
        // and with 200 points a zero remainder prints "2".
        int divisor = 1;
        String pointText;
        Campaign campaignRecord = campaignRepository.getCampaign(this.campaignId);
        int decimalPlaces = campaignRecord.pointDecimalDigits;
        pointText = this.customerPoint + "";
        // With 2 decimal places the divisor becomes 100.
        if (campaignRecord.pointDecimalDigits > 0) {
            if (decimalPlaces > 0) {
                for (int i = 0; i < decimalPlaces; i++) divisor *= 10;
            }
            if (divisor > 1) {
                int whole = this.customerPoint / divisor;
                int fraction = this.customerPoint % divisor;
                if (fraction > 0) {
                    String decimals = String.valueOf(fraction);
                    while (decimals.length() < decimalPlaces) decimals = "0" + decimals;
                    pointText = whole + "." + decimals;
                } else pointText = whole + "";
            }
        }
        pointsView.setText(pointText);

        // The business name and the card-point label go on two lines.
        businessNameView.setText(String.format("%s\n%s", businessName, getString(R.string.card_point)));

        // Only the number of point rewards reaches the adapter, together with the ids and the
        // current total.
        rewards = rewardRepository.getRewardsByBusinessAndCampaign(this.businessId, campaignId, "POINT");

        pagerAdapter = new RewardPagerAdapter(getChildFragmentManager(), getActivity(), rewards.size(), this.businessId, this.campaignId, this.customerPoint);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(currentPage);

        // The arrows first assume the first page: with one page both are hidden, otherwise only
        // the right arrow is shown.
        if (pagerAdapter.getCount() == 1) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With three pages, position 0 shows only the right arrow, position 2 only the
                // left, and position 1 both.
                currentPage = position;
                if (pagerAdapter.getCount() > 1) {
                    if (position == 0) {
                        leftArrow.setVisibility(View.INVISIBLE);
                        rightArrow.setVisibility(View.VISIBLE);
                    } else if (pagerAdapter.getCount() - 1 == position) {
                        leftArrow.setVisibility(View.VISIBLE);
                        rightArrow.setVisibility(View.INVISIBLE);
                    } else {
                        leftArrow.setVisibility(View.VISIBLE);
                        rightArrow.setVisibility(View.VISIBLE);
                    }
                } else {
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The loaded bitmap is set directly on completion; failure, start and cancel do nothing
        // beyond the white images from displayOptions.
        imageLoader.displayImage(backgroundUrl, backgroundImage,
                displayOptions,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        backgroundImage.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                  FailReason failReason) {

                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }, LoyaltyFragment::onImageLoadProgress);

        if (rule == 2) {

            stampButton.setVisibility(View.VISIBLE);
            stampV3Button.setVisibility(View.GONE);
            // Decoders get every rule-2 point stamper of this business, the parsed collect points
            // and version, and the stored time difference.
            stampButton.initDecoders(stamperStore.getStampersByFilter(this.businessId, 2, null, "POINT"), collectPoints, stamperVersion, settings.getTimeDiff());
            stampButton.setListener(this);

        } else if (rule == 3) {
            stampButton.setVisibility(View.GONE);
            stampV3Button.setVisibility(View.VISIBLE);
            // The V3 button matches against rule-3 point stampers, using the stored time
            // difference.
            stampV3Button.setCodes(stamperStore.getStampersByFilter(this.businessId, 3, null, "POINT"), settings.getTimeDiff());
            stampV3Button.setListener(this);

            // Recording starts only when RECORD_AUDIO is already granted. Otherwise a rationale
            // dialog or the system request is shown, and recording later starts in onResume.
            if (ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                        Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Please allow access to Microphone service for a better Stamp experience.");
                    builder.setPositiveButton("OK", (dialog , which) -> requestAudioPermission(dialog , which));
                    builder.setNegativeButton("Cancel", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // The request goes through the activity, so the result arrives there with
                    // request code 30.
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            permissionRequestCode);
                }
            } else stampV3Button.startRecording();
        }
    }

    /**
     * Request code used for both microphone permission requests in this fragment.
     */
    private final int permissionRequestCode = 30;

    @Override
    public void onUpdateRequired(int version) {

        // The version is ignored; the dialog is hidden through runOnUiThread so the call works
        // from any thread the sync manager uses.
        requireActivity().runOnUiThread(() -> hideLoadingDialog());
    }

    /**
     * Same login launch as the business-card branch of refreshCard, after closing the prompt.
     */
    private void startMembershipLogin(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(getActivity() , MemberShipLoginActivity.class);
        intent.putExtra("cardID" , cardId);
        ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
    }

    /**
     * Animates from the number now on screen to a freshly computed total, then rebuilds the reward
     * pager with that total.
     */
    public void refreshPoints() {
        Campaign campaignRecord = campaignRepository.getCampaign(campaignId);
        int decimalPlaces = campaignRecord.pointDecimalDigits;

        int shownPoints;
        if (decimalPlaces > 0) {
            int divisor = 1;
            for (int i = 0; i < decimalPlaces; i++) divisor *= 10;
            // Turns the shown text back into stored units: with 2 places "12.05" becomes 1205,
            // while "12" has no point and becomes 12 * 100 = 1200.
            if (pointsView.getText().toString().indexOf(".") > -1) {
                shownPoints = Integer.parseInt(pointsView.getText().toString().replace(".", ""));
            } else shownPoints = Integer.parseInt(pointsView.getText().toString()) * divisor;
        } else shownPoints = Integer.parseInt(pointsView.getText().toString());

        // computePoints runs as an argument before the adapter line, so customerPoint is already
        // updated when the new adapter reads it.
        animatePoints(shownPoints, computePoints(), pointsView);
        rewards = rewardRepository.getRewardsByBusinessAndCampaign(this.businessId, campaignId, "POINT");

        pagerAdapter = new RewardPagerAdapter(getChildFragmentManager(), getActivity(), rewards.size(), this.businessId, this.campaignId, customerPoint);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = (ViewPager) view.findViewById(R.id.mr_loyalty_viewpager);
        pointsView = (TextView) view
                .findViewById(R.id.mr_loyalty_textview_customer_point);
        spendAndGetView = (TextView) view.findViewById(R.id.fragment_mr_loyalty_spend_and_get_point);
        businessNameView = (AutoFitTextView) view
                .findViewById(R.id.mr_loyalty_textview_business_name);
        rewardView = (TextView) view.findViewById(R.id.fragment_mr_loyalty_textview_your_reward);
        backgroundImage = (ImageView) view
                .findViewById(R.id.mr_loyalty_imageview_background);

        leftArrow = (ImageView) view.findViewById(R.id.mr_loyalty_imageview_left);
        rightArrow = (ImageView) view.findViewById(R.id.mr_loyalty_imageview_right);

        stampButton = (StampButton) view.findViewById(R.id.mr_loyalty_stamp_button);
        stampV3Button = (StampV3Button) view.findViewById(R.id.mr_loyalty_stamp_v3_button);
        progressBar = view.findViewById(R.id.loyalty_progressbar);
        // Tapping either stamp control only runs the progress animation in onClick; detection
        // itself arrives through the listener callbacks.
        stampButton.setOnClickListener(this);
        stampV3Button.setOnClickListener(this);

        qrCodeLayout = view.findViewById(R.id.qr_code_linear_layout);
        qrCodeLayout.setOnClickListener(this);
        refreshLayout = view.findViewById(R.id.refresh_linear_layout);
        refreshLayout.setOnClickListener(this);

        rewardView.setPaintFlags(rewardView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        manualStampView = view.findViewById(R.id.view_manual_stamp);
        // The manual stamp area uses raw touches to time a long press instead of a click.
        manualStampView.setOnTouchListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        this.requireActivity().getWindowManager().
                getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        float scale = metrics.density;
        // For example, 1280 px at density 2 is 640 dp, under the 650 dp limit, so the stamp
        // button's top margin shrinks to 5 dp, which is 10 px.
        float screenHeightDp = screenHeight / scale;

        if (screenHeightDp < 650) {
            RelativeLayout stampButtonLayout = (RelativeLayout) view.findViewById(R.id.fragment_mr_loyalty_relativelayout_stampbutton);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stampButtonLayout.getLayoutParams();
            layoutParams.topMargin = (int) (5 * scale);
            stampButtonLayout.setLayoutParams(layoutParams);
        }

        // Needs every view found above, since refreshCard writes to them and configures the stamp
        // buttons.
        refreshCard();
    }

    private void showManualStampDialog() {
        // Stops microphone recording while the dialog is open; Cancel starts it again in
        // cancelManualStamp.
        if (stampV3Button != null && stampV3Button.getVisibility() == View.VISIBLE && stampV3Button.recording) {
            stampV3Button.stopRecording();
        }

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_redeem, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.redeem_edittext);
        editText.setHint(getString(R.string.dialog_stamp_code));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog);
        builder.setMessage(getString(R.string.dialog_please_enter_stamp_code));
        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.approve), (dialog , which) -> validateManualCode(editText, dialog , which));
        builder.setNegativeButton(getString(R.string.cancel) , (dialog, which) -> cancelManualStamp(dialog, which));

        AlertDialog dialog = builder.show();
        dialog.show();
        // Kept so getStampCodeDialog can report it while it is showing.
        stampCodeDialog = dialog;
    }

    private AlertDialog stampCodeDialog;

    /**
     * The stamp-code dialog while it is showing, else null; a reward click closes it first.
     */
    public AlertDialog getStampCodeDialog() {
        return stampCodeDialog != null && stampCodeDialog.isShowing() ? stampCodeDialog : null;
    }

    /**
     * An empty entry does nothing further; otherwise the code is checked against the stampers of
     * the campaign's rule.
     */
    private void validateManualCode(EditText editText, DialogInterface dialog, int which) {
        String code = editText.getText().toString();
        if (code.length() > 0) {
            List<Stamper> stamperList;
            int i;
            String matchedCode = "";
            String stamperCode;
            int ruleId = campaign.stamperVersion;

            if (ruleId == 3) {
                stamperList = stamperStore.getStampersByFilter(businessId, 3, null, "POINT");
                String[] codes = new String[stamperList.size()];
                for (i=0; i<stamperList.size(); i++) {
                    codes[i] = stamperList.get(i).serial;
                }
                // For rule 3 the typed code is compared by the V3 matcher against all rule-3
                // serials with the time difference; a result other than the empty string is the
                // code to stamp with.
                matchedCode = StampV3Button.findMatchingCode(code, codes, settings.getTimeDiff());

            } else if (ruleId == 2) {

                stamperList = stamperStore.getStampersByFilter(businessId, 2, null, "POINT");

                for (i=0; i<stamperList.size(); i++) {
                    // For rule 2 the typed text must equal a stamper serial exactly, and the first
                    // match wins.
                    if (code.equals(stamperList.get(i).serial)) {
                        matchedCode = code;
                        break;
                    }
                }
            }

            if (!"".equals(matchedCode)) {
                stampMethod = "MANUAL";
                // Copied into a variable assigned once, because matchedCode is reassigned and so
                // cannot be captured by the lambda.
                stamperCode = matchedCode;
                requireActivity().runOnUiThread(() -> stampWithCode(stamperCode));
                return;
            }

            // No match, including any rule other than 2 or 3, shows a failure message with an OK
            // button.
            DialogFactory.createDialog(getActivity(), getString(R.string.manual_stamp_failed),
                    (dialog1, which1) -> dismissDialog(dialog1, which1)).show();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void cancelManualStamp(DialogInterface dialog, int which) {
        if (stampV3Button != null && stampV3Button.getVisibility() == View.VISIBLE) {
            // Restarts recording only if the V3 control is in use and not already recording.
            if (!stampV3Button.recording) stampV3Button.startRecording();
        }
    }

    @Override
    public void onStampFailed(StampError error, StampV3Listener.StampV3Method method) {
        // Marks the attempt as finished so that progressRunnable ends the progress bar even on
        // failure.
        isStamping = true;
    }

    @Override
    public void onStampFailed(StampError error, StampListener.StampMethod method) {
        isStamping = true;
    }

    /**
     * Starts the purchase flow for a detection from the StampButton, with the numeric serial kept
     * as text.
     */
    private void stampWithCard(long serialNumber) {
        isStamping = true;
        CacheUtil.resetStampData(getActivity());
        CacheUtil.resetPaymentData(getActivity());
        hardwareSerial = String.valueOf(serialNumber);
        stampMethod = "STAMPER";

        // A campaign with a payment method opens the payment category screen first; the two flags
        // record whether a form or a web form is still owed, the form taking precedence.
        if (!"".equals(campaign.paymentMethod)) {        //--go to payment category
            Intent intent = new Intent(getActivity(), PaymentCategoryActivity.class);
            intent.putExtra("pym_ids", campaign.paymentMethod);
            ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
            requireActivity().overridePendingTransition(0, 0);
            if (!"[]".equals(campaign.requiredForm)) {
                hasPendingForm = true;
            } else if (!"".equals(campaign.requiredWebForm)) {
                hasPendingPurchase = true;
            }

        } else if (!"[]".equals(campaign.requiredForm)) {
            openPaymentDetail();

        } else if (!"".equals(campaign.requiredWebForm)) {
            openPurchaseDetailWeb();

        } else {
            // The direct keypad path uses payment id 1 and empty JSON extra data.
            openKeypad(1, "{}");
        }
    }

    /**
     * Same branching as stampWithCard, for a typed code; stampMethod keeps the "MANUAL" set by
     * validateManualCode.
     */
    private void stampWithCode(String code) {
        isStamping = true;
        CacheUtil.resetStampData(getActivity());
        CacheUtil.resetPaymentData(getActivity());
        hardwareSerial = code;

        if (!"".equals(campaign.paymentMethod)) {        //--go to payment category
            Intent intent = new Intent(getActivity(), PaymentCategoryActivity.class);
            intent.putExtra("pym_ids", campaign.paymentMethod);
            ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
            requireActivity().overridePendingTransition(0, 0);

            if (!"[]".equals(campaign.requiredForm)) {
                hasPendingForm = true;
            } else if (!"".equals(campaign.requiredWebForm)) {
                hasPendingPurchase = true;
            }

        } else if (!"[]".equals(campaign.requiredForm)) {
            openPaymentDetail();

        } else if (!"".equals(campaign.requiredWebForm)) {
            openPurchaseDetailWeb();

        } else {
            openKeypad(1, "{}");
        }
    }

    /**
     * Public flags set by the stamp methods when the payment category screen opens; nothing in
     * this class clears them.
     */
    public boolean hasPendingForm;
    public boolean hasPendingPurchase;
    public int selectedPaymentId = 1;

    /**
     * Sends the customer and points set by the last computePoints together with the current
     * stamp's serial and method to the keypad screen.
     */
    public void openKeypad(int paymentId, String moreData) {
        Intent intent = new Intent(getActivity(), KeypadActivity.class);
        intent.putExtra("customerID", customer.id);
        intent.putExtra("campaignID", campaignId);
        intent.putExtra("businessID", businessId);
        intent.putExtra("customerCampaignPoint", customerPoint);
        intent.putExtra("campaignMoney", campaignMoney);
        intent.putExtra("hardwareSerial", hardwareSerial);
        intent.putExtra("paymentId", paymentId);
        intent.putExtra("stampMethod", stampMethod);
        intent.putExtra("moreData", moreData);
        ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
    }

    /**
     * Passes the campaign's required form to the payment detail screen without a transition
     * animation.
     */
    public void openPaymentDetail() {
        Intent intent = new Intent(getActivity(), PaymentDetailActivity.class);
        intent.putExtra("form", campaign.requiredForm);
        ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
        requireActivity().overridePendingTransition(0, 0);
    }

    public void openPurchaseDetailWeb() {
        Intent intent = new Intent(getActivity(), PurchaseDetailWebActivity.class);
        intent.putExtra("url", campaign.requiredWebForm);
        ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
        requireActivity().overridePendingTransition(0, 0);
    }

    /**
     * When true, the next onResume skips starting the recording once and resets the flag.
     */
    public boolean skipPermissionCheck = false;

    @Override
    public void onResume() {
        super.onResume();

        // Starts recording when returning to a visible, idle V3 control, which covers a microphone
        // permission granted after refreshCard ran.
        if (stampV3Button != null && stampV3Button.getVisibility() == View.VISIBLE) {
            if (!stampV3Button.recording) {
                if (skipPermissionCheck) {
                    skipPermissionCheck = false;
                } else {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        stampV3Button.startRecording();
                    }
                }
            }
        }
    }

    private void requestAudioPermission(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(requireActivity(),
                new String[]{Manifest.permission.RECORD_AUDIO},
                permissionRequestCode);
    }

    @Override
    public void onStampStarted(StampV3Button btn) {

    }

    @Override
    public void onStampRecognized(StampV3Button btn, String result, StampV3Listener.StampV3Method method) {
        // Moves to the UI thread before starting the purchase flow, as the stamp methods open
        // screens.
        requireActivity().runOnUiThread(() -> stampWithHardware(result));
    }

    /**
     * Same branching as stampWithCard, using the recognized audio result as the serial.
     */
    private void stampWithHardware(String result) {
        isStamping = true;

        CacheUtil.resetStampData(getActivity());
        CacheUtil.resetPaymentData(getActivity());
        hardwareSerial = result;
        stampMethod = "STAMPER";

        if (!"".equals(campaign.paymentMethod)) {        //--go to payment category
            Intent intent = new Intent(getActivity(), PaymentCategoryActivity.class);
            intent.putExtra("pym_ids", campaign.paymentMethod);
            ((MRActivity) requireActivity()).merchantRewardActivityResultLauncher.launch(intent);
            requireActivity().overridePendingTransition(0, 0);

            if (!"[]".equals(campaign.requiredForm)) {
                hasPendingForm = true;
            } else if (!"".equals(campaign.requiredWebForm)) {
                hasPendingPurchase = true;
            }

        } else if (!"[]".equals(campaign.requiredForm)) {
            openPaymentDetail();

        } else if (!"".equals(campaign.requiredWebForm)) {
            openPurchaseDetailWeb();

        } else {
            openKeypad(1, "{}");
        }
    }

    @Override
    public void onStampStarted(StampButton btn) {

    }

    @Override
    public void onStampDetected(StampButton btn, long hardwareSerial, StampListener.StampMethod method) {
        // As onStampRecognized, but with the StampButton's numeric serial.
        requireActivity().runOnUiThread(() -> stampWithCard(hardwareSerial));
    }


    /**
     * Waits one second before clearing the bar, so a full bar stays visible briefly.
     */
    private void finishProgress() {
        progressBar.postDelayed(() -> resetProgress(), 1000);
    }

    private void startProgressAnimation() {
        // Animates the bar's progress from 0 to 1000 over one second with ease-in and ease-out.
        ObjectAnimator anim = ObjectAnimator.ofInt(progressBar,
                "progress",
                0, 1000);
        anim.setDuration(1000);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                finishProgress();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        anim.start();
        // Starts polling 200 ms after the animation would end, so a stamp result that comes late
        // still finishes the bar.
        delayHandler.postDelayed(progressRunnable, 1200);
    }

    private void resetProgress() {
        // Clears the stamp flag and the bar, and drops any pending poll so the next tap starts
        // clean.
        isStamping = false;
        progressBar.setProgress(0);
        delayHandler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onComplete() {
        requireActivity().runOnUiThread(() -> hideDialogAndRefresh());
    }

    @Override
    public void onInvalidCustomer() {
        requireActivity().runOnUiThread(() -> dismissLoadingDialog());
    }

    @Override
    public void onClick(View view) {
        // A new animation starts only while the bar is at 0, so repeated taps during an animation
        // or its one-second hold are ignored.
        if (view == stampButton || view == stampV3Button) {
            if (progressBar.getProgress() <= 0) {
                startProgressAnimation();
            }
        } else if (view == qrCodeLayout) {
            Intent intent = new Intent(getActivity(), QRCodeActivity.class);
            intent.putExtra("action", "POINT");
            // Uses the customer chosen by the last computePoints.
            intent.putExtra("customerID", customer.id);
            intent.putExtra("campaignID", campaignId);
            intent.putExtra("businessID", businessId);
            intent.putExtra("cardID", cardId);
            startActivity(intent);
        } else if (view == refreshLayout) {
            loadingDialog.show();

            // The loading dialog stays up until one of the three sync callbacks hides it.
            dataLoader.downloadDynamicData(true);
            dataLoader.checkAppVersion(false);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true on ACTION_DOWN keeps the following UP and CANCEL events coming here;
        // holding for 1500 ms opens the code dialog.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mainHandler.postDelayed(longPressRunnable, 1500);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Lifting or cancelling before 1500 ms removes the pending long press.
            mainHandler.removeCallbacks(longPressRunnable);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            mainHandler.removeCallbacks(longPressRunnable);
        }
        return false;
    }

    /**
     * Empty progress callback passed to displayImage.
     */
    private static void onImageLoadProgress(String imageUri, View view, int current, int total) {
    }
}

package com.pelderio.stamp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import app.model.CardInfo;
import app.model.Customer;

import java.util.ArrayList;
import java.util.List;

import app.ui.SplashActivity;

import app.sync2.CardRepository;
import app.sync2.CustomerCardCache;

/**
 * Shows the cards from CardRepository.getAllCards() in a grid so the user can pick one, and
 * returns the pick to the caller. onCreate sets the image options and sizes each square cell from
 * the screen width. It also reads which position to show as selected. onResume calls
 * loadCategories, which reloads the list, attaches a new CategoryAdapter and sets the click
 * handler, so the grid is rebuilt on every resume. The adapter draws position 0 with a bundled
 * image and no lock. Every other card gets its logo and a lock that depends on the customer's card
 * found in CustomerCardCache. Tapping a cell finishes with result code 2, the card id and its
 * position.
 */
public class RewardCategoryActivity extends SplashActivity implements View.OnClickListener {
    private static final String TAG = RewardCategoryActivity.class.getSimpleName();
    /**
     * Scratch field overwritten by every getView call for positions above 0; it only ever holds
     * the last row looked up.
     */
    private Customer customerCard;
    private CustomerCardCache customerCardCache;
    private CategoryAdapter adapter;
    private Button closeButton;
    private TextView titleView;
    private CardRepository cardRepository;
    private GridView categoryGrid;
    /**
     * Side of each square grid cell in pixels, computed once in onCreate.
     */
    private int itemWidth = 0;
    /**
     * Position whose name is underlined; it comes from the launching intent.
     */
    private int selectedPosition = 0;
    /**
     * Replaced by loadCategories; the adapter reads it through RewardCategoryActivity.this on
     * every call.
     */
    private List<CardInfo> categories = new ArrayList<>();
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;


    private void loadCategories() {
        this.titleView.setText(getString(R.string.category_card));
        // OR-ing in the underline flag keeps the text's other paint flags.
        this.titleView.setPaintFlags(this.titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        categories = cardRepository.getAllCards();
        adapter = new CategoryAdapter();
        this.categoryGrid.setAdapter(adapter);
        this.categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The card id comes from the list as it is at click time, not from getItemId,
                // which returns the position.
                int cardId = adapter.getItem(position).id;
                Intent intent = new Intent();
                intent.putExtra("cardID", cardId);
                intent.putExtra("position", position);
                // The caller receives result code 2 with "cardID" and "position" extras.
                RewardCategoryActivity.this.setResult(2, intent);
                RewardCategoryActivity.this.finish();
            }
        });
    }

    public void onClick(View view) {
        if (view == this.closeButton) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        // Passing 0 as the placeholder resources sets no placeholder image. Logos are cached both
        // in memory and on disk.
        this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(0).showImageForEmptyUri(0).showImageOnFail(0).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
        this.imageLoader = ImageLoader.getInstance();
        this.cardRepository = new CardRepository(this);
        this.customerCardCache = new CustomerCardCache(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer arithmetic: a 1080 px wide screen gives 1080 / 3 - 120 = 240 px cells. Screens
        // narrower than 363 px give 0 or less.
        this.itemWidth = (metrics.widthPixels / 3) - 120;
        this.categoryGrid = (GridView) findViewById(R.id.category_gridview);
        this.titleView = (TextView) findViewById(R.id.category_textview_title);
        this.closeButton = (Button) findViewById(R.id.category_button_close);
        this.closeButton.setOnClickListener(this);
        Intent intent = getIntent();
        // Without the extra, the first cell is the selected one.
        this.selectedPosition = intent.getIntExtra("position", 0);
    }

    protected void onResume() {
        super.onResume();
        loadCategories();
    }

    private class CategoryAdapter extends BaseAdapter {
        /**
         * Returns CardInfo rather than Object, so callers read fields without casting.
         */
        public CardInfo getItem(int position) {
            return RewardCategoryActivity.this.categories.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            return RewardCategoryActivity.this.categories.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final CategoryViewHolder categoryViewHolder;
            // A view is inflated only when the grid has none to recycle. Its holder is stored in
            // the tag, and its square size is set only at that point.
            if (convertView == null) {
                convertView = LayoutInflater.from(RewardCategoryActivity.this).inflate(R.layout.item_category_card, null);
                categoryViewHolder = new CategoryViewHolder();
                categoryViewHolder.cardImage = (CircleImageView) convertView.findViewById(R.id.category_card_imageview);
                categoryViewHolder.nameText = (TextView) convertView.findViewById(R.id.category_textview);
                categoryViewHolder.lockIcon = (LinearLayout) convertView.findViewById(R.id.merchant_reward_linearlayout_lock);
                categoryViewHolder.container = (RelativeLayout) convertView.findViewById(R.id.category_linearlayout_container);
                // Both width and height are itemWidth, which keeps each cell square.
                categoryViewHolder.container.setLayoutParams(new LinearLayout.LayoutParams(RewardCategoryActivity.this.itemWidth, RewardCategoryActivity.this.itemWidth));
                convertView.setTag(categoryViewHolder);
            } else {
                categoryViewHolder = (CategoryViewHolder) convertView.getTag();
            }
            categoryViewHolder.nameText.setText(getItem(position).name);
            // The underline is set or cleared on every bind, because a recycled view keeps the
            // flags of the row it last showed. The selected row's base flags are taken from
            // titleView.
            if (RewardCategoryActivity.this.selectedPosition == position) {
                categoryViewHolder.nameText.setPaintFlags(RewardCategoryActivity.this.titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                categoryViewHolder.nameText.setPaintFlags(categoryViewHolder.nameText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
            if (position == 0) {
                RewardCategoryActivity.this.imageLoader.displayImage("drawable://" + R.drawable.my_stamp_1024, categoryViewHolder.cardImage, displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        categoryViewHolder.cardImage.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
                categoryViewHolder.lockIcon.setVisibility(View.GONE);
            } else {
                // Looks up the customer's own card for this card id; null means the customer has
                // none.
                RewardCategoryActivity.this.customerCard = RewardCategoryActivity.this.customerCardCache.getCustomerCardByCardId(getItem(position).id, false);
                // Cards the customer does not hold yet, or only holds temporarily, are shown as locked
                if (RewardCategoryActivity.this.customerCard == null || RewardCategoryActivity.this.customerCard.status.equalsIgnoreCase("TEMP")) {
                    categoryViewHolder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    categoryViewHolder.lockIcon.setVisibility(View.GONE);
                }
                // The other cells load the card's logo from its URL.
                RewardCategoryActivity.this.imageLoader.displayImage(getItem(position).logoUrl, categoryViewHolder.cardImage, displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        categoryViewHolder.cardImage.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                });
            }
            return convertView;
        }
    }

    /**
     * Holds the views of one grid cell; it is stored in the cell's tag so recycled cells skip
     * findViewById.
     */
    class CategoryViewHolder {
        RelativeLayout container;
        CircleImageView cardImage;
        TextView nameText;
        LinearLayout lockIcon;
    }
}

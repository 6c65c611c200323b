/*
 * Shows the business category tabs from BusinessRepository in a grid of square cards and
 * underlines the one whose index came in the incoming "position" extra. Tapping a card returns
 * that index and a SQL condition built from the card's tags, then finishes. onCreate fills the
 * tabs list and selectedPosition before the adapter is attached, and the adapter reads both fields
 * for every cell. The close button finishes without setting a result.
 */
package com.pelderio.stamp;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import de.hdodenhof.circleimageview.CircleImageView;

import app.model.Tab;
import app.sync2.BusinessRepository;
import app.ui.SplashActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Merchant filter picker for MerchantListFragment. Position 0 is all merchants nearby, 1 the
 * visit history, and every later position a business category tab. The pick is returned with the
 * extras position and whereTag (the SQL condition on bus.bus_tag that
 * BusinessRepository.getNearbyBusinessByTag hands to the provider).
 */
public class MerchantCategoryActivity extends SplashActivity implements View.OnClickListener {

    private GridView categoryGrid;
    private TextView titleView;
    private Button closeButton;
    /**
     * Index of the underlined card. It is read once from the intent in onCreate and not changed
     * afterwards.
     */
    private int selectedPosition = 0;
    /**
     * Side length in pixels of every square card. It is set in onCreate before the adapter can
     * create any cell.
     */
    private int itemWidth = 0;
    private List<Tab> tabs = new ArrayList<>();
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_category);
        // Decoded images are cached in memory and on disk at full ARGB_8888 quality. The Handler
        // is created here on the main thread, so display callbacks are posted back to that thread.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(0).showImageForEmptyUri(0).showImageOnFail(0).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
        imageLoader = ImageLoader.getInstance();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A third of the screen width, less 120 px. For example, a 1080 px wide screen gives 360 -
        // 120 = 240 px per card.
        itemWidth = (metrics.widthPixels / 3) - 120;
        categoryGrid = (GridView) findViewById(R.id.category_gridview);
        titleView = (TextView) findViewById(R.id.category_textview_title);
        closeButton = (Button) findViewById(R.id.category_button_close);
        closeButton.setOnClickListener(this);
        titleView.setText(getString(R.string.category_merchant));
        // OR keeps the title's existing paint flags and adds only the underline.
        titleView.setPaintFlags(titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Defaults to the first card when the caller passes no position.
        selectedPosition = getIntent().getIntExtra("position", 0);

        // Loaded before setAdapter, so the grid's first layout already sees every tab. The order
        // getAllTabs returns defines the positions the caller receives.
        tabs = new BusinessRepository(this).getAllTabs();
        categoryGrid.setAdapter(new CategoryAdapter());
        // The grid position indexes tabs directly, so it is returned exactly as tapped.
        categoryGrid.setOnItemClickListener((parent, view, position, id) -> onTabSelected(position));
    }

    private void onTabSelected(int position) {
        Intent data = new Intent();
        data.putExtra("position", position);
        // A tab without tags puts a null whereTag in the result.
        data.putExtra("whereTag", buildWhereTag(tabs.get(position).tags));
        // RESULT_OK is set only here; leaving through the close button or back keeps the default
        // cancelled result.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * A business matches a tab when its bus_tag JSON holds any of the tab's tags as a quoted
     * string. The fixed tabs carry no tags and give null.
     */
    static String buildWhereTag(List<String> tags) {
        // Both null and an empty list give null, so the caller cannot tell them apart.
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        // With tags ["cafe", "bakery"] this builds (bus.bus_tag LIKE '%"cafe"%' OR bus.bus_tag
        // LIKE '%"bakery"%'). sqlEscapeString wraps each pattern in single quotes and doubles any
        // single quote inside it.
        StringBuilder where = new StringBuilder("(");
        for (int i = 0; i < tags.size(); i++) {
            // Puts the separator before every term except the first.
            if (i > 0) {
                where.append(" OR ");
            }
            where.append("bus.bus_tag LIKE ").append(DatabaseUtils.sqlEscapeString("%\"" + tags.get(i) + "\"%"));
        }
        // The outer parentheses keep the OR group together as one term if the caller combines it
        // with other conditions.
        return where.append(")").toString();
    }

    @Override
    public void onClick(View v) {
        // Only the close button registers this listener in onCreate.
        if (v == closeButton) {
            finish();
        }
    }

    /**
     * Reads the enclosing activity's tabs, itemWidth and selectedPosition fields rather than
     * holding its own copies.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Tab getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because the list never changes while the grid is
            // shown.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The square size is applied only when a view is inflated; a recycled view keeps the
            // size it was given then.
            if (convertView == null) {
                convertView = LayoutInflater.from(MerchantCategoryActivity.this).inflate(R.layout.item_category_card, parent, false);
                convertView.findViewById(R.id.category_linearlayout_container)
                        .setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
            }
            TextView nameText = (TextView) convertView.findViewById(R.id.category_textview);
            CircleImageView image = (CircleImageView) convertView.findViewById(R.id.category_card_imageview);
            // Hides the lock overlay on every card, whether new or recycled.
            convertView.findViewById(R.id.merchant_reward_linearlayout_lock).setVisibility(View.GONE);
            nameText.setText(getItem(position).name);
            // The underline is cleared first because a recycled view may still carry it from the
            // position it last showed. Only the selected position gets it back.
            int flags = nameText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG;
            nameText.setPaintFlags(selectedPosition == position ? flags | Paint.UNDERLINE_TEXT_FLAG : flags);
            String url = getItem(position).imageUrl;
            imageLoader.displayImage(url != null ? url : "drawable://" + R.drawable.my_stamp_1024, image, displayOptions);
            return convertView;
        }
    }
}

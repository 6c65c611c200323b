/*
 * Feeds an AdapterView from the caller's list of Business objects. getView reuses a recycled row
 * when one is passed in and keeps that row's view lookups in a ViewHolder stored as its tag. It
 * then fills the text and starts two asynchronous image loads through the shared ImageLoader
 * instance. All rows share the display options built once in the constructor. A tap starts
 * MRActivity with the business and campaign ids.
 */
package app.merchant;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import com.pelderio.stamp.MRActivity;
import com.pelderio.stamp.R;

import app.model.Business;

import java.util.List;

/**
 * Rows of the merchant tab: background, logo, name and nearest branch of each business. A tap
 * opens the business's reward screen (MRActivity) on its campaign.
 */
public class MerchantAdapter extends BaseAdapter {

    private final Context context;
    private final List<Business> merchants;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions imageOptions;

    public MerchantAdapter(Context context, List<Business> merchants) {
        this.context = context;
        this.merchants = merchants;
        // White placeholders are shown while an image loads, for an empty or null URL, and when
        // loading fails. Images are cached in memory and on disk, downscaled by powers of two and
        // decoded at full ARGB_8888 quality. new Handler() binds to the constructing thread's
        // Looper, so the adapter must be built on a thread that has one, such as the UI thread.
        this.imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.white)
                .showImageForEmptyUri(R.color.white)
                .showImageOnFail(R.color.white)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer()).handler(new Handler())
                .build();
        // The loader is a process-wide singleton; it has to be initialised with a configuration
        // before any row is displayed.
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return merchants.size();
    }

    @Override
    public Business getItem(int position) {
        return merchants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row is inflated and searched for its views; a recycled row brings its
        // holder back through the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_merchant_adapter, parent, false);
            holder = new ViewHolder();
            holder.background = convertView.findViewById(R.id.item_merchant_imageview_background);
            holder.logo = convertView.findViewById(R.id.item_merchant_imageview_logo);
            holder.name = convertView.findViewById(R.id.item_merchant_textview_name);
            holder.branch = convertView.findViewById(R.id.item_merchant_textview_branch);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Business business = getItem(position);
        holder.name.setText(business.name);
        // A business without a branch gets empty text, so a recycled row does not keep the
        // previous merchant's branch name.
        holder.branch.setText(business.branch != null ? business.branch.name : "");
        imageLoader.displayImage(business.backgroundUrl, holder.background, imageOptions);
        imageLoader.displayImage(business.logoUrl, holder.logo, imageOptions);
        // The listener is replaced on every getView, so a reused row opens the business it now
        // shows.
        convertView.setOnClickListener(v -> openMerchant(business));
        return convertView;
    }

    private void openMerchant(Business business) {
        Intent intent = new Intent(context, MRActivity.class);
        intent.putExtra("isPush", false);
        intent.putExtra("businessID", business.id);
        // Requires business.campaign to be set, because its id is read here.
        intent.putExtra("campaignID", business.campaign.id);
        context.startActivity(intent);
    }

    private static class ViewHolder {
        ImageView background;
        ImageView logo;
        TextView name;
        TextView branch;
    }
}

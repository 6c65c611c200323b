/*
 * Lets the user search stored businesses by text and open one in MRActivity. onCreate fills the
 * list from getAllBusiness(0). Each edit that leaves text in the search field starts a
 * MerchantSearchTask, and its result replaces the shared merchants list that MerchantAdapter reads
 * for every row. Tapping a row opens MRActivity at once unless SettingsStore reports a non-empty
 * master download path. In that case a progress dialog is shown, the row is kept in
 * selectedMerchant, and a preference listener waits for that path to become empty before opening
 * it.
 */
package com.pelderio.stamp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.List;

import app.settings.DialogFactory;
import app.settings.SettingsStore;

import app.model.Business;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import app.ui.SplashActivity;

import app.sync2.BusinessRepository;

public class SearchMerchantActivity extends SplashActivity implements View.OnClickListener {

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private EditText searchEditText;
    private TextView cancelTextView, notFoundTextView;
    private ListView resultsListView;
    private ProgressBar progressBar;
    private BusinessRepository merchantRepository;
    /**
     * Backing list for MerchantAdapter. MerchantSearchTask replaces it wholesale, and it is
     * cleared in place when the search field is emptied, so it should only be touched on the UI
     * thread where getView reads it.
     */
    private List<Business> merchants;
    private MerchantAdapter merchantAdapter;
    private Dialog loadingDialog;
    /**
     * Merchant tapped while the master download path was non-empty. onDownloadPathChanged reads it
     * when the path clears, so it is set before the listener is registered.
     */
    private Business selectedMerchant;
    private Handler handler = new Handler();
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; the same
     * instance is also what onDownloadPathChanged passes when unregistering.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    private class MerchantViewHolder {
        LinearLayout container;
        CircleImageView image;
        TextView nameTextView, categoryTextView;
    }

    /**
     * Every non-empty edit starts a new instance, and each one that finishes replaces merchants
     * with its own result.
     */
    private class MerchantSearchTask extends AsyncTask<String, Void, List<Business>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides both the list and the not-found text so only the spinner shows while the query
            // runs.
            resultsListView.setVisibility(View.GONE);
            notFoundTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Business> doInBackground(String... params) {
            // Any failure is reported as zero hits, so the user sees the not-found text rather
            // than a crash.
            try {
                // short pause before querying
                Thread.sleep(300);
                // params[0] is the trimmed search text passed from afterTextChanged.
                return merchantRepository.searchBusiness(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<Business> result) {
            super.onPostExecute(result);
            // The list the adapter reads is replaced here, on the UI thread. Only the success
            // branch notifies the adapter; on zero hits the list view is just hidden.
            merchants = result;
            if (merchants.size() > 0) {
                resultsListView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                notFoundTextView.setVisibility(View.GONE);
                merchantAdapter.notifyDataSetChanged();
            } else {
                resultsListView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                notFoundTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class MerchantAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever merchants is replaced.
            return position;
        }

        @Override
        public int getCount() {
            // Reads the merchants field on every call, so the list view shows whatever list
            // onCreate or the last finished task assigned.
            return merchants.size();
        }

        @Override
        public Business getItem(int position) {
            return merchants.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            MerchantViewHolder holder;

            if (v == null) {
                // Inflating against parent without attaching gives the row the list's layout
                // params.
                v = LayoutInflater.from(SearchMerchantActivity.this).inflate(R.layout.item_search_merchant, parent, false);
                holder = new MerchantViewHolder();
                holder.container = (LinearLayout) v.findViewById(R.id.item_search_container);
                holder.image = (CircleImageView) v.findViewById(R.id.search_imageview_merchant_image);
                holder.nameTextView = (TextView) v.findViewById(R.id.search_textview_merchant_name);
                holder.categoryTextView = (TextView) v.findViewById(R.id.search_textview_merchant_category);
                v.setTag(holder);
            } else {
                holder = (MerchantViewHolder) v.getTag();
            }

            // The loading, empty-URI and failure images from imageOptions are plain white. On
            // success the listener also sets the bitmap on holder.image, the same view being
            // loaded into.
            imageLoader.displayImage(getItem(position).logoUrl, holder.image, imageOptions, new ImageLoadingListener() {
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
            });

            holder.nameTextView.setText(getItem(position).name);

            // Joins the tags with ", " and then drops the trailing separator: tags Cafe and Bakery
            // give "Cafe, Bakery, " and then "Cafe, Bakery". With no tags the builder stays empty
            // and setText is skipped.
            StringBuilder sb = new StringBuilder();

            for (String category : getItem(position).tags) {
                sb.append(category + ", ");
            }
            if (sb.length() > 2)
                holder.categoryTextView.setText(sb.substring(0, sb.length() - 2));

            // position is captured at bind time, so the click opens whichever merchant the row
            // showed when it was last bound.
            holder.container.setOnClickListener(view -> {
                SettingsStore settings = new SettingsStore(SearchMerchantActivity.this);
                // A non-empty master download path defers the tap. The dialog stays up until
                // onDownloadPathChanged sees the path cleared.
                if (!settings.getMasterDownloadPath().equals("")) {
                    Log.i("SearchMerchantActivity", "**** Still loading master");
                    loadingDialog.show();
                    selectedMerchant = getItem(position);
                    // The listener stays registered until onDownloadPathChanged sees an empty path
                    // and unregisters it.
                    SharedPreferences prefs = getSharedPreferences("Stamp-Preference", Context.MODE_PRIVATE);
                    prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
                } else {
                    // With no pending download, MRActivity opens directly with isPush false and
                    // the merchant's business and campaign ids.
                    Intent intent = new Intent(SearchMerchantActivity.this, MRActivity.class);
                    intent.putExtra("isPush", false);
                    intent.putExtra("businessID", getItem(position).id);
                    intent.putExtra("campaignID", getItem(position).campaign.id);
                    startActivity(intent);
                }
            });

            return v;
        }
    }

    // opens the selected merchant once the master download path has been cleared
    private void onDownloadPathChanged(SharedPreferences prefs, String key) {
        // Other keys are ignored. The deferred open completes only when this key reads as an empty
        // string, which is also the default getString returns once the key is removed.
        if (key.equals("static::master_download_path")) {
            String path = prefs.getString(key, "");
            if ("".equals(path)) {
                loadingDialog.dismiss();
                Intent intent = new Intent(SearchMerchantActivity.this, MRActivity.class);
                intent.putExtra("isPush", false);
                intent.putExtra("businessID", selectedMerchant.id);
                intent.putExtra("campaignID", selectedMerchant.campaign.id);
                startActivity(intent);
                // detaching listener
                SharedPreferences preferences = getSharedPreferences("Stamp-Preference",
                        Context.MODE_PRIVATE);
                // After this, later changes to the path do nothing until another deferred tap
                // registers the listener again.
                preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            }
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

        // Keeps the keyboard hidden when the screen opens, so the initial list is seen first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Logos are cached on disk but not in memory and are decoded with power-of-two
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

        searchEditText = (EditText) findViewById(R.id.search_edittext_name);
        cancelTextView = (TextView) findViewById(R.id.search_textview_cancel);
        notFoundTextView = (TextView) findViewById(R.id.search_textview_data_not_found);
        resultsListView = (ListView) findViewById(R.id.search_listview);
        progressBar = (ProgressBar) findViewById(R.id.search_progressbar);
        notFoundTextView = (TextView) findViewById(R.id.search_textview_data_not_found);

        cancelTextView.setOnClickListener(this);
        searchEditText.setHint(getString(R.string.search_for_a_business));

        merchantRepository = new BusinessRepository(SearchMerchantActivity.this);

        notFoundTextView.setVisibility(View.GONE);
        // The initial list comes from getAllBusiness(0) before any search, so the screen opens
        // with rows instead of the not-found text.
        merchants = merchantRepository.getAllBusiness(0);
        merchantAdapter = new MerchantAdapter();
        resultsListView.setAdapter(merchantAdapter);

        // Created up front so a row click can show it at once while waiting for the master
        // download.
        loadingDialog = DialogFactory.createProgressDialog(this);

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
                // starts a search, with an empty string.
                if (s.length() > 0) {
                    new MerchantSearchTask().execute(s.toString().trim());
                } else {
                    // Clearing the field shows the not-found text and empties the current list in
                    // place instead of querying.
                    notFoundTextView.setVisibility(View.VISIBLE);
                    merchants.clear();
                    merchantAdapter.notifyDataSetChanged();
                }
            }
        });

        // Assigned at the end of onCreate; the row clicks that register it can only happen after
        // the activity is on screen.
        preferenceListener = this::onDownloadPathChanged;

    }
}

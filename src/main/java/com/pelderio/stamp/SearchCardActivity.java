/*
 * Lets the user search the card list and open the membership login for a chosen card. setupViews
 * fills the list with searchCards(""). Each text change runs a SearchTask, which queries
 * CardRepository off the UI thread and replaces the results list in onPostExecute. Clearing the
 * text empties the list and shows the not-found message. SearchAdapter reads the activity's
 * results field on each call, so new results appear by replacing that field and calling
 * notifyDataSetChanged. Tapping a row starts MemberShipLoginActivity with the card id. A returned
 * result carrying login_success true closes this screen as well.
 */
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import de.hdodenhof.circleimageview.CircleImageView;

import app.model.CardInfo;

import java.util.ArrayList;
import java.util.List;

import app.ui.SplashActivity;

import app.sync2.CardRepository;

public class SearchCardActivity extends SplashActivity implements View.OnClickListener {
    private TextView cancelView;
    private TextView notFoundView;
    private ListView resultList;
    private SearchAdapter adapter;
    /**
     * Replaced wholesale by SearchTask and cleared in place when the text is emptied.
     */
    private List<CardInfo> results;
    private CardRepository cardRepository;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    private ProgressBar progressBar;

    private void setupViews() {
        EditText searchInput = (EditText) findViewById(R.id.search_edittext_name);
        this.cancelView = (TextView) findViewById(R.id.search_textview_cancel);
        this.notFoundView = (TextView) findViewById(R.id.search_textview_data_not_found);
        this.resultList = (ListView) findViewById(R.id.search_listview);
        this.progressBar = (ProgressBar) findViewById(R.id.search_progressbar);
        this.notFoundView = (TextView) findViewById(R.id.search_textview_data_not_found);
        this.cancelView.setOnClickListener(this);
        searchInput.setHint(getString(R.string.search_for_a_bank));
        this.notFoundView.setVisibility(View.GONE);
        results = new ArrayList<CardInfo>();
        // The list starts with whatever searchCards returns for an empty query.
        results = this.cardRepository.searchCards("");
        adapter = new SearchAdapter();
        this.resultList.setAdapter(adapter);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The length counts spaces, so input made only of spaces still starts a search,
                // with the trimmed empty string.
                if (s.length() > 0) {
                    // Each change starts its own task. execute() runs tasks one after another on
                    // AsyncTask's serial executor, so the results are applied in typing order.
                    new SearchTask().execute(s.toString().trim());
                    return;
                }
                SearchCardActivity.this.notFoundView.setVisibility(View.VISIBLE);
                // This clears, in place, the list returned by the latest search, which the adapter
                // reads.
                SearchCardActivity.this.results.clear();
                SearchCardActivity.this.adapter.notifyDataSetChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; any returned result with login_success true closes this
        // screen.
        if (data != null && data.getBooleanExtra("login_success", false)) {
            finish();
        }
    }

    public void onClick(View view) {
        if (view == this.cancelView) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The keyboard stays hidden when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.cardRepository = new CardRepository(this);
        // Placeholders are white. resetViewBeforeLoading clears a recycled row's old logo before
        // the new one loads. Logos are cached on disk only.
        this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.color.white).showImageForEmptyUri(R.color.white).showImageOnFail(R.color.white).resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
        this.imageLoader = ImageLoader.getInstance();
        setupViews();
    }

    private class SearchAdapter extends BaseAdapter {
        public CardInfo getItem(int position) {
            return SearchCardActivity.this.results.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            return SearchCardActivity.this.results.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final SearchViewHolder holder;
            // A row is inflated only when none is recycled; its holder lives in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(SearchCardActivity.this).inflate(R.layout.item_search_merchant, null, false);
                holder = new SearchViewHolder();
                holder.cardImage = (CircleImageView) convertView.findViewById(R.id.search_imageview_merchant_image);
                holder.nameText = (TextView) convertView.findViewById(R.id.search_textview_merchant_name);
                holder.categoryText = (TextView) convertView.findViewById(R.id.search_textview_merchant_category);
                convertView.setTag(holder);
            } else {
                holder = (SearchViewHolder) convertView.getTag();
            }
            // Final so the click listener below opens the card of this row.
            final CardInfo info = getItem(position);
            SearchCardActivity.this.imageLoader.displayImage(info.logoUrl, holder.cardImage, SearchCardActivity.this.displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    holder.cardImage.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                }
            });
            holder.nameText.setText(getItem(position).name);
            holder.categoryText.setText(getItem(position).name);
            // The listener is replaced on every bind, so a recycled row opens the card it now
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openMembershipLogin(info, view);
                }
            });
            return convertView;
        }

        private void openMembershipLogin(CardInfo info, View view) {
            Intent intent = new Intent(view.getContext(), MemberShipLoginActivity.class);
            intent.putExtra("cardID", info.id);
            // The result comes back to onActivityResult, which may close this screen.
            startActivityForResult(intent, 91);
        }
    }

    private class SearchTask extends AsyncTask<String, Void, List<CardInfo>> {
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list and the not-found message while the query runs, and shows the
            // progress bar instead.
            SearchCardActivity.this.resultList.setVisibility(View.GONE);
            SearchCardActivity.this.notFoundView.setVisibility(View.GONE);
            SearchCardActivity.this.progressBar.setVisibility(View.VISIBLE);
        }

        protected List<CardInfo> doInBackground(String... params) {
            try {
                // Short pause before querying while the user is still typing
                Thread.sleep(300);
                return SearchCardActivity.this.cardRepository.searchCards(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including an interrupted sleep, yields an empty list, which
                // onPostExecute shows as not found.
                return new ArrayList<CardInfo>();
            }
        }

        protected void onPostExecute(List<CardInfo> result) {
            super.onPostExecute(result);
            // The list the adapter reads is replaced here, on the UI thread, where it is notified.
            SearchCardActivity.this.results = result;
            // When results exist, the list is shown, the progress bar and message are hidden, and
            // the adapter is told the data changed.
            if (result.size() > 0) {
                SearchCardActivity.this.resultList.setVisibility(View.VISIBLE);
                SearchCardActivity.this.progressBar.setVisibility(View.GONE);
                SearchCardActivity.this.notFoundView.setVisibility(View.GONE);
                SearchCardActivity.this.adapter.notifyDataSetChanged();
                return;
            }
            // No results: the list stays hidden and only the not-found message shows.
            SearchCardActivity.this.resultList.setVisibility(View.GONE);
            SearchCardActivity.this.progressBar.setVisibility(View.GONE);
            SearchCardActivity.this.notFoundView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the views of one result row; it is stored in the row's tag for reuse.
     */
    private class SearchViewHolder {
        CircleImageView cardImage;
        TextView nameText;
        TextView categoryText;
    }
}

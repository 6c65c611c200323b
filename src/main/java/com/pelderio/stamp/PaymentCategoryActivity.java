/*
 * Lets the user pick one payment entry from a grid and sends its id back to the calling screen.
 * onCreate sizes the cells from the screen width and turns the "pym_ids" extra from bracketed list
 * text into a comma list. onResume calls loadCategories, which loads the matching PaymentItems
 * into items, attaches a PaymentAdapter, and wires item clicks after a one-second timer. A click
 * returns result code 20001 with "selected_pym_id" and finishes.
 */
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
import android.widget.TextView;

import app.model.PaymentItem;
import app.sync2.PaymentStore;
import app.ui.SplashActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

public class PaymentCategoryActivity extends SplashActivity 
{
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	
	private GridView categoryGrid;
	private TextView titleTextView;
	
	/**
	 * Side length in pixels of each square cell; onCreate sets it before any adapter can use it.
	 */
	private int itemSize = 0;
	
	/**
	 * Comma-separated ids with no brackets or spaces, produced in onCreate and passed to
	 * PaymentStore.
	 */
	private String paymentIds = "";
	/**
	 * Replaced on every loadCategories; the adapter and the click handler both read it by
	 * position.
	 */
	private List<PaymentItem> items = new ArrayList<>();
	
	/**
	 * Caches a cell's views in the cell's tag so recycled cells skip findViewById.
	 */
	class CategoryViewHolder
	{
		CircleImageView imageView;
		TextView nameView;
		LinearLayout container;
	}
	
	private class PaymentAdapter extends BaseAdapter
	{
		@Override
		public PaymentItem getItem(int position) 
		{
			return items.get(position);
		}

		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			CategoryViewHolder holder;

			if (convertView == null) 
			{	
				convertView = LayoutInflater.from( PaymentCategoryActivity.this ).inflate( R.layout.item_category_business, null );
				holder = new CategoryViewHolder();
				holder.imageView = (CircleImageView) convertView.findViewById( R.id.category_business_imageview );
				holder.nameView = (TextView) convertView.findViewById( R.id.category_textview );
				holder.container = (LinearLayout) convertView.findViewById( R.id.category_linearlayout_container );
				holder.container.setLayoutParams( new LinearLayout.LayoutParams(itemSize, itemSize) );	
				convertView.setTag( holder );
			} 
			else 
			{
				holder = (CategoryViewHolder) convertView.getTag();
			}

			holder.nameView.setText( getItem(position).name );
			
			imageLoader.displayImage( getItem(position).imageUrl, holder.imageView, displayOptions, new ImageLoadingListener() {
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
				{
					holder.imageView.setImageBitmap( loadedImage );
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
			} );

			return convertView;
		}
	}
	
	private void loadCategories()
	{
		titleTextView.setText( getString(R.string.category_merchants) );
		titleTextView.setPaintFlags( titleTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
		
		// Looked up with the comma-separated id string built in onCreate.
		items = new PaymentStore( this ).getPaymentsByIds( paymentIds );
		
		PaymentAdapter adapter = new PaymentAdapter();
		categoryGrid.setAdapter( adapter );
		
		// The click listener is attached one second after the grid is set up, so taps during that
		// first second do nothing. The timer runs run() on a background thread and then ends.
		Timer timer = new Timer();
		timer.schedule( new TimerTask() 
		{
			// position indexes items directly, because getItemId returns the position.
			private void onItemClick(AdapterView parent, View view, int position, long id) 
			{	
				Intent intent = new Intent();
				intent.putExtra( "selected_pym_id", items.get(position).id );
				setResult( 20001, intent );
				finish();
			}
			
			@Override
			public void run() 
			{
				categoryGrid.setOnItemClickListener( (parent, view, position, id) -> onItemClick(parent, view, position, id) );
				// Cancelling ends the timer's background thread after this single run.
				timer.cancel();
			}

		}, 1000L );	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.activity_category );
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// A 1080-pixel-wide screen gives 1080 / 3 - 120 = 240-pixel cells.
		itemSize = ( metrics.widthPixels/3 ) - 120;
		
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(0).showImageForEmptyUri(0).showImageOnFail(0).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).handler( new Handler() ).build();

		imageLoader = ImageLoader.getInstance();
		
		categoryGrid = (GridView) findViewById( R.id.category_gridview );
		titleTextView = (TextView) findViewById( R.id.category_textview_title );
		
		Button closeButton = (Button) findViewById( R.id.category_button_close );
		closeButton.setVisibility( View.GONE );
		
		paymentIds = getIntent().getStringExtra("pym_ids");
		// The extra must be at least two characters long; for example "[3, 7]" becomes "3, 7" here
		// and "3,7" after the next line.
		paymentIds = paymentIds.substring( 1, paymentIds.length()-1 ); //remove outer brackets
		paymentIds = paymentIds.replace(" ", ""); //remove whitespaces
		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Runs on every resume, so items are reloaded and a new adapter and timer are created each
		// time.
		loadCategories();
		
	}
	
}

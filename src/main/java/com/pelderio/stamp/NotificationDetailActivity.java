/*
 * Shows one stored notification, marks it read, and offers a button to the related reward or
 * campaign screen. onCreate takes the notification id from the intent, marks it read and loads it
 * from UserNotificationStore. onResume calls bindNotification, which fills the views, chooses
 * between the business logo and a placeholder layout, and labels the action button by notification
 * type. onClick opens RedeemActivity for "REWARD" and MRActivity for every other type.
 */
package com.pelderio.stamp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Business;
import app.model.UserNotification;
import app.sync2.BusinessRepository;
import app.sync2.UserNotificationStore;
import app.ui.SplashActivity;

import java.text.DateFormat;
import java.util.Date;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

public class NotificationDetailActivity extends SplashActivity implements View.OnClickListener {
	private ImageLoader imageLoader;
	/**
	 * White placeholders cover loading, empty URLs and failures, and images are cached on disk
	 * only, not in memory.
	 */
	private DisplayImageOptions displayOptions;

	private ImageView businessImageView;
	private TextView businessNameTextView;
	private TextView messageTextView;
	private TextView dateTextView;
	private Button actionButton;

	private LinearLayout noBusinessLayout;
	private LinearLayout backButton;
	/**
	 * Loaded once in onCreate and read by both bindNotification and onClick.
	 */
	private UserNotification userNotification;

	/**
	 * A businessId of 0 shows the placeholder and hides the button; a nonzero id with no stored
	 * business also shows the placeholder but keeps the button visible.
	 */
	private void bindNotification() {

		if (userNotification.businessId != 0) {
			Business business = new BusinessRepository(this).getBusinessById(userNotification.businessId);
			if (business != null) {
				noBusinessLayout.setVisibility(View.GONE);
				businessImageView.setVisibility(View.VISIBLE);

				// The listener sets the bitmap itself on completion, and the other callbacks and
				// the progress lambda do nothing.
				imageLoader.displayImage(business.logoUrl, businessImageView, displayOptions,
						new ImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								businessImageView.setImageBitmap(loadedImage);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						}, (imageUri, view, current, total) -> onImageProgressUpdate(imageUri, view, current, total));
				businessNameTextView.setText(business.name);
			} else {
				noBusinessLayout.setVisibility(View.VISIBLE);
				businessImageView.setVisibility(View.GONE);
			}
		} else {
			noBusinessLayout.setVisibility(View.VISIBLE);
			businessImageView.setVisibility(View.GONE);
		}
		messageTextView.setText(userNotification.message);
		// notificationDate is in seconds; multiplying by the long 1000L avoids int overflow, since
		// 3,000,000 seconds would give 3,000,000,000 ms, beyond the int maximum of 2,147,483,647.
		Date date = new Date(userNotification.notificationDate * 1000L);
		// Medium date style in the device's default locale; no time of day is shown.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String dateString = dateFormat.format(date);
		dateTextView.setText(dateString);

		if (userNotification.businessId == 0) {
			actionButton.setVisibility(View.GONE);
		} else {
			actionButton.setVisibility(View.VISIBLE);
			// Any type other than "REWARD" gets the campaign label, including unknown types.
			if ("REWARD".equals(userNotification.type)) {
				actionButton.setText(R.string.noti_go_to_reward);
			} else if ("CAMPAIGN".equals(userNotification.type)) {
				actionButton.setText(R.string.noti_go_to_campaign);
			} else {
				actionButton.setText(R.string.noti_go_to_campaign);
			}
		}
	}

	private static void onImageProgressUpdate(String imageUri, View view, int current, int total) {

	}

	@Override
	public void onClick(View v) {
		
		if (v == backButton) {
			finish();
		}
		else if (v == actionButton) {
			// Reward notifications open RedeemActivity with isCampaign false plus the business,
			// campaign and reward ids.
			if ("REWARD".equals(userNotification.type)) {
				Intent intent = new Intent(NotificationDetailActivity.this, RedeemActivity.class);
				intent.putExtra("isCampaign", false);
				intent.putExtra("businessID", userNotification.businessId);
				intent.putExtra("campaignID", userNotification.campaignId);
				intent.putExtra("rewardID", userNotification.rewardId);
				startActivity(intent);

			} else if ("CAMPAIGN".equals(userNotification.type)) {
				Intent intent = new Intent(NotificationDetailActivity.this, MRActivity.class);
				intent.putExtra("isPush", true);
				intent.putExtra("businessID", userNotification.businessId);
				intent.putExtra("campaignID", userNotification.campaignId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(NotificationDetailActivity.this, MRActivity.class);
				intent.putExtra("isPush", true);
				intent.putExtra("businessID", userNotification.businessId);
				intent.putExtra("campaignID", userNotification.campaignId);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification_detail);

		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.white)
				.showImageForEmptyUri(R.color.white)
				.showImageOnFail(R.color.white)
				.resetViewBeforeLoading(false).cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();

		imageLoader = ImageLoader.getInstance();

		businessImageView = (ImageView) findViewById(R.id.notification_business_imageview);
		businessNameTextView = (TextView) findViewById(R.id.notification_business_name_textview);
		dateTextView = (TextView) findViewById(R.id.notification_date_textview);
		messageTextView = (TextView) findViewById(R.id.notification_message_textview);
		actionButton = (Button) findViewById(R.id.notification_action_button);
		noBusinessLayout = (LinearLayout) findViewById(R.id.notification_no_business_image_layout);
		
		backButton = (LinearLayout) findViewById(R.id.title_bar_back);
		
		TextView titleTextView = (TextView) findViewById(R.id.title_bar_normal_textview_title);
		titleTextView.setText(R.string.noti_detail);
		

		backButton.setOnClickListener(this);
		actionButton.setOnClickListener(this);

		// A missing extra gives id 0, which is still passed to both store calls.
		int userNotificationId = getIntent().getIntExtra("userNotificationID", 0);
		// Marked read before the record is loaded, using two separate store instances.
		new UserNotificationStore(this).markAsRead(userNotificationId);
		userNotification = new UserNotificationStore(this).getUserNotificationById(userNotificationId);
	}

	/**
	 * Binding in onResume rather than onCreate refreshes the views each time the screen returns to
	 * the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		bindNotification();
	}
}

/*
 * Shows a screen where the user can leave or continue without signing up, and the continue path
 * signs in with two chained network calls before opening MainActivity. authenticate posts to
 * "authentication", stores the server timestamp and both tokens, then passes customer fields from
 * the reply into login. login posts to "login", replaces local data with the returned customer
 * rows, records an account and marks the user authenticated. Each OkHttp callback reads the body
 * on its own thread, then moves to the UI thread before touching views or the shared
 * loadingDialog.
 */
package com.pelderio.stamp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.AccountStore;
import app.model.Customer;
import app.settings.ApiClient;
import app.settings.AppGlobals;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;
import app.settings.JsonUtils;
import app.settings.SettingsStore;
import app.stamp.db.StampSchemaHelper;
import app.sync.DataSyncManager;
import app.sync2.CustomerCardCache;
import app.ui.SplashActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotNowActivity extends SplashActivity implements View.OnClickListener {
	@SuppressWarnings("hiding")
	private static final String logTag = NotNowActivity.class.getSimpleName();

	private RelativeLayout signUpLayout;
	private RelativeLayout notNowLayout;
	private Button closeButton;
	private TextView signInTextView;
	private ImageView backgroundImageView;

	/**
	 * Receives the server timestamp, both tokens with their expiry values and the authenticated
	 * flag during the sign-in chain.
	 */
	private SettingsStore userPrefs;
	private CustomerCardCache customerCardCache;
	private ApiClient apiClient;
	private StampSchemaHelper schemaHelper;
	private DataSyncManager dataSyncManager;
	/**
	 * Shared by both requests: authenticate shows it and it stays up through login unless a step
	 * fails.
	 */
	private Dialog loadingDialog;

	/**
	 * First step of the chain; on response_code 0 it hands off to login without dismissing the
	 * dialog, so the user sees one continuous wait.
	 */
	private void authenticate(final String email, final String password, final String devicePin) {
		loadingDialog.show();

		Callback signInCallback = new Callback() {
			@Override
			public void onFailure(Request request, final IOException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loadingDialog.dismiss();
						ErrorHandler.handleNetworkError(NotNowActivity.this, e);
					}
				});

			}

			@Override
			public void onResponse(final Response response) throws IOException {
				// The body is read here, off the UI thread, because an OkHttp response body can be
				// consumed only once and reading it is blocking I/O; the string is captured for
				// the UI runnable.
				final String body = response.body().string();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (response.isSuccessful()) {
							try {
								JSONObject json = new JSONObject(body);
								// The timestamp is stored before response_code is checked, so
								// error replies with a timestamp still update it.
								userPrefs.setTimeDiff(json.getLong("timestamp"));
								int code = json.getInt("response_code");
								// A nonzero response_code closes the loading dialog and shows the
								// server's response_message.
								if (code == 0) {
									JSONObject dataObject = json.getJSONObject("data");
									JSONObject customerObject = dataObject.getJSONObject("customer");
									JSONObject tokenObject = dataObject.getJSONObject("token");
									JSONObject refreshTokenObject = dataObject.getJSONObject("refresh_token");
									userPrefs.setToken(tokenObject.getString("tok_id"));
									userPrefs.setTokenExpireDate(tokenObject.getLong("tok_expired_date"));
									userPrefs.setRefreshToken(refreshTokenObject.getString("tokr_id"));
									userPrefs.setRefreshTokenExpireDate(refreshTokenObject.getLong("tokr_expired_date"));
									// cus_data arrives as a JSON string inside the customer
									// object, so it has to be parsed a second time.
									JSONObject cusdataObject = new JSONObject(customerObject.getString("cus_data"));
									String usr = JsonUtils.optString(customerObject, "cus_username");
									String pwd = JsonUtils.optString(customerObject, "cus_password");
									String gender = JsonUtils.optString(cusdataObject, "gender");
									int age = JsonUtils.optInt(cusdataObject, "age");
									// The value passed to login as its device id is read from the
									// cus_type field.
									String deviceId = JsonUtils.optString(customerObject, "cus_type");
									login(usr, pwd, gender, age, deviceId);
								} else {
									loadingDialog.dismiss();
									DialogFactory.createErrorDialog(NotNowActivity.this, json.getString("response_message")).show();
								}

							} catch (Exception e) {
								loadingDialog.dismiss();
								DialogFactory.createErrorDialog(NotNowActivity.this,
										NotNowActivity.this.getString(R.string.error_occurred)).show();
							}

						} else {
							loadingDialog.dismiss();
							ErrorHandler.handleErrorResponse(NotNowActivity.this, response, body);
						}
					}
				});
			}

		};

		apiClient.postSignIn("authentication", email, password, devicePin, 0, signInCallback);
	}

	/**
	 * email and password are the cus_username and cus_password values from the authenticate reply,
	 * not user input.
	 */
	private void login(final String email, final String password, String gender, int age, String deviceID) {

		Callback loginCallback = new Callback() {
			@Override
			public void onFailure(Request request, final IOException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loadingDialog.dismiss();
						ErrorHandler.handleNetworkError(NotNowActivity.this, e);
					}
				});

			}

			@Override
			public void onResponse(final Response response) throws IOException {
				final String body = response.body().string();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Dismissed before any parsing; a nonzero response_code shows the server's
						// response_message.
						loadingDialog.dismiss();
						if (response.isSuccessful()) {
							try {
								JSONObject json = new JSONObject(body);
								userPrefs.setTimeDiff(json.getLong("timestamp"));
								int code = json.getInt("response_code");
								if (code == 0) {
									// Local data is cleared before the returned customers are
									// inserted, so the cache holds only this account's rows.
									schemaHelper.clearAllData();
									AppGlobals.isUpdateRequired = false;
									JSONObject dataObject = json.getJSONObject("data");
									JSONArray customerArray = dataObject.getJSONArray("customer");
									customerCardCache.insertCustomers(customerArray);

									// The customer is read back from the cache after insertion;
									// its username is stored as both account name and the third
									// addAccount argument.
									Customer customer = customerCardCache.getCustomer();
									AccountStore accountStore = new AccountStore(NotNowActivity.this);
									accountStore.addAccount(customer.username, password, customer.username);

									userPrefs.setAuthenticated(true);

									loadingDialog.dismiss();

									Intent intent = new Intent(NotNowActivity.this, MainActivity.class);
									// CLEAR_TASK with NEW_TASK empties the back stack, so Back
									// from MainActivity does not return to this screen.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								} else {
									DialogFactory.createErrorDialog(NotNowActivity.this, json.getString("response_message")).show();
								}
							} catch (Exception e) {
								loadingDialog.dismiss();
								DialogFactory.createErrorDialog(NotNowActivity.this,
										NotNowActivity.this.getString(R.string.error_occurred)).show();
							}
						} else {
							loadingDialog.dismiss();
							ErrorHandler.handleErrorResponse(NotNowActivity.this, response, body);
						}
					}
				});
			}
		};

		apiClient.postRegister("login", email, password, gender, age, "", deviceID, "", 0, loginCallback);
	}

	@Override
	public void onClick(View v) {
		// Sign-up and close both just finish this screen; only the not-now layout starts a network
		// call.
		if (v == signUpLayout) {
			finish();
		} else if (v == notNowLayout) {
			// Starts the chain with an empty email and password and the device pin "TEMP".
			authenticate("", "", "TEMP");
		} else if (v == closeButton) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_not_now);

		signUpLayout = (RelativeLayout) this.findViewById(R.id.not_now_relativelayout_sign_up);
		notNowLayout = (RelativeLayout) this.findViewById(R.id.not_now_relativelayout_not_now);
		closeButton = (Button) this.findViewById(R.id.not_now_button_close);
		backgroundImageView = (ImageView) this.findViewById(R.id.not_now_imageview_bg);

		signInTextView = (TextView) this.findViewById(R.id.not_now_textview_sign_in);
		// setPaintFlags replaces all paint flags with underline alone rather than adding it to the
		// existing ones.
		signInTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		signUpLayout.setOnClickListener(this);
		notNowLayout.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		userPrefs = new SettingsStore(this);
		customerCardCache = new CustomerCardCache(this);
		apiClient = new ApiClient(this);
		schemaHelper = new StampSchemaHelper(this);
		dataSyncManager = new DataSyncManager(this);
		loadingDialog = DialogFactory.createProgressDialog(this);

		ImageLoader.getInstance().loadImage("drawable://" + R.drawable.stamp_bg_not_now, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				backgroundImageView.setImageBitmap(loadedImage);
			}
		});
	}
}

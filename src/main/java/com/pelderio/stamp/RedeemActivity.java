/*
 * Loads the reward named by the business, campaign and reward extras. It picks the customer card
 * bound to the campaign's card, or else the default customer, and shows the reward's name, detail,
 * cost and image. Redeem opens a code dialog, and checkCode matches the code against the stored
 * stampers before posting the transaction. On response_code 0, checkCode refreshes the synced data
 * and then shows the success dialog that sets the result. The network callbacks run off the main
 * thread, so each UI step is posted with runOnUiThread.
 */
package com.pelderio.stamp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelderio.stamp.view.StampV3Button;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

import app.model.Customer;
import app.model.Reward;
import app.model.Stamper;
import app.settings.ApiClient;
import app.settings.DialogFactory;
import app.settings.ErrorHandler;
import app.settings.SettingsStore;
import app.sync.DataSyncManager;
import app.sync2.CampaignRepository;
import app.sync2.CustomerCardCache;
import app.sync2.StamperStore;
import app.sync2.TransactionStore;
import app.ui.SplashActivity;

/**
 * One reward of a campaign (extras businessID, campaignID, rewardID). The merchant approves the
 * redemption with a stamper code of REDEEM scope, which is sent as a redeem transaction; on
 * success the caller gets result code 12.
 * The customer can also show a REDEEM QR code instead.
 */
public class RedeemActivity extends SplashActivity implements View.OnClickListener {
	/**
	 * Each id is 0 when its extra is missing.
	 */
	private int businessId, campaignId, rewardId;
	/**
	 * Null when the repository finds no matching reward. The views then keep their layout
	 * defaults, and the redeem button does nothing.
	 */
	private Reward reward;
	private Customer customer;
	private SettingsStore settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem);

		Intent intent = getIntent();
		businessId = intent.getIntExtra("businessID", 0);
		campaignId = intent.getIntExtra("campaignID", 0);
		rewardId = intent.getIntExtra("rewardID", 0);
		settings = new SettingsStore(this);

		reward = new CampaignRepository(this).getRewardCampaign(businessId, campaignId, rewardId);
		CustomerCardCache customers = new CustomerCardCache(this);
		// The card lookup is tried only for a campaign with a positive card id.
		if (reward != null && reward.campaignReward.campaign.cardId > 0) {
			customer = customers.getCustomerCardByCardId(reward.campaignReward.campaign.cardId, true);
		}
		// Falls back to the default customer when there is no card or no customer holds it. The
		// customer can still be null here.
		if (customer == null) customer = customers.getCustomer();

		findViewById(R.id.redeem_button_close).setOnClickListener(this);
		findViewById(R.id.redeem_button_redeem).setOnClickListener(this);
		findViewById(R.id.redeem_button_qrcode).setOnClickListener(this);
		if (reward != null) bindReward();
	}

	private void bindReward() {
		((TextView) findViewById(R.id.redeem_textview_business)).setText(reward.business.name);
		((TextView) findViewById(R.id.redeem_textview_name)).setText(reward.campaignReward.reward.name);
		((TextView) findViewById(R.id.redeem_textview_detail)).setText(reward.campaignReward.reward.detail);
		TextView pointView = findViewById(R.id.redeem_textview_point);
		// A cost above 0 is shown with the campaign's decimal digits: 105 with 2 shows "1.05".
		int cost = reward.campaignReward.point, decimals = reward.campaignReward.campaign.pointDecimalDigits;
		// A cost of 0 or below is shown as a free reward.
		if (cost > 0) {
			String shown = cost + "";
			if (decimals > 0) {
				// Math.pow returns a double, so the divisor is cast to int; 2 digits give 100.
				int div = (int) Math.pow(10, decimals);
				String fraction = cost % div + "";
				while (fraction.length() < decimals) fraction = "0" + fraction;
				// A zero remainder drops the fraction, so 300 with 2 digits shows "3" rather than
				// "3.00".
				shown = cost % div > 0 ? cost / div + "." + fraction : cost / div + "";
			}
			pointView.setText(getString(R.string.redeem_points_cost, shown));
		} else {
			pointView.setText(R.string.reward_type_free);
		}
		ImageLoader.getInstance().displayImage(reward.campaignReward.reward.backgroundUrl, (ImageView) findViewById(R.id.redeem_imageview_reward));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.redeem_button_close) {
			finish();
		} else if (id == R.id.redeem_button_qrcode) {
			Intent intent = new Intent(this, QRCodeActivity.class);
			intent.putExtra("action", "REDEEM");
			// Falls back to 0 when no customer or reward was found, so QRCodeActivity always
			// receives every extra.
			intent.putExtra("customerID", customer != null ? customer.id : 0);
			intent.putExtra("businessID", businessId);
			intent.putExtra("campaignID", campaignId);
			intent.putExtra("cardID", reward != null ? reward.campaignReward.campaign.cardId : 0);
			intent.putExtra("rewardID", rewardId);
			startActivity(intent);
		} else if (id == R.id.redeem_button_redeem && reward != null && customer != null) {
			showCodeDialog();
		}
	}

	private void showCodeDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_redeem, null);
		final EditText editText = dialogView.findViewById(R.id.redeem_edittext);
		editText.setHint(getString(R.string.dialog_stamp_code));
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.dialog_please_enter_stamp_code))
				.setView(dialogView)
				.setPositiveButton(getString(R.string.approve), (dialog, which) -> checkCode(editText.getText().toString()))
				.setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	/** The stamper code that approves redemptions here, or "" when the code matches none. */
	String matchRedeemCode(String code) {
		// An empty code returns before any database query.
		if (code.length() == 0) return "";
		StamperStore stampers = new StamperStore(this);
		// Version 3 stampers are tried first. Their serials and the server time offset are passed
		// to findMatchingCode, and any non-empty value it returns is sent as the serial.
		List<Stamper> v3Stampers = stampers.getStampersByFilter(businessId, 3, null, "REDEEM");
		String[] codes = new String[v3Stampers.size()];
		for (int i = 0; i < v3Stampers.size(); i++) codes[i] = v3Stampers.get(i).serial;
		String match = StampV3Button.findMatchingCode(code, codes, settings.getTimeDiff());
		if (match != null && !"".equals(match)) return match;
		// Version 2 stampers match only when the typed code equals a serial exactly; the typed
		// code itself is returned.
		for (Stamper stamper : stampers.getStampersByFilter(businessId, 2, null, "REDEEM")) {
			if (code.equals(stamper.serial)) return code;
		}
		return "";
	}

	private void checkCode(String code) {
		String serial = matchRedeemCode(code);
		// An empty string is the no-match signal from matchRedeemCode, so no request is sent.
		if ("".equals(serial)) {
			DialogFactory.createErrorDialog(this, getString(R.string.manual_stamp_failed)).show();
			return;
		}
		// Each attempt gets a fresh random sequence serial and the server time kept in settings.
		new ApiClient(this).postTransaction("redeem", customer.id, campaignId, rewardId, serial,
				TransactionStore.randomSerial(), settings.getServerTime(), "MANUAL", 1, new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				runOnUiThread(() -> ErrorHandler.handleNetworkError(RedeemActivity.this, e));
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// The body is read before the status check because an OkHttp response body can be
				// consumed only once, and both branches need it.
				String body = response.body().string();
				if (!response.isSuccessful()) {
					runOnUiThread(() -> ErrorHandler.handleErrorResponse(RedeemActivity.this, response, body));
					return;
				}
				try {
					JSONObject json = new JSONObject(body);
					// Any response_code other than 0 shows the server's response_message, or the
					// generic failure text when that is missing.
					if (json.getInt("response_code") == 0) {
						// The sync runs on the callback thread, with the application context,
						// before the success dialog is posted.
						new DataSyncManager(getApplicationContext()).downloadDynamicData(false);
						runOnUiThread(() -> onRedeemed());
					} else {
						String message = json.optString("response_message", getString(R.string.manual_stamp_failed));
						runOnUiThread(() -> DialogFactory.createErrorDialog(RedeemActivity.this, message).show());
					}
				} catch (Exception e) {
					runOnUiThread(() -> DialogFactory.createErrorDialog(RedeemActivity.this, getString(R.string.manual_stamp_failed)).show());
				}
			}
		});
	}

	private void onRedeemed() {
		// The result is set only when the success dialog's button is tapped, so leaving any other
		// way returns no reward id.
		DialogFactory.createDialog(this, getString(R.string.redeem_success), (DialogInterface dialog, int which) -> {
			dialog.dismiss();
			Intent data = new Intent();
			data.putExtra("rewardID", rewardId);
			setResult(12, data);
			finish();
		}).show();
	}
}

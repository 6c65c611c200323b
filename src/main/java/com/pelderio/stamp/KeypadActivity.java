/*
 * onCreate reads the stamp context from intent extras and loads the campaign for its decimal
 * digits and card. The typed amount is kept as a digit string, and every key press updates it and
 * refreshes the points preview. OK builds a Transaction, stores it through TransactionStore,
 * starts an asynchronous upload of all stored transactions and finishes with the result without
 * waiting. A successful upload empties the local store and downloads dynamic data again.
 */
package com.pelderio.stamp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;

import app.model.Campaign;
import app.model.Transaction;
import app.settings.ApiClient;
import app.settings.SettingsStore;
import app.sync.DataSyncManager;
import app.sync2.CampaignRepository;
import app.sync2.TransactionStore;
import app.ui.SplashActivity;

/**
 * Amount entry after a stamp. The merchant keys in what the customer spent; the points it earns
 * (the campaign's point for every campaignMoney spent, in stored units) are kept as a local
 * transaction, which is uploaded at once. The caller gets result 10 with merchant_point.
 */
public class KeypadActivity extends SplashActivity implements View.OnClickListener {
	private static final String TAG = KeypadActivity.class.getSimpleName();
	/**
	 * Each button's index in this array equals its digit, and onClick relies on that order to know
	 * which digit was pressed.
	 */
	private static final int[] DIGIT_IDS = { R.id.keypad_button_0, R.id.keypad_button_1, R.id.keypad_button_2,
			R.id.keypad_button_3, R.id.keypad_button_4, R.id.keypad_button_5, R.id.keypad_button_6,
			R.id.keypad_button_7, R.id.keypad_button_8, R.id.keypad_button_9 };

	/**
	 * campaignMoney is the amount spent per point, and 0 or less means a fixed point per
	 * transaction. customerPoint is the customer's current balance in scaled units and is added in
	 * the preview.
	 */
	private int customerId, campaignId, businessId, customerPoint, campaignMoney, paymentId;
	private String hardwareSerial, stampMethod, moreData;
	private Campaign campaign;
	private SettingsStore settings;
	private TransactionStore transactionStore;

	private TextView amountView, pointView;
	/**
	 * Holds only digits, at most 9 of them, so it never contains a decimal point or sign.
	 */
	private String amount = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keypad);

		Intent intent = getIntent();
		customerId = intent.getIntExtra("customerID", 0);
		campaignId = intent.getIntExtra("campaignID", 0);
		businessId = intent.getIntExtra("businessID", 0);
		customerPoint = intent.getIntExtra("customerCampaignPoint", 0);
		campaignMoney = intent.getIntExtra("campaignMoney", 0);
		hardwareSerial = intent.getStringExtra("hardwareSerial");
		// A missing paymentId extra defaults to 1, while the other int extras default to 0.
		paymentId = intent.getIntExtra("paymentId", 1);
		stampMethod = intent.getStringExtra("stampMethod");
		moreData = intent.getStringExtra("moreData");

		settings = new SettingsStore(this);
		transactionStore = new TransactionStore(this);
		// The campaign may be null. Point scaling then uses 0 decimal digits and the transaction
		// gets card id 0.
		campaign = new CampaignRepository(this).getCampaign(campaignId);

		amountView = findViewById(R.id.keypad_textview_amount);
		pointView = findViewById(R.id.keypad_textview_point);
		for (int id : DIGIT_IDS) findViewById(id).setOnClickListener(this);
		findViewById(R.id.keypad_button_clear).setOnClickListener(this);
		findViewById(R.id.keypad_button_ok).setOnClickListener(this);
		findViewById(R.id.keypad_button_close).setOnClickListener(this);
		showAmount();
	}

	/** Points earned for the amount, in stored units: one point for every campaignMoney spent, or one point without a money rule. */
	int pointsFor(double money) {
		// unit is 10 to the campaign's decimal digits. Example: 2 digits give unit 100, so with
		// campaignMoney 50 an amount of 175 gives 175*100/50 = 350, shown as 3.50.
		int unit = 1;
		for (int i = 0; campaign != null && i < campaign.pointDecimalDigits; i++) unit *= 10;
		// Without a money rule every transaction earns one whole point, for example 100 stored
		// units with 2 digits, whatever the amount.
		if (campaignMoney <= 0) return unit;
		// The cast truncates, so with 0 digits and campaignMoney 30 an amount of 100 gives 3
		// points, not 3.33.
		return (int) (money * unit / campaignMoney);
	}

	private String formatPoints(int points) {
		// Splits a scaled value into whole and fractional parts. Example: 2 digits and 305 give
		// divisor 100, whole part 3 and fraction "5", which is padded to "05" for "3.05".
		int digits = campaign != null ? campaign.pointDecimalDigits : 0;
		if (digits <= 0) return String.valueOf(points);
		int divisor = 1;
		for (int i = 0; i < digits; i++) divisor *= 10;
		// The fraction is left-padded with zeros so that 5 hundredths reads .05 rather than .5.
		String decimals = String.valueOf(points % divisor);
		while (decimals.length() < digits) decimals = "0" + decimals;
		return points / divisor + "." + decimals;
	}

	private double amountValue() {
		// An empty string counts as 0; otherwise only digits are present, so parsing cannot fail.
		return amount.length() == 0 ? 0 : Double.parseDouble(amount);
	}

	private void showAmount() {
		amountView.setText(amount.length() == 0 ? "0" : amount);
		// Shows the points for the typed amount and the balance after adding them. Both values are
		// formatted with the same decimal digits, so customerPoint must be in the same scaled
		// units.
		pointView.setText(getString(R.string.keypad_point_preview, formatPoints(pointsFor(amountValue())), formatPoints(customerPoint + pointsFor(amountValue()))));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The loop index i is the digit that was pressed.
		for (int i = 0; i < DIGIT_IDS.length; i++) {
			if (id == DIGIT_IDS[i]) {
				// Example: "" then 7 gives "7"; "0" then 5 gives "5", so no leading zero remains;
				// once 9 digits are typed, further digits are ignored. Pressing 0 on an empty
				// amount gives "0".
				if (amount.length() < 9 && !(amount.equals("0"))) amount += i;
				else if (amount.equals("0")) amount = String.valueOf(i);
				showAmount();
				return;
			}
		}
		if (id == R.id.keypad_button_clear) {
			amount = "";
			showAmount();
		} else if (id == R.id.keypad_button_ok) {
			// A zero amount is refused only when a money rule exists; without one, OK records the
			// fixed point even for 0.
			if (amountValue() <= 0 && campaignMoney > 0) return;
			saveTransaction();
		} else if (id == R.id.keypad_button_close) {
			finish();
		}
	}

	private void saveTransaction() {
		Transaction transaction = new Transaction();
		transaction.customerId = customerId;
		transaction.cardId = campaign != null ? campaign.cardId : 0;
		transaction.businessId = businessId;
		transaction.campaignId = campaignId;
		transaction.money = amountValue();
		transaction.point = pointsFor(transaction.money);
		// A null serial becomes "0", and a serial that is not a number or does not fit a long
		// falls back to hardwareKey 0.
		transaction.stampSerial = hardwareSerial == null ? "0" : hardwareSerial;
		try {
			transaction.hardwareKey = Long.parseLong(transaction.stampSerial);
		} catch (NumberFormatException e) {
			transaction.hardwareKey = 0;
		}
		// The timestamp comes from the server time kept in settings, not from the device clock.
		transaction.createdDate = settings.getServerTime();
		transaction.seqNo = TransactionStore.randomSerial();
		transaction.paymentId = paymentId;
		transaction.method = stampMethod;
		transaction.moreData = moreData;
		transaction.data = "";
		// The row is stored before the upload starts, so this upload includes it. If the upload
		// fails, the row stays and is sent with the next one.
		transactionStore.insertTransaction(transaction);
		upload();

		Intent data = new Intent();
		data.putExtra("merchant_point", transaction.point);
		// Result code 10 carries the earned points in scaled units, and the activity finishes
		// before the upload answers.
		setResult(10, data);
		finish();
	}

	/** Sends every stored transaction; once the server has them, local rows go and the dynamic data is fetched again. */
	private void upload() {
		// The application context is used because the callback can run after this activity has
		// finished.
		final DataSyncManager sync = new DataSyncManager(getApplicationContext());
		// The callback only touches the transaction store and the sync manager, never this
		// activity's views, so it still works after finish().
		new ApiClient(this).postTypeAndData("upload_dynamic", "upload", transactionStore.listToJson(transactionStore.getAllTransactions()), new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.e(TAG, "upload transaction failed", e);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					// Success requires an HTTP 2xx status and response_code 0. Any other answer,
					// an unparsable body or a missing key leaves the stored rows for the next
					// upload; exceptions are only logged.
					if (response.isSuccessful() && new JSONObject(response.body().string()).getInt("response_code") == 0) {
						transactionStore.deleteAll();
						sync.downloadDynamicData(false);
					}
				} catch (Exception e) {
					Log.e(TAG, "upload transaction response", e);
				}
			}
		});
	}
}

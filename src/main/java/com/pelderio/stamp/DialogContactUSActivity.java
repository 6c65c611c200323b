/*
 * Contact-us screen built from the dialog_contact_us layout. Tapping the close button finishes it,
 * and that is the only click it handles. onCreate also builds a SettingsStore and an ApiClient for
 * the screen.
 */
package com.pelderio.stamp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.settings.ApiClient;
import app.settings.SettingsStore;
import app.ui.SplashActivity;

public class DialogContactUSActivity extends SplashActivity implements View.OnClickListener {

	private final static String TAG = DialogContactUSActivity.class.getSimpleName();

	private Button closeButton;

	private SettingsStore settingsStore;
	private ApiClient apiClient;

	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_contact_us);
		
		closeButton = (Button) findViewById(R.id.option_close);
		closeButton.setOnClickListener(this);
		
		settingsStore = new SettingsStore(this); 
		apiClient = new ApiClient(this);
	}

}

/*
 * Shows the merchant tutorial screen. A tap on its container stores the merchant-tutorial-done
 * flag in SettingsStore and closes the screen.
 */
package com.pelderio.stamp;

import android.os.Bundle;
import android.view.View;

import app.settings.SettingsStore;

import app.ui.SplashActivity;

public class TutorialMerchantActivity extends SplashActivity {

    private SettingsStore settingsStore;

    /**
     * Saves the flag before finishing, so it is set even if the screen is never shown again.
     */
    private void onTutorialClick(View v) {
        settingsStore.setMerchantTutorialDone(true);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tutorial_merchant);

        settingsStore = new SettingsStore(this);

        findViewById(R.id.tutorial_merchant_container).setOnClickListener(this::onTutorialClick);
    }
}

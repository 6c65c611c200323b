/*
 * Sets up a toolbar titled Settings whose navigation icon closes the screen, and places
 * app.ui.SettingsFragment in the container below it.
 */
package com.pelderio.stamp;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.ui.SettingsFragment;
import app.ui.SplashActivity;

/**
 * Hosts app.ui.SettingsFragment, the androidx settings screen opened from the cards tab.
 */
public class NewSettingActivity extends SplashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_setting);

        Toolbar toolbar = findViewById(R.id.new_setting_toolbar);
        toolbar.setTitle(R.string.settings);
        toolbar.setNavigationOnClickListener(v -> finish());

        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the existing one, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.new_setting_container, new SettingsFragment())
                    .commit();
        }
    }
}

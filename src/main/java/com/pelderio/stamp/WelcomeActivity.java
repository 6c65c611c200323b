/*
 * Launch screen: after a short pause it fills in default country and language settings, then
 * chooses the next screen. An old database sends the user to migration. With no stored customers
 * it goes to MainActivity when logged in and authenticated, and to LoginActivity otherwise. With
 * stored customers it wipes local data and restarts itself in a new task. Routing runs straight
 * from onCreate.
 */
package com.pelderio.stamp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;

import app.settings.DialogFactory;
import app.settings.SettingsStore;
import app.settings.Validators;

import app.sync2.CustomerCardCache;
import app.sync2.LocalDataCache;

import app.stamp.db.StampSchemaHelper;

import app.ui.SplashActivity;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.nostra13.universalimageloader.core.ImageLoader;

public class WelcomeActivity extends SplashActivity
{

    private CustomerCardCache customerStore;

    private LocalDataCache localDataCache;

    private SettingsStore preferences;

    private ImageView backgroundImage;

    /**
     * Waits 500 ms, then applies defaults and starts exactly one next screen; each route finishes
     * this activity.
     */
    private void routeToNextScreen()
    {
        try
        {
            Thread.sleep(500);

            if (preferences.getCountry() == null)
            {
                // "TH" is used only when no country has been stored.
                preferences.setCountry("TH");
            }

            if (Validators.isNullOrEmpty(preferences.getLanguage()))
            {
                // An empty language setting takes the device locale's string form, e.g. "en_US".
                preferences.setLanguage(Locale.getDefault().toString());
            }

            // A database under MigrationActivity's old name takes priority over every other route.
            if (localDataCache.hasDatabase(WelcomeActivity.this, MigrationActivity.OLD_DATABASE))
            {
                startActivity(new Intent(this, MigrationActivity.class));
                finish();
            }
            else
            {
                if (customerStore.countCustomers() == 0)
                {
                    if (preferences.isLoggedIn() && preferences.isAuthenticated())
                    {
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    }
                    else
                    {
                        Intent loginIntent = new Intent(this, LoginActivity.class);
                        // The login screen is told the user arrived without signing in.
                        loginIntent.putExtra("is_not_now", true);
                        startActivity(loginIntent);
                        finish();
                    }
                }
                else
                {
                    // With customers stored, the data is wiped and this screen restarts with the
                    // task cleared, so routing runs again.
                    StampSchemaHelper schemaHelper = new StampSchemaHelper(this);
                    schemaHelper.wipeAllData();

                    Intent restartIntent = new Intent(this, WelcomeActivity.class);
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    restartIntent.putExtra("is_not_now", true);
                    startActivity(restartIntent);
                    finish();
                }

            }
        }
        catch (Exception e)
        {
            // No next screen was started, so the user is told instead of being left here.
            DialogFactory.createDialog(this, getString(R.string.error_occurred), (dialog, which) -> finish()).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        customerStore = new CustomerCardCache(this);
        localDataCache = new LocalDataCache(this);
        preferences = new SettingsStore(this);

        backgroundImage = (ImageView) findViewById(R.id.welcome_imageview_bg);

        // The background loads asynchronously while routing below goes ahead.
        ImageLoader.getInstance().loadImage("drawable://" + R.drawable.stamp_bg_welcome, new SimpleImageLoadingListener()
        {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                backgroundImage.setImageBitmap(loadedImage);
            }

        });
        routeToNextScreen();

    }
}

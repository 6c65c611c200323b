/*
 * Shows the card tutorial screen. It displays the Thai or English text based on the stored
 * language, and any tap on the container marks the card tutorial as done in SettingsStore and
 * closes the screen.
 */
package com.pelderio.stamp;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.settings.SettingsStore;

import app.ui.SplashActivity;

public class TutorialCardActivity extends SplashActivity {

    /**
     * Created in onCreate before the click listener is attached, so the tap handler can always use
     * it.
     */
    private SettingsStore settingsStore;

    /**
     * Saves the done flag before finish, so later screens can read it through SettingsStore.
     */
    private void onTutorialClick(View v) {
        settingsStore.setCardTutorialDone(true);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tutorial_card);

        settingsStore = new SettingsStore(this);

        // The tap target is the view with this container id in the card layout, and a single tap
        // closes the tutorial.
        findViewById(R.id.tutorial_merchant_container).setOnClickListener(this::onTutorialClick);

        TextView tutorialEnglish= (TextView)findViewById(R.id.tutorial_card_en);
        TextView tutorialThai= (TextView)findViewById(R.id.tutorial_card_th);

        // Only the exact th_TH setting, compared case-insensitively, shows the Thai text. Every
        // other language shows the English one.
        if(settingsStore.getLanguage().equalsIgnoreCase("th_TH")) {
            tutorialThai.setVisibility(View.VISIBLE);
            tutorialEnglish.setVisibility(View.GONE);
        } else {
            tutorialThai.setVisibility(View.GONE);
            tutorialEnglish.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

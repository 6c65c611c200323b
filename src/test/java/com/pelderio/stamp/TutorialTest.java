/*
 * Robolectric tests for the three tutorial screens. One tap on the shared container marks that
 * tutorial done in SettingsStore and finishes the screen. The card tutorial shows its Thai text
 * under a Thai default locale and its English text otherwise.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

import app.settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Built on the test application, the same store the screens write to, so the predicates read
     * what a tap saved.
     */
    final SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());

    /**
     * The first assertion checks that the flag is unset before the tap, so a screen that set it on
     * start would not pass.
     */
    void tapSetsDone(Class<? extends Activity> screen, Predicate<SettingsStore> done) {
        assertFalse(done.test(store));
        Activity a = Robolectric.buildActivity(screen).setup().get();
        a.findViewById(R.id.tutorial_merchant_container).performClick();
        // The screen's class name is the failure message, telling which of the three tutorials did
        // not save.
        assertTrue(screen.getSimpleName(), done.test(store));
        assertTrue(a.isFinishing());
    }

    @Test
    public void oneTapMarksEachTutorialDone() {
        tapSetsDone(TutorialCardActivity.class, SettingsStore::isCardTutorialDone);
        tapSetsDone(TutorialMerchantActivity.class, SettingsStore::isMerchantTutorialDone);
        tapSetsDone(TutorialRewardActivity.class, SettingsStore::isRewardTutorialDone);
    }

    @Test
    public void cardTutorialShowsTheTextOfTheLanguage() {
        java.util.Locale locale = java.util.Locale.getDefault();
        try {
            // The locale is set before the activity is built, because the layout picks its text
            // while it is being created.
            java.util.Locale.setDefault(new java.util.Locale("th", "TH"));
            Activity a = Robolectric.buildActivity(TutorialCardActivity.class).setup().get();
            assertEquals(View.VISIBLE, a.findViewById(R.id.tutorial_card_th).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.tutorial_card_en).getVisibility());
            java.util.Locale.setDefault(java.util.Locale.US);
            a = Robolectric.buildActivity(TutorialCardActivity.class).setup().get();
            assertEquals(View.GONE, a.findViewById(R.id.tutorial_card_th).getVisibility());
            TextView english = a.findViewById(R.id.tutorial_card_en);
            assertEquals(View.VISIBLE, english.getVisibility());
            assertEquals(a.getString(R.string.tutorial_card_en), english.getText().toString());
        } finally {
            // Restoring the previous default keeps the locale change from reaching later tests in
            // the same JVM.
            java.util.Locale.setDefault(locale);
        }
    }
}

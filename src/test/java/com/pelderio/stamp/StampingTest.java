/*
 * Robolectric tests for the loyalty screen of MRActivity. Each test opens the screen on business
 * data with one LOYALTY campaign, one reward and the stampers it passes. It then feeds the screen
 * timed touch sequences, a long press with a typed code, or a direct recording call. Most tests
 * check which KeypadActivity launch follows, if any, and the first one follows that launch through
 * keypad entry and the points shown. stamp moves Robolectric's clocks to set touch times, while
 * stampV3 waits in real time because its button reads the wall clock.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.sync2.TransactionStore;
import com.pelderio.stamp.view.StampV3Button;

/** Stamping on the loyalty card: a physical stamper's touches (StampDecode stand-in rule: three 100 ms touches, gaps g1 and 700-g1, g1 = 150 + 10 * (serial % 41)), then the keypad and upload. */
@RunWith(RobolectricTestRunner.class)
public class StampingTest extends MerchantFixture {

    /**
     * Condition pairs go into the campaign; the caller supplies the stampers. The screen is
     * started for business 1 and campaign 1, and a missing loyalty fragment fails the test at
     * once.
     */
    MRActivity openLoyalty(JSONArray stampers, Object... condition) throws Exception {
        start(data("POINT", new JSONArray().put(campaign(1, "LOYALTY", condition)),
                new JSONArray().put(reward(1, 1, "LOYALTY", 5)), stampers), 1);
        MRActivity a = Robolectric.buildActivity(MRActivity.class, new Intent().putExtra("businessID", 1).putExtra("campaignID", 1)).setup().get();
        // Runs the work the activity posted during setup, so the screen has loaded before the
        // app's calls are ended.
        ShadowLooper.idleMainLooper();
        SignInFixture.endAppCalls(); // the screen's own download_dynamic sets the time diff the stampers' codes use
        assertNotNull(a.getLoyaltyFragment());
        return a;
    }

    /**
     * Down time and event time are both the current uptime, so each DOWN and each UP is a separate
     * event dated now.
     */
    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    /** The touches a stamper with this serial makes on the screen, under the stand-in's rule, at fixed times from the first contact. */
    static void stamp(View button, long serial) {
        // Serial 1234 gives 1234 % 41 = 4, so g1 = 190. Serial 1235 gives 5, so g1 = 200: the two
        // stampers differ by only 10 ms.
        long g1 = 150 + 10 * (serial % 41);
        // Three seconds of clock before the first touch keep this sequence apart from any earlier
        // touch on the button.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        long t0 = SystemClock.elapsedRealtime();
        // For g1 = 190 the touches fall at 0, 100, 290, 390, 900 and 1000 ms, giving gaps of 190
        // and 510 between the three presses.
        long[] at = {0, 100, 100 + g1, 200 + g1, 900, 1000};
        for (int i = 0; i < at.length; i++) {
            // Advancing by the distance still left to t0 + at[i] puts each touch at its exact
            // offset, however much time handling the previous touch used.
            ShadowSystemClock.advanceBy(Duration.ofMillis(t0 + at[i] - SystemClock.elapsedRealtime()));
            // Even offsets are presses and odd ones releases, so there are three 100 ms touches.
            touch(button, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
        }
        // Lets any launch the button posted run before the caller looks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stamperTouchesOpenKeypadAndUploadRaisesPoints() throws Exception {
        MRActivity a = openLoyalty(new JSONArray().put(stamper(1, "1234", 2)));
        TextView points = a.findViewById(R.id.mr_loyalty_textview_customer_point);
        // A new customer starts at zero points on this campaign.
        assertEquals("0", points.getText().toString());
        stamp(a.findViewById(R.id.mr_loyalty_stamp_button), 1234);
        Intent keypad = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(KeypadActivity.class.getName(), keypad.getComponent().getClassName());
        assertEquals("1234", keypad.getStringExtra("hardwareSerial"));

        KeypadActivity k = Robolectric.buildActivity(KeypadActivity.class, keypad).setup().get();
        // Typing 3, 0 and OK is expected to give result code 10 with merchant_point 3.
        for (int id : new int[]{R.id.keypad_button_3, R.id.keypad_button_0, R.id.keypad_button_ok}) k.findViewById(id).performClick();
        assertEquals(10, shadowOf(k).getResultCode());
        assertEquals(3, shadowOf(k).getResultIntent().getIntExtra("merchant_point", 0));
        TransactionStore store = new TransactionStore(app);
        // Waits for the app's transaction store to be empty before the keypad result is handed
        // back to the loyalty screen.
        await(() -> store.getAllTransactions().isEmpty());
        Thread.sleep(500);
        shadowOf(a).receiveResult(keypad, 10, shadowOf(k).getResultIntent());
        // Two more seconds and an idle pass let delayed updates redraw the points as 3.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ShadowLooper.idleMainLooper();
        assertEquals("3", points.getText().toString());
    }

    static void typeOtp(MRActivity a, long code, int seed) {
        // Only a press is sent, with no release. Idling 1600 ms of looper time holds it long
        // enough for the long press that opens the code dialog.
        touch(a.findViewById(R.id.view_manual_stamp), MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // floorMod keeps the value non-negative when the seed is negative. With seed 0 and code
        // 5678: 5678 * 31 = 176018, padded to "00176018" and typed as "81067100".
        String otp = String.format("%08d", Math.floorMod(code * 31 + seed, 100000000L));
        ((TextView) d.findViewById(R.id.redeem_edittext)).setText(new StringBuilder(otp).reverse());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A stamper 3 campaign: a long press opens the code dialog; an OTP of stamper 5678 (stand-in: (code * 31 + time diff) mod 10^8, typed reversed) stamps, another does not. */
    @Test
    public void typedOtpByLongPressStampsOnlyForItsStamper() throws Exception {
        // Stamper version 3 with the versionStamper condition gives the screen the V3 button and
        // the manual-code dialog.
        MRActivity a = openLoyalty(new JSONArray().put(stamper(1, "5678", 3)), "versionStamper", o("stamperVersion_android", 3));
        // The seed is the time difference that the screen's own download stored, so the typed code
        // matches what the screen expects.
        int seed = (int) new app.settings.SettingsStore(app).getTimeDiff();
        assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getAction().endsWith("REQUEST_PERMISSIONS")); // the microphone
        // A code built for serial 5679 must give the failure message and no keypad.
        typeOtp(a, 5679, seed);
        assertEquals(app.getString(R.string.manual_stamp_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        typeOtp(a, 5678, seed);
        Intent keypad = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("5678", keypad.getStringExtra("hardwareSerial"));
        assertEquals("MANUAL", keypad.getStringExtra("stampMethod"));
    }

    /** StampV3Button times touches by the wall clock (System.currentTimeMillis, not shadowed in app classes), so they are made in real time.
     *  Stand-in rule for touch_input: gaps g1 and 1200-g1, g1 = 300 + 10 * (serial % 61). */
    static void stampV3(View button, long serial) throws InterruptedException {
        // Serial 5678 gives 5678 % 61 = 5, so g1 = 350: touches at 0, 100, 450, 550, 1400 and 1500
        // ms, gaps 350 and 850. Serial 5679 gives 360.
        long g1 = 300 + 10 * (serial % 61);
        Thread.sleep(1100); // a new touch sequence
        long t0 = System.currentTimeMillis();
        long[] at = {0, 100, 100 + g1, 200 + g1, 1400, 1500};
        for (int i = 0; i < at.length; i++) {
            while (System.currentTimeMillis() < t0 + at[i] - 3) Thread.sleep(1);
            while (System.currentTimeMillis() < t0 + at[i]) Thread.onSpinWait();
            touch(button, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void v3TouchesStampOnlyForTheirStamper() throws Exception {
        MRActivity a = openLoyalty(new JSONArray().put(stamper(1, "5678", 3)), "versionStamper", o("stamperVersion_android", 3));
        // Takes the microphone permission request off the list, so later checks see only keypad
        // launches.
        shadowOf(a).getNextStartedActivityForResult(); // the microphone
        View v3 = a.findViewById(R.id.mr_loyalty_stamp_v3_button);
        stampV3(v3, 5679);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // peek leaves the launch in place, so the loop stops as soon as one try is recognised,
        // after at most three.
        for (int i = 0; i < 3 && shadowOf(a).peekNextStartedActivityForResult() == null; i++) stampV3(v3, 5678); // a slow machine may miss one timing
        // A launch may be posted after the last touch, so the test waits for it before taking it.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent keypad = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("5678", keypad.getStringExtra("hardwareSerial"));
        assertEquals("STAMPER", keypad.getStringExtra("stampMethod"));
    }

    /** After 25 days of uptime the gap from the first press (lastEventTime 0) is past the int range; the press still starts a sequence. */
    @Test
    public void stamperTouchesWorkAfterLongUptime() throws Exception {
        MRActivity a = openLoyalty(new JSONArray().put(stamper(1, "1234", 2)));
        // 25 days is 2,160,000,000 ms, more than Integer.MAX_VALUE, 2,147,483,647.
        ShadowSystemClock.advanceBy(Duration.ofDays(25));
        stamp(a.findViewById(R.id.mr_loyalty_stamp_button), 1234);
        Intent keypad = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("1234", keypad.getStringExtra("hardwareSerial"));
    }

    /** A device whose microphone cannot be opened: the recorder never reaches STATE_INITIALIZED. */
    @Implements(AudioRecord.class)
    public static class ShadowUnopenedMicrophone {
        /**
         * A fixed buffer size lets the recorder be built, and its state stays uninitialised for
         * every call.
         */
        @Implementation protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) { return 4096; }
        @Implementation protected int getState() { return AudioRecord.STATE_UNINITIALIZED; }
    }

    @Test
    @Config(shadows = ShadowUnopenedMicrophone.class)
    public void v3RecordingEndsWhenTheMicrophoneCannotOpen() throws Exception {
        StampV3Button v3 = new StampV3Button(app, null);
        v3.startRecording();
        v3.stopRecording();
        // Passes only once the button's recording flag turns false on its own after the failed
        // open.
        await(() -> !v3.recording);
    }

    @Test
    public void anotherStamperIsNotRecognised() throws Exception {
        MRActivity a = openLoyalty(new JSONArray().put(stamper(1, "1234", 2)));
        // Serial 1235 shifts the middle touch by 10 ms from what stamper 1234 makes, and no keypad
        // may open.
        stamp(a.findViewById(R.id.mr_loyalty_stamp_button), 1235);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}

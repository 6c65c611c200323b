/*
 * Robolectric tests of FeedbackActivity against Backend10. Each test signs a customer in, builds
 * the activity, fills the email, subject and message fields and taps done, then waits for the
 * AlertDialog that reports the outcome. They check what the backend received, that blank input
 * never reaches it, and which message appears for a refusal, a bad token or a stopped server.
 * Whenever an outcome shows, the ProgressDialog must already be gone.
 */
package com.pelderio.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    FeedbackActivity activity;

    /**
     * Stops Backend10 after every test, including one that already stopped it, so no server
     * outlives its test.
     */
    @After public void tearDown() throws Exception { Backend10.stop(); }

    /**
     * Signing in comes first so the activity finds a stored customer when created; as the tests
     * show, type STAMP fills the email field and TEMP leaves it blank.
     */
    JSONObject open(String type) throws Exception {
        JSONObject customer = Backend10.signIn(Backend10.data(), type);
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        return customer;
    }

    void send(String email, String subject, String message) {
        ((EditText) activity.findViewById(R.id.feedback_edittext_email)).setText(email);
        ((EditText) activity.findViewById(R.id.feedback_edittext_subject)).setText(subject);
        ((EditText) activity.findViewById(R.id.feedback_edittext_message)).setText(message);
        activity.findViewById(R.id.feedback_relativelayout_done).performClick();
        // The click's work runs through the main looper, so idling here lets validation run and
        // any dialog appear before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert is showing, so await conditions built on it stay false until one
        // appears.
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    static boolean progressShowing() {
        // Every dialog shown during the test is scanned, because the progress dialog is not an
        // AlertDialog and so is never the latest alert.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    @Test
    public void feedbackIsSentAndThanked() throws Exception {
        JSONObject customer = open("STAMP");
        assertEquals("a@b.co", ((EditText) activity.findViewById(R.id.feedback_edittext_email)).getText().toString());
        send(" a@b.co ", "Hours", "Open later please");
        String thanks = activity.getString(R.string.feed_back_thank_you_for_your_feedback);
        // The reply comes back on another thread, so the test polls until the thanks dialog shows
        // instead of idling once.
        Backend10.await(() -> thanks.equals(dialogText()));
        JSONObject sent = Backend10.backend.feedback().get(0);
        assertEquals(String.valueOf(customer.getInt("cus_id")), sent.getString("id"));
        assertEquals("a@b.co", sent.getString("email"));
        assertEquals("Hours", sent.getString("title"));
        assertEquals("Open later please", sent.getString("text"));
        assertFalse(progressShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyFieldsAreRefusedAndGuestEmailStartsBlank() throws Exception {
        open("TEMP");
        assertEquals("", ((EditText) activity.findViewById(R.id.feedback_edittext_email)).getText().toString());
        String wrong = activity.getString(R.string.wrong_input);
        send("", "Hours", "Text");
        assertEquals(wrong, dialogText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A subject of only spaces is refused just like an empty field.
        send("g@b.co", "   ", "Text");
        assertEquals(wrong, dialogText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        send("g@b.co", "Hours", "");
        assertEquals(wrong, dialogText());
        assertFalse(progressShowing());
        assertTrue(Backend10.backend.feedback().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedOrUnreachableServerShowsError() throws Exception {
        open("STAMP");
        Backend10.backend.refuse("/v3/feedback", 200, "Feedback is closed.");
        send("a@b.co", "Hours", "Text");
        Backend10.await(() -> "Feedback is closed.".equals(dialogText()));
        assertFalse(progressShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend10.backend.refuse("/v3/feedback", 0, null);

        // With the stored token set to "expired", some dialog must appear, and the test requires
        // only that it is not the thanks text.
        new SettingsStore(activity).setToken("expired");
        send("a@b.co", "Hours", "Text");
        Backend10.await(() -> dialogText() != null);
        assertNotEquals(activity.getString(R.string.feed_back_thank_you_for_your_feedback), dialogText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // With the server stopped the call cannot connect, so the network error must show and the
        // activity stay open.
        Backend10.stop();
        send("a@b.co", "Hours", "Text");
        String offline = activity.getString(R.string.network_error_message);
        Backend10.await(() -> offline.equals(dialogText()));
        assertFalse(progressShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void contactUsCloses() {
        DialogContactUSActivity contact = Robolectric.buildActivity(DialogContactUSActivity.class).setup().get();
        contact.findViewById(R.id.option_close).performClick();
        assertTrue(contact.isFinishing());
    }
}

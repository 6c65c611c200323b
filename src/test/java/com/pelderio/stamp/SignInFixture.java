package com.pelderio.stamp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.settings.ApiClient;
import app.settings.AppGlobals;
import app.settings.SettingsStore;
import app.sync.DataSyncManager;
import app.sync2.CampaignRepository;
import app.sync2.CustomerCardCache;
import app.sync2.StamperStore;
import stub.backend.StandInBackend;

/** The stand-in backend on stubs/data/example.json, and the waits, clicks and server calls the sign-in tests share. */
public abstract class SignInFixture {
    /**
     * Started fresh for each test in startBackend.
     */
    StandInBackend backend;
    final Application app = RuntimeEnvironment.getApplication();
    final SettingsStore settings = new SettingsStore(app);

    @Before public void startBackend() throws Exception {
        // The path is relative to the working directory the tests run in.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/example.json")), StandardCharsets.UTF_8));
        // Subclasses may change the data here, before the server reads it.
        edit(data);
        backend = new StandInBackend(data.toString()).start();
        // Points the app at this server; set before any app code builds its URLs.
        System.setProperty("stamp.api.url", backend.baseUrl());
        System.setProperty("stamp.membership.url", backend.membershipUrl());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-pf"); // null under Robolectric
    }

    /** Changes the backend's business data before it starts. */
    void edit(JSONObject data) throws Exception {}

    @After public void stopBackend() throws Exception {
        // App calls still running would otherwise hit a stopped server during the next test.
        endAppCalls();
        backend.stop();
    }

    /** Ends the test's work: waits until the app's HTTP client has no call running or queued (idling may start the next). */
    public static void endAppCalls() throws Exception {
        com.squareup.okhttp.Dispatcher calls = AppGlobals.httpClient.getDispatcher();
        // await idles the main looper, which can queue a new call, so the counts are checked again
        // after each wait.
        do await(() -> calls.getRunningCallCount() + calls.getQueuedCallCount() == 0);
        while (calls.getRunningCallCount() + calls.getQueuedCallCount() > 0);
    }

    static void await(BooleanSupplier c) throws Exception {
        // Polls every 20 ms for up to 10 s, idling the main looper each time so posted callbacks
        // run.
        for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean(); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) fail("timed out");
        }
        // Runs whatever became due as the condition turned true.
        ShadowLooper.idleMainLooper();
    }

    static <T extends Activity> T open(Class<T> cls, Intent i) {
        // setClass makes the intent target cls whatever it carried.
        T a = Robolectric.buildActivity(cls, i.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The text is set without idling the looper.
     */
    static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    /** Signs in through LoginActivity's form. */
    LoginActivity login(String email, String password) {
        LoginActivity a = open(LoginActivity.class, new Intent().putExtra("is_not_now", true));
        type(a, R.id.login_edittext_email, email);
        type(a, R.id.login_edittext_password, password);
        click(a, R.id.login_relativelayout_login);
        return a;
    }

    /** The next activity the app started, waiting for it (from an OkHttp callback) up to 10 s. */
    Intent next(Activity a) throws Exception {
        AtomicReference<Intent> i = new AtomicReference<>();
        // Checks the activity's own started intents, then the application's.
        await(() -> { i.set(shadowOf(a).getNextStartedActivity()); if (i.get() == null) i.set(shadowOf(app).getNextStartedActivity()); return i.get() != null; });
        return i.get();
    }

    /** The message of the latest shown dialog other than the progress dialog, waiting for one; it is then dismissed. */
    static String dialogText() throws Exception {
        AtomicReference<String> s = new AtomicReference<>();
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            s.set(m == null ? null : m.getText().toString());
            // An empty message or the loading text means the answer has not arrived yet.
            return s.get() != null && !s.get().isEmpty() && !s.get().equals(RuntimeEnvironment.getApplication().getString(R.string.loading));
        });
        // Dismissed so a later call does not read the same dialog again.
        ShadowDialog.getLatestDialog().dismiss();
        return s.get();
    }

    /** A request of the app's ApiClient (basic headers for authentication, else bearer); fields as name, value pairs. */
    JSONObject post(String path, String... kv) throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        ApiClient api = new ApiClient(app);
        TreeMap<String, String> f = new TreeMap<>();
        // kv must have an even length, or the last index throws. The TreeMap sorts fields by name,
        // and a repeated name keeps its last value.
        for (int i = 0; i < kv.length; i += 2) f.put(kv[i], kv[i + 1]);
        api.postForm(path, path.equals("authentication") ? api.basicHeaders() : api.bearerHeaders(), f, new Callback() {
            // A failure gives an empty object so the wait ends; the caller's getJSONObject then
            // throws.
            public void onFailure(Request r, IOException e) { body.set("{}"); }
            public void onResponse(Response r) throws IOException { body.set(r.body().string()); }
        });
        await(() -> body.get() != null);
        return new JSONObject(body.get());
    }

    /** Registers email/password on the server and stores its tokens as a sign-in does; returns the reply's data. */
    JSONObject register(String email) throws Exception {
        // is_sign_in 0 registers the account instead of signing in.
        JSONObject d = post("authentication", "username", email, "password", "pw1", "type", "STAMP", "is_sign_in", "0").getJSONObject("data");
        settings.setToken(d.getJSONObject("token").getString("tok_id"));
        settings.setTokenExpireDate(d.getJSONObject("token").getLong("tok_expired_date"));
        settings.setRefreshToken(d.getJSONObject("refresh_token").getString("tokr_id"));
        settings.setRefreshTokenExpireDate(d.getJSONObject("refresh_token").getLong("tokr_expired_date"));
        return d;
    }

    /** A registered customer the app is signed in as (customer stored, tokens set). */
    JSONObject signedIn(String email) throws Exception {
        JSONObject c = register(email).getJSONObject("customer");
        new CustomerCardCache(app).insertCustomers(new JSONArray().put(c));
        return c;
    }

    /** Downloads the static data (business, campaign 1, stamper SER1) into the app. */
    void syncStatic() throws Exception {
        new DataSyncManager(app).checkStaticData(false);
        // Both the campaign and the stamper must be stored before the data is used.
        await(() -> new CampaignRepository(app).getCampaignCount() > 0 && new StamperStore(app).getStamperSize() > 0);
    }

    static boolean shown(View v) { return v.getVisibility() == View.VISIBLE; }
}

/*
 * Builds and sends the app's HTTP calls to its API server. Each post method puts its fields into a
 * sorted map, picks one of three header sets and hands both to postForm. postForm resolves the
 * path with buildUrl, form-encodes the fields in key order and enqueues the call on one shared
 * OkHttp client. The header sets differ only in Authorization: a fixed Basic credential, or a
 * Bearer token holding either the access token or the refresh token, read from SettingsStore at
 * call time. Results arrive asynchronously through the caller's Callback, and no request method
 * returns a response.
 */
package app.settings;

import android.content.Context;
import android.os.Build;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class ApiClient {
    /**
     * Shared by every ApiClient instance; it is taken from AppGlobals.httpClient and limited to
     * HTTP/1.1, so requests do not use HTTP/2.
     */
    private static final OkHttpClient client = AppGlobals.httpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
	Context context;
	SettingsStore settingsStore;

	static {
		// Runs once when the class loads, before any instance exists, so every call made through
		// client gets 30-second connect, read and write timeouts.
		client.setConnectTimeout(30, TimeUnit.SECONDS);
	    client.setReadTimeout(30, TimeUnit.SECONDS);
	    client.setWriteTimeout(30, TimeUnit.SECONDS);
	}
	
	/**
	 * Each client keeps the Context for the device headers and its own SettingsStore, from which
	 * tokens and the timestamp are read on every call rather than cached here.
	 */
	public ApiClient(Context context) {
	    this.context = context;
	    settingsStore = new SettingsStore(context);
	}
	
	/**
	 * Appends path to the base URL with no separator. The default base ends in a slash, so a path
	 * such as "signin" should not start with one or the URL gets a double slash.
	 */
	static String buildUrl(String path) {
	    // "stamp.api.url" points the app at another server (a stand-in on this machine); unset, the given one
	    return String.format("%s%s", System.getProperty("stamp.api.url", "https://pro-mobile-api.rewards.example/v3/"), path);
    }
	
	/**
	 * The "type" field carries deviceToken and "is_sign_in" carries isSignIn. The server reads
	 * these fields under those names.
	 */
	public void postSignIn(String path, String email, String password, String deviceToken, int isSignIn, Callback callback) {
	    // set the request headers
	    Headers headers = basicHeaders();
	    
	    // set the request params
	    SortedMap<String, String> postData = new TreeMap<String,String>();
	    // The TreeMap orders its keys, so postForm sends is_sign_in, password, type, username in
	    // that order whatever the insertion order.
	    postData.put("username", email);
	    postData.put("password", password);
	    postData.put("type", deviceToken);
	    // isSignIn is sent as its decimal text, e.g. 1 becomes "1"; its range is not checked here.
	    postData.put("is_sign_in", String.valueOf(isSignIn));
	    postForm(path, headers, postData, callback);
	}

	/**
	 * Same four fields and Basic headers as postSignIn, plus fb_id carrying facebookId.
	 */
	public void postSignInWithFacebook(String path, String email, String password, String deviceToken, int isSignIn, String facebookId, Callback callback) {
	    // set the request headers
	    Headers headers = basicHeaders();

	    // set the request params
	    SortedMap<String, String> postData = new TreeMap<String,String>();
	    postData.put("username", email);
	    postData.put("password", password);
	    postData.put("type", deviceToken);
	    postData.put("is_sign_in", String.valueOf(isSignIn));
	    postData.put("fb_id", facebookId);
	    postForm(path, headers, postData, callback);
	}
	
	/**
	 * Sends the string id unchanged under "id" with the access-token header. postWithIntId does
	 * the same for an int, with the callback placed before the id.
	 */
	public void postWithId(String path, String id, Callback callback) {
	    Headers headers = bearerHeaders();
	    SortedMap<String, String> postData = new TreeMap<String,String>();
    	postData.put("id", id);
    	postForm(path, headers, postData, callback);
	}
	
	public void postWithIntId(String path, Callback callback, int id) {
	    Headers headers = bearerHeaders();
	    SortedMap<String, String> postData = new TreeMap<String,String>();
	    postData.put("id", String.valueOf(id));
	    postForm(path, headers, postData, callback);
	}
	
	/**
	 * The timestamp is whatever SettingsStore.getTimestamp returns at call time, converted with
	 * String.valueOf.
	 */
	public void postWithTimestamp(String path, Callback callback) {
	    Headers headers = bearerHeaders();
	    SortedMap<String, String> postData = new TreeMap<String,String>();
	    postData.put("timestamp", String.valueOf(settingsStore.getTimestamp()));
	    postForm(path, headers, postData, callback);
	}
	
	public void postSupportMessage(String path, int id, String email, String title, String text, Callback callback) {
	    Headers headers = bearerHeaders();
	    SortedMap<String, String> postData = new TreeMap<String,String>();
	    postData.put("id", String.valueOf(id));
    	postData.put("email", email);
    	postData.put("title", title);
    	postData.put("text", text);
    	postForm(path, headers, postData, callback);
	}
	
	/**
	 * Uses Basic headers, so it does not depend on any stored token.
	 */
	public void postWithEmail(String path, String email, Callback callback) {
	    Headers headers = basicHeaders();
	    SortedMap<String, String> postData = new TreeMap<String,String>();
	    postData.put("email", email);
	    postForm(path, headers, postData, callback);
	}
	
	/**
	 * id is sent under the key "data", not "id", next to "action".
	 */
	public void postAction(String path, String action, String id, Callback callback) {
	    Headers headers = bearerHeaders();
	    // set the request params
	    SortedMap<String, String> postData = new TreeMap<String,String>();
	    postData.put("action", action);
	    postData.put("data", id);

	    postForm(path, headers, postData, callback);
	}
	
	/**
	 * With concatenate true, path is resolved through buildUrl; with false it must already be a
	 * full URL. No headers are attached, so GET calls carry no Authorization or device headers.
	 */
	public void sendGet(boolean concatenate, String path, Callback callback) {
	    String url = concatenate ? buildUrl(path) : path;
	    Request request = new Request.Builder()
	            .url(url)
	            .get()
	            .build();
	    client.newCall(request).enqueue(callback);
	}
	
	/**
	 * Authorization uses a fixed Basic credential. The five device headers are read fresh from
	 * CacheUtil and Build on each call, and all three header builders send that same set.
	 */
	public Headers basicHeaders() {
        return new Headers.Builder()
            .add("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>")
            .add("Device-Version", CacheUtil.getAppVersion(context))
            .add("Device-OS", "ANDROID " + Build.VERSION.RELEASE)
            .add("Device-Model", Build.MODEL)
            .add("Device_UDID", CacheUtil.getDeviceUdid(context))
            .add("Device-PackageName", CacheUtil.getPackageName(context))
            .build();
	}
	
	/**
	 * The Bearer value comes from SettingsStore.getToken at call time, so a token saved after this
	 * client was created is still used.
	 */
	public Headers bearerHeaders() {
        return new Headers.Builder()
            .add("Authorization", "Bearer " + settingsStore.getToken())
            .add("Device-Version", CacheUtil.getAppVersion(context))
            .add("Device-OS", "ANDROID " + Build.VERSION.RELEASE)
            .add("Device-Model", Build.MODEL)
            .add("Device_UDID", CacheUtil.getDeviceUdid(context))
            .add("Device-PackageName", CacheUtil.getPackageName(context))
            .build();
	}
	
	/**
	 * Same as bearerHeaders except that Authorization carries the refresh token; only
	 * postWithIdAndTokenHeaders uses it here.
	 */
	public Headers tokenHeaders() {
        return new Headers.Builder()
            .add("Authorization", "Bearer " + settingsStore.getRefreshToken())
            .add("Device-Version", CacheUtil.getAppVersion(context))
            .add("Device-OS", "ANDROID " + Build.VERSION.RELEASE)
            .add("Device-Model", Build.MODEL)
            .add("Device_UDID", CacheUtil.getDeviceUdid(context))
            .add("Device-PackageName", CacheUtil.getPackageName(context))
            .build();
	}
	
	/**
	 * The comparison is strict: with server time 1000 and expiry 1000 the session still counts as
	 * valid, and it becomes expired at 1001. Both values come from SettingsStore, so their units
	 * must match there.
	 */
	public boolean isSessionExpired() {
	    return settingsStore.getServerTime() > settingsStore.getTokenExpireDate();
	}

    public void postSignInWithTmpId(String path, int tmpId, String email, String password, String deviceToken, int isSignIn, Callback callback) {
        // set the request headers
        Headers headers = basicHeaders();

        // set the request params
        SortedMap<String, String> postData = new TreeMap<String,String>();
        postData.put("username", email);
        postData.put("password", password);
        postData.put("type", deviceToken);
        postData.put("is_sign_in", String.valueOf(isSignIn));
        postData.put("tmp_id", String.valueOf(tmpId));
        postForm(path, headers, postData, callback);
    }

    /**
     * Combines both sign-in variants: six fields including fb_id and tmp_id, sent under Basic
     * headers.
     */
    public void postFacebookSignInWithTmpId(String path, int tmpId, String email, String password, String deviceToken, int isSignIn, String facebookId, Callback callback) {
        // set the request headers
        Headers headers = basicHeaders();

        // set the request params
        SortedMap<String, String> postData = new TreeMap<String,String>();
        postData.put("username", email);
        postData.put("password", password);
        postData.put("type", deviceToken);
        postData.put("is_sign_in", String.valueOf(isSignIn));
        postData.put("fb_id", facebookId);
        postData.put("tmp_id", String.valueOf(tmpId));
        postForm(path, headers, postData, callback);
    }

    /**
     * phone goes under "username" and id under "id"; Basic headers are used, not the stored token.
     */
    public void postUserUpdate(String path, String id, String phone, Callback callback) {
        Headers headers = basicHeaders();
        // set the request params
        SortedMap<String, String> postData = new TreeMap<String,String>();
        postData.put("id", id);
        postData.put("username", phone);

        postForm(path, headers, postData, callback);
    }

    /**
     * Iterating the keySet of a SortedMap adds fields in ascending key order, each value looked up
     * by its key. The map is only read. enqueue returns at once: OkHttp runs the call on its own
     * thread and reports success or failure to callback there, so UI work in the callback must be
     * posted back to the main thread.
     */
    public void postForm(String path, Headers headers, SortedMap<String, String> postData, Callback callback) {
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        for (String key : postData.keySet()) {
            formBuilder.add(key, postData.get(key));
        }
        // build the form
        String url = buildUrl(path);
        RequestBody form = formBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .post(form)
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * customerId is sent as "id" and addedDate as "timestamp". The ints and the long become
     * decimal text, e.g. paymentId 42 becomes "42".
     */
    public void postTransaction(String path, int customerId, int campaignId, int rewardId, String hweSerial, String sequenceNumber, long addedDate, String method, int paymentId, Callback callback) {
        Headers headers = bearerHeaders();
        // set the request params
        SortedMap<String, String> postData = new TreeMap<String, String>();
        postData.put("id", String.valueOf(customerId));
        postData.put("cmp_id", String.valueOf(campaignId));
        postData.put("rwd_id", String.valueOf(rewardId));
        postData.put("hwe_serial", hweSerial);
        postData.put("timestamp", String.valueOf(addedDate));
        postData.put("trn_seq_no", sequenceNumber);
        postData.put("trn_method", method);
        postData.put("trn_pym_id", String.valueOf(paymentId));
        postForm(path, headers, postData, callback);
    }

    /**
     * Sends eight fields under bearer headers, so whatever access token is stored at call time
     * goes along with the registration.
     */
    public void postRegister(String path, String email, String password, String gender, int age,
                        String telephone, String type, String facebookId, int isSignIn, Callback callback) {
        Headers headers = bearerHeaders();

        // set the request params
        SortedMap<String, String> postData = new TreeMap<String,String>();
        postData.put("username", email);
        postData.put("password", password);
        postData.put("type", type);
        postData.put("is_sign_in", String.valueOf(isSignIn));
        postData.put("gender", gender);
        postData.put("age", String.valueOf(age));
        postData.put("telephone", telephone);
        postData.put("fb_id", facebookId);
        postForm(path, headers, postData, callback);
    }

    /**
     * Has the same body shape as verifyPhoneCode; the fixed request value, get_code here and
     * verify there, tells the two apart.
     */
    public void requestPhoneCode(String path, String phoneNumber, int customerId, Callback callback) {
        Headers headers = bearerHeaders();
        // set the request params
        SortedMap<String, String> postData = new TreeMap<String, String>();
        postData.put("phone_number", phoneNumber);
        postData.put("request", "get_code");
        postData.put("cus_id", String.valueOf(customerId));
        postForm(path, headers, postData, callback);
    }

    /**
     * Adds the user-entered code to the fields of requestPhoneCode and sets request to verify.
     */
    public void verifyPhoneCode(String path, String phoneNumber, int customerId, String code, Callback callback) {
        Headers headers = bearerHeaders();
        // set the request params
        SortedMap<String, String> postData = new TreeMap<String, String>();
        postData.put("phone_number", phoneNumber);
        postData.put("request", "verify");
        postData.put("code", code);
        postData.put("cus_id", String.valueOf(customerId));
        postForm(path, headers, postData, callback);
    }

    /**
     * Authorization carries the refresh token via tokenHeaders instead of the access token.
     */
    public void postWithIdAndTokenHeaders(String path, int customerId, Callback callback) {
        Headers headers = tokenHeaders();
        // set the request params
        SortedMap<String, String> postData = new TreeMap<String, String>();
        postData.put("id", String.valueOf(customerId));
        postForm(path, headers, postData, callback);
    }

    /**
     * The token argument goes in the body under "token", while the header still carries the stored
     * access token.
     */
    public void postWithIdAndToken(String path, int customerId, String token, Callback callback) {
        Headers headers = bearerHeaders();
        // set the request params
        SortedMap<String, String> postData = new TreeMap<String, String>();
        postData.put("id", String.valueOf(customerId));
        postData.put("token", token);
        postForm(path, headers, postData, callback);
    }

    public void postCustomerBusiness(String path, String customerId, String businessId, Callback callback) {
        Headers headers = bearerHeaders();
        // set the request params
        SortedMap<String, String> postData = new TreeMap<String, String>();
        postData.put("cus_id", customerId);
        postData.put("bus_id", businessId);
        postForm(path, headers, postData, callback);
    }

    public void postTypeAndData(String path, String type, String data, Callback callback) {
        Headers headers = bearerHeaders();
        // set the request params
        SortedMap<String, String> postData = new TreeMap<String, String>();
        postData.put("type", type);
        postData.put("data", data);
        postForm(path, headers, postData, callback);
    }
}

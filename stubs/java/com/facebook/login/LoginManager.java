// Stand-in for the Facebook SDK (com.facebook): a sign-in service not available here. Only the members the app calls.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Signs in the profile set with {@link #setProfile}; with none set, the sign-in reports a cancel.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static JSONObject profile;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The Facebook profile the next sign-in returns; a null id means none (the user cancels). */
    public static void setProfile(String id, String email, String name) {
        if (id == null) {
            profile = null;
            return;
        }
        try {
            profile = new JSONObject().put("id", id).put("email", email).put("name", name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Answers at once, ignoring activity and permissions; the SDK opens a login screen and answers
     * later.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (callback == null) return;
        if (profile == null) {
            callback.onCancel();
            return;
        }
        AccessToken token = new AccessToken(profile);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

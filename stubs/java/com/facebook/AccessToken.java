// Stand-in for the Facebook SDK (com.facebook): a sign-in service not available here. Only the members the app calls.
package com.facebook;

import org.json.JSONObject;

/** A sign-in of the stand-in: it carries the profile that was signed in. */
public final class AccessToken {
    static AccessToken current;

    final JSONObject profile;

    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    /** Cleared by LoginManager.logOut(). */
    public static void setCurrentAccessToken(AccessToken token) {
        // Only sets the field; the Facebook SDK also stores the token and notifies listeners.
        current = token;
    }
}

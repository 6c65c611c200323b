// Stand-in for the Facebook SDK (com.facebook): a sign-in service not available here. Only the members the app calls.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Answers the "me" request from the signed-in profile, with the fields asked for that the profile holds. */
public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The SDK's executeAsync sends the request to the Graph API and returns a
     * GraphRequestAsyncTask. Here nothing is sent or returned, and the answer is built from the
     * signed-in profile.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::execute);
    }

    private void execute() {
        if (accessToken == null || accessToken != AccessToken.current) {
            callback.onCompleted(null, new GraphResponse(null, new FacebookException("not signed in")));
            return;
        }
        JSONObject me = new JSONObject();
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (accessToken.profile.has(name)) me.put(name, accessToken.profile.get(name));
            }
        } catch (org.json.JSONException e) {
            callback.onCompleted(null, new GraphResponse(null, new FacebookException(e.getMessage())));
            return;
        }
        callback.onCompleted(me, new GraphResponse(me, null));
    }
}

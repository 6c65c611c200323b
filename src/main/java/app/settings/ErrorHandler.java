package app.settings;

import android.content.Context;
import android.util.Log;

import com.pelderio.stamp.R;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Tells the user about a failed API call with an error dialog. Callers run it on the UI thread.
 */
public class ErrorHandler {

    private static final String TAG = ErrorHandler.class.getSimpleName();

    /** The request never got a response (no connection, timeout). */
    public static void handleNetworkError(Context context, IOException e) {
        Log.e(TAG, "network failure", e);
        DialogFactory.createErrorDialog(context, context.getString(R.string.network_error_message)).show();
    }

    /** The server answered with a non-2xx status; its response_message is shown when there is one. */
    public static void handleErrorResponse(Context context, Response response, String body) {
        Log.e(TAG, "error response " + response.code() + ": " + body);
        String message = null;
        // Any exception, including one from a null or non-JSON body, leaves message null.
        try {
            message = JsonUtils.optString(new JSONObject(body), "response_message");
        } catch (Exception ignored) {
        }
        // An empty response_message is treated like a missing one and gets the generic text.
        if (Validators.isNullOrEmpty(message)) {
            message = context.getString(R.string.error_occurred);
        }
        DialogFactory.createErrorDialog(context, message).show();
    }
}

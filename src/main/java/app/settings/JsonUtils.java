/*
 * Reads optional JSON fields, treating an absent key and an explicit JSON null alike: optInt gives
 * 0 and optString gives null.
 */
package app.settings;

import org.json.JSONException;
import org.json.JSONObject;

public enum JsonUtils {
	;

	public static int optInt(JSONObject object, String key) throws JSONException {
	    return object.has(key) && !object.isNull(key) ? object.getInt(key) : 0;
	}

	public static String optString(JSONObject object, String key) throws JSONException {
	    return (object.has(key) && !object.isNull(key)) ? object.getString(key) : null;
	}
	
}

/*
 * Base class for the sync writers, holding the Context they use for content-provider access and
 * reading fields out of JSON strings. Most getters parse the input, take a nested JSON element
 * under a fixed key, and hand it to resolveMapValue to pick the entry for mapKey. They share a
 * three-way result: an empty string for null or empty input, null when parsing fails or the fixed
 * key is missing, and otherwise the resolved value. getWeight and getPrivilegeAccess instead fall
 * back to 0 and an empty array.
 */
package app.sync2;

import android.content.Context;

import app.settings.JsonUtils;
import app.settings.SettingsStore;
import app.settings.Validators;
import app.stamp.db.StampSchemaHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonFieldReader {

    /**
     * Package-visible so the sync subclasses can call getContentResolver() on it for their bulk
     * inserts.
     */
    Context context;

    /**
     * Each reader builds its own StampSchemaHelper and SettingsStore from the same Context, so
     * every sync object created also creates these two.
     */
    JsonFieldReader(Context context) {
        this.context = context;

        schemaHelper = new StampSchemaHelper(context);
        settingsStore = new SettingsStore(context);
    }

    /**
     * Get business background map.
     */
    public String getBackgroundImage(String str, String mapKey) {
        String result = "";

        // Null or empty input returns "", which is distinct from the null returned for malformed
        // JSON.
        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            // The field is read as a string and parsed again, so it works whether the server sends
            // a nested object or a JSON-encoded string; for {"bus_background":{"hdpi":"a.png"}}
            // and mapKey hdpi, resolveMapValue receives {"hdpi":"a.png"}.
            JSONObject busBackground = new JSONObject(jo.getString("bus_background"));
            result = resolveMapValue(busBackground.toString(), mapKey);
        } catch (JSONException e) {
            // A missing bus_background key or text that is not a JSON object also lands here,
            // since getString and the JSONObject constructor both throw JSONException.
            result = null;
        }

        return result;
    }

    /**
     * Get business logo map.
     */
    public String getLogoImage(String str, String mapKey) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            JSONObject busLogo = new JSONObject(jo.getString("bus_logo"));
            result = resolveMapValue(busLogo.toString(), mapKey);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get campaign background map.
     */
    public String getCampaignBackground(String str, String mapKey) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            // Campaign images use the cmp_image_ prefix on their keys, unlike the bus_ and crd_
            // fields.
            JSONObject cmpBackground = new JSONObject(jo.getString("cmp_image_background"));
            result = resolveMapValue(cmpBackground.toString(), mapKey);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get campaign logo map.
     */
    public String getCampaignLogo(String str, String mapKey) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            JSONObject cmpLogo = new JSONObject(jo.getString("cmp_image_logo"));
            result = resolveMapValue(cmpLogo.toString(), mapKey);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get base color.
     */
    public String getBaseColor(String str) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            // Unlike the image getters, the color is read straight from the top level with no
            // mapKey lookup.
            result = jo.getString("base_color");
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get format.
     */
    public String getFormat(String str) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            result = jo.getString("format");
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get card background map.
     */
    public String getCardBackground(String str, String mapKey) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            // Checking has() first gives null for an absent crd_background without going through
            // the exception path; a present but malformed value still reaches the catch and also
            // gives null.
            if (jo.has("crd_background")) {
                JSONObject crdBackground = new JSONObject(jo.getString("crd_background"));
                result = resolveMapValue(crdBackground.toString(), mapKey);
            } else {
                result = null;
            }
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get card icon map.
     */
    public String getCardIcon(String str, String mapKey) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            // crd_icon has no has() check, so a missing icon key gives null through the catch, the
            // same outcome as getCardBackground by a different path.
            JSONObject crdIcon = new JSONObject(jo.getString("crd_icon"));
            result = resolveMapValue(crdIcon.toString(), mapKey);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get card logo map.
     */
    public String getCardLogo(String str, String mapKey) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            JSONObject crdLogo = new JSONObject(jo.getString("crd_logo"));
            result = resolveMapValue(crdLogo.toString(), mapKey);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get text color.
     */
    public String getTextColor(String str) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            result = jo.getString("text_color");
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get card weight.
     */
    public int getWeight(String str) {
        // The 0 default is returned for empty input, unparseable JSON and a missing or non-numeric
        // weight alike, so callers cannot tell these cases from a real weight of 0.
        int result = 0;

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            result = jo.getInt("weight");
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Get campaign card privilege access list. An empty, null or non-array value gives an empty
     * list, the same as the "[]" that insertCampaigns writes when no privilege is given.
     */
    public JSONArray getPrivilegeAccess(String str) {
        JSONArray result = new JSONArray();

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            // If parsing fails the assignment never happens and the empty array created above is
            // returned.
            result = new JSONArray(str);
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Get payment logo map.
     */
    public String getPaymentLogo(String str, String mapKey) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            // Same nested-element path as the business and card getters, using the pym_logo key.
            JSONObject pymLogo = new JSONObject(jo.getString("pym_logo"));
            result = resolveMapValue(pymLogo.toString(), mapKey);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get reward background map.
     */
    public String getRewardBackground(String str, String mapKey) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            JSONObject rwdBackground = new JSONObject(jo.getString("rwd_background"));
            result = resolveMapValue(rwdBackground.toString(), mapKey);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get reward small background map.
     */
    public String getRewardSmallBackground(String str, String mapKey) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            JSONObject rwdSmallBackground = new JSONObject(jo.getString("rwd_small_background"));
            result = resolveMapValue(rwdSmallBackground.toString(), mapKey);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Get reward thumbnail map.
     */
    public String getRewardThumbnail(String str, String mapKey) {
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            JSONObject rwdThumbnail = new JSONObject(jo.getString("rwd_thumbnail"));
            result = resolveMapValue(rwdThumbnail.toString(), mapKey);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Resolve the value at key from a JSON formatted element.
     */
    public String resolveMapValue(String str, String mapKey) {
        // Parses str as an object and delegates the lookup of mapKey to JsonUtils.optString; the
        // getters above feed it the nested element they extracted, re-serialised with toString.
        String result = "";

        if (Validators.isNullOrEmpty(str)) {
            return result;
        }

        try {
            JSONObject jo = new JSONObject(str);
            result = JsonUtils.optString(jo, mapKey);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Converts degrees to radians by multiplying by pi over 180, so 180.0 gives pi and 90.0 gives
     * pi/2.
     */
    public double toRadians(double decimalDegree) {
        return (decimalDegree * Math.PI) / 180.0;
    }


    // variable declarations
    StampSchemaHelper schemaHelper;
    /**
     * Both fields are assigned once in the constructor and keep package visibility, like context.
     */
    SettingsStore settingsStore;
}

/*
 * Static helpers that keep no state. Three return device or package facts. The two reset methods
 * each clear one key prefix from the preferences file: they collect the matching keys and remove
 * them through a single editor.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Device details sent with every API call, and clearing of the per-stamp data kept in the
 * "Stamp-Preference" file under the "stamp::" and "payment::" keys.
 */
public class CacheUtil {

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty version string, so callers never see the
            // exception.
            return "";
        }
    }

    public static String getDeviceUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static void resetStampData(Context context) {
        removeSection(context, "stamp::");
    }

    public static void resetPaymentData(Context context) {
        removeSection(context, "payment::");
    }

    private static void removeSection(Context context, String prefix) {
        SharedPreferences prefs = context.getSharedPreferences("Stamp-Preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // getAll returns a map that must not be modified, so keys are removed through the editor
        // while that map is iterated. With no matching key, apply saves nothing new.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}

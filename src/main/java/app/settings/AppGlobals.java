/*
 * Holds process-wide mutable state in static fields: the OkHttp client ApiClient configures, a
 * month/year formatter set to GMT by the static block, default and current coordinates, and flags
 * any class can read or write.
 */
package app.settings;

import com.squareup.okhttp.OkHttpClient;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class AppGlobals {
	
	public static final OkHttpClient httpClient = new OkHttpClient();
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy");
	
	public static double latitude = 13.7468351;
    public static double longitude = 100.5327397;

    public static double currentLatitude = 0;
    public static double currentLongitude = 0;
    public static double searchRadius = 0.1;

    public static boolean isUpdateRequired = false;
    public static boolean isDialogShown = false;

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
}

/*
 * Reports whether the device has an active network that is connected or still connecting, using
 * ConnectivityManager.
 */
package app.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
	
	private Context context;
	
	public NetworkChecker(Context context) {
		this.context = context;
	}
	
	/**
	 * No active network gives a null NetworkInfo and so false; a network that is still connecting
	 * already counts as available.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

}

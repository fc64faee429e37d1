/*
 * Reports whether the active network is Wi-Fi or mobile data; McubeActivity checks it in onCreate.
 */
package com.quadetec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConnection {
	NetworkInfo networkInfo;
	Context con;

	public InternetConnection(Context context) {
		con = context;
	}

	/**
	 * Uses the context argument, not the stored con, and returns false when no network is active
	 * or it is another type.
	 */
	public boolean chkStatus(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if ((networkInfo != null)
				&& ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) || (networkInfo
						.getType() == ConnectivityManager.TYPE_MOBILE)))
			return true;
		else
			return false;
	}
}

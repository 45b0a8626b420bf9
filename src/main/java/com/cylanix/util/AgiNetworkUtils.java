package com.cylanix.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class AgiNetworkUtils {

	private static final String TAG = "agi_AgiNetworkUtils";

	public static boolean checkForNetwork(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected) Log.d(TAG, "No network available");
		return connected;
	}
}

/*
 * Reports whether the device has an active network that is connected, giving false when there is
 * no active network at all.
 */
package com.cylanix.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AgiNetworkUtils {

	public static boolean checkForNetwork(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}

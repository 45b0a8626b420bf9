// Stand-in for Flurry's ads (an ad service, not rebuilt here): fetchAd serves a blank banner for
// the ad space, displayAd shows it in the given layout and removeAd takes it away.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FlurryAds {

	private static final String TAG = "FlurryAds";

	private static FlurryAdListener listener;
	private static final Map<String, View> banners = new HashMap<String, View>();

	/**
	 * Only logs the flag here; unlike Flurry, no test ads are requested.
	 */
	public static void enableTestAds(boolean enabled) {
		Log.d(TAG, "test ads " + enabled);
	}

	public static void setAdListener(FlurryAdListener adListener) {
		listener = adListener;
	}

	public static void fetchAd(Context context, final String adSpace, ViewGroup layout, FlurryAdSize size) {
		TextView banner = new TextView(context);
		banner.setText("Ad: " + adSpace);
		banner.setBackgroundColor(0xFFFFF59D);
		banners.put(adSpace, banner);
		Log.d(TAG, "fetched a " + size + " ad for " + adSpace);
		// A fetch always reports receipt here, so spaceDidFailToReceiveAd, which Flurry calls on a
		// failed fetch, is never called.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) listener.spaceDidReceiveAd(adSpace);
			}
		});
	}

	public static void displayAd(Context context, String adSpace, ViewGroup layout) {
		View banner = banners.get(adSpace);
		if (banner == null) return;
		layout.addView(banner);
		if (listener != null) listener.onRendered(adSpace);
	}

	public static void removeAd(Context context, String adSpace, ViewGroup layout) {
		View banner = banners.remove(adSpace);
		if (banner != null) layout.removeView(banner);
		Log.d(TAG, "removed the ad of " + adSpace);
	}
}

// Stand-in for Flurry Analytics' FlurryAgent (an analytics service, not rebuilt here): sessions
// and events are only logged, under the tag "Flurry".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

	private static final String TAG = "Flurry";

	/**
	 * This is only logged, while the real agent opens a session that reports to Flurry.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started, key " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended");
	}

	public static void logEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	public static void logEvent(String event, boolean timed) {
		Log.d(TAG, "event " + event + (timed ? " timed" : ""));
	}

	public static void logEvent(String event, Map<String, String> params) {
		Log.d(TAG, "event " + event + " " + params);
	}

	public static void logEvent(String event, Map<String, String> params, boolean timed) {
		Log.d(TAG, "event " + event + " " + params + (timed ? " timed" : ""));
	}

	public static void endTimedEvent(String event) {
		Log.d(TAG, "timed event ended " + event);
	}
}

package com.cylanix.payment.google.util;

import android.util.Log;
import android.widget.TextView;

/**
 * Static logging switch and optional on-screen debug view shared by the whole app.
 */
public class Console {

	/**
	 * When false, logDebug, logVerbose and logError print nothing; logTextView ignores this flag.
	 */
	public static boolean logEnabled = true;
	
	public static TextView debugTextView = null;
	
	/**
	 * logDebug
	 * @param strTag : String
	 * @param strLog : Message content to be logged.
	 */
	public static void logDebug(String strTag, String strLog)
	{
		if (logEnabled) {
			Log.d(strTag, strLog);
		}
	}
	
	/**
	 * logVerbose
	 * @param strTag : String
	 * @param strLog : Message content to be logged
	 */
	public static void logVerbose(String strTag, String strLog)
	{
		if (logEnabled) {
			Log.v(strTag, strLog);
		}
	}
	
	/**
	 * logError
	 * @param strTag : String
	 * @param strLog : Message content to be logged
	 */
	public static void logError(String strTag, String strLog)
	{
		if (logEnabled) {
			Log.e(strTag, strLog);
		}
	}
	
	/**
	 * logTextView
	 * @param strLog : Message content to be logged.
	 */
	public static void logTextView(String strLog)
	{
		if (debugTextView != null) {
			// Concatenating with an empty string turns a null message into the text "null".
			debugTextView.setText(""+strLog);
		}
	}
	
}

/*
 * Writes messages to the Android debug log and, once a TextView is assigned to logText, also shows
 * the latest message in it.
 */
package com.cylanix.payment.smart;

import android.util.Log;
import android.widget.TextView;

public class AgiSmartLog {
	public static TextView logText = null;
	
	public static void Log(String tag, String message){
		Log.d(tag, message);
		if (logText != null) logText.setText(tag + ": " + message);
	}
	
	public static void Log(String message){
		Log.d("agi_smart_log", message);
		if (logText != null) logText.setText( message);
	}
}

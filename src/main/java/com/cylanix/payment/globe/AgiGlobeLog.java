/*
 * Logs debug messages and, when logText is set, shows each message in that TextView, replacing the
 * previous text.
 */
package com.cylanix.payment.globe;

import android.util.Log;
import android.widget.TextView;

public class AgiGlobeLog {
	public static TextView logText = null;
	
	public static void Log(String tag, String text){
		Log.d(tag, text);
		if(logText != null)logText.setText(tag+": "+text);
	}
	
	public static void Log(String text){
		Log.d("agi_globe_log", text);
		if(logText != null)logText.setText(text);
	}
}

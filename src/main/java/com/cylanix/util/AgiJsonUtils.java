package com.cylanix.util;

import android.content.Context;

import com.cylanix.payment.google.util.JSONParser;

import java.util.Hashtable;

import org.json.JSONObject;

public class AgiJsonUtils {

	/**
	 * Reads a JSON settings file from the assets; null if it cannot be read or parsed.
	 */
	public static JSONObject parseJSONSettings(Context context, String fileName) {
		return new JSONParser(context).parseJSONSettings(fileName);
	}

	/**
	 * Keys come out in no fixed order, since a Hashtable keeps none.
	 */
	public static String writeToJSONString(Hashtable<String, Object> table) {
		return new JSONObject(table).toString();
	}
}

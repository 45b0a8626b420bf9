/*
 * Loads and saves a key-value table in a private shared-preferences file named by the caller;
 * reading lays stored entries over the given defaults, and writing keeps booleans and integers as
 * such and turns everything else into strings.
 */
package com.cylanix.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;
import java.util.Map;

/**
 * Reads and writes a table of values in the app's shared preferences, each under its own type.
 */
public class AgiPrefs {

	public static Hashtable<String, Object> readFromPrefs(Context context, String name, Hashtable<String, Object> defaults) {
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			// Changes and returns the caller's table, so stored values win over defaults.
			defaults.put(entry.getKey(), entry.getValue());
		}
		return defaults;
	}

	public static void writeToPrefs(Context context, String name, Hashtable<String, Object> table) {
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, Object> entry : table.entrySet()) {
			Object value = entry.getValue();
			// Other types, floats included, come back from readFromPrefs as strings.
			if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
			else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
			else editor.putString(entry.getKey(), String.valueOf(value));
		}
		editor.commit();
	}
}

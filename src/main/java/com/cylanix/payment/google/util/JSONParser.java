/*
 * Loads a named file from the app's assets, decodes it as UTF-8 and parses it into a JSON object.
 * It returns null when the file cannot be opened or read, or when its text is not a valid JSON
 * object.
 */
package com.cylanix.payment.google.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	private static final String TAG = "agi_JSONParser";
	
	private Context appContext;
	
	public JSONParser(Context context){
		appContext = context;
	}
	
	public JSONObject parseJSONSettings(String strFile){
		JSONObject jsonMainFormat = null;
		
		try {
			InputStream is = appContext.getAssets().open(strFile);
			int sizeOfJSON = is.available();
			byte[] bJsonBuffer = new byte[sizeOfJSON];
			is.read(bJsonBuffer);
			is.close();
	
			String sContent = new String(bJsonBuffer, "UTF-8");
			jsonMainFormat = new JSONObject(sContent);
			
		} catch (IOException e) {
			Log.e(TAG, "JSON file " + strFile + " not found!");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.e(TAG, "Error in " + strFile + " JSON parsing!");
			e.printStackTrace();
		}
		
		// Both failure paths reach here with null, so callers must check the result before passing
		// it to the settings readers.
		return jsonMainFormat;
	}
	
}

/*
 * Reads the app public key from a parsed settings object and rejects a value that still holds
 * placeholder text. If the key is absent, the JSON error is logged and the default text stays in
 * place.
 */
package com.cylanix.payment.google.settings;

import com.cylanix.payment.google.util.Console;

import org.json.JSONException;
import org.json.JSONObject;

public class AgiIABConfig {
	
	private static final String TAG = "agi_AgiIABConfig";
	// The Json says "google_app_public_key"
	private static final String APP_PUBLIC_KEY_TAG = "google_app_public_key";
	
	private String apiKeyValue = "No key detected";
	
	public void retrieveSettings(JSONObject googledata){
		try {
			// The field is assigned before the check, so a rejected placeholder can still be read
			// through the getter if the caller catches the exception.
			apiKeyValue = googledata.getString(APP_PUBLIC_KEY_TAG);
			verifyKeys();
			Console.logDebug(TAG, "API KEY Value from json: " + apiKeyValue);
		} catch (JSONException e) {
			Console.logError(TAG,"Error in JSON reading!");
			e.printStackTrace();
		}
	}
	
	public String getAppPublicKey() {
		return apiKeyValue;
	}
	
	private void verifyKeys() {
        if (apiKeyValue.contains("Put API")) {
            throw new RuntimeException("Please put your app's public key app_public_key.json!");
        }
	}
	
}

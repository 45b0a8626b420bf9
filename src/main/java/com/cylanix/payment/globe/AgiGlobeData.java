/*
 * Holds the Globe payment settings and the subscriber's credentials. The constructor reads the
 * Globe section of a JSON settings file and builds an Auth from its app id and secret. It then
 * restores the token and mobile number from preferences and derives a reference number. token,
 * mobile, code, referencePrefix and referenceNumber are static, so all instances share and
 * overwrite them. setTokenAndMobile saves changes, while resetAllData clears them only in memory.
 */
package com.cylanix.payment.globe;

import android.content.Context;
import android.util.Log;

import com.cylanix.payment.globe.globelabs.api.Auth;
import com.cylanix.payment.globe.globelabs.api.PostRequestHandler;
import com.cylanix.prefs.AgiPrefs;
import com.cylanix.util.AgiJsonUtils;
import com.cylanix.util.AgiUtils;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class AgiGlobeData {
	
	private static final String ANINO_SETTINGS_FILE = "agi_purchase_data.json";
	private static final String ANINO_GLOBE_PREFS = "anino_globe_prefs";
	
	public static final int GLOBE_REFERENCE_LENGTH = 7;
	
	/**
	 * isPurchasingReady treats exactly this string as "no mobile number set".
	 */
	public static final String DEFAULT_MOBILE = "00000000000";

	private final String TAG = "agi_AgiGlobeData";
	private static final String GLOBE_DATA_TAG = "globe_purchasing",  GLOBE_SHORT_CODE_TAG = "short_code";
	
	private JSONObject globeJSON;
	private Auth globeAuth;
	
	private Context mContext;
	 
	public static final String MOBILE_TAG = "subscriber_number", TOKEN_TAG = "access_token";
	public static final String URL_KEY = "URL_KEY";
	public static final String EXIT_ON_URL = "EXIT_ON_URL";
	
	/**
	 * Public and static, so any code may change it; requestAccessToken sends whatever value it
	 * holds at call time.
	 */
	public static String code = "default_code"; // code returned from Globe server and will be sent to get the Access Token

	/**
	 * "default_token" and DEFAULT_MOBILE mark missing credentials. Being static, loaded or set
	 * values carry over to every later instance.
	 */
	private static String token = "default_token";
	private static String mobile = DEFAULT_MOBILE;
	
	private static String referencePrefix = "referencePrefix";
	private static String referenceNumber = "referenceNumber";
	
	private String itemName = "default item";
	private String itemCost = "1";
	
	public AgiGlobeData(Context inContext){
		mContext = inContext;
		JSONObject tempJSON = AgiJsonUtils.parseJSONSettings(inContext, ANINO_SETTINGS_FILE);
		
		// read the Globe section of the settings file
		try {
			// On failure globeJSON stays null. getString then catches the resulting exception and
			// returns "", so app id, secret and URLs become empty strings instead of crashing.
			globeJSON = tempJSON.getJSONObject(GLOBE_DATA_TAG);
		} catch (JSONException e) {
			Log.d(TAG, "Error in JSON reading! Looking for "+GLOBE_DATA_TAG);
			e.printStackTrace();
		}
		
		// This must follow the JSON read, because getAppID and getSecret read globeJSON.
		globeAuth = new Auth(getAppID(), getSecret());
		
		loadPrefs(inContext);
		
		referencePrefix = getString(GLOBE_SHORT_CODE_TAG);
		// Every "2158" substring is removed, e.g. "21581234" becomes "1234". A missing short_code
		// gives "", so the reference holds only the seconds part.
		if(referencePrefix.contains("2158"))referencePrefix = referencePrefix.replace("2158", "");
		updateReferenceCode();
	}
	
	/**
	 * Generates a new reference number from referencePrefix and the seconds since start,
	 * GLOBE_REFERENCE_LENGTH digits long.
	 */
	public void updateReferenceCode(){
		// Each call replaces the one shared static value, so getReferenceNumber on any instance
		// returns the latest number generated.
		referenceNumber = referencePrefix + AgiUtils.getSecondsSinceAgiStart(GLOBE_REFERENCE_LENGTH);

		Log.d(TAG, "referenceNumber "+referenceNumber);
	}
	
	/**
	 * Load preferences from Android's storage
	 * @param inContext
	 */
	private void loadPrefs(Context inContext){
		Hashtable<String, Object> defaults = new Hashtable<String, Object>();

		// An empty table goes in and the stored values come back. A missing key yields null, which
		// fails the instanceof checks below and keeps the current static value.
		defaults = AgiPrefs.readFromPrefs(inContext, ANINO_GLOBE_PREFS, defaults);


		Object tempToken = defaults.get(TOKEN_TAG);
		Object tempMobile = defaults.get(MOBILE_TAG);

		if(tempToken instanceof String) token = (String) tempToken;
		if(tempMobile instanceof String) mobile = (String) tempMobile;

		Log.d(TAG, "Loaded Preferences: mobile "+mobile);
	}
	
	public void savePrefs(){
		Hashtable<String, Object> defaults = new Hashtable<String, Object>();
		// Both values are written on every call, even if only one changed.
		defaults.put(TOKEN_TAG, token);
		defaults.put(MOBILE_TAG, mobile);
		AgiPrefs.writeToPrefs(mContext, ANINO_GLOBE_PREFS, defaults);
		Log.d(TAG, "Saved preferences");
	}
	
	public String getLoginUrl(){
		return getString("subscribers_url");
	}

	public String getAppID(){
		return getString("app_id");
	}

	public String getSecret(){
		return getString("app_secret");
	}

	/**
	 * Gets a String from the globeJSON tag. Returns an empty string if the data doesn't exist.
	 * 
	 * @param inKey
	 * @return
	 */
	private String getString(String inKey){
		// Any exception, including a null globeJSON, leaves this "" to be returned.
		String data = "";

		try {
			data = globeJSON.getString(inKey);
		} catch (Exception e1) {
			Log.d(TAG, inKey+" not found in data");
		}

		return data;
	}
	
	public void requestAccessToken(PostRequestHandler inResponse){
		globeAuth.getAccessToken(code, inResponse);
	}
	
	public String getAccessToken(){
		return token;
	}
	
	public String getMobileNumber(){
		return mobile;
	}
	
	public boolean setTokenAndMobile(String inToken, String inMobile){
		// contentEquals throws NullPointerException on a null argument, before any field is
		// changed.
		boolean tokenChanged = !inToken.contentEquals(token);
		boolean mobileChanged = !inMobile.contentEquals(mobile);
		
		// E.g. same token but a new mobile: mobileChanged is true, both fields are rewritten and
		// saved, and true is returned. An identical pair returns false without writing.
		if(tokenChanged || mobileChanged){	
			
			token = inToken;
			mobile = inMobile;
			
			savePrefs();
			return true;
		}
		return false;
	}
	
	public void setItemDetails(String inName, String inCost){
		itemName = inName;
		itemCost = inCost;
	}
	
	public String getItemName(){
		return itemName;
	}
	
	public String getItemCost(){
		return itemCost;
	}
	
	public void resetGlobeCredentials(){
		// Goes through setTokenAndMobile, so the reset is saved to preferences, unlike
		// resetAllData.
		setTokenAndMobile("default_token", DEFAULT_MOBILE);
	}
	
	/**
	 * Whether a token and mobile number other than the defaults are set.
	 */
	public boolean isPurchasingReady(){
		Log.d(TAG, "isPurchasingReady mobile "+mobile);
		// Only the exact default strings count as unset, so an empty token or mobile passes as
		// ready.
		if(token.equals("default_token") || mobile.equals(DEFAULT_MOBILE))return false;
		return true;
	}
	
	public String getReferenceNumber(){
		return referenceNumber;
	}
	
	public void resetAllData(){
		// Changes memory only; the stored preferences keep the old values until savePrefs or
		// setTokenAndMobile runs.
		token = "default_token";
		mobile = DEFAULT_MOBILE;
	}
}

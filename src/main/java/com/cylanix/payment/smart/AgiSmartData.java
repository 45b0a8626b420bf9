/*
 * Holds the state of a mobile purchase flow and uses it to build an OAuth-style authorization URL.
 * The state covers endpoint settings read from a bundled JSON file, the authorization code, access
 * and refresh tokens with their expiries, the subscriber number, and a one-time-click flag with
 * its validity window. The constructor reads the settings and then restores saved preferences.
 * Methods that change tokens or the flag write preferences back through savePrefs. Token lifetimes
 * are measured from the time a token was stored, and token, refresh and payment requests go to an
 * AgiSmartAuth instance, each with its own response handler.
 */
package com.cylanix.payment.smart;

import android.content.Context;
import android.util.Log;

import com.cylanix.prefs.AgiPrefs;
import com.cylanix.util.AgiJsonUtils;
import com.cylanix.util.AgiUtils;

import java.net.URI;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AgiSmartData {

	private static final String TAG = "agi_AgiSmartData";
	/**
	 * Seconds subtracted from elapsed time before it is compared with an expiry in isTokenLive and
	 * refreshCurrentToken.
	 */
	private final long TOKEN_TIMER_OFFSET = 10;
	private Context mContext;
	private JSONObject smartJSON;	
	
	private static final String ANINO_SETTINGS_FILE = "agi_purchase_data.json";
	private static final String ANINO_SMART_PREFS = "anino_smart_prefs";
	public static final String SMART_PORT_1 = "443";
	public static final String SMART_PORT_2 = "7443";
	public static final String SMART_IP_1 = "203.0.113.1";
	public static final String SMART_IP_2 = "203.0.113.2";
	public static final String DEVICE_IP = "203.0.113.3";
	public static final String DEFAULT_MOBILE = "00000000000";
	public static final String CLIENT_ID_ANINO = "YOUR_CLIENT_ID";
	public static final String RESPONSE_ANINO = "code";
	public static final String REDIRECT_URI_ANINO = "http://redirect.example/appps_backend/telco/smart";
	public static final String CHARGETYPE_ANINO = "chargeAmountAirtime";
	public static final String DEFAULT_TOKEN = "default_token";
	public static final String DEFAULT_REFRESHTOKEN = "default_refreshtoken";
	
	private static final String SMART_DATA_TAG = "smart_purchasing";
	public static final String AUTH_URL_TAG = "auth_url";
	public static final String CLIENT_ID = "client_id";
	public static final String RESPONSE = "response_type";
	public static final String STATE = "state";
	public static final String REDIRECT_URI = "redirect_uri";
	public static final String SCOPE = "scope";
	
	public static final String PAYMENT_URL_TAG = "payment_url";
	public static final String TOKEN_URL_TAG = "token_url";
	
	public static final String AUTH_CODE_TAG = "auth_code";
	public static final String TOKEN_TAG = "access_token";
	public static final String REFRESHTOKEN_TAG = "refresh_token";
	public static final String EXPIRE_TAG = "expires_in";
	public static final String REFRESHTOKEN_EXPIRE_TAG = "refresh_token_expires_in";
	public static final String MOBILE_TAG = "subscriber_number";
	public static final String TOKENTYPE_TAG = "token_type";
	public static final String TOKEN_RECEIVED_TAG = "token_received";
	public static final String OTP_EXPIRY_TAG = "otp_expiry_secs";
	public static final String OTP_TAG = "one_time_click";
	
	public static final String TOKENREQUEST_MOBILE_TAG = "username";
	public static final String TOKENREQUEST_TOKEN_TAG = "access_token";
	public static final String TOKENREQUEST_REFRESH_TOKEN_TAG = "refresh_token";
	public static final String TOKENREQUEST_EXPIRE_TAG = "expires_in";
	public static final String TOKENREQUEST_REFRESH_TOKEN_EXPIRE_TAG = "refresh_token_expires_in";
	public static final String TOKENREQUEST_TOKENTYPE_TAG = "token_type";


	public static final String URL_KEY = "URL_KEY";
	public static final String EXIT_ON_URL = "EXIT_ON_URL";

	/**
	 * These token fields are static, so every instance shares them, while the received time and
	 * one-time-click fields below belong to each instance.
	 */
	private static String authorizationCode = "default_authcode";
	private static String token = DEFAULT_TOKEN;
	private static String tokenexpiry = "0";
	private static String tokentype = TOKENTYPE_TAG;
	private static String refreshtoken = DEFAULT_REFRESHTOKEN;
	private static String refreshtokenexpiry = "0";
	private static String mobile = DEFAULT_MOBILE;
	/**
	 * Seconds from AgiUtils.getCurrentTimeSeconds when the current token was stored; 0 means none,
	 * which makes isTokenLive and refreshCurrentToken return false.
	 */
	private long tokenReceivedTime = 0;
	
	private boolean oneTimeClick = false;
	private boolean otpSet = false;
	/**
	 * Start of the one-time-click window in seconds, compared in isOTPset with the otp_expiry_secs
	 * setting.
	 */
	private long otpStartTime = 0;

	private AgiSmartAuth mAuth;
	
	public String itemName = "demo item";
	public String itemDescription = "demo test item description";
	public int itemCost = 1;
	public int referenceCode = 1000000001;
	
	
	public AgiSmartData(Context context){
		mContext = context;
		
		JSONObject rootJSON = AgiJsonUtils.parseJSONSettings (mContext, ANINO_SETTINGS_FILE);
		try {
			// If smart_purchasing is missing, smartJSON stays null and getData catches the
			// resulting exception, returning an empty string for every key.
			smartJSON = rootJSON.getJSONObject(SMART_DATA_TAG);
		} catch (JSONException e) {
			Log.d(TAG, "Error in JSON reading! Looking for smart_purchasing");
			e.printStackTrace();
		}
		
		loadPrefs(context);
		mAuth = new AgiSmartAuth();
	}
	
	private void loadPrefs(Context context) {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table = AgiPrefs.readFromPrefs(context, ANINO_SMART_PREFS, table);
		
		Object auth = table.get(AUTH_CODE_TAG);
		Object token = table.get(TOKEN_TAG);
		Object ttype = table.get(TOKENTYPE_TAG);
		Object texp = table.get(EXPIRE_TAG);
		Object rt = table.get(REFRESHTOKEN_TAG);
		Object rte = table.get(REFRESHTOKEN_EXPIRE_TAG);
		Object mob = table.get(MOBILE_TAG);
		Object trt = table.get(TOKEN_RECEIVED_TAG);
		
		Object ocl = table.get(OTP_TAG);
		Object osat = table.get("otpSet");
		Object ostt = table.get("otpStartTime");
		
		// A stored value replaces a field only when it has the expected type; absent keys or other
		// types leave the current value in place.
		if (auth instanceof String) 
			authorizationCode = (String)auth;
		if (ttype instanceof String) 
			tokentype  = (String)ttype;
		if (token instanceof String) 
			AgiSmartData.token = (String)token;
		if (texp instanceof String) 
			tokenexpiry = (String)texp;
		if (rt instanceof String) 
			refreshtoken = (String)rt;
		if (rte instanceof String) 
			refreshtokenexpiry = (String)rte;
		if (mob instanceof String) 
			mobile = (String)mob;
		// Times are saved as strings by savePrefs, so they are parsed back to long here.
		if (trt instanceof String) 
			tokenReceivedTime = Long.parseLong((String)trt);
		
		if (ocl instanceof Boolean)
			oneTimeClick = ((Boolean)ocl).booleanValue();
		if (osat instanceof Boolean)
			otpSet = ((Boolean)osat).booleanValue();
		if (ostt instanceof String)
			otpStartTime = Long.parseLong((String)ostt);
		Log.d(TAG, "Loaded Preferences: mobile "+ mobile + ", tokenexpiry " + tokenexpiry + ", refreshtokenexpiry " + refreshtokenexpiry + ", tokenReceivedTime " + tokenReceivedTime + ", oneTimeClick " + oneTimeClick + "-" + ocl + ", otpSet " + otpSet);
	}
	
	public void savePrefs() {
		Hashtable<String, Object> table = new Hashtable<String, Object>();

		// With one-time click off, placeholders are written instead of the real token data, so a
		// later load does not bring the tokens back; the subscriber number, received time and
		// one-time-click fields are saved either way.
		if (oneTimeClick){
			table.put(AUTH_CODE_TAG, authorizationCode);
			table.put(TOKEN_TAG, token);
			table.put(REFRESHTOKEN_TAG, refreshtoken);
			table.put(EXPIRE_TAG, tokenexpiry);
			table.put(REFRESHTOKEN_EXPIRE_TAG, refreshtokenexpiry);
			table.put(TOKENTYPE_TAG, tokentype);
		}else{
			table.put(AUTH_CODE_TAG, "default_authcode");
			table.put(TOKEN_TAG, DEFAULT_TOKEN);
			table.put(REFRESHTOKEN_TAG, DEFAULT_REFRESHTOKEN);
			table.put(EXPIRE_TAG, 0);
			table.put(REFRESHTOKEN_EXPIRE_TAG, 0);
			table.put(TOKENTYPE_TAG, TOKENTYPE_TAG);
		}
		table.put(MOBILE_TAG, mobile);
		// Written as strings to match the String checks in loadPrefs.
		table.put(TOKEN_RECEIVED_TAG, ""+tokenReceivedTime);
		
		table.put(OTP_TAG, oneTimeClick);
		table.put("otpSet", otpSet);
		table.put("otpStartTime", ""+otpStartTime);
		
		AgiPrefs.writeToPrefs(mContext, ANINO_SMART_PREFS, table);
		Log.d(TAG, "Saved preferences: mobile "+ mobile + ", tokenexpiry " + tokenexpiry + ", refreshtokenexpiry " + refreshtokenexpiry + ", tokenReceivedTime " + tokenReceivedTime + ", oneTimeClick " + oneTimeClick + ", otpSet " + otpSet);
	}
	
	/**
	 * A missing key or missing settings give an empty string rather than an exception.
	 */
	public String getData(String key){
		String result = "";
		try{
			result = smartJSON.getString(key);
		}catch(Exception ex){
			Log.d(TAG, key + " not found in data");
		}
		return result;
	}
	
	public String GetAuthURL(){
		String scope = CHARGETYPE_ANINO;
		// With one-time click off and itemCost 5, scope becomes "O_VL_chargeAmountAirtime
		// VL_5.00PHP"; with it on, scope is just chargeAmountAirtime.
		if (!oneTimeClick){
			scope = "O_VL_"+CHARGETYPE_ANINO + " VL_" + this.itemCost + ".00PHP";
		}
		
		// The host and client values come from the auth_url, client_id and redirect_uri settings;
		// response_type is fixed to code and state to 123.
		String auth_url = getData(AUTH_URL_TAG) + "?" + RESPONSE + "=" + RESPONSE_ANINO + "&" + CLIENT_ID + "=" + 
				getData(CLIENT_ID) + "&" + REDIRECT_URI + "=" + 
				getData(REDIRECT_URI) + "&" + SCOPE +"=" + scope + "&" + STATE + "=123";
		Log.d(TAG, "URL " + auth_url);
		return auth_url;
	}
	
	public String GetTokenURL(){
		return getData(TOKEN_URL_TAG);
	}
	
	public String GetPaymentURL(){
		return getData(PAYMENT_URL_TAG);
	}
	
	public String getCode(){
		return authorizationCode;
	}

	public String getMobile(){
		return mobile;
	}
	
	public String getToken(){
		return token;
	}
	
	public String getTokenType(){
		return tokentype;
	}
	
	public boolean hasToken(){
		// A usable token needs both a value other than the placeholder and an open window from
		// isTokenLive.
		boolean _hasToken = (token != DEFAULT_TOKEN);
		Log.d(TAG, "has token: "+_hasToken);
		return _hasToken && isTokenLive();
	}
	
	public boolean isTokenLive(){
		boolean isLive = false;
		// No received time or a zero expiry counts as not live.
		if (tokenReceivedTime != 0 && !tokenexpiry.equals("0")){
			long currenttimesecs = AgiUtils.getCurrentTimeSeconds();
			
			long tokenTime = Long.parseLong(tokenexpiry);
			// Example: expiry 3600, received at 1000, now 4500 gives 3490, below 3600, so the
			// token is live; at 4620 it gives 3610 and the token is not live.
			long timeLeft = (currenttimesecs - tokenReceivedTime) - TOKEN_TIMER_OFFSET;
			Log.d(TAG, "timeLeft: "+timeLeft);
			if (timeLeft < tokenTime) {
				isLive = true;
			}
		}
		return isLive;
	}
	
	/**
	 * Returns false without doing anything unless there is a receive time, both expiries are
	 * nonzero, there is a refresh token, and the access token is not live. It then returns true
	 * only when the refresh token is still inside its window and a refresh request has been sent.
	 */
	public boolean refreshCurrentToken(){
		boolean wasExpired = true;
		long currenttimesecs = 0;
		
		if (tokenReceivedTime == 0){
			return false;
		}
		if (tokenexpiry.equalsIgnoreCase("0") || refreshtokenexpiry.equalsIgnoreCase("0") ){
			return false;
		}
		boolean isDefaultRT = refreshtoken.equalsIgnoreCase(DEFAULT_REFRESHTOKEN);
		boolean isLive = isTokenLive();
		
		if (!isLive && !isDefaultRT){
			// do refresh;
			currenttimesecs = AgiUtils.getCurrentTimeSeconds();
			
			long tokenTime = Long.parseLong(refreshtokenexpiry);
			long timeLeft = (currenttimesecs - tokenReceivedTime) - TOKEN_TIMER_OFFSET;
			Log.d(TAG, "refresh timeLeft: "+timeLeft);
			// The refresh window is measured from the same received time. Example: refresh expiry
			// 7200, received at 1000, now 9000 gives 7990, not below 7200, so no request is sent
			// and false is returned.
			if (timeLeft < tokenTime) {
				AgiSmartLog.Log("Refreshing access token.");
				mAuth.refreshAccessToken(this, new AgiSmartRefreshTokenRequestHandler());
			}else{
				wasExpired = false;
			}
		}else{
			return false;
		}
		
		// True only means a request went out; the new token arrives later through
		// AgiSmartRefreshTokenRequestHandler.
		return wasExpired;
	}
	
	public String getRefreshToken(){
		return refreshtoken;
	}
	
	public boolean hasAuthorizationCode(String url){
		// Only the fixed REDIRECT_URI_ANINO constant is matched, not the redirect_uri setting used
		// in GetAuthURL.
		return url.startsWith(REDIRECT_URI_ANINO, 0);
	}
	
	public boolean setAuthorizationCode(String url){
		boolean hasCode = false;
		String foundCode = "";
		boolean error = false;
		
		if(hasAuthorizationCode(url)){
			try{
				List<NameValuePair> data = URLEncodedUtils.parse(new URI(url), "UTF-8");
				// An error or error_description parameter anywhere in the query cancels any code
				// found.
				for (NameValuePair nameValuePair : data) {
					if (nameValuePair.getName().contentEquals("code")){
						foundCode = nameValuePair.getValue();
						hasCode = true;
					}else if(nameValuePair.getName().contentEquals("error")){
						error = true;
					}else if(nameValuePair.getName().contentEquals("error_description")){
						error = true;
					}
				}
			}catch(Exception ex){
				// On a parse failure, the values read before it are still used below.
				Log.d(TAG, "Error in parsing for code in: " + url);
			} 
			if (hasCode && !error){
				// we have the auth code
				if (!foundCode.equals(authorizationCode)){
					authorizationCode = foundCode;
					savePrefs();
				}else{
					hasCode = false;
				}
			}
			if (error){
				hasCode = false;
			}
		}
		return hasCode;
	}
	
	/**
	 * Sets the receives token details
	 * @param _token - access token
	 * @param _refreshToken - refresh token
	 * @param _mobileNumber - subscriber number
	 * @param _expiry - token expiry time in seconds
	 * @param _refreshExpiry - refresh token expiry in seconds
	 */
	public void setTokenDetails(String _token, String _refreshToken, String _mobileNumber, String _expiry, String _refreshExpiry ){
		token = _token;
		refreshtoken = _refreshToken;
		tokenexpiry = _expiry;
		refreshtokenexpiry = _refreshExpiry;
		mobile = _mobileNumber;
		// Setting the received time restarts both expiry windows.
		this.tokenReceivedTime = AgiUtils.getCurrentTimeSeconds();
		savePrefs();
	}
	
	/**
	 * Sets the token details from getting a refresh token request
	 * @param _token - access token
	 * @param _refreshToken - refresh token
	 * @param _expiry - token expiry
	 */
	public void setRefreshTokenDetails(String _token, String _refreshToken, String _expiry){
		token = _token;
		refreshtoken = _refreshToken;
		tokenexpiry = _expiry;
		// A zero refresh expiry makes refreshCurrentToken return false until setTokenDetails
		// stores a new expiry, so one refresh at most follows each full token grant.
		refreshtokenexpiry = "0";
		tokenReceivedTime = AgiUtils.getCurrentTimeSeconds();
		savePrefs();
	}
	
	public void requestAccessToken(){
		Log.d(TAG, "requestAccessToken");
		mAuth.getAccessToken(this, new AgiSmartTokenRequestHandler());
	}
	
	/**
	 * itemCost feeds the scope built by GetAuthURL, so this must be called before that URL is
	 * built.
	 */
	public void setPurchaseDetails(String item, int cost, String itemDesc){
		this.itemName = item;
		this.itemCost = cost;
		this.itemDescription = itemDesc;
		Log.e(TAG, "setPurchaseDetails : " + item + ", " + cost + ", " + itemDesc);
	}
	
	public void startPurchase(){
		mAuth.sendPayment(this, new AgiSmartPaymentRequestHandler());
	}

	/**
	 * @return the mobile
	 */
	public String getMobileNumber() {
		return mobile;
	}
	
	/**
	 * @return oneTimeClick
	 */
	public boolean getOneTimeClick(){
		return oneTimeClick;
	}
	
	/**
	 * @param otp - one time click flag
	 */
	public void setOneTimeClick(boolean otp){
		oneTimeClick = otp;
		// Starts the window checked by isOTPset, and saves at once so that the new flag decides
		// whether tokens are persisted.
		otpSet = true;
		otpStartTime = AgiUtils.getCurrentTimeSeconds();
		savePrefs();
	}
	
	public boolean isOTPset() {
		
		if (otpSet){
			long currenttimesecs = AgiUtils.getCurrentTimeSeconds();
			long diffTime = currenttimesecs - otpStartTime;
			// If otp_expiry_secs is missing, getData returns an empty string and parseLong throws
			// NumberFormatException.
			long allowedValidity = Long.parseLong(getData(OTP_EXPIRY_TAG));
			// Example: validity 86400, started at 1000, now 90000 gives a diff of 89000, so the
			// window has closed.
			otpSet = allowedValidity > diffTime;
			
			// If not valid anymore, reset
			if (!otpSet) resetTokenData();
			Log.d(TAG, "isOTPset : " + otpSet+ ", allowedValidity " + allowedValidity + ", diff " + diffTime);
		}
		return otpSet;
	}
	
	public void resetAllData() {
		// Like resetTokenData, this does not call savePrefs.
		Log.d(TAG, "Reset ALL DATA");
		this.oneTimeClick = false;
		otpSet = false;
		otpStartTime = 0;
		resetTokenData();
	}
	
	public void resetTokenData(){
		token = DEFAULT_TOKEN;
		refreshtoken  = DEFAULT_REFRESHTOKEN;
		tokenReceivedTime = 0;
		tokenexpiry = "0";
		refreshtokenexpiry = "0";
	}
}

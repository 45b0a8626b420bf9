package com.cylanix.payment.smart;

import android.util.Log;

import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

public class AgiSmartRefreshTokenRequestHandler extends PostRequestHandler {

	private final String TAG = "agi_AgiSmartRefreshTokenRequestHandler";
	
	public AgiSmartRefreshTokenRequestHandler(){
		
	}
	
	/**
	 * Updates the shared smart data from a refresh response. It then posts either
	 * SMART_TOKEN_RECEIVED or SMART_TOKEN_FAILED, and posts nothing for a null response.
	 */
	@Override
	public void postProcess(String response) {
		Log.d(TAG, "postProcess");
		if (response != null){
			// These defaults are the key names. If parsing fails they stay as they are, and
			// refreshToken keeps "refresh_token" when the response has none.
			String accessToken = "access_token";
			String refreshToken = "refresh_token";
			String expiry = "expires_in";
			
			boolean isValidToken = false;
			
			try{
				JSONObject json = new JSONObject(response);
				accessToken = json.getString("access_token");
				expiry = json.getString("expires_in");
				isValidToken = true;
			}catch(JSONException ex){
				ex.printStackTrace();
				Log.d(TAG, "Error in parsing response");
			}
			if (isValidToken){
				// This is a substring test on the raw text, so the key is only looked for in the
				// JSON when that text appears somewhere; not found there, it is handled as missing.
				boolean hasJSONRefreshToken = response.contains("refresh_token");
				if (hasJSONRefreshToken){
					try{
						JSONObject json = new JSONObject(response);
						refreshToken = json.getString("refresh_token");
					}catch(JSONException ex){
						ex.printStackTrace();
						Log.d(TAG, "Error in parsing for refresh_token");
						AgiPaymentSmartManager.getInstance().getSmartData().setOneTimeClick(false);
					}
				}else{
					// No refresh token means no later refresh is possible, so one-time click is
					// turned off. That call also restarts the OTP window and saves prefs.
					AgiPaymentSmartManager.getInstance().getSmartData().setOneTimeClick(false);
				}
					
			}
			Log.d(TAG, "Found token, expiry: " +expiry);
			
			if (isValidToken){
				// store it
				AgiPaymentSmartManager.getInstance().getSmartData().setRefreshTokenDetails(accessToken, refreshToken, expiry);
				// add it to the Message Queue
				AgiPaymentSmartManager.postRunnable(new Runnable() {
		    		@Override
		    		public void run() {
		    			// Notify that the token was received
		    			AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("SMART_TOKEN_RECEIVED", null), 0);
		    		}
		    	});
			}else{
				// The failure message falls back to placeholder text when the response has no
				// error and error_description fields.
				final String errorRes = "description";
				String errorResult = "Error in getting Smart token";
				String errorDesc = "Error description";
				try{
					// special case to get error description
					JSONObject json = new JSONObject(response);
					errorResult = json.getString("error");
					errorDesc = json.getString("error_description");
				}catch(JSONException ex){
					Log.d(TAG, "Error in looking for Smart Auth Error");
				}
				final String errorMessge = errorResult + "\n\n "+errorRes+": "+errorDesc;
							
				// add it to the Message Queue
				AgiPaymentSmartManager.postRunnable(new Runnable() {
		    		@Override
		    		public void run() {
		    			AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("SMART_TOKEN_FAILED", errorMessge), 0);
		    		}
		    	});
			}
		}

	}

}

package com.cylanix.payment.smart;

import android.util.Log;

import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * **Smart Get Token data to be received:**
       
       `{"refresh_token_expires_in":"<seconds>","token_type":"Bearer","expires_in":"<seconds>","username":"<mobile number>","client_id":"<client id>","access_token":"<access token>","refresh_token":"<refresh token>"}`
	 */


public class AgiSmartTokenRequestHandler extends PostRequestHandler {
	
	/**
	 * Handles the token response body: on success stores the token details and posts
	 * SMART_TOKEN_RECEIVED, otherwise posts SMART_TOKEN_FAILED with the error text.
	 */
	private final String TAG = "agi_AgiSmartTokenRequestHandler"; 
	public void postProcess(String currentText)
	{
		Log.d(TAG, "postProcess: "+currentText);
		// A null body posts neither notification, so observers waiting for the token get no
		// callback at all.
		if(currentText!=null)
		{
			String token = "access_token" ;
			String refreshtoken = "refresh_token";
			String expiresIn = "expires_in";
			// Starts out equal to the access token's key; it is only replaced when
			// refresh_token_expires_in parses, so the stored value may be this key string.
			String refreshtokenExpiresIn = "expires_in";
			String username = "username";
			
			boolean found = false;
			try {
				// All three fields must parse; a single missing key leaves found false and takes
				// the failure path.
				JSONObject jsonResponse = new JSONObject(currentText);
		    	token = jsonResponse.getString("access_token"); //The Access Token for the application.
		    	expiresIn = jsonResponse.getString("expires_in"); //// The expiry time of the Access Token(In seconds). 
		    	username = jsonResponse.getString("username"); //The username..
		    	found = true;
		    	
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"Error in parsing: "+currentText);
			}

			if(found)
			{
				boolean searchforRefreshToken = true;
				// The contains check is on the raw text, so a key named only in a value also
				// passes; the JSON parse below decides.
				if (searchforRefreshToken && currentText.contains("refresh_token")) {
					try {
						JSONObject jsonResponse = new JSONObject(currentText);
						refreshtoken = jsonResponse.getString("refresh_token"); //The Refresh Token for the application.
						refreshtokenExpiresIn = jsonResponse.getString("refresh_token_expires_in"); //// The expiry time of the Refresh Token(In seconds). 
						// Stays true if either refresh field is missing, and then one-time click
						// is switched off.
						searchforRefreshToken = false;
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG,"Error in parsing for refresh_token : "+currentText);
					}
				}
					
				// not finding refresh token
				if(searchforRefreshToken)
				{
					AgiPaymentSmartManager.getInstance().getSmartData().setOneTimeClick(false);
				}
				
			}

			Log.d(TAG,"Found token: "+token + ", mobileNumber: "+username);
			if(found)
			{
				// SET TOKEN data on manager
				AgiPaymentSmartManager.getInstance().getSmartData().setTokenDetails(token, refreshtoken, username, expiresIn, refreshtokenExpiresIn);
				// Broadcast token received
				AgiPaymentSmartManager.postRunnable(new Runnable() {
					
					public void run() {
						AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("SMART_TOKEN_RECEIVED",null),0);
					}
				});
			
			}
			else
			{
				// These defaults stay when the body has no error or error_description, so the
				// message still has content.
				String error = "Error in getting Smart token";
				String errordesc = "Error description";
				try {
					JSONObject jsonResponse = new JSONObject(currentText);
				    error = jsonResponse.getString("error"); //The error name.
				    errordesc = jsonResponse.getString("error_description"); //The error description.
				} catch (JSONException e) {
					Log.d(TAG,"Error in looking for Globe Auth Error: "+currentText);
				}
				
				// Example: error "invalid_grant" and description "expired" give "invalid_grant\n\n
				// description: expired".
				final String errorMessge = error + "\n\n description: " + errordesc;
				// Failed to get token - broadcast token failure
				AgiPaymentSmartManager.postRunnable(new Runnable() {
					
					public void run() {
						AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("SMART_TOKEN_FAILED",errorMessge),0);
					}
				});
			
			}
		}
	}

}

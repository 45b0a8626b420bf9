package com.cylanix.payment.globe;

import android.util.Log;

import com.cylanix.payment.globe.globelabs.api.PostRequestHandler;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the token response: on success, stores the token and mobile number in globeData and
 * posts GLOBE_TOKEN_RECEIVED; otherwise posts GLOBE_TOKEN_FAILED with the error text.
 */
public class AgiPaymentPostAuthRequestHandler extends PostRequestHandler {
	private final String TAG = "agi_AgiPaymentPostAuthRequestHandler";
	
	public AgiPaymentPostAuthRequestHandler() {
		super();
	}

	// inherits all base properties, just add additional functionality.
	@Override
	
	// overriding the post process mechanism of the base class.
	// in this case, we are trying to parse out the Access Token and Mobile Number.
	public void postProcess(String jsonResult) {
		// These initial values are only placeholders; they are stored only if both keys parse.
		String access_token = "access_token";
		String subscriber_mobile = "subscriber_number";
		
		Log.d(TAG, "postProcess");
		boolean validJSON = false;
		try {
			JSONObject jobject = new JSONObject(jsonResult);
			access_token = jobject.getString("access_token");
			subscriber_mobile = jobject.getString("subscriber_number");
			// if no exception was raised in getting the params, the fields exist.
			validJSON = true;
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "Error in parsing: " + jsonResult);
		}

		// Logs the placeholder text when parsing failed.
		Log.d(TAG, "Found token, mobileNumber: " + subscriber_mobile);
		
		if(validJSON) {
			// we have received valid data from the response. store the data internally.
			AgiPaymentGlobeManager.getInstance().getGlobeData().setTokenAndMobile(access_token, subscriber_mobile);
			
			// note the use of postRunnable: the notification is posted on the UI thread.
			AgiPaymentGlobeManager.postRunnable(new Runnable(){
				public void run() {
					AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("GLOBE_TOKEN_RECEIVED", null), 0L);
				}
			});
		} else {
			// if the JSON is not valid, extract the error message from it.
			String errorMessge = "Error in getting Globe token";
			
			try {
				// look for an "error" field in the response.
				JSONObject jobject = new JSONObject(jsonResult);
				// An "error" field in the response replaces the generic message; if it is absent,
				// the generic message is kept.
				errorMessge = jobject.getString("error");
				
			} catch (JSONException e) {
				Log.d(TAG, "Error in looking for Globe Auth Error: " + jsonResult);
			}

			final String errorMessge2 = errorMessge;
			
			// note the use of postRunnable: the notification is posted on the UI thread.
			AgiPaymentGlobeManager.postRunnable(new Runnable() {
				public void run() {
					AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("GLOBE_TOKEN_FAILED",errorMessge2), 0L);
				}
			});
		}
	}

}

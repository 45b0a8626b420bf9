package com.cylanix.payment.globe;

import android.util.Log;

import com.cylanix.payment.globe.globelabs.api.PostRequestHandler;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a charge response; the item name must be set before the request, since the response does
 * not carry it.
 */
public class AgiPaymentPostTransactionRequestHandler extends PostRequestHandler {
	private final String TAG = "agi_AgiPaymentPostTransactionRequestHandler";
	
	private String itemPurchased = "";
	public void setItemPurchased(String _itemPurchased) {
		itemPurchased = _itemPurchased;
	}
	
	public AgiPaymentPostTransactionRequestHandler() {
		super();
	}

	// overriding the post process mechanism of the base class.
	// in this case, we are trying to parse the transaction result.
	@Override
	public void postProcess(String jsonResult) {
		// Validity depends entirely on the JSON structure parsed by the transaction data
		// constructor.
		final AgiPaymentGlobeTransactionData transactionData = new AgiPaymentGlobeTransactionData(jsonResult);
		
		// set the itemname in the transaction data.
		// this is here since we set this value in the RequestHandler.
		transactionData.itemName = itemPurchased;
		
		if(transactionData.isValid()) {
			Log.d(TAG, "TRANSACTION VALID: " + jsonResult);
			
			// note the use of postRunnable: the notification is posted on the UI thread.
			AgiPaymentGlobeManager.postRunnable(new Runnable() {
				public void run() {
					// save the transaction info in preferences.
					transactionData.savePrefs(AgiPaymentGlobeManager.getInstance().getContext());
					AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("GLOBE_PURCHASE_COMPLETE", transactionData), 0L);
				}
			});
			
		} else {
			/*
			 * - failed to purchase.
			 * */
			
			// if the JSON is not valid, extract the error message from it.
			String errorMsg = jsonResult;
			try {
				// look for an "error" field in the response.
				JSONObject jobject = new JSONObject(jsonResult);
				errorMsg = jobject.getString("error");
			} catch (JSONException e) {
				Log.d(TAG, "Error getting transaction error message " + e.toString());
			}
			
			final String errorMsgFinal = errorMsg;
			
			// note the use of postRunnable: the notification is posted on the UI thread.
			AgiPaymentGlobeManager.postRunnable(new Runnable() {
				public void run() {
					AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("GLOBE_PURCHASE_FAILED", errorMsgFinal), 0L);
				}
			});
		}
		
	}
}

/*
 * Handles a payment response by parsing it into transaction data. It then posts either
 * SMART_PURCHASE_COMPLETE or SMART_PURCHASE_FAILED, each carrying that data, through runnables
 * queued by the manager. A null response posts nothing.
 */
package com.cylanix.payment.smart;

import android.util.Log;

import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

public class AgiSmartPaymentRequestHandler extends PostRequestHandler {
	private final String TAG = "agi_AgiSmartPaymentRequestHandler";
	
	
	public AgiSmartPaymentRequestHandler(){
		
	}

	@Override
	public void postProcess(String response) {
		Log.d(TAG, "postProcess: " + response);
		if (response != null){
			final AgiSmartTransactionData resultData = new AgiSmartTransactionData(response);
			if(resultData.isResultSuccessful()){
				// Send purchase notification
				// add it to the Message Queue
				AgiPaymentSmartManager.postRunnable(new Runnable() {
		    		@Override
		    		public void run() {
		    			AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("SMART_PURCHASE_COMPLETE", resultData), 0);
		    		}
		    	});
			}else{
				String errorReport = resultData.getErrorReport();
				// errorReport is only worked out and logged here; the failure notification carries
				// resultData, not this string.
				if (!resultData.hasError()){
					errorReport = resultData.getData("responseDesc");
					Log.e(TAG, "ERROR: "+errorReport);
				}
				AgiPaymentSmartManager.postRunnable(new Runnable() {
		    		@Override
		    		public void run() {
		    			AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("SMART_PURCHASE_FAILED", resultData), 0);
		    		}
		    	});
			}
		}		
	}
	
}

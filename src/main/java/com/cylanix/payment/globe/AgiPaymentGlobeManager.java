package com.cylanix.payment.globe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.cylanix.payment.globe.activity.AgiPaymentGlobeAuthActivity;
import com.cylanix.payment.globe.activity.AgiPaymentGlobeMainActivity;
import com.cylanix.payment.globe.globelabs.api.GlobeApi;
import com.cylanix.payment.globe.globelabs.api.Payment;
import com.cylanix.payment.globe.globelabs.api.PostRequestHandler;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

/**
 * Singleton coordinating Globe authorization, subscriber check and charge; every step is driven by
 * notifications from the notification center, and purchaseInProgress gates the chain.
 */
public class AgiPaymentGlobeManager {
	// a Singleton class.
	private static AgiPaymentGlobeManager sharedInstance = null;
	
	private static final String TAG = "agi_AgiPaymentGlobeManager";
	
	// the Context or Activity where Globe purchasing will occur.
	private Activity mRootActivity;
	private Context mcontext;
	
	// a GlobeData instance which will hold Globe-related information.
	private AgiGlobeData globeData;
	
	// request handlers, to handle the result of the POST requests.
	private AgiPaymentPostAuthRequestHandler globeRequestHandler;
	
	// a flag that indicates if there is an ongoing purchase.
	private boolean purchaseInProgress = false;
	
	// cost of the item to be bought.
	private float itemCost = 1;
	private String itemName = "item";
	
	// initialize the Singleton instance.
	public static void initialize(Activity rootActivity) {
		// A second initialize call is ignored, so a later Activity never replaces the first root
		// activity until destroy() clears the instance.
		if(sharedInstance == null) {
			sharedInstance = new AgiPaymentGlobeManager();
			
			// immediately set the instance variables if successfully instantiated.
			if(sharedInstance != null) {
				sharedInstance.mRootActivity = rootActivity;
				sharedInstance.mcontext = rootActivity;
				sharedInstance.globeData = new AgiGlobeData(sharedInstance.mcontext);
				sharedInstance.globeRequestHandler = new AgiPaymentPostAuthRequestHandler();
				sharedInstance.purchaseInProgress = false;
			}
			
			// we listen for these specific globe notifications.
			AgiPaymentNotificationCenter.initialize();
			// Each observer is registered by method name, so renaming any handler below breaks its
			// notification without a compile error.
			AgiPaymentNotificationCenter.defaultCenter().addObserver(sharedInstance, "authorizationComplete", "GLOBE_AUTHORIZATION_COMPLETE", null);
			AgiPaymentNotificationCenter.defaultCenter().addObserver(sharedInstance, "authorizationFailed", "GLOBE_AUTHORIZATION_FAILED", null);
			AgiPaymentNotificationCenter.defaultCenter().addObserver(sharedInstance, "tokenReceived", "GLOBE_TOKEN_RECEIVED", null);
			AgiPaymentNotificationCenter.defaultCenter().addObserver(sharedInstance, "tokenFailed", "GLOBE_TOKEN_FAILED", null);
			AgiPaymentNotificationCenter.defaultCenter().addObserver(sharedInstance, "purchaseCompleted", "GLOBE_PURCHASE_COMPLETE", null);
			AgiPaymentNotificationCenter.defaultCenter().addObserver(sharedInstance, "purchaseFailed", "GLOBE_PURCHASE_FAILED", null);
			AgiPaymentNotificationCenter.defaultCenter().addObserver(sharedInstance, "subscriberCheckDone", "AGI_SUBSCRIBER_CHECK_GLOBE_DONE", null);
		}
	}
	
	public static AgiPaymentGlobeManager getInstance() {
		if(sharedInstance == null) {
			// Callers such as the request handlers reach this from callbacks; if destroy() ran
			// first, they throw here instead of returning null.
			throw new RuntimeException("AgiPaymentGlobeManager not yet initialized! Call initialize() first!");
		}
		return sharedInstance;
	}
	
	public static Activity getRootController() {
		return( sharedInstance != null ? sharedInstance.mRootActivity : null );
	}
	
	public Context getContext() {
		return(mcontext);
	}
	
	public static PostRequestHandler getRequestHandler() {
		return( sharedInstance != null ? sharedInstance.globeRequestHandler : null );
	}
	
	public AgiGlobeData getGlobeData() {
		return(globeData);
	}
	// #begin GLOBE PURCHASE PROCESS.
	
	public void purchase(float itemCost, String itemDescription) {
		// purchaseInProgress is set only when ready, so a failed readiness check leaves the flag
		// as the caller had it.
		if(!isGlobePurchaseReady()) {
			AgiGlobeLog.Log("Globe Authorization Needed ");
			Toast.makeText(mcontext, "Globe Authorization Needed ", Toast.LENGTH_LONG).show();
		} else {
			AgiGlobeLog.Log("Purchasing.");
			// set the flag indicating that a purchase is ongoing.
			purchaseInProgress = true;
			
			// put item name and item cost to globe data.
			globeData.setItemDetails(itemDescription, String.valueOf(itemCost));
			
			// request a subscriber check before charging.
			requestSubscriberCheck();
		}
	}
	
	/**
	 * Runs only after a subscriber check completes while purchaseInProgress is set; uses the item
	 * details stored in globeData, not the arguments of purchase().
	 */
	private void startPurchaseProcess() {
		// we seem to have all the data we need, so start purchase...
		String access_token = globeData.getAccessToken();
		String subscriber_number = globeData.getMobileNumber();
		
		Log.d(TAG, "reference number: " + globeData.getReferenceNumber());
		// The reference code is advanced before every charge, so each charge attempt carries a new
		// reference even when a previous one failed.
		globeData.updateReferenceCode();
		
		// get a new reference code.
		String reference_code = globeData.getReferenceNumber();
		
		Log.d(TAG, "new reference number: " + reference_code);
		
		GlobeApi globe = new GlobeApi();
		Payment pay = globe.payment(access_token, subscriber_number);
		
		// the Handler that receives the result of the transaction.
		AgiPaymentPostTransactionRequestHandler transactionHandler = new AgiPaymentPostTransactionRequestHandler();
		// let the transaction handler know what item is being purchased.
		transactionHandler.setItemPurchased(globeData.getItemName());
		// The cost was stored as text by String.valueOf(float), so 1.5f round-trips as "1.5" and
		// parses back to 1.5.
		pay.charge(Float.parseFloat(globeData.getItemCost()), reference_code, transactionHandler);
	}
	
	/*
	 * - starts the purchase process.
	 * - starts Purchase in Globe Main activity.
	 * */
	public void purchaseItem(String itemName, float itemCost) {
		// Only one purchase at a time; a second request shows a toast and leaves the running
		// purchase's item details untouched.
		if(purchaseInProgress) {
			broadcastPurchaseOngoing();
		} else {
			// set the flag indicating that a purchase is ongoing.
			purchaseInProgress = true;
			this.itemName = itemName;
			this.itemCost = itemCost;
			
			// put item name and item cost to globe data.
			getGlobeData().setItemDetails(itemName, String.valueOf(itemCost));
			
			// start the Globe main activity.
			Intent i = new Intent(getInstance().mRootActivity, AgiPaymentGlobeMainActivity.class);
			getInstance().mRootActivity.startActivity(i);
		}
	}
	
	/**
	 * Uses the itemCost and itemName saved by purchaseItem; the defaults 1 and "item" apply if
	 * purchaseItem was never called.
	 */
	public void continuePurchase() {
		if(isGlobePurchaseReady()) {
			// if we have a globe token, go directly to purchase.
			purchase(itemCost, itemName);
		} else {
			// if we don't have a token yet, go to authorization activity.
			showGlobeLoginView();
		}
	}
	
	// #end GLOBE PURCHASE PROCESS.
	
	// #begin GLOBE AUTHORIZATION PROCESS.
	
	public static void showGlobeLoginView() {
		AgiGlobeLog.Log("Showing Globe authorization.");
		// getRootController() is null after destroy() or before initialize, so this call throws in
		// that case.
		getRootController().runOnUiThread(new Runnable(){
			public void run() {
				// Make sure the root activity is valid!
				if(getInstance().mRootActivity != null ) {
					Intent i = new Intent(getInstance().mRootActivity, AgiPaymentGlobeAuthActivity.class);
					
					String url = getInstance().getGlobeData().getLoginUrl();
					i.putExtra("URL_KEY", url);
					// The auth activity receives the login URL plus an exit marker; "_none_" is
					// passed as given.
					i.putExtra("EXIT_ON_URL", "_none_");
					getInstance().mRootActivity.startActivity(i);
				} else {
					Log.e(TAG, "showGlobeLoginView failed");
				}
				
			}
		});
	}
	
	public static void requestAccessToken() {
		AgiGlobeLog.Log("Requesting access token.");
		if(sharedInstance != null) {
			// A fresh handler per request; its postProcess stores the token and posts
			// GLOBE_TOKEN_RECEIVED or GLOBE_TOKEN_FAILED.
			sharedInstance.getGlobeData().requestAccessToken(new AgiPaymentPostAuthRequestHandler());
		}
	}
	
	public static boolean isGlobePurchaseReady() {
		return(sharedInstance != null ? sharedInstance.getGlobeData().isPurchasingReady(): false);
	}
	
	// runs the given Runnable on the root activity's UI thread.
	public static void postRunnable(Runnable runnable) {
		if(sharedInstance != null) {
			sharedInstance._postRunnable(runnable);
		}
	}
	
	/**
	 * Does nothing when there is no root activity, so the posted notification is silently dropped.
	 */
	private void _postRunnable(Runnable runnable) {
		Activity act = getRootController();
		if(act != null) {
			act.runOnUiThread(runnable);
		}
	}
	// #end GLOBE AUTHORIZATION PROCESS.
	
	// #begin GLOBE CALLBACK HANDLERS.
	public void authorizationComplete(AgiPaymentNotification notification) {
		Log.d(TAG, "authorizationComplete");
	}
	
	// if the authorization fails (and was not cancelled), broadcast the failure.
	public void authorizationFailed(AgiPaymentNotification notification) {
		Log.d(TAG, "authorizationFailed");
		String error = (String) (notification.getObject());
		// A null error object throws here; any message containing "cancelled" ends without a
		// failure broadcast and without clearing purchaseInProgress.
		if(!error.contains("cancelled")) broadcastTransactionFailed("GLOBE Authorization Failed");
	}
	
	public void tokenReceived(AgiPaymentNotification notification) {
		Log.d(TAG, "tokenReceived");
		// A token arriving with no purchase pending is only stored, so authorization alone never
		// triggers a charge.
		if(purchaseInProgress) {
			// Make sure subscriber number also represents a Globe subscriber.
			requestSubscriberCheck();
		}
	}
	
	// broadcast globe subscriber check request.
	private void requestSubscriberCheck() {
	
		// Posting on the UI thread keeps this notification ordered with the others this class
		// posts.
		postRunnable(new Runnable(){
			public void run() {
				AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_SUBSCRIBER_CHECK_REQUESTED", null), 0L);
			}
		});
	}
	
	// once the subscriber check is done, continue purchase.
	public void subscriberCheckDone(AgiPaymentNotification notification) {
		// Ignored when no purchase is pending, so a stray check result cannot start a charge.
		if(purchaseInProgress) {
			startPurchaseProcess();
		}
	}
	
	// if the Token request failed, broadcast the failure.
	public void tokenFailed(AgiPaymentNotification notification) {
		Log.d(TAG, "tokenReceived");
		broadcastTransactionFailed("GlobeToken Request Failed \n\n Error: " + (String) (notification.getObject()));
	}
	
	// if the purchase completed without error, broadcast the transaction details.
	public void purchaseCompleted(AgiPaymentNotification notification) {
		AgiPaymentGlobeTransactionData paymentData = (AgiPaymentGlobeTransactionData)(notification.getObject());
		Log.d(TAG, "PURCHASE COMPLETED " + paymentData.getDetails());
		
		// Cleared before the broadcast so a listener reacting to AGI_PURCHASE_COMPLETED can start
		// the next purchase.
		purchaseInProgress = false;

		// Pipe-separated: itemName|mobile|totalCharged|referenceCode|serverRefCode.
		final String result = paymentData.getListedDetails();
		postRunnable(new Runnable(){
			public void run() {
				AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_PURCHASE_COMPLETED",result), 0L);
			}
		});
	}
	// if the purchase failed, broadcast the failure.
	public void purchaseFailed(AgiPaymentNotification notification) {
		Log.d(TAG, "GLOBE PURCHASE FAILED " + (String) (notification.getObject()));
		final String errorMessage = (String) (notification.getObject());
		// if the error is due to an invalid access token, reset the Globe credentials
		// so that Globe Authorization will be requested next time.
		final String errorString = "Invalid access_token";
		// Only this error text clears the stored credentials, so the next purchase goes through
		// authorization again; other failures keep the token.
		if(errorMessage.contains(errorString)) {
			globeData.resetGlobeCredentials();
		}
		broadcastTransactionFailed("Globe Purchasing Failed. \n\n Error:" + errorMessage);
	}
	
	// if the resulting error is due to a failed transaction, broadcast an error message.
	public void broadcastTransactionFailed(String errorMessage) {
		// reset the purchaseInProgress flag.
		purchaseInProgress = false;
		
		// show a temporary message, just in case someone sees this and listens.
		Toast.makeText(mcontext, "Error:" + errorMessage, 2).show();
		
		// broadcast this purchase failure so the application logic can respond.
		final String noteMessage = errorMessage;
		// Every failure path funnels here, so this is where purchaseInProgress is cleared after an
		// error.
		postRunnable(new Runnable(){
			public void run() {
				AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_PURCHASE_FAILED",noteMessage), 0L);
			}
		});
	}
	
	public void broadcastTransactionCancelled(String errorMessage) {
		// reset the purchaseInProgress flag.
		purchaseInProgress = false;
		
		// show a temporary message, just in case someone sees this and listens.
		Toast.makeText(mcontext, "Transaction Cancelled.\n" + errorMessage, 2).show();
		
		// broadcast this purchase cancellation so the application logic can respond.
		final String noteMessage = errorMessage;
		postRunnable(new Runnable() {
			public void run() {
				AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_PURCHASE_CANCELLED",noteMessage), 0L);
			}
		});
	}
	
	public void broadcastPurchaseOngoing() {
		final String noteMessage = "Cannot start a new purchase while processing " +getGlobeData().getItemName();
		Toast.makeText(mcontext, noteMessage , 2).show();
	}
	
	public void resetPurchaseFlag() {
		purchaseInProgress = false;
	}
	// #end GLOBE CALLBACK HANDLERS.
	
	// get the subscriber mobile number.
	public String getMobileNumber() {
		String mobileNumber = AgiGlobeData.DEFAULT_MOBILE;
		if(globeData != null) {
			mobileNumber = globeData.getMobileNumber();
		}
		return(mobileNumber);
	}
	
	public String getPurchaseItem() {
		String purchaseItem = "globepurchase";
		
		if(globeData != null) {
			purchaseItem = globeData.getItemName();
		}
		return(purchaseItem);
	}
	
	// Cleanup.
	public static void destroy() {
		if(sharedInstance != null) {
			// The observers registered in initialize go with the instance.
			AgiPaymentNotificationCenter.defaultCenter().removeObserver(sharedInstance);
			sharedInstance = null;
		}
	}
}

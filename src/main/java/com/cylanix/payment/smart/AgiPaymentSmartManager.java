/*
 * Runs a purchase flow as a single shared instance: initialize() stores the host activity, creates
 * a Handler and an AgiSmartData, and registers the instance with AgiPaymentNotificationCenter
 * under seven notification names, each paired with the name of one of its listener methods.
 * purchaseItem() records the item and opens the main purchase activity, and
 * continuePostOTPPurchase() then raises purchaseInProgress and chooses between a subscriber check,
 * a token refresh and the web authorization view. Incoming notifications move the flow on, from
 * token received to subscriber check request to startPurchase(). Results go back out as AGI_
 * notifications, posted on the UI thread of the root activity. getInstance() throws until
 * initialize() has run.
 */
package com.cylanix.payment.smart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;
import com.cylanix.payment.smart.activity.AgiPaymentSmartMainActivity;
import com.cylanix.payment.smart.activity.AgiPaymentSmartWebActivity;

public class AgiPaymentSmartManager {

	private static final String TAG = "agi_PaymentSmartManager";

	/**
	 * Null until initialize() and again after destroy(); most static helpers test it and do
	 * nothing when null, while getInstance() throws.
	 */
	private static AgiPaymentSmartManager sharedInstance;
	private Activity mRootActivity;
	private Context mcontext;

	/**
	 * Static, so destroy() leaves it in place; the next initialize() builds a new one because
	 * sharedInstance is null again.
	 */
	private static AgiSmartData smartData;

	private Handler eventHandler;
	/**
	 * Set true only in continuePostOTPPurchase(), cleared by initialize(), purchaseCompleted(),
	 * the failure and cancel broadcasts and resetPurchaseFlag(); purchaseItem(), tokenReceived()
	 * and subscriberCheckDone() all check it.
	 */
	private boolean purchaseInProgress = false;

	/**
	 * Only the first call, or the first after destroy(), builds and registers the instance, but
	 * every call clears the purchase flag. new Handler() binds to the calling thread's Looper, so
	 * delayed posts run on that thread.
	 */
	public static void initialize(Activity activity) {

		if (sharedInstance == null) {
			sharedInstance = new AgiPaymentSmartManager();
			if (sharedInstance != null) {
				sharedInstance.mRootActivity = activity;
				sharedInstance.mcontext = activity;
				sharedInstance.eventHandler = new Handler();
				sharedInstance.purchaseInProgress = false;

				smartData = new AgiSmartData(sharedInstance.mcontext);
			}

			// Register for notifications
			AgiPaymentNotificationCenter.initialize();

			AgiPaymentNotificationCenter.defaultCenter().addObserver(
					sharedInstance, "authorizationComplete",
					"SMART_AUTHORIZATION_COMPLETE", null);

			AgiPaymentNotificationCenter.defaultCenter().addObserver(
					sharedInstance, "authorizationFailed",
					"SMART_AUTHORIZATION_FAILED", null);

			AgiPaymentNotificationCenter.defaultCenter().addObserver(
					sharedInstance, "tokenReceived", "SMART_TOKEN_RECEIVED",
					null);

			AgiPaymentNotificationCenter.defaultCenter().addObserver(
					sharedInstance, "tokenFailed", "SMART_TOKEN_FAILED", null);

			AgiPaymentNotificationCenter.defaultCenter().addObserver(
					sharedInstance, "purchaseCompleted",
					"SMART_PURCHASE_COMPLETE", null);

			AgiPaymentNotificationCenter.defaultCenter().addObserver(
					sharedInstance, "purchaseFailed", "SMART_PURCHASE_FAILED",
					null);

			AgiPaymentNotificationCenter.defaultCenter().addObserver(
					sharedInstance, "subscriberCheckDone",
					"AGI_SUBSCRIBER_CHECK_SMART_DONE", null);
		}

		// Runs on repeat calls too, so calling initialize() during a purchase makes later
		// tokenReceived and subscriberCheckDone notifications stop short of buying.
		getInstance().resetPurchaseFlag();
	}

	public static void activityStopped() {}

	public static AgiPaymentSmartManager getInstance() {
		if (sharedInstance == null) {
			throw new RuntimeException(
					"AgiPaymentSmartManager not yet initialized! Call initialize() first!");
		}

		return sharedInstance;
	}

	/**
	 * Unlike getInstance(), returns null instead of throwing when the manager is not initialized.
	 */
	public static Activity getRootController() {

		AgiPaymentSmartManager smartManager = AgiPaymentSmartManager.sharedInstance;
		if (smartManager != null) {
			return smartManager.mRootActivity;
		}
		return null;
	}

	public AgiSmartData getSmartData() {
		return smartData;
	}

	/**
	 * Builds the authorization URL from AgiSmartData inside the runnable, so the URL reflects the
	 * data at the moment it runs on the UI thread, not when it was queued.
	 */
	public static void ShowSmartWebView() {

		AgiSmartLog.Log("Showing smart authorization.");

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (AgiPaymentSmartManager.getInstance().mRootActivity != null) {
					String url = AgiPaymentSmartManager.getInstance()
							.getSmartData().GetAuthURL();

					boolean BUSE_NATIVE_VIEWER = true;

					// With the flag set to true, the URL opens in AgiPaymentSmartWebActivity,
					// passed under the URL_KEY extra.
					if (BUSE_NATIVE_VIEWER) {
						Intent intent = new Intent(
								AgiPaymentSmartManager.getInstance().mRootActivity,
								AgiPaymentSmartWebActivity.class);

						intent.putExtra("URL_KEY", url);
						intent.putExtra("EXIT_ON_URL",
								"_none_");

						AgiPaymentSmartManager.getInstance().mRootActivity
								.startActivity(intent);

					} else {
						Intent intent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(url));
						AgiPaymentSmartManager.getInstance().mRootActivity
								.startActivity(intent);
					}

				} else {
					Log.e(TAG, "ShowSmartWebView failed");
				}
			}
		};

		getRootController().runOnUiThread(runnable);
	}

	public static void refreshAccessToken() {

		AgiPaymentSmartManager smartManager = AgiPaymentSmartManager.sharedInstance;
		if (smartManager != null) {
			smartManager.getSmartData().refreshCurrentToken();
		}
	}

	public static void requestAccessToken() {

		AgiPaymentSmartManager smartManager = AgiPaymentSmartManager.sharedInstance;
		if (smartManager != null) {
			AgiSmartLog.Log("Requesting access token");
			smartManager.getSmartData().requestAccessToken();
		}
	}

	/**
	 * If a purchase is in progress, only a toast is shown and the stored details stay unchanged.
	 * The flag is raised later, in continuePostOTPPurchase(), so two calls made before then both
	 * overwrite the details and both start the activity.
	 */
	public static void purchaseItem(String a_item, int a_cost,
			String a_serviceName) {

		Log.e(TAG, "purchaseItem " + a_item + ", " + a_cost + ", "
				+ a_serviceName);

		AgiPaymentSmartManager smartManager = AgiPaymentSmartManager.sharedInstance;
		if (smartManager != null) {
			if (smartManager.purchaseInProgress) {
				Log.d(TAG, "Purchase is ongoing");
				smartManager.broadcastPurchaseOngoing();
				return;
			}

			smartManager.getSmartData().setPurchaseDetails(a_item, a_cost,
					a_serviceName);

			Intent intent = new Intent(
					getInstance().mRootActivity,
					AgiPaymentSmartMainActivity.class);

			getInstance().mRootActivity.startActivity(intent);
		}
	}

	/**
	 * The flag is raised before branching so that later tokenReceived and subscriberCheckDone
	 * calls go on to buy. With a token and one-time click, the subscriber check starts at once.
	 * Without one-time click, the web view opens whether or not a token exists. With one-time
	 * click but no token, a refresh is tried, and the web view opens only if refreshCurrentToken()
	 * returns false.
	 */
	public void continuePostOTPPurchase() {
		boolean bHaveToken = getSmartData().hasToken();
		boolean bOTP = getSmartData().getOneTimeClick();
		this.purchaseInProgress = true;
		if (bHaveToken && bOTP) {
			// Check subscriber.
			requestSubscriberCheck();
		} else {
			if (!bOTP) {
				// Not an OTP purchase, so request auth.
				ShowSmartWebView();
			} else {
				// Attempt to refresh the current token.
				if (!getSmartData().refreshCurrentToken()) {
					// Show the SMART authorization web view.
					ShowSmartWebView();
				}
			}
		}
	}

	/**
	 * runOnUiThread runs the task at once when called on the UI thread and queues it otherwise.
	 * The task is dropped without notice when there is no instance or no root activity.
	 */
	public static void postRunnable(Runnable a_runnable) {
		AgiPaymentSmartManager smartManager = AgiPaymentSmartManager.sharedInstance;
		if (smartManager != null) {
			smartManager._postRunnable(a_runnable);
		}
	}

	private void _postRunnable(Runnable a_runnable) {
		Activity currentRootController = getRootController();
		if (currentRootController != null) {
			currentRootController.runOnUiThread(a_runnable);
		}
	}

	public static void postDelayed(Runnable a_runnable, int ai_TimeMS) {
		AgiPaymentSmartManager smartManager = AgiPaymentSmartManager.sharedInstance;
		if (smartManager != null) {
			smartManager._postDelayed(a_runnable, ai_TimeMS);
		}
	}

	/**
	 * Runs after the delay on the thread whose Looper the handler got in initialize(), not
	 * necessarily the UI thread.
	 */
	private void _postDelayed(Runnable a_runnable, int ai_TimeMS) {
		eventHandler.postDelayed(a_runnable, ai_TimeMS);
	}

	// Notification listeners.
	public void authorizationComplete(AgiPaymentNotification notification) {

		Log.d(TAG, "authorizationComplete");
	}

	/**
	 * A null object is only logged. A string containing "cancelled" is ignored and leaves
	 * purchaseInProgress as it was. Any other string goes through broadcastTransactionFailed(),
	 * which clears the flag. A non-String object fails the cast.
	 */
	public void authorizationFailed(AgiPaymentNotification notification) {

		Log.d(TAG, "authorizationFailed");
		if (notification.getObject() == null) {
			Log.d(TAG, "authorizationFailed - null message");
		} else if (!((String) notification.getObject()).contains("cancelled")) {
			broadcastTransactionFailed("SMART Authorization Failed");
		}
	}

	/**
	 * A token that arrives with no purchase in progress, for example after a plain
	 * refreshAccessToken(), is only logged.
	 */
	public void tokenReceived(AgiPaymentNotification notification) {
		Log.d(TAG, "tokenReceived");

		if (this.purchaseInProgress) {
			requestSubscriberCheck();
		}
	}

	/**
	 * The reply, AGI_SUBSCRIBER_CHECK_SMART_DONE, arrives in subscriberCheckDone(), which then
	 * starts the purchase.
	 */
	private void requestSubscriberCheck() {

		AgiSmartLog.Log("Checking subscriber.");

		// Send subscriber check notification.
		Runnable a_runnable = new Runnable() {
			@Override
			public void run() {
				AgiPaymentNotificationCenter
						.defaultCenter()
						.postNotification(
								AgiPaymentNotification
										.notificationWithName(
												"AGI_SUBSCRIBER_CHECK_REQUESTED",
												null), 0);
			}
		};

		postRunnable(a_runnable);
	}

	public void subscriberCheckDone(AgiPaymentNotification notification) {
		// Request purchase.
		if (this.purchaseInProgress) {
			AgiSmartLog.Log("Purchasing.");
			getSmartData().startPurchase();
		} else {
			Log.d(TAG, "subscriberCheckDone - purchaseInProgress is false");
		}
	}

	public void tokenFailed(AgiPaymentNotification notification) {

		Log.d(TAG, "tokenFailed");

		AgiSmartLog.Log("Failed to get SMART token.");
		broadcastTransactionFailed("SMART Token Request Failed \n\n Error: "
				+ (String) notification.getObject());
	}

	/**
	 * The flag is cleared before anything else, so a new purchaseItem() call is accepted even
	 * while the completion notification is still queued. The object must be an
	 * AgiSmartTransactionData. The posted result is the item name followed directly by
	 * getListedDetails(), with no separator.
	 */
	public void purchaseCompleted(AgiPaymentNotification notification) {
		Log.d(TAG, "PURCHASE COMPLETED ");

		this.purchaseInProgress = false;

		AgiSmartLog.Log("Purchased " + getPurchaseItem());
		Toast.makeText(mcontext, "Purchased " + getPurchaseItem(),
				2).show();

		AgiSmartTransactionData smartTransactionData = (AgiSmartTransactionData) notification
				.getObject();

		final String result = getSmartData().itemName
				+ smartTransactionData.getListedDetails();

		// send "purchase completed" notification on the UI thread
		Runnable a_runnable = new Runnable() {
			@Override
			public void run() {
				AgiPaymentNotificationCenter
						.defaultCenter()
						.postNotification(
								AgiPaymentNotification.notificationWithName(
										"AGI_PURCHASE_COMPLETED", result), 0);

			}
		};

		postRunnable(a_runnable);
	}

	/**
	 * Expects an AgiSmartTransactionData as the object, and its error report becomes both the log
	 * line and the failure message.
	 */
	public void purchaseFailed(AgiPaymentNotification notification) {

		Log.d(TAG, "PURCHASE FAILED ");
		AgiSmartTransactionData smartTransactionData = (AgiSmartTransactionData) notification
				.getObject();

		AgiSmartLog.Log("Purchased failed - " + smartTransactionData.getErrorReport());
		broadcastTransactionFailed(smartTransactionData.getErrorReport());
	}

	/**
	 * Clears the flag first, so the caller can retry at once. Listeners receive a_result itself,
	 * not the toast text with the "SMART Purchasing Failed" prefix.
	 */
	public void broadcastTransactionFailed(final String a_result) {

		resetPurchaseFlag();

		Toast.makeText(mcontext,
				"SMART Purchasing Failed. \n\n Error:" + a_result,
				2).show();
		AgiSmartLog.Log(a_result);

		// send "purchase failed" notification on the UI thread
		Runnable a_runnable = new Runnable() {
			@Override
			public void run() {
				AgiPaymentNotificationCenter
						.defaultCenter()
						.postNotification(
								AgiPaymentNotification.notificationWithName(
										"AGI_PURCHASE_FAILED", a_result), 0);

			}
		};

		postRunnable(a_runnable);
	}

	/**
	 * Same order as the failure broadcast: clear the flag, show a toast, then post
	 * AGI_PURCHASE_CANCELLED with the unchanged message.
	 */
	public void broadcastTransactionCancelled(String a_result) {

		final String noteMesage = a_result;

		resetPurchaseFlag();
		Toast.makeText(mcontext, "Transaction Cancelled.\n" + a_result,
				2).show();

		// send "purchase cancelled" notification on the UI thread
		Runnable a_runnable = new Runnable() {
			@Override
			public void run() {
				AgiPaymentNotificationCenter.defaultCenter()
						.postNotification(
								AgiPaymentNotification
										.notificationWithName(
												"AGI_PURCHASE_CANCELLED",
												noteMesage), 0);

			}
		};

		postRunnable(a_runnable);
	}

	/**
	 * Only shows a toast; no notification is posted, so listeners are not told that the request
	 * was rejected.
	 */
	public void broadcastPurchaseOngoing() {
		String noteMesage = "Cannot start a new purchase while processing "
				+ getSmartData().itemName;

		Toast.makeText(mcontext, noteMesage, 2).show();
	}

	public void resetPurchaseFlag() {
		this.purchaseInProgress = false;
	}

	/**
	 * Falls back to AgiSmartData.DEFAULT_MOBILE only before the first initialize(), because
	 * smartData is never set back to null.
	 */
	public String getMobileNumber() {
		String rc = AgiSmartData.DEFAULT_MOBILE;

		if (smartData != null) {
			rc = smartData.getMobileNumber();
		}

		return rc;
	}

	/**
	 * Returns "smartpurchase" only while smartData is null; after that it returns itemName, which
	 * may itself be null before any purchaseItem() call.
	 */
	public String getPurchaseItem() {
		String rc = "smartpurchase";

		if (smartData != null) {
			rc = smartData.itemName;
		}

		return rc;
	}

	/**
	 * Drops pending handler work, the registered observers and the singleton. Static smartData is
	 * not touched here. Calling initialize() again builds a new instance and registers it.
	 */
	public static void destroy() {
		if (sharedInstance != null) {
			AgiPaymentNotificationCenter.defaultCenter().removeObserver(sharedInstance);
			sharedInstance.cleanup();
			sharedInstance = null;
		}
	}

	/**
	 * removeCallbacksAndMessages(null) drops every pending postDelayed task, so none runs against
	 * a destroyed manager.
	 */
	private void cleanup() {

		if (eventHandler != null) {
			eventHandler.removeCallbacksAndMessages(null);
			eventHandler = null;
		}
	}
}

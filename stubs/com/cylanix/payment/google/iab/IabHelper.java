// Stand-in for Google's in-app billing helper and the Play Store behind it (a billing service, not
// rebuilt here). It sets up, lists SkuDetails and owned purchases, and consumes purchases. A
// purchase answers unpaid (a failed IabResult and no Purchase) unless a test's own call to
// setPaid(true) made it paid; a paid purchase is then owned until it is consumed.
package com.cylanix.payment.google.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cylanix.payment.google.purchasing.Inventory;
import com.cylanix.payment.google.purchasing.Purchase;
import com.cylanix.payment.google.purchasing.SkuDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final String TAG = "IabHelper";
	private static final String[] RESPONSES = { "OK", "User canceled", "Unknown", "Billing unavailable",
			"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };
	private static final String PRICE = "\u20B145.00";
	/** A purchase is answered once the buyer has left the Play Store's purchase screen. */
	private static final long BUYER_MILLIS = 2000;

	private static boolean paid = false;
	private static int orders = 0;
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debug = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The public key is ignored here, while the real helper keeps it to verify purchase
	 * signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
	}

	/** Test hook: whether the next purchases are paid, on an emptied store. Nothing in the app calls it. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
		owned.clear();
		orders = 0;
	}

	public static String getResponseDesc(int code) {
		return code >= 0 && code < RESPONSES.length ? RESPONSES[code] : "Unknown response " + code;
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	/**
	 * Setup always succeeds in this stub, with no billing service bound, while the real helper can
	 * report billing unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		answer("setup", 0, new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		for (Purchase purchase : owned.values()) inventory.addPurchase(purchase);
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) inventory.addSkuDetails(new SkuDetails(sku, PRICE));
		}
		answer("inventory: " + owned.keySet() + " owned", 0, new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		final IabResult result;
		Purchase purchase = null;
		if (!paid) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: " + sku);
		} else {
			purchase = new Purchase(sku, context.getPackageName(), "GPA.0000-0000-0000-" + String.format("%05d", ++orders));
			owned.put(sku, purchase);
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		}
		final Purchase info = purchase;
		answer(result.getMessage(), BUYER_MILLIS, new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, info);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		owned.remove(purchase.getSku());
		final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		answer(result.getMessage(), 0, new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** The stand-in opens no Play Store screen, so no activity result is ever its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void answer(String what, long delay, Runnable runnable) {
		if (debug) Log.d(TAG, what);
		handler.postDelayed(runnable, delay);
	}
}

// Stand-in for the purchase type of Google's in-app billing helper (see IabHelper).
package com.cylanix.payment.google.purchasing;

public class Purchase {

	private final String sku;
	private final String packageName;
	private final String orderId;

	/**
	 * Built from its fields directly, while the real class parses them from the purchase JSON and
	 * keeps the signature.
	 */
	public Purchase(String sku, String packageName, String orderId) {
		this.sku = sku;
		this.packageName = packageName;
		this.orderId = orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getOrderId() {
		return orderId;
	}

	public String toString() {
		return "Purchase(" + sku + ", " + orderId + ")";
	}
}

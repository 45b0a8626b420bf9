// Stand-in for the product details type of Google's in-app billing helper (see IabHelper).
package com.cylanix.payment.google.purchasing;

public class SkuDetails {

	private final String sku;
	private final String price;

	/**
	 * The price is given directly, while the real class reads it from the store's JSON.
	 */
	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}

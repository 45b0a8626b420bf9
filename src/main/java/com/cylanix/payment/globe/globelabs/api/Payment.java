/*
 * Charges a subscriber through Globe Labs: charge builds a form from the token and number given at
 * construction and posts it to the API host, and the handler receives the response body on the
 * main thread.
 */
package com.cylanix.payment.globe.globelabs.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.cylanix.payment.smart.HttpRequestAsyncTask;

/**
 * Charges a subscriber through Globe Labs' payment API.
 */
public class Payment {

	private String accessToken;
	private String subscriberNumber;

	/**
	 * Package-private; GlobeApi.payment creates one for each token and number.
	 */
	Payment(String accessToken, String subscriberNumber) {
		this.accessToken = accessToken;
		this.subscriberNumber = subscriberNumber;
	}

	public void charge(float amount, String referenceCode, PostRequestHandler handler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("endUserId", subscriberNumber));
		// Locale.US keeps a decimal point and two places whatever the device locale, so 1.0f
		// becomes "1.00".
		params.add(new BasicNameValuePair("amount", String.format(Locale.US, "%.2f", amount)));
		params.add(new BasicNameValuePair("description", "Charge of " + referenceCode));
		params.add(new BasicNameValuePair("referenceCode", referenceCode));
		params.add(new BasicNameValuePair("transactionOperationStatus", "Charged"));
		params.add(new BasicNameValuePair("access_token", accessToken));
		HttpRequestAsyncTask.post(GlobeApi.apiHost() + "/payment/v1/transactions/amount", params, null, handler);
	}
}

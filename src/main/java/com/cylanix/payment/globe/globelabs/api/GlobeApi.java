package com.cylanix.payment.globe.globelabs.api;

/**
 * Client of the Globe Labs API. Its hosts come from the system properties globelabs.auth.host and
 * globelabs.api.host, Globe Labs' own hosts by default.
 */
public class GlobeApi {

	/**
	 * The property is read on every call, so changing it redirects the next request without a
	 * restart.
	 */
	static String authHost() {
		return System.getProperty("globelabs.auth.host", "https://developer.globelabs.com.ph");
	}

	static String apiHost() {
		return System.getProperty("globelabs.api.host", "https://devapi.globelabs.com.ph");
	}

	public Payment payment(String accessToken, String subscriberNumber) {
		return new Payment(accessToken, subscriberNumber);
	}
}

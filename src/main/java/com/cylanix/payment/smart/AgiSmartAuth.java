package com.cylanix.payment.smart;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Talks to SMART's token and payment endpoints named in the settings; each answer goes to the
 * given handler.
 */
public class AgiSmartAuth {

	/**
	 * Authorization-code grant: trades the code from the sign-in page for an access token.
	 */
	public void getAccessToken(AgiSmartData data, PostRequestHandler handler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("code", data.getCode()));
		params.add(new BasicNameValuePair(AgiSmartData.CLIENT_ID, data.getData(AgiSmartData.CLIENT_ID)));
		params.add(new BasicNameValuePair(AgiSmartData.REDIRECT_URI, data.getData(AgiSmartData.REDIRECT_URI)));
		// The token request carries no bearer; the client id in the form identifies the app.
		HttpRequestAsyncTask.post(data.GetTokenURL(), params, null, handler);
	}

	/**
	 * Refresh grant: only the refresh token and client id are sent, without the redirect URI used
	 * in the code grant.
	 */
	public void refreshAccessToken(AgiSmartData data, PostRequestHandler handler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", data.getRefreshToken()));
		params.add(new BasicNameValuePair(AgiSmartData.CLIENT_ID, data.getData(AgiSmartData.CLIENT_ID)));
		HttpRequestAsyncTask.post(data.GetTokenURL(), params, null, handler);
	}

	/**
	 * Charges the item cost to the subscriber's airtime, with the access token as bearer.
	 */
	public void sendPayment(AgiSmartData data, PostRequestHandler handler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The stored number must have no leading plus: "639181234567" becomes "tel:+639181234567".
		params.add(new BasicNameValuePair("endUserId", "tel:+" + data.getMobileNumber()));
		params.add(new BasicNameValuePair("amount", "" + data.itemCost));
		// The currency is always PHP, whatever the item.
		params.add(new BasicNameValuePair("currency", "PHP"));
		params.add(new BasicNameValuePair("description", data.itemDescription));
		params.add(new BasicNameValuePair("referenceCode", "" + data.referenceCode));
		params.add(new BasicNameValuePair("transactionOperationStatus", "Charged"));
		// Unlike the token requests, this call is authorised by the access token as bearer.
		HttpRequestAsyncTask.post(data.GetPaymentURL(), params, data.getToken(), handler);
	}
}

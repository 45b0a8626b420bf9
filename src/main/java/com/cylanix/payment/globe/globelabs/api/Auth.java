/*
 * Trades a Globe sign-in code for an access token by posting the app id, secret and code as a form
 * to the auth host's /oauth/access_token path.
 */
package com.cylanix.payment.globe.globelabs.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.cylanix.payment.smart.HttpRequestAsyncTask;

/**
 * Trades the code from Globe's sign-in page for an access token and the subscriber number.
 */
public class Auth {

	private String appId;
	private String appSecret;

	public Auth(String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
	}

	public void getAccessToken(String code, PostRequestHandler handler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", appId));
		params.add(new BasicNameValuePair("app_secret", appSecret));
		params.add(new BasicNameValuePair("code", code));
		// Returns at once; the handler later gets the response body, or null if the request
		// failed.
		HttpRequestAsyncTask.post(GlobeApi.authHost() + "/oauth/access_token", params, null, handler);
	}
}

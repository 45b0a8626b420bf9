package com.cylanix.payment.smart;

import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runs a POST in the background and hands the response body, whatever its status code, to the
 * handler on the main thread; null when the request failed.
 */
public class HttpRequestAsyncTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = "agi_HttpRequestAsyncTask";

	private HttpClient client;
	private HttpPost post;
	private PostRequestHandler handler;

	/**
	 * Posts the form to the url, with the token as bearer when one is given.
	 */
	public static void post(String url, List<NameValuePair> params, String bearer, PostRequestHandler handler) {
		Log.d(TAG, "POST " + url);
		HttpPost post = new HttpPost(url);
		if (bearer != null) post.setHeader("Authorization", "Bearer " + bearer);
		try {
			// If UTF-8 is refused, the request is dropped and the handler is never called.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
			return;
		}
		HttpRequestAsyncTask task = new HttpRequestAsyncTask();
		// Each request gets its own client, so no connection or cookie state carries over.
		task.setClient(new DefaultHttpClient());
		task.setPost(post);
		task.setHandler(handler);
		// An AsyncTask runs only once and must be started from the main thread.
		task.execute();
	}

	public void setClient(HttpClient client) {
		this.client = client;
	}

	public void setPost(HttpPost post) {
		this.post = post;
	}

	public void setHandler(PostRequestHandler handler) {
		this.handler = handler;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			HttpResponse response = client.execute(post);
			Log.d(TAG, post.getURI() + " answered " + response.getStatusLine().getStatusCode());
			// Error statuses also return their body, so the handler must check the content, not
			// just for null.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "Request to " + post.getURI() + " failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread; the handler must accept a null result.
		handler.postProcess(result);
	}
}

package com.cylanix.backend;

import com.cylanix.appps.AgiApppsData;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Base of the ACME backend requests: each one posts to the backend with its own action.
 */
public abstract class AgiHttpRequest
{
  private static final int TIMEOUT_MS = 30000;

  public abstract void sendRequest(AgiApppsData data, String mobileNumber);

  public HttpClient getNewHttpClient()
  {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
    HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
    return new DefaultHttpClient(params);
  }
}

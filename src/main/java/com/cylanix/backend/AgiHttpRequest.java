package com.cylanix.backend;

import com.cylanix.appps.AgiApppsData;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base of the ACME backend requests: each one posts to the backend with its own action.
 */
public abstract class AgiHttpRequest
{
  public abstract void sendRequest(AgiApppsData data, String mobileNumber);

  /**
   * A new client on every call, so requests share no connections or cookies.
   */
  public HttpClient getNewHttpClient()
  {
    return new DefaultHttpClient();
  }
}

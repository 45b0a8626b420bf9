/*
 * Sends a signed request to update a subscriber. setDetails supplies the password and form values,
 * and sendRequest signs a fresh timestamp with the mobile number. It adds an HMAC of the number
 * keyed by the password and posts the form values with the updatesubscriber action. An
 * HttpRequestAsyncTask carries the request, and its AgiSubscriberUpdatedHandler turns the reply
 * into a notification.
 */
package com.cylanix.backend;

import android.util.Log;

import com.cylanix.appps.AgiApppsData;
import com.cylanix.payment.smart.HttpRequestAsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AgiSubscriberUpdateRequest extends AgiHttpRequest
{
  private final String TAG    = "agi_AgiSubscriberAddRequest";
  private final String ACTION = "updatesubscriber";

  /**
   * These start as default strings from the constructor and are replaced all at once by
   * setDetails; mPassword only keys the hash, and the rest are posted as form fields.
   */
  private String       mPassword;
  private String       mTelco;
  private String       mTelcoIdentifier;
  private String       mNotes;

  public AgiSubscriberUpdateRequest()
  {
    mPassword = "password";
    mTelco = "telco";
    mTelcoIdentifier = "telcoIdentifier";
    mNotes = "notes";
  }

  /**
   * Values are read when sendRequest builds the post, so they must be set before that call to take
   * effect.
   */
  public void setDetails(String password, String telco, String telcoIdentifier,
                         String notes)
  {
    mPassword = password;
    mTelco = telco;
    mTelcoIdentifier = telcoIdentifier;
    mNotes = notes;
  }

  @Override
  public void sendRequest(AgiApppsData data, String mobileNumber)
  {
    // Null data leaves nothing to sign or address, so only an error is logged and nothing is sent.
    if (data == null)
    {
      Log.e(TAG, "AgiApppsData data is null");

    }
    else
    {
      String url = data.getSubscriberURL();
      HttpClient httpclient = getNewHttpClient();

      HttpPost post = new HttpPost(url);

      // A single timestamp string feeds both the signature and the timestamp header so they match.
      String timeStamp = Long.toString(AgiBackendUtils.getCurrentTime());
      String authCode = AgiBackendUtils.createAuthorizationCode(data, mobileNumber, timeStamp);
      // The mobile number is hashed with mPassword as the HMAC key, so a new password gives a new
      // header value for the same number.
      String password = AgiBackendUtils.createHmacSha1Code(mobileNumber, mPassword);

      Log.d(TAG, "AgiSubscriberAddRequest AUTH " + authCode + ", data " + data.getPublicKey() + ", mobile " + mobileNumber + ", timeStamp " + timeStamp);

      post.setHeader("authorization", authCode);
      post.setHeader("publickey", data.getPublicKey());
      post.setHeader("subscribernumber", mobileNumber);
      post.setHeader("game", data.getGameName());
      post.setHeader("timestamp", timeStamp);
      post.setHeader("action", ACTION);
      post.setHeader("password", password);

      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

      nameValuePairs.add(new BasicNameValuePair("notes", mNotes));
      nameValuePairs.add(new BasicNameValuePair("telcoidentifier", mTelcoIdentifier));
      nameValuePairs.add(new BasicNameValuePair("telco", mTelco));

      // AgiSubscriberUpdatedHandler posts AGI_SUBSCRIBER_SUBMITTED, the same name the add handler
      // uses, so listeners cannot tell an update reply from an add reply by name.
      AgiSubscriberUpdatedHandler handler = new AgiSubscriberUpdatedHandler();

      try
      {
        if (nameValuePairs != null)
        {
          // If encoding the form throws, the catch below logs and the task is never started.
          post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        }

        HttpRequestAsyncTask task = new HttpRequestAsyncTask();
        task.setClient(httpclient);
        task.setPost(post);
        task.setHandler(handler);

        task.execute();

      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
        Log.e(TAG, e.getMessage());
      }
    }
  }
}

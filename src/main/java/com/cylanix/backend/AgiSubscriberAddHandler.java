/*
 * Turns the subscriber-add reply into an AGI_SUBSCRIBER_SUBMITTED notification. postProcess
 * extracts the "results" field from the reply and posts the notification from a Runnable handed to
 * AgiApppsManager.postRunnable.
 */
package com.cylanix.backend;

import android.util.Log;

import com.cylanix.appps.AgiApppsManager;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;
import com.cylanix.payment.smart.PostRequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AgiSubscriberAddHandler extends PostRequestHandler
{

  private final String TAG = "agi_AgiSubscriberAddHandler";

  @Override
  public void postProcess(final String results)
  {
    Log.d(TAG, results);
    String resultMessage = results;

    try
    {
      JSONObject jsonObj = new JSONObject(results);
      // A parse failure or missing "results" key leaves resultMessage as the raw reply, so a
      // non-JSON body is forwarded as is.
      resultMessage = jsonObj.getString("results");
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      Log.d(TAG, "Error in parsing: " + results);
    }

    final String mes = resultMessage;

    AgiApppsManager.postRunnable(new Runnable()
    {

      @Override
      public void run()
      {
        AgiPaymentNotification notification = AgiPaymentNotification
            .notificationWithName("AGI_SUBSCRIBER_SUBMITTED",
                mes);
        AgiPaymentNotificationCenter.defaultCenter().postNotification(
            notification, 0L);
      }
    });
  }
}

/*
 * Turns the transaction-add reply into an AGI_TRANSACTION_SUBMITTED notification. postProcess
 * reads the "results" field of the reply and posts the notification from a Runnable handed to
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

public class AgiTransasctionAddHandler extends PostRequestHandler
{

  private final String TAG = "agi_AgiTransasctionAddHandler";

  @Override
  public void postProcess(final String results)
  {
    Log.d(TAG, results);

    String resultMessage = results;

    try
    {
      JSONObject jsonObject = new JSONObject(results);
      // If parsing fails or "results" is absent, resultMessage keeps the whole reply; this handler
      // logs the failure at error level without repeating the reply text.
      resultMessage = jsonObject.getString("results");
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      Log.e(TAG, "Error in parsing transaction: ");
    }

    final String mes = resultMessage;

    AgiApppsManager.postRunnable(new Runnable()
    {
      @Override
      public void run()
      {
        AgiPaymentNotification notification = AgiPaymentNotification
            .notificationWithName(
                "AGI_TRANSACTION_SUBMITTED", mes);

        AgiPaymentNotificationCenter.defaultCenter().postNotification(
            notification, 0L);
      }
    });
  }
}

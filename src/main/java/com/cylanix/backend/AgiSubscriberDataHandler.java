/*
 * Forwards the subscriber-data reply as an AGI_SUBSCRIBER_RECEIVED notification, posted from a
 * Runnable handed to AgiApppsManager.postRunnable.
 */
package com.cylanix.backend;

import android.util.Log;

import com.cylanix.appps.AgiApppsManager;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;
import com.cylanix.payment.smart.PostRequestHandler;

public class AgiSubscriberDataHandler extends PostRequestHandler
{

  private final String TAG = "agi_AgiSubscriberDataHandler";

  @Override
  public void postProcess(final String results)
  {
    Log.d(TAG, results);

    // Unlike the other handlers, the reply is not parsed: the whole text, JSON or not, becomes the
    // notification's payload.
    AgiApppsManager.postRunnable(new Runnable()
    {

      @Override
      public void run()
      {
        AgiPaymentNotification notification = AgiPaymentNotification
            .notificationWithName(
                "AGI_SUBSCRIBER_RECEIVED",
                results);
        AgiPaymentNotificationCenter.defaultCenter().postNotification(
            notification, 0L);
      }
    });
  }
}

/*
 * Hosts a transparent screen for one carrier purchase. On its first start it asks whether to use
 * one-time payment when that choice is not yet stored, records the answer, and hands control to
 * the manager's continuePostOTPPurchase. It then waits on the notification center. A completed or
 * failed purchase, a system error, a cancelled sign-in or a failed authorization closes the screen
 * one second later. Observers and the static log text view are set up in onCreate and onStart and
 * released in onDestroy, which also clears the manager's purchase flag.
 */
package com.cylanix.payment.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;
import com.cylanix.payment.smart.AgiPaymentSmartManager;
import com.cylanix.payment.smart.AgiSmartLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AgiPaymentSmartMainActivity extends Activity {

	private static final String TAG = "agi_AgiPaymentSmartMainActivity";
	/**
	 * Static and single-threaded, so the delayed finish tasks from every instance run one after
	 * another on the same background thread, not the UI thread.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * Reset in onCreate and set by initiate, so coming back from onStop to onStart neither asks
	 * again nor restarts the purchase. A recreated activity starts over.
	 */
	private boolean initiated = false;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are looked up by name in the host package at runtime, and getIdentifier
        // returns 0 when the name is absent.
        int viewid = getResources().getIdentifier("smart_mainactivity", "layout", getPackageName());
        setContentView(viewid);
        initiated = false;
        
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.setBackgroundColor(Color.TRANSPARENT);
        
        
	   	// Observers are added here and removed in onDestroy.
	   	AgiPaymentNotificationCenter.initialize();
    	// Each method-name string matches one of the public handlers below, which all take an
    	// AgiPaymentNotification.
    	AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "purchaseCompleted", "SMART_PURCHASE_COMPLETE", null);
    	AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "purchaseFailed", "SMART_PURCHASE_FAILED", null);
    	AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "purchaseSystemError", "SMART_PURCHASE_SYSTEM_ERROR", null);
    	AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "authorizationFailed", "SMART_AUTHORIZATION_FAILED", null);
    	AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "signInCancelled", "AGI_SUBSCRIBER_CHECK_SMART_CANCELLED", null);    	

    }
    
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"onStart()");
        int textid = getResources().getIdentifier("appps_smart_logtext", "id", getPackageName());
       	// Publishes this screen's text view through a static field so AgiSmartLog can write
       	// progress text here; onDestroy sets it back to null.
       	AgiSmartLog.logText = (TextView) findViewById(textid);
        if(!initiated)
        {
        	initiate();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume()");
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG,"onStop()");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        AgiPaymentNotificationCenter.defaultCenter().removeObserver(this);
        AgiSmartLog.logText = null;
        // Clears the manager's purchase flag however the activity ends, including through the
        // delayed finish.
        AgiPaymentSmartManager.getInstance().resetPurchaseFlag();
        Log.d(TAG,"Destroying SMART main activity");
    }
    
    public void initiate()
    {
    	initiated = true;
    	
    	boolean showOTP =  false;
    	// The dialog appears only when no one-time-payment choice is stored; otherwise the
    	// purchase continues at once.
    	if(!AgiPaymentSmartManager.getInstance().getSmartData().isOTPset())
    	{
        	AgiSmartLog.Log("Requesting for SMART One Time Payment");
    		showOTP = true;
    	}
    	
    	if(showOTP)
    	{
    		int titleid = getResources().getIdentifier("agiappps_smart_otp_title", "string", getPackageName());
    		int bodyid = getResources().getIdentifier("agiappps_smart_otp_body", "string", getPackageName());
    		int yesid = getResources().getIdentifier("button_yes", "string", getPackageName());
    		int noid = getResources().getIdentifier("button_no", "string", getPackageName());
    		int iconid = getResources().getIdentifier("smart_logo_small", "drawable", getPackageName());
    		new AlertDialog.Builder(this).setTitle(getString(titleid)).setMessage(getString(bodyid))
	    		.setPositiveButton(yesid, new DialogInterface.OnClickListener() 
	    		{
	    			public void onClick(DialogInterface dialogInterface, int i)
	    			{
	    				// Both buttons store the choice before continuing, so
	    				// continuePostOTPPurchase sees the updated value.
	    				AgiPaymentSmartManager.getInstance().getSmartData().setOneTimeClick(true);
	    		    	AgiPaymentSmartManager.getInstance().continuePostOTPPurchase();
	    			}
	    		}).setNegativeButton(noid, new DialogInterface.OnClickListener() {
	  
	    			public void onClick(DialogInterface dialog, int which) {
	    				AgiPaymentSmartManager.getInstance().getSmartData().setOneTimeClick(false);
	    				AgiPaymentSmartManager.getInstance().continuePostOTPPurchase();
	    			}
	  
	    		}).setIcon(iconid).show();
    	}
    	else
		{
	    	AgiPaymentSmartManager.getInstance().continuePostOTPPurchase();
		}
    }
    
    public void purchaseCompleted(AgiPaymentNotification notification)
	{
		Log.d(TAG,"purchaseCompleted()");
		endActivity();
	}
	
	public void purchaseFailed(AgiPaymentNotification notification)
	{
		Log.d(TAG,"purchaseFailed()");
		endActivity();
	}
	
	public void purchaseSystemError(AgiPaymentNotification notification)
	{	
		Log.d(TAG,"purchaseSystemError()");
		// The notification object is cast to String, so this event must carry text or null. It is
		// re-sent as a transaction failure prefixed with System Error.
		String msg = (String)notification.getObject();
		AgiPaymentSmartManager.getInstance().broadcastTransactionFailed("System Error: \n" + msg);
		endActivity();
	}
	
	public void signInCancelled(AgiPaymentNotification notification)
	{
		Log.d(TAG,"Sign in cancelled.");
		endActivity();
	}
	
	public void authorizationFailed(AgiPaymentNotification notification)
	{
		Log.d(TAG,"Authorization failed - NSNotified.");
		endActivity();
	}
	
	/**
	 * Finishing waits one second on the shared scheduler, so the screen stays up briefly after the
	 * outcome notification. Each outcome received schedules its own finish call.
	 */
	private void endActivity()
	{
		Runnable task = new Runnable() {
				public void run() {
					Log.d(TAG,"endActivity()");
					AgiPaymentSmartMainActivity.this.finish();
		        }
		  };
		  worker.schedule(task, 1, TimeUnit.SECONDS);
	}
}

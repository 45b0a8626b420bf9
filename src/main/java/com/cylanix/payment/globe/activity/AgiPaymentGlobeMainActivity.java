/*
 * Hosts a GLOBE purchase. On its first start it attaches its log TextView to AgiGlobeLog and asks
 * AgiPaymentGlobeManager to continue the purchase. It observes four notification names and
 * finishes on any of them. On destroy it resets the purchase flag, unregisters and detaches the
 * log view.
 */
package com.cylanix.payment.globe.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.cylanix.payment.globe.AgiGlobeLog;
import com.cylanix.payment.globe.AgiPaymentGlobeManager;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

/**
 * Main activity for GLOBE Payment Gateway
 *
 */
public class AgiPaymentGlobeMainActivity extends Activity
{
	/**
	 * Stops continuePurchase from running again when onStart repeats, for example after the
	 * activity returns to the foreground.
	 */
	private boolean initiated = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {        
        super.onCreate(savedInstanceState);
        
        int viewid = this.getResources().getIdentifier("globe_mainactivity", "layout", this.getPackageName());
        this.setContentView(viewid);
        
        initiated = false;
        
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        
        //Observe for common notification
        AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "purchaseCompleted", "GLOBE_PURCHASE_COMPLETE", null);
        AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "purchaseFailed", "GLOBE_PURCHASE_FAILED", null);
        AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "authorizationFailed", "GLOBE_AUTHORIZATION_FAILED", null);
        AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "signInCancelled", "AGI_SUBSCRIBER_CHECK_GLOBE_CANCELLED", null);
    }
    
    @Override
    public void onStart() 
    {
		super.onStart();
		
		// Attach the log text view
		int textid = AgiPaymentGlobeMainActivity.this.getResources().getIdentifier("appps_globe_logtext", "id", getPackageName());
		// Static field, cleared in onDestroy so AgiGlobeLog does not keep a view of a destroyed
		// activity.
		AgiGlobeLog.logText = (TextView)AgiPaymentGlobeMainActivity.this.findViewById(textid);
		
		if(!initiated)
			initiate();		
	}
    
    @Override
    protected void onDestroy() 
    {
    	// The flag reset runs before observers are removed, whichever notification finished the
    	// activity.
    	AgiPaymentGlobeManager.getInstance().resetPurchaseFlag();
    	AgiPaymentNotificationCenter.defaultCenter().removeObserver(this);
    	AgiGlobeLog.logText = null;
    	super.onDestroy();
    }
    
    public void initiate()
    {
    	// The flag is set before the purchase starts, so later onStart calls skip initiate.
    	initiated = true;    	
    	AgiPaymentGlobeManager.getInstance().continuePurchase();    	    	
    }
    
    /**
     * This is called everytime the purchase is total and successful
     * @param notification
     */
    public void purchaseCompleted(AgiPaymentNotification notification)
    {
    	finish();
    }
    
    public void purchaseFailed(AgiPaymentNotification notification)
    {
    	finish();
    }
    
    public void signInCancelled(AgiPaymentNotification notification)
    {
    	finish();
    }
    
    public void authorizationFailed(AgiPaymentNotification notification)
    {
    	// Also reached when the auth activity's back button is pressed or no code is found.
    	finish();
    }
    
}

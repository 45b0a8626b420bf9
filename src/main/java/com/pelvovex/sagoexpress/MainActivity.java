/*
 * A Unity activity that wires the game's native helpers together. onCreate builds the Flurry and
 * connectivity handlers, passes itself to the local-notification and payment helpers, and
 * subscribes three methods to payment notifications by name. onStart opens the Flurry session and
 * onStop closes it, and the getters give callers each helper. The payment callbacks forward the
 * notification's object string to the ApppsController Unity object.
 */
package com.pelvovex.sagoexpress;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.cylanix.appps.AgiApppsManager;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;
import com.pelvovex.aninoutils.AninoUtils;
import com.pelvovex.connectivity.AninoConnectivity;
import com.pelvovex.flurry.FlurryHandler;
import com.pelvovex.localnotif.PelvoVexLocalNotif;
import com.facebook.unity.FBUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends FBUnityPlayerActivity {

	private FlurryHandler flurryInstance;
	private AninoConnectivity acInstance;
	
	/**
	 * Returns the handler built in onCreate; it is null before onCreate runs.
	 */
	public FlurryHandler getFlurryHandler() {
		
		return flurryInstance;
		
	}
	
	public AninoConnectivity getACInstance() {
		
		return acInstance;
		
	}
	
	public AninoUtils getAninoUtils() {
		
		return AninoUtils.Instance();
		
	}
	
	public AgiApppsManager getApppsInstance() {
		
		return AgiApppsManager.getInstance();
		
	}
	
	public PelvoVexLocalNotif getLocalNotif() {
		
		return PelvoVexLocalNotif.getInstance();
		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);   

        flurryInstance = new FlurryHandler(this);
        acInstance = new AninoConnectivity(this);
        
        PelvoVexLocalNotif.getInstance().initialize(this);
        
        AgiApppsManager.initialize(this);
		
        // The observer methods are passed as strings, so they must match the public method names
        // below exactly.
        AgiPaymentNotificationCenter.defaultCenter().addObserver( this, "paymentSelected", "AGI_PURCHASETYPE_SELECTED", null);
        AgiPaymentNotificationCenter.defaultCenter().addObserver( this, "purchaseCompleted", "AGI_PURCHASE_COMPLETED", null);
        AgiPaymentNotificationCenter.defaultCenter().addObserver( this, "purchaseFailed", "AGI_PURCHASE_FAILED", null);

    }
    
    /**
     * Reads the Flurry settings from this activity's manifest meta-data each time it starts.
     * Each start begins a Flurry session, and a missing boolean key reads as false.
     */
    @Override
    protected void onStart() {
    	
    	super.onStart();
    	
        try {

            // This reads this activity's own meta-data, so the keys must be declared under this
            // activity in the manifest.
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String flurryKey = ai.metaData.getString("FLURRY_KEY");
            boolean hasAds = ai.metaData.getBoolean("HAS_FLURRY_ADS");
            String bannerAdSpace = ai.metaData.getString("BANNER_AD_SPACE");
            boolean hasTestAds = ai.metaData.getBoolean("HAS_FLURRY_TEST_ADS");
            
            Log.d("FlurryImplementation", "Initializing Flurry with Key: " + flurryKey);
            flurryInstance.initialize(flurryKey, hasAds, bannerAdSpace, hasTestAds);
    		
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
  
        // A result with no data intent is dropped and never reaches the superclass.
        if ( data != null ) {
        	
        	try {
  
        		// A runtime exception from the superclass handler is logged and swallowed instead
        		// of ending the activity.
        		super.onActivityResult(requestCode, resultCode, data);
        		
        	} catch (RuntimeException e) {
        		
        		Log.d("AninoUnity", "Catching Runtime exception from activity result");
        		
        	}
        	
        }

    }
    
    @Override
    public void onStop() {

    	super.onStop();
    	// Ending the session here pairs with initialize in onStart, so each stop and start cycle
    	// opens a fresh session.
    	flurryInstance.endSession();
    	
    }
    
    public void paymentSelected( AgiPaymentNotification notification) {
    	
		Log.d("agi_unity","paymentSelected : " + (String)notification.getObject());
        // The payload is cast to String, so it must be a string; the Unity method name matches the
        // kind of notification.
        UnityPlayer.UnitySendMessage("ApppsController", "PaymentSelected", (String)notification.getObject());
			
    }
    
    public void purchaseCompleted( AgiPaymentNotification notification) {
    
    	Log.d("agi_unity","purchaseCompleted : " + (String)notification.getObject());
        UnityPlayer.UnitySendMessage("ApppsController", "PurchaseCompleted", (String)notification.getObject());
			
    }
    
    public void purchaseFailed( AgiPaymentNotification notification) {
    	
		Log.d("agi_unity","purchaseFailed : " + (String)notification.getObject());
        UnityPlayer.UnitySendMessage("ApppsController", "PurchaseFailed", (String)notification.getObject());
			
    }

}

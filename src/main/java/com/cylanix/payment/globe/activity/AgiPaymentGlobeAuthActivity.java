/*
 * Shows the GLOBE sign-in page from the "URL_KEY" intent extra in a JavaScript-enabled WebView and
 * watches every redirect for a "code" or "error" query parameter. A code is stored in
 * AgiGlobeData.code, AgiPaymentGlobeManager.requestAccessToken() is called, and
 * GLOBE_AUTHORIZATION_COMPLETE is posted; an error posts GLOBE_AUTHORIZATION_FAILED. Either
 * outcome finishes the activity. Pressing back posts a failure plus a cancellation broadcast and
 * resets the manager's purchase flag. While the activity is alive, GLOBE_SMS_RECEIVED
 * notifications update the text view; the observer is removed in onDestroy.
 */
package com.cylanix.payment.globe.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cylanix.payment.globe.AgiGlobeData;
import com.cylanix.payment.globe.AgiPaymentGlobeManager;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Authentication activity for GLOBE Payment Gateway. Renders the authentication page with a Web view.
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class AgiPaymentGlobeAuthActivity extends Activity
{    
    private final String TAG = "agi_AgiPaymentGlobeAuthActivity";
    private WebView mWebview;    
    private TextView mTextview;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);   
        
        //Observe on GLOBE SMS received notification
        AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "onSmsReceived", "GLOBE_SMS_RECEIVED", null);
        
    	// Layout and view IDs are looked up by name at runtime instead of through R constants;
    	// getIdentifier returns 0 when a name is missing.
    	int layoutID = this.getResources().getIdentifier("globe_authentication_layout", "layout", this.getPackageName());
        this.setContentView(layoutID);
        
        //Retrieve the intent        
        Intent intent = this.getIntent();
        
        int webID = this.getResources().getIdentifier("globe_authentication_webview", "id", this.getPackageName());
        int textid = this.getResources().getIdentifier("globe_webview_debugtext", "id", this.getPackageName());
        
        mWebview = (WebView) findViewById(webID);
        mTextview = (TextView) findViewById(textid);
        mTextview.setText("GLOBE Authentication");
          
        WebSettings webSettings = mWebview.getSettings();
        // The sign-in page needs JavaScript; the class-level SuppressLint hides the lint warning
        // for this call.
        webSettings.setJavaScriptEnabled(true);
        
        
        mWebview.setFocusable(true);
        mWebview.requestFocus(View.FOCUS_DOWN);
        
        mWebview.setWebViewClient(new WebViewClient()
        {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading Redirected URL: " + url);
				
				List<NameValuePair> params;
				boolean hasCode = false;
				boolean hasError = false;
				try {
					URI uri = new URI(url);
					// For "...?code=abc&state=x" the loop sets hasCode and stores "abc". If
					// parsing throws, both flags stay as set before the failure, so a bad URL
					// normally falls through to a plain load.
					params = URLEncodedUtils.parse(uri, "UTF-8");
					Iterator<NameValuePair> it = params.iterator();
					
					while(it.hasNext())
					{
						NameValuePair p = it.next();
						
						// A repeated "code" parameter overwrites the earlier value, so the last
						// one wins.
						if(p.getName().contentEquals("code"))
						{
							AgiGlobeData.code = p.getValue();
							hasCode = true;
						}						
						else if(p.getName().contentEquals("error"))
							hasError = true;
					}
					
				} catch (Exception e) {
					Log.d(TAG, "Error in parsing: " + url);
				}
				
				// A link or form inside the sign-in page carries neither; the WebView loads it.
				if(!hasCode && !hasError)
					return false;
				
				// When both "code" and "error" appear, the code branch wins.
				if(hasCode)
				{			        
					AgiPaymentGlobeManager.requestAccessToken();
					// Notifications go through postRunnable so observers run on the UI thread, and
					// only after requestAccessToken has been called.
					AgiPaymentGlobeManager.postRunnable(new Runnable() {
						
						@Override
						public void run() {
							AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("GLOBE_AUTHORIZATION_COMPLETE", null), 0);        					
						}
					});
				}
				else
				{									
					AgiPaymentGlobeManager.postRunnable(new Runnable() {
						
						@Override
						public void run() {
							AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("GLOBE_AUTHORIZATION_FAILED", "No GLOBE authorization code found."), 0);        					
						}
					});
				}
				// Finishes after either outcome; returning false still lets the WebView load the
				// redirect itself.
				AgiPaymentGlobeAuthActivity.this.finish();				
								
				return false;
			}        	
        });
              
        //Load the authentication page        
        mWebview.loadUrl(intent.getStringExtra("URL_KEY"));
        
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onStart() 
    {
        super.onStart();
    }

    @Override
    protected void onDestroy()
    {
    	// Unregisters so the center stops calling onSmsReceived on a destroyed activity.
    	AgiPaymentNotificationCenter.defaultCenter().removeObserver(this);
    	super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();    	
    	// Cancellation is reported twice, as GLOBE_AUTHORIZATION_FAILED and through
    	// broadcastTransactionCancelled, and both are posted to the UI thread.
    	AgiPaymentGlobeManager.postRunnable(new Runnable() {
			
			@Override
			public void run() {        	
		    	AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("GLOBE_AUTHORIZATION_FAILED", "GLOBE Authorization cancelled."), 0);
		    	AgiPaymentGlobeManager.getInstance().broadcastTransactionCancelled("GLOBE Authorization cancelled.");
			}
		});
    	
    	AgiPaymentGlobeManager.getInstance().resetPurchaseFlag();
    	finish();
    }
    
    /**
     * Invoked by name from the notification center ("onSmsReceived" in onCreate), so it must stay
     * public and take one AgiPaymentNotification; the payload is cast to String.
     */
    public void onSmsReceived(AgiPaymentNotification notification)
    {
    	String msg = (String)notification.getObject();    	
    	Log.d(TAG, "SMS RECEIVED " + msg);
    	
    	if(mTextview != null)
    		mTextview.setText("GLOBE: " + msg);
    }
}

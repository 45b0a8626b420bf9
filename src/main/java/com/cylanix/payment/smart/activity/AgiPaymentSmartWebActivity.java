/*
 * Runs the carrier's browser sign-in in a WebView loaded from the URL_KEY extra and watches every
 * navigation for an authorization code. Once the manager's data reports a code, the code is stored
 * once and the activity finishes. onDestroy then decides the outcome. A stored code schedules the
 * access-token request and SMART_AUTHORIZATION_COMPLETE, a back press reports the cancellation
 * itself, and any other ending posts SMART_AUTHORIZATION_FAILED. Connection errors abort the
 * purchase, every certificate error cancels the load, and SMS notifications only update the debug
 * text.
 */
package com.cylanix.payment.smart.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;
import com.cylanix.payment.smart.AgiPaymentSmartManager;
import com.cylanix.payment.smart.AgiSmartData;

@SuppressLint("SetJavaScriptEnabled")
public class AgiPaymentSmartWebActivity extends Activity {

	private final String TAG = "agi_AgiPaymentSmartWebActivity";

	private WebView mWebview ; 
	private TextView mTextview; 
	private ProgressBar mprogBar;

	/**
	 * authDone records whether setAuthorizationCode accepted a code and decides what onDestroy
	 * posts. authRequestFinished is true from onStop until the next onStart, and during that time
	 * navigations are only logged.
	 */
	private boolean authDone = false;
	private boolean authRequestFinished = false;
	/**
	 * Set by back, which reports the cancellation itself, so onDestroy reports no failure.
	 */
	private boolean cancelled = false;

	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		// requestFeature must come before setContentView, or the window throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		// Removed again in onDestroy.
		AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "onSmsReceived", "SMART_SMS_RECEIVED", null);
		
		int wview = getResources().getIdentifier("smart_webview", "layout", getPackageName());
		setContentView(wview);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                Window.PROGRESS_VISIBILITY_ON);
		Intent intent = getIntent();

		int textid = getResources().getIdentifier("smart_webview_debugtext", "id", getPackageName());
		int webid = getResources().getIdentifier("smart_webview_view", "id", getPackageName());
		int pbid = getResources().getIdentifier("smart_webview_progressbar", "id", getPackageName());
		mTextview = (TextView) findViewById(textid);
		mWebview = (WebView) findViewById(webid);
		mprogBar = (ProgressBar) findViewById(pbid);
		
		authDone = false;
		      
        // Enable javascript in webview.
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // allow focus on webview
        mWebview.setFocusable(true);
        mWebview.requestFocus(View.FOCUS_DOWN);

        mWebview.setWebChromeClient(new WebChromeClient() {
	            public void onProgressChanged(WebView view, int progress) {
	                // Progress runs from 0 to 100 and fills the bar; page start shows the bar and
	                // page finish hides it.
	                mprogBar.setProgress(progress);
	            }
	        });

    
        mWebview.setWebViewClient(new WebViewClient() {
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	   		mprogBar.setVisibility(View.VISIBLE);
            }
            
            public void onPageFinished(WebView view, String url) {
	               	mprogBar.setVisibility(View.GONE);
            }


        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            		// Navigations after onStop are logged but not examined, so a code that arrives
            		// while the screen is stopped is not stored.
            		if(authRequestFinished)
            		{
             		   Log.d(TAG,"shouldOverrideUrlLoading - IGNORE URL: "+url);
            		}
            		else
            		{
    	        		   Log.d(TAG,"OVERRIDE URL: "+url);
    	                mTextview.setText("SMART Authentication");
    	                mWebview.loadUrl(url);
    	
    	           		// Do not authorize if there is no code on url.
    	        		AgiSmartData data = AgiPaymentSmartManager.getInstance().getSmartData();
    	           		// Example: a redirect carrying a code makes setAuthorizationCode return
    	           		// true, authDone becomes true, and finish leads onDestroy to request the
    	           		// token. If it returns false, authDone stays false, but finish is still
    	           		// called, so onDestroy reports failure.
    	           		if(data.hasAuthorizationCode(url))
    	           		{
    	           			Log.d(TAG,"auth " + authDone);
    	           			if(!authDone)
    	           			{
    	           				// set the authorization code only once.
    	        	        	authDone = data.setAuthorizationCode(url);
    	           			}
    	           			// finish once the authorization code is found.
    	        			finish();
    	           		}
            		}

               return false;
            }

    		@Override
    		public void onReceivedSslError(
    				android.webkit.WebView view,
    				final android.webkit.SslErrorHandler handler,
    				android.net.http.SslError error) {
    			Log.d(TAG,"onReceivedSslError: " + error.getPrimaryError());
	
    			String message;
    			
    			// The primary error only picks the log text; every case ends in handler.cancel, so
    			// the page never loads past a certificate problem.
    			switch (error.getPrimaryError()) {
	
	    			case android.net.http.SslError.SSL_NOTYETVALID:
	    				message = "Certificate is not yet valid.";
	    				break;
    	
	    			case android.net.http.SslError.SSL_EXPIRED:
	    				message = "Certificate has expired.";
	    				break;
    	
	    			case android.net.http.SslError.SSL_IDMISMATCH:
	    				message = "Certificate ID is mismatched.";
	    				break;
    	
	    			case android.net.http.SslError.SSL_UNTRUSTED:
	    				message = "Certificate is untrusted.";
	    				break;
    	
	    			default:
	    				message = "Certificate is invalid.";
	    				
    			}
    	
    			// Display message.
    			Log.d(TAG,message);
    	
    			// Reject invalid certificates
    			handler.cancel();
    		}  
    		
    		@Override
    		public void onReceivedError(WebView view, int errorCode,
    				String description, String failingUrl) {
    			String errorInfo = ""+errorCode+", "+description;
    			Log.d(TAG,"SMART Error: " + errorCode);
    			// Only a failed connection ends the purchase through broadcastTransactionFailed.
    			// Other load errors show a toast on the manager's root controller and leave the
    			// page open.
    			if(errorCode == ERROR_CONNECT)
    			{
        			// stop current purchase
        			AgiPaymentSmartManager.getInstance().broadcastTransactionFailed(errorInfo);
        			finish();
    			}
    			else
    			{
        			Toast.makeText(AgiPaymentSmartManager.getRootController(), "SMART Error: "+errorInfo, 2).show();
    			}
    		}
    		
        });
        
        mTextview.setText("SMART Authentication");
    
        mWebview.getSettings().setJavaScriptEnabled(true);
	    // The entry page comes from the URL_KEY extra of the starting intent.
	    mWebview.loadUrl(intent.getStringExtra("URL_KEY"));

	    Window window = getWindow();
	    View decorView = window.getDecorView();
	    decorView.setBackgroundColor(Color.TRANSPARENT);
	    
	}
    
	@Override
    public void onStart() {
          super.onStart();
          Log.d(TAG,"onStart()");
          // Turns URL inspection back on each time the activity becomes visible again.
          authRequestFinished = false;
    }
	
	@Override
	public void onBackPressed()
	{
		// Calling super.onBackPressed finishes the activity; cancelled keeps onDestroy from also
		// posting SMART_AUTHORIZATION_FAILED.
		cancelled = true;
		super.onBackPressed();
		// The purchase flag is cleared before the posted notifications run.
		AgiPaymentSmartManager.getInstance().resetPurchaseFlag();
		Log.d(TAG,"onBackPressed");
		// let the app know that authorization was cancelled
		AgiPaymentSmartManager.postRunnable(new Runnable() {
			
			public void run() {
				AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("SMART_AUTHORIZATION_FAILED","POST_AUTH cancelled."),0);
				AgiPaymentSmartManager.getInstance().broadcastTransactionCancelled("POST_AUTH cancelled.");
			}
		});
		finish();
	}
	
	@Override
    public void onResume() {
          super.onResume();
          Log.d(TAG,"onResume()");
    }

	@Override
    public void onStop() {
          super.onStop();
          authRequestFinished = true;
          Log.d(TAG,"onStop()");
    }
	
	@Override
	public void onDestroy() {
		Log.d(TAG,"smart auth onDestroy");
		
		// The token request waits 500 ms on the manager's handler, so it runs after this activity
		// has gone. The completion notice is posted after requestAccessToken returns.
		if(authDone)
		{
			// perform token request
			AgiPaymentSmartManager.postDelayed(new Runnable() {
				
				public void run() {
					
					AgiPaymentSmartManager.requestAccessToken();
					
					AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("SMART_AUTHORIZATION_COMPLETE", null),0);
				}
			},500);
		}
		else if(!cancelled)
		{
			AgiPaymentSmartManager.postRunnable(new Runnable() {
				
				public void run() {
					// let the app know that authorization failed
					AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("SMART_AUTHORIZATION_FAILED","POST_AUTH_FAILED SmartWebActivity destroyed."),0);
				}
			});
		}
		
		// After this, SMART_SMS_RECEIVED no longer calls onSmsReceived. The runnables posted above
		// still run, because they use no view of this activity.
		AgiPaymentNotificationCenter.defaultCenter().removeObserver(this);
		super.onDestroy();
	}

	public void onSmsReceived(AgiPaymentNotification notification)
	{
		String msg = (String)notification.getObject();
		Log.d(TAG,"SMS RECEIVED "+msg);
		// mTextview is null only before onCreate binds it, or when the id lookup found no view.
		if(mTextview!=null)
		{
			mTextview.setText("SMART: "+msg);
		}
	}
}

/*
 * A demo screen that initializes the payment manager, listens for payment notifications and offers
 * two buttons. The start button opens payment selection through AgiApppsManager and the buy button
 * runs a test purchase. When a purchase type is selected, the buy button and a label appear
 * showing the chosen type. Activity results are handed back to the manager. Layouts, menus and
 * views are resolved by name at runtime with getIdentifier, which returns 0 when no resource of
 * that name exists in the package.
 */
package com.cylanix.appps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

public class ApppsMainActivity extends Activity {

	private final String TAG = "agi_ApppsMainActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int ID = getResources().getIdentifier("activity_appps_main", "layout", getPackageName());
		setContentView(ID);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		int ID = getResources().getIdentifier("appps_main", "menu", getPackageName());
		getMenuInflater().inflate(ID, menu);
		return true;
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Runs before the observers and button handlers are attached, so any later notification or
		// click reaches a manager already initialized with this activity.
		AgiApppsManager.initialize(this);
		
		// Handles the different notifications 
		AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "paymentSelected", "AGI_PURCHASETYPE_SELECTED",null);
		AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "purchaseCompleted", "AGI_PURCHASE_COMPLETED",null);
		AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "purchaseFailed", "AGI_PURCHASE_FAILED",null);
		AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "purchaseCancelled", "AGI_PURCHASE_CANCELLED",null);
		
		// creates references to buttons and assigns them their actions
		setupButtons();
	}
	
	/**
	 * Looks up both buttons by resource name and attaches click handlers. Because this runs from
	 * onStart, the handlers are set again each time the screen becomes visible, replacing the
	 * earlier ones.
	 */
	private void setupButtons(){
		int ID = getResources().getIdentifier("agiappps_main_button_start", "id", getPackageName());
		Button startbutton = (Button)findViewById(ID);
		startbutton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AgiApppsManager.getInstance().showPaymentSelection();
			}	
		});
		
		ID = getResources().getIdentifier("agiappps_main_button_buy", "id", getPackageName());
		Button buyButton = (Button)findViewById(ID);
		buyButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//purchase
				AgiApppsManager.getInstance().purchaseTest();
			}	
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Every result is forwarded without checking requestCode or calling super, so the manager
	    // decides which of its requests the result belongs to.
	    AgiApppsManager.getInstance().receivedActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The notification object is cast to String and holds the selected purchase type. The buy
	 * button and its label are revealed only once a type has been chosen.
	 */
	public void paymentSelected(AgiPaymentNotification notification){
		Log.d(TAG,"PAYMENT SELECTED : " + (String)notification.getObject());
		int ID = getResources().getIdentifier("agiappps_main_button_buy", "id", getPackageName());
		Button buyButton = (Button)findViewById(ID);
		buyButton.setVisibility(View.VISIBLE);
		
		ID = getResources().getIdentifier("agiappps_main_buylabel", "id", getPackageName());
		TextView buyText = (TextView)findViewById(ID);
		buyText.setVisibility(View.VISIBLE);
		buyText.setText("purhcase type: " + (String)notification.getObject());
		
		
	}
	/**
	 * The completion, failure and cancellation handlers only log; they do not change the screen.
	 */
	public void purchaseCompleted(AgiPaymentNotification notification){
		Log.d(TAG,"PAYMENT COMPLETED");
	}
	public void purchaseFailed(AgiPaymentNotification notification){
		Log.d(TAG,"PAYMENT FAILED");
	}
	public void purchaseCancelled(AgiPaymentNotification notification){
		Log.d(TAG,"PAYMENT CANCELLED");
	}
}

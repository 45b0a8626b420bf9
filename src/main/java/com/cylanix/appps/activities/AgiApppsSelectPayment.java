/*
 * A payment-type picker shown over a transparent background, with buttons for the GOOGLE, GLOBE
 * and SMART types and a cancel button. In onStart each type button is either grayed out, when the
 * manager's AgiApppsData disallows that type, or given a click that sets that payment type in the
 * manager and closes the screen. When no data is available, all three types are enabled. Cancel
 * and the system back key both post AGI_PURCHASETYPE_CANCELLED through the manager and close the
 * screen.
 */
package com.cylanix.appps.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.cylanix.appps.AgiApppsData;
import com.cylanix.appps.AgiApppsManager;
import com.cylanix.misc.ButtonHighlighterOnTouchListener;
import com.cylanix.payment.data.agiPaymentType;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

public class AgiApppsSelectPayment extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		int spView = getResources().getIdentifier("agiappps_selectpayment_layout", "layout", this.getPackageName());
		setContentView(spView);
		
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onStart(){
		super.onStart();
		
		setupButtons();
	}

	/**
	 * Grayed-out buttons get neither a click nor a highlight listener, so tapping them runs no
	 * code here. This runs on every onStart and reapplies listeners and tints each time.
	 */
	private void setupButtons() {
		
		int googleID = getResources().getIdentifier("agiappps_selectpayment_buttongoogle", "id", getPackageName());
		int globeID = getResources().getIdentifier("agiappps_selectpayment_buttonglobe", "id", getPackageName());
		int smartID = getResources().getIdentifier("agiappps_selectpayment_buttonsmart", "id", getPackageName());
		int cancelID = getResources().getIdentifier("agiappps_backbutton", "id", getPackageName());
		
		ImageButton googleButton = (ImageButton)findViewById(googleID);
		ImageButton globeButton = (ImageButton)findViewById(globeID);
		ImageButton smartButton = (ImageButton)findViewById(smartID);
		ImageButton cancelButton = (ImageButton)findViewById(cancelID);
		
		AgiApppsData data = AgiApppsManager.getApppsData();
		
		// A null data object leaves the button enabled; only an explicit "not allowed" grays it
		// out. The same rule applies to the other two types.
		if(data != null && !data.isGoogleAllowed()){
			grayoutButton(googleButton);
		}
		else{
			googleButton.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					AgiApppsManager.getInstance().setPaymentType(agiPaymentType.GOOGLE);
					finish();
				}
				
			});
			googleButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(googleButton.getBackground()));
		}
		if(data != null && !data.isGlobeAllowed()){
			grayoutButton(globeButton);
		}
		else{
			globeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AgiApppsManager.getInstance().setPaymentType(agiPaymentType.GLOBE);
				finish();
			}
			
		});
			globeButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(globeButton.getBackground()));
		}
		if(data != null && !data.isSmartAllowed()){
			grayoutButton(smartButton);
		}
		else{
			smartButton.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					AgiApppsManager.getInstance().setPaymentType(agiPaymentType.SMART);
					finish();
				}
				
			});
			smartButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(smartButton.getBackground()));
		}
		
		cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}	
		});
		cancelButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(cancelButton.getBackground()));
		
	}
	public void onBackPressed() {
		// The cancellation notification is posted through the manager's postRunnable rather than
		// directly, while finish() is called right away.
		AgiApppsManager.postRunnable(new Runnable(){

			@Override
			public void run() {
				AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_PURCHASETYPE_CANCELLED", "Purchase selection cancelled."), 0);
			}
			
		});
		finish();
	}
	
	/**
	 * mutate() gives this button its own drawable state, so the color filters do not spread to
	 * other views sharing the same drawable. The background is recolored with SRC_IN, keeping its
	 * shape, and the icon is darkened with MULTIPLY.
	 */
	private void grayoutButton(ImageButton mButton){
		Drawable mydrawable = mButton.getBackground().mutate();
		mydrawable.setColorFilter(0xBB565555, PorterDuff.Mode.SRC_IN);
		mydrawable = mButton.getDrawable().mutate();
		mydrawable.setColorFilter(0xEE565555, PorterDuff.Mode.MULTIPLY);
	}
}

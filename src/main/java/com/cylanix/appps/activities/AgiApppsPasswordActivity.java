/*
 * A password screen with three flows, chosen in onStart: updating a password after a reset,
 * setting a new password, or entering an existing one. The flow is picked first from the manager's
 * reset flag and then from the MODE_KEY intent extra, and both the submit button and the keyboard
 * Done action go to the same flow's handler. Entering a password sends it to the manager and waits
 * for an AGI_PASSWORD_CHECKED notification. A "true" result closes the screen; any other result
 * shows a wrong-password message and a reset option. passwordSuccess records whether the screen
 * ended with a result, and onDestroy reports a cancelled request to the manager when it did not.
 */
package com.cylanix.appps.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanix.appps.AgiApppsManager;
import com.cylanix.misc.ButtonHighlighterOnTouchListener;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

public class AgiApppsPasswordActivity extends Activity{
	
	private final String TAG = "agi_AgiApppsPasswordActivity";
	/**
	 * Intent extra key whose value picks the flow. Any value other than SET_NEW_PASSWORD, compared
	 * ignoring case, gets the enter-password flow.
	 */
	public static final String MODE_KEY = "password_mode";
	public static final String ENTER_PASSWORD	= "enterpassword";
	public static final String SET_NEW_PASSWORD	= "setpassword";
	/**
	 * Set true on each path that finishes with a result: new password, updated password, a "true"
	 * check or a confirmed reset. It is cleared on every onStart and read in onDestroy.
	 */
	private boolean passwordSuccess = false;
	/**
	 * Static, so its value outlives this activity instance; this class only ever sets it, in
	 * onBackPressed.
	 */
	public static boolean backPressed = false;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		int ID = getResources().getIdentifier("agiappps_password", "layout", getPackageName());
		setContentView(ID);
		
		ID = getResources().getIdentifier("agiappps_password_scrolllayout", "id", getPackageName());
		final LinearLayout linearView = (LinearLayout)findViewById(ID);
		// Touching the layout hides the soft keyboard of whichever view has focus, so tapping
		// outside the text box closes it.
		linearView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus() is null when no view has focus, and then there is no keyboard
				// to hide; returning false lets the touch continue to the layout.
				if(getCurrentFocus() != null)
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				return false;
			}
			
		});
		
		// A transparent window background lets the screen underneath show around the layout.
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		
		ID = getResources().getIdentifier("agiappps_password_backbutton", "id", getPackageName());
		final ImageButton cancelButton = (ImageButton)findViewById(ID);
		cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		// The highlight listener is built from the button's current background drawable.
		cancelButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(cancelButton.getBackground()));
	}
	
	protected void onStart(){
		super.onStart();
		
		final String mode = this.getIntent().getStringExtra(MODE_KEY);
		Log.d(TAG, "mode: " + mode);
		int ID = getResources().getIdentifier("agiappps_password_label", "id", getPackageName());
		final int labelid = ID;
		ID = getResources().getIdentifier("agiappps_password_button_enter", "id", getPackageName());
		
		final TextView label = (TextView)findViewById(labelid);
		final Button submitButton = (Button)findViewById(ID);
		// Read once and captured as a final, so the submit click and the Done action choose the
		// same flow even after the flag is cleared below.
		final boolean reset = AgiApppsManager.getInstance().hasPasswordReset();
		
		// if password reset
		if(reset){
			submitButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					passwordUpdated();
				}
					
			});
			// Cleared immediately, so only this start uses the update flow; the next onStart falls
			// back to the mode extra.
			AgiApppsManager.getInstance().setPasswordReset(false);
		}
		else if(mode.equalsIgnoreCase(SET_NEW_PASSWORD)){
			submitButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					newPasswordSubmitted();
				}
					
			});
			ID = getResources().getIdentifier("agiappps_setpassword_message", "string", getPackageName());
			label.setText(getString(ID) + " " + AgiApppsManager.getInstance().getMobile());

		}
		// for entering password
		else{
			submitButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					passwordSubmitted();
				}
					
			});
			ID = getResources().getIdentifier("agiappps_enterpassword_message", "string", getPackageName());
			label.setText(getString(ID) + " " + AgiApppsManager.getInstance().getMobile());

		}
		
		passwordSuccess = false;
		// Registered on each start and removed in onDestroy; the check result arrives through
		// onPasswordChecked.
		AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "onPasswordChecked", "AGI_PASSWORD_CHECKED",null);	

		// The reset option stays hidden until a password check fails.
		setResetViewVisibility(false);
		
		ID = getResources().getIdentifier("agiappps_password_textbox", "id", getPackageName());
		EditText textField = (EditText)findViewById(ID);
		
    	textField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
    		@Override
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    			
    			Log.d(TAG,"onEditorAction " + actionId);
    			boolean handled = false;
    			if (actionId == EditorInfo.IME_ACTION_DONE) {
    				
    				// The keyboard Done action reuses the flow choice from above, with the reset flag
    				// as it was read before this start cleared it.
    				if(reset){
    					passwordUpdated();
    				}
    				else if(mode.equalsIgnoreCase(SET_NEW_PASSWORD)){
    					newPasswordSubmitted();
    				}
    				else{
    					passwordSubmitted();
    				}
    				
                    handled = true;
                }
    			
    			return handled;
    		}
    	});
		
	}

	/**
	 * Stops notifications first. If no flow succeeded, because of the back or cancel button or the
	 * system destroying the screen, the manager is told the request was cancelled.
	 */
	protected void onDestroy() {
		AgiPaymentNotificationCenter.defaultCenter().removeObserver(this);
		if(!passwordSuccess){
			AgiApppsManager.getInstance().passwordRequestCancelled();
		}
		super.onDestroy();
	}
	
	/**
	 * Hides the reset option, then checks length: "abcd" (4 characters) is rejected with a message
	 * and the screen stays open, while "abcde" (5) is submitted, marked successful and the screen
	 * closes. An empty field is rejected the same way.
	 */
	public void newPasswordSubmitted(){
		setResetViewVisibility(false);
		int textID = getResources().getIdentifier("agiappps_password_textbox", "id", getPackageName());
		EditText textField = (EditText)findViewById(textID);
		String password = textField.getEditableText().toString();
		
		// Lengths of 4 and under are rejected, as the message says.
		if(password.length() <= 4){
			int viewID = getResources().getIdentifier("agiappps_password_label", "id", getPackageName());
			TextView label = (TextView)findViewById(viewID);
			label.setText("Please enter a password that has more than 4 characters.");
		}
		else{
			AgiApppsManager.getInstance().submitNewPassword(password);
			passwordSuccess = true;
			finish();
		}
	}
	
	/**
	 * Same length rule as the new-password flow but submits through submitUpdatedPassword, used
	 * only when the reset flag was set at start.
	 */
	public void passwordUpdated(){
		int textID = getResources().getIdentifier("agiappps_password_textbox", "id", getPackageName());
		EditText textField = (EditText)findViewById(textID);
		String password = textField.getEditableText().toString();
		
		if(password.length() <= 4){
			int viewID = getResources().getIdentifier("agiappps_password_label", "id", getPackageName());
			TextView label = (TextView)findViewById(viewID);
			label.setText("Please enter a password that has more than 4 characters.");
		}
		else{
			AgiApppsManager.getInstance().submitUpdatedPassword(password);
			passwordSuccess = true;
			finish();
		}
		
	}
	
	/**
	 * Unlike the other two flows, this one does not finish the screen. It hides the submit button
	 * and shows a waiting message, and the outcome is handled later in onPasswordChecked.
	 */
	public void passwordSubmitted(){
		int textID = getResources().getIdentifier("agiappps_password_textbox", "id", getPackageName());
		EditText textField = (EditText)findViewById(textID);
		String password = textField.getEditableText().toString();
		
		if(password.length() <= 4){
			int viewID = getResources().getIdentifier("agiappps_password_label", "id", getPackageName());
			TextView label = (TextView)findViewById(viewID);
			label.setText("Please enter a password that has more than 4 characters.");
		}
		else{
			AgiApppsManager.getInstance().submitPassword(password);
			
			int btnID = getResources().getIdentifier("agiappps_password_button_enter", "id", getPackageName());
			Button submitButton = (Button)findViewById(btnID);
			submitButton.setVisibility(View.INVISIBLE);
			
			int labelid = getResources().getIdentifier("agiappps_password_label", "id", getPackageName());
			TextView label = (TextView)findViewById(labelid);
			label.setText("Checking password.");
		}
	}
	
	/**
	 * The object is compared ignoring case, so "TRUE" also counts as success. On failure the
	 * button comes back, the prompt is prefixed with "Wrong password.", and the reset layout is
	 * shown with its click handler attached again on each failure.
	 */
	public void onPasswordChecked(AgiPaymentNotification aNotification){

		if(((String)aNotification.getObject()).equalsIgnoreCase("true")){
			passwordSuccess = true;
			finish();
		}
		else{
			int btnID = getResources().getIdentifier("agiappps_password_button_enter", "id", getPackageName());
			Button submitButton = (Button)findViewById(btnID);
			submitButton.setVisibility(View.VISIBLE);
			
			int labelid = getResources().getIdentifier("agiappps_password_label", "id", getPackageName());
			TextView label = (TextView)findViewById(labelid);			
			
			int stringid = getResources().getIdentifier("agiappps_enterpassword_message", "string", getPackageName());
			label.setText("Wrong password. "+ getString(stringid) + " " + AgiApppsManager.getInstance().getMobile());
			
			setResetViewVisibility(true);
			
			int btnResetID = getResources().getIdentifier("agiappps_password_button_reset", "id", getPackageName());
			Button resetButton = (Button)findViewById(btnResetID);
			resetButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					resetTriggered();
				}
				
			});
		}
		
	}
	
	/**
	 * Shows a yes/no dialog naming the mobile number. Only "yes" acts; "no" just closes the
	 * dialog.
	 */
	public void resetTriggered(){
		int ID = getResources().getIdentifier("agiappps_resetpassword_alerttitle", "string", getPackageName());
		int SID = getResources().getIdentifier("agiappps_resetpassword_alertbody", "string", getPackageName());
		new AlertDialog.Builder(this)
        .setTitle(getString(ID))
        .setMessage(getString(SID) + ": " + AgiApppsManager.getInstance().getMobile())
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) { 
            	resetConfirmed();
            }
         })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) { 
                // do nothing
            }
         })
        .show();
		
	}
	
	public void resetConfirmed(){
		// The flag is set before the notification is posted, so the next start of this screen
		// takes the update-password flow.
		AgiApppsManager.getInstance().setPasswordReset(true);
		AgiApppsManager.postRunnable(new Runnable(){

			@Override
			public void run() {
				AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_PASSWORD_RESET", null), 0);
			}
			
		});
		// Counts as a result, so onDestroy does not report a cancelled request.
		passwordSuccess = true;
		finish();
		
	}
	
	/**
	 * The cancel button also routes here. passwordSuccess is left unchanged, so onDestroy reports
	 * a cancellation unless a flow has already succeeded; super is not called.
	 */
	public void onBackPressed() {
		Log.d(TAG, "ONBACKPRESSED");
	    backPressed = true;
		finish();
	}
	
	public void setResetViewVisibility(boolean visiblity){
		int resetviewID = getResources().getIdentifier("agiappps_password_resetlayout", "id", getPackageName());
		RelativeLayout resetLayout = (RelativeLayout)findViewById(resetviewID);
		if(visiblity){
			resetLayout.setVisibility(View.VISIBLE);
		}
		else{
			// INVISIBLE hides the layout but keeps its space in the layout, unlike GONE.
			resetLayout.setVisibility(View.INVISIBLE);
		}
		
	}
}

/*
 * Coordinates in-app purchases through one of three payment managers (GLOBE, SMART or GOOGLE) and
 * reports their outcome to a backend. A singleton is built once from the root activity and
 * registers its own handler methods with AgiPaymentNotificationCenter, so most of the flow
 * advances through notifications rather than direct calls. A purchase goes to whichever manager
 * matches paymentType. The telco flow runs from subscriber check, to the password activity, to a
 * password add or check request, and ends in continuePurchase. Completed or failed purchases
 * become transaction reports sent with the current mobile number. State shared across calls is the
 * selected payment type, the pending item fields, the reset flags and the purchaseAfterSelection
 * flag kept in AgiApppsData, so initialize must run before any other static or instance use.
 */
package com.cylanix.appps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylanix.appps.activities.AgiApppsPasswordActivity;
import com.cylanix.appps.activities.AgiApppsSelectPayment;
import com.cylanix.backend.AgiBackendUtils;
import com.cylanix.backend.AgiPasswordCheckRequest;
import com.cylanix.backend.AgiSubscriberAddRequest;
import com.cylanix.backend.AgiSubscriberCheckRequest;
import com.cylanix.backend.AgiSubscriberUpdateRequest;
import com.cylanix.backend.AgiTransasctionAddRequest;
import com.cylanix.payment.data.agiPaymentType;
import com.cylanix.payment.globe.AgiPaymentGlobeManager;
import com.cylanix.payment.google.AgiPaymentGoogleManager;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;
import com.cylanix.payment.smart.AgiPaymentSmartManager;
import com.cylanix.util.AgiJsonUtils;
import com.cylanix.util.AgiNetworkUtils;
import com.cylanix.util.AgiUtils;

import java.util.Hashtable;

/**
 * Holds the selected payment type and the pending item so that notification handlers, which
 * receive only a notification object, can continue a purchase started earlier.
 */
public class AgiApppsManager {
	
	private final static String TAG = "agi_AgiApppsManager";
	
	/**
	 * Returned by getMobile when no telco manager is selected, and checked by
	 * submitTransactionDetails.
	 */
	private final static String DEFAULT_MOBILE = "00000000000";
	
	//SINGLETON
	private static AgiApppsManager sharedInstance = null;
	
	//GENERAL
	private agiPaymentType paymentType = agiPaymentType.GLOBE;
	
	/**
	 * mcontext is set to this same activity in initialize, so both fields refer to one object.
	 */
	private Activity mRootActivity;
	private Context mcontext;

	/**
	 * Carries the purchaseAfterSelection flag and is handed to every backend request sent from
	 * this class.
	 */
	private AgiApppsData apppData;
	
	/**
	 * The pending item; each four-argument purchaseItem call overwrites these, and the no-argument
	 * purchaseItem replays them.
	 */
	private String itemName;
	private int itemCost;
	private String itemDescription;
	
	/**
	 * Set together with mobileReset, so a reset counts only while the same mobile number is still
	 * in use.
	 */
	private boolean passwordReset;
	private String mobileReset;
	
	/**
	 * Raw object of the last completed or failed purchase notification, exposed through
	 * getPostPurchaseMessage.
	 */
	private String postPurchaseMessage;
	
	//SINGLETON
	public static void initialize(Activity rootActivity)
	{
		// Only the first call creates the instance and stores the activity; later calls keep the
		// first activity and leave apppData unchanged.
		if (sharedInstance == null)
		{
			sharedInstance = new AgiApppsManager();
			if (sharedInstance != null)
			{
				sharedInstance.mRootActivity = rootActivity;
				sharedInstance.mcontext = sharedInstance.mRootActivity;
				
				sharedInstance.apppData = new AgiApppsData(sharedInstance.mcontext);
			}
		}
		
		// The center initialization and the observer registrations below run on every call, not
		// only the first. Each name string matches a public method of this class that takes an
		// AgiPaymentNotification.
		AgiPaymentNotificationCenter.initialize();
		
		// PURCHASE TYPE NOTIFICATIONS
		AgiPaymentNotificationCenter.defaultCenter().addObserver(AgiApppsManager.getInstance(), "onPurchaseTypeSelected", "AGI_PURCHASETYPE_SELECTED", null);
		AgiPaymentNotificationCenter.defaultCenter().addObserver(AgiApppsManager.getInstance(), "onPurchaseTypeCancelled", "AGI_PURCHASETYPE_CANCELLED", null);
			
		// PURCHASE NOTIFICATIONS
		AgiPaymentNotificationCenter.defaultCenter().addObserver(AgiApppsManager.getInstance(), "onPurchaseCompleted", "AGI_PURCHASE_COMPLETED", null);
		AgiPaymentNotificationCenter.defaultCenter().addObserver(AgiApppsManager.getInstance(), "onPurchaseFailed", "AGI_PURCHASE_FAILED", null);
		
		// SERVER NOTIFICATIONS
		AgiPaymentNotificationCenter.defaultCenter().addObserver(AgiApppsManager.getInstance(), "onSubscriberCheckRequest", "AGI_SUBSCRIBER_CHECK_REQUESTED", null);
		AgiPaymentNotificationCenter.defaultCenter().addObserver(AgiApppsManager.getInstance(), "onSubscriberCheck", "AGI_SUBSCRIBER_CHECK", null);
		AgiPaymentNotificationCenter.defaultCenter().addObserver(AgiApppsManager.getInstance(), "onSubscriberDataReceived", "AGI_SUBSCRIBER_RECEIVED", null);
		AgiPaymentNotificationCenter.defaultCenter().addObserver(AgiApppsManager.getInstance(), "onSubscriberDataSubmitted", "AGI_SUBSCRIBER_SUBMITTED", null);
		AgiPaymentNotificationCenter.defaultCenter().addObserver(AgiApppsManager.getInstance(), "onPasswordChecked", "AGI_PASSWORD_CHECKED", null);
		AgiPaymentNotificationCenter.defaultCenter().addObserver(AgiApppsManager.getInstance(), "onTransactionSubmitted", "AGI_TRANSACTION_SUBMITTED", null);

		AgiPaymentNotificationCenter.defaultCenter().addObserver(AgiApppsManager.getInstance(), "onPasswordReset", "AGI_PASSWORD_RESET", null);
		
	}
	
	/**
	 * Throws a RuntimeException if called before initialize; the static helpers below check for
	 * null instead and quietly return null or do nothing.
	 */
	public static AgiApppsManager getInstance()
	{
		if (sharedInstance == null)
		{
			throw new RuntimeException("AgiApppsManager not yet initialized! Call initialize() first!");
		}
		
		return sharedInstance;
	}
	
	public AgiPaymentGoogleManager getGoogleManager()
	{
		return AgiPaymentGoogleManager.getInstance();
	}
	
	/**
	 * Destroys all three payment managers whatever paymentType is; setPaymentType initializes the
	 * selected one again.
	 */
	public static void activityStopped()
	{
		//clean up works
		
		AgiPaymentGoogleManager.destroy();
		AgiPaymentSmartManager.destroy();
		AgiPaymentGlobeManager.destroy();
	}
	
	
	//GENERALS
	public static Activity getRootController()
	{
		if (sharedInstance != null)
			return sharedInstance.mRootActivity;
		
		return null;
	}
	
	public static AgiApppsData getApppsData()
	{
		if (sharedInstance != null)
			return sharedInstance.apppData;
		
		return null;
	}
	
	/**
	 * Does nothing before initialize. Otherwise it runs r through the root activity's
	 * runOnUiThread, which runs it at once when already on the UI thread and otherwise queues it.
	 */
	public static void postRunnable(Runnable r)
	{
		if (sharedInstance != null)
			sharedInstance._postRunnable(r);
	}
	
	private void _postRunnable(Runnable r)
	{
		Activity a = getRootController();
		if (a != null)
			a.runOnUiThread(r);
	}
	
	/**
	 * With no network nothing is shown, and a purchaseAfterSelection flag already set by the
	 * caller stays true.
	 */
	public void showPaymentSelection()
	{
		//check network availability
		boolean availNetwork = AgiNetworkUtils.checkForNetwork(getInstance().mRootActivity);
		if (availNetwork == true)
		{
			getRootController().runOnUiThread(new Runnable() 
			{
			    public void run() {
			    	Intent selectionActivity = new Intent(AgiApppsManager.getInstance().mRootActivity, AgiApppsSelectPayment.class);
			    	AgiApppsManager.getInstance().mRootActivity.startActivity(selectionActivity);
			    }
			});			
		}		
	}
	
	/**
	 * Matching ignores case. Any string other than "globe" or "smart" selects GOOGLE, so "Google",
	 * "play" and "" all give GOOGLE. A null type throws a NullPointerException.
	 */
	public void setPaymentType(String type)
	{
		if (type.equalsIgnoreCase("globe"))
			setPaymentType(agiPaymentType.GLOBE);
		else if (type.equalsIgnoreCase("smart"))
			setPaymentType(agiPaymentType.SMART);
		else
			setPaymentType(agiPaymentType.GOOGLE);
	}
	
	/**
	 * Initializes only the manager for the new type. Its creation is queued on the UI thread
	 * before the selection notification, so that manager exists by the time onPurchaseTypeSelected
	 * may start a purchase.
	 */
	public void setPaymentType(agiPaymentType type)
	{
		paymentType = type;
		
		//check payment type
		switch (paymentType)
		{
			case GOOGLE :	
				getRootController().runOnUiThread(new Runnable() 
				{
				    public void run() {
				    	AgiPaymentGoogleManager.initialize(mRootActivity);
				    }
				});					
				break;
			
			case GLOBE :	
				getRootController().runOnUiThread(new Runnable() 
				{
				    public void run() {
				    	AgiPaymentGlobeManager.initialize(mRootActivity);
				    }
				});					
				break;
			
			case SMART :	
				getRootController().runOnUiThread(new Runnable() 
				{
				    public void run() {
				    	AgiPaymentSmartManager.initialize(mRootActivity);
				    }
				});					
				break;
				
			default:
				break;
		}
		
		
		// The enum's toString becomes the notification object, for example "SMART".
		final String msg = type.toString();
		postRunnable(new Runnable()
		{
			 public void run() 
			 {
				
				 AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_PURCHASETYPE_SELECTED",  msg), 0);
			 
			 }
		});
		
	}
	
	public agiPaymentType getPaymentType()
	{
		return paymentType;
	}
    
    /**
     * Runs for every AGI_PURCHASETYPE_SELECTED notification, including the "cancelled" one that
     * onPurchaseTypeCancelled posts, and buys only when selectPaymentThenPurchase set the flag.
     */
    public void onPurchaseTypeSelected(AgiPaymentNotification notification)
    {
    	//proceed with purchasing if it was set!
    	if (apppData.purchaseAfterSelection == true)
    	{
    		purchaseItem();
    		// The flag is cleared after purchaseItem returns, so the purchase uses the item stored
    		// by selectPaymentThenPurchase, and a later selection does not buy it again.
    		apppData.purchaseAfterSelection = false;
    	}
    	
    }
    
    public void onPurchaseTypeCancelled(AgiPaymentNotification notification)
    {
    	//user cancelled selection
    	apppData.purchaseAfterSelection = false;
    	// The flag is already false here, so the re-posted selection notification with object
    	// "cancelled" reaches onPurchaseTypeSelected without starting a purchase.
    	postRunnable(new Runnable()
		{
			 public void run() 
			 {
				
				 AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_PURCHASETYPE_SELECTED",  "cancelled"), 0);
			 
			 }
		});
    }
	
	/**
	 * Stores the item, then shows the selection screen. The purchase itself happens later in
	 * onPurchaseTypeSelected, once setPaymentType posts AGI_PURCHASETYPE_SELECTED.
	 */
	public void selectPaymentThenPurchase(String name, int cost, String description)
	{
		//set the purchaseAfterSelection flag to true
		itemName = name;
		itemCost = cost;
		itemDescription = description;
		
		apppData.purchaseAfterSelection = true;
		
		showPaymentSelection();
	}
	
	private void setTestData()
	{
		itemCost = 2;
		itemName = "acme test item";
		itemDescription = "testing smart acme purchasing";
		apppData.purchaseAfterSelection = false;
	}
	
	/**
	 * setTestData clears purchaseAfterSelection first. GLOBE uses cost 1 instead of the test cost
	 * 2, and GOOGLE ignores the test item and buys "bundle1".
	 */
	public void purchaseTest()
	{
		setTestData();
		
		//check payment type
		switch (paymentType)
		{
			case GOOGLE : purchaseItem("bundle1", 1, "bundle1", true);			
				break;
			
			case GLOBE : purchaseItem(itemName, 1);			
				break;
			
			case SMART : purchaseItem(itemName, 1, itemDescription);			
				break;
				
			default:
				break;
		}
		
	}
	
	/**
	 * Reports a successful transaction with an empty message, so the reference codes fall back to
	 * placeholders in submitTransactionDetails.
	 */
	public void transactionTest()
	{
		setTestData();
		submitTransactionDetails(true, "");
	}
	
	/**
	 * Shorter overloads fill in defaults: cost 0 when missing, the name as description, and
	 * consumable true.
	 */
	public void purchaseItem(String itemName)
	{
		purchaseItem(itemName, 0, itemName);
	}
	
	public void purchaseItem(String itemName, int itemCost)
	{
		purchaseItem(itemName, itemCost, itemName);
	}
	
	public void purchaseItem(String itemName, int itemCost, String itemDescription)
	{
		purchaseItem(itemName, itemCost, itemDescription, true);
	}
	
	/**
	 * bConsumable only affects GOOGLE; the GLOBE and SMART branches do not use it, and SMART also
	 * ignores no argument but the consumable flag.
	 */
	public void purchaseItem(String itemName, int itemCost, String itemDescription, boolean bConsumable)
	{
		// Kept so that a later purchaseItem(), as after a password reset, buys the same item again.
		this.itemName = itemName;
		this.itemCost = itemCost;
		this.itemDescription = itemDescription;
		
		//check payment type
		switch (getPaymentType())
		{
			case GOOGLE :
			{
				// The product id given to the GOOGLE manager is built from the item name and the
				// app's package name by AgiUtils.setBundleIdentifierOnItem.
				final String name = AgiUtils.setBundleIdentifierOnItem(itemName, getRootController().getPackageName()); 
				// Set before the purchase runnable is queued, so the flag is in place when
				// purchaseProduct runs on the UI thread.
				AgiPaymentGoogleManager.getInstance().setConsumeAfterPurchase(bConsumable);
				
				mRootActivity.runOnUiThread(new Runnable() {
				    public void run() {
				    	
						AgiPaymentGoogleManager.getInstance().purchaseProduct(mRootActivity, name);						
				    }
				});	
			}
			
			break;
			
			// GLOBE is called through its manager instance, while SMART goes through a static
			// purchaseItem on AgiPaymentSmartManager.
			case GLOBE : AgiPaymentGlobeManager.getInstance().purchaseItem(itemName, itemCost);
					
				break;
			
			case SMART : AgiPaymentSmartManager.purchaseItem(itemName, itemCost, itemDescription);			
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Replays the last stored item; the stored consumable choice is not kept, so this always
	 * passes true.
	 */
	public void purchaseItem()
	{
		purchaseItem(itemName, itemCost, itemDescription); 
	}
	
	/**
	 * Only acts when GOOGLE is selected, and builds the product id the same way purchaseItem does
	 * so that both refer to the same product.
	 */
	public void consumeItem(String itemName)
	{
		if (getPaymentType() == agiPaymentType.GOOGLE)
		{
			final String name = AgiUtils.setBundleIdentifierOnItem(itemName, getRootController().getPackageName());
			
			mRootActivity.runOnUiThread(new Runnable() {
				public void run() {
					
					AgiPaymentGoogleManager.getInstance().consumeProduct(name);						
				}
			});	
		}
	}
	
	public void purchaseComplete()
	{
		Log.d(TAG, "google purchase complete");
	}
	
	
	
	/**
     * Called when purchase completed, message holds the purchase details.
     */
    public void onPurchaseCompleted(AgiPaymentNotification notification)
    {
    	Log.d(TAG, "purchaseCompleted");
    	
    	// The notification object is expected to be a String; a null object reaches
    	// submitTransactionDetails and fails there on split.
    	String message = (String) notification.getObject();
    	postPurchaseMessage = message;
    	
    	//submit transaction details to server
    	submitTransactionDetails(true, message);
    	
    	
    }
    
    /**
     * Called when purchase failed, message is the error/failure reason.
     */
    public void onPurchaseFailed(AgiPaymentNotification notification)
    {
    	Log.d(TAG, "purchaseFailed");
    	
    	String message = (String) notification.getObject();
    	postPurchaseMessage = message;
    	
    	//submit transaction details to server
    	submitTransactionDetails(false, message);
    }
    
    public String getPostPurchaseMessage()
    {
    	return postPurchaseMessage;
    }
	
	/**
	 * The mobile number comes from the selected telco manager, or is DEFAULT_MOBILE for GOOGLE.
	 */
	public void checkSubscriberExists()
	{
		//send subscriber check request to server
		AgiSubscriberCheckRequest scr = new AgiSubscriberCheckRequest();
		scr.sendRequest(apppData, getMobile());
	}
    
	 /**
     * Called when a subscriber check is requested.
     */
    public void onSubscriberCheckRequest(AgiPaymentNotification notification)
    {
    	Log.d(TAG, "onSubscriberCheckRequest");
    	
    	//check subscriber
    	checkSubscriberExists();
    }
    
    /**
     * The result arrives as text. "true" (any case) asks for the existing password, "false" asks
     * for a new one, and anything else only logs an error, which leaves the purchase waiting.
     */
    public void onSubscriberCheck(AgiPaymentNotification notification)
    {
    	String result = (String) notification.getObject();
    	
    	
    	if (result.equalsIgnoreCase("true"))
    	{
    		//subscriber exists - continue with data request
    		Log.d(TAG, "SUBSCRIBER EXISTS - start data request ");
    		
    		showPasswordRequest(false);
    	}
    	else if (result.equalsIgnoreCase("false"))
    	{
    		//subscriber does not exist
    		Log.d(TAG, "Subscriber does not exist");
    		
    		//show password request to set new one
    		showPasswordRequest(true);
    	}
    	else
    	{
    		Log.e(TAG, "Error in subscriber checking");
    	}
    	
    }
    
    /**
     * Only logs; receiving subscriber data does not advance the purchase.
     */
    public void onSubscriberDataReceived(AgiPaymentNotification notification)
    {
    	String result = (String) notification.getObject();
    	Log.d(TAG, "onSubscriberDataReceived: " + result);
    	
    	
    }
    
    /**
     * A submitted subscriber record, after a new password was set, lets the telco purchase
     * proceed.
     */
    public void onSubscriberDataSubmitted(AgiPaymentNotification notification)
    {
    	String result = (String) notification.getObject();
    	Log.d(TAG, "onSubscriberDataSubmitted: " + result);
    	
    	//continue purchasing
    	continuePurchase();
    }
    
    public void onPasswordChecked(AgiPaymentNotification notification)
    {
    	String result = (String) notification.getObject();
    	
    	
    	// Any result other than "true" only logs the failure. The password screen is not reopened
    	// and no cancellation is posted.
    	if (result.equalsIgnoreCase("true"))
    	{
    		Log.d(TAG, "onPasswordChecked: " + result);
    		//continue purchasing
        	continuePurchase();
    	}
    	else
    	{
    		Log.e(TAG, "onPasswordChecked: " + result);
    		
    		
    	}
    	
    }
    
    public void onTransactionSubmitted(AgiPaymentNotification notification)
    {
    	String result = (String) notification.getObject();
    	
    	//transaction submitted
    	Log.e(TAG, "onTransactionSubmitted: " + result);
    }
	
    //////////////////////////////////////////////////////////////////////
    //SERVER COMMUNICATION METHODS
    public static void showPasswordRequest(boolean newPassword)
    {
    	//check network availability
		boolean availNetwork = AgiNetworkUtils.checkForNetwork(getInstance().mRootActivity);
		// With no network, no password screen opens and nothing is posted, so the purchase does
		// not continue.
		if (availNetwork == true)
		{
		
			// Copied into a final local so the anonymous Runnable can read it.
			final boolean isNewPassword = newPassword;
			getRootController().runOnUiThread(new Runnable() 
			{
			    public void run() {
			    	//goto password request
			    	AgiApppsPasswordActivity.backPressed = false;
			    	// The password_mode extra tells AgiApppsPasswordActivity whether to create a
			    	// password ("setpassword") or check one ("enterpassword"); backPressed is
			    	// reset first so an earlier back press is not carried over.
			    	Intent passwordIntent = new Intent(AgiApppsManager.getInstance().mRootActivity, AgiApppsPasswordActivity.class);
			    	if (isNewPassword == true)				
			    		passwordIntent.putExtra("password_mode", "setpassword");						
			    	else					
			    		passwordIntent.putExtra("password_mode", "enterpassword");
			    	
			    	AgiApppsManager.getInstance().mRootActivity.startActivity(passwordIntent);
			    }
			});
		}
		
    	
    }	
    
    //SUBSCRIBER
    public void submitNewPassword(String newPassword)
    {
    	//send submit new user data request and password
    	Log.d(TAG, "submitNewPassword");
    	
    	// Creates the subscriber on the backend with the chosen password.
    	AgiSubscriberAddRequest sar = new AgiSubscriberAddRequest();
    	
    	// Telco id "1" is the default and stays in place for both GLOBE and GOOGLE; only SMART
    	// switches to "2".
    	String telcoID = "1";
    	String telcoIDText = "Globe";
    	
    	if (paymentType == agiPaymentType.SMART)
    	{
    		telcoID = "2";
    		telcoIDText = "Smart";
    	}
    	
    	// The notes record when the subscriber was registered, as "time_registered:" followed by
    	// AgiBackendUtils.getCurrentTime().
    	String notes = "time_registered:" + AgiBackendUtils.getCurrentTime();
    	
    	sar.setDetails(newPassword, telcoID, telcoIDText, notes);
    	sar.sendRequest(apppData, getMobile());
    	
    	
    			
    }
    
    /**
     * Same telco mapping and notes as submitNewPassword, but sends an update request for an
     * existing subscriber.
     */
    public void submitUpdatedPassword(String updatedPassword)
    {
    	Log.d(TAG, "submitUpdatedPassword");
    	
    	AgiSubscriberUpdateRequest sur = new AgiSubscriberUpdateRequest();
    	
    	String telcoID = "1";
    	String telcoIDText = "Globe";
    	
    	if (paymentType == agiPaymentType.SMART)
    	{
    		telcoID = "2";
    		telcoIDText = "Smart";
    	}
    	
    	String notes = "time_registered:" + AgiBackendUtils.getCurrentTime();
    	sur.setDetails(updatedPassword, telcoID, telcoIDText, notes);
    			
    	sur.sendRequest(apppData, getMobile());		
    }
    
    public void submitPassword(String password)
    {
    	//send password to compare with server's
    	Log.d(TAG, "submitPassword");
    	
    	// The backend compares the password; its answer is handled in onPasswordChecked.
    	AgiPasswordCheckRequest pcr = new AgiPasswordCheckRequest();
    	pcr.setPassword(password);
    	pcr.sendRequest(apppData, getMobile());
    }
    
    /**
     * The telco managers track their own purchase item; for GOOGLE the stored itemName is
     * returned, which may be null before any purchase.
     */
    public String getPurchaseItem()
    {
    	//check payment type
		if (paymentType == agiPaymentType.GLOBE)
			return AgiPaymentGlobeManager.getInstance().getPurchaseItem();
		else if (paymentType == agiPaymentType.SMART)
			return AgiPaymentSmartManager.getInstance().getPurchaseItem();
		
		return itemName;
    }
    
    public String getMobile()
    {
    	//check payment type
		if (paymentType == agiPaymentType.GLOBE)
			return AgiPaymentGlobeManager.getInstance().getMobileNumber();
		else if (paymentType == agiPaymentType.SMART)
			return AgiPaymentSmartManager.getInstance().getMobileNumber();
		
		// Without a telco there is no real number, so the default all-zero value is used.
		// submitTransactionDetails compares against this same constant.
		return DEFAULT_MOBILE;
    }
    
    /**
     * Posts the telco-specific cancel notification and tells the matching manager that the
     * transaction was cancelled; with GOOGLE selected nothing happens.
     */
    public void passwordRequestCancelled()
    {
    	//password request cancelled...notify main app
    	Log.d(TAG, "passwordRequestCancelled");
    	if (paymentType == agiPaymentType.GLOBE)
    	{
    		AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_SUBSCRIBER_CHECK_GLOBE_CANCELLED",  "Acme sign in cancelled"), 0);
    		AgiPaymentGlobeManager.getInstance().broadcastTransactionCancelled("Failed to enter ACME password.");    		
    	}
    	else if (paymentType == agiPaymentType.SMART)
    	{
    		AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_SUBSCRIBER_CHECK_SMART_CANCELLED",  "Acme sign in cancelled"), 0);
    		AgiPaymentSmartManager.getInstance().broadcastTransactionCancelled("Failed to enter ACME password.");
    	}
    	
    	
    }
    
    
    /**
     * Ends the subscriber and password step by posting the telco's DONE notification on the UI
     * thread; with GOOGLE selected nothing is posted.
     */
    public void continuePurchase()
    {
    	//post notification that password has been set
    	if (paymentType == agiPaymentType.GLOBE)
    	{
    		postRunnable(new Runnable()
			{
				 public void run() 
				 {
					
					 AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_SUBSCRIBER_CHECK_GLOBE_DONE",  null), 0);
				 
				 }
			});
    		
    	}
    	else if (paymentType == agiPaymentType.SMART)
    	{
    		postRunnable(new Runnable()
			{
				 public void run() 
				 {
					
					 AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_SUBSCRIBER_CHECK_SMART_DONE",  null), 0);
				 
				 }
			});

    	}
    	
    	
    }
    
    /**
     * Always sends itemID 1 and quantity 1. The apppsID follows the payment type: GLOBE 1, SMART 2
     * and GOOGLE 3.
     */
    public void submitTransactionDetails(boolean success, String message)
    {
    	//send transaction details to server
    	//transaction details consist of:
    	//itemID, apppsID, statusID, amount, cost, quantity, notes
    	
    	//apppsID
    	//1 - Globe
    	//2 - Smart
    	//3 - Google
    	
    	//failed purchases are only submitted for telcos with a known mobile number
    	if (!success && (getMobile().equalsIgnoreCase(DEFAULT_MOBILE) || paymentType == agiPaymentType.GOOGLE))
    		return;
    	
    	// Defaults below describe a successful GLOBE transaction; the branches that follow
    	// override them.
    	AgiTransasctionAddRequest taar = new AgiTransasctionAddRequest();
    	
    	int apppsID = 1;
    	String telcoIDText = "Globe";
    	
    	int itemID = 1;
    	
    	int cost = 0;
    	int quantity = 1;
    	
    	String status = "success";
    	int statusID = 1;
    	
    	//TODO: get correct ids and itemIDs from server
    	if (paymentType == agiPaymentType.GLOBE)
    	{
    		// The GLOBE cost is stored as text and truncated to an int, so "20.50" gives 20; text
    		// that cannot be parsed throws a NumberFormatException.
    		cost = (int) Float.parseFloat(AgiPaymentGlobeManager.getInstance().getGlobeData().getItemCost());
    	}
    	else if (paymentType == agiPaymentType.SMART)
    	{
    		apppsID = 2;
    		telcoIDText = "Smart";
    		cost = AgiPaymentSmartManager.getInstance().getSmartData().itemCost;
    	}
    	else
    	{
    		apppsID = 3;
    		telcoIDText = "Google";
    		cost = 0;
    	}
    	
    	//if the purchase failed, nothing is charged
    	float amount = cost;
    	// A failure keeps cost but sets amount to 0, so the report shows the price without a
    	// charge.
    	if (!success)
    	{
    		status = "fail";
    		statusID = 0;
    		amount = 0;
    	}
    	
    	
    	String notes = "";
    	
    	// Hashtable rejects null values, so a null purchase item from getPurchaseItem throws here.
    	Hashtable<String, Object>notesTable = new Hashtable<String, Object>();
    	notesTable.put("telcoIdentifier", telcoIDText);
    	notesTable.put("status", status);
    	notesTable.put("item", getPurchaseItem());
    	
    	//get the reference code sent back from telco
    	//<item>|<price>|<referencecode>|<serverreferencecode>
    	
    	String[] details = message.split("\\|");
    	// The message is split on "|". For "item|10|R1|S1" this gives four parts, so referencecode
    	// is "R1" and serverreferencecode is "S1". An empty message gives one empty part, so both
    	// codes get the placeholder.
    	for (int i = 0; i < details.length; ++i)
		{
			Log.d(TAG, "details: " + details[i]);
		}
    	
    	if (details.length >= 3)
    		notesTable.put("referencecode", details[2]);
    	else
    		notesTable.put("referencecode", "xxxxxxxxx");
    	
    	if (details.length >= 4)
    		notesTable.put("serverreferencecode", details[3]);
    	else
    		notesTable.put("serverreferencecode", "xxxxxxxxx");
    	
    	// A successful report stores the fixed text "success", while a failed one keeps the raw
    	// message, which carries the failure reason.
    	if (success)
    		notesTable.put("message", "success");
    	else
    		notesTable.put("message", message);
    	
    	notes = AgiJsonUtils.writeToJSONString(notesTable);
    	
    	// The notes table is written to JSON by AgiJsonUtils and sent along with the numeric
    	// fields.
    	taar.setTransactionDetails(itemID, apppsID, statusID, amount, cost, quantity, notes);
    	taar.sendRequest(apppData, getMobile());
    	
    }
    
    /**
     * Stores the mobile number current at reset time for hasPasswordReset to compare against.
     */
    public void setPasswordReset(boolean bReset)
    {
    	
    	passwordReset = bReset;
    	mobileReset = getMobile();
    }
    
    /**
     * True only when a reset was flagged and the current mobile number matches the stored one,
     * ignoring case. If setPasswordReset was never called, passwordReset is false and the
     * comparison with the null mobileReset is never reached.
     */
    public boolean hasPasswordReset()
    {
    	if ((passwordReset == true) && (mobileReset.equalsIgnoreCase(getMobile())))
    		return true;
    	
    	return false;
    }
    
    /**
     * Clears the telco manager's purchase flag and stored data before retrying, so the repeated
     * purchaseItem starts fresh; with GOOGLE selected it only retries.
     */
    public void onPasswordReset(AgiPaymentNotification notification)
    {
    	//get data for the correct payment type
    	if (paymentType == agiPaymentType.GLOBE)
    	{
    		AgiPaymentGlobeManager.getInstance().resetPurchaseFlag();
    		AgiPaymentGlobeManager.getInstance().getGlobeData().resetAllData();
    	}
    	else if (paymentType == agiPaymentType.SMART)
    	{
    		AgiPaymentSmartManager.getInstance().resetPurchaseFlag();
    		AgiPaymentSmartManager.getInstance().getSmartData().resetAllData();
    	}
    	
    	//continue with purchase flow
    	purchaseItem();
    }
    
    /**
     * Forwards activity results to the GOOGLE manager only while GOOGLE is the selected type;
     * results under the other types are ignored.
     */
    public void receivedActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (paymentType == agiPaymentType.GOOGLE)
    	{
    	    AgiPaymentGoogleManager.getInstance().handlePurchasingResult(requestCode, resultCode, data);
        }
    	
    }
	
}

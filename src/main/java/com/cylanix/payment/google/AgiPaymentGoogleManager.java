package com.cylanix.payment.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.cylanix.payment.google.iab.IabHelper;
import com.cylanix.payment.google.iab.IabResult;
import com.cylanix.payment.google.purchasing.Inventory;
import com.cylanix.payment.google.purchasing.Purchase;
import com.cylanix.payment.google.settings.AgiIABConfig;
import com.cylanix.payment.google.settings.AgiProductStorage;
import com.cylanix.payment.google.util.Console;
import com.cylanix.payment.google.util.JSONParser;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Wallet manager. All Google Wallet Operations goes through this class.
 *
 */
public class AgiPaymentGoogleManager implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener
{
    private static final String TAG = "agi_PaymentGoogleManager";
    private static final String GOOGLE_PRODUCT_TAG = "google_purchasing";
    private static final String ANINO_PURCHASEDATA_FILENAME = "agi_purchase_data.json";
    /**
     * launchPurchaseFlow is given this code. The host's onActivityResult must route the result
     * through handlePurchasingResult so mHelper can match it.
     */
    private static final int REQUEST_CODE = 1002;
    
    private static AgiPaymentGoogleManager sharedInstance; //Generic singleton
    
    private Context context;//Context
    private Activity mRootActivity; //Root activity
    
    private IabHelper mHelper; //Request handler. Handles Google billing requests and responses
    
    private AgiIABConfig iabConfig;    
    private AgiProductStorage productStorage;
    private Inventory storeInventory;
    
    private JSONObject googledata;

    /**
     * True only between a purchase that returned a Purchase and the report of its outcome. It
     * tells onQueryInventoryFinished that the refresh follows a purchase.
     */
    private boolean purchaseFinishedDetected = false;
    /**
     * Cleared after every consume in onConsumeFinished. Later purchases are then not consumed
     * unless setConsumeAfterPurchase(true) is called again.
     */
    private boolean consumeAfterPurchase = true;
    private Purchase purchaseData = null;
    private Object callbackObject;
    private Method callbackMethod;

    private String itemName;
    
    /**
     * Returns the singleton instance of AgiPaymentGoogleManager. AgiPaymentGoogleManager should be initialized first by calling AgiPaymentGoogleManager.initialize()
     * prior to using.
     * 
     * @return AgiPaymentGoogleManager single instance
     */
    public static AgiPaymentGoogleManager getInstance()
    {
        if(sharedInstance == null)
            throw new RuntimeException("AgiPaymentGoogleManager not yet initialized! Call initialize() first!");

        return sharedInstance;
    }
    
    /**
     * Initializes AgiPaymentGoogleManager singleton.
     * 
     * @param rootActivity Root activity
     */
    public static void initialize(Activity rootActivity)
    {
    	// Only the first call has effect; later calls with another activity are ignored. context
    	// must be set before loadPurchaseData, and the settings must be loaded before
    	// connectToPlayStore.
    	if(sharedInstance == null)
    	{
    		sharedInstance = new AgiPaymentGoogleManager();

    		if(sharedInstance != null)
    		{
    			sharedInstance.context = rootActivity;    		
    			sharedInstance.loadPurchaseData();
    			sharedInstance.connectToPlayStore();
    			sharedInstance.purchaseFinishedDetected = false;
    			sharedInstance.mRootActivity = rootActivity;
    			AgiPaymentGoogleManager.setLogEnabled(true);
    			
    			AgiPaymentNotificationCenter.initialize();    			
    		}
    	}    	    	
    }
    
    /**
     * Sets whether to enable logging.
     * 
     * @param flag
     */
	public static void setLogEnabled(boolean flag) 
	{
		Console.logEnabled = flag;
	}
	
	/**
     * Destroys AgiPaymentGoogleManager
     */
	public static void destroy()
	{
		if(sharedInstance == null) return;
		sharedInstance.context = null;
		sharedInstance.iabConfig = null;
		sharedInstance = null;
		Console.debugTextView = null;
	}
	
	/**
     * Loads purchase data. Read JSON settings containing the config for Google managed products.
     */
	private void loadPurchaseData()
	{
        JSONParser parser = new JSONParser(context);
        JSONObject parent = parser.parseJSONSettings(ANINO_PURCHASEDATA_FILENAME);
        
        // If the "google_purchasing" key is missing, googledata stays null and is passed on as
        // null to the settings loaders.
        googledata = null;
        try {        	
        	googledata = parent.getJSONObject(GOOGLE_PRODUCT_TAG);
        	
        } catch (JSONException e) {
            Console.logError(TAG, "Error in JSON reading! Looking for " + GOOGLE_PRODUCT_TAG);
            e.printStackTrace();
        }
	}
	
	/**
     * Connects to Google Wallet.
     */
	private void connectToPlayStore()
	{
        loadPurchasingSettings();
        setup();
        
	}
	
	/**
     * Load settings for purchasing: AgiIABConfig and AgiProductStorage.
     */
	private void loadPurchasingSettings()
	{
        iabConfig = new AgiIABConfig();        
        iabConfig.retrieveSettings(googledata);
        
        productStorage = new AgiProductStorage();        
        productStorage.retrieveManagedProducts(googledata);
	}
	
	private void setup()
	{		
        mHelper = new IabHelper(context, iabConfig.getAppPublicKey());
        mHelper.enableDebugLogging(true);
        
        mHelper.startSetup(this);	
	}
	
	/**
     * Starts the purchase flow. Will ask the Google Wallet User Interface for Payment confirmation.
	 * @param activity Activity
     * @param index Managed product index.
     **/
	public void purchaseProduct(Activity activity, int index)
	{
		purchaseFinishedDetected = false;
		// Unlike the String overload, this one does not update itemName.
		mHelper.launchPurchaseFlow(activity, productStorage.getProductIDAt(index), REQUEST_CODE, this);						            
	}
	
	/**
     * Starts the purchase flow. Will ask the Google Wallet User Interface for Payment confirmation.
	 * @param activity Activity
     * @param productID Product identifier as defined in indexProdID array specified in JSON Settings.
     **/
	public void purchaseProduct(Activity activity, String productID)
	{		
		Log.v(TAG, "Product name to purchase: " + productID);
		
		purchaseFinishedDetected = false;
		itemName = productID;
		mHelper.launchPurchaseFlow(activity, productID, REQUEST_CODE, this);
	}
	
	public void setConsumeAfterPurchase(boolean allowConsume)
	{
		this.consumeAfterPurchase = allowConsume;
	}
	
	/**
     * Consume the specified product from Inventory.
	 *
     * @param productID Product identifier as defined in indexProdID array specified in JSON Settings.
     **/
	public void consumeProduct(String productID)
	{
		Console.logTextView("Consuming product " + productID);		
		purchaseFinishedDetected = false;
				
		if(storeInventory != null)
		{
			Purchase product = storeInventory.getPurchase(productID);
			
			if(product != null)
			{
				// The result comes back through onConsumeFinished, which reports the outcome and
				// refreshes the inventory.
				mHelper.consumeAsync(storeInventory.getPurchase(productID), this);
			}
			else
			{
				Console.logError(TAG, productID + " is not available! It might be consumed already?");
			}
		}
		else
		{
			Console.logError(TAG, "Store inventory is null!");
		}	
	}
	
	/**
     * Consume the specified product from Inventory.
	 *
     * @param index of product to consume, relative to the managed products index.
     **/
	public void consumeProduct(int index)
	{
		String productID = productStorage.getProductIDAt(index);
		consumeProduct(productID);
	}
		
	/**
     * Returns AgiProductStorage used by this AgiPaymentGoogleManager instance.
	 *
     * @return AgiProductStorage Product storage
     **/
	public AgiProductStorage getProductStorage()
	{
		return productStorage;
	}	
	
	/**
     * Returns the price of the item with specified product id.
	 *
	 * @param productId Product identifier as defined in indexProdID array specified in JSON Settings.
     * @return Formatted price (with currency) of the product with the corresponding product id.
     **/
	public String getProductPrice(String productId)
	{
		String price = null;
		
		// Returns null until the first inventory query has succeeded.
		if(storeInventory != null)
		{
			price = storeInventory.getSkuDetails(productId).getPrice();
		}
		else
		{
			Console.logError(TAG, productId + " not found in inventory.");
		}
		
		return price;		
	}
		
	/**
     * Returns whether the item with specified product id is already purchased.
	 *
	 * @param productId Product identifier as defined in indexProdID array specified in JSON Settings.
	 * @return <b>True</b> if product is already purchased, otherwise <b>False</b> 
     **/
	public boolean isPurchased(String productId)
	{
		// Returns false until the first inventory query has succeeded, and always false if billing
		// setup failed.
		if(storeInventory != null)
		{
			return storeInventory.hasPurchase(productId);
		}
		else
		{
			return false;
		}
	}
	
	/**
     * Returns whether the item with specified product id is already purchased.
	 *
	 * @param index of product, relative to the managed products index.
	 * @return <b>True</b> if product is already purchased, otherwise <b>False</b> 
     **/
	public boolean isPurchased(int index)
	{
		String productId = productStorage.getProductIDAt(index);
		return isPurchased(productId);		
	}
		
	/**
     * Returns the price of the item with specified product id.
	 *
	 * @param index of product, relative to the managed products index.
     * @return Formatted price (with currency) of the product with the corresponding product id.
     **/
	public String getProductPrice(int index)
	{
		String productId = productStorage.getProductIDAt(index);
		return getProductPrice(productId);
	}	
	
	/**
     * Starts the asynchronous inventory query.
     * 
     * @param listener Callback listener.
     **/
	private void startInventoryQueryAsync(final IabHelper.QueryInventoryFinishedListener listener)
	{
		final List<String> skuList = new ArrayList<String>();
		productStorage.getAllProducts(skuList);

		//Run the query after a short delay
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHelper.queryInventoryAsync(true, skuList, listener);
			}			
		}, 500);
	}

	//IabHelper setup callback
	@Override
	public void onIabSetupFinished(IabResult result)
	{
		// On failure no inventory query is started, so storeInventory stays null.
		if (!result.isSuccess()) 
		{
			Console.logError(TAG, "There was a problem setting up in-app billing: " + result.getMessage());
			
			Toast.makeText(context, "There was a problem setting up Google in-app billing: " + result.getMessage(), Toast.LENGTH_LONG).show();
		}
		else
		{			
			startInventoryQueryAsync(this);
			Console.logTextView("Iab setup finished! Starting inventory retrieval");
			Console.logVerbose(TAG, "Iab setup finished! Starting inventory retrieval");
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) 
	{
		if (result.isFailure()) 
		{
			Console.logError(TAG, "Query inventory failed: " + result.getMessage());

			Toast.makeText(context, "Google query inventory failed: " + result.getMessage(), Toast.LENGTH_LONG).show();
			
			// A failed refresh after a purchase is reported as a purchase failure. The startup
			// query only shows the toast.
			if(purchaseFinishedDetected)
			{				
				purchaseData = null;
				purchaseFailed(result.getMessage());		
			}
		} 
		else 
		{
            storeInventory = inv;
            
            // This runs on every successful query, including startup and post-consume refreshes,
            // where purchaseData is null.
            invokePurchaseCallback(purchaseData);
            
			//Handle purchase properly
			if(purchaseFinishedDetected)
			{
				Console.logDebug(TAG, "Has Purchased: " + purchaseData);
				
				// With consuming on, completion is reported from onConsumeFinished instead of
				// here.
				if(consumeAfterPurchase && purchaseData != null)
					mHelper.consumeAsync(purchaseData, this);
				else
					purchaseCompleted(purchaseData);				
			}									                        
		}		
	}

	// Callback for when a purchase is finished
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) 
	{
		String response = IabHelper.getResponseDesc(result.getResponse());
		
		Console.logDebug(TAG, "Iab Purchase finished: " + response + ", purchase: " + info);
		Console.logTextView("IabPurchase finished: " + response + ", purchase: " + info);
			
		// Assigned before the null check, so a failed purchase also drops any earlier purchase
		// data.
		purchaseData = info;
		
		if(info != null)
		{
			purchaseFinishedDetected = true;
			// The inventory is refreshed first so it holds the new purchase before the outcome is
			// reported.
			startInventoryQueryAsync(this);
		}
		else
		{
			purchaseFailed(response);
		}		
	}
	
	/**
     * To be called on Activity.onActivityResult(). This will basically handle the response of purchase attempt.
	 *
     * @param requestCode Request code from Activity.
     * @param resultCode Result code from activty.
     * @param data Intent from Activty.
     **/
	public void handlePurchasingResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// IllegalStateException is thrown when the helper was never set up, which is the case
			// when the Play Store is unavailable.
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		catch(IllegalStateException e)
		{
			Toast.makeText(context, "Purchase setup error! Google Play Store unavailable.", Toast.LENGTH_LONG).show();						  
		}
	}
	
	//OnConsumeFinishedListener
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) 
	{
		if(result.isSuccess())
		{
			Console.logDebug(TAG, "Consumption Sucess! Product: " + purchase.getSku());			
			// This reports the purchase stored in onIabPurchaseFinished, not the consume argument.
			purchaseCompleted(purchaseData);						
		}
		else
		{
			Console.logError(TAG, "Consumption failed: " + result.getMessage());							
			purchaseFailed(result.getMessage());
		}
		
		// Reset before the refresh, so that query's callback sees no pending purchase. The refresh
		// drops the consumed item from the inventory.
		this.consumeAfterPurchase = false;
		this.purchaseData = null;
		startInventoryQueryAsync(this);
	}
	
	/**
	 * Posts a runnable.
	 * @param r A runnable to execute in the UI thread.
	 */
	public static void postRunnable(Runnable r)
	{
		if(sharedInstance != null)
			sharedInstance._postRunnable(r);
	}
	
    /**
     * Posts a runnable.
     * @param r A runnable to execute in the UI thread.
     */
    private void _postRunnable(Runnable r)
    {
        // runOnUiThread runs r at once when already on the UI thread, and otherwise queues it.
        // Without a root activity, r is dropped.
        if(mRootActivity != null)
        {
            mRootActivity.runOnUiThread(r);
        }
        else
        {
            Log.d(TAG, "null activity");
        }
    }

    public Object getPurchaseCallbackObject()
    {
        return callbackObject;
    }
    
    /**
     * The selector must name a public method taking one Purchase. If the lookup fails,
     * callbackMethod stays null and no callback fires. A null selector keeps the previous method.
     */
    public void setPurchaseCallbackObject(Object _callbackObject, String selector)
    {
        callbackObject = _callbackObject;
        
        if(selector != null)
        {
            callbackMethod = null;
            
            try
            {
                Class[] cArg = new Class[1];
                cArg[0] = Purchase.class;
                
                callbackMethod = _callbackObject.getClass().getMethod(selector, cArg);
            }
            catch(Exception e)
            {
                Console.logError(TAG, "Exception encountered assigning purchase callback: " + e.toString());
            }
        }
    }    

    private void invokePurchaseCallback(Purchase purchaseData)
    {
        try
        {
            if(callbackMethod != null)
            {
                // Exceptions thrown by the callback are logged and swallowed.
                callbackMethod.invoke(callbackObject, purchaseData); //Invoke the selector
            }
        }
        catch(Exception e)
        {
            Console.logError(TAG, "Failed to invoke purchase complete callback: " + e.toString());
        }
    }
    
	/**
     * This is called everytime the purchase is total and successful
     */
    public void purchaseCompleted(Purchase data)
    {
    	purchaseFinishedDetected = false;
    	String purchase ;

    	if (data != null) {
			Log.d(TAG, "PURCHASE COMPLETED " + data.getPackageName());
			String productID = data.getPackageName();
			String orderID = data.getOrderId();
			String purchaseStatus = "success";
			String amount = "0";
			String client = "googleplay";

			// Pipe-separated fields are product|client|amount|status|order. For example,
			// "pkg|googleplay|0|success|ORDER1". The product field holds the package name.
			purchase = productID + "|" + client + "|" + amount + "|" + purchaseStatus + "|" + orderID;
		}else {
    		Log.d(TAG, "PURCHASE COMPLETED - Null data");
			String productID = itemName;
			String orderID = "null data";
			String purchaseStatus = orderID;
			String amount = "0.0";
			String client = "googleplay";

			// With null data the string becomes itemName|googleplay|0.0|null data|xx.
			purchase = productID + "|" + client + "|" + amount + "|" + purchaseStatus + "|" + "xx";

    	}
    	final String s = purchase; 
    	
    	
		AgiPaymentGoogleManager.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_PURCHASE_COMPLETED", s), 0);						
			}
		});
    }
    
    /**
     * This is called everytime the purchase is failed
     */
    public void purchaseFailed(String result)
    {
    	purchaseFinishedDetected = false;    	
    	Log.d(TAG, "PURCHASE FAILED " + result);
    	
    	Toast.makeText(context, "Google Purchasing Failed. \n\n Error:" + result, Toast.LENGTH_LONG).show();			 
    	
    	String productID = itemName;
		String orderID = "googleplay";
		String purchaseStatus = orderID;
		String amount = "0.0";
		String client = "googleplay";

    	// For example, "sku1|googleplay|0.0|googleplay|xx". itemName is whatever the last String
    	// purchaseProduct call set.
    	final String s = productID + "|" + client + "|" + amount + "|" + purchaseStatus + "|" + "xx";			 
    			
    	AgiPaymentGoogleManager.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_PURCHASE_FAILED", s), 0);						
			}
		});
    }

}

/*
 * Holds the result of one Globe charge, built either from the JSON body of a charge response or
 * from values saved earlier in a preferences store, and it can write those values back to that
 * store. The JSON constructor marks the object valid only when every field it needs parses. The
 * Context constructor leaves it invalid and keeps the default value for any key that is missing or
 * not a String. itemName is neither read from nor written to preferences, so callers set it after
 * construction.
 */
package com.cylanix.payment.globe;

import android.content.Context;
import android.util.Log;

import com.cylanix.prefs.AgiPrefs;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class AgiPaymentGlobeTransactionData {
	private final String TAG = "agi_AgiPaymentGlobeTransactionData";
	private final String ANINO_GLOBE_TRANSACTION_PREFS = "anino_globe_transaction_prefs";
	
	private final String AMOUNT_OBJECT_TAG = "amountTransaction";
	private final String MOBILE_TAG = "endUserId";
	private final String PAYMENT_OBJECT_TAG = "paymentAmount";
	private final String CHARGEINFO_OBJECT_TAG = "chargingInformation";
	private final String CHARGE_DESCRIPTION_TAG = "description";
	private final String PAYMENT_TOTALAMOUNT_TAG = "totalAmountCharged";
	private final String REFERENCE_CODE_TAG = "referenceCode";
	private final String SERVER_REF_CODE_TAG = "serverReferenceCode";
	
	/**
	 * Set to true only as the last step of the JSON constructor. If any object or key is missing
	 * it stays false, and fields assigned before the failing lookup keep their parsed values.
	 */
	private boolean validTransaction = false;
	public String mobile = "";
	public String totalCharged = "";
	public String referenceCode = "xxxx1000001";
	public String serverRefCode = "xxxxxxxxxxxxxxxxxxxxxxxxx";
	public String description = "";
	public String itemName = "";
	
	public boolean isValid() {
		return(validTransaction);
	}
	
	public String getDetails() {
		return("Transaction details: mobile=" + mobile + ", totalCharged=" + totalCharged
				+ ", referenceCode=" + referenceCode + ", serverRefCode=" + serverRefCode);
	}
	
	/**
	 * Joins the fields with "|" in a fixed order: item, mobile, total, reference, server
	 * reference. For example, itemName "gem" and totalCharged "5.00" give
	 * "gem|<mobile>|5.00|<ref>|<serverRef>".
	 */
	public String getListedDetails() {
		final String delim = "|";
		return(itemName + delim + mobile + delim + totalCharged + delim + referenceCode + delim + serverRefCode);
	}
	
	public String getReferenceCode() {
		return(referenceCode);
	}
	/**
	 * Each stored key is copied only if it is present as a String, so an empty or partial store
	 * leaves the field initializers in place.
	 */
	public AgiPaymentGlobeTransactionData(Context context) {
		Hashtable<String, Object> preferences = new Hashtable<String, Object>();
		Object newData;
		
		// Get stored Mobile Number info.
		preferences = AgiPrefs.readFromPrefs(context, ANINO_GLOBE_TRANSACTION_PREFS, preferences);
		newData = preferences.get(MOBILE_TAG);
		if(newData instanceof String) {
			mobile = (String)newData;
		}
		
		// Get stored Reference Number info.
		newData = preferences.get(REFERENCE_CODE_TAG);
		if(newData instanceof String) {
			referenceCode = (String)newData;
		}
		
		// Get stored Server Reference Code info.
		newData = preferences.get(SERVER_REF_CODE_TAG);
		if(newData instanceof String) {
			serverRefCode = (String)newData;
		}
		
		// Get stored Total Amount Charged info.
		newData = preferences.get(PAYMENT_TOTALAMOUNT_TAG);
		if(newData instanceof String) {
			totalCharged = (String)newData;
		}
		
		// Get stored Description info.
		newData = preferences.get(CHARGE_DESCRIPTION_TAG);
		if(newData instanceof String) {
			description = (String)newData;
		}

	}
	
	public AgiPaymentGlobeTransactionData(String jsonTransactionResult) {
		validTransaction = false;
		try {
			// check the amountTransaction object.
			JSONObject jobject = new JSONObject(jsonTransactionResult);
			
			// The charge body nests amountTransaction, then paymentAmount, then
			// chargingInformation. Mobile and both reference codes come from the outer object, the
			// total from paymentAmount and the description from chargingInformation.
			JSONObject jamountTransaction = jobject.getJSONObject(AMOUNT_OBJECT_TAG);
			
			// see the paymentAmount object.
			JSONObject jpaymentAmount = jamountTransaction.getJSONObject(PAYMENT_OBJECT_TAG);
			
			// see the chargingInformation object.
			JSONObject jchargingInformation = jpaymentAmount.getJSONObject(CHARGEINFO_OBJECT_TAG);
			
			// parse some relevant data we need.
			mobile = jamountTransaction.getString(MOBILE_TAG);
			totalCharged = jpaymentAmount.getString(PAYMENT_TOTALAMOUNT_TAG);
			referenceCode = jamountTransaction.getString(REFERENCE_CODE_TAG);
			serverRefCode = jamountTransaction.getString(SERVER_REF_CODE_TAG);
			description = jchargingInformation.getString(CHARGE_DESCRIPTION_TAG);
			
			// we have received valid transaction data.
			validTransaction = true;
		} catch (JSONException e) {
			// Nothing is thrown here; callers must check isValid() to tell a parsed result from a
			// failed one.
			Log.d(TAG, "Error in parsing Globe Transaction: " + jsonTransactionResult);
		}
	}
	
	/**
	 * Writes the same five keys the Context constructor reads, so a saved transaction reloads with
	 * everything except itemName and validity.
	 */
	public void savePrefs(Context mContext) {
		// store the transaction data in preferences.
		Hashtable<String, Object> preferences = new Hashtable<String, Object>();
		preferences.put(MOBILE_TAG, mobile);
		preferences.put(REFERENCE_CODE_TAG, referenceCode);
		preferences.put(SERVER_REF_CODE_TAG, serverRefCode);
		preferences.put(PAYMENT_TOTALAMOUNT_TAG, totalCharged);
		preferences.put(CHARGE_DESCRIPTION_TAG, description);
		AgiPrefs.writeToPrefs(mContext, ANINO_GLOBE_TRANSACTION_PREFS, preferences);
		Log.d(TAG, "Saved transaction preferences");
	}
}

/*
 * Parses a carrier charge response into a flat string map keyed by the KEY_ constants or, when
 * that shape is absent, into the four public error fields and the transactionError flag. The
 * constructor does all the parsing once. Afterwards hasError, isResultSuccessful and isDenied
 * classify the result, while getData, getListedDetails, getSuccessfulMessage and getErrorReport
 * read what was stored.
 */
package com.cylanix.payment.smart;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
example success response data:
{
amountTransaction = {

  serverReferenceCode =         <uuid>;
  transactionOperationStatus =         Charged;
  endUserId =         tel:+<mobile number>;
  clientCorrelator =         <uuid>;
  paymentAmount =         {
                       totalAmountCharged =         1;
                       chargingInformation =         {
                                    description =                 <description>;
                                    currency =                 PHP;
                                    amount =                 1;
                                };
                   };
  referenceCode =         A1;
}
}
 */

public class AgiSmartTransactionData {
	
	private final String TAG = "agi_AgiSmartTransactionData"; 
	
	/**
	 * The TAG constants name the nested JSON objects (amountTransaction holds paymentAmount, which
	 * holds chargingInformation), and each KEY_ constant is both a JSON field name and the map key
	 * its value is stored under.
	 */
	public static final String TRANSACTION_TAG = "amountTransaction";
	public static final String KEY_SERVER_REFERENCE_CODE = "serverReferenceCode";
	public static final String KEY_TRANSACTION_STATUS = "transactionOperationStatus";
	public static final String KEY_END_USER_ID = "endUserId";
	public static final String KEY_REFERENCE_CODE = "referenceCode";
	public static final String KEY_RESPONSE_DESCRIPTION = "responseDesc";
	
	public static final String PAYMENT_TAG = "paymentAmount";
	public static final String KEY_TOTAL_CHARGED = "totalAmountCharged";
	
	public static final String CHARGING_TAG = "chargingInformation";
	public static final String KEY_CHARGE_DESCRIPTION = "description";
	public static final String KEY_CHARGE_CURRENCY = "currency";
	public static final String KEY_CHARGE_AMOUNT = "amount";
	
	/**
	 * Holds only string values from the success shape, so getData returns null for any key that
	 * was never reached.
	 */
	Map<String, String> transactionData = new HashMap<String, String>();
	public boolean transactionError = false;

	/**
	 * These defaults stay when the error shape is absent or only partly read, so getErrorReport
	 * can return the literal default text unless a parse step overwrote it.
	 */
	public String errorID = "errorID";
	public String errorCode = "errorcode";
	public String errorMessage = "errorMessage";
	public String errorDesc = "errorDesc";
	
	public AgiSmartTransactionData(String jsonString) {
		// Any missing success field throws, so a map filled part-way can remain together with the
		// error fields and the error flag.
		transactionData.clear();
		try {
			JSONObject jsonResponse = new JSONObject(jsonString);
			JSONObject amountTransaction = jsonResponse.getJSONObject(TRANSACTION_TAG);
	    	transactionData.put(KEY_SERVER_REFERENCE_CODE, amountTransaction.getString(KEY_SERVER_REFERENCE_CODE));
	    	transactionData.put(KEY_TRANSACTION_STATUS, amountTransaction.getString(KEY_TRANSACTION_STATUS));
	    	transactionData.put(KEY_END_USER_ID, amountTransaction.getString(KEY_END_USER_ID));
	    	transactionData.put(KEY_REFERENCE_CODE, amountTransaction.getString(KEY_REFERENCE_CODE));
	    	// response desc only found when denied or refused.
	    	String status = getData(KEY_TRANSACTION_STATUS);
	    	if(status.equalsIgnoreCase("Denied") || status.equalsIgnoreCase("Refused"))
	    	{
	    		transactionData.put(KEY_RESPONSE_DESCRIPTION, amountTransaction.getString(KEY_RESPONSE_DESCRIPTION));
				// The refusal text is also copied into errorDesc, so getErrorReport explains a
				// denial even though transactionError stays false.
				errorDesc = amountTransaction.getString(KEY_RESPONSE_DESCRIPTION);
			}
	    	
	    	JSONObject paymentAmount = amountTransaction.getJSONObject(PAYMENT_TAG);
	    	transactionData.put(KEY_TOTAL_CHARGED, paymentAmount.getString(KEY_TOTAL_CHARGED));
	    	
	    	JSONObject chargingInformation = paymentAmount.getJSONObject(CHARGING_TAG);
	    	transactionData.put(KEY_CHARGE_DESCRIPTION, chargingInformation.getString(KEY_CHARGE_DESCRIPTION));
	    	transactionData.put(KEY_CHARGE_CURRENCY, chargingInformation.getString(KEY_CHARGE_CURRENCY));
	    	transactionData.put(KEY_CHARGE_AMOUNT, chargingInformation.getString(KEY_CHARGE_AMOUNT));
	    	
	    	// Reached only when every required field, including the nested charge fields, was
	    	// present.
	    	transactionError = false;
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG,"Error in parsing: "+jsonString);

			// non-success, so the result is an error whatever the fields below hold.
			transactionError = true;
			// A non-empty body is probed for the gateway error shape: a top-level transaction-id
			// plus an error object holding error_code, error-message and error-description. A body
			// without the substring error keeps the default error fields.
			if(jsonString!=null && jsonString.length() > 0)
			{
				// Check for error identifiers
				if(jsonString.contains("error"))
				{
					try {
						JSONObject jsonResponse = new JSONObject(jsonString);
						errorID = jsonResponse.getString("transaction-id"); 
						JSONObject errorObject =  jsonResponse.getJSONObject("error"); 
				    	errorCode = errorObject.getString("error_code"); 
				    	errorMessage = errorObject.getString("error-message"); 
				    	errorDesc = errorObject.getString("error-description"); 
				    	transactionError = true;
					} catch (JSONException jsone) {
						jsone.printStackTrace();
						Log.e(TAG,"Error in looking for error transaction data");
					}
				}
			}
			else
			{
				// Null or empty input gets fixed System error and Null response values, so callers
				// still have a report to show.
				Log.e(TAG,"Error in looking for error transaction data");
				transactionError = true;
				errorID = "System error";
				errorCode = "Null response"; 
				errorMessage = "Null response"; 
				errorDesc = "Null response from smart.";
			}

		}
	}
	
	public String getData(String key)
	{
		return transactionData.get(key); 
	}
	
	public String getListedDetails()
	{
		// Joins the mobile number, amount, reference code and server reference with a pipe in that
		// order. When the charge did not succeed, amount 0 and the placeholder strings are used
		// instead. For the sample response above this gives <number>|1|A1|<serverReferenceCode>.
		String number = AgiPaymentSmartManager.getInstance().getMobileNumber();
		String amount = "0";
		String refcode = "xxxxx-xxxxxxxxxx";
		String sref = "xxxxxxxxxxxxx";
		if(isResultSuccessful())
		{
			amount = getData(AgiSmartTransactionData.KEY_TOTAL_CHARGED);
			sref = getData(AgiSmartTransactionData.KEY_SERVER_REFERENCE_CODE);
			refcode = getData(AgiSmartTransactionData.KEY_REFERENCE_CODE);
		}
		String body = number + "|" + amount + "|" + refcode + "|" + sref;
		return body;
	}
	
	/**
	 * Success needs no parse error and a status other than Denied or Refused, compared
	 * case-insensitively; for example Charged returns true.
	 */
	public boolean isResultSuccessful()
	{
		boolean result = false;
		if(!hasError())
		{
			// A failed success parse sets the error flag, so a status is here.
			String status = getData(KEY_TRANSACTION_STATUS);
			Log.d(TAG,"isResultSuccessful - "+status);
			if(status.equalsIgnoreCase("Denied") || status.equalsIgnoreCase("Refused"))
			{
				// denied or refused
			}
			else
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Checks for Denied only, so a Refused status returns false here although isResultSuccessful
	 * also treats it as unsuccessful.
	 */
	public boolean isDenied()
	{
		String status = getData(KEY_TRANSACTION_STATUS);
		return status.equalsIgnoreCase("Denied");
	}
	
	
	/**
	 * Uses only the chargingInformation description, giving for example Purchased: <description>.
	 */
	public String getSuccessfulMessage()
	{
		String desc = getData(AgiSmartTransactionData.KEY_CHARGE_DESCRIPTION);
		String body = "Purchased: " + desc ;
		return body;
	}
	
	public boolean hasError()
	{
		return transactionError;
	}
	
	/**
	 * Returns whichever value construction assigned last: the denial or refusal reason, the parsed
	 * error-description, or a default.
	 */
	public String getErrorReport()
	{
		return errorDesc;
	}
}

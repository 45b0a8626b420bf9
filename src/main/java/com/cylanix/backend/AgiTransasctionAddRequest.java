/*
 * Sends a purchase-transaction record to the backend. setTransactionDetails stores the item,
 * telco, status and charge values in fields, and sendRequest reads them later, so it must run
 * first or the defaults are sent. sendRequest builds a POST with identity and authorization
 * headers and a URL-encoded form body. It then hands the request to an HttpRequestAsyncTask with a
 * new AgiTransasctionAddHandler, which runs it in the background.
 */
package com.cylanix.backend;

import android.util.Log;

import com.cylanix.appps.AgiApppsData;
import com.cylanix.payment.smart.HttpRequestAsyncTask;
import com.cylanix.util.AgiUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AgiTransasctionAddRequest extends AgiHttpRequest {
	private final String TAG = "agi_AgiTransasctionAddRequest";
	private final String ACTION = "inserttransaction";
	
	/**
	 * These defaults are sent when setTransactionDetails was never called; each int goes out as
	 * its decimal string, e.g. itemid=1.
	 */
	private int itemID = 1,itemCost = 1, itemQty = 1, telcoID = 1, status = 1;
	
	private String itemNotes = "notes";
	/**
	 * Sent through string concatenation, so 25.5f becomes "25.5" and the default 0 becomes "0.0".
	 */
	private float totalcharge=0;
	
	public void setTransactionDetails(int inItemID, int inTelcoID, int inStatus, float inTotalCharge, int inItemCost, int inItemQty,String inItemNotes)
	{
		itemID = inItemID;
		itemCost = inItemCost;
		itemQty = inItemQty;
		itemNotes = inItemNotes;
		telcoID = inTelcoID;
		status = inStatus;
		totalcharge = inTotalCharge;
		
		Log.d(TAG, "totalcharge "+totalcharge);
	}
	
	@Override
	public void sendRequest(AgiApppsData inAgiApppsData, String inSubscriberNumber)
	{
		// A null data object ends the call before any client, header or handler is created, so no
		// request is made.
		if(inAgiApppsData == null){
			Log.e(TAG, "AgiApppsData data is null");
			return;
		}
		
		String publicKey = inAgiApppsData.getPublicKey();
		String transactionURL = inAgiApppsData.getTransactionURL();

		HttpClient client = getNewHttpClient();
		HttpPost post = new HttpPost(transactionURL);

		// The one timestamp string feeds both the authorization code and the timestamp header, so
		// the two always match.
		String currTime  = ""+(AgiBackendUtils.getCurrentTime());
		String authCode = AgiBackendUtils.createAuthorizationCode(inAgiApppsData, inSubscriberNumber, currTime);

		Log.d(TAG, "data "+publicKey+	"\n mobile "+inSubscriberNumber+
				"\n timeStamp "+currTime+
				"\n game "+inAgiApppsData.getGameName());
		post.setHeader("authorization", authCode);
		post.setHeader("subscribernumber", inSubscriberNumber);
		post.setHeader("game", inAgiApppsData.getGameName());
		post.setHeader("timestamp", currTime);
		post.setHeader("publickey", publicKey);
		post.setHeader("action", ACTION);
		
		final String device = AgiUtils.getDeviceName();
		
		
		
		// The form fields, in this order, carry the values stored by setTransactionDetails plus
		// the device name.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("itemid", ""+itemID));
		param.add(new BasicNameValuePair("itemprice", ""+itemCost));
		param.add(new BasicNameValuePair("purchaseqty", ""+itemQty));
		param.add(new BasicNameValuePair("transnotes", itemNotes));
		param.add(new BasicNameValuePair("telco", ""+telcoID));
		param.add(new BasicNameValuePair("status", ""+status));
		param.add(new BasicNameValuePair("charge", ""+totalcharge));
		param.add(new BasicNameValuePair("device", device));
		Log.d(TAG, "device: "+device);
		AgiTransasctionAddHandler handler = new AgiTransasctionAddHandler();
		
		Log.d(TAG, "ITEMNOTES "+itemNotes);
		
		
		try {
			// add all the params
			if (param != null)
			{
				UrlEncodedFormEntity entity;
				// This constructor is what can throw UnsupportedEncodingException; if it does,
				// control jumps to the outer catch and the task is never started.
				entity = new UrlEncodedFormEntity(param);
				post.setEntity(entity);
			}

			// configure async background thread 
			HttpRequestAsyncTask task = new HttpRequestAsyncTask();
			task.setClient(client);
			task.setPost(post);
			task.setHandler(handler);
			// execute returns at once, and the response goes to the handler on the task. This
			// method does not wait for it.
			task.execute();

			InputStream is = null;

			try {
				// This reads the content of the form entity just set on post, i.e. the encoded
				// body such as "itemid=1&itemprice=1&...". Any failure is logged and leaves is
				// null.
				HttpEntity e = post.getEntity();
				is = e.getContent();
			} catch(Exception e) {
				Log.e("agi_log", "Error in http connection "+ e.toString());
			} 

			if( is != null )
			{
				try {
					// Bytes are decoded as ISO-8859-1 line by line, and each line gets "\n"
					// appended again before it is logged.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
							
					}
						
					is.close();
					String result=sb.toString();
					Log.d(TAG, "ENTITY: "+result);
					
						
				} catch(Exception e) {    
					Log.e("log_tag", "Error converting result "+ e.toString());
				} 
					
				// Returns whether or not the read succeeded; errors inside the block are only
				// logged.
				return;
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}

		
	}
	
	
}

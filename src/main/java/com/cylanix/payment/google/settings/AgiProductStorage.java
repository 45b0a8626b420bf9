/*
 * Copies the product ID strings from the settings object's managed product array into a list, then
 * hands them out by index or appends them all to a caller's list. retrieveManagedProducts must run
 * first, because the list stays null until it does, including when the array key is missing.
 */
package com.cylanix.payment.google.settings;

import com.cylanix.payment.google.util.Console;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgiProductStorage {

	private static final String TAG = "agi_AgiProductStorage";
	
	private static final String MANAGED_PRODUCT_TAG = "managed_products";
	
	private ArrayList<String> managedProductList;
	
	public void retrieveManagedProducts(JSONObject googledata){
		try {
			JSONArray jsonArray = googledata.getJSONArray(MANAGED_PRODUCT_TAG);
			parseProductJSON(jsonArray);
		} catch (JSONException e) {
			Console.logError(TAG,"Error in JSON reading!");
			e.printStackTrace();
		}
	}
	
	private void parseProductJSON(JSONArray jsonArray) throws JSONException{
		// Each call replaces any earlier list, and if reading an element throws, the entries read
		// before it are kept.
		managedProductList = new ArrayList<String>();
		for(int i = 0; i < jsonArray.length(); i++) {
			String productID = jsonArray.getString(i);
			managedProductList.add(productID);
		}
	}
	
	public int getStorageSize(){
		return managedProductList.size();
	}
	
	public String getProductIDAt(int index){
		Console.logDebug(TAG, "Product ID Retrieved: " + managedProductList.get(index));
		return managedProductList.get(index);
	}
	
	/**
	 * Appends without clearing skuList, so calling this twice with one list adds each ID twice.
	 */
	public void getAllProducts(List<String> skuList){
		for (String productID : managedProductList) {
			Console.logDebug(TAG,"Product ID: " + productID);
			skuList.add(productID);
		}
	}

}

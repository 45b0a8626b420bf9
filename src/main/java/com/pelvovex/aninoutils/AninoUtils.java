/*
 * A lazily created singleton that writes debug lines to the Android log and sends this device's
 * build identifiers to a named Unity object and method.
 */
package com.pelvovex.aninoutils;

import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AninoUtils {

	private static AninoUtils instance = null;
	
	public static AninoUtils Instance() {
		
		if(instance == null) {
			
			instance = new AninoUtils();
			
		}
		
		return instance;
		
	}
	
	public void NSLog(String toPrint) {
		
		Log.d("AninoUnity", toPrint);
		
	}
	
	public void getDeviceName(String unityGameObject, String unityMethod) {

		String device = Build.DEVICE;
		String brand = Build.BRAND;
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;
		String product = Build.PRODUCT;
		
		// The fields are always joined in the order device, brand, model, manufacturer, product,
		// so the Unity side must split on "|" and read them by position.
		String toSend = device + "|" + brand + "|" + model + "|" + manufacturer + "|" + product;  
		
		UnityPlayer.UnitySendMessage(unityGameObject, unityMethod, toSend);
		
	}
	
}

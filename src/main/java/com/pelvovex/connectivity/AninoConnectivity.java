package com.pelvovex.connectivity;

import android.app.Activity;

/**
 * Connectivity helper that Unity reaches through MainActivity.getACInstance().
 */
public class AninoConnectivity {

	private Activity activity;
	
	/**
	 * Holds the activity for as long as this helper lives.
	 */
	public AninoConnectivity(Activity activity) {
		
		this.activity = activity;
		
	}
	
}

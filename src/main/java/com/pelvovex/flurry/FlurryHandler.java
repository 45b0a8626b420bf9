/*
 * Wraps Flurry analytics and banner ads for one activity. initialize starts a session on the UI
 * thread and, on first use with ads, builds a full-screen layout holding a banner layout.
 * fetchAds, removeAds and spaceDidReceiveAd then use that banner layout and the ad space name
 * stored at initialize. endSession closes the session and re-arms initialize, so the owner must
 * call the two in pairs. The event methods pass straight to the agent, turning a pipe-separated
 * parameter string into a map.
 */
package com.pelvovex.flurry;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryHandler implements FlurryAdListener {

	/**
	 * Once set, this stays non-null across sessions, which keeps initializeAds from running a
	 * second time.
	 */
	private RelativeLayout parentLayout;
	private RelativeLayout bannerLayout;
	
	/**
	 * True from initialize until endSession; it guards both methods against repeated calls.
	 */
	private boolean hasInit = false;
	
	private Activity context;
	
	/**
	 * Set by initialize and read by fetch, remove and display; it is empty until then.
	 */
	private String ANINO_AD_SPACE_NAME = "";
	
	public FlurryHandler(Activity context) {
		
		this.context = context;
		
	}
	
	/**
	 * Starts a session on each call after the last endSession; the ad layout is made only once.
	 */
	public void initialize(final String key, final boolean hasAds, String bannerAdSpace, final boolean hasTestAds) {
		
		if(!hasInit) {
			
			ANINO_AD_SPACE_NAME = bannerAdSpace;
			
			hasInit = true;
			
			// Views must be added on the UI thread, so this work is posted there. The flag is set
			// before posting, so a second call that arrives before this runs is ignored.
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					FlurryAgent.onStartSession(context, key);	
					
					if(hasAds && parentLayout == null) {
						
						initializeAds(hasTestAds);
						
					}
					
				}
				
			});
			
		}
		
	}
	
	private void initializeAds(boolean hasTestAds) {
		
		//Create the full-screen parent layout anchored to the top left.
		parentLayout = new RelativeLayout(context);
		
		// MATCH_PARENT in both directions, plus the top and left rules, makes the container cover
		// the whole content area; addContentView overlays it on the existing content.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.topMargin = 0;
		layoutParams.leftMargin = 0;
		parentLayout.setLayoutParams( layoutParams );
		
		context.addContentView(parentLayout, layoutParams);

		//Create the sublayer to fit in the main one for Flurry.
		bannerLayout = new RelativeLayout( context);
		// The banner sublayout fills the width but takes only the height the ad needs, so it sits
		// at the top of the parent.
		RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		bannerLayout.setLayoutParams( bannerLayoutParams );
		parentLayout.addView(bannerLayout, bannerLayoutParams );
		
		FlurryAds.enableTestAds(hasTestAds);
		// Registering this object as the listener is what routes spaceDidReceiveAd here, and that
		// method displays the fetched ad.
		FlurryAds.setAdListener(this);

		Log.d("FlurryAdsUnity", "Banner Layout Created!");
		
	}
	
	public void fetchAds() {
		
		Log.d("AninoFlurryUnity", "FetchingAd AdSpaceName: " + ANINO_AD_SPACE_NAME);
		// This only requests the ad and is not posted to the UI thread; the ad is displayed later,
		// in spaceDidReceiveAd.
		FlurryAds.fetchAd(context, ANINO_AD_SPACE_NAME, bannerLayout, FlurryAdSize.BANNER_TOP);

	}
	
	public void removeAds() {
		
		Log.d("AninoFlurryUnity", "Removing Ads");
		
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				FlurryAds.removeAd(context, ANINO_AD_SPACE_NAME, bannerLayout);
				
			}
			
		});
		
	}
	
	/**
	 * Ends the session only if one was started, and lets the next initialize start a new one.
	 */
	public void endSession() {
		
		if(hasInit) {
			
			FlurryAgent.onEndSession(context);
			hasInit = false;
			
		}
		
	}
	
	public void logEvent(String myEvent) {
		
		FlurryAgent.logEvent(myEvent);
		
	}
	
	public void logEventWithParams(String myEvent, String myParams) {
		
		Log.d("AninoFlurryUnity", "Logging " + myEvent + " with params: " + myParams);
		FlurryAgent.logEvent(myEvent, convertStringToMap(myParams));
		
	}
	
	public void logEventTimed(String myEvent) {
		
		// The true flag marks the event as timed; calling logEndTimeEvent with the same name
		// closes it.
		FlurryAgent.logEvent(myEvent, true);
		
	}
	
	public void logEventTimedWithParams(String myEvent, String myParams) {
		
		FlurryAgent.logEvent(myEvent, convertStringToMap(myParams), true);
		
	}
	
	public void logEndTimeEvent(String myEvent) {
		
		FlurryAgent.endTimedEvent(myEvent);
		
	}
	
	//Parses "key:value|key:value" into a map; a pair without a value is skipped.
	private Map<String, String> convertStringToMap(String toConvert) {
		
		Log.d("FLURRY HANDLER CONVERT TO STRING", toConvert);
		
		Map<String, String> ret = new HashMap<String, String>();
		
		// Example: "level:3|mode:easy|bonus" splits into three pieces; level maps to 3, mode maps
		// to easy, and bonus is dropped.
		String[] keyValuePair = toConvert.split("\\|");
		
		int i = 0;
		
		while(i < keyValuePair.length) {
			
			String[] detail = keyValuePair[i].split(":");
			
			// A piece with no colon, or with nothing after it such as "key:", splits into fewer
			// than two parts. ":value" still passes, with an empty key.
			if(detail.length < 2) { i++; continue; }
			
			// Only the first two parts are used, so "a:b:c" maps a to b. A repeated key keeps its
			// last value.
			ret.put(detail[0], detail[1]);
			
			Log.d("AninoFlurryUnity", detail[0] + " - " + detail[1]);
			
			i++;
			
		}
		
		return ret;
		
	}

	@Override
	public void onAdClicked(String adSpace) {
		
	}

	@Override
	public void onAdClosed(String adSpace) {
		
	}

	@Override
	public void onAdOpened(String adSpace) {
		
	}

	@Override
	public void onApplicationExit(String adSpace) {
		
	}

	@Override
	public void onRenderFailed(String adSpace) {
		
		Log.d("AninoFlurryUnity", "Fetch Ads Failed Render: " + adSpace);
		
	}

	@Override
	public void onRendered(String adSpace) {
		
		Log.d("AninoFlurryUnity", "Fetch Ads Rendered: " + adSpace);
		
	}

	@Override
	public void onVideoCompleted(String adSpace) {
		
	}

	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
		// Returning true lets every ad offered for any space be shown.
		return true;
	}

	@Override
	public void spaceDidFailToReceiveAd(String adSpace) {
		
		Log.d("AninoFlurryUnity", "Fetch Ads Failed: " + adSpace);
		
	}

	@Override
	public void spaceDidReceiveAd(String adSpace) {

		// Display touches views, so it is posted to the UI thread. It uses the stored ad space
		// name, not the adSpace argument.
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				Log.d("AninoFlurryUnity", "Displaying Ads");
				FlurryAds.displayAd(context, ANINO_AD_SPACE_NAME, bannerLayout);
				
			}
			
		});
		
	}
	
	
	
}

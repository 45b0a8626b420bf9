/*
 * A singleton that schedules a one-shot local notification for a given wall-clock time. initialize
 * must store the activity first, because sendLocalNotif uses it to build the intent and to reach
 * the alarm service. When the alarm fires, AninoNotifReceiver starts the service that posts the
 * notification.
 */
package com.pelvovex.localnotif;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvovex.sagoexpress.R;

import java.util.Calendar;

public class PelvoVexLocalNotif {

	private static PelvoVexLocalNotif instance;
	private Activity mainActivity;
	
	public static final String INTENT_ACTION	= "com.pelvovex.intent.AlarmNotifications";
    /**
     * These extra keys are shared with the receiver and the service, and all three classes must
     * use the same strings.
     */
    public static final String NOTIF_TITLE      = "NOTIF_TITLE";
    public static final String NOTIF_MESSAGE    = "NOTIF_MESSAGE";
    public static final String NOTIF_ICON       = "NOTIF_ICON";
	
	public static PelvoVexLocalNotif getInstance() {
		
		if ( instance == null ) {

			instance = new PelvoVexLocalNotif();
		
		}
		
		return instance;
		
	}
	
	private PelvoVexLocalNotif() {
		
		
		
	}
	
	public void initialize(Activity mainActivity) {
		
		this.mainActivity = mainActivity;
		
	}
	
    public void sendLocalNotif( String title, String message, int month, int day, int year, int hour, int minute, int second ) {

    	 // Starts from the current time, so the millisecond field is left at its value for now.
    	 Calendar calendar = Calendar.getInstance();
    	 // Calendar months count from 0, so 0 is January and 11 is December. Calendar is lenient
    	 // by default, so month 12 rolls over to January of the next year.
    	 calendar.set(Calendar.MONTH, month);
         calendar.set(Calendar.DAY_OF_MONTH, day);
         calendar.set(Calendar.YEAR, year);
         calendar.set(Calendar.HOUR_OF_DAY, hour);
         calendar.set(Calendar.MINUTE, minute);
         calendar.set(Calendar.SECOND, second);

         Intent myIntent = new Intent( mainActivity, AninoNotifReceiver.class);
         myIntent.putExtra( NOTIF_TITLE, title);
         myIntent.putExtra( NOTIF_MESSAGE, message);
         myIntent.putExtra( NOTIF_ICON, R.drawable.app_icon);
         
         // Request code 0 with an identical intent yields the same PendingIntent, so a new alarm
         // replaces any pending one instead of adding to it; its extras are updated to this one's.
         PendingIntent pendingIntent = PendingIntent.getBroadcast( mainActivity, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT );
         AlarmManager alarmManager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
         // RTC fires at the wall-clock time but does not wake a sleeping device. A time already in
         // the past fires right away.
         alarmManager.set( AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent );

         Log.d( "AninoUnityNotif", "Started alarm service: " + title );

    }
	
}

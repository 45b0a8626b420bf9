/*
 * Receives the alarm broadcast scheduled by PelvoVexLocalNotif and passes its title, message and
 * icon on to AninoNotifAlarmService, which posts the notification.
 */
package com.pelvovex.localnotif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvovex.sagoexpress.R;

public class AninoNotifReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d( "AninoUnityNotif", "Received alarm service: " + intent.getStringExtra(PelvoVexLocalNotif.NOTIF_TITLE) );
		
		Intent notificationService = new Intent( context, AninoNotifAlarmService.class );
		notificationService.putExtra(PelvoVexLocalNotif.NOTIF_TITLE, intent.getStringExtra(PelvoVexLocalNotif.NOTIF_TITLE));
		notificationService.putExtra(PelvoVexLocalNotif.NOTIF_MESSAGE, intent.getStringExtra(PelvoVexLocalNotif.NOTIF_MESSAGE));
		// Uses the same app-icon fallback as the service, so a missing icon extra still gives a
		// valid resource.
		notificationService.putExtra(PelvoVexLocalNotif.NOTIF_ICON, intent.getIntExtra(PelvoVexLocalNotif.NOTIF_ICON, R.drawable.app_icon));
		
	    context.startService(notificationService);
	    
	}

}

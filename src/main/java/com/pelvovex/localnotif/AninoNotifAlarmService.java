/*
 * A service that turns an alarm's extras into a status-bar notification that reopens MainActivity,
 * and then stops itself. It reads the title, message and icon that AninoNotifReceiver copied,
 * builds the notification and attaches a pending intent for the main activity. It posts the
 * notification under a fixed id.
 */
package com.pelvovex.localnotif;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelvovex.sagoexpress.MainActivity;
import com.pelvovex.sagoexpress.R;

/**
 * Builds and posts the notification when AninoNotifReceiver starts it, with the application
 * context, which is there even after the process was restarted for the alarm.
 */
public class AninoNotifAlarmService extends Service {

    public static Activity mainActivity;
    private NotificationManager mManager;

    @Override
    public IBinder onBind(Intent intent) {
       
        // Returning null means the service can only be started, not bound.
        return null;
        
    }

    @Override
    public void onCreate() {

        super.onCreate();
        
    }

    @Override
    public void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);
        
        Context context = this.getApplicationContext();
        
        mManager = (NotificationManager) this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        Intent notifIntent = new Intent( this.getApplicationContext(), MainActivity.class );
        
        Log.d( "AninoUnityNotif", "Notif alarm service: " + intent.getStringExtra(PelvoVexLocalNotif.NOTIF_TITLE) );
 
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                .setSmallIcon(intent.getIntExtra(PelvoVexLocalNotif.NOTIF_ICON, R.drawable.app_icon))
                .setContentTitle(intent.getStringExtra(PelvoVexLocalNotif.NOTIF_TITLE))
                .setContentText(intent.getStringExtra(PelvoVexLocalNotif.NOTIF_MESSAGE));
        
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front instead
        // of stacking a new copy.
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        @SuppressWarnings("deprecation")
        Notification notification = mBuilder.build();
 
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every
        // notification.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity( context,0, notifIntent,PendingIntent.FLAG_UPDATE_CURRENT );

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // This sets the tap action to the pending intent; the title and text are set again here
        // with the same values.
        notification.setLatestEventInfo(context, intent.getStringExtra(PelvoVexLocalNotif.NOTIF_TITLE), intent.getStringExtra(PelvoVexLocalNotif.NOTIF_MESSAGE), pendingNotificationIntent);
        
        // The fixed id 0 means each new notification replaces the one before it instead of adding
        // a second.
        mManager.notify( 0, notification );
        // Stopping with this startId ends the service only if no later start arrived in the
        // meantime.
        stopSelf(startId);

    }

}

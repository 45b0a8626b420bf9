/*
 * Schedules a local notification through the game's call, fires every pending alarm, and checks
 * the notification's title, text and the activity its tap opens. A second schedule and firing must
 * still leave exactly one notification, with the new title and text.
 */
package com.pelvovex.localnotif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvovex.sagoexpress.App;
import com.pelvovex.sagoexpress.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A local notification scheduled from Unity shows when due and opens the game. */
@RunWith(RobolectricTestRunner.class)
public class PelvoVexLocalNotifTest {

	/**
	 * Fails unless exactly one notification is active, so after the second alarm it also shows
	 * that the new notification replaced the first.
	 */
	private static Notification shown(App app) {
		NotificationManager manager = (NotificationManager) app.application.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	@Test
	public void aDueNotificationShowsItsOwnTextAndOpensTheGame() throws Exception {
		// "alarms" fires every scheduled alarm at once, whatever time it was set for.
		App app = new App(null).launch("MainActivity").steps("call:getLocalNotif.sendLocalNotif(Hello,Come back,0,1,2020,10,0,0)", "alarms");
		Notification notification = shown(app);
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The pending intent's saved intent names the game's activity, so tapping the notification
		// opens it.
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		app.steps("call:getLocalNotif.sendLocalNotif(Again,Second one,0,2,2020,10,0,0)", "alarms");
		assertEquals("Again", shown(app).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Second one", shown(app).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}

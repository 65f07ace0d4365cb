/*
 * Posts missed-call, text and ongoing-call notifications through UserNotification and checks where
 * tapping them leads. Tap sends a notification's content intent, expects it to name MainActivity,
 * and hands that intent to an already-running MainActivity through newIntent. That tests the
 * new-intent path rather than a fresh launch. The second test checks that each listed notification
 * names a channel that the manager holds.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import com.valnorix.start.AddressBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v13.app.FragmentTabHost;

import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void tappedNotificationsOpenTheCallTabAndTheConversation() throws Exception
	{
		AddressBook.Install();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// This drops whatever was started while MainActivity was set up, so the first
		// getNextStartedActivity in Tap returns the notification's own intent.
		shadowOf(app).clearNextStartedActivities();

		// Each tap opens its own target, whatever was posted after it.
		UserNotification.NotifyMissedCall(app, "35315550102");
		UserNotification.NotifyTextMessage(app, "35315550103", "Hi there");
		UserNotification.NotifyTextMessage(app, "35315550104", "Hi again");
		// 10550102 is the id the test expects the missed call to be posted under; tapping it must
		// leave the tab host on tab 0.
		Tap(main, 10550102);
		assertEquals(0, ((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).getCurrentTab());

		Tap(main, 20550103);
		Intent conversation = shadowOf(app).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), conversation.getComponent().getClassName());
		// The extra is read by the literal key "ARG_USEREXT", and it holds the number given to
		// NotifyTextMessage with 00 put in front.
		assertEquals("0035315550103", conversation.getStringExtra("ARG_USEREXT"));
	}

	@Test
	public void postedNotificationsGoToChannelsTheAppMade()
	{
		AddressBook.Install();
		UserNotification.NotifyMissedCall(app, "35315550105");
		UserNotification.NotifyOngoingCall(app, "35315550106");
		// From Android 8 on, the system drops a notification whose channel the app has not made.
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// The first id is the missed call and 9999999 is the id the test expects for the ongoing
		// call; an id with no posted notification gives null and fails at getChannelId.
		for (int id : new int[] { 10550105, 9999999 })
		{
			String channel = shadowOf(manager).getNotification(id).getChannelId();
			assertNotNull(channel);
			assertNotNull(manager.getNotificationChannel(channel));
		}
	}

	/** Taps the notification of the given id: it names MainActivity, which takes it as a new intent. */
	private void Tap(ActivityController<MainActivity> main, int id) throws Exception
	{
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Sending the PendingIntent only records the start on the shadow application; nothing is
		// launched.
		shadowOf(manager).getNotification(id).contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// newIntent delivers the tap to the running activity, and idle() lets the work it posted
		// to the main looper finish before the caller checks anything.
		main.newIntent(tap);
		shadowOf(Looper.getMainLooper()).idle();
	}
}

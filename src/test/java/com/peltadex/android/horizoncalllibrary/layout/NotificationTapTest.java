/*
 * Checks that tapping notifications routes back into MainActivity. A missed-call notice selects
 * tab 0. A text-message notice makes MainActivity start MessagesActivity with the sender's number
 * in ARG_USEREXT. Tap sends the content intent of the first notification and takes the resulting
 * start request. It checks that the request names MainActivity and delivers it to the running
 * controller through newIntent. It then idles and cancels all notifications, so the next tap finds
 * only the newest one.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import com.valnorix.start.AddressBook;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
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
		// Drops the starts made during setup, so getNextStartedActivity later returns the intents
		// produced by the taps.
		shadowOf(app).clearNextStartedActivities();

		UserNotification.NotifyMissedCall(app, "35315550102");
		Tap(main);
		assertEquals(0, ((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).getCurrentTab());

		UserNotification.NotifyTextMessage(app, "35315550103", "Hi there");
		Tap(main);
		Intent conversation = shadowOf(app).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), conversation.getComponent().getClassName());
		// The sender, given as 35315550103, arrives with 00 in front.
		assertEquals("0035315550103", conversation.getStringExtra("ARG_USEREXT"));
	}

	/** Taps the latest notification: it names MainActivity, which takes it as a new intent. */
	private void Tap(ActivityController<MainActivity> main) throws Exception
	{
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Index 0 is the only posted notification, because every Tap ends with cancelAll.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		notification.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		main.newIntent(tap);
		shadowOf(Looper.getMainLooper()).idle();
		manager.cancelAll();
	}
}

/*
 * Robolectric tests of CallManager as the boot starts it, checking its registration thread,
 * connectivity and Wi-Fi receivers and contacts observer. Each test begins from a boot broadcast
 * whose started-service intent builds the service, and ends by destroying it and clearing the
 * static registration thread and contact 7's row, since CallManager, Session, Preferences and
 * AppDb keep state across tests. Two reflection helpers read private flags that no getter exposes.
 */
package com.peltadex.android.horizoncalllibrary;

import com.valnorix.start.AddressBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncalllibrary.asynctask.IpPhone_v2;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.database.AppDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * CallManager as the device starts it at boot, with its connectivity receiver and contacts
 * observer.
 */
@RunWith(RobolectricTestRunner.class)
public class CallManagerTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<CallManager> service;

	@Before
	public void bootStartsCallManager()
	{
		// Contact 7 is on the phone before the service starts, so later tests change an existing
		// contact rather than add one.
		AddressBook.Install();
		AddressBook.Add(7, "Bruce", "0871234567");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot broadcast reaches its receiver only when the main looper runs; without this
		// idle no service start would be queued and started would be null.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CallManager.class.getName(), started.getComponent().getClassName());
		// The service is built from the intent the boot receiver sent, so whatever it carries
		// reaches onStartCommand, with start id 1.
		service = Robolectric.buildService(CallManager.class, started).create().startCommand(0, 1);
	}

	@After
	public void stopCallManager()
	{
		service.destroy();
		// registrationThread is static and outlives the service, so it is cleared for the next
		// test's boot; contact 7's row goes too because AppDb is a single instance shared by all
		// tests.
		CallManager.registrationThread = null;
		AppDb.getInstance().getWritableDatabase().delete("Contacts", "ContactID=7", null);
	}

	@Test
	public void bootStartsTheRegistrationThreadWithTheLicenceToCheckAgain()
	{
		assertTrue(CallManager.IsStarted());
		assertEquals(AsyncTask.Status.RUNNING, CallManager.registrationThread.getStatus());
		// Boot leaves the licence flag false, so the licence is checked again.
		assertFalse(Preferences.getBoolean(Preference.LicenceCheckSuccessful));
	}

	@Test
	public void networkChangesPauseAndResumeTheRegistrationThread() throws Exception
	{
		RegistrationThread_v2 thread = CallManager.registrationThread;
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();

		// A null active network is how the receiver sees the connection lost; the broadcast is
		// delivered by the idle that follows.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(NetworkAvailable(thread));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(NetworkAvailable(thread));

		// A network that comes before the thread exists starts one.
		thread.Shutdown();
		// With no static thread, the connectivity broadcast itself must create and run a new one.
		CallManager.registrationThread = null;
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(thread, CallManager.registrationThread);
		assertEquals(AsyncTask.Status.RUNNING, CallManager.registrationThread.getStatus());
	}

	@Test
	public void networkChangeInACallWaitsTheRejoinPauseWithoutHoldingTheMainThread() throws Exception
	{
		Session.SetCallInProgress(true);
		// A rejoin pause of 3 seconds: the idle must return in under 2000 ms of real time, so the
		// wait is scheduled on the looper and not slept on the main thread, and rejoinNeeded turns
		// true only after 3 seconds of looper time.
		Preferences.setInt(Preference.RejoinPause, 3);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		long start = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertFalse(RejoinNeeded());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(RejoinNeeded());
		// Both flags are static, so they are put back for later tests.
		Session.SetCallInProgress(false);
		IpPhone_v2.setRejoinInProgress(false);
	}

	@Test
	public void serviceStartedAgainAfterDestroyRegistersWithANewThread()
	{
		RegistrationThread_v2 thread = CallManager.registrationThread;
		service.destroy();
		// The second start has no intent and start id 2, as when the system restarts a destroyed
		// service.
		service = Robolectric.buildService(CallManager.class).create().startCommand(0, 2);
		assertNotSame(thread, CallManager.registrationThread);
		assertEquals(AsyncTask.Status.RUNNING, CallManager.registrationThread.getStatus());
	}

	@Test
	public void wifiChangeMakesTheAppRegisterAgain() throws Exception
	{
		// A thread that isn't running, so only the manifest's WifiStateReveiver changes it.
		CallManager.registrationThread.Shutdown();
		CallManager.registrationThread = new RegistrationThread_v2();
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(CallManager.registrationThread.IsConnected());
		// Real time passes here instead of looper time, and the thread connects only after it.
		Thread.sleep(2500);
		assertTrue(CallManager.registrationThread.IsConnected());
	}

	@Test
	public void editedContactIsStoredWithItsPinyinSortName()
	{
		// The session knows contact 7 as Bruce, so the renamed entry is an edit.
		Session.AddContact(7, "Bruce", "Bruce", false);
		// Cleared first, so the final assertion shows the observer set it.
		CallManager.runContactChecker = false;

		// The contact is renamed on the phone, and someone new is added.
		AddressBook.Install();
		AddressBook.Add(7, "李小龙", "0871234567");
		AddressBook.Add(8, "Anna", "0877654321");
		app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);

		Cursor row = AppDb.getInstance().getReadableDatabase().rawQuery(
				"SELECT DisplayName, SortName FROM Contacts WHERE ContactID=7", null);
		assertTrue(row.moveToFirst());
		assertEquals("李小龙", row.getString(0));
		// The sort name is the pinyin of the name, lower case with no tones or spaces: 李小龙 gives
		// lixiaolong.
		assertEquals("lixiaolong", row.getString(1));
		row.close();
		assertTrue(CallManager.runContactChecker);
	}

	@Test
	public void contactsChangeClosesTheCursorsItReads()
	{
		final java.util.List<Cursor> opened = new java.util.ArrayList<Cursor>();
		// The provider is wrapped so that each cursor its query returns is recorded.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new AddressBook()
		{
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
			{
				Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
				opened.add(cursor);
				return cursor;
			}
		});
		app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		// Checked first so that the loop below can't pass by finding no cursors.
		assertFalse(opened.isEmpty());
		for (Cursor cursor : opened)
			assertTrue(cursor.isClosed());
	}

	private static boolean RejoinNeeded() throws Exception
	{
		java.lang.reflect.Field field = IpPhone_v2.class.getDeclaredField("rejoinNeeded");
		field.setAccessible(true);
		// rejoinNeeded is static, so the field is read with a null instance.
		return field.getBoolean(null);
	}

	private static boolean NetworkAvailable(RegistrationThread_v2 thread) throws Exception
	{
		java.lang.reflect.Field field = RegistrationThread_v2.class.getDeclaredField("networkAvailable");
		field.setAccessible(true);
		return field.getBoolean(thread);
	}
}

/*
 * Starts StubServers with a minimum app version, brings an account online through
 * PeerPhone.ComeOnline, and sends a text from the conversation screen. It then waits until a
 * dialog with the update message shows. The finally block destroys the CallManager service and
 * clears its static registration thread, so nothing from this run is left for later tests.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.PeerPhone;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Servers that take apps from version 2.0 on: this app (1.0) is asked to update when it sends. */
@RunWith(RobolectricTestRunner.class)
public class OutOfDateTest
{
	@BeforeClass
	public static void startServers() throws Exception
	{
		// Runs once for the class, so every test in it shares these servers.
		StubServers.Start("--min-version", "2.0");
	}

	@AfterClass
	public static void stopServers() throws Exception
	{
		StubServers.Stop();
	}

	@Test
	public void anOutOfDateAppIsAskedToUpdate() throws Exception
	{
		ServiceController<CallManager> service = PeerPhone.ComeOnline("7700900333");
		try
		{
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra(MessagesActivity.ARG_USEREXT, "17700900444");
			MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
			((TextView) messages.findViewById(R.id.editTextMessage)).setText("Hello");
			messages.SendMessage();
			// The prompt only appears after work off the test thread, so the test polls Prompt()
			// until it returns a view, within a limit of 40.
			StubServers.Await(() -> Prompt() != null, 40);

			assertEquals("This version of the app is out of date. Please update it.", Prompt().getText().toString());
			// Besides the dialog text, the store link held on the static ServerHub.userInfo is
			// checked.
			assertEquals("market://details?id=com.valnorix", ServerHub.userInfo.getAppLink());
		}
		finally
		{
			service.destroy();
			// registrationThread is a static field and outlives the destroyed service, so it stays
			// set unless it is nulled here.
			CallManager.registrationThread = null;
		}
	}

	/** The message of the dialog on the screen, if one with a message is shown. */
	private static TextView Prompt()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null while no dialog exists or the latest one is dismissed, which keeps the Await
		// polling; a showing dialog with no textViewMessage view also gives null.
		return dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.textViewMessage) : null;
	}
}

package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.PeerPhone;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.peltadex.android.horizoncalllibrary.asynctask.ActivateTask;
import com.peltadex.android.horizoncalllibrary.asynctask.RegisterTask;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.support.StartType;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Two accounts through the stand-in node: this app as A, and the start in a second JVM as B
 * (PeerPhone), online at the same time.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPhonesTest
{
	private static final String Number = "7700900111";
	private static String peer;
	private MainActivity main;

	@BeforeClass
	public static void startServersAndPeer() throws Exception
	{
		StubServers.Start();
		peer = PeerPhone.Start("7700900222");
	}

	@AfterClass
	public static void stopServersAndPeer() throws Exception
	{
		try
		{
			PeerPhone.Stop();
		}
		finally
		{
			StubServers.Stop();
		}
	}

	/** A registers and activates through the app's tasks; tests begin behind the licence check. */
	@Before
	public void activate() throws Exception
	{
		StubServers.PrepareDevice();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Preferences.setBoolean(Preference.LicenceCheckSuccessful, true);
		new RegisterTask(main, "", "1", Number).Execute();
		new ActivateTask(main, StubServers.ActivationCode(Number)[1], "1", Number).Execute();
		StubServers.Await(() -> Preferences.getBoolean(Preference.AlreadyConfigured), 30);
	}

	@Test
	public void textArrivesWithItsReceipt() throws Exception
	{
		// The registration thread keeps A's push channel, which brings the receipt.
		ServiceController<CallManager> service = Robolectric.buildService(CallManager.class).create().startCommand(0, 1);
		try
		{
			MainActivity.ShowMessageActivity(main, peer, StartType.MESSAGE, null, null);
			MessagesActivity messages = Launch(MessagesActivity.class);
			((TextView) messages.findViewById(R.id.editTextMessage)).setText("Hello B");
			messages.SendMessage();
			// Sent (status 0), and B's receipt counted.
			StubServers.Await(() -> "1".equals(Query("SELECT Status = 0 AND AckCount > 0 FROM Messages WHERE Message='Hello B'")), 40);

			PeerPhone.Say("show");
			PeerPhone.Expect("textViewLastMessage \"Hello B\"", 20);
		}
		finally
		{
			service.destroy();
		}
	}

	@Test
	public void callIsSetUpAndEnded() throws Exception
	{
		MainActivity.CreateCall(main, peer, false);
		CallActivity call = Launch(CallActivity.class);
		PeerPhone.Expect("screen: RingingActivity", 30);
		PeerPhone.Say("tap buttonAccept");
		PeerPhone.Expect("screen: CallActivity", 30);
		// Both voice paths open (B's first packet is on its way), then a moment of talk.
		PeerPhone.Expect("Sending Init Packet", 30);
		final long talked = System.currentTimeMillis() + 2000;
		StubServers.Await(() -> System.currentTimeMillis() > talked, 5);

		call.EndCall(null);
		// B's call screen closes on A's hang-up, and A's call log holds a dialled call.
		PeerPhone.Expect("[phone] screen: ", 30);
		StubServers.Await(() -> "Dialled".equals(Query("SELECT Type FROM Recent_Calls")), 30);
	}

	@Test
	public void groupIsCreatedWithAMember() throws Exception
	{
		CreateGroupActivity groups = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
		groups.CreateGroup("Friends", Arrays.asList(Long.valueOf(peer)));

		JSONObject group = StubServers.Store().getJSONObject("groups").getJSONObject("9990000001");
		assertEquals("Friends", group.getString("name"));
		assertEquals(Long.parseLong("1" + Number), group.getLong("owner"));
		assertTrue(group.getJSONObject("members").has(peer));
		assertTrue(Query("SELECT UserPermissions FROM Chats WHERE PrettyName='Friends'").contains(peer));
		assertEquals(AppStrings.Text_Group_Created, Query("SELECT Message FROM Messages WHERE Type=" + DataMessageSegmentType.GroupDetails.getProtocolValue()));
	}

	/** Builds the activity of the given type that the app asked for last. */
	private static <T extends Activity> T Launch(Class<T> type)
	{
		Intent intent;
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (!intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The first row of a query on the app's database, its columns joined by spaces; null for no row. */
	private static String Query(String sql)
	{
		Cursor cursor = AppDb.getInstance().getWritableDatabase().rawQuery(sql, null);
		try
		{
			if (!cursor.moveToFirst())
				return null;
			String row = cursor.getString(0);
			for (int i = 1; i < cursor.getColumnCount(); i++)
				row += " " + cursor.getString(i);
			return row;
		}
		finally
		{
			cursor.close();
		}
	}
}

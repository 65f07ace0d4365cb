package com.peltadex.android.horizoncalllibrary.layout;

import com.valnorix.start.AddressBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.peltadex.android.horizoncalllibrary.PeerPhone.Query;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.PeerPhone;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Two accounts through the stand-in node: this app as A, and the app in a second JVM as B
 * (PeerPhone), online at the same time behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPhonesTest
{
	private static final String Number = "7700900111";
	private static String peer;
	private ServiceController<CallManager> service;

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

	/** A comes online behind the licence check as B does, through PeerPhone.ComeOnline. */
	@Before
	public void comeOnline() throws Exception
	{
		service = PeerPhone.ComeOnline(Number);
	}

	@After
	public void stopService()
	{
		service.destroy();
		CallManager.registrationThread = null;
	}

	@Test
	public void textArrivesWithItsReceipt() throws Exception
	{
		MessagesActivity messages = Conversation();
		((TextView) messages.findViewById(R.id.editTextMessage)).setText("Hello B");
		messages.SendMessage();
		// Sent (status 0), and B's receipt counted.
		StubServers.Await(() -> "1".equals(Query("SELECT Status = 0 AND AckCount > 0 FROM Messages WHERE Message='Hello B'")), 40);

		PeerPhone.Say("query SELECT Message FROM Messages WHERE Message='Hello B'");
		PeerPhone.Expect("[peer] row: Hello B", 20);
	}

	@Test
	public void typingShowsInTheConversation() throws Exception
	{
		TextView typing = (TextView) Conversation().findViewById(R.id.textViewTyping);
		PeerPhone.Say("open 1" + Number, "type editTextMessage Hello A");
		StubServers.Await(() -> AppStrings.Text_Typing.equals(typing.getText().toString()), 40);
	}

	@Test
	public void callIsSetUpAndEnded() throws Exception
	{
		// Sponsor offers off (the More screen's toggle): the adverts the node gave A pay no call here.
		Preferences.setBoolean(Preference.ShowSponsorOffers, false);
		// The call button of the conversation with B.
		Conversation().findViewById(R.id.imageButtonCall).performClick();
		CallActivity call = Launch(CallActivity.class);
		PeerPhone.Expect("[peer] screen: RingingActivity", 30);
		PeerPhone.Say("tap buttonAccept");
		PeerPhone.Expect("[peer] screen: CallActivity", 30);
		// Both voice paths open at the relay (a hang-up before A's would reach nobody), then a moment of talk.
		StubServers.Await(() -> StubServers.Log().contains("caller voice path open") && StubServers.Log().contains("callee voice path open"), 30);
		final long talked = System.currentTimeMillis() + 2000;
		StubServers.Await(() -> System.currentTimeMillis() > talked, 5);

		call.EndCall(null);
		// B's call screen closes on A's hang-up, and A's call log holds a dialled call.
		PeerPhone.Expect("[peer] closed: CallActivity", 30);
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
		// The group's number passes A's dialling rules, so B is told of the group under its name (and joins).
		StubServers.Await(() -> "2".equals(Query("SELECT COUNT(*) FROM Messages WHERE Type=" + DataMessageSegmentType.GroupDetails.getProtocolValue())), 40);
		PeerPhone.Say("query SELECT PrettyName FROM Chats WHERE PrettyName='Friends'");
		PeerPhone.Expect("[peer] row: Friends", 30);
	}

	@Test
	public void aNewGroupTakesOnlyTheMembersTickedOnItsScreen() throws Exception
	{
		AddressBook.Install();
		AddressBook.Add(1, "Bee", "+" + peer);
		Session.AddNumberToAppUsers("+" + peer);
		// B ticked on a group screen that was then left, and ticked again on the next one.
		ActivityController<CreateGroupActivity> left = Robolectric.buildActivity(CreateGroupActivity.class).setup();
		TickFirstContact(left.get());
		left.pause().stop().destroy();
		TickFirstContact(Robolectric.buildActivity(CreateGroupActivity.class).setup().get());
		assertEquals(Arrays.asList("+" + peer), CreateGroupActivity.numbersList);
	}

	private static void TickFirstContact(CreateGroupActivity groups)
	{
		ListView contacts = (ListView) groups.findViewById(R.id.listViewContacts);
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.checkboxSelected).performClick();
	}

	/** The conversation with B, as its screen opens. */
	private static MessagesActivity Conversation()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra(MessagesActivity.ARG_USEREXT, peer);
		return Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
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
}

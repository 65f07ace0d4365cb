package com.peltadex.android.horizoncalllibrary.layout;

import com.valnorix.start.AddressBook;
import com.valnorix.start.WebEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.support.Tabs;
import com.peltadex.android.horizoncalllibrary.support.UserLastSeen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The address book against the server once this phone has its account back (ReregisterActivity):
 * which contacts use the app (also asked from Settings), whether one is online, inviting one who does not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class ContactAppUsersTest
{
	@BeforeClass
	public static void startServers() throws Exception
	{
		StubServers.Start();
	}

	@AfterClass
	public static void stopServers() throws Exception
	{
		StubServers.Stop();
	}

	/** The app's database outlives the test (a static helper): the app users it learnt go. */
	@After
	public void cleanDb()
	{
		AppDb.CleanDb();
	}

	@Test
	public void reregisteringMarksTheContactsThatHaveAccounts() throws Exception
	{
		AddressBook.Install();
		ReregisterTest.CreateAccount(17700900601L);
		AddressBook.Add(1, "Bea", "+1 770 090 0601");
		AddressBook.Add(2, "Cy", "(770) 090-0699");
		SignIn(17700900501L);

		// ReregisterTask starts the contact check; its hidden page comes back with Bea's number only.
		StubServers.Await(() -> Session.IsAppUser("+17700900601"), 30);
		assertFalse(Session.IsAppUser("+17700900699"));
	}

	@Test
	public void findFriendsClosesItsProgressTellsTheCountAndNotifiesTheFriend() throws Exception
	{
		AddressBook.Install();
		JSONObject bea = ReregisterTest.CreateAccount(17700900604L);
		AddressBook.Add(1, "Bea", "+17700900604");
		SignIn(17700900504L);
		StubServers.Await(() -> Session.IsAppUser("+17700900604"), 30);
		MainActivity main = MainActivity.getInstance();
		new AlertDialogOk(main, "", "").Confirm();

		// Settings (the More tab), "Find friends": the check again, this time telling the friends found.
		Intent bind = new Intent(main, CallManager.class);
		shadowOf(main.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
				Robolectric.buildService(CallManager.class).create().get().onBind(bind));
		MainActivity.SetCurrentTab(Tabs.SETTINGS);
		shadowOf(Looper.getMainLooper()).idle();
		main.getFragmentManager().findFragmentByTag(MainActivity.SettingsFragmentTag).getView()
				.findViewById(R.id.buttonFindUsers).performClick();
		String found = "1 of your contacts use " + Session.AppName + ".";
		StubServers.Await(() -> found.equals(ReregisterTest.Message()), 30);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		JSONArray messages = StubServers.Store().getJSONArray("messages");
		assertEquals(bea.getLong("Cli"), messages.getJSONObject(messages.length() - 1).getLong("recipient"));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
	}

	@Test
	public void contactScreenShowsThatAContactIsOnline() throws Exception
	{
		AddressBook.Install();
		JSONObject bea = ReregisterTest.CreateAccount(17700900602L);
		AddressBook.Add(1, "Bea", "+17700900602");
		SignIn(17700900502L);
		ComeOnline(bea);

		// Opening the contact checks the status of its numbers with the node.
		ViewContactActivity screen = OpenContact(1, "Bea");
		StubServers.Await(() -> {
			UserLastSeen seen = Session.GetUserLastSeen("+17700900602");
			return seen != null && seen.getStatus() == 1;
		}, 30);
		assertNotEquals(AppStrings.Text_Never, ((TextView) screen.findViewById(R.id.textViewLastSeen)).getText().toString());
	}

	@Test
	public void invitingAContactRecordsTheInvitation() throws Exception
	{
		AddressBook.Install();
		AddressBook.Add(1, "Cy", "+1 770 090 0699");
		JSONObject me = SignIn(17700900503L);
		ViewContactActivity screen = OpenContact(1, "Cy");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonInvite).getVisibility());

		// Pick the number, invite, confirm.
		ListView numbers = (ListView) screen.findViewById(R.id.listViewNumbers);
		numbers.getAdapter().getView(0, null, numbers).performClick();
		screen.findViewById(R.id.buttonInvite).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
		String sent = "Your invitation to +17700900699 has been sent.";
		StubServers.Await(() -> sent.equals(ReregisterTest.Message()), 30);

		JSONArray invites = StubServers.Store().getJSONArray("invites");
		JSONObject invite = invites.getJSONObject(invites.length() - 1);
		assertEquals(me.getLong("Cli"), invite.getLong("from"));
		assertEquals("17700900699", invite.getString("number"));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
	}

	@Test
	public void aContactsEmailAddressIsListedWithTheNumbers() throws Exception
	{
		AddressBook.Install();
		AddressBook.Add(1, "Dee", "dee@example.com");
		SignIn(17700900505L);
		ListView numbers = (ListView) OpenContact(1, "Dee").findViewById(R.id.listViewNumbers);
		// One row, the address as an e-mail (a home address), not as a mobile number.
		assertEquals(1, numbers.getAdapter().getCount());
		View row = numbers.getAdapter().getView(0, null, numbers);
		assertEquals("dee@example.com", ((TextView) row.findViewById(R.id.textViewNumber)).getText().toString());
		assertEquals("Home", ((TextView) row.findViewById(R.id.textViewType)).getText().toString());
	}

	/** This phone takes an account made on the server, by number and PIN. */
	private static JSONObject SignIn(long phone) throws Exception
	{
		JSONObject account = ReregisterTest.CreateAccount(phone);
		ReregisterActivity activity = ReregisterTest.Reregister(String.valueOf(phone), account.getString("Pin"));
		StubServers.Await(() -> activity.isFinishing(), 30);
		return account;
	}

	/**
	 * The contact's own phone comes online: the app's node registration made under the contact's
	 * account, whose push socket stays open; then this phone's account is back in the settings.
	 */
	private static void ComeOnline(JSONObject account) throws Exception
	{
		Preference[] keys = { Preference.UserExt, Preference.UserPIN, Preference.BillingID,
				Preference.TerminalPin1, Preference.TerminalPin2, Preference.TerminalPin3 };
		String[] fields = { "Cli", "Pin", "BillingId", "SecKey1", "SecKey2", "SecKey3" };
		long[] own = new long[keys.length];
		String terminal = Preferences.getString(Preference.TerminalID);
		for (int i = 0; i < keys.length; i++)
		{
			own[i] = Preferences.getLong(keys[i]);
			Preferences.setLong(keys[i], account.getLong(fields[i]));
		}
		Preferences.setString(Preference.TerminalID, account.getString("TerminalId"));
		assertEquals(NodeStatus.OK, ServerHub_v2.V2_RegisterRequest(account.getLong("Cli"), false, false));
		for (int i = 0; i < keys.length; i++)
			Preferences.setLong(keys[i], own[i]);
		Preferences.setString(Preference.TerminalID, terminal);
	}

	/** The contact's page, as the contacts list opens it. */
	private static ViewContactActivity OpenContact(long id, String name)
	{
		Intent intent = new Intent(MainActivity.getInstance(), ViewContactActivity.class);
		intent.putExtra("ARG_CONTACT_ID", String.valueOf(id));
		intent.putExtra("ARG_CONTACT_NAME", name);
		return Robolectric.buildActivity(ViewContactActivity.class, intent).setup().get();
	}
}

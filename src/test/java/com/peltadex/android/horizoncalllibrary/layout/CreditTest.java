package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.valnorix.start.Device;
import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.peltadex.android.horizoncalllibrary.asynctask.ActivateTask;
import com.peltadex.android.horizoncalllibrary.asynctask.RegisterTask;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntryCreditTransfer;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.support.Tabs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Credit against the stand-in servers: balance and top-up methods from the node's user info,
 * voucher top-up on the web service, instant top-up page, credit transfer through the node; SMS and
 * e-mail through the node, an account's numbers as its caller IDs.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditTest
{
	private MainActivity main;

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

	/** The balance, the rates and the messages stay in the app's statics and database beyond the test. */
	@After
	public void forgetTheAccount()
	{
		ServerHub.userInfo.SetCreditBalance(0);
		ServerHub.userInfo.setTcpMinUnits(0);
		AppDb.CleanDb();
	}

	@Test
	public void userInfoGivesTheRatesTheBalanceAndTheTopUpMethods() throws Exception
	{
		Activate("7700900301", "");
		assertEquals(NodeStatus.OK, ServerHub_v2.V2_RegisterRequest(Preferences.getLong(Preference.UserExt), false, false));
		StubServers.PrepareDevice();

		// The conversation's call button: the node's rates have a minimum, and the account no credit.
		Intent intent = new Intent(main, MessagesActivity.class).putExtra(MessagesActivity.ARG_USEREXT, "447700900123");
		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
		messages.findViewById(R.id.imageButtonCall).performClick();
		assertEquals(AppStrings.Error_Out_Of_Credit, CloseMessage());
		for (Intent started; (started = shadowOf(messages).getNextStartedActivity()) != null;)
			assertNotEquals(CallActivity.class.getName(), started.getComponent().getClassName());

		SelectTopUpActivity select = Robolectric.buildActivity(SelectTopUpActivity.class).setup().get();
		assertEquals("0.00", Text(select, R.id.textViewCurrentBalanceAmount));
		// The stand-in node allows in-app purchases, vouchers and the instant top-up.
		assertEquals(View.VISIBLE, select.findViewById(R.id.buttonGoogleInAppPurchases).getVisibility());
		assertEquals(View.VISIBLE, select.findViewById(R.id.buttonInstantTopUp).getVisibility());
		select.findViewById(R.id.buttonSendVoucher).performClick();

		Intent voucher = shadowOf(select).getNextStartedActivity();
		assertEquals(VoucherTopUpActivity.class.getName(), voucher.getComponent().getClassName());
		assertTrue(select.isFinishing());
		assertEquals(Text(select, R.id.textViewCurrentBalanceAmount), Text(Robolectric.buildActivity(VoucherTopUpActivity.class, voucher).setup().get(), R.id.textViewCurrentBalanceAmount));
	}

	@Test
	public void voucherCreditsOnceAndOnlyOnce() throws Exception
	{
		long ext = Activate("7700900302", "");
		String code = StubServers.UnusedVoucher();
		// Within its minimum billing time after a charge (an earlier test's) the app keeps its balance from rising.
		StubServers.Await(Session::PastMinBillingTime, 15);
		VoucherTopUpActivity topUp = Robolectric.buildActivity(VoucherTopUpActivity.class).setup().get();

		assertEquals("Your account has been credited.", SendVoucher(topUp, code));
		assertEquals("5.00", Text(topUp, R.id.textViewCurrentBalanceAmount));
		assertEquals(500, StubServers.Store().getJSONObject("accounts").getJSONObject(String.valueOf(ext)).getInt("credit"));

		assertEquals("This voucher has already been used.", SendVoucher(topUp, code));
		assertEquals("Invalid voucher code.", SendVoucher(topUp, "000000000000"));
		assertEquals("5.00", Text(topUp, R.id.textViewCurrentBalanceAmount));
		assertEquals(500, StubServers.Store().getJSONObject("accounts").getJSONObject(String.valueOf(ext)).getInt("credit"));

		// An empty code is refused before anything is sent.
		assertEquals(VoucherTopUpActivity.Text_Top_Up_PIN_Invalid, SendVoucher(topUp, ""));
	}

	@Test
	public void instantTopUpOpensTheUsersPage()
	{
		Preferences.setLong(Preference.UserExt, 447700900303L);
		// Set by activation for an account that uses global phone credit.
		Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, true);
		SelectTopUpActivity select = Robolectric.buildActivity(SelectTopUpActivity.class).setup().get();
		select.findViewById(R.id.buttonInstantTopUp).performClick();

		Intent page = shadowOf(select).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://127.0.0.1:8443/gpc?userextension=447700900303", page.getStringExtra(WebViewActivity.EXTRA_URL));
		assertTrue(select.isFinishing());
	}

	@Test
	public void creditTransferMovesCreditAndIsRefusedBeyondIt() throws Exception
	{
		long recipient = Activate("7700900304", "");
		long sender = Activate("7700900305", StubServers.UnusedVoucher());

		Transfer("+" + recipient, "2.5");
		// The app notes the transfer in the conversation once the node has taken it.
		StubServers.Await(() -> LocalMessage() != null, 30);
		assertTrue(LocalMessage(), LocalMessage().contains(String.valueOf(recipient)));
		assertEquals(250, Credit(recipient));
		assertEquals(250, Credit(sender));
		assertNull(Message());

		// No amount leaves the dialog open and sends nothing.
		Dialog open = Transfer("+" + recipient, "0");
		assertTrue(open.isShowing());
		open.findViewById(R.id.buttonCancel).performClick();

		Transfer("+" + recipient, "10");
		StubServers.Await(() -> Message() != null, 30);
		assertEquals("Insufficient credit", CloseMessage());
		assertEquals(250, Credit(sender));
		assertEquals(250, Credit(recipient));
	}

	@Test
	public void smsAndEmailLeaveThroughTheNodeAsSentAndCharged() throws Exception
	{
		long ext = Activate("7700900306", StubServers.UnusedVoucher());
		assertEquals(NodeStatus.OK, ServerHub_v2.V2_RegisterRequest(ext, false, false));
		StubServers.PrepareDevice();
		Device.Install(RuntimeEnvironment.getApplication());

		// An SMS to a number outside the app (the node is the SMS gateway), then an e-mail with its subject.
		MessagesActivity sms = Conversation("447700900999");
		sms.ShowSendSMS();
		Send(sms, "Dinner at eight?");
		MessagesActivity email = Conversation("ann@example.com");
		((TextView) email.findViewById(R.id.editSubjectMessage)).setText("Plans");
		Send(email, "See you there");

		StubServers.Await(() -> Sent("Dinner at eight?") && Sent("See you there"), 30);
		assertTrue(StubServers.Log().contains("SMS to 447700900999: Dinner at eight?"));
		assertTrue(StubServers.Log().contains("EMAIL to ann@example.com: Plans | See you there"));
		// Each charged as the app counts it.
		StubServers.Await(() -> Credit(ext) == Math.round(ServerHub.userInfo.GetCreditBalance() * 100), 10);
	}

	@Test
	public void accountsNumbersAreItsCallerIdsAndTheChosenOneGoesWithAText() throws Exception
	{
		long recipient = Activate("7700900307", "");
		long sender = Activate("7700900308", StubServers.UnusedVoucher());
		// A second number for the sender, an account setting given in the store with the servers stopped.
		StubServers.Stop();
		JSONObject store = StubServers.Store();
		store.getJSONObject("accounts").getJSONObject(String.valueOf(sender)).put("numbers", new JSONArray().put(sender).put(447700900399L));
		Files.write(new File(StubServers.Data, "store.json").toPath(), store.toString().getBytes(StandardCharsets.UTF_8));
		StubServers.Restart();
		assertEquals(NodeStatus.OK, ServerHub_v2.V2_RegisterRequest(sender, false, false));
		assertEquals(Arrays.asList(String.valueOf(sender), "447700900399"), NodeUserInfo.GetUserDIDList());
		StubServers.PrepareDevice();

		// The More tab (it binds the call service) offers both caller IDs; the second is chosen.
		Intent bind = new Intent(main, CallManager.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
				Robolectric.buildService(CallManager.class).create().get().onBind(bind));
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.SetCurrentTab(Tabs.SETTINGS);
		StubServers.Await(() -> main.findViewById(R.id.spinnerCallerIDs) != null && ((Spinner) main.findViewById(R.id.spinnerCallerIDs)).getCount() == 2, 10);
		((Spinner) main.findViewById(R.id.spinnerCallerIDs)).setSelection(1);
		StubServers.Await(() -> Preferences.getLong(Preference.UserCID) == 447700900399L, 10);

		Send(Conversation("+" + recipient), "From my other number");
		StubServers.Await(() -> Sent("From my other number"), 30);
		// The text the node keeps for the recipient carries it as its caller ID.
		JSONArray messages = StubServers.Store().getJSONArray("messages");
		long callerId = 0;
		for (int i = 0; i < messages.length(); i++)
			if (messages.getJSONObject(i).getLong("sender") == sender)
			{
				byte[] body = Base64.getDecoder().decode(messages.getJSONObject(i).getString("body"));
				byte[] segment = new RawDataMessage_v2(String.valueOf(sender), body).GetSegmentByType(DataMessageSegmentType.CallerId.getProtocolValue()).GetData();
				callerId = ByteBuffer.wrap(segment).order(ByteOrder.LITTLE_ENDIAN).getLong();
			}
		assertEquals(447700900399L, callerId);
	}

	/** Registers and activates a number through the app's own tasks; returns the account's extension. */
	private long Activate(String number, String voucher) throws Exception
	{
		// RegisterTask and ActivateTask read their pages through MainActivity.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String phone = "44" + number;
		new RegisterTask(main, voucher, "44", number).Execute();
		StubServers.Await(() -> StubServers.Store().getJSONObject("pending").has(phone), 30);
		String code = StubServers.Store().getJSONObject("pending").getJSONObject(phone).getString("code");
		// The activation's values are all written once it marks the app configured (UserExt comes before the keys).
		Preferences.setBoolean(Preference.AlreadyConfigured, false);
		new ActivateTask(main, code, "44", number).Execute();
		StubServers.Await(() -> Preferences.getLong(Preference.UserExt) == Long.parseLong(phone)
				&& Preferences.getBoolean(Preference.AlreadyConfigured), 30);
		return Long.parseLong(phone);
	}

	/** A conversation's screen, as it opens. */
	private MessagesActivity Conversation(String number)
	{
		Intent intent = new Intent(main, MessagesActivity.class).putExtra(MessagesActivity.ARG_USEREXT, number);
		return Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
	}

	private static void Send(MessagesActivity conversation, String text)
	{
		((TextView) conversation.findViewById(R.id.editTextMessage)).setText(text);
		conversation.SendMessage();
	}

	/** Whether the message with that text reads "Sent" (status 0). */
	private static boolean Sent(String text)
	{
		try (Cursor row = AppDb.getInstance().getReadableDatabase().rawQuery("SELECT Status FROM Messages WHERE Message = ?", new String[] { text }))
		{
			return row.moveToFirst() && row.getInt(0) == 0;
		}
	}

	private static int Credit(long ext) throws Exception
	{
		return StubServers.Store().getJSONObject("accounts").getJSONObject(String.valueOf(ext)).getInt("credit");
	}

	/** The text of the message the app wrote for itself (direction 0), if any. */
	private static String LocalMessage()
	{
		try (Cursor local = AppDb.getInstance().getReadableDatabase().rawQuery("SELECT Message FROM Messages WHERE Direction = 0", null))
		{
			return local.moveToFirst() ? local.getString(0) : null;
		}
	}

	/** Enters the code and sends it; returns the message the screen answers with, after closing it. */
	private static String SendVoucher(VoucherTopUpActivity topUp, String code) throws Exception
	{
		((TextView) topUp.findViewById(R.id.editTextVoucherCode)).setText(code);
		topUp.findViewById(R.id.buttonSendVoucher).performClick();
		StubServers.Await(() -> Message() != null, 30);
		return CloseMessage();
	}

	/** The transfer dialog as the conversation and contact screens open it: amount, then OK. */
	private Dialog Transfer(String number, String amount)
	{
		AlertDialogEntryCreditTransfer dialog = new AlertDialogEntryCreditTransfer(main, "", "Send credit to " + number, number);
		dialog.Show();
		Dialog shown = ShadowDialog.getLatestDialog();
		((TextView) shown.findViewById(R.id.editTextValue)).setText(amount);
		shown.findViewById(R.id.buttonConfirm).performClick();
		return shown;
	}

	/** The text of the message dialog on the screen, if one shows. */
	private static String Message()
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			TextView text = (TextView) dialog.findViewById(R.id.textViewMessage);
			if (dialog.isShowing() && text != null && dialog.findViewById(R.id.editTextValue) == null)
				return text.getText().toString();
		}
		return null;
	}

	private static String CloseMessage()
	{
		String message = Message();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.buttonConfirm) != null)
				dialog.findViewById(R.id.buttonConfirm).performClick();
		assertNull(Message());
		return message;
	}

	private static String Text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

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
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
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
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Credit against the stand-in servers: balance and top-up methods from the node's user info,
 * voucher top-up on the web service, instant top-up page, credit transfer through the node.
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

/*
 * Delivers device broadcasts to the app through Robolectric's Application: outgoing-call intents
 * and received SMS. It then checks the started activities, the alert dialogs, the ordered
 * broadcast's result data and the database rows. startApp clears AlertDialogOk's static flag,
 * installs AddressBook, sets up MainActivity and empties the started-activity queue, so later
 * assertions see only what a broadcast started. removeTheConversation deletes every row tied to
 * the test number, since the database persists across tests in the same JVM. DeliverPdu builds the
 * raw GSM PDU that ReceiveSms puts in the "pdus" extra.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import com.valnorix.start.AddressBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the device broadcasts to the app's manifest receivers: outgoing calls and SMS. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBroadcastsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The controller is kept so newIntent can hand the create-call intent to the running activity,
	 * not to a new one.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void startApp() throws Exception
	{
		// A dialog an earlier test left open keeps AlertDialogOk's one-at-a-time flag set.
		java.lang.reflect.Field shown = AlertDialogOk.class.getDeclaredField("isShowing");
		shown.setAccessible(true);
		shown.setBoolean(null, false);
		AddressBook.Install();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Setting up MainActivity may itself start activities. Clearing them here means
		// getNextStartedActivity returns only what a broadcast caused.
		shadowOf(app).clearNextStartedActivities();
	}

	@After
	public void removeTheConversation()
	{
		// The app's database outlives the test in this JVM; the next MainActivity would list it.
		SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
		// The LIKE pattern matches the number with or without a prefix such as a leading '+'.
		String sender = "(SELECT _id FROM Groups WHERE Number LIKE '%353871234567')";
		// Messages and Chats are found through the Groups ids, so they must be deleted first.
		// Deleting Groups first would empty the subquery and leave those rows behind.
		db.delete("Messages", "GroupID IN " + sender, null);
		db.delete("Chats", "GroupID IN " + sender, null);
		db.delete("Groups", "Number LIKE '%353871234567'", null);
	}

	@Test
	public void nativeOutgoingCallOffersToCompleteItInTheApp()
	{
		// The country code is set before the broadcast. With 353, the dialled "087 123 4567"
		// reaches the create-call extra as "0871234567", with its spaces removed.
		Preferences.setInt(Preference.CountryCode, 353);
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "087 123 4567"), null);
		shadowOf(Looper.getMainLooper()).idle();

		// MainActivity comes up with the question.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Complete call using Horizon?", shadowOf(question).getMessage().toString());
		// Confirming posts the create-call intent, and the idle lets it be started.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent createCall = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.ACTION_CREATE_CALL, createCall.getAction());
		assertEquals("0871234567", createCall.getStringExtra("EXTRA_CREATE_CALL"));

		// MainActivity, already open, creates the call for that number.
		main.newIntent(createCall);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("0871234567", call.getStringExtra("PhoneNumber"));
		// CallActivity.createCall is static, so a value set by this call would otherwise be seen
		// by later tests in this JVM.
		CallActivity.createCall = false;

		// Offline, the app only says so.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// The network info is null, so the app shows only the no-connection message and asks
		// nothing.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0871234567"), null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(MainActivity.Text_No_Internet_Connection, ((TextView) message.findViewById(R.id.textViewMessage)).getText().toString());
		message.findViewById(R.id.buttonConfirm).performClick();
	}

	@Test
	public void callCompletedInTheAppIsNotPlacedByThePhone()
	{
		Preferences.setInt(Preference.CountryCode, 353);
		// A one-element array lets the anonymous receiver write a value that a captured local,
		// which must be effectively final, could not hold.
		final String[] placed = { "no answer yet" };
		// This ordered broadcast starts with result code RESULT_OK and result data "0871234567".
		// The app's receivers run first, and the final receiver registered here runs last.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0871234567"), null,
				new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						// getResultData returns what the app's receiver left as result data; null
						// means the dialler has no number to place.
						placed[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, "0871234567", null);
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button completes the call in the app, which is what clears the result data.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The phone's own dialler gets no number: the app makes the call.
		assertNull(placed[0]);
	}

	@Test
	public void deviceSmsIsCapturedIntoTheSendersConversation()
	{
		Preferences.setBoolean(Preference.CaptureSMS, false);
		ReceiveSms("+353871234567", "Not captured");
		Preferences.setBoolean(Preference.CaptureSMS, true);
		ReceiveSms("+353871234567", "Dinner at eight?");

		Cursor rows = AppDb.getInstance().getReadableDatabase().rawQuery(
				"SELECT Message, Direction, Type, Number FROM Messages JOIN Groups ON Messages.GroupID = Groups._id"
				+ " WHERE Message IN ('Not captured', 'Dinner at eight?')", null);
		// Exactly one row, so the SMS received while capture was off stored nothing.
		assertEquals(1, rows.getCount());
		assertTrue(rows.moveToFirst());
		assertEquals("Dinner at eight?", rows.getString(0));
		// Direction 2 marks this row as received from the sender.
		assertEquals(2, rows.getInt(1));
		assertEquals(DataMessageSegmentType.Sms.getProtocolValue(), rows.getInt(2));
		// endsWith allows for whatever prefix the stored number carries.
		assertTrue(rows.getString(3), rows.getString(3).endsWith("353871234567"));
		rows.close();
	}

	private void ReceiveSms(String sender, String text)
	{
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The "3gpp" format tells the platform to parse each PDU as a GSM message. The array holds
		// a single PDU.
		sms.putExtra("pdus", new Object[] { DeliverPdu(sender, text) }).putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU from an international number, UCS-2 text. */
	private static byte[] DeliverPdu(String sender, String text)
	{
		// The sender must start with '+', which is dropped; "+353871234567" becomes 12 digits.
		String digits = sender.substring(1);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// A zero-length SMSC field, so the PDU starts straight at the first octet.
		pdu.write(0x00);
		pdu.write(0x04);
		// The address length counts digits, not octets: 12 for the test number.
		pdu.write(digits.length());
		pdu.write(0x91);
		// An odd digit count is padded with F. For example, "12345" becomes "12345F", whose last
		// pair is written as 0xF5.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2)
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		pdu.write(0x00);
		pdu.write(0x08);
		// The fixed 7-byte service-centre timestamp.
		pdu.write(new byte[] { 0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		// UTF-16BE gives two bytes per character, so "Dinner at eight?" (16 characters) is 32
		// bytes.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// The user-data length is one byte, so only the low 8 bits are written. The text must stay
		// under 128 characters to fit.
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}
}

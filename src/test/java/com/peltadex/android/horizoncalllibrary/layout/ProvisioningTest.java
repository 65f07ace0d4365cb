package com.peltadex.android.horizoncalllibrary.layout;

import com.valnorix.start.AddressBook;
import com.valnorix.start.PhoneApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.peltadex.android.horizoncalllibrary.database.AppDb;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * Provisioning: the activation code the server sends comes back into the registration screen by
 * the app's link (MainActivity.onNewIntent) or by the SMS that carries it (SMSReceiver).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class ProvisioningTest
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

	/** The app's database outlives the test (a static helper): the SMS it stored goes, for the tests after. */
	@After
	public void cleanDb()
	{
		AppDb.CleanDb();
	}

	@Test
	public void linkAndSmsFillTheActivationCode() throws Exception
	{
		// An SMS also goes to the messages list, which looks its sender up in the address book.
		AddressBook.Install();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		NewRegisterActivity register = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
		register.findViewById(R.id.buttonRegister).performClick();
		StubServers.Await(() -> register.findViewById(R.id.editTextNumber) != null, 5);
		((TextView) register.findViewById(R.id.editTextNumber)).setText("7700900321");
		((ToggleButton) register.findViewById(R.id.toggleButtonAgree)).setChecked(true);
		register.findViewById(R.id.buttonNext).performClick();
		StubServers.Await(() -> register.findViewById(R.id.editTextCode) != null, 30);
		TextView code = (TextView) register.findViewById(R.id.editTextCode);
		String sent = StubServers.Store().getJSONObject("pending").getJSONObject("17700900321").getString("code");

		// The link a browser hands to the app brings the registration screen forward with the code.
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("valnorix://provision?webtoken=" + sent)));
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(new ComponentName(register, NewRegisterActivity.class), started.getComponent());
		assertEquals(sent, code.getText().toString());

		// The SMS with the same link fills it too.
		code.setText("");
		ReceiveSms("Your code: valnorix://provision?webtoken=" + sent);
		assertEquals(sent, code.getText().toString());

		// Once the code is taken, a later provisioning SMS is left alone.
		register.findViewById(R.id.buttonNext).performClick();
		StubServers.Await(() -> Preferences.getBoolean(Preference.AlreadyConfigured), 30);
		shadowOf(main.get()).clearNextStartedActivities();
		ReceiveSms("valnorix://provision?webtoken=99999999");
		assertEquals(sent, code.getText().toString());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertTrue(register.isFinishing());
	}

	/** Broadcasts an incoming SMS as the phone does: one GSM deliver PDU, UCS-2 text. */
	private static void ReceiveSms(String text)
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// No service centre; SMS-DELIVER from the international number +447700900100.
		pdu.write(new byte[] { 0, 4, 12, (byte) 0x91, 0x44, 0x77, 0x00, (byte) 0x09, 0x10, 0x00 }, 0, 10);
		// Protocol id, UCS-2, time stamp, length of the text.
		pdu.write(new byte[] { 0, 8, 0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length }, 0, 10);
		pdu.write(body, 0, body.length);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		MainActivity.getInstance().sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Drives re-registration end to end. CreateAccount posts register and then activate straight to
 * the local HTTPS service, reading the pending code from StubServers.Store between the two calls.
 * Reregister reaches ReregisterActivity from NewRegisterActivity and fills in the number and PIN.
 * The success test waits for the activity to finish, then compares the stored preferences with the
 * activate response; the wrong-PIN test waits for a message dialog, which Message finds.
 * StubServers has to be running before any test and is stopped after all of them by the class
 * hooks.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Re-registering an account that exists on the server (made there by register and activate, as
 * from another phone): number and PIN on ReregisterActivity bring its details back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReregisterTest
{
	/**
	 * The servers start once for the whole class; both tests and the direct posts in CreateAccount
	 * go to them.
	 */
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

	@Test
	public void numberAndPinBringTheAccountBack() throws Exception
	{
		// The account exists only on the server here; the app learns its details solely through
		// re-registration.
		JSONObject account = CreateAccount(17700900789L);
		ReregisterActivity activity = Reregister("17700900789", account.getString("Pin"));
		// Re-registration finishes in the background, and the activity finishing is the sign that
		// the details were stored.
		StubServers.Await(() -> activity.isFinishing(), 30);

		assertTrue(Preferences.getBoolean(Preference.AlreadyConfigured));
		// Response fields map to differently named preferences: Cli to UserExt, and SecKey1 and
		// SecKey3 to TerminalPin1 and TerminalPin3.
		assertEquals(account.getLong("Cli"), Preferences.getLong(Preference.UserExt));
		assertEquals(account.getLong("Pin"), Preferences.getLong(Preference.UserPIN));
		assertEquals(account.getString("TerminalId"), Preferences.getString(Preference.TerminalID));
		assertEquals(account.getLong("SecKey1"), Preferences.getLong(Preference.TerminalPin1));
		assertEquals(account.getLong("SecKey3"), Preferences.getLong(Preference.TerminalPin3));
		assertEquals(1, Preferences.getInt(Preference.CountryCode));
	}

	@Test
	public void wrongPinShowsTheServersMessage() throws Exception
	{
		JSONObject account = CreateAccount(17700900790L);
		// pin % 999999 + 1 always differs from a non-negative PIN and stays in 1..999999; for
		// example, 4821 gives 4822 and 999999 gives 1.
		String wrong = String.valueOf(account.getLong("Pin") % 999999 + 1);
		ReregisterActivity activity = Reregister("17700900790", wrong);
		StubServers.Await(() -> Message() != null, 30);

		assertEquals("Wrong number or PIN.", Message());
		assertFalse(Preferences.getBoolean(Preference.AlreadyConfigured));
		// UserExt still being 0 shows that nothing from the failed attempt was stored.
		assertEquals(0, Preferences.getLong(Preference.UserExt));
		assertFalse(activity.isFinishing());
		// Confirm closes the message so that a later test can show its own.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
	}

	/** From the registration start page, "log in" opens ReregisterActivity: number, PIN, button. */
	static ReregisterActivity Reregister(String number, String pin)
	{
		// MainActivity is built first; it also serves as the context of the dialog closed below.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One message shows at a time (a static flag): one an earlier test left open is closed.
		new AlertDialogOk(main, "", "").Confirm();
		NewRegisterActivity register = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
		register.findViewById(R.id.buttonReregister).performClick();
		// The intent NewRegisterActivity started is reused, so ReregisterActivity receives
		// whatever extras the app put in it.
		ReregisterActivity activity = Robolectric.buildActivity(ReregisterActivity.class,
				shadowOf(register).getNextStartedActivity()).setup().get();
		((TextView) activity.findViewById(R.id.editTextNumber)).setText(number);
		((TextView) activity.findViewById(R.id.editTextPin)).setText(pin);
		// The click only starts the request; callers await the outcome.
		activity.findViewById(R.id.buttonReregister).performClick();
		return activity;
	}

	/** An account made on the server as another phone makes it: register, then activate with the code; its details. */
	static JSONObject CreateAccount(long phone) throws Exception
	{
		// The register response is not used; the code is read from the server's store under
		// "pending", keyed by the phone number as text.
		Post("/register", new JSONObject().put("PhoneNumber", phone));
		String code = StubServers.Store().getJSONObject("pending").getJSONObject(String.valueOf(phone)).getString("code");
		// The activate response holds the account's details, which the tests compare with the
		// preferences.
		return Post("/activate", new JSONObject().put("PhoneNumber", phone).put("RegistrationCode", code));
	}

	private static JSONObject Post(String page, JSONObject request) throws Exception
	{
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:8443" + page).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// Basic authentication: the user and password are joined by a colon, encoded as UTF-8,
		// then as Base64.
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString("HorizonSvc:YOUR_SERVICE_PASSWORD".getBytes(StandardCharsets.UTF_8)));
		// try-with-resources closes the body stream before the response is read.
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException on an HTTP error status, so a failed register or
		// activate fails the test here instead of returning JSON.
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** The text of the message dialog on the screen, if one shows. */
	static String Message()
	{
		// Polled by Await: returns the text of the first dialog that is still showing and has a
		// textViewMessage view, else null, so dismissed dialogs and dialogs without that view are
		// skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			TextView text = (TextView) dialog.findViewById(R.id.textViewMessage);
			if (dialog.isShowing() && text != null)
				return text.getText().toString();
		}
		return null;
	}
}

package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.StubServers;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The registration screens against the stand-in web services: RegisterTask asks for a code,
 * ActivateTask sends it back.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
	private NewRegisterActivity activity;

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
	public void activationStoresTheAccount() throws Exception
	{
		String[] code = AskForCode("7700900123");
		Activate(code[1]);
		// The account is stored in the background; the screen closes once the answer is back on the main thread.
		StubServers.Await(() -> Preferences.getBoolean(Preference.AlreadyConfigured) && activity.isFinishing(), 30);

		JSONObject account = StubServers.Store().getJSONObject("accounts").getJSONObject(code[0]);
		assertEquals(account.getLong("ext"), Preferences.getLong(Preference.UserExt));
		assertEquals(account.getLong("pin"), Preferences.getLong(Preference.UserPIN));
		assertEquals(account.getString("terminal"), Preferences.getString(Preference.TerminalID));
		assertEquals(account.getLong("billing"), Preferences.getLong(Preference.BillingID));
		assertEquals(account.getJSONArray("keys").getLong(2), Preferences.getLong(Preference.TerminalPin3));
		assertEquals(8000, Preferences.getInt(Preference.BasePort));
	}

	@Test
	public void wrongCodeShowsTheServersError() throws Exception
	{
		String[] code = AskForCode("7700900456");
		Activate(code[1].equals("000000") ? "111111" : "000000");
		StubServers.Await(() -> Message() != null, 30);

		assertEquals("The activation code is not valid.", Message());
		assertFalse(Preferences.getBoolean(Preference.AlreadyConfigured));
		assertFalse(activity.isFinishing());
	}

	/** Page one: number and terms, then Next; returns the number and the code the server gave out. */
	private String[] AskForCode(String number) throws Exception
	{
		// RegisterTask and ActivateTask read their pages through MainActivity.
		Robolectric.buildActivity(MainActivity.class).setup();
		activity = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
		activity.findViewById(R.id.buttonRegister).performClick();
		StubServers.Await(() -> activity.findViewById(R.id.editTextNumber) != null, 5);
		((TextView) activity.findViewById(R.id.editTextNumber)).setText(number);
		((ToggleButton) activity.findViewById(R.id.toggleButtonAgree)).setChecked(true);
		activity.findViewById(R.id.buttonNext).performClick();
		StubServers.Await(() -> activity.findViewById(R.id.editTextCode) != null, 30);
		return StubServers.ActivationCode(number);
	}

	/** The text of the message dialog on the screen, if one shows. */
	private static String Message()
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			TextView text = (TextView) dialog.findViewById(R.id.textViewMessage);
			if (dialog.isShowing() && text != null)
				return text.getText().toString();
		}
		return null;
	}

	private void Activate(String code)
	{
		((TextView) activity.findViewById(R.id.editTextCode)).setText(code);
		activity.findViewById(R.id.buttonNext).performClick();
	}
}

/*
 * Covers a refused licence check. The main screen is set up, and an extension and the configured
 * flag are stored. Then MainActivity.CheckLicence runs and the main looper is idled. Afterwards
 * the success flag is false and the session status is NOT_LICENSED. The extension is back to 0,
 * configuration is cleared, do-not-disturb is on, and an alert shows the invalid-licence message.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.licensing.Policy;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest
{
	@Test
	public void refusedLicenceClosesTheAccount()
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		Preferences.setLong(Preference.UserExt, 4471234567L);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		
		// The check made after a successful registration; the licence server's stand-in refuses.
		MainActivity.CheckLicence();
		// Idling runs whatever the check posted to the main thread; without it, the assertions
		// would read the preferences exactly as stored above.
		shadowOf(Looper.getMainLooper()).idle();
		
		assertFalse(Preferences.getBoolean(Preference.LicenceCheckSuccessful));
		assertEquals(Policy.NOT_LICENSED, Session.LicenceStatus);
		assertEquals(0, Preferences.getLong(Preference.UserExt));
		assertFalse(Preferences.getBoolean(Preference.AlreadyConfigured));
		assertTrue(Preferences.getBoolean(Preference.DoNotDisturb));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(MainActivity.Error_Invalid_Licence, ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());
	}
}

/*
 * Robolectric tests that drive the More screen's country/area code dialog and the Settings tab,
 * then check the stored Preferences values and the views. Before each test, prepareDevice clears
 * AlertDialogOk's static flag, installs AddressBook, and registers a created CallManager's binder
 * for bindService. Each dialog test sets up MainActivity before MoreActivity. After a click, the
 * test idles the main looper so posted work has run before it reads dialogs, preferences or views.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import com.valnorix.start.AddressBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.support.Tabs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeAndSettingsTest
{
	@Before
	public void prepareDevice() throws Exception
	{
		// A dialog an earlier test left open keeps AlertDialogOk's one-at-a-time flag set.
		java.lang.reflect.Field shown = AlertDialogOk.class.getDeclaredField("isShowing");
		// setAccessible lets the write reach the field even if it is not public; passing null to
		// setBoolean works only because the field is static.
		shown.setAccessible(true);
		shown.setBoolean(null, false);
		AddressBook.Install();
		// The screens bind to CallManager, as the device would let them.
		Application app = RuntimeEnvironment.getApplication();
		// The service is created but never started; onBind(null) supplies the binder that every
		// bind aimed at this component will receive.
		CallManager callManager = Robolectric.buildService(CallManager.class).create().get();
		// The binder is registered by ComponentName, so any bind intent naming CallManager
		// connects to this one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallManager.class), callManager.onBind(null));
	}

	@Test
	public void countryAndAreaCodeAreStoredFromTheMoreScreen()
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		TextView shownCountryCode = (TextView) more.findViewById(R.id.textViewCountryCode);
		((View) shownCountryCode.getParent().getParent()).performClick();
		// The row's click posts its work; without idling, getLatestDialog could return an earlier
		// dialog or none.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView countryCode = (TextView) dialog.findViewById(R.id.editTextValue);
		TextView areaCode = (TextView) dialog.findViewById(R.id.editTextValue2);

		// Code 1 asks for a three-digit area code.
		countryCode.setText("1");
		// The check follows setText with no idle, so the dialog must react to the typed code
		// synchronously.
		assertEquals(View.VISIBLE, areaCode.getVisibility());
		areaCode.setText("99");
		dialog.findViewById(R.id.buttonConfirm).performClick();
		// "99" has only two digits. The dialog refuses it with a toast, stores nothing (0 is the
		// unset value) and stays open for another try.
		assertEquals("Area code too short", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Preferences.getInt(Preference.AreaCode));
		assertTrue(dialog.isShowing());

		// Three digits pass. After idling, both codes are stored, the dialog is closed and the
		// More screen shows the new values.
		areaCode.setText("212");
		dialog.findViewById(R.id.buttonConfirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Preferences.getInt(Preference.CountryCode));
		assertEquals(212, Preferences.getInt(Preference.AreaCode));
		assertFalse(dialog.isShowing());
		assertEquals("1", shownCountryCode.getText().toString());
		assertEquals("212", ((TextView) more.findViewById(R.id.textViewAreaCode)).getText().toString());
	}

	@Test
	public void anotherCountryDropsTheRefusedAreaCode()
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		((View) more.findViewById(R.id.textViewCountryCode).getParent().getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView countryCode = (TextView) dialog.findViewById(R.id.editTextValue);

		// A short area code for code 1 is refused; code 7 then empties and hides the area code field.
		countryCode.setText("1");
		((TextView) dialog.findViewById(R.id.editTextValue2)).setText("99");
		// This confirm is refused, which leaves the dialog open so the same country field can be
		// edited again.
		dialog.findViewById(R.id.buttonConfirm).performClick();
		// Code 7 is accepted even though the area field still held "99". The stored area code
		// stays 0 and its row on the More screen is hidden.
		countryCode.setText("7");
		dialog.findViewById(R.id.buttonConfirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, Preferences.getInt(Preference.CountryCode));
		assertEquals(0, Preferences.getInt(Preference.AreaCode));
		assertEquals(View.GONE, more.findViewById(R.id.textViewAreaCode).getVisibility());
	}

	@Test
	public void connectionWarningFindsTheTabsBehindTheInlineLink()
	{
		// Settings' link puts a web view in place of the main screen's content; a registration then marks the More tab.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// SetCurrentTab is static and acts on the activity set up just above; the idle lets the
		// Settings fragment inflate before its link is looked up.
		MainActivity.SetCurrentTab(Tabs.SETTINGS);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.textViewLink).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the link is followed, the tab host is no longer in the view tree. The two
		// ShowConnectionWarning calls pass as long as they do not throw.
		assertEquals(null, activity.findViewById(android.R.id.tabhost));
		MainActivity.ShowConnectionWarning(true);
		MainActivity.ShowConnectionWarning(false);
	}

	@Test
	public void onlineToggleSetsDoNotDisturb() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.SetCurrentTab(Tabs.SETTINGS);
		shadowOf(Looper.getMainLooper()).idle();
		ToggleButton online = (ToggleButton) activity.findViewById(R.id.toggleButtonOnline);
		// The toggle starts checked, meaning online.
		assertTrue(online.isChecked());

		// Going offline is do-not-disturb, set on a thread of its own; back online clears it.
		online.performClick();
		// The preference is written on another thread, so an assert right after the click could
		// race. Await polls the condition until it holds, with a limit of 5.
		StubServers.Await(() -> Preferences.getBoolean(Preference.DoNotDisturb), 5);
		online.performClick();
		StubServers.Await(() -> !Preferences.getBoolean(Preference.DoNotDisturb), 5);
	}
}

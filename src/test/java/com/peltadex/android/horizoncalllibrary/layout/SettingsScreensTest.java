/*
 * Opens the More tab of MainActivity through OpenMoreTab, which answers binds to CallManager and
 * presets the welcome-seen, configured and user-number preferences before the activity is built.
 * The first test checks that the toggles and the echo field, on the More tab and on the advanced
 * settings screen, are written to Preferences and read back on reopening. The second test feeds
 * file picks straight into the settings fragment's onActivityResult and checks which ring-back
 * tone file is kept.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.support.Tabs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
	@Test
	public void settingsChangedOnTheMoreScreensAreKept()
	{
		MainActivity main = OpenMoreTab();
		View more = main.getFragmentManager().findFragmentByTag(MainActivity.SettingsFragmentTag).getView();
		
		// The More tab's sponsors toggle turns sponsor offers off.
		assertTrue(Preferences.getBoolean(Preference.ShowSponsorOffers));
		ToggleButton sponsors = (ToggleButton) more.findViewById(R.id.toggleButtonShowSponsors);
		assertTrue(sponsors.isChecked());
		sponsors.performClick();
		// The preference changes on the click itself, without leaving the screen.
		assertFalse(Preferences.getBoolean(Preference.ShowSponsorOffers));
		
		// Its Settings row opens the advanced settings, whose changes are kept on leaving.
		shadowOf(main).clearNextStartedActivities();
		more.findViewById(R.id.tableRowSettings).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(MoreActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class, started).setup();
		ToggleButton shareOnline = (ToggleButton) controller.get().findViewById(R.id.toggleButtonShareOnlineStatus);
		assertTrue(shareOnline.isChecked());
		shareOnline.performClick();
		((EditText) controller.get().findViewById(R.id.editTextEchoTailLength)).setText("640");
		// No starting value is assumed for these three toggles; each toggle's state after one
		// click is recorded and expected again after reopening.
		int[] toggles = { R.id.toggleButtonEchoCancel, R.id.toggleButtonForceUnmuteMic, R.id.toggleButtonAutoSync };
		boolean[] changed = new boolean[toggles.length];
		for (int i = 0; i < toggles.length; i++)
		{
			ToggleButton toggle = (ToggleButton) controller.get().findViewById(toggles[i]);
			toggle.performClick();
			changed[i] = toggle.isChecked();
		}
		// The preferences are read only after pause, stop and destroy, so the screen may save its
		// values at any of those steps.
		controller.pause().stop().destroy();
		assertFalse(Preferences.getBoolean(Preference.ShareOnlineStatus));
		// The text "640" typed into the field is read back as the int 640.
		assertEquals(640, Preferences.getInt(Preference.EchoTailLength));

		// Opened again, the screen shows the toggles as they were left.
		MoreActivity again = Robolectric.buildActivity(MoreActivity.class, started).setup().get();
		for (int i = 0; i < toggles.length; i++)
		{
			assertEquals(changed[i], ((ToggleButton) again.findViewById(toggles[i])).isChecked());
		}
	}

	@Test
	public void ringBackToneFileMustBeMp3OrSpeex() throws Exception
	{
		SettingsFragment settings = (SettingsFragment) OpenMoreTab().getFragmentManager().findFragmentByTag(MainActivity.SettingsFragmentTag);
		// Both files are created empty in the app's external files folder, so Uri.fromFile gives a
		// real path, and the empty spx file is still accepted.
		File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		File wav = new File(folder, "tone.wav");
		File spx = new File(folder, "tone.spx");
		wav.createNewFile();
		spx.createNewFile();

		// A file the code refuses is answered with the formats it takes.
		settings.onActivityResult(SettingsFragment.GET_CUSTOM_PROGRESS_MEDIA, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wav)));
		String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage)).getText().toString();
		// The message is passed to assertTrue so that a failure prints it; it must name mp3 and
		// spx and must not name wav.
		assertTrue(message, message.contains("mp3") && message.contains("spx") && !message.contains("wav"));
		// A refused file leaves the chosen tone as an empty string.
		assertEquals("", Preferences.getString(Preference.ChosenCustomProgressMedia));

		settings.onActivityResult(SettingsFragment.GET_CUSTOM_PROGRESS_MEDIA, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(spx)));
		// The stored choice is the file's absolute path, not its URI.
		assertEquals(spx.getAbsolutePath(), Preferences.getString(Preference.ChosenCustomProgressMedia));
	}

	private static MainActivity OpenMoreTab()
	{
		// The More screens bind the call service.
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, CallManager.class);
		// Robolectric does not run real service binding; this maps the CallManager intent to the
		// binder a created CallManager returns, so a bindService from the More screens receives
		// it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
				Robolectric.buildService(CallManager.class).create().get().onBind(bind));
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setLong(Preference.UserExt, 4471234567L);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// SetCurrentTab is static and called after the activity exists; idle() lets the tab change
		// run, so findFragmentByTag can then find the settings fragment.
		MainActivity.SetCurrentTab(Tabs.SETTINGS);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}
}

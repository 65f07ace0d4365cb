/*
 * Drives one call from the dial pad to hang-up. Preferences set before MainActivity is built give
 * it a configured user; the digits typed on the recents tab's pad go to CallActivity as an intent
 * extra. CallActivity is then built with AsyncTask work captured in a list instead of run, so the
 * call starts without any network traffic. The test checks that the call is in progress, that the
 * number shows in international form and that the speaker turns on, then ends the call by its
 * labelled button. The database is cleaned after the test because it outlives it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import com.valnorix.start.AddressBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.support.Tabs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallScreensTest
{
	/** The app's database outlives the test; later tests expect no conversations there. */
	@After
	public void ForgetTheCall()
	{
		AppDb.CleanDb();
	}
	
	@Test
	public void dialledNumberIsCalledAndHungUp()
	{
		// Set before buildActivity, so the activity's setup already reads them.
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setLong(Preference.UserExt, 4471234567L);
		AddressBook.Install();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The country code feeds the international form checked below: with 44, the dialled
		// 07700900123 loses its leading 0 and shows as +447700900123.
		Preferences.setInt(Preference.CountryCode, 44);
		MainActivity.SetCurrentTab(Tabs.RECENTS);
		shadowOf(Looper.getMainLooper()).idle();
		
		// The number typed on the dial pad is what the Call button calls.
		View pad = main.getFragmentManager().findFragmentByTag(MainActivity.RecentsFragmentTag).getView();
		// These eleven keys spell 07700900123, the extra asserted after the Call press.
		for (int key : new int[] { R.id.button0, R.id.button7, R.id.button7, R.id.button0, R.id.button0, R.id.button9, R.id.button0, R.id.button0, R.id.button1, R.id.button2, R.id.button3 })
		{
			pad.findViewById(key).performClick();
		}
		// Anything MainActivity started during setup is dropped, so the next started intent is the
		// one from the Call button.
		shadowOf(main).clearNextStartedActivities();
		pad.findViewById(R.id.tabDialpadCall).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("07700900123", started.getStringExtra(CallActivity.ExtraPhoneNumber));
		
		// The call screen places the call (its network task is held here) to the number in its
		// international form, and the loudspeaker button turns the speaker on.
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// Each submitted AsyncTask runnable is only added to the list and never run; a non-empty
		// list shows the call screen queued its task.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		CallActivity call = Robolectric.buildActivity(CallActivity.class, started).setup().get();
		assertTrue(Session.IsCallInProgress());
		assertFalse(held.isEmpty());
		assertEquals("+447700900123", ((TextView) call.findViewById(R.id.numberTextView)).getText().toString());
		call.findViewById(R.id.buttonLoudspeaker).performClick();
		assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		
		// End Call hangs up and closes the screen.
		ArrayList<View> end = new ArrayList<View>();
		// The button is found by its label text rather than by an id, in the current window's
		// views.
		call.getWindow().getDecorView().findViewsWithText(end, call.getString(R.string.Label_End_Call), View.FIND_VIEWS_WITH_TEXT);
		end.get(0).performClick();
		assertFalse(Session.IsCallInProgress());
		assertTrue(call.isFinishing());
	}
}

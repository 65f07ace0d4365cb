/*
 * Opens the More tab with binds to CallManager answered and account preferences preset, then taps
 * the rates row. It checks that the row starts WebViewActivity with a rates URL built from the
 * stored user number and PIN, and that the page loads that same URL.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.support.Tabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest
{
	@Test
	public void ratesRowOpensTheAccountsRatesPage()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, CallManager.class);
		// Robolectric binds no services itself, so bindService for CallManager is answered with
		// the binder of a created instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
				Robolectric.buildService(CallManager.class).create().get().onBind(bind));
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setLong(Preference.UserExt, 4471234567L);
		// The stored number and PIN appear as they are in the URL's query: 4471234567 and 8642
		// give cli=4471234567&pin=8642.
		Preferences.setLong(Preference.UserPIN, 8642);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		
		// More tab, then the rates row.
		MainActivity.SetCurrentTab(Tabs.SETTINGS);
		shadowOf(Looper.getMainLooper()).idle();
		// This clears the starts recorded so far, so the next start read is the one the rates row
		// makes.
		shadowOf(app).clearNextStartedActivities();
		main.getFragmentManager().findFragmentByTag(MainActivity.SettingsFragmentTag).getView().findViewById(R.id.tableRowRates).performClick();
		
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		String url = "https://127.0.0.1:8443/rates?cli=4471234567&pin=8642";
		// The activity gets the whole URL as an extra under EXTRA_URL.
		assertEquals(url, started.getStringExtra(WebViewActivity.EXTRA_URL));
		
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		// The URL must also be loaded, not just passed: the WebView's last loaded URL must be the
		// same string.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}

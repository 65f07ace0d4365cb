// The app as on a phone, for the start and the tests: its strings are loaded before any receiver is made.
package com.valnorix.start;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

/**
 * Robolectric makes the manifest's receivers before the app's onCreate, and SMSReceiver reads the
 * app's link once, when it is first made; on a phone the app has loaded its strings by then.
 */
public class PhoneApp extends Session
{
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		AppStrings.AppProtocolLink = base.getString(R.string.app_protocol_link);
	}
}

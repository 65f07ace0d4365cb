/*
 * On receiving a broadcast, clears the stored licence-check success flag so that a check runs
 * again, then starts the CallManager service. Any exception is logged and swallowed.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			final String LOG_TAG = "Booter";

			// Force Licence Check
			Session.logMessage(LOG_TAG, "Resetting licence check");
			Preferences.setBoolean(Preference.LicenceCheckSuccessful, false);
			Session.logMessage(LOG_TAG, "Licence check reset");

			Intent startup = new Intent(context, CallManager.class);
			context.startService(startup);
		}
		catch (Exception ex)
		{
			Session.logMessage("BootReceiver", "Exception", ex);
		}
	}

}

/*
 * Logs each broadcast it receives as a Wi-Fi state change and asks MainActivity to trigger
 * re-registration.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

public class WifiStateReveiver extends BroadcastReceiver
{
	/**
	 * The log tag is the fully qualified class name.
	 */
	private static final String logTag = WifiStateReveiver.class.getName();
	
	@Override
    public void onReceive(final Context context, final Intent intent)
	{
		// Re-register on every wifi state change.
		Session.logMessage(logTag, "Wifi state change detected.");
		MainActivity.triggerReregistration();
    }
}

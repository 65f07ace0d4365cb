/*
 * Receives alarm broadcasts. An intent with no action stores the current time under LastAlarm in
 * private preferences, then hands wakeful work to the listener. An intent with any action
 * reschedules the alarms through AlarmService instead.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context aContext, Intent intent) 
	{
		AlarmService.AlarmListener listener = getListener(aContext);

		if (listener == null)
			return;
		
		if (intent.getAction() == null)
		{
			SharedPreferences pref = aContext.getSharedPreferences("com.peltadex.android.horizoncall.AlarmService", Context.MODE_PRIVATE);
			// commit() writes synchronously, so the timestamp is saved before the work is sent.
			pref.edit().putLong("LastAlarm", System.currentTimeMillis()).commit();
			listener.sendWakefulWork(aContext);
		}
		else
		{
			AlarmService.scheduleAlarms(listener, aContext, true);
		}
	}
	
	private AlarmService.AlarmListener getListener(Context aContext)
	{
		// A new AppListener is built for each broadcast.
		return new AppListener ();
	}
}

/*
 * Sets the alarm policy for AlarmService: a five-minute repeating wakeup alarm, AppService work on
 * each firing, and a maximum age of two intervals.
 */
package com.peltadex.android.horizoncalllibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

public class AppListener implements AlarmService.AlarmListener {

	@Override
	public void scheduleAlarms(AlarmManager m, PendingIntent pi, Context context)
	{
		// The first firing comes one interval from now, 300000 ms later, then repeats every 300000
		// ms, waking the device.
		m.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + Interval, Interval, pi);
	}
	
	@Override
	public void sendWakefulWork(Context context)
	{
		Session.logMessage(logTag, "Sending Work:");
		AlarmService.sendWakefulWork(context, AppService.class);
	}
	
	@Override
	public long getMaxAge()
	{
		// 2 × 300000 = 600000 ms, ten minutes.
		return Interval * 2;
	}
	
	protected static final long Interval = 5*60*1000;
	protected static final String logTag = AppListener.class.getName();

}

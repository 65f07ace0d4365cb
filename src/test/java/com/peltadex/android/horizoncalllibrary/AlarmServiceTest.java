/*
 * Drives the wake-up alarm chain from end to end under Robolectric. A direct AlarmReceiver
 * broadcast schedules a repeating wake-up alarm. Firing that alarm through the shadow alarm
 * manager records the time and starts AppService holding a wake lock, and running the service must
 * then release the lock. Order matters: the main looper is idled after the alarm fires so its
 * broadcast is delivered before the preference, the started service and the wake lock are read.
 */
package com.peltadex.android.horizoncalllibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest
{
	@Test
	public void fiveMinuteAlarmReachesAppService() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		
		// The broadcast CallManager.StartWakeUpReceiver sends makes AlarmReceiver set the alarm.
		new AlarmReceiver().onReceive(app, new Intent("com.peltadex.android.horizoncall.AlarmReceiver"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// 5 * 60 * 1000 is 300000 ms, so the repeat interval must be exactly five minutes, on the
		// elapsed-time clock that wakes the device.
		assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
		
		// When it fires, the manifest's AlarmReceiver records the time and starts AppService awake.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// The default of 0 means a missing LastAlarm key fails the check, as an unset time would.
		assertTrue(app.getSharedPreferences("com.peltadex.android.horizoncall.AlarmService", Context.MODE_PRIVATE)
				.getLong("LastAlarm", 0) > 0);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AppService.class.getName(), started.getComponent().getClassName());
		// This is the most recently created wake lock, so the check assumes the receiver's lock is
		// the last one made before this point.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		
		// The service does its work on its own thread, then lets the device sleep.
		Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
		assertTrue(AppService.IsStarted);
		// The lock is released on the service's own thread, so this polls for up to 100 × 50 ms,
		// about five seconds, and stops early once the lock is free.
		for (int i = 0; i < 100 && lock.isHeld(); i++)
			Thread.sleep(50);
		assertFalse(lock.isHeld());
	}
}

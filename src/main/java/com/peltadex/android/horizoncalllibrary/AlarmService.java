package com.peltadex.android.horizoncalllibrary;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock: sendWakefulWork takes the lock
 * before the service starts, and it is released once doWakefulWork returns. The repeating alarm
 * that sends the work fires AlarmReceiver.
 */
public abstract class AlarmService extends IntentService
{
	/**
	 * Schedules the alarm, sends the work when it fires, and says how old the last alarm may get
	 * before the alarms count as lost.
	 */
	public interface AlarmListener
	{
		void scheduleAlarms(AlarmManager m, PendingIntent pi, Context context);
		void sendWakefulWork(Context context);
		long getMaxAge();
	}
	
	/**
	 * The work to do while the device is kept awake; runs on the service's worker thread.
	 */
	protected abstract void doWakefulWork(Intent intent);
	
	public AlarmService(String name)
	{
		super(name);
	}
	
	/**
	 * Takes the wake lock and starts the service, which releases the lock after its work.
	 */
	public static void sendWakefulWork(Context context, Class<?> serviceClass)
	{
		GetLock(context).acquire();
		context.startService(new Intent(context, serviceClass));
	}
	
	/**
	 * Hands the listener an alarm that fires AlarmReceiver. Unless forced, this is only done when no
	 * alarm has fired yet or the last one (stored by AlarmReceiver) is older than the listener's
	 * maximum age.
	 */
	public static void scheduleAlarms(AlarmListener listener, Context context, boolean force)
	{
		SharedPreferences pref = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
		long lastAlarm = pref.getLong(LastAlarm, 0);
		
		if (force || lastAlarm == 0 || System.currentTimeMillis() - lastAlarm > listener.getMaxAge())
		{
			AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, AlarmReceiver.class);
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, flags);
			listener.scheduleAlarms(m, pi, context);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			doWakefulWork(intent);
		}
		finally
		{
			PowerManager.WakeLock lock = GetLock(this);
			if (lock.isHeld())
				lock.release();
		}
	}
	
	/**
	 * One reference-counted lock for the process, so each send is matched by one release.
	 */
	protected static synchronized PowerManager.WakeLock GetLock(Context context)
	{
		if (wakeLock == null)
		{
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LockName);
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;
	}
	
	private static PowerManager.WakeLock wakeLock;
	
	protected static final String LockName = "com.peltadex.android.horizoncall:AlarmService";
	protected static final String PrefsName = "com.peltadex.android.horizoncall.AlarmService";
	protected static final String LastAlarm = "LastAlarm";
}

/*
 * Alarm-driven service. Each run asks CallManager whether the register thread is up, logs when it
 * is not, and logs any exception instead of throwing it. IsStarted is set by a start command and
 * cleared on destroy.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.Intent;

public class AppService extends AlarmService 
{
	@Override
	protected void doWakefulWork(Intent intent)
	{
		
		try
		{
			if (CallManager.CheckRegisterThreadStatus() == false)
				Session.logMessage(logTag,"RegisterThread was down. Restarting...");
		}
		catch(Exception e)
		{
			Session.logMessage(logTag,"Exception during Ping()",e);
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		IsStarted = true;
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		IsStarted = false;
		super.onDestroy();
	}
	
	public static boolean IsStarted = false;
	public static final String logTag = AppService.class.getName();

	public AppService( )
	{
		super("AppService");
	}	

}

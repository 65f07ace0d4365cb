/*
 * Base task whose Execute runs work on the shared thread pool when available and falls back to
 * plain execute on older platforms. A rejected submission is logged instead of thrown, so in that
 * case the task never runs.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.peltadex.android.horizoncalllibrary.Session;

import java.util.concurrent.RejectedExecutionException;

public abstract class AbstractAsyncTask<Params, Progress, Results> extends AsyncTask<Params, Progress, Results>
{
	private final static String logTag = AbstractAsyncTask.class.getName();
	
	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	public void Execute(Params... params)
	{
		try
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, params);
			else
				super.execute(params);
		}
		catch (RejectedExecutionException e)
		{
			//Too many requests open
			Session.logMessage(logTag, "Too Many Threads At Once.", e);
		}
	}
}

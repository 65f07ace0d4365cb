/*
 * Sends an SMS through the version 2 server hub. On Honeycomb and later it runs on the shared
 * thread pool executor; older releases use plain execute. The message id is always 0.
 */
package com.peltadex.android.horizoncalllibrary.uploader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;

public class V2_SMSUploader extends AbstractUploader<Void,String,Integer> {

	protected int duration = 0;

	public V2_SMSUploader(Activity activity,long rowId, 
			String destinationExt,
			String message,String from) 
		{
		super(activity,rowId,destinationExt,message,from,0);
	}

	@SuppressLint("NewApi")
	@Override
	public void Execute(Void... params) {
		// From Honeycomb on, plain execute runs tasks one at a time; using the thread pool lets
		// this upload run alongside other tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
		else 
			super.execute(params);
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		try {
			byte reply;
			if(!Session.IsOnline()) {
				return -2;
			}
			
			String newExtension = Session.RemoveInvalidLongDigits(destinationExt);
			long extension = Long.parseLong(newExtension);
			
			// The reply's protocol byte is widened to int, so a negative byte keeps its sign for
			// onPostExecute.
			reply = ServerHub_v2.V2_PutUserSMS(extension,message).getProtocolValue();
			return (int)reply;
		} catch (Exception ex) {
			Session.logMessage("SMSUploader","Error sending message to " + destinationExt,ex);

		} finally {
			isRunning = false;	
		}
		return -2;
	}
	
	/**
	 * Replaces any earlier value with the one given.
	 */
	public void AddDuration(int duration) {
		this.duration = duration;
	}
}

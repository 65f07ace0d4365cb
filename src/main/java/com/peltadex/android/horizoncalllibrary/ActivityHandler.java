/*
 * Handler tied to a given Looper that also carries a public, externally set Activity reference.
 */
package com.peltadex.android.horizoncalllibrary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ActivityHandler extends Handler
{
	public Activity currentActivity;
	
	public ActivityHandler(Looper looper){
		super(looper);
	}
}

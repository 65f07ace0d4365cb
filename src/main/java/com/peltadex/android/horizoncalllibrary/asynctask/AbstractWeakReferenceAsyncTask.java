/*
 * Holds the activity only through a weak reference, so a running task does not keep it from being
 * collected. It can also build a "please wait" dialog that touches outside it cannot close.
 * GetActivity may return null once the activity is gone, so callers check ActivityIsNull or
 * ActivityNotNull first.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;

import com.peltadex.android.horizoncalllibrary.R;

import java.lang.ref.WeakReference;

public abstract class AbstractWeakReferenceAsyncTask<Params, Progress, Results> extends AbstractAsyncTask<Params, Progress, Results> 
{
	protected WeakReference<Activity> weakActivity;
	protected ProgressDialog progressDialog;
	
	public AbstractWeakReferenceAsyncTask(Activity activity, boolean showProgress)
	{
		weakActivity = new WeakReference<Activity>(activity);
    	if(showProgress)
    	{
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(activity.getResources().getString(R.string.Text_Please_Wait));
    	}
	}
	
    @Override
    protected void onPreExecute() 
    {
    	super.onPreExecute();
    	
    	// The dialog shows only while the activity is reachable and not finishing. onPostExecute
    	// cancels it only if it is still showing.
    	if(!ActivityIsNull() && !GetActivity().isFinishing())
    	{
        	if(progressDialog != null)
        		progressDialog.show();
    	}
    }
	
    @Override
    protected void onPostExecute(Results result) 
    {
        super.onPostExecute(result);
        if(progressDialog != null)
        {
        	if(progressDialog.isShowing())
        		progressDialog.cancel();
        }
    }
    
    
	public boolean ActivityNotNull()
	{
		return weakActivity.get() != null;
	}
	
	public boolean ActivityIsNull()
	{
		return weakActivity.get() == null;
	}
	
	protected Activity GetActivity()
	{
		return weakActivity.get();
	}
}

/*
 * Shows a message for an integer result code once the task finishes, using MainActivity's static
 * dialog helpers; subclasses supply the background work.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

public class AbstractServerRequestTask extends AbstractAsyncTask<Integer, String, Integer> 
{
	Activity activity;
	
	public AbstractServerRequestTask(Activity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	protected Integer doInBackground(Integer... params) 
	{
		return null;
	}
	
    @Override
    protected void onPostExecute(Integer result) 
    {
        super.onPostExecute(result);
        
        // Codes 6, 7 and 23 and code 19 (shared with -2) pick fixed error texts. Code 200 shows
        // nothing and 203 opens the wrong-version notice. Any other code is shown as its number;
        // for example, 42 gives "Error Code 42".
        switch(result)
        {
        	case 6:
    			MainActivity.ShowMessageWithOk(activity, AppStrings.Error_Error);
        		break;
        	case 200:
        		//Don't display anything upon success
        		break;
        	case 7:
    			MainActivity.ShowMessageWithOk(activity, AppStrings.Error_Not_Allowed);
        		break;
        	case -2:
        	case 19:
    			MainActivity.ShowMessageWithOk(activity, AppStrings.Error_No_Connection);
        		break;
        	case 23:
    			MainActivity.ShowMessageWithOk(activity, AppStrings.Error_Out_Of_Credit);
        		break;
        	case 203:
        		MainActivity.ShowWrongVersion(activity);
        		break;
        	default:
    			MainActivity.ShowMessageWithOk(activity, "Error Code " + result);
        		break;
        }
        
    }

}

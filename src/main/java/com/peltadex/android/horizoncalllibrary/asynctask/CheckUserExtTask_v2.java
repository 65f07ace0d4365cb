/*
 * Checks one userext against the server and updates Session's app-user set and last-seen state
 * from the answer. doInBackground maps the protocol value of V2_CheckUserExt to a status: 200
 * gives Status_User_Exists, 3 gives Status_Not_A_User, and any other value, or a null userext,
 * gives Status_Task_Failed. onPostExecute then adds an existing user to the app users with
 * last-seen value 1, or records a non-user with 0.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;

public class CheckUserExtTask_v2 extends AbstractAsyncTask<Void, String, Integer> {

	protected final static Integer Status_User_Exists = 1;
	protected final static Integer Status_Not_A_User = 0;
	protected final static Integer Status_Task_Failed = -1;

	protected Long userExt;

	/**
	 * Constructor
	 * 
	 * @param userext
	 */
	public CheckUserExtTask_v2(Long userext) {
		userExt = userext;
	}	

	@Override
	protected Integer doInBackground(Void... params) {		
		if (userExt == null) {
			return Status_Task_Failed;
		}
		int response = ServerHub_v2.V2_CheckUserExt(userExt).getProtocolValue();   
		if (response == 200) {
			return Status_User_Exists;
		} else if (response == 3) {
			return Status_Not_A_User; 
		} else{
			return Status_Task_Failed;
		}
	}
	
	@Override
    protected void onPostExecute(Integer result) {
		if (result == -4 || result == 23) {
			MainActivity.ShowTitleMessageWithOk(AppStrings.Error_Out_Of_Credit, AppStrings.Text_New_Message + " " + AppStrings.Error_Download_Failed);
		} else if (result.intValue() == Status_User_Exists.intValue()) {
			Session.AddNumberToAppUsers(userExt+"");
			Session.UpdateUserLastSeen(String.valueOf(userExt), 1);
		} else if (result.intValue() == Status_Not_A_User.intValue()) {
			Session.UpdateUserLastSeen(String.valueOf(userExt), 0);
		} else if (result == Status_Task_Failed){
			
		}		
    }
}

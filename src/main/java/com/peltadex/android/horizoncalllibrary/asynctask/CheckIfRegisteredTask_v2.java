package com.peltadex.android.horizoncalllibrary.asynctask;

import java.util.Arrays;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;

public class CheckIfRegisteredTask_v2 extends AbstractAsyncTask<Void, String, long[]> {
	
	//Error codes
	private final static String Failed = "Failed";
	
	protected Long[] numbersToCheck;
	
	public CheckIfRegisteredTask_v2(Long... contactNumbers){	
		numbersToCheck = contactNumbers;
	}
	
	@Override
	protected long[] doInBackground(Void... params) {
		long[] registered = null;
		long[] tmpRegistered = null;
		
		if(!Preferences.getBoolean(Preference.ShareOnlineStatus) || numbersToCheck == null || numbersToCheck.length == 0){
			return registered;
		}
		
		for(int i = 0; i < numbersToCheck.length; i++){
			if(numbersToCheck[i] != null){
				long userext = Session.getUserExtMappedToAlias(numbersToCheck[i]);
				Long[] numToCheckArray = new Long[1];
				numToCheckArray[0] = userext;
				
				tmpRegistered = ServerHub_v2.V2_CheckIfRegistered(numToCheckArray);
				
				if (tmpRegistered != null){
					registered = appendResults(registered, tmpRegistered);
				}
			}
		}
			
		if (registered == null){
			publishProgress(Failed);
		}
		
		return registered;
	}
	
	private static long[] appendResults(long[] current, long[] more){
		if (current == null){
			return more;
		}
		long[] result = Arrays.copyOf(current, current.length + more.length);
		System.arraycopy(more, 0, result, current.length, more.length);
		return result;
	}
}

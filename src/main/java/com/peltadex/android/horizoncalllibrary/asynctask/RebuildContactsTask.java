/*
 * Rebuilds the app's contact table from the device's visible contacts, storing for each one a sort
 * name and whether it belongs to an app user. onPreExecute marks the contact database unavailable,
 * doInBackground clears and refills the table, and onPostExecute starts a bulk contact check,
 * restores the flags and refreshes the contact list. The flags are restored even when the rebuild
 * stopped early with no activity.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.peltadex.android.horizoncalllibrary.ChineseToPinYin;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class RebuildContactsTask extends AbstractAsyncTask<Void, String, Boolean>{
	
	private static final String logTag = RebuildContactsTask.class.getName();

	protected static final Uri uri = Contacts.CONTENT_URI;
	protected static final String Selection = Contacts.IN_VISIBLE_GROUP + "='1' AND " + Contacts.DISPLAY_NAME + " LIKE ?";
	protected static final String sortOrder = Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";
	protected static String[] selectionArgs = null;
	private static final String[] Projection =  new String[] {
	    Contacts._ID, Contacts.DISPLAY_NAME
	};
	
	public RebuildContactsTask() {
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		
		// Set before the background work starts, so readers see the table as unavailable while it
		// is empty or partly filled.
		Preferences.setBoolean(Preference.IsContactDbAvailable, false);
		Preferences.setBoolean(Preference.IsRebuildingDb, true);
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		
		BuildContactTable();
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		
		// The follow-up check starts before the flags are cleared, using the main activity
		// instance.
		BulkContactCheckerTask2  bulkContactCheckerTask = new BulkContactCheckerTask2(MainActivity.instance, false, false);
		bulkContactCheckerTask.Execute(new String[0]);
		
		
		Preferences.setBoolean(Preference.IsContactDbAvailable, true);
		Preferences.setBoolean(Preference.IsRebuildingDb, false);
		
		ContactsFragment.RefreshContacts();
	}	
	
	
	public void BuildContactTable()
	{
		// The table is cleared first, so if there is no activity below it stays empty.
		AppDb.ResetContactTable();
		
		Session.logMessage(logTag, "Building Contact Table...");
		
		Activity activity;
		if(MainActivity.getInstance() == null)
		{
			Session.logMessage(logTag, "Activity was null");
			
			return;
		}
		else
		{
			activity = MainActivity.getInstance();
		}
		
		
		// "1" = visible contacts only
        String Selection = Contacts.IN_VISIBLE_GROUP + "='1' AND " + Contacts.DISPLAY_NAME + " LIKE ?";
        // "%%" matches every non-null display name; the LIKE clause only drops contacts without
        // one.
        String[] selectionArgs = { "%%" };
        Cursor contacts = activity.getContentResolver().query(
            uri, Projection, Selection, selectionArgs, sortOrder);
        
        if (contacts != null)
        {
	        try {
	        while (contacts.moveToNext()) 
	        {
	        	// Column indexes follow Projection: 0 is _ID, 1 is DISPLAY_NAME.
	        	long id = contacts.getLong(0);
	        	String fullname = contacts.getString(1);
	        	String buildname = "";
	        	// Names with Chinese characters get a pinyin sort name; other names sort by
	        	// themselves.
	        	if (ChineseToPinYin.ContainsPinYin(fullname))
	            {
	                try
	                {
	                	buildname = ChineseToPinYin.ConvertPinyin(fullname);
	                }
	                catch (BadHanyuPinyinOutputFormatCombination e)
	                {
	                    // sort name stays empty when the conversion fails
	                }
	                
	            }
	        	else
	        	{
	        		buildname = fullname;
	        	}
	        	
	        	// The app-user check runs per contact, so one lookup happens for each row.
	        	boolean isVoipUser = Session.IsAppUserByContactID(MainActivity.instance, id);

	        	Session.AddContact(id, fullname, buildname, isVoipUser);
	        }
	        } finally {
	        	// Closed in finally so the cursor is released even if adding a contact throws.
	        	contacts.close();
	        }
        }
        
        Session.logMessage(logTag, "Contact builder finished...");
	}
}

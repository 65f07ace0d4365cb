/*
 * Extends the contact-photo loader so that, besides setting the contact picture, a second image
 * view is shown or hidden depending on whether any of the contact's phone numbers belongs to an
 * app user. The background step first runs the parent's photo load and then scans the contact's
 * phone rows. The post-execute step applies the parent's image update before toggling the user
 * view.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageView;

import com.peltadex.android.horizoncalllibrary.Session;

public class BitmapLoaderHorizonUserTask extends BitmapLoaderTask{
	private static final String logTag = BitmapLoaderHorizonUserTask.class.getName();
	
	protected ImageView imageViewUser;
	/**
	 * Result of the background number scan, read on the UI thread in onPostExecute; it stays false
	 * if the scan fails or the activity is gone.
	 */
	protected boolean show = false;

	public BitmapLoaderHorizonUserTask(Activity activity, ImageView imageViewContact, ImageView imageViewUser, Bitmap defaultImage, long userExt) {
		super(activity, imageViewContact, defaultImage, userExt);
		this.imageViewUser = imageViewUser;
	}

	@Override
	protected Void doInBackground(Long... contactId) {
		super.doInBackground(contactId);
		
		// Only the first id is used, as in the parent's doInBackground.
		show = CheckNumbers(contactId[0]);
		
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		super.onPostExecute(param);
		if (imageViewUser != null){
			if (show == true){
				if (imageViewUser.getVisibility() != View.VISIBLE){
					imageViewUser.setVisibility(View.VISIBLE);
				}
			}
			else{
				// INVISIBLE rather than GONE, so the view keeps its layout space.
				imageViewUser.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Queries the phone rows of one contact and returns true at the first number Session.IsAppUser
	 * accepts. It returns false when the activity is null or finishing, when the query gives no
	 * cursor, or when an exception is thrown, and it closes the cursor in each case.
	 */
	public boolean CheckNumbers(long contact_id) {
        boolean showUser = false;
        String phoneNumber = null;
        Cursor pCur = null;
        final String ContatctId = "contact_id";
        try {
            if (ActivityIsNull() || GetActivity().isFinishing()) {
                return showUser;
            }
            pCur = GetActivity().getContentResolver().query(
                    Phone.CONTENT_URI,
                    null,
                    ContatctId + " = " + contact_id, null, null);
            if (pCur == null) {
                return showUser;
            }
            while (pCur.moveToNext()) {
                phoneNumber = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
                if(Session.IsAppUser(phoneNumber)){
                	showUser = true;
                	break;
                }           
            }
        } catch (Exception ex) {
        	Session.logMessage(logTag, "Failed to get contact numbers." , ex);
        } finally {
            if(pCur!=null && !pCur.isClosed()){
                pCur.close();
            }
        }
        return showUser;
    }
}

/*
 * Loads a contact's picture off the UI thread and puts it into an image view, falling back to a
 * default bitmap. doInBackground tries the profile photo for the userext first and the contact
 * photo second. onPostExecute sets the view only if its tag still equals the tag captured at
 * construction, so a reused view does not get another contact's picture.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.peltadex.android.horizoncalllibrary.Session;

public class BitmapLoaderTask extends AbstractWeakReferenceAsyncTask<Long, Void, Void> {
	protected Bitmap bitmap;
	private ImageView imageViewContact;
	private final String imageViewId;
	private final Bitmap defaultImage;

	private final long userExt;

	public BitmapLoaderTask(Activity activity, ImageView imageViewContact, Bitmap defaultImage, long userExt) {
		super(activity, false);
		this.imageViewContact = imageViewContact;
		// An absent tag is stored as an empty string, so the comparison in onPostExecute works for
		// untagged views.
		imageViewId = imageViewContact.getTag() == null ? "" : imageViewContact.getTag().toString();
		this.defaultImage = defaultImage;
		this.userExt = userExt;
	}		

	@Override
	protected Void doInBackground(Long... contactId) {
		
		bitmap = Session.LoadProfilePhoto(GetActivity(), userExt);

		if (bitmap == null){
			bitmap = Session.LoadContactPhoto(GetActivity(), contactId[0], true);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		if (imageViewContact != null && (imageViewContact.getTag() == null ? "" : imageViewContact.getTag().toString()).equalsIgnoreCase(imageViewId)) {
			// A cancelled task drops its bitmap, so the default image is shown.
			if (isCancelled()) {
				bitmap = null;
			}

			if (bitmap != null) {
				imageViewContact.setImageBitmap(bitmap);				
			}
			else { 
				imageViewContact.setImageBitmap(defaultImage);
			}
		}
	}
}

/*
 * Starts a quick message: shows recent contacts and a "more contacts" entry, and on a fresh start
 * may open the camera at once for a photo or a video, as the quickType extra asks. Captured media
 * paths are written into the extras bundle, which tapping "more contacts" forwards to
 * QuickAllContactsChooserActivity before this screen closes. The extras and the photo file name
 * are saved with the instance state, so a recreated screen can still handle the camera result.
 * Photos are written to the public DCIM folder, sent to the media scanner, checked against memory,
 * decoded and rewritten upright when the media store reports a rotation.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.File;
import java.io.FileOutputStream;

public class QuickContactChooserActivity extends HorizonActivity implements View.OnClickListener
{
	private static final String logTag = QuickContactChooserActivity.class.getName();

	/**
	 * Set in onCreate; ShowQuickAllContactsChooserActivity reads the extras from it and starts the
	 * next screen through it, so it needs a created instance.
	 */
	public static QuickContactChooserActivity quickContactActivityInstance;
		
	protected LinearLayout linearLayoutRecentContacts;
	protected LinearLayout linearLayoutMoreContacts;
	protected Button buttonCancelContactChooser;

	protected Animation animSlideDown;
	protected Animation animSlideDownAwayQuickMessageEditText;
	protected Animation animSlideInLeft;
	protected Animation animSlideInRight;
	protected Animation animFadeIn;
	protected Animation animFadeOut;
	
	protected QuickRecents quickRecents;
	
	/**
	 * Comes from the launching intent or the saved state; camera results are added to it and
	 * passed to the next screen.
	 */
	protected Bundle extras;
	
	/**
	 * File name only, not a path, of the photo under DCIM; empty until TakeQuickPicture runs and
	 * null if the name generator returns null.
	 */
	protected String newImageSaveFileName;
	
	/**
	 * This function creates the all contacts chooser intent and adds the
	 * extras from the extras bundle
	 */
	public static void ShowQuickAllContactsChooserActivity()
	{
		// The intent takes MainActivity.instance as its context but is started from this screen's
		// latest instance.
		Intent quickAllContactsChooserIntent = new Intent(MainActivity.instance, QuickAllContactsChooserActivity.class);
		quickAllContactsChooserIntent.putExtras(quickContactActivityInstance.getExtras());
		quickContactActivityInstance.startActivity(quickAllContactsChooserIntent);
	}
	
	public Bundle getExtras()
	{
		return extras;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		quickContactActivityInstance = this;

		// Get the data from the main activity
		extras = getIntent().getExtras();

		newImageSaveFileName = "";
		String quickType;

		// On recreation quickType is forced empty so the camera is not opened a second time.
		if (savedInstanceState != null)
		{
			// Recreated (rotation, process reclaim): the camera was started already, and its file and
			// result belong to the extras and photo name kept in onSaveInstanceState.
			extras = savedInstanceState.getBundle(SAVE_EXTRAS);
			newImageSaveFileName = savedInstanceState.getString(SAVE_FILENAME);
			quickType = "";
		}
		else if (extras.containsKey(QUICK_TYPE_KEY))
		{
			quickType = extras.getString(QUICK_TYPE_KEY);
		}
		else
		{
			quickType = "";
		}

		setContentView(R.layout.quick_contact_chooser);
				
		animSlideDown = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_down);
		
		animSlideDownAwayQuickMessageEditText = AnimationUtils.loadAnimation(this,
				R.anim.quick_message_slide_down_away);
		
		animSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.quick_contact_slide_in_left);
		animSlideInRight = AnimationUtils.loadAnimation(this, R.anim.quick_contact_slide_in_right);

		animFadeIn = AnimationUtils.loadAnimation(this, R.anim.quick_message_fade_in);
		animFadeOut = AnimationUtils.loadAnimation(this, R.anim.quick_message_fade_out);
		
		quickRecents = new QuickRecents(this);
		linearLayoutRecentContacts = (LinearLayout) findViewById(R.id.linearLayoutRecentContacts);
		buttonCancelContactChooser = (Button) findViewById(R.id.buttonCancelContactChooser);
		buttonCancelContactChooser.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	
		linearLayoutMoreContacts = (LinearLayout) findViewById(R.id.linearLayoutMoreContacts);
		linearLayoutMoreContacts.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The extras go to the next screen first, then finish removes this one so Back
				// does not return here.
				QuickContactChooserActivity.ShowQuickAllContactsChooserActivity();
				finish();
			}
		});

		// Both views slide in after the same 200 ms delay.
		SlideInLeft(linearLayoutRecentContacts, 200);
		SlideInRight(buttonCancelContactChooser, 200);

		// QUICK_TYPE_NONE, or any other value, opens no camera.
		if(quickType.equals(QUICK_TYPE_TAKE_PICTURE))
		{
			TakeQuickPicture();
		}
		else if(quickType.equals(QUICK_TYPE_CAPTURE_VIDEO))
		{
			CaptureQuickVideo();
		}
	}

	/**
	 * Only views whose click listener is this activity reach here; the send button id does nothing
	 * and buttonNext2 closes the screen.
	 */
	@Override
	public void onClick(View view)
	{
		int viewID = view.getId();
		if (viewID == R.id.buttonSendQuickMessage)
		{
		}
		else if (viewID == R.id.buttonNext2)
		{
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the extras, including any media path already stored, and the photo name the camera is
	 * writing to.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBundle(SAVE_EXTRAS, extras);
		outState.putString(SAVE_FILENAME, newImageSaveFileName);
	}

	protected void SlideDown(View referencedView, long delay)
	{
		referencedView.setAnimation(animSlideDown);
		referencedView.animate().setStartDelay(delay).start();
	}

	protected void SlideDownAway(View referencedView, long delay)
	{
		referencedView.setAnimation(animSlideDownAwayQuickMessageEditText);
		referencedView.animate().setStartDelay(delay).start();
	}
	
	/**
	 * setStartOffset changes the shared animation object, so the delay also applies to later uses
	 * of it.
	 */
	protected void SlideInLeft(View referencedView, long delay)
	{
		animSlideInLeft.setStartOffset(delay);
		referencedView.setAnimation(animSlideInLeft);
		referencedView.animate().setStartDelay(delay).start();
	}
		
	protected void SlideInRight(View referencedView, long delay)
	{
		animSlideInRight.setStartOffset(delay);
		referencedView.setAnimation(animSlideInRight);
		referencedView.animate().setStartDelay(delay).start();
	}

	protected void FadeIn(View referencedView)
	{
		referencedView.startAnimation(animFadeIn);
	}
		
	protected void FadeOut(View referencedView)
	{
		referencedView.startAnimation(animFadeOut);
	}
	
	/**
	 * GONE also removes the hidden view from the layout, not only from sight.
	 */
	protected void NextSlide(View hideView, View showView)
	{
		hideView.setVisibility(View.GONE);
		showView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The camera writes the full image to DCIM/name given as EXTRA_OUTPUT, and request code 11001
	 * matches the result in onActivityResult. If no app can handle the intent, nothing starts.
	 */
	protected void TakeQuickPicture()
	{
		newImageSaveFileName = RawDataMessageSegment.GenerateImageFilename(".jpeg");
		if (newImageSaveFileName == null)
		{
			// Only logged; the camera intent is still built with the null name.
			Session.logMessage(logTag, "null filename when creating file name!");
		}

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), newImageSaveFileName)));
		if (MainActivity.CanHandleIntent(takePictureIntent))
		{
			startActivityForResult(takePictureIntent, 11001);
		}
	}

	protected void CaptureQuickVideo()
	{
		Intent captureVideoIntent = new Intent("android.media.action.VIDEO_CAPTURE");

		// The limit is in bytes: 524288 = 512 × 1024, that is 512 KiB. It is a long, as the camera
		// reads it.
		captureVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 524288L);
		if (MainActivity.CanHandleIntent(captureVideoIntent))
		{
			startActivityForResult(captureVideoIntent, 11004);
		}

	}	

	/**
	 * Only RESULT_OK is handled, so a cancelled capture leaves the screen as it was. For a photo,
	 * a null name shows an error toast and still goes on to AddPictureToGallery; for a video,
	 * missing data shows a toast and closes the screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == (Activity.RESULT_OK))
		{
			if (requestCode == 11001)
			{
				if (newImageSaveFileName == null)
				{
					Toast.makeText(QuickContactChooserActivity.this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
				AddPictureToGallery(newImageSaveFileName);
			}
			else if (requestCode == 11004)
			{
				if (data != null)
				{
					Uri vid = data.getData();
					// The returned content URI becomes a file path before it is stored in the
					// extras.
					String videoPath = Convert.GetFilePathFromURI(this, vid);
					extras.putString(QuickContactChooserActivity.VIDEO_FILE_NAME_KEY, videoPath);
				}
				else
				{
					Toast.makeText(QuickContactChooserActivity.this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
	
	/**
	 * Builds the full DCIM path, broadcasts it to the media scanner, then checks the file size. A
	 * file too large to load shows an error and closes the screen; otherwise it is decoded,
	 * corrected for rotation, and its full path, not just the name, goes into the extras.
	 */
	public void AddPictureToGallery(String filename)
	{
		String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/"
				+ filename;
		Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		File f = new File(filePath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
		// File.length gives 0 when the file does not exist.
		long size = f.length();

		Bitmap bitmap;

		// reject files that are too large to load into memory
		if (!MessagesActivity.CheckArrayFitsInMemory(size))
		{
			MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
			finish();
		}
		else
		{
			bitmap = V2_DataMessageUploader.DecodeBitmap(filePath, 180);
			bitmap = CorrectRotatedBitmap(bitmap, filename);
			extras.putString(QuickContactChooserActivity.IMAGE_FILE_NAME_KEY, filePath);
		}
	}

	/**
	 * A positive orientation in degrees rotates the bitmap and overwrites the file as JPEG at
	 * quality 100. Example: 90 swaps width and height. Orientations of -1 or -2 leave the bitmap
	 * and the file as they were.
	 */
	protected Bitmap CorrectRotatedBitmap(Bitmap bitmap, String filename)
	{
		int orientation = GetImageRotation(filename);

		Session.logMessage("MessagesActivity", "Rotation Value: " + orientation);
		if (orientation > 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/"
					+ filename;

			FileOutputStream out = null;
			try
			{
				out = new FileOutputStream(filePath);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "Saving Bitmap Error", ex);
			}
		}
		return bitmap;
	}

	/**
	 * Returns -2 for a null name, -1 when no positive orientation is found, or else the first
	 * positive orientation among the matching media rows, newest first. Example: rows of 0 and
	 * then 90 give 90.
	 */
	protected int GetImageRotation(String filename)
	{
		int orientation;

		if (filename == null)
		{
			Session.logMessage(logTag, "No filename returned from the camera!");
			orientation = -2;
		}
		else
		{
			// Wait for the file to be added to the DB
			try
			{
				// Blocks the calling thread for one second, which here is the thread that
				// delivered onActivityResult.
				Thread.sleep(1000);
			}
			catch (InterruptedException ex)
			{
				Session.logMessage(logTag, "Sleep error", ex);
			}
			String[] proj = { MediaStore.Images.ImageColumns.ORIENTATION,
					MediaStore.Images.ImageColumns.DISPLAY_NAME };
			// The file name is passed as a selection argument rather than written into the
			// selection text.
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?", new String[] { filename }, "date_added desc");
			if (cursor != null && cursor.getCount() != 0)
			{
				while (cursor.moveToNext())
				{
					orientation = cursor.getInt(0);
					if (orientation > 0)
					{
						return orientation;
					}
				}
			}
			orientation = -1;
		}
		return orientation;
	}	
	
	/**
	 * Extras keys shared with other screens; the two SAVE_ keys below are used only for instance
	 * state.
	 */
	public static final String QUICK_TYPE_KEY = "quickType";
	public static final String QUICK_TYPE_TAKE_PICTURE = "takePicture";
	public static final String QUICK_TYPE_CAPTURE_VIDEO = "captureVideo";
	public static final String QUICK_TYPE_NONE = "none";
	public static final String IMAGE_FILE_NAME_KEY = "newImageSaveFileName";
	public static final String VIDEO_FILE_NAME_KEY = "newVideoSaveFileName";
	public static final String VOICEMAIL_FILE_KEY = "voicemailFile";
	public static final String MESSAGE_TEXT_KEY = "messageText";
	private static final String SAVE_EXTRAS = "SAVE_EXTRAS";
	private static final String SAVE_FILENAME = "SAVE_FILENAME";

	{
		// Instance initialisers run before the constructor body, so the code is already set when
		// the screen is created.
		activityType = "F";
	}
}

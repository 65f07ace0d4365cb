package com.peltadex.android.horizoncalllibrary.layout;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.SensorEventListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.FileUtils;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener {

	private final static String logTag = MessagesActivity.class.getCanonicalName();
	public static MessagesActivity activity;
	public static String groupId;
	public static String groupPrettyName;
	public static boolean isGroupMessage = false;
	protected static String ContactUserext;
	protected static ImageView imageViewBackground;
	protected static ListView listViewMessages;
	protected static TextView textViewSendAttachment;
	protected static ImageView imageViewSendPicture;
	protected static ImageView imageViewSendVideo;
	protected static EditTextWithDelete editTextMessage;
	protected static int ColourLightGrey;
	protected static String Error_Not_Found;
	protected static LinearLayout linearLayoutStickersMenu;

	protected void HandleSharedFile(String filePath)
	{
		if(filePath != null)
		{
			String fileType = URLConnection.guessContentTypeFromName(filePath);
			
			if(fileType != null)
			{
				if(fileType.equalsIgnoreCase("image/jpeg"))
				{
					Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(filePath, 180);
					SetUploadPicture(bitmap, filePath, false);
				}
				else if(fileType.equalsIgnoreCase("image/png"))
				{
					Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(filePath, 180);
					SetUploadPicture(bitmap, filePath, false);
				}
				else if(fileType.equalsIgnoreCase("video/mp4"))
				{
					SetUploadVideo(filePath, false);
				}
				else
				{
					SetUploadFile(filePath);
				}
			}
		}
	}

	protected int GetImageRotation(String filename)
	{
		if(filename == null)
		{
			Session.logMessage(logTag, "No filename returned from the camera!");
			return -2;
		}
		// Short pause before querying the media store
		try {
			// The camera result can arrive before the media store has indexed the new image; the
			// one second wait gives the scanner time, and on interrupt the query still runs.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Session.logMessage(logTag, "Sleep error", e);
		}
		
		// Rows are ordered newest first, so when several images share the display name the most
		// recent one's orientation is seen first.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DISPLAY_NAME}, MediaStore.Images.Media.DISPLAY_NAME+"=?", new String[]{filename}, MediaStore.Images.Media.DATE_ADDED + " desc");
		
		if(cursor != null && cursor.getCount() != 0){
			while(cursor.moveToNext()){
				int rotation = cursor.getInt(0);
				// A zero orientation is skipped rather than returned, so an upright image and a
				// missing row both end in -1; -2 is kept for a null filename.
				if(rotation > 0){
					return rotation;
				}
			}
		}
		return -1;
		
	}

	/**
	 * The rotation returned by GetImageRotation is only applied when positive, so both error codes
	 * leave the bitmap untouched.
	 */
	protected Bitmap CorrectRotatedBitmap(Bitmap bitmap, String filename)
	{
		int rotation = GetImageRotation(filename);
		
		Session.logMessage("MessagesActivity", "Rotation Value: " + rotation);
		if(rotation > 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// The rotated bitmap replaces the decoded one and is written back over the DCIM file
			// at JPEG quality 100, so the file on disk matches what is previewed and later
			// uploaded.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + filename;
			
			FileOutputStream fos;
			
			try {
				// The stream is not closed here; any failure to open or compress is logged and the
				// rotated bitmap is still returned.
				fos = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (Exception e) {
				Session.logMessage(logTag, "Saving Bitmap Error", e);
			}
		}
		return bitmap;
	}

	String newImageSaveFileName = null;
	/**
	 * Called after the camera writes to DCIM; the scan broadcast registers the file with the
	 * gallery before its size is checked and the preview is built.
	 */
	public void AddPictureToGallery(String filename)
	{
		String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + filename;
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(filePath);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		
		this.sendBroadcast(mediaScanIntent);
		
		// The size check runs on the DCIM file, so a file too large for memory shows an error and
		// nothing is decoded.
		if(!CheckArrayFitsInMemory(file.length()))
		{
			MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
		}
		else
		{
			Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(filePath, 180);
			
			bitmap = CorrectRotatedBitmap(bitmap, filename);
			SetUploadPicture(bitmap, filePath, true);
		}
	}
	/** (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Every result path needs the contact, so it is restored from preferences when the static
	    // field is empty, for example after the process was recreated while a picker was open.
	    if(ContactUserext == null)
	    {
		    String userext = Preferences.getString(Preference.ContactUserext);
		    if(userext == null)
		    {
		    	MainActivity.ShowMessageError(this, Error_Not_Found);
		    	return;
		    }
		    ContactUserext = userext;
	    }
	    
	    if(resultCode == Activity.RESULT_OK)
	    {
	    	// Any accepted result greys the message box background as a sign that something is
	    	// pending.
	    	editTextMessage.setBackgroundColor(ColourLightGrey);
	    	
			// Request codes are shared with the launching code; each branch assumes the Intent
			// extras and data shape of its own picker, so a renumbered code lands in the wrong
			// branch.
			if(requestCode == 11003)
			{
				// Location
				editTextMessage.setText("LOCA");
			}
			else if(requestCode == 11001)
			{
				// Now we need to add the picture to the media database
				if(this.newImageSaveFileName == null)
				{
					// A missing camera filename only shows a toast; AddPictureToGallery still runs
					// and builds a path ending in "null".
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
				
				AddPictureToGallery(this.newImageSaveFileName);
			}
			else if(requestCode == 11002)
			{ 
				if(data != null)
		    	{	
			        Uri selectedImageUri = data.getData();
			        String selectedImagePath = HandleSelectedImage(selectedImageUri);
			        // Gallery pictures are decoded at 220 while shared and camera pictures use
			        // 180.
			        Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(selectedImagePath, 220);
			        SetUploadPicture(bitmap, selectedImagePath, true);
		    	}
			}
			else if(requestCode == 11008)
			{
				if(data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);

					// Code 11008 sends the user's own picture and 11009 the group picture; the
					// flags differ only in the group and group-profile positions.
					MessagingSendMyPictureTask sendMyPictureTask = new MessagingSendMyPictureTask(this, selectedImagePath, false,
							true, false);
					sendMyPictureTask.Execute();
				}
			}
			else if(requestCode == 11009)
			{
				if(data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);

					MessagingSendMyPictureTask sendGroupPictureTask = new MessagingSendMyPictureTask(this, selectedImagePath, true,
							true, true);
					sendGroupPictureTask.Execute();
				}
			}
			else if(requestCode == 11004)
			{
				if(data != null)
		    	{	
			        Uri pathToVideo = data.getData();
			        String selectedVideoPath = Convert.GetFilePathFromURI(this, pathToVideo);
			        SetUploadVideo(selectedVideoPath, true);
		        }
		        else
		        {
		        	Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
		        }
			}
			else if(requestCode == 11005)
			{
				if(data != null)
				{   
					Uri uriSelectedImage = data.getData();
					// The raw URI path is the last fallback; a resolved file path overrides it,
					// and on KitKat and later the KitKat resolver overrides both.
					String selectedImagePath = uriSelectedImage.getPath();
					String filepath = Convert.GetFilePathFromURI(this, uriSelectedImage);
					if(filepath != null) {
						selectedImagePath = filepath;
					}
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						filepath = Session.GetKitKatPathFromURI(this, uriSelectedImage);
					    if(filepath != null) {
					       selectedImagePath = filepath;
					    }
					}
					
					SetUploadVideo(selectedImagePath, true);
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
			}
			else if(requestCode == 11006)
			{
				
				if(data != null)
				{
					Uri selectedFileUri = data.getData();
					// Paths are tried in order: FileUtils, then the URI resolver, then the KitKat
					// resolver, and finally the raw URI path, which is logged.
					String selectedFilePath = FileUtils.getPath(this, selectedFileUri);
					if(selectedFilePath != null)
					{
						SetUploadFile(selectedFilePath);
					}
					else
					{
						String filepath = Convert.GetFilePathFromURI(this, selectedFileUri);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							String kitKatFilePath = Session.GetKitKatPathFromURI(this, selectedFileUri);
						    if(kitKatFilePath != null) {
						       filepath = kitKatFilePath;
						    }
						}
						if(filepath != null)
						{
							SetUploadFile(filepath);
						}
						else
						{
							filepath = data.getData().getPath();
							
							Session.logMessage(logTag, "AlternateFilePath: "+filepath);
							
							if(filepath != null)
							{
								SetUploadFile(filepath);
							}
							else
							{
								Session.logMessage(logTag, "Bad filepath.");
								Toast.makeText(this, "Invalid File Name", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
				else
				{
					// The appended 1 tells this no-data case apart from the plain error toasts of
					// the other branches.
					Toast.makeText(this, AppStrings.Error_Error + 1, Toast.LENGTH_SHORT).show();
				}
			}
			else if(requestCode == 11007)
			{
				// Conversation background
				if(data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);
					
					// The background choice is stored per contact before being shown, so it can be
					// reapplied when the conversation is opened again.
					Session.AddStyle(ContactUserext, "ConversationBackground", selectedImagePath);
					
					ApplyBackground(selectedImagePath);
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
			}
	    }
	}

	/**
	 * Resolves a picker URI to a file path, preferring the KitKat resolver on KitKat and later,
	 * then the generic resolver, then the URI's own path.
	 */
	protected String HandleSelectedImage(Uri selectedImageUri)
	{
		String fileManagerString = selectedImageUri.getPath();
        String selectedImagePath = Convert.GetFilePathFromURI(this, selectedImageUri);
        if(selectedImagePath == null) {
        	selectedImagePath = fileManagerString;
        }
        
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String mediapath = Session.GetKitKatPathFromURI(this, selectedImageUri);
		    if(mediapath != null) {
		       selectedImagePath = mediapath;
		    }
		}
		
		return selectedImagePath;
	}

	protected void ApplyBackground(String path)
	{
		// The list is made transparent so the background image behind it shows through.
		listViewMessages.setBackgroundColor(Color.TRANSPARENT);
		imageViewBackground.setImageBitmap(V2_DataMessageUploader.DecodeBitmap(path, 1440));
	}

	/**
	 * Shows a picture as the pending attachment; its path is stored in the view's tag, which
	 * UploadPicture later reads to know what to send.
	 */
	protected void SetUploadPicture(Bitmap bitmap, final String path, boolean runAsynchronously)
	{
		File file = new File(path);
		
		if(!CheckArrayFitsInMemory(file.length()))
		{
			MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
		}
		else
		{
			// Let the preview handler load the picture after a short delay
			if(runAsynchronously)
			{
				// In the asynchronous case the bitmap argument is not used; the preview handler
				// gets only the path, 500 ms later. The executor is not shut down after the task.
				ScheduledExecutorService worker = 
					  Executors.newSingleThreadScheduledExecutor();
	
					Runnable task = new Runnable(){
	
						@Override
						public void run() {
							Message msg = Message.obtain();
							Bundle bundle = new Bundle();
							bundle.putString("path", path);
				        	msg.setData(bundle);
				        	imagePreviewHandler.sendMessage(msg);
				        }
					};
					
					worker.schedule(task, 500, TimeUnit.MILLISECONDS);
			}
			else
			{
				imageViewSendPicture.setVisibility(View.VISIBLE);
				imageViewSendPicture.setImageBitmap(bitmap);
				imageViewSendPicture.setTag(path);
			}
			
	        SetButtonIcon();
		}
	}

	/**
	 * Shows a video thumbnail as the pending attachment, with its path in the view's tag.
	 */
	protected void SetUploadVideo(final String path, boolean setAsynchronously)
	{
		File file = new File(path);
		
		if(!CheckArrayFitsInMemory(file.length()))
		{
			MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
		}
		else
		{
			if(setAsynchronously)
			{
				ScheduledExecutorService worker = 
					  Executors.newSingleThreadScheduledExecutor();
	
					Runnable task = new Runnable(){
	
						@Override
						public void run() {
								// Views may only be touched on the UI thread, so the delayed task
								// hands the thumbnail work back to it.
								activity.runOnUiThread(new Runnable()  {
									
									@Override
									public void run() {
										try {
											// createVideoThumbnail returns null for unreadable
											// files and createScaledBitmap then throws, which the
											// catch turns into a generic error toast.
											Bitmap bmp = Bitmap.createScaledBitmap(
													ThumbnailUtils.createVideoThumbnail(
															path, MediaStore.Video.Thumbnails.MINI_KIND), 
															220, 220, false);
											
											if(bmp != null)
											{
												imageViewSendVideo.setImageBitmap(bmp);
												imageViewSendVideo.setVisibility(View.VISIBLE);
												imageViewSendVideo.setTag(path);
												
											}
											else
											{
												Toast.makeText(activity, AppStrings.TEXT_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
											}
										} catch (Exception e) {
											Toast.makeText(activity, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
										}
									}
								});
							
				        }
					};
					
					worker.schedule(task, 500, TimeUnit.MILLISECONDS);
			}
			else
			{
				// In the synchronous case an unreadable video throws out of this method, since
				// there is no catch here.
				Bitmap bmp = Bitmap.createScaledBitmap(
						ThumbnailUtils.createVideoThumbnail(
								path, MediaStore.Video.Thumbnails.MINI_KIND), 
								220, 220, false);
					
					imageViewSendVideo.setImageBitmap(Bitmap.createScaledBitmap(bmp, 
							220, 220, false));
					imageViewSendVideo.setVisibility(View.VISIBLE);
					imageViewSendVideo.setTag(path);
			}
			
	        SetButtonIcon();
		}
	}

	/**
	 * Files are not size-checked here, unlike pictures and videos; only the name is shown and the
	 * path stored in the tag.
	 */
	protected void SetUploadFile(String path)
	{
		File file;
		
		file = new File(path);
		
		textViewSendAttachment.setTag(path);
		textViewSendAttachment.setVisibility(View.VISIBLE);
		textViewSendAttachment.setText(file.getName());
		
		SetButtonIcon();
	}

	protected void UploadGPSMessage(double Lat, double Lng, int Quality, String MyMessageText, boolean isReady)
	{
		
			Calendar cal = GregorianCalendar.getInstance();
			
			String temptime = Convert.GetGMTString(cal);
			String MyMessage = MyMessageText;
			byte MessageType = DataMessageSegmentType.GpsCoords.getProtocolValue();
			// Location is sent as "lat;lng;quality" in the message path, for example
			// "51.5;-0.12;3".
			String path = String.valueOf(Lat) + ";" + 
					String.valueOf(Lng) + ";" +				
					String.valueOf(Quality);
			
			// When ready, the message is stored with status 5 and uploaded; otherwise it is only
			// stored, with status 5 for groups and 4 for single contacts.
			if(isReady)
			{
				if(isGroupMessage)
				{
					GroupTextMessage TxtMsg = new GroupTextMessage(ContactUserext, 1, MyMessage, MessageType, temptime,
							5, true, path, "", DataMessageId.createToken(), 0, false);
					
					long DbRow = Session.WriteMessageToDb(TxtMsg, groupPrettyName);
					
					V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
					// groupId must parse as a long for group uploads or Long.valueOf throws.
					loader.setGroupId(Long.valueOf(groupId));
					loader.setPrettyName(groupPrettyName);
					loader.Execute(new Void[0]);
				}
				else
				{
					IDbMessage TxtMsg = new DbMessage(ContactUserext, 1, MyMessage, MessageType, temptime,
							5, true, path, "", DataMessageId.createToken(), 0, false);
					
					long DbRow = Session.WriteMessageToDb(TxtMsg);
					
					V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
					loader.Execute(new Void[0]);
				}
			}
			else
			{
				if(isGroupMessage)
				{
					GroupTextMessage TxtMsg = new GroupTextMessage(ContactUserext, 1, MyMessage, MessageType, temptime,
							5, true, path, "", DataMessageId.createToken(), 0, false);
					
					Session.WriteMessageToDb(TxtMsg, groupPrettyName);
				}
				else
				{
					Session.WriteMessageToDb(new DbMessage(ContactUserext, 1, MyMessage, MessageType, temptime,
							4, true, path, "", DataMessageId.createToken(), 0, false));
				}
			}
			
			UpdateScreen();
	}

	/**
	 * The sticker menu is closed first, and the sticker itself is attached to the uploader along
	 * with the stored message.
	 */
	protected void UploadSticker(Sticker sticker)
	{
		linearLayoutStickersMenu.setVisibility(View.GONE);
		String path = sticker.GetImageFilePath();
		byte MessageType = DataMessageSegmentType.Sticker.getProtocolValue();
		String MyMessage = sticker.GetText();
		
		Calendar cal = GregorianCalendar.getInstance();
		
		String temptime = Convert.GetGMTString(cal);
		
		if(isGroupMessage)
		{
			GroupTextMessage TxtMsg = new GroupTextMessage(ContactUserext, 1, 
					MyMessage, MessageType, temptime, 5, true, 
					path, "", DataMessageId.createToken(), 0, false);
			
			long DbRow = Session.WriteMessageToDb(TxtMsg, groupPrettyName);
			
			V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
			loader.setGroupId(Long.valueOf(groupId));
			loader.setPrettyName(groupPrettyName);
			
			loader.AddSticker(sticker);
			loader.Execute(new Void[0]);
		}
		else
		{
			IDbMessage TxtMsg = new DbMessage(ContactUserext, 1, 
					MyMessage, MessageType, temptime, 5, true, 
					path, "", DataMessageId.createToken(), 0, false);
			
			long DbRow = Session.WriteMessageToDb(TxtMsg);
			
			V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
			loader.AddSticker(sticker);
			loader.Execute(new Void[0]);
		}
		
		UpdateScreen();
		ClearUploadImage();
		
	}

	protected void UploadPicture()
	{
		if(imageViewSendPicture == null)
			return;
		if(imageViewSendPicture.getTag() == null)
			return;
		
		String path = (String) imageViewSendPicture.getTag();
		// Only the extension after the last dot picks the segment type; a path without a dot gets
		// an empty ending and is refused.
		int dotIndex = path.lastIndexOf('.');
		String fileend = dotIndex >= 0 ? path.substring(dotIndex) : "";
		byte MessageType = DataMessageSegmentType.Unknown.getProtocolValue();
		String MyMessage = "";
		if(fileend.equalsIgnoreCase(".jpg") || fileend.equalsIgnoreCase(".jpeg"))
		{
			MessageType = DataMessageSegmentType.Jpeg.getProtocolValue();
			MyMessage = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		}
		else if(fileend.equalsIgnoreCase(".png"))
		{
			MessageType = DataMessageSegmentType.Png.getProtocolValue();
			MyMessage = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		}
		else if(fileend.equalsIgnoreCase(".mp4"))
		{
			MessageType = DataMessageSegmentType.Mp4.getProtocolValue();
			MyMessage = Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO);
		}
		else
		{
			MainActivity.ShowMessageError(this, AppStrings.Error_Not_Allowed);
			return;
		}

		Calendar cal = GregorianCalendar.getInstance();
		String temptime = Convert.GetGMTString(cal);
		
		if(isGroupMessage)
		{
			GroupTextMessage TxtMsg = new GroupTextMessage(ContactUserext, 1,
					MyMessage, MessageType, temptime,
					5, true,
					path, "", DataMessageId.createToken(), 0, false);

			// The message row is written before the upload starts, and its row id is passed to the
			// uploader.
			long DbRow = Session.WriteMessageToDb(TxtMsg, groupPrettyName);

			V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
			loader.setGroupId(Long.valueOf(groupId));
			loader.setPrettyName(groupPrettyName);
			loader.Execute(new Void[0]);
		}
		else
		{
			IDbMessage TxtMsg = new DbMessage(ContactUserext, 1,
					MyMessage, MessageType, temptime,
					5, true,
					path, "", DataMessageId.createToken(), 0, false);
			long DbRow = Session.WriteMessageToDb(TxtMsg);
			V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
			loader.Execute(new Void[0]);
		}

		UpdateScreen();
		// The pending attachment is cleared only after the upload has been started.
		ClearUploadImage();
	}

	protected void UploadSendMyPicture(String path,
			boolean isGroupPicture,
			boolean updateMessageDatabase,
			boolean isSendingGroupProfilePicture)
	{
		// The overload passes -1 for the extra argument when no value is given.
		UploadSendMyPicture(path, isGroupPicture, -1, updateMessageDatabase, isSendingGroupProfilePicture);
	}

}

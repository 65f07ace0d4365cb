/*
 * Drives the last registration screen, where the user may pick a profile picture before leaving
 * with a button that finishes the host activity. Tapping the image opens a chooser for image
 * content. onActivityResult turns the returned URI into a file path and checks its size. It then
 * decodes and rotates the image, saves it as a PNG in the user images directory and shows a
 * rounded copy. GetImageRotation reads the rotation from the media store by display name, and
 * CorrectRotatedBitmap applies it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RegisterThreeFragment extends Fragment
{
	private static final String logTag = RegisterThreeFragment.class.getName();
    protected static final int GET_PROFILE_PICTURE = 12302;
	protected static String Text_Enter_App;;
	
	protected Button buttonEnterApp;
	protected ImageView imageViewProfilePicture;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.register_3, container, false);
	
		Text_Enter_App = getActivity().getResources().getString(R.string.Text_Registration_3_Enter_App);
		
		imageViewProfilePicture = (ImageView)view.findViewById(R.id.imageViewProfilePicture);
		buttonEnterApp = (Button)view.findViewById(R.id.buttonEnterApp);
		
		// The resource text is passed through Session.ReplaceAppName before it labels the button.
		Text_Enter_App = Session.ReplaceAppName(Text_Enter_App);
		buttonEnterApp.setText(Text_Enter_App);
		
		imageViewProfilePicture.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				GetProfilePicture(v);
			}
		});
		
		buttonEnterApp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getActivity().finish();
			}
		});
		
		return view;
	}
	
    /**
     * Opens the chooser only when MainActivity.CanHandleIntent accepts the intent, so otherwise a
     * tap does nothing.
     */
    public void GetProfilePicture(View v) 
    {
    	Intent intent = new Intent();
    	intent.setType("image/*");
    	intent.setAction(Intent.ACTION_GET_CONTENT);
    	
    	if (MainActivity.CanHandleIntent(intent))
    	{
    		startActivityForResult(Intent.createChooser(intent, AppStrings.Text_Profile_Picture), GET_PROFILE_PICTURE);
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only the request code and a non-null intent are checked before the picked image is
    	// handled.
    	if (requestCode == GET_PROFILE_PICTURE)
    	{
    		if (data != null)
    		{
    			Uri selectedImageUri = data.getData();
    			// The raw URI path is the fallback when Convert.GetFilePathFromURI returns null.
    			// On KitKat and later, a non-null path from Session.GetKitKatPathFromURI replaces
    			// either one.
    			String fileManagerString = selectedImageUri.getPath();
    			String selectedImagePath = Convert.GetFilePathFromURI(getActivity(), selectedImageUri);
    			if (selectedImagePath == null) {
    			    selectedImagePath = fileManagerString;
    			}
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    			{
    				String kitKatPath = Session.GetKitKatPathFromURI(getActivity(), selectedImageUri);
    				if (kitKatPath != null)
    				{
    					selectedImagePath = kitKatPath;
    				}
    			}
    			File file = new File(selectedImagePath);
    			long length = file.length();
    			// A file that is too large for memory shows an error, and nothing is decoded or
    			// saved.
    			boolean checkValue = MessagesActivity.CheckArrayFitsInMemory(length);
    			
    			if (!checkValue)
    			{
    				MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
    			}
    			else
    			{
    				Bitmap sendPictureBig = V2_DataMessageUploader.DecodeBitmap(selectedImagePath, 200);
    		    	// The last path segment, such as "IMG_1.jpg" from "/storage/DCIM/IMG_1.jpg",
    		    	// is the display name used to look up the orientation.
    		    	String[] filenameParts = selectedImagePath.split("/");
    		    	String filename = filenameParts[filenameParts.length - 1];
    		    	
    		    	sendPictureBig = CorrectRotatedBitmap(sendPictureBig, filename);
    		    	
    		    	// With a fixed name, each pick replaces the previous profile picture file.
    		    	String imageFileName = "profile_picture.png";
    		    	File currentFile = new File(FileSystem.GetUserImagesDir(), imageFileName);
    		    	if (currentFile.exists())
    		    	{
    		    		currentFile.delete();
    		    	}
    		    	
    		    	// If compressing or writing fails, the error is logged and the method returns
    		    	// before the image view is updated.
    		    	try
    		    	{
	    		    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    		    	sendPictureBig.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, stream);
	    		    	byte[] byteArray = stream.toByteArray();
	    		    	
	    		    	FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), imageFileName, byteArray);
    		    	}
    		    	catch (Exception e)
    		    	{
    		    		Session.logMessage(logTag, "Saving profile picture error", e);
    		    		return;
    		    	}
    		    	
    		    	Bitmap sendPictureRoundedBig = Session.createRoundedBitmap(sendPictureBig);
    		    	
    		    	imageViewProfilePicture.setImageBitmap(sendPictureRoundedBig);
    			
    			}
    		}
    		
		}
    }
    
    /**
     * Returns the first positive orientation among media store images whose display name equals
     * imagePath, newest first. It returns -2 for a null name, and -1 when the cursor is null or
     * empty or has no positive value. It sleeps one second on the calling thread before querying.
     */
    protected int GetImageRotation(String imagePath)
    {
        int rotation;    
        // Check if a filename was given
        if (imagePath == null)
        {
            Session.logMessage(logTag, "No filename returned from the camera!");
            
            return -2;
        }
        else
        {
            // Query the media store for the orientation of the image with this name
             
            try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Session.logMessage(logTag, "Sleep error", ex);
			}  
            
            Cursor cursor = getActivity().getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              new String[] { MediaStore.Images.ImageColumns.ORIENTATION,MediaStore.Images.ImageColumns.DISPLAY_NAME}, MediaStore.Images.ImageColumns.DISPLAY_NAME+"=?",
            new String[] {imagePath}, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
            
            if (cursor != null && cursor.getCount() != 0) 
            {
                try
                {
                    while(cursor.moveToNext())
                    {
                        rotation = cursor.getInt(0);
                        // Rows with orientation 0 are skipped, so rows of 0 and then 90 give 90.
                        if (rotation > 0)
                        {
                        	return rotation;
                        }
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
            else
            {
            	if (cursor != null)
            	{
            		cursor.close();
            	}
            	return -1;
            }
        }
        
        return -1;
    }
    
    /**
     * Rotates the bitmap by its media store orientation. When the image is rotated, it also writes
     * a JPEG copy under that file name into the public DCIM folder, unless a file is already
     * there.
     */
    protected Bitmap CorrectRotatedBitmap(Bitmap bm, String filename)
   	{
    	int rotation = GetImageRotation(filename);
    	
    	// The -1 and -2 results from GetImageRotation leave the bitmap as it was given.
    	if (rotation > 0)
    	{	
    		Matrix m = new Matrix();
    		m.postRotate(rotation);
    		
    		// A rotation of 90 turns a 300x200 bitmap into 200x300, with filtering on.
    		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    		
    		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + filename;
    		
    		// A file already there, such as the picked photo itself, is kept.
    		if (new File(path).exists())
    		{
    			return bm;
    		}
    		
    		FileOutputStream out = null;
    		// A write failure is only logged, the rotated bitmap is still returned, and an opened
    		// stream is closed.
    		try 
    		{
    			out = new FileOutputStream(path);
    		    bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
    		} 
    		catch (Exception e) {
    			Session.logMessage(logTag, "Saving Bitmap Error", e);
    		}
    		finally
    		{
    			if (out != null)
    			{
    				try
    				{
    					out.close();
    				}
    				catch (IOException e) {}
    			}
    		}
    	}
    	
    	return bm;
    }

}

/*
 * Holds one data-message segment as a type byte plus its raw payload, and turns that payload into
 * something usable. Text is decoded to a String. JPEG, PNG and MP4 payloads are written to the
 * public DCIM directory, and voicemail payloads go to the user's voicemail inbox. Every generated
 * file name embeds GetTimeStamp, the current UTC time to the millisecond, so two writes with the
 * same name parts in the same millisecond share a name and the later replaces the earlier.
 * GetDuration and GetCreditBalance read the same payload as an integer instead of as file content.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import android.os.Environment;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RawDataMessageSegment {
	private static final String LogTag = RawDataMessageSegment.class.getName();
	
	public static final String EXTENSION_JPEG = ".jpeg";
	public static final String EXTENSION_JPG = ".jpg";
	public static final String EXTENSION_PNG = ".png";
	public static final String EXTENSION_MP4 = ".mp4";
	
	public static final String CAMERA_FILE_NAME = "HOR";
	
	public static final String timeStampFormat = "yyyy-MM-dd HH-mm-ss-SSS";


	// Message Segment Header has a 1 byte type and 4 bytes length fields
	private byte typeSize=1;
	private byte lengthSize=4; 
	protected byte type;
	protected byte [] data;
	

	public RawDataMessageSegment(byte type, byte [] data) {
		this.type = type;
		this.data = data;
	}
	
	/**
	 * Returns decoded text for Text, a full file path for Jpeg, Png and Mp4, and null for the
	 * other listed types or when a write fails.
	 */
	public Object RealiseSegment() {
		String response = null;
		DataMessageSegmentType castType = DataMessageSegmentType.valueOf(type); //segment type
		
		if (castType== DataMessageSegmentType.Text) {
			response = GetText();
		} else if (castType== DataMessageSegmentType.Sms) {
		} else if (castType== DataMessageSegmentType.Jpeg) {
			response = GetImage(EXTENSION_JPEG);
		} else if (castType== DataMessageSegmentType.Png) {
			response = GetImage(EXTENSION_PNG);			
		} else if (castType== DataMessageSegmentType.Mp4) {
			response = GetVideo();		
		} else if (castType== DataMessageSegmentType.Binary) {
		} else if (castType== DataMessageSegmentType.From) {
		} else if (castType== DataMessageSegmentType.Duration) {
		}	
		
		return response;
	}

	/**
	 * Returns only the generated file name, not the inbox path, or null if writing failed.
	 */
	public String GetVoicemailPath(String aliasNumber) {
		String fileName = GenerateVoicemailFilename(aliasNumber);
		
		return WriteFile(fileName);
		
	}
	
	public String GetVoicemailPathWithDuration(String aliasNumber, int duration) {
		String fileName = GenerateVoicemailFilename(aliasNumber, duration);
		
		return WriteFile(fileName);	
	}
	
	/**
	 * Any conversion exception is logged and swallowed, so a bad payload yields 0,
	 * indistinguishable from a real zero.
	 */
	public int GetDuration() {
		int duration = 0;
		try {
			duration = Convert.ByteArrayToInt(data);
		} catch (Exception e) {
			Session.logMessage("DataMessageSegemnt", "Duration was not an integer!", e);
		}		
		return duration;
	}

	
	
	/**
	 * Reads the payload the same way as GetDuration, returning 0 after logging if conversion
	 * throws.
	 */
	public int GetCreditBalance() {
		int creditBalance = 0;
		try {
			creditBalance = Convert.ByteArrayToInt(data);
		} catch (Exception e) {
			Session.logMessage("DataMessageSegemnt", "Duration was not an integer!", e);
		}		
		return creditBalance;
	}

	private String GetText() {
		
		// Decodes with the platform default charset.
		return new String(data);
	}
	
	private static String GenerateVoicemailFilename(String aliasNumber) {
		Calendar c = Calendar.getInstance();
		String timeStamp = GetTimeStamp(c);
		
		//format is <timestamp>_<alias>_<userExt>.spx
		return timeStamp + "_" + aliasNumber + "_" + ServerHub.userInfo.GetUserExt() + ".spx";
	}
	
	private static String GenerateVoicemailFilename(String aliasNumber, int duration) {
		Calendar c = Calendar.getInstance();
		String timeStamp = GetTimeStamp(c);
			
		//format is <timestamp>_<alias>_<userExt>_<duration>.spx
		return timeStamp + "_" + aliasNumber + "_" + ServerHub.userInfo.GetUserExt()  + "_"+ duration + ".spx";
	}

	private static String GetTimeStamp(Calendar c) {

		// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat form = new SimpleDateFormat(timeStampFormat, Locale.getDefault());
		// Fixing UTC keeps names independent of the device's time zone.
		form.setTimeZone(TimeZone.getTimeZone("UTC"));		
		return form.format(c.getTime());
	}
	
	private String WriteFile(String fileName) {
		
		String diskPath = FileSystem.GetUserVoicemailInboxDir() + fileName;
		File voicemailFile = new File(diskPath);
		
		// Any existing file with the same name is removed before the new payload is written.
		if (voicemailFile.exists()) {
			voicemailFile.delete();
		}
		try {
			FileOutputStream outputStream = new FileOutputStream(voicemailFile.getPath());
		    try {
		        outputStream.write(data);
		        outputStream.flush();
		    } finally {
		        // Closing in finally releases the stream even when write throws, and the
		        // IOException still reaches the outer catch.
		        outputStream.close();
		    }
		    
		} catch (IOException ex) {
			Session.logMessage(LogTag, "Exception saving file", ex);
			// Null tells callers that nothing usable was saved.
			fileName = null;
		}
		
		return fileName;
	}

	public static String GenerateImageFilename(String extension) {
		Calendar c = Calendar.getInstance();
		String timeStamp = GetTimeStamp(c);
			
		// HOR-<timestamp><extension>
		return CAMERA_FILE_NAME + "-" + timeStamp + extension;

	}
	
	public static String GenerateVideoFilename() {
		Calendar c = Calendar.getInstance();
		String timeStamp = GetTimeStamp(c);
			
		// HOR-<timestamp>.mp4
		return CAMERA_FILE_NAME + "-" + timeStamp + EXTENSION_MP4;
		
	}
		
	private String GetImage(String extension) {
		
		// Unlike WriteFile, this returns the full path inside DCIM rather than just the name.
		File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				GenerateImageFilename(extension));
		
		if (imageFile.exists()) {
			imageFile.delete();
		}
		try {
			FileOutputStream outputStream = new FileOutputStream(imageFile.getPath());
		    try {
		        outputStream.write(data);
		        outputStream.flush();
		    } finally {
		        outputStream.close();
		    }
		    
		    return imageFile.getPath();
		    
		} catch (IOException ex) {
			Session.logMessage("DataMessageSegment","Exception in Saving JPEG", ex);
		}
		return null;
		
	}
	
	private String GetVideo() {
		
		File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
		GenerateVideoFilename());
		
		if (imageFile.exists()) {
			imageFile.delete();
		}
		try {
			FileOutputStream outputStream = new FileOutputStream(imageFile.getPath());
		    try {
		        outputStream.write(data);
		        outputStream.flush();
		    } finally {
		        outputStream.close();
		    }
		    
		    return imageFile.getPath();
		    
		} catch (IOException ex) {
			Session.logMessage("DataMessageSegment","Exception in Saving JPEG", ex);
		}
		return null;		
	}
	
	public byte GetType() {
		return type;	
	}

	public String GetTypeText() {
		return DataMessageSegmentType.valueOf(type).toString();	
	}

	public int GetLength() {
		// Adds the 5 header bytes to the payload, so a 10-byte payload gives 15.
		return this.data.length + typeSize + lengthSize;
	}
	
	public byte[] GetData() {
		return this.data;	 
	}
	
	
}

package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Handles retrieval of data for media type segments such as image and voicemail
 */
public abstract class DataMessageSegmentFile extends DataMessageSegment {

	protected static final String timeStampFormat = "yyyy-MM-dd HH-mm-ss-SSS";
	public static final String CAMERA_FILE_NAME = "HOR";
	private static final String LogTag = DataMessageSegmentFile.class.getName();

	protected byte[] fileData;
	protected String fileName;
	protected String fileDir;

	// Constructor
	protected DataMessageSegmentFile(byte Type, byte[] b, String mediaFileDir)
	{
		super(Type, b);
		fileDir = mediaFileDir;
	}

	@Override
	protected final void HandleBytes(byte[] b)
	{
		fileData = b.clone();
	}
	
	@Override
	public String toString()
	{
		return fileDir;
	}

	// Abstract Methods
	protected abstract String GenerateFileName(String destinationuserext);

	protected abstract String GetFileExtension();

	// Other Methods
	/** Image reader to store in memory
	 * @return byte[]
	 */
	public byte[] ReadFile(String destinationuserext)
	{

		FileInputStream fin = null;
		byte[] data = null;

		try
		{
			File imageFile = new File(fileDir + "/" + fileName);

			data = new byte[(int) imageFile.length()];

			fin = new FileInputStream(imageFile);
			fin.read(data);

		} catch (FileNotFoundException ex)
		{
			Session.logMessage(LogTag, "Voicemail File Not Found", ex);
			return null;
		} catch (IOException ex)
		{
			Session.logMessage(LogTag, "Voicemail Write Error", ex);
			data = null;
		}

		try
		{
			fin.close();
		} catch (IOException ex)
		{
			Session.logMessage(LogTag, "Voicemail Stream Closing Error", ex);
			data = null;
		}

		return data;
	}

	/** Writes the file data to disk under a generated file name
	 * @return the generated file name
	 */
	public String WriteFile(String destinationuserext) throws IOException
	{
		// Generate file name
		fileName = GenerateFileName(destinationuserext);

		FileSystem.WriteBytesToFile(fileDir + "/", fileName, fileData);

		return fileName;
	}

	/** Formats the given time as a UTC time stamp
	 * @return String time stamp
	 */
	protected String GetTimeStamp(Calendar currentTime)
	{

		SimpleDateFormat sdf = new SimpleDateFormat(timeStampFormat, Locale.getDefault());

		// Set time in GMT
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(currentTime.getTime());

	}
	
}

/*
 * JPEG picture segment that stores received images in the public DCIM directory as
 * "HOR-<timestamp>.jpg" and reports its type as "Picture".
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import android.os.Environment;

import java.util.Calendar;

public class DataMessageSegmentJPEG extends DataMessageSegmentFile
{
	public static final String FilePath = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
			.getAbsolutePath();

	public DataMessageSegmentJPEG( byte[] data )
	{
		super( DataMessageSegmentType.Jpeg.getProtocolValue() , data, FilePath );
	}

	@Override
	protected String GetFileExtension()
	{
		return ".jpg";
	}

	@Override
	protected String GenerateFileName( String dataMessageSource )
	{
		// The name depends only on the current time; dataMessageSource does not affect it.
		Calendar cal = Calendar.getInstance();
		String currentDate = GetTimeStamp( cal );

		String fileName = "HOR-" + currentDate
				+ GetFileExtension();
		return fileName;
	}
	
	@Override
	public String GetTypeString()
	{
		return "Picture";
	}
}

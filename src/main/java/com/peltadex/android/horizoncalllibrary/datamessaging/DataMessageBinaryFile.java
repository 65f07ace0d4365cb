/*
 * A received binary file message whose display text is a bracketed file label and whose path is
 * placed under the binary download folder.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.IOException;

public class DataMessageBinaryFile extends DataFileMessage {
	
	public DataMessageBinaryFile(String destinationExt, DataMessageSegmentFile fileSegment) throws IOException
	{
		super(destinationExt, fileSegment);
	}

	/**
	 * With no file segment, nothing is written and the stored name stays null.
	 */
	public DataMessageBinaryFile(String destinationExt) {
		super(destinationExt);
	}

	@Override
	public String toString() {
		return Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE);
	}

	@Override
	public String GetPath() {
		// Joins the download folder and the stored name; for example, folder "dl" and name "a.bin"
		// give "dl/a.bin".
		return DataMessageSegmentBinary.DownloadPath + "/" + super.GetPath();
	}

	@Override
	public byte GetType()
	{
		return DataMessageSegmentType.Binary.getProtocolValue();	
	}
	
}

/*
 * An image message that inherits its file handling from the media file parent and only overrides
 * the display text with a bracketed image label.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.IOException;

public class DataMessageJPEG extends DataMessageMediaFile {
	
	public DataMessageJPEG(String destinationExt, DataMessageSegmentFile fileSegment) throws IOException
	{
		super(destinationExt, fileSegment);
	}
	
	@Override
	public String toString() {
		return Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
	}
}

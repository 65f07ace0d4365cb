/*
 * Video file message whose state and path handling all come from the media-file base; only the
 * display text is its own.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.IOException;

public class DataMessageMP4 extends DataMessageMediaFile {

	public DataMessageMP4(String destinationUserExt,
			DataMessageSegmentFile Segment) throws IOException {

		super(destinationUserExt, Segment);

	}

	@Override
	public String toString() {

		// Every video message shows the same label built from AppStrings.TEXT_VIDEO, whatever the
		// file holds.
		return Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO);
		
	}
}

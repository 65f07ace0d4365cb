/*
 * Image file message that takes all its state and DCIM path handling from the media-file base and
 * differs only in its display text.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.IOException;

public class DataMessagePNG extends DataMessageMediaFile {

		public DataMessagePNG(String destinationUserExt,
				DataMessageSegmentFile Segment) throws IOException {
		
			super(destinationUserExt, Segment);

		}
		
		@Override
		public String toString() {

			// Every image message shows the same label built from AppStrings.TEXT_IMAGE.
			return Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		}
}

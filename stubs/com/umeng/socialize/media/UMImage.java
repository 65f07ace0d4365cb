// Stand-in of the Umeng share SDK's UMImage (not served here): an image to share, from a resource or a bitmap; nothing is sent here.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage implements ShareMedia {

	public UMImage(Context context, int resourceId) {
	}

	public UMImage(Context context, Bitmap bitmap) {
	}
}

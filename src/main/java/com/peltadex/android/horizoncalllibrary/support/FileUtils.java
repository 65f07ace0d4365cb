package com.peltadex.android.horizoncalllibrary.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a URI handed back by a picker or a share into a file path.
 */
public class FileUtils {

	/**
	 * Returns the path of a file: URI, or the DATA column of a content: URI (media store and the
	 * providers that offer it); null when the URI names no file that can be found.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { MediaStore.MediaColumns.DATA };
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (column >= 0) {
						return cursor.getString(column);
					}
				}
			}
			catch (Exception ex) {
				// The provider has no file path for this URI
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}
}

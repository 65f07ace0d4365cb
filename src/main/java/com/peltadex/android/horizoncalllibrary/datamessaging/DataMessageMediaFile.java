/*
 * Media-file messages that place their file under the shared DCIM directory and report the type
 * byte copied from their segment when constructed.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import android.os.Environment;

import java.io.IOException;

public abstract class DataMessageMediaFile extends DataFileMessage {

	//Vars
	private final byte type;
	private final String MediaFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	
	//Constructer
	public DataMessageMediaFile(String destinationUserExt,
			DataMessageSegmentFile Segment) throws IOException {
		super(destinationUserExt, Segment);
		type = Segment.GetType();
	}
	
	//Methods
	@Override
	public String GetPath() {
		// Joins the DCIM root and the inherited path with a slash, e.g. path "x.png" gives
		// "<DCIM>/x.png".
		return MediaFilePath + "/" + path;
	}
	
	@Override
	public byte GetType() {
		return type;
	}
}

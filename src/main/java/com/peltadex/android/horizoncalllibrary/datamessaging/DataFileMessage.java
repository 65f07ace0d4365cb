/*
 * Base for messages backed by a file: one constructor writes the segment's file using the
 * destination extension and keeps the returned path for GetPath.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.io.IOException;

public abstract class DataFileMessage extends DataMessage {
	/**
	 * Stays null when the constructor without a file segment is used.
	 */
	protected String path = null;

	protected DataFileMessage(String destinationExt, DataMessageSegmentFile file) throws IOException {		
		super(destinationExt);
		path = file.WriteFile(destinationExt);
	}
	
	protected DataFileMessage(String destinationExt) {
		super(destinationExt);
	}


	@Override
	public String GetPath() {
		return path;
	}
}

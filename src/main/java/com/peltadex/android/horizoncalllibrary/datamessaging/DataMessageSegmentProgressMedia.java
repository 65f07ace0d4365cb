/*
 * Decodes a segment that carries a progress-media file name by treating the whole payload as UTF-8
 * text. The result is logged through Session and exposed through the getter and toString.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentProgressMedia extends DataMessageSegment {
	private static final String logTag = DataMessageSegmentProgressMedia.class.getName();
	protected String progressMediaFileName;

	public DataMessageSegmentProgressMedia(byte[] bytes) {
		super(DataMessageSegmentType.ProgressMedia.getProtocolValue(), bytes);
	}

	@Override
	protected void HandleBytes(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		try {
			// buf.array() returns the array that was wrapped, so every byte of the payload is
			// decoded into the name.
			this.progressMediaFileName = new String(buf.array(), "UTF-8");
			Session.logMessage(logTag, "progress media file name decoded to a string: " + this.progressMediaFileName);
		} catch (Exception e) {
			Session.logMessage(logTag, "Could not decode the progress media file name to a string", e);
			this.progressMediaFileName = "";	
		}
		
	}

	@Override
	public String toString() {
		// String.valueOf gives "null" when the name has not been set.
		return String.valueOf(this.progressMediaFileName);
	}

	public String getProgressMediaFileName() { return this.progressMediaFileName; }

	@Override
	public String GetTypeString() {
		return "ProgressMedia";
	}
}

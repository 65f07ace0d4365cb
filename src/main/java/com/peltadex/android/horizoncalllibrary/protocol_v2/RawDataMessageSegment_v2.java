/*
 * Segment type for the v2 protocol whose reported length is only the byte count of its data, so a
 * 12-byte payload reports 12, with nothing added for the segment id.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.protocol.RawDataMessageSegment;

public class RawDataMessageSegment_v2 extends RawDataMessageSegment {

	public RawDataMessageSegment_v2(byte segmentId, byte[] data) {
		super(segmentId, data);
	}

	@Override
	public int GetLength() {
		return data.length;
	}

}

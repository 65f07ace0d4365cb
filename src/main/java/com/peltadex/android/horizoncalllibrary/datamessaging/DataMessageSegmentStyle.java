/*
 * Parses a style segment's payload into a little-endian int type code followed by UTF-8 text, and
 * shows the segment as that text.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class DataMessageSegmentStyle extends DataMessageSegment{
    protected int type;
    protected String value;
	public DataMessageSegmentStyle(byte[] bytes) {
        super(DataMessageSegmentType.Style.getProtocolValue(), bytes);
    }
	
	@Override
    protected void HandleBytes(byte[] bytes) {
		ByteBuffer buf=ByteBuffer.wrap(bytes); 
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // The text takes size minus the 4-byte type code; for example, a size of 10 leaves 6 bytes
        // to decode as UTF-8.
        byte [] utf8bytes = new byte[size - 4];
        this.type = buf.getInt();
        buf.get(utf8bytes);
        this.value = new String(utf8bytes, Charset.forName("UTF-8"));
    }

    @Override
    public String toString() {
        return this.value;
    }

    @Override
    public String GetTypeString() {
        return "Style";
    }
}

/*
 * Decodes a segment that announces a user who has joined. The first 8 bytes, read little-endian,
 * give that user's extension, which is logged through Session and exposed by the getter and by
 * toString.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentNewJoiner  extends DataMessageSegment{
    private static final String logTag = DataMessageSegmentNewJoiner.class.getName();
    protected long newJoinerUserExt;

    public DataMessageSegmentNewJoiner(byte[] bytes) {
        super(DataMessageSegmentType.NewJoiner.getProtocolValue(), bytes);
    }

    @Override
    protected void HandleBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Only the first 8 bytes are read, and any extra bytes are ignored. Fewer than 8 throw
        // BufferUnderflowException; bytes 01 00 00 00 00 00 00 00 give 1.
        this.newJoinerUserExt = buf.getLong();
        Session.logMessage(logTag, "newJoinerUserExt: " + this.newJoinerUserExt);

    }

    @Override
    public String toString() {
        return String.valueOf(this.newJoinerUserExt);
    }

    public long getNewJoinerUserExt() { return this.newJoinerUserExt; }

    @Override
    public String GetTypeString() {
        return "NewJoiner";
    }

}

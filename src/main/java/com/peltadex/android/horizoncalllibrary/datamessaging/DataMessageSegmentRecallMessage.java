/*
 * Decodes a recall request whose payload starts with the 8-byte little-endian id of the message to
 * recall. The id is exposed by the getter and shown by toString as recallMessageId==<id>.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentRecallMessage extends DataMessageSegment{
    protected long recallMessageId;

    public DataMessageSegmentRecallMessage(byte[] bytes) {
        super(DataMessageSegmentType.RecallMessage.getProtocolValue(), bytes);
    }

    @Override
    protected void HandleBytes(byte[] bytes) {
        ByteBuffer buf=ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Bytes after the first 8 are ignored; fewer than 8 throw BufferUnderflowException.
        recallMessageId = buf.getLong();
    }

    @Override
    public String toString() {
        return "recallMessageId==" + this.recallMessageId;
    }
    
    public long getRecallMessageId() { return this.recallMessageId; }


    @Override
    public String GetTypeString() {
        return "RecallMessage";
    }
}

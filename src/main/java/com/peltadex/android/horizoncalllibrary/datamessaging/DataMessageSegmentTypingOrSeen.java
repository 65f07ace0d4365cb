/*
 * Decodes a one-flag segment: a first payload byte of 1 makes typingAndSeen true, and any other
 * value makes it false.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentTypingOrSeen extends DataMessageSegment{
    protected boolean typingAndSeen;

    public DataMessageSegmentTypingOrSeen(byte[] bytes) {
        super(DataMessageSegmentType.TypingOrSeen.getProtocolValue(), bytes);
    }

    @Override
    protected void HandleBytes(byte[] bytes) {
        ByteBuffer buf=ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // An empty payload throws ArrayIndexOutOfBoundsException. For example, 0x01 gives true,
        // while 0x00 or 0x02 give false.
        this.typingAndSeen = (bytes[0] == 1) ? true : false;
    }

    @Override
    public String toString() {
        return "typingAndSeen==" + this.typingAndSeen;
    }

    public boolean getTypingAndSeen() { return this.typingAndSeen; }

    @Override
    public String GetTypeString() {
        return "TypingOrSeen";
    }
}

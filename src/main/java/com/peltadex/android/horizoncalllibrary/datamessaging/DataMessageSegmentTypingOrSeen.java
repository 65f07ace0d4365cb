/*
 * Reads a one-byte flag from a segment's payload and exposes it as a boolean through a getter and
 * toString.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageSegmentTypingOrSeen extends DataMessageSegment{
    protected boolean typingAndSeen;

    public DataMessageSegmentTypingOrSeen(byte[] bytes) {
        super(DataMessageSegmentType.TypingOrSeen.getProtocolValue(), bytes);
    }

    @Override
    protected void HandleBytes(byte[] bytes) {
        // Only a first byte of exactly 1 gives true, any other value gives false, and later bytes
        // are ignored.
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

/*
 * Wraps a typing/seen segment as a message for a recipient. It exposes the segment through its
 * getter and reports the TypingOrSeen type byte.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageTypingOrSeen extends DataMessage {
    protected DataMessageSegmentTypingOrSeen typingOrSeenSegment;

    public DataMessageSegmentTypingOrSeen getTypingOrSeenSegment() { return this.typingOrSeenSegment; }

    public DataMessageTypingOrSeen(String to, DataMessageSegmentTypingOrSeen typingOrSeenSegment) {
        super(to);
        this.typingOrSeenSegment = typingOrSeenSegment;
    }

    public String toString() {
        // Concatenation turns a null segment into "null"; otherwise the result is
        // typingAndSeen==true or typingAndSeen==false.
        return "" + this.typingOrSeenSegment;
    }

    @Override
    public byte GetType() { return DataMessageSegmentType.TypingOrSeen.getProtocolValue(); }

    @Override
    public String GetPath() {
        // The path is the segment's text form, the same string that toString returns.
        return  "" +this.typingOrSeenSegment;
    }
}

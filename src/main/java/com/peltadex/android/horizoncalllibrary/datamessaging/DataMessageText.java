/*
 * Carries a text message: the recipient, the text and, optionally, a sender. It reports the Text
 * type byte and has no file path.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageText extends DataMessage {
    protected String messageText;
    public DataMessageText(String to, String messageText) {
        super(to);
        this.messageText = messageText;
    }

    public DataMessageText(String to, String messageText, String from) {
        super(to);
        this.messageText = messageText;
        // from is inherited from DataMessage; the two-argument constructor leaves it as the
        // superclass set it.
        this.from = from;

    }

    public String toString() {
        return messageText;
    }

    @Override
    public byte GetType() {
        return DataMessageSegmentType.Text.getProtocolValue();
    }


    @Override
    public String GetPath() {
        // A text message has no file behind it, so this returns null.
        return null;
    }

}

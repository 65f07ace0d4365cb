/*
 * Holds a plain text segment: the whole payload becomes the string that toString returns.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageSegmentText extends DataMessageSegment{
    protected String value;
	public DataMessageSegmentText(byte[] bytes) {
        super(DataMessageSegmentType.Text.getProtocolValue(), bytes);
    }
	
	@Override
    protected void HandleBytes(byte[] bytes) {
        // No charset is given, so the bytes are decoded with the platform default charset.
        this.value = new String(bytes);
    }

    @Override
    public String toString() {
        return this.value;
    }

    @Override
    public String GetTypeString() {
        return "Text";
    }
}

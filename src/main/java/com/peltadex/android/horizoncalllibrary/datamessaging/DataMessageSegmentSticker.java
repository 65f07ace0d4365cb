/*
 * Holds a sticker segment whose payload is text. The lowercased ID is kept, and GetStickerID
 * returns a three-character slice of it.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageSegmentSticker extends DataMessageSegment{
    protected String stickerID;

	public DataMessageSegmentSticker(byte[] bytes) {
        super(DataMessageSegmentType.Sticker.getProtocolValue(), bytes);
    }

	@Override
    protected void HandleBytes(byte[] bytes) {
        // Decodes with the platform default charset and then lowercases, so GetID and toString
        // return the same lowercase text.
        this.stickerID = new String(bytes).toLowerCase();
    }

    @Override
    public String GetTypeString() {
        return "Sticker";
    }

    public String GetID(){
		return stickerID;
	}

	public String GetStickerID() {
		// Returns the characters at indexes 6, 7 and 8; an ID shorter than 9 characters throws
		// StringIndexOutOfBoundsException.
		return stickerID.substring(6,9);
	}

	@Override
	public String toString() {
		return  this.stickerID;
	}
}

/*
 * Builds a sticker message for a recipient from a sticker segment and optional text. The
 * constructor derives the sticker set ID from the sticker's ID. GetPath passes that set ID, with
 * the sticker's three-character slice, to FileSystem.GetStickerDir.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.IOException;

public class DataMessageSticker extends DataMessage {
    protected DataMessageSegmentSticker sticker;
    protected String defaultText;
    protected String stickerSetID;


    public DataMessageSticker(DataMessageSegmentSticker sticker,String to, DataMessageSegmentText defaultText)
            throws IOException {
        super(to);
        this.sticker = sticker;
        // Computed once here, so GetPath uses the set ID derived at construction.
        this.stickerSetID = Sticker.GetStickerSetID(sticker.GetID());
        // When the text segment is missing, the default text is an empty string.
        this.defaultText = (defaultText == null) ? "" : defaultText.toString();

    }

    public String toString() {
        return this.defaultText;
    }

    @Override
    public byte GetType() {
        return DataMessageSegmentType.Sticker.getProtocolValue();
    }

    @Override
    public String GetPath() {
        // Calls GetStickerID, which needs an ID of at least 9 characters.
        return  FileSystem.GetStickerDir(this.stickerSetID,this.sticker.GetStickerID());
    }
}

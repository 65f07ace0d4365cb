/*
 * Wraps an incoming PNG picture segment as a file payload. The file goes under the public DCIM
 * directory, and its name is built from the current time instead of from the destination
 * extension.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import android.os.Environment;

import java.util.Calendar;

public class DataMessageSegmentPNG extends DataMessageSegmentFile {

    /**
     * Resolved once, when the class loads, and passed to the superclass constructor together with
     * the payload bytes.
     */
    public static final String FilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

    public DataMessageSegmentPNG(byte[] bytes) {
        super(DataMessageSegmentType.Png.getProtocolValue(), bytes, FilePath);
    }

    @Override
    protected String GetFileExtension() {
        return ".png";
    }

    @Override
    protected String GenerateFileName(String destinationUserExt) {
        Calendar calender = Calendar.getInstance();
        String timeStamp = GetTimeStamp(calender);
        // destinationUserExt is not used here; the name is always HOR- plus the timestamp plus
        // .png.
        return "HOR-" + timeStamp+ GetFileExtension();
    }

    @Override
    public String GetTypeString() {
        return "Picture";
    }

}

/*
 * Holds a voicemail payload and saves it as a .spx file in the directory given at construction.
 * The name is built from the current time, the destination extension, the local user's extension
 * from ServerHub.userInfo and, in the two-argument WriteFile, the duration. FileSystem then writes
 * fileData under that name.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.IOException;
import java.util.Calendar;

public class DataMessageSegmentVoicemail extends DataMessageSegmentFile {
    protected final static String FileExtension = ".spx";

	public DataMessageSegmentVoicemail(byte[] bytes, String filedir) {
        super(DataMessageSegmentType.VoiceMail.getProtocolValue(), bytes,filedir);
    }

	/**
	 * Returns only the file name, not a full path; write failures propagate as IOException.
	 */
	public String WriteFile(String destinationUserExt, int duration) throws IOException {
		String filename = GenerateFileName(destinationUserExt, duration);
		FileSystem.WriteBytesToFile(this.fileDir, filename, this.fileData);
		return filename;
	}

    @Override
    protected String GenerateFileName(String destinationUserExt) {
    	Calendar calender = Calendar.getInstance();
        String timeStamp = GetTimeStamp(calender);
        // The format is <timestamp>_<destination>_<own extension>.spx; for example, destination
        // 200 sent by user 100 gives <timestamp>_200_100.spx.
        return timeStamp+"_"+destinationUserExt+"_"+ServerHub.userInfo.GetUserExt()+GetFileExtension();
    }
    
    public String GenerateFileName(String destinationUserExt, int duration ) {
    	Calendar calender = Calendar.getInstance();
        String timeStamp = GetTimeStamp(calender);
        // Adds the duration before the extension; for example, a duration of 15 gives
        // <timestamp>_200_100_15.spx.
        return timeStamp+"_"+destinationUserExt+"_"+ServerHub.userInfo.GetUserExt()+"_"+duration+GetFileExtension();
    }

	@Override
	public String GetFileExtension() {
		return FileExtension;
	}

	@Override
    public String GetTypeString() {
        return "Voice";
    }
	
}

/*
 * Parses a voicemail file name, once in the constructor, into date, sender, recipient and
 * duration, and keeps them with the given type for the getters. IsAnonymousVoicemail checks the
 * full name for the _00_ marker.
 */
package com.peltadex.android.horizoncalllibrary.voicemail;

import com.peltadex.android.horizoncalllibrary.Session;

public class VoicemailEntry {
    protected static final String Prefix_Unplayed = "unpl";

    public static final String Anonymous_File_Entry = "_00_";

    protected static final byte FILE_NAME_PART_DATE = 0;
    protected static final byte FILE_NAME_PART_FROM = 1;
    protected static final byte FILE_NAME_PART_TO = 2;
    protected static final byte FILE_NAME_PART_DURATION = 3;

    private VoicemailType type;
    private String filename;
    private String date;
    private String from;
    private String to;
    private int duration;

    public VoicemailEntry(String filename, VoicemailType type) {
        if (filename == null) {
            throw new IllegalArgumentException("File name cannot be null");
        }
        
        this.filename = filename;

        // Every .spx occurrence is removed, not just the ending. For example, unplD_F_T_12.spx
        // becomes the parts unplD, F, T and 12, giving date D, from F, to T and duration 12.
        String fileParts = filename.replace(".spx", "");
        String[] data = fileParts.split("_");

        this.type = type;

        // With fewer than three parts, date, from and to stay null. With fewer than four parts, or
        // a non-integer fourth part, duration stays 0.
        if (data.length > 2) {
            this.date = data[FILE_NAME_PART_DATE].replace(Prefix_Unplayed, "");
            this.from = data[FILE_NAME_PART_FROM];
            this.to = data[FILE_NAME_PART_TO];
        }

        if (data.length > 3) {
            String durationString = data[FILE_NAME_PART_DURATION];
            
            try {
                this.duration = Integer.parseInt(durationString);
            } catch (Exception ex) {
                Session.logMessage("VoicemaliEntry", "Voicemail duration in filename was not an integer", ex);
            }
        }
    }
    
    public boolean IsAnonymousVoicemail() {
        // The whole name is searched, so D_00_T_5.spx counts as anonymous, and its from part is
        // 00.
        if (filename.contains(Anonymous_File_Entry)) {
            return true;
        } else {
            return false;
        }
    }

    public final VoicemailType getType() {
        return type;
    }

    public final String getFilename() {
        return filename;
    }

    public final String getDate() {
        return date;
    }

    public final String getFrom() {
        return from;
    }

    public final String getTo() {
        return to;
    }
    
    public final int getDuration() {
        return duration;
    }
}

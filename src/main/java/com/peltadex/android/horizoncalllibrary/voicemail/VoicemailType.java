package com.peltadex.android.horizoncalllibrary.voicemail;

/**
 * Direction of a voicemail: received or sent.
 */
public enum VoicemailType {
    INBOUND,
    OUTBOUND
}

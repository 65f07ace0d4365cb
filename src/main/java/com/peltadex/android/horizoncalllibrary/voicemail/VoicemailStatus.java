package com.peltadex.android.horizoncalllibrary.voicemail;

/**
 * The parameter type of VoicemailPlayer; the player is started with no parameters.
 */
public enum VoicemailStatus {
}

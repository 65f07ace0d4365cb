/*
 * Creates a voicemail message for a recipient by writing the segment's audio to a file during
 * construction and keeping the returned name as path. A duration can also be taken from a duration
 * segment. toString shows the voicemail label in square brackets.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.IOException;

public class DataMessageVoicemail extends DataFileMessage {
	/**
	 * Stays 0 when the constructor without a duration segment is used.
	 */
	private int duration = 0;
	public DataMessageVoicemail(String to, DataMessageSegmentVoicemail voicemailSegment) throws IOException {
		super(to);
		if (voicemailSegment != null) {
			// A null segment skips the write and leaves path as the superclass set it.
			this.path = voicemailSegment.WriteFile(to);
		}
	}
	public DataMessageVoicemail(String to, DataMessageSegmentVoicemail voicemailSegment, DataMessageSegmentDuration durationSegment) throws IOException {
		super(to);
		// durationSegment is read before voicemailSegment is checked, so it must not be null. The
		// duration is then added to the saved file name.
		this.duration = durationSegment.GetDuration();
		if (voicemailSegment != null) {
			this.path = voicemailSegment.WriteFile(to, this.duration);
		}
	}
	public String toString() {
		return Convert.EncloseInSquareBrackets(AppStrings.Text_Voicemail);
	}
	@Override
	public byte GetType() {
		return DataMessageSegmentType.VoiceMail.getProtocolValue();
	}
	public int GetDuration(){
		return this.duration;
	}
}

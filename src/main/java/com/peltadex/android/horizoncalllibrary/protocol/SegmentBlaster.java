/*
 * Declares five methods with no implementation shown here: two int getters, two voicemail-path
 * lookups by extension (one also taking a duration), and RealiseSegment, which returns Object.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public interface SegmentBlaster
{
    int GetCreditBalance(); 
    
    int GetDuration();
    
	String GetVoicemailPath(String extension);
	
	String GetVoicemailPathWithDuration(String extension, int duration);
	
	Object RealiseSegment();
}

/*
 * File-server instruction ids 0 to 5; MAX equals the last id, GetDataMessage, rather than a count.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public class InstructionsFileServer {
	public final static int PutCdr = 0;
	public final static int GetVoiceMail = 1;
	public final static int PutVoiceMail = 2;
	public final static int GetSoftware = 3;
	public final static int GetTextMessage = 4;
	public final static int GetDataMessage = 5;
	public final static int MAX = 5;
}

/*
 * Voice-server instruction ids 0 to 13, with Security as a flag added on top for secured requests.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public class InstructionsVoiceServer {
	public final static int GetUserInfo = 0;
	public final static int GetUserInfoHorizon = 1;
	public final static int GetUserInfoAnonymous = 2;
	public final static int GetUserInfoPBX = 3;
	public final static int GetUserNews = 4;
	/**
	 * With Security added this is 5 + 64 = 69, the instruction CreditTopUp sends.
	 */
	public final static int CreditTopUp = 5;
	public final static int CheckUserExt = 6;
	public final static int ResolveAlias = 7;
	public final static int GetSurfConfig = 8;
	public final static int PutUserRequest = 9;
	public final static int GetUserInfoMobile = 10;
	public final static int GetUserNewsMobile = 11;
	public final static int GetUserInfoMobileGeneric = 12;
	public final static int GetUserNewsMobileGeneric = 13;
	
	/**
	 * 0x40 is 64, the same flag value InstructionsRouter and InstructionsTerminal use and
	 * HeaderSec adds.
	 */
	public final static int Security = 0x40;
}

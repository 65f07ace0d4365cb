/*
 * Router instruction ids 0 to 21 for phone and line registration, routing and message delivery,
 * plus a Security flag.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public class InstructionsRouter {
	public final static int RegisterPhoneClient = 0;
	public final static int RegisterPhoneServer = 1;
	public final static int UnregisterPhoneTerminal = 2;
	public final static int ReRegisterPhones = 3;
	public final static int RegisterPhone = 4;
	public final static int UnregisterPhone = 5;
	public final static int RegisterPhones = 6;
	public final static int UnregisterPhones = 7;

	public final static int RegisterLineClient = 8;
	public final static int RegisterLineServer = 9;
	public final static int UnregisterLineTerminal = 10;
	public final static int ClientRoutingPhone = 11;
	public final static int ClientRoutingLine = 12;
	public final static int PhoneServerRoutingPhone = 13;
	public final static int PhoneServerRoutingLine = 14;
	public final static int LineServerRoutingPhone = 15;
	public final static int LineServerRoutingLine = 16;
	public final static int RealTimeVoicemail = 17;
	public final static int PutTextMessage = 18;
	public final static int CheckIfRegistered = 19;
	public final static int PutSMSMessage = 20;
	public final static int PutDataMessage = 21;
	
	/**
	 * 64 exceeds every id here, the largest being 21, so adding it sets a bit no plain id uses;
	 * PutTextMessage + Security is 82.
	 */
	public final static int Security = 64;
}

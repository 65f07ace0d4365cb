/*
 * Plain int status codes for messages, with NONE at 255 set apart from the small sequential
 * values.
 */
package com.peltadex.android.horizoncalllibrary.messaging;

public class MessageStatus
{
	public static final int PLAY = 0;
	public static final int PAUSED = 1;
	public static final int RECORD = 2;
	public static final int RECORDING = 3;
	public static final int SEND = 4;
	public static final int SENDING = 5;
	public static final int PENDING = 6;
	public static final int SENT = 7;
	public static final int READ = 7;
	public static final int DELIVERED = 8;
	public static final int UNDELIVERED = 9;

	/**
	 * Sits far above the other codes, so it cannot collide with them.
	 */
	public static final int NONE = 255;
	
}

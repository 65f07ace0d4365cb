/*
 * Decodes a little-endian binary reply into a fixed set of user account values and formats them as
 * text. The constructor does all parsing in one sequential pass over the array. The getters return
 * the stored results, and Display and toString build readable text from them.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

public class UserInfoHorizon 
{
	private byte USER_STATUS;
	private long USER_EXT;
	private double CREDIT_BALANCE;
	private int ORIGIN;
	private float DATA_COEF;
	private float TCP_MIN_UNITS;
	private float UDP_MIN_UNITS;
	private float EMAIL_MIN_UNITS;
	private float SURF_MIN_UNITS;
	private float TEXT_MIN_UNITS;
	private float VMAIL_MIN_UNITS;	
	private byte MESSAGE_COUNT;
	private byte NEW_EMAIL_COUNT;
	private long longDate;
	private Date DATE_TIME;
	/**
	 * Preallocated so the constructor can fill exactly eight bytes in place with
	 * buffer.get(array).
	 */
	private byte[] SESSION_ID = new byte[8];
	private int USER_OPTIONS_SIZE;
	/**
	 * Stays null when the reply declares an options size of zero.
	 */
	private byte[] USER_OPTIONS;
		
	/**
	 * Fields are read strictly in stream order with no length check: the fixed part is 69 bytes
	 * (options size at 59–60, session ID at 61–68), and options start at offset 69. A shorter
	 * array makes ByteBuffer throw BufferUnderflowException.
	 */
	public UserInfoHorizon(byte[] infoReply)
	{
		ByteBuffer buffer = ByteBuffer.wrap(infoReply);
		// Without this, each multi-byte field would be read big-endian, the ByteBuffer default,
		// and come out byte-swapped.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.USER_STATUS = buffer.get();
		this.USER_EXT = buffer.getLong();
		this.CREDIT_BALANCE = buffer.getDouble();
		this.ORIGIN = buffer.getInt();
		this.DATA_COEF = buffer.getInt();
		this.TCP_MIN_UNITS = buffer.getFloat();
		this.UDP_MIN_UNITS = buffer.getFloat();
		this.EMAIL_MIN_UNITS = buffer.getFloat();
		this.SURF_MIN_UNITS = buffer.getFloat();
		this.TEXT_MIN_UNITS = buffer.getFloat();
		this.VMAIL_MIN_UNITS = buffer.getFloat();
		this.MESSAGE_COUNT = buffer.get();
		this.NEW_EMAIL_COUNT = buffer.get();
		this.longDate = buffer.getLong();
		// getChar reads the 16-bit size as unsigned, so it ranges from 0 to 65535; bytes 0x01 0x02
		// give 513. The size precedes the session ID in the stream.
		this.USER_OPTIONS_SIZE = buffer.getChar();
		buffer.get(this.SESSION_ID);
		
		// The stored long is taken as milliseconds since the Unix epoch.
		DATE_TIME = new Date(longDate);
		if(USER_OPTIONS_SIZE>0)
		{
			this.USER_OPTIONS = new byte[this.USER_OPTIONS_SIZE];
			// Any bytes after the declared options size are ignored.
			buffer.get(this.USER_OPTIONS, 0, this.USER_OPTIONS_SIZE);
		}
	}
	public byte getUSER_STATUS() {
		return USER_STATUS;
	}
	public long getUSER_EXT() {
		return USER_EXT;
	}
	public double getCREDIT_BALANCE() {
		return CREDIT_BALANCE;
	}
	public int getORIGIN() {
		return ORIGIN;
	}
	public float getDATA_COEF() {
		return DATA_COEF;
	}
	public float getTCP_MIN_UNITS() {
		return TCP_MIN_UNITS;
	}
	public float getUDP_MIN_UNITS() {
		return UDP_MIN_UNITS;
	}
	public float getEMAIL_MIN_UNITS() {
		return EMAIL_MIN_UNITS;
	}
	public float getSURF_MIN_UNITS() {
		return SURF_MIN_UNITS;
	}
	public float getTEXT_MIN_UNITS() {
		return TEXT_MIN_UNITS;
	}
	public float getVMAIL_MIN_UNITS() {
		return VMAIL_MIN_UNITS;
	}
	public byte getMESSAGE_COUNT() {
		return MESSAGE_COUNT;
	}
	public byte getNEW_EMAIL_COUNT() {
		return NEW_EMAIL_COUNT;
	}
	public Date getDATE_TIME() {
		return DATE_TIME;
	}
	/**
	 * Returns the internal array itself, so a caller's changes alter this object's session ID.
	 */
	public byte[] getSESSION_ID() {
		return SESSION_ID;
	}
	public int getUSER_OPTIONS_SIZE() {
		return USER_OPTIONS_SIZE;
	}
	public byte[] getUSER_OPTIONS() {
		return USER_OPTIONS;
	}
	/**
	 * A short CRLF-separated summary that leaves out origin, the coefficient and the per-service
	 * unit values.
	 */
	public String Display()
	{
		return "Status: "+USER_STATUS+"\r\n"+
			   "User Ext: "+ USER_EXT+"\r\n"+
			   "Balance: "+this.CREDIT_BALANCE+"\r\n"+
			   "Messages :"+MESSAGE_COUNT+"\r\n"+
			   "Unread: "+NEW_EMAIL_COUNT+"\r\n"+
			   "Date: "+DATE_TIME+"\r\n"+
			   "Session ID: "+Arrays.toString(SESSION_ID)+"\r\n"+
			   "Options Size: "+USER_OPTIONS_SIZE;
	}
	
	/**
	 * Lists each decoded field except the raw option bytes, with names padded so the values line
	 * up.
	 */
	public String toString()
	{
		return "USER_STATUS       = "+USER_STATUS+"\r\n"+
			   "USER_EXT          = "+USER_EXT+"\r\n"+
			   "CREDIT_BALANCE    = "+CREDIT_BALANCE+"\r\n"+
			   "ORIGIN            = "+ORIGIN+"\r\n"+
			   "DATA_COEF         = "+DATA_COEF+"\r\n"+
			   "TCP_MIN_UNITS     = "+TCP_MIN_UNITS+"\r\n"+
			   "UDP_MIN_UNITS     = "+UDP_MIN_UNITS+"\r\n"+
			   "EMAIL_MIN_UNITS   = "+EMAIL_MIN_UNITS+"\r\n"+
			   "SURF_MIN_UNITS    = "+SURF_MIN_UNITS+"\r\n"+
			   "TEXT_MIN_UNITS    = "+TEXT_MIN_UNITS+"\r\n"+
			   "VMAIL_MIN_UNITS   = "+VMAIL_MIN_UNITS+"\r\n"+
			   "MESSAGE_COUNT     = "+MESSAGE_COUNT+"\r\n"+
			   "NEW_EMAIL_COUNT   = "+NEW_EMAIL_COUNT+"\r\n"+
			   "DATE_TIME         = "+DATE_TIME+"\r\n"+
			   "SESSION_ID        = "+Arrays.toString(SESSION_ID)+"\r\n"+
			   "USER_OPTIONS_SIZE = "+USER_OPTIONS_SIZE;
					
	}
}

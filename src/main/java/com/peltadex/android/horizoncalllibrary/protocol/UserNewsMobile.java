/*
 * Decodes a user-news reply, skipping its first byte, into a credit balance, message counts and a
 * formatted timestamp. As a side effect of construction it pushes the balance and counts into the
 * shared ServerHub.userInfo object.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UserNewsMobile
{
	private int creditBalanceInt;
	private long dateTimeLong;
	private String dateTime;
	private byte replyCode;
	private byte voicemailCount;
	private byte emailCount;
	private byte textMessageCount;
	private byte dataMessageCount;
	
	

	public UserNewsMobile(byte[] userNews)
	{
		// Starting at offset 1 skips the leading byte; the rest needs 4+1+1+8+1+1 = 16 bytes, so
		// the array must be at least 17, and an empty one makes wrap throw.
		ByteBuffer buffer = ByteBuffer.wrap(userNews, 1, userNews.length-1);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.creditBalanceInt = buffer.getInt();
		this.voicemailCount = buffer.get();
		this.emailCount = buffer.get();
		this.dateTimeLong = buffer.getLong();
		this.textMessageCount = buffer.get();
		this.dataMessageCount = buffer.get();
		// The formatter uses the device default locale and time zone.
		Calendar cal =  ServerHub.ConvertDotNetToJavaDate(dateTimeLong);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		this.dateTime = format.format(cal.getTime());
		this.UpdateUserInfo();
		
	}
   public byte GetReplyCode()
   {
	   return this.replyCode;
   }
   
   /**
    * Called unconditionally, so ServerHub.userInfo must be set before construction; the email
    * count is decoded but not copied into it.
    */
   private void UpdateUserInfo()
   {
	   ServerHub.userInfo.SetCreditBalance(this.creditBalanceInt);
	   ServerHub.userInfo.SetVoiceMessageCount(this.voicemailCount);
	   ServerHub.userInfo.SetTextMessageCount(this.textMessageCount);
	   ServerHub.userInfo.SetDataMessageCount(this.dataMessageCount);
   }

   public byte GetDataMessageCount()
   {
   	return this.dataMessageCount;
   }

   public byte GetTextMessageCount()
   {
   	return this.textMessageCount;
   }   
   
   public byte GetEmailCount()
   {
   	return this.emailCount;
   }

   public String GetDateTime()
   {
   	return dateTime;
   }
}

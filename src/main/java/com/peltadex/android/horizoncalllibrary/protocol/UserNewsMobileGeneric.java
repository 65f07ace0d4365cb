/*
 * Decodes the same leading fields as UserNewsMobile, plus a trailing two-byte generic data size.
 * It logs the new balance and formats the timestamp. It updates ServerHub.userInfo only when that
 * shared object exists. Fields are protected so subclasses can read them.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UserNewsMobileGeneric
{
	protected int creditBalanceInt;
	protected long dateTimeLong;
	protected String dateTime;
	protected byte replyCode;
	protected byte voicemailCount;
	protected byte emailCount;
	protected byte textMessageCount;
	protected byte dataMessageCount;
	protected short genericDataSize;

public UserNewsMobileGeneric(byte[] userNews) 
{
	// After the skipped first byte the fixed part is 4+1+1+8+1+1+2 = 18 bytes, so the array needs
	// at least 19; no bytes beyond those are read.
	ByteBuffer buffer = ByteBuffer.wrap(userNews, 1, userNews.length-1);
	buffer.order(ByteOrder.LITTLE_ENDIAN);
	creditBalanceInt = buffer.getInt();
	voicemailCount = buffer.get();
	emailCount = buffer.get();
	dateTimeLong = buffer.getLong();
	textMessageCount = buffer.get();
	dataMessageCount = buffer.get();	
	// getShort is signed, so a stored size above 32767 comes out negative.
	genericDataSize = buffer.getShort();
	Session.logMessage("UserNews","New Balance "+creditBalanceInt);
	
	Calendar cal =  ServerHub.ConvertDotNetToJavaDate(dateTimeLong);
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
	dateTime = format.format(cal.getTime());
	
	// The null check lets a reply be decoded before ServerHub.userInfo exists, leaving the shared
	// counters untouched in that case.
	if(ServerHub.userInfo!=null) this.UpdateUserInfo();
}

   public byte GetReplyCode()
   {
	   return this.replyCode;
   }

   private void UpdateUserInfo()
   {
	   ServerHub.userInfo.SetCreditBalance(creditBalanceInt);
	   ServerHub.userInfo.SetVoiceMessageCount(voicemailCount);
	   ServerHub.userInfo.SetTextMessageCount(textMessageCount);
	   ServerHub.userInfo.SetDataMessageCount(dataMessageCount);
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

/*
 * Handles incoming SMS broadcasts. The PDUs of one broadcast are joined into a single text, and
 * the last PDU's originating address becomes the sender. Building an SMS object normalizes that
 * sender and, on a device not yet configured, looks for a provisioning link and passes its digit
 * code to MainActivity. When the user has SMS data-segment permission and CaptureSMS is on, the
 * message is stored, its conversation's latest date is updated and both message screens refresh.
 * Any failure is logged and the broadcast is dropped.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessageConversationsFragment;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver
{
	protected static final String numberRegex = "[0-9]+[0-9]+";
	protected static final String logTag = SMSReceiver.class.getName();
	protected static final String HorizonSender = "HORIZON";
	protected static final String FromString = "From ";
    protected static final String removeString = AppStrings.AppProtocolLink + "provision?webtoken=";
    /**
     * Matches the app link, the literal provision?webtoken= with its question mark escaped, then 6
     * to 16 digits; removeString is the same text unescaped, so removing it leaves only the
     * digits.
     */
    protected static final String protocolRegex = AppStrings.AppProtocolLink + "provision\\?webtoken=" + "\\d{6,16}";
	
	protected class SMS
	{
		protected String sender;
		protected String text;
		
		public SMS(String fromNumber, String text)
		{
			// The sender goes through ReplaceInvalidDigits and then CompleteInboundPhoneNumber, so
			// the stored sender can differ from the raw address.
			fromNumber = Session.ReplaceInvalidDigits(fromNumber);
			sender = ServerHub.callDetails.CompleteInboundPhoneNumber(fromNumber);
			// text must be set before HandleActivationSMS, which reads it; the check therefore
			// runs for every message, whether or not it is captured.
			this.text = text;
			HandleActivationSMS();
		}
		protected void HandleActivationSMS()
		{

			boolean alreadyActivated = Preferences.getBoolean(Preference.AlreadyConfigured);
			
			if (!alreadyActivated)
			{
		        Pattern pattern = Pattern.compile(protocolRegex);
		        Matcher matcher = pattern.matcher(text);
		        // find() takes the first match; a match ending in provision?webtoken=123456 yields
		        // the code 123456.
		        if (matcher.find())
		        {
		        	String match = matcher.group(0);
		        	String code = match.replace(removeString, "");
		            MainActivity.ShowProvisioningIntent(code);
		        }
			}	        
		}
		public String GetSender()
		{
			return sender;
		}
		public String GetText()
		{
			return text;
		}
	}
	
	/**
	 * Numbers of ten or fewer characters get a leading 1: 5551234567 becomes 15551234567, while
	 * 15551234567 stays as it is.
	 */
	protected String HandleLocalUSNumber(String number)
	{
		if (number.length() <= 10)
		{
			number = "1" + number;
		}
		return number;
	}
	




	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Bundle bundle = intent.getExtras();
			
			if (bundle != null)
			{
				Object[] pdus = (Object[])bundle.get("pdus");
				String text = "";
				
				// A multi-part message arrives as several PDUs in one bundle; their bodies are
				// appended in order, and an empty array does nothing.
				for (int i = 0; i < pdus.length; i++)
				{
					SmsMessage sms = SmsMessage.createFromPdu((byte[])pdus[i]);
					text = text + sms.getMessageBody();						
						
					// The text is only complete at the last PDU, so sender handling and storage
					// happen once per broadcast.
					if (i == pdus.length-1)
					{
						String sender = sms.getOriginatingAddress();
						
						int countryCode = Preferences.getInt(Preference.CountryCode);

						// Only the country code 1 setting changes the sender here; other codes
						// keep it as received.
						if (countryCode == 1)
						{
							//If a US number, make sure we add a 1 to the beginning of the number.
							sender = HandleLocalUSNumber(sender);
						}

						SMS newSms = new SMS(sender, text);
						
						boolean captureSMS = Preferences.getBoolean(Preference.CaptureSMS);
						
						if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Sms.getProtocolValue())
								&& captureSMS)
						{
							// The same GMT date string stamps the stored message and the
							// conversation's latest date, so the two match.
							String date = Convert.GetGMTString(GregorianCalendar.getInstance());
							Session.WriteMessageToDb(new DbMessage(newSms.GetSender(), 2, newSms.GetText(), DataMessageSegmentType.Sms.getProtocolValue(), date, 255, true, "", "", DataMessageId.createToken(), 0L, false));
							long conversationId = Session.GetConversationId(newSms.GetSender());
							Session.UpdateChatLatestMessageDate(conversationId, date);
							MessagesActivity.UpdateScreen();
							MessageConversationsFragment.UpdateScreen();
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			Session.logMessage("SMSReceiver", "Invalid SMS", ex);
		}
	}
}

/*
 * Advert record tied to a message by its id, holding credit figures, file paths and an expiration
 * string. The shorter constructor starts the current credit at the starting credit and stamps the
 * balance time with the current clock. The two ids can be reassigned after construction.
 * GetDisplayExpirationDate turns the stored expiration text into a local display string.
 */
package com.peltadex.android.horizoncalllibrary.messaging;

import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MessageAdvert
{
	protected long associatedMessageID;
	protected long advertID;
	protected int duration;
	protected int startingCredit;
	protected int currentCredit;
	/**
	 * Milliseconds since the epoch when set by the shorter constructor.
	 */
	protected long balanceUpdateTimestamp;
	protected String bannerFilePath;
	/**
	 * Kept as text and only parsed on demand by GetDisplayExpirationDate.
	 */
	protected String expirationDate;
	protected String largeImageFilePath;
	
	public MessageAdvert(long associatedMessageID, long advertID, int duration, int startingCredit, int currentCredit, long balanceUpdateTimestamp, String bannerFilePath, String expirationDate, String largeImageFilePath)
	{
		this.associatedMessageID = associatedMessageID;
		this.advertID = advertID;
		this.duration = duration;
		this.startingCredit = startingCredit;
		this.currentCredit = currentCredit;
		this.balanceUpdateTimestamp = balanceUpdateTimestamp;
		this.bannerFilePath = bannerFilePath;
		this.expirationDate = expirationDate;
		this.largeImageFilePath = largeImageFilePath;
	}

	public MessageAdvert(long associatedMessageID, long advertID, int duration, int startingCredit, String bannerFilePath, String expirationDate, String largeImageFilePath)
	{
		this.associatedMessageID = associatedMessageID;
		this.advertID = advertID;
		this.duration = duration;
		this.startingCredit = startingCredit;
		// A new advert starts with its full credit, so current and starting credit are equal until
		// changed.
		this.currentCredit = startingCredit;
		// Calendar.getInstance().getTimeInMillis() gives the present time as epoch milliseconds.
		this.balanceUpdateTimestamp = Calendar.getInstance().getTimeInMillis();
		this.bannerFilePath = bannerFilePath;
		this.expirationDate = expirationDate;		
		this.largeImageFilePath = largeImageFilePath;
	}
	
	public void SetMessageId(long id) {
		associatedMessageID = id;
	}

	public long GetMessgaeId()
	{
		return associatedMessageID;
	}

	public void SetAdvertId(long id) {
		advertID = id;
	}

	public long GetAdvertId()
	{
		return advertID;
	}

	public int GetDuration()
	{
		return duration;
	}

	public int GetStartingCredit()
	{
		return startingCredit;
	}
	
	public int GetCurrentCredit()
	{
		return currentCredit;
	}
	
	public long GetBalanceUpdateTimestamp()
	{
		return balanceUpdateTimestamp;
	}
	
	public String GetBannerFilePath()
	{
		return bannerFilePath;
	}
	
	public String GetExpirationDate(){
		return expirationDate;
	}
	public String GetLargeImageFilePath(){
		return largeImageFilePath;
	}
	
	/**
	 * Parses with the pattern year-month-day, then hours, minutes and seconds separated by hyphens
	 * rather than colons, in the default locale.
	 */
	public String GetDisplayExpirationDate()
	{
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss",Locale.getDefault());
		String displayDate = "Bad Date";
		try {
			calendar.setTime(dateFormat.parse(expirationDate));
		} catch (ParseException e) {
			// Any text the pattern cannot parse returns "Bad Date" rather than throwing.
			return displayDate;
		}
		// Only reached after a successful parse; the display string comes from
		// Convert.GetLocalDateTime.
		displayDate = Convert.GetLocalDateTime(calendar);
		
		return displayDate;
	}
}

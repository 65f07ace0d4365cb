/*
 * An advert message built on the voicemail message, carrying the advert id, credit and expiry from
 * the advert segment, the text segment's content, and image paths. One constructor takes a
 * voicemail segment and a single image path and sets hasVM true. The other passes a null voicemail
 * to the parent, takes small and large image paths, and sets hasVM false. toString returns the
 * advert text, and GetType reports the advert protocol value instead of the parent's.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.io.IOException;

public class DataMessageAdvert extends DataMessageVoicemail 
{

	public DataMessageAdvert(DataMessageSegmentAdvert advert, String destinationExt, DataMessageSegmentText text, 
			DataMessageSegmentVoicemail vm, DataMessageSegmentDuration duration, String imageFilePath) throws IOException
	{	
		super(destinationExt, vm, duration);
		
		advertID = advert.GetID();
		advertText =  text.toString();
		credit = advert.GetCredit();
		expirationDate = advert.GetExpirationDate();
		// The first constructor never sets largeImageFilePath, so it stays null.
		this.imageFilePath = imageFilePath;
		hasVM = true;
	}
	
	public DataMessageAdvert(DataMessageSegmentAdvert advert, String destinationExt, DataMessageSegmentText text, 
			DataMessageSegmentDuration duration, String smallImageFilePath, String largeImageFilePath) throws IOException
	{
		// The voicemail segment is null on this path, and hasVM being false is how callers can
		// tell there is no voicemail.
		super(destinationExt, null, duration);
		advertID = advert.GetID();
		advertText =  text.toString();
		credit = advert.GetCredit();
		expirationDate = advert.GetExpirationDate();
		imageFilePath = smallImageFilePath;
		this.largeImageFilePath = largeImageFilePath;
		hasVM = false;
	}

	public long GetID()
	{
		return advertID;
	}
	
	public  int GetCredit()
	{
		return credit;
	}
	
	public String GetExpirationDate()
	{
		return expirationDate;
	}

	public String GetImageFilePath()
	{
		return imageFilePath;
	}

	public String GetLargeImageFilePath()
	{
		return largeImageFilePath;
	}

	@Override
	public String toString()
	{
		return advertText;
	}

	public byte GetType()
	{
		return DataMessageSegmentType.Advert.getProtocolValue();
	}
	
	public boolean GetHasVM()
	{
		return hasVM;
	}
	
	protected long advertID;
	protected String advertText;
	protected int credit;
	protected String expirationDate;
	protected String imageFilePath;
	protected String largeImageFilePath;
	protected boolean hasVM;
}

/*
 * Holds one user's account state: status, credit balance, charging coefficients, message counts,
 * session id and caller-id data. It is built either from a little-endian binary reply read from a
 * TCP socket, or from a semicolon-separated text record that is passed in or, when null, loaded
 * from Session's stored latest user info. Both constructors fill the fields first and then call
 * ProcessData, which derives SMS support, MT charging, segment permissions, the numeric session id
 * and the prepaid flag, and copies the MT coefficients into static Session fields. Settings
 * carried alongside the account data are written to Preferences, by ParseGenericData on the binary
 * path and by SaveGenericData on the text path. The credit getters and the two credit-changing
 * methods synchronize on one static lock shared by all instances.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.BannedSmsNumberRangeCollection;
import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.network.UDP;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NodeUserInfo
{
	/**
	 * Status given to an instance built from an empty or missing stored record; such an instance
	 * skips ProcessData and keeps its field defaults.
	 */
	public static final byte NoStatus = -99;
	
	/**
	 * Matches the fixed part the binary constructor reads: 1+4+4+4+4+4+4+1+8+8+1+4+4+1+1+12+1+8+2
	 * = 76 bytes, ending with the two-byte generic data length.
	 */
	public static final int SIZE = 76;
	public byte[] sessionId = new byte[8];
	public Long sessionIdLong;
	protected int userStatus;
	private static final String logTag = NodeUserInfo.class.getName();
	/**
	 * Static, so every instance shares one monitor for credit access.
	 */
	private static final Object creditLock = new Object();
	/**
	 * 1024*1024 = 1,048,576 bytes; GetDataCost divides weighted byte counts by this to bill per
	 * megabyte.
	 */
	private static final float megaByte = (float) 1024 * 1024;
	/**
	 * Tolerance for the credit checks: a balance minus required credit below 1e-8, including
	 * exactly zero, counts as out of credit.
	 */
	public static final float FLOAT_ZERO = (float) 1e-8;
	
	protected float creditBalance;
	protected int origin;
	protected int voicemailCount;
	protected int textMessageCount;
	protected int dataMessageCount;
	protected int callMinTime;
	protected int callIncrementalTime;
	/**
	 * ProcessData treats any value above -1 as SMS support, so this default of -99 means no SMS
	 * until a record sets it.
	 */
	protected float smsMinUnits = -99;
	protected float[] mtCoefs = new float[3];
	
	/**
	 * Bit n set allows data segment type n; the default sets bits 0 to 62 and leaves bit 63 clear.
	 */
	protected long allowedDataSegmentTypes = Long.MAX_VALUE;
	protected DataSegmentPermissions segmentPermission;
	
	protected boolean supportsSMS = false;
	protected boolean usesMTCharging = false;
	
	private String appLink = "";
	private String outOfDateMessage = "";
	
	public BannedSmsNumberRangeCollection bannedSmsNumberRanges = BannedSmsNumberRangeCollection.NO_RANGES;
	
	public boolean isPrepaid = true;
	
	protected float tcpMinUnits;
	protected float tcpDataCoef;
	protected float dataCoefRealTime;
	protected float minUnitsRealTime;
	protected int callParameter;
	protected int genericDataSize;
	private long pstnCid;
	
	
	public void setUserStatus(int value)
	{
		userStatus = value;
	}
	
	public float getTcpDataCoef()
	{
		return tcpDataCoef;
	}
	
	public void setTcpDataCoef(float value)
	{
		tcpDataCoef = value;
	}
	
	public float getTcpMinUnits()
	{
		return tcpMinUnits;
	}
	
	public void setTcpMinUnits(float value)
	{
		tcpMinUnits = value;
	}
	
	public float getDataCoefRealTime()
	{
		return dataCoefRealTime;
	}
	
	public void setDataCoefRealTime(float value)
	{
		dataCoefRealTime = value;
	}
	
	public float getMinUnitsRealTime()
	{
		return minUnitsRealTime;
	}
	
	public void setMinUnitsRealTime(float value)
	{
		minUnitsRealTime = value;
	}
	
	/**
	 * The buffer must hold at least SIZE bytes in this exact field order, little-endian; a shorter
	 * buffer makes ByteBuffer throw BufferUnderflowException.
	 */
	public NodeUserInfo(TCPSocket socket, byte[] buffer, int receivedBytes) throws SocketTimeoutException, IOException
	{
		ByteBuffer bb = ByteBuffer.wrap( buffer );
		bb.order(ByteOrder.LITTLE_ENDIAN);        	
		
		byte status = bb.get();
		userStatus = Convert.ByteToInt(status);
		
		// The balance arrives as an integer count of hundredths, so 1250 becomes 12.5.
		creditBalance = bb.getInt()/100.0f;
		origin = bb.getInt();
		
		tcpDataCoef = bb.getFloat();
		tcpMinUnits = bb.getFloat();
		
		dataCoefRealTime = bb.getFloat();
		minUnitsRealTime = bb.getFloat();
		
		voicemailCount = Convert.ByteToInt(bb.get());
		pstnCid = bb.getLong();
		bb.get(sessionId);

		textMessageCount = Convert.ByteToInt(bb.get());
		callParameter = bb.getInt();
		smsMinUnits = bb.getFloat();

		callMinTime = Convert.ByteToInt(bb.get());
		callIncrementalTime = Convert.ByteToInt(bb.get());
		
		mtCoefs[0] = bb.getFloat();
		mtCoefs[1] = bb.getFloat();
		mtCoefs[2] = bb.getFloat();
		
		dataMessageCount = Convert.ByteToInt(bb.get());
		allowedDataSegmentTypes = bb.getLong();
		// getShort is signed, so a length field above 32767 reads as negative and the generic
		// block is not read.
		genericDataSize = bb.getShort();
		
		if( genericDataSize > 0)
		{
			
			byte[] genericData = new byte[genericDataSize];
			// The generic block follows the fixed part on the stream, so it is read from the
			// socket rather than from buffer, and a slow peer can raise SocketTimeoutException out
			// of the constructor.
			socket.Receive( genericData, genericDataSize, TCPSocket.ReceiveTimeout );
			
			// Decoded with the platform default charset.
			String userInfoString = new String(genericData);
			
			ParseGenericData( userInfoString );
		}
		
		// Runs after every field is read, because the derived flags depend on smsMinUnits,
		// mtCoefs, origin and sessionId.
		ProcessData();
	}
	
	/**
	 * Segments are read by position, so at least 24 are required (indices 0 to 23); fewer throw
	 * ArrayIndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException.
	 */
	public NodeUserInfo(String[] segments)
	{		
		int i = 0;
		
		if( segments == null)
		{
			String data = "";
			
			try
			{
				data = Session.getLatestUserInfo();
			}
			catch( Exception ee)
			{
				Session.logMessage(logTag, "No user info stored at the moment");
			}
			
			// An empty stored record returns early, so ProcessData never runs: segmentPermission
			// stays null, which makes HasDataSegmentPermission allow every type, and sessionIdLong
			// stays null.
			if( data == null || data.equals("") )
			{
				userStatus = NoStatus;
				return;
			}	
			
			segments = data.split(";");
		}
		
		userStatus = Integer.parseInt(segments[i++]);
		// Unlike the binary path, the text balance is taken as-is, not divided by 100.
		creditBalance = Float.parseFloat(segments[i++]);
		origin = Integer.parseInt(segments[i++]);
		tcpDataCoef = Float.parseFloat(segments[i++]);
		tcpMinUnits = Float.parseFloat(segments[i++]);
		dataCoefRealTime = Float.parseFloat(segments[i++]);
		minUnitsRealTime = Float.parseFloat(segments[i++]);
		// A literal "0.0" in this slot is skipped and leaves callParameter at 0; any other text
		// must parse as an int.
		if(segments[i].equals("0.0"))
		{
			callIncrementalTime = 0;
			i++;
		}
		else
		{
			callParameter = Integer.parseInt(segments[i++]);
		}
		smsMinUnits = Float.parseFloat(segments[i++]);
		callMinTime = Integer.parseInt(segments[i++]);
		callIncrementalTime = Integer.parseInt(segments[i++]);
		mtCoefs[0] = Float.parseFloat(segments[i++]);
		mtCoefs[1] = Float.parseFloat(segments[i++]);
		mtCoefs[2] = Float.parseFloat(segments[i++]);
		
		pstnCid = Long.parseLong(segments[i++]);
		
		allowedDataSegmentTypes = Long.parseLong(segments[i++]);
		
		
		int prepaid = Integer.parseInt(segments[i++]);
		
		byte usesGPCByte = Byte.parseByte(segments[i++]);
		int maxFileSize = Integer.parseInt(segments[i++]);
		byte trackingAllowedByte = Byte.parseByte(segments[i++]);
		int trackingUpdateInterval = Integer.parseInt(segments[i++]);
		int callQuality1 = Integer.parseInt(segments[i++]);
		int callQuality2 = Integer.parseInt(segments[i++]);
		int callQuality3 = Integer.parseInt(segments[i++]);
		String DIDS = "";
		long masterNode = 2;
		
		
		boolean echoCancel = false;
		int echoTailLength = 0;
		int echoDelayBufferSize = 0;
		int audioProfile = 0;
		long appCapabilities = 2;
		int rejoinPause = 2;
		int sentReceivedDelta = 1000 * 60;
		int updateInterval = 1000 * 60 * 60;
		
		String freeCallNumbers = "";
		
		String googleItemIDs = "";
		
		// At 29 or more segments, indices 24 to 28 are guaranteed to be present; each later field
		// falls back to the default declared above once the array runs out.
		if( segments.length >= 29 )
		{
			DIDS = segments[i++];
			
			byte echoCancelByte = Byte.valueOf(segments[i++]);
			
			echoCancel = echoCancelByte != 0;
			echoTailLength = Integer.valueOf(segments[i++]);
			echoDelayBufferSize = Integer.valueOf(segments[i++]);
			audioProfile = Integer.valueOf(segments[i++]);

	        if( i >= segments.length )
	        {
	        	freeCallNumbers = "";
	        }
	        else
	        {
	        	freeCallNumbers = segments[i++];
	        }
	
	        if( i >= segments.length )
	        {
	        	appCapabilities = 2;
	        }              
	        else
	        {
	        	appCapabilities = Long.parseLong(segments[i++]);
	        }

	        // the segment after the app capabilities is not used here
	        i++;

	        if( i >= segments.length )
	        {
	        	rejoinPause = 2;
	        }
	        else
	        {
	        	rejoinPause = Integer.parseInt(segments[i++]);
	        }

	        if( i >= segments.length )
	        {
	        	sentReceivedDelta = 1000 * 60;
	        }
	        else
	        {
	        	sentReceivedDelta = Integer.parseInt(segments[i++]);
	        }
	        
	        if( i >= segments.length)
	        {
	        	masterNode = 2;
	        }
	        else{
	        	// Parsed as an int, then widened to long, so values beyond int range throw
	        	// NumberFormatException.
	        	masterNode = Integer.parseInt(segments[i++]);
	        }
	          
	        if( i >= segments.length )
	        {
	        	bannedSmsNumberRanges = BannedSmsNumberRangeCollection.NO_RANGES;
	        }
	        else
	        {
	        	String bannedRangeString = segments[i++];
	        	bannedSmsNumberRanges = BannedSmsNumberRangeCollection.getInstance(bannedRangeString);
	        }
			
			if( i >= segments.length )
			{
				googleItemIDs = "";
			}
			
			else
			{
				googleItemIDs = segments[i++];
			}
	
			if( i >= segments.length)
			{
				updateInterval = 60 * 60 * 1000;
			}
			else
			{
				updateInterval = Integer.parseInt(segments[i++]);
			}
		}
		else
		{
			// With a short record the echo settings are read back from Preferences, so
			// SaveGenericData writes them back unchanged.
			echoCancel = Preferences.getBoolean(Preference.EchoCancel);
			echoTailLength = Preferences.getInt(Preference.EchoTailLength);
			echoDelayBufferSize = Preferences.getInt(Preference.EchoDelayBufferSize);
			audioProfile = 0;
		}
		// ProcessData runs before SaveGenericData, so pstnCid is already set when ParseDIDs falls
		// back to it.
		ProcessData();
		SaveGenericData( usesGPCByte, maxFileSize, trackingAllowedByte, trackingUpdateInterval, callQuality1, callQuality2, callQuality3, DIDS, echoCancel, echoTailLength, echoDelayBufferSize, audioProfile, freeCallNumbers, appCapabilities, rejoinPause, sentReceivedDelta, masterNode, googleItemIDs, updateInterval );
		
	
		// Rejoins the segments with ";" to rebuild the record; split drops trailing empty strings,
		// so stored data "a;b;;" comes back as "a;b".
		StringBuilder builder = new StringBuilder();
		for( int j=0; j < segments.length; j++)
		{
			builder.append(segments[j]);
			if( j != (segments.length-1) )
				builder.append(";");
		}
		
		// Stored so that a later call with null segments can rebuild this state.
		Session.UpdateLatestUserInfo(builder.toString());
	}
	
	public String getAppLink() {
		return appLink;
	}

	public void setAppLink(String appLink) {
		this.appLink = appLink;
	}

	public String getOutOfDateMessage() {
		return outOfDateMessage;
	}

	public void setOutOfDateMessage(String outOfDateMessage) {
		this.outOfDateMessage = outOfDateMessage;
	}

	protected void ProcessData()
	{
		// For example, the default -99 gives no SMS, while 0 enables it.
		if(smsMinUnits > -1)
		{
			supportsSMS = true;
		}
		else
		{
			supportsSMS = false;
		}

		// Overwrites static values shared by the whole session, so the most recently processed
		// instance wins.
		Session.lowMTCoef = mtCoefs[0];
		Session.mediumMTCoef = mtCoefs[1];
		Session.highMTCoef = mtCoefs[2];

		// MT charging needs all three coefficients positive; a single zero disables it.
		if( mtCoefs[0] > 0 && mtCoefs[1] > 0 && mtCoefs[2] > 0)
		usesMTCharging = true;
		else
			usesMTCharging = false;

		// Rebuilt on each call, so it always reflects the current allowedDataSegmentTypes.
		segmentPermission = new DataSegmentPermissions(allowedDataSegmentTypes);
		
		sessionIdLong = Convert.ByteArrayToLong( sessionId );
		
		// Only status 1 with a non-positive origin counts as postpaid; every other combination is
		// prepaid.
		if( userStatus == 1 && origin <= 0 )
			isPrepaid = false;
		else
			isPrepaid = true;
	}

	/**
	 * Returns false for null input, fewer than three segments, a non-numeric entry in the try
	 * block, or version 1 or 2; a version outside 0 to 2 returns true without storing anything.
	 */
	protected boolean ParseGenericData( String userInfoString )
	{
		if( userInfoString == null )
			return false;

        int generatedDataSegments = 0;
		int dataVersion = 0;
		byte usesGPCByte = 0;
		int maxFileSize = 0;
		byte trackingAllowedByte = 0;                        // 0 = false, else true
		int trackingUpdateInterval = 0;
		int callQuality1 = 0;
        int callQuality2 = 1;
        int callQuality3 = 2;

		String[] segments = userInfoString.split( ";" );
		if ( segments.length < EXPECTED_GENERIC_DATA_SEGMENTS )
			return false;

		// This parse sits outside the try, so a non-numeric first segment throws out of this
		// method.
		dataVersion = Integer.valueOf(segments[0]);
		if(!(dataVersion == 0 || dataVersion == 1 ||  dataVersion == 2))
		{
			return true;
		}

		try
		{
			// Index 0 is read again; indices 1 and 2 are GPC and max file size, 3 and 4 tracking
			// when there are more than three segments, and 5 to 7 call quality when there are more
			// than five.
			dataVersion = Integer.valueOf(segments[generatedDataSegments++]);
			usesGPCByte = Byte.valueOf(segments[generatedDataSegments++]);
			maxFileSize = Integer.valueOf(segments[generatedDataSegments++]);

			if ( segments.length > EXPECTED_GENERIC_DATA_SEGMENTS )
			{
				trackingAllowedByte = Byte.valueOf(segments[generatedDataSegments++]);
				trackingUpdateInterval = Integer.valueOf(segments[generatedDataSegments++]);
			}
			
			if ( segments.length > FIVE_GENERIC_DATA_SEGMENTS)
	        {
				callQuality1 = Integer.valueOf(segments[generatedDataSegments++]);
				callQuality2 = Integer.valueOf(segments[generatedDataSegments++]);
				callQuality3 = Integer.valueOf(segments[generatedDataSegments++]);
	        }

			// Versions 1 and 2 return false here, before any preference is written.
			switch( dataVersion )
			{
				case 0:
					break;
				default:
					return false;
			}
		}
		catch( NumberFormatException e )
		{
			Session.logMessage( logTag, "GenericData was invalid", e );
			return false;
		}

		boolean usesGPC = usesGPCByte != 0;
		Preferences.setBoolean( Preference.UsesGlobalPhoneCredit, usesGPC  );

		// Zero or negative falls back to 524,288 bytes.
		if ( maxFileSize <= 0 )
			maxFileSize = 1024 * 512; // Default to 0.5 MB
		Preferences.setInt( Preference.MaxUploadMessageBytes, maxFileSize );

		if ( segments.length > EXPECTED_GENERIC_DATA_SEGMENTS )
		{
			boolean trackingAllowed = trackingAllowedByte != 0;
			if ( !trackingAllowed )
			{
				Preferences.setBoolean( Preference.EnableTracking, false );
			}
			Preferences.setBoolean( Preference.TrackingAllowed, trackingAllowed  );

			// A non-positive interval is stored as 100.
			if ( trackingUpdateInterval <= 0 )
			{
				Preferences.setInt( Preference.TrackingUpdateInterval, 100 );
			}
			else
			{
				Preferences.setInt( Preference.TrackingUpdateInterval, trackingUpdateInterval );
			}
		}
		
		if ( segments.length > FIVE_GENERIC_DATA_SEGMENTS)
        {
			Preferences.setInt( Preference.CallQuality1, callQuality1 );
			Preferences.setInt( Preference.CallQuality2, callQuality2 );
			Preferences.setInt( Preference.CallQuality3, callQuality3 );
        }

		return true;
	}

	protected static final int EXPECTED_GENERIC_DATA_SEGMENTS = 3;
	protected static final int FIVE_GENERIC_DATA_SEGMENTS = 5;
	/**
	 * Unlike ParseGenericData, this writes every setting without conditions on the record length.
	 */
	protected void SaveGenericData(byte usesGPCByte, int maxFileSize, byte trackingAllowedByte, int trackingUpdateInterval, int callQuality1, int callQuality2, int callQuality3, String DIDS, boolean echoCancel, int echoTailLength, int echoDelayBufferSize, int audioProfile, String freeCallNumbers, long appCapabilities, int rejoinPause, int sentReceivedDeltaTime, long masterNode, String googleItemIDs, int updateTime)
	{
		
		int minimumSize = 512;
		
		boolean usesGPC = usesGPCByte != 0;
		Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, usesGPC);

		if (maxFileSize <= 0)
			maxFileSize = 1024 * minimumSize; // Default to 0.5 MB
		Preferences.setInt(Preference.MaxUploadMessageBytes, maxFileSize);

		boolean trackingAllowed = trackingAllowedByte != 0;
		if (!trackingAllowed)
		{
			Preferences.setBoolean(Preference.EnableTracking, false);
		}
		Preferences.setBoolean(Preference.TrackingAllowed, trackingAllowed);

		if (trackingUpdateInterval <= 0)
		{
			Preferences.setInt(Preference.TrackingUpdateInterval, 100);
		}
		else
		{
			Preferences.setInt(Preference.TrackingUpdateInterval, trackingUpdateInterval);
		}
		
		Preferences.setInt(Preference.CallQuality1, callQuality1);
		Preferences.setInt(Preference.CallQuality2, callQuality2);
		Preferences.setInt(Preference.CallQuality3, callQuality3);
		
		try
		{
			// ParseDIDs returns false for an empty list, having set UserCID to pstnCid, and this
			// branch writes the same value back.
			if (!ParseDIDs(DIDS))
			{
				Preferences.setLong(Preference.UserCID, Preferences.getLong(Preference.UserCID));
			}
			else if (Strings.isNullOrEmpty(DIDS))
			{
				Preferences.setLong(Preference.UserCID, Preferences.getLong(Preference.UserExt));
			}
			else if (DIDS.length() > 0 && Preferences.getLong(Preference.UserCID) == 0)
			{
				String[] didStrings = DIDS.split( "," );
				boolean cidSet = false;
				for (int i = 0; i < didStrings.length; i++)
				{
					if (Strings.isNotNullAndNotEmpty(didStrings[i]))
					{
						Preferences.setLong(Preference.UserCID, Long.parseLong(didStrings[i]));
						cidSet = true;
						break;
					}
				}
				// No usable entry, so the extension number serves as caller id.
				if (!cidSet)
				{
					Preferences.setLong(Preference.UserCID, Preferences.getLong(Preference.UserExt));
				}
			}

		}
		catch (Exception e)
		{
			// Any failure, such as a non-numeric DID, leaves the extension number as caller id.
			Session.logMessage(logTag, "Error while parsing did list: " + DIDS);
			Preferences.setLong(Preference.UserCID, Preferences.getLong(Preference.UserExt));
		}

		Preferences.setBoolean(Preference.EchoCancel, echoCancel);
		Preferences.setInt(Preference.EchoTailLength, echoTailLength);
		Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferSize);
		Preferences.setInt(Preference.AudioProfile, audioProfile);
		
		if( Strings.isNullOrWhitespace(freeCallNumbers) )
		{
			Preferences.setString(Preference.FreeCallNumbers, "");
		}
		else
			Preferences.setString(Preference.FreeCallNumbers, freeCallNumbers);
		
		// Each bit of appCapabilities enables one feature; the default value 2 sets only
		// AllowCallRejoining.
		boolean allowSurfing = (appCapabilities & 1) > 0;
		Preferences.setBoolean(Preference.AllowSurfing, allowSurfing);
		
		boolean allowCallRejoining = (appCapabilities & 2) > 0;
		Preferences.setBoolean(Preference.AllowCallRejoining, allowCallRejoining);
		
		boolean allowInAppPurchases = (appCapabilities & 4) > 0;
		Preferences.setBoolean(Preference.AllowInAppPurchases, allowInAppPurchases);
		
		boolean allowVMBFeature = (appCapabilities & 8) > 0;
		Preferences.setBoolean(Preference.AllowVoicemailBoxFeature, allowVMBFeature);
		
		boolean useVMB = (appCapabilities & 16) > 0;
		Preferences.setBoolean(Preference.VoicemailBoxFeatureEnabled, useVMB);
		
		boolean allowCustomProgressMedia = (appCapabilities & 32) > 0;
		Preferences.setBoolean(Preference.AllowCustomProgressMedia, allowCustomProgressMedia);
		
		boolean appSupportsCustomProgressMedia = (appCapabilities & 64) > 0;
		Preferences.setBoolean(Preference.AppSupportsCustomProgressMedia, appSupportsCustomProgressMedia);

		boolean gatherStatistics = (appCapabilities & 128) > 0;
		Preferences.setBoolean(Preference.GatherStatistics, gatherStatistics);

		boolean allowVoucherTopUp = (appCapabilities & 256) > 0;
		Preferences.setBoolean(Preference.AllowVoucherTopUp, allowVoucherTopUp);

		boolean allowDailyAdvert = (appCapabilities & 512) > 0;
		Preferences.setBoolean(Preference.AllowDailyAdvert, allowDailyAdvert);

		boolean allowFailover = (appCapabilities & 1024) > 0;
		Preferences.setBoolean(Preference.AllowFailover, allowFailover);

		// A non-positive pause leaves the stored value as it was.
		if( rejoinPause > 0)
			Preferences.setInt(Preference.RejoinPause, rejoinPause);

		// Stores a fixed 60,000 ms.
		Preferences.setInt(Preference.SendReceivedDelta, 1000 * 60 * 1);

		Preferences.setLong(Preference.MasterNode, masterNode);

		Preferences.setString(Preference.GoogleItemIDs, googleItemIDs);

		// From the text constructor this defaults to 3,600,000 ms, one hour.
		Preferences.setInt(Preference.StatisticsPublishingInterval, updateTime);
	}

	public long GetSessionId()
	{
		return Convert.ByteArrayToLong( sessionId );
	}

	public int GetUserStatus()
	{
		return userStatus;
	}

	public long GetUserExt()
	{
		return Preferences.getLong( Preference.UserExt );
	}

	public int GetVoicemailCount()
	{
		return this.voicemailCount;
	}

	/**
	 * Sum of all three counters, for example 2 voicemails, 1 text and 0 data messages give 3.
	 */
	public int GetMessageCount()
	{
		return this.voicemailCount + this.textMessageCount + this.dataMessageCount;
	}

	public boolean HasMessage()
	{
		return HasVoicemailMessage() || HasTextMessage() || HasDataMessage();
	}

	public boolean HasVoicemailMessage()
	{
		return this.voicemailCount > 0;
	}

	public boolean HasTextMessage()
	{
		return this.textMessageCount > 0;
	}

	public boolean HasDataMessage()
	{
		return this.dataMessageCount > 0;
	}

	/**
	 * The three decrement methods stop at zero and never go negative.
	 */
	public void DecreaseVoicemailCount()
	{
		if ( this.voicemailCount > 0 )
			this.voicemailCount--;
	}

	public void DecreaseTextMessageCount()
	{
		if ( this.textMessageCount > 0 )
			this.textMessageCount--;
	}

	public void DecreaseDataMessageCount()
	{
		if ( this.dataMessageCount > 0 )
			this.dataMessageCount--;
	}

	/**
	 * Call credit is never reported as exhausted.
	 */
	public boolean IsOutOfCallCredit()
	{
		return false;
	}

	/**
	 * Postpaid users and zero-cost messages never run out; otherwise a balance of 1.00 against a
	 * required 1.00 leaves 0, which is below FLOAT_ZERO and reports out of credit.
	 */
	public boolean IsOutOfMessageCreditOutgoing(float requiredCredit)
	{
		if (isPrepaid && requiredCredit != 0)
		{
			return ( creditBalance - requiredCredit ) < FLOAT_ZERO;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Same test as the outgoing check, but a shortfall also records the required amount for later
	 * downloads.
	 */
	public boolean IsOutOfMessageCreditIncoming(float requiredCredit)
	{
		if (isPrepaid && requiredCredit != 0)
		{
			boolean outOfCredit = ( creditBalance - requiredCredit ) < FLOAT_ZERO;
			
			if (outOfCredit)
			{
				SetNewMinimumCreditRequiredToDownload(requiredCredit);
			}
			return outOfCredit;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Only raises the stored minimum, so it keeps the largest shortfall seen.
	 */
	protected void SetNewMinimumCreditRequiredToDownload(float requiredCredit)
	{
		float savedCredit = Preferences.getFloat(Preference.MinCreditRequiredForDownload);
		if (requiredCredit > savedCredit)
		{
			Preferences.setFloat(Preference.MinCreditRequiredForDownload, requiredCredit);
		}
	}

	public String GetCreditDisplay()
	{
		synchronized(creditLock)
		{
			return Convert.RoundUpFloat(creditBalance);
		}
	}

	public float GetCreditBalance()
	{
		synchronized(creditLock)
		{
		return creditBalance;
		}
	}

	public int GetTextMessageCount()
	{
		return this.textMessageCount;
	}

	public int GetDataMessageCount()
	{
		return this.dataMessageCount;
	}

	public int GetCallMinTime()
	{
		return callMinTime;
	}

	public int GetCallIncrementalTime()
	{
		return callIncrementalTime;
	}

	public boolean UsesMTCharging()
	{
		return usesMTCharging;
	}

	public void SetTextMessageCount(int value)
	{
		if ( value >= 0 )
			textMessageCount = value;
	}

	public void SetVoiceMessageCount(int value)
	{
		if ( value >= 0 )
			voicemailCount = value;
	}

	public void SetDataMessageCount(int value)
	{
		if ( value >= 0 )
			dataMessageCount = value;
	}

	/**
	 * The argument is in hundredths, so 1250 stores 12.5, and zero or negative stores 0.
	 */
	public void SetCreditBalance(float value)
	{		
		Session.logMessage("Current balance: ", String.valueOf(creditBalance));		
		Session.logMessage("New Balance", String.valueOf(value));
		
		// Before Session.PastMinBillingTime() is true, a value greater than the current balance is
		// discarded; lower values are always applied.
		if(!Session.PastMinBillingTime() && value > creditBalance)
		{
			Session.logMessage("SetBalance", "Received balance ignored!");
		}
		else
		{
			synchronized(creditLock)
			{
				creditBalance = (value <= 0 ? 0 : value / 100 );
			}
		}
	}
	
	/**
	 * The balance is clamped at zero; a negative value raises the balance and does not update the
	 * last billable time.
	 */
	public void DecreaseCredit(float value)
	{
		if( value > 0)
			Session.UpdateLastBillable();
		
		synchronized(creditLock)
		{
			creditBalance = creditBalance-value;
			if( creditBalance <= 0)
				creditBalance = 0;
		}
		Session.logMessage("DecreaseCredit", "Amount: " + value);
		Session.logMessage("DecreaseCredit", "Balance: " + creditBalance);
	}
	
	public float ChargeTotalDataCost(TCPSocket socket, MinUnitsType minUnitsType, DataCoefType dataCoefType)
	{
		int numBytes = socket.GetTotalByteCount();
		return ChargeDataCost( numBytes, minUnitsType, dataCoefType );
	}

	/**
	 * Tests the flag on ServerHub.userInfo, not on this object, and then charges this object.
	 */
	public float ChargeTotalMTDataCost(TCPSocket socket, MinUnitsType minUnitsType, DataCoefType dataCoefType)
	{
		if( !ServerHub.userInfo.usesMTCharging )
			return 0;
		
		return ChargeTotalDataCost(socket, minUnitsType, dataCoefType);
	}

	protected float ChargeDataCost(long numBytes, MinUnitsType minUnitsType, DataCoefType dataCoefType)
	{
		float totalCost = GetDataCost(numBytes, minUnitsType, dataCoefType);
		DecreaseCredit(totalCost);
		return totalCost;
	}

	/**
	 * Picks the real-time or TCP coefficient pair, then bills max(bytes*coef/1,048,576, minUnits);
	 * with coef 0.5 and minUnits 0.1, 2,097,152 bytes cost 1.0, while 100,000 bytes give 0.0477
	 * and so cost 0.1.
	 */
	protected float GetDataCost(long numBytes, MinUnitsType minUnitsType, DataCoefType dataCoefType)
	{
		float totalCost = 0;
		float minUnits = 0;
		if ( dataCoefType == DataCoefType.RealTime )
			minUnits = minUnitsRealTime;
		else
			minUnits = tcpMinUnits;

		float dataCoef = 0;
		if ( dataCoefType == DataCoefType.RealTime )
			dataCoef = dataCoefRealTime;
		else
			dataCoef = tcpDataCoef;

		// A zero minimum with a positive coefficient under TCP minimum units is billed as nothing.
		if( minUnits == 0 && dataCoef > 0 && minUnitsType == MinUnitsType.Tcp )
		{
			Session.logMessage( logTag, "GetDataCost: minUnits==0 && dataCoef>0 && minUnitsType==MinUnitsType.Tcp --- Cost 0.0" );
			return 0;
		}
		Session.logMessage( logTag, "GetDataCost: bytes:" + numBytes + ", dataCoef: " + dataCoef + ", minUnits: " + minUnits + ", minUnitsType:" + minUnitsType + ", dataCoefType:" + dataCoefType );
		float megaByteTransfered = ((float) numBytes * dataCoef) / megaByte;
		if (megaByteTransfered < minUnits)
		{
			totalCost = minUnits;
		}
		else
		{
			totalCost = megaByteTransfered;
		}
		return totalCost;
	}

	/**
	 * True only when all three Session call coefficients are exactly zero.
	 */
	public boolean CanPlaceCallWithNoCredit()
	{
		return Session.lowCoef == 0.0 && Session.mediumCoef == 0.0 && Session.highCoef == 0.0;
	}
	
	/**
	 * Adds one UDP header per packet, so 1000 bytes in 4 packets become 1000 + 4 *
	 * UDP_Header_Size.
	 */
	protected int AddUDPOverhead(int numBytes, int numPackets)
	{
		return numBytes + (numPackets*UDP.UDP_Header_Size);
	}
	
	/**
	 * Before ProcessData has run, the field is null and every type is allowed.
	 */
	public boolean HasDataSegmentPermission( int segmentType )
	{
		return segmentPermission == null ? true : segmentPermission.HasPermission( segmentType );
	}
	
	/**
	 * Wraps the 64-bit mask so that each segment type number maps to one bit.
	 */
	protected class DataSegmentPermissions
	{
		private static final int DISALBED = 0;
		private final int MAX_INDEX;
		private final long permissions;
		
		public DataSegmentPermissions( long permissions )
		{
			this.permissions = permissions;
			MAX_INDEX = 64;
		}
		
		/**
		 * Types outside 0 to 63 are refused; with a mask of 5 (binary 101), types 0 and 2 pass and
		 * type 1 does not.
		 */
		public boolean HasPermission( int type )
		{
			return !(type >= 0 && type < MAX_INDEX) ? false : (permissions & (1L << type)) != DISALBED;
		}
	}
	
	public long getPstnCid() {
		return pstnCid;
	}

	public void setPstnCid(long pstnCid) {
		this.pstnCid = pstnCid;
	}
	
	/**
	 * Reads the JSON array that ParseDIDs stores; on a parse error it logs and returns whatever
	 * was added before the failure, often an empty list.
	 */
	public static List<String> GetUserDIDList()
	{
		List<String> didNumbers = new ArrayList<String>();
		try
		{			
			String didString = Preferences.getString(Preference.UserDIDList);

			
			if( didString != null && !didString.equalsIgnoreCase(""))
			{
				JSONArray jsp = new JSONArray(didString);
				for( int i = 0; i < jsp.length(); i++)
				{
					didNumbers.add(jsp.getString(i));
				}
			}
		}
		catch(Exception e)
		{
			Session.logMessage(logTag, "Invalid Virtual SIM Prefixes.");
		}

		return didNumbers;
	}
	
	public static int GetUserDIDCount()
	{
		return GetUserDIDList().size();
	}
	
	/**
	 * Stores the non-empty entries as a JSON array and returns true whenever the split yields at
	 * least one entry; "," splits to nothing, so UserCID becomes pstnCid and the method returns
	 * false.
	 */
	private boolean ParseDIDs(String DIDS)
	{
		if ( DIDS.length() > 0 )
		{
			String[] didStrings = DIDS.split( "," );
			if(didStrings.length > 0)
			{
				String currentCID = String.valueOf(Preferences.getLong(Preference.UserCID));
				boolean oldCIDIsValid = false;
				JSONArray didArray = new JSONArray();
				
				for ( String number : didStrings )
				{
					// The current CID is compared as text, so a zero CID matches only an entry
					// "0".
					if(currentCID.equalsIgnoreCase(number))
						oldCIDIsValid = true;
						
					if( !number.equalsIgnoreCase("") )
					{
						didArray.put(number);
					}
				}
				
				
				Preferences.setString(Preference.UserDIDList, didArray.toString());
				
				// The current CID is replaced when it is absent from the list or is zero.
				if( !oldCIDIsValid || Preferences.getLong(Preference.UserCID) == 0)
				{
					try
					{
					Long newCID;
					// The first entry may be empty (",123"), which throws NumberFormatException;
					// the error is logged and UserCID is left unchanged.
					newCID = Long.valueOf(didStrings[0]);
					
					Preferences.setLong(Preference.UserCID, newCID);
					
					}
					catch(NumberFormatException e)
					{
						Session.logMessage(logTag, "Invalid long in DID list.");
					}
				}
				
				return true;
			}
			else
			{
				Preferences.setLong(Preference.UserCID, pstnCid);
			}
			
		}
		else
		{
			Preferences.setLong(Preference.UserCID, pstnCid);
		}
		return false;
	}
}

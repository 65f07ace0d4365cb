/*
 * Reads and decodes the node server's binary replies over a TCPSocket, and builds the device
 * string and caller ID that go out with requests. GetVersionAndSalt reads an 8-byte greeting.
 * HandleFinalResponse and ReceiveResponse then parse the same 8-byte little-endian header: data
 * size, reply size, generic count and final flag. That header is followed by a payload of decoded
 * strings. HandleFinalResponse keeps the last reply and generic strings in instance fields read
 * through the getters, while ReceiveResponse returns them in a NodeResponse instead.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import android.os.Build;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.layout.CountryCodeHelper;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DataMessageObfuscator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NodeRequestHelper {

	private int version;
	private byte[] salt;
	/**
	 * Last decoded reply text from HandleFinalResponse; each header round that carries a reply
	 * overwrites it.
	 */
	private String nodeReply;
	private ArrayList<String> genericResponse;
	/**
	 * Signed byte taken from the header, so a count above 127 reads as negative and the generic
	 * loop in HandleFinalResponse then runs zero times.
	 */
	private byte genericCount;
	/**
	 * Appended after every field in GetPhoneData, including the last one.
	 */
	protected static final String GenericSeperator = ";";
	/**
	 * With automatic selection on, the first DID whose country prefix matches the stored UserCID
	 * yields UserCID, and one whose prefix matches the destination yields that DID. Otherwise, or
	 * if nothing matched, a nonzero UserCID is used, then the first DID. An empty string comes
	 * back only when the user has no DIDs.
	 */
	public String GetCallerId(long destinationUserext) {
		String callerId = "";
		NodeUserInfo userInfo = ServerHub.userInfo;
		List<String> dids = NodeUserInfo.GetUserDIDList();
		
		//If the user has no DIDs, there is no CallerID
		if(dids == null || dids.size() <= 0) return callerId;
		
		
		CountryCodeHelper cch = new CountryCodeHelper(); 
		final List<String> countryCodesList = new ArrayList<String>();
		cch.ReadCountryCodes(MainActivity.getInstance(), countryCodesList, new ArrayList<String>(), new ArrayList<String>());
		// Ascending length order, so the inner loop takes the shortest country code that prefixes
		// a DID; with codes "3" and "31", DID "3161" gets prefix "3".
		Collections.sort(countryCodesList, new Comparator<String>()
				{
 					@Override
					public int compare(String lhs, String rhs) {
 						return(lhs.length() == rhs.length()) ? 0 : lhs.length() > rhs.length() ? 1 : -1;					
					}
				});
		callerId = "";

		final boolean usesAutomaticCallerIdSelection = MainActivity.getInstance().getResources().getBoolean(R.bool.Preference_Uses_Automatic_CallerId_Selection);
		if (usesAutomaticCallerIdSelection) {
			// Take the right caller ID depending on the destination userext
			
			String didprefix;
			
			for (String did : dids) {
				// Calculate the prefix by comparing the DID with all
				// countrycodes
				didprefix = "";
				// If no code prefixes the DID, didprefix stays empty and startsWith("") is true,
				// so the UserCID check below picks the UserCID value.
				for (String countryCode : countryCodesList)
					if (did.startsWith(countryCode)) {
						didprefix = countryCode;
						break;
					}

				// Take the right myid or registered number for the caller ID
				if (String.valueOf(Preferences.getLong(Preference.UserCID)).startsWith(didprefix)) {
					callerId = String.valueOf(Preferences.getLong(Preference.UserCID));
					break;
				}
				if (String.valueOf(destinationUserext).startsWith(didprefix)) {
					callerId = did;
					break;
				}
			}
		}
		// Reached when automatic selection is off or no DID matched; a zero UserCID counts as
		// unset.
		if (callerId.isEmpty() && Preferences.getLong(Preference.UserCID) != 0) {
			callerId = String.valueOf(Preferences.getLong(Preference.UserCID));
		}
		if (callerId.isEmpty()) {
			callerId = dids.get(0);
		}
		return callerId;
	}
	

	/**
	 * Licence status and timestamp share one field joined by ','; with manufacturer "X" and brand
	 * "Y" the string starts "X;Y;".
	 */
	public static String GetPhoneData()
	{
		String data = "";
		data += Build.MANUFACTURER+GenericSeperator;
		data += Build.BRAND+GenericSeperator;
		data += Build.MODEL+GenericSeperator;
		data += Build.VERSION.RELEASE+GenericSeperator;
		data += Session.IMEI+GenericSeperator;
		data += Session.SimNumber+GenericSeperator;
		data += Session.AppVersion+GenericSeperator;
		data += Session.StorePlatform+GenericSeperator;
		data += Session.LicenceStatus + "," + Session.LicenceTimeStamp + GenericSeperator;
		return data;
	}


	/**
	 * Bytes 0-3 are a little-endian int version and bytes 4-7 the salt, which is both stored and
	 * returned for building the request.
	 */
	public byte[] GetVersionAndSalt(TCPSocket socket) throws SocketTimeoutException,IOException {

	
		
		byte[] versionAndSalt = new byte[8];
		byte[] saltBytes = new byte[4];
		socket.Receive(versionAndSalt, versionAndSalt.length,TCPSocket.ReceiveTimeout);
		
		ByteBuffer bb = ByteBuffer.wrap(versionAndSalt);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		setVersion(bb.getInt());
		bb.get(saltBytes);
		
		setSalt(saltBytes);
		return saltBytes;

	}

	protected NodeStatus GetReplyCode(byte replyByte)
	{
		return NodeStatus.nodeStatusFromProtocolValue(replyByte);
	}

	/**
	 * Uses the status byte read from the socket when waitForReply is set, otherwise the given
	 * reply. It then consumes header and payload rounds until a header's final flag equals 1.
	 * KeepOpen hands the socket to RegistrationThread_v2.SwapSocket and maps its result to OK or
	 * Error. Any other status sends CloseSocket and returns OK.
	 */
	public NodeStatus HandleFinalResponse(TCPSocket socket,boolean waitForReply,NodeStatus reply) throws SocketTimeoutException,IOException
	{
		byte finalResponse;
		boolean result;
		int dataSize;
		short replySize;

		NodeStatus nodeStatus;

		if(waitForReply)
			nodeStatus = NodeStatus.nodeStatusFromProtocolValue(socket.ReadByte());
		else
			nodeStatus = reply;

		// Decided before the rounds are read; only KeepOpen keeps the socket for reuse afterwards.
		if (nodeStatus == NodeStatus.KeepOpen)
			result = true;
		else
			result = false;
		byte[] finalHeader = new byte[8];
		ByteBuffer bb = ByteBuffer.wrap(finalHeader);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		do
		{
			socket.Receive(finalHeader, finalHeader.length,TCPSocket.ReceiveTimeout);
			// Rewind so each round reparses the reused header array from offset 0.
			bb.rewind();
			dataSize = bb.getInt();
			replySize = bb.getShort();
			setGenericCount(bb.get());
			finalResponse = bb.get();

			// Bounds dataSize before allocating, so a bad header cannot make the buffer larger
			// than its own sizes allow.
			if (dataSize > maxDataSize(replySize, getGenericCount()))
				throw new IOException("Invalid data size: " + dataSize);

			if (dataSize > 0)
			{
				byte[] data = new byte[dataSize];
				socket.Receive(data, data.length,TCPSocket.ReceiveTimeout);
				ByteBuffer bbData = ByteBuffer.wrap(data);
				bbData.order(ByteOrder.LITTLE_ENDIAN);

				// Payload order is the reply bytes first, then each generic part as a 2-byte
				// little-endian length followed by that many bytes.
				if (replySize > 0)
				{
					byte[] nodeReply = new byte[replySize];
					bbData.get(nodeReply);
					DataMessageObfuscator dobs = new DataMessageObfuscator();
					setNodeReply(new String(dobs.deObfuscateByteArray(nodeReply)));
				}
				if (getGenericCount() > 0)
				{
					
					// A fresh list per round, so only the last round's generic strings remain
					// readable.
					setGenericResponse(new ArrayList<String>());

					for (int i = 0; i < getGenericCount(); i++)
					{
						
						String str = "";
						short s = bbData.getShort();

						// A zero or negative length adds an empty string, keeping one list entry
						// per counted part.
						if (s > 0)
						{
							byte[] genericData = new byte[s];
							bbData.get(genericData);
							DataMessageObfuscator dobs = new DataMessageObfuscator();
							str = new String(dobs.deObfuscateByteArray(genericData));
						}
						getGenericResponse().add(str);
					}
				}
			}
		} while (finalResponse != 1);

		if (result)
		{
			if (RegistrationThread_v2.SwapSocket(socket) == true)
				return NodeStatus.OK;
			else
				return NodeStatus.Error;
		}
		else
		{
			// A failure to send the close byte is ignored and OK is still returned.
			try {
				socket.Send(NodeStatus.CloseSocket.getProtocolValue());
			} catch (Exception e) {
			}
			return NodeStatus.OK;
		}
	}

	/**
	 * Single-round counterpart of HandleFinalResponse: reads a status byte, one header and its
	 * payload without touching the instance fields. The final flag is passed on as a boolean
	 * instead of driving a loop.
	 */
	public INodeReserveResponse ReceiveResponse(TCPSocket socket) throws SocketTimeoutException, IOException
	{
		
		int returnValue, dataSize, finalResponse, genericCount;

		short nodeReplySize, genericSize;

		returnValue = socket.ReadByte();
		String nodeReply = "";
		List<String> genericParts;
		byte[] finalHeader = new byte[8];
		
		ByteBuffer finalHeaderByteBuffer = ByteBuffer.wrap(finalHeader);
		finalHeaderByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		socket.Receive(finalHeader, finalHeader.length,TCPSocket.ReceiveTimeout);
		
		// Receive headers
		dataSize = finalHeaderByteBuffer.getInt();
		nodeReplySize = finalHeaderByteBuffer.getShort();
		genericCount = finalHeaderByteBuffer.get();
		finalResponse = finalHeaderByteBuffer.get();
		if (dataSize > maxDataSize(nodeReplySize, genericCount))
			throw new IOException("Invalid data size: " + dataSize);
		genericParts = new ArrayList<String>(genericCount);
		if (dataSize > 0)
		{
			byte[] data = new byte[dataSize];
			socket.Receive(data, data.length,TCPSocket.ReceiveTimeout);
			ByteBuffer dataByteBuffer = ByteBuffer.wrap(data);
			dataByteBuffer.order(ByteOrder.LITTLE_ENDIAN);  
			if (nodeReplySize > 0)
			{
				DataMessageObfuscator dobs = new DataMessageObfuscator();
				byte[] nodeReply2 = new byte[nodeReplySize];
				dataByteBuffer.get(nodeReply2);
				nodeReply = new String(dobs.deObfuscateByteArray(nodeReply2));
			}
			if (genericCount > 0)
			{
				for (int i = 0; i < genericCount; i++)
				{
					String str = "";
					genericSize = dataByteBuffer.getShort();
					if (genericSize > 0)
					{
						DataMessageObfuscator dobs = new DataMessageObfuscator();
						byte[] genericData = new byte[genericSize];
						dataByteBuffer.get(genericData);
						str = new String(dobs.deObfuscateByteArray(genericData));
					}
					genericParts.add(str);
				}
			}
		}

		return NodeResponse.getInstance(returnValue, nodeReply,genericParts,finalResponse == 1);
	}


	/**
	 * Largest payload the header can describe: the reply bytes plus, for each generic part, a
	 * 2-byte length and up to Short.MAX_VALUE bytes, with negatives clamped to 0. For example,
	 * replySize 10 and count 2 give 10 + 2*32769 = 65548.
	 */
	private static int maxDataSize(short replySize, int genericCount) {
		return Math.max(replySize, 0) + Math.max(genericCount, 0) * (2 + Short.MAX_VALUE);
	}


	public String getNodeReply() {
		return nodeReply;
	}


	public void setNodeReply(String nodeReply) {
		this.nodeReply = nodeReply;
	}


	public byte[] getSalt() {
		return salt;
	}


	public void setSalt(byte[] salt) {
		this.salt = salt;
	}


	public int getVersion() {
		return version;
	}


	public void setVersion(int version) {
		this.version = version;
	}



	public ArrayList<String> getGenericResponse() {
		return genericResponse;
	}


	public void setGenericResponse(ArrayList<String> genericResponse) {
		this.genericResponse = genericResponse;
	}


	public byte getGenericCount() {
		return genericCount;
	}


	public void setGenericCount(byte genericCount) {
		this.genericCount = genericCount;
	}
	

}

/*
 * Builds the Route request that asks the node to reserve a call to a destination user. Five
 * generic-data strings describe the call: a routing mode, an optional collect-call marker, the
 * phone description, the caller id looked up for the destination, and optional SMS text. The
 * registration data is sixteen little-endian bytes: a zero long followed by a data-message token.
 * alreadyrerouted is passed to Header_v2 unchanged.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

public class ReserveNodeRequestData extends NodeRequestData {
	private static final int ReserveRequestRegistrationDataSize = Long.SIZE/8 + Long.SIZE/8;
	protected static final int FileSize = 0;
	protected final static byte GenericCount = 5;
	protected static final String CollectCall = "CollectCall";
	protected final static String Phone = "Phone";
	protected final static String ClientRouting = "ClientRouting";
	protected final static String Line = "Line";
	protected final static String Surf = "Surf";
	/**
	 * When not null or empty, this overrides the uselines choice in the routing-mode entry.
	 */
	protected final String surfUrl;
	

	public ReserveNodeRequestData(byte[] salt, long destinationUserExt, boolean uselines, boolean alreadyrerouted, boolean forceCollectCall, String smsTxt, String surfUrl ) {
		this.surfUrl = surfUrl;
		byte[][] genericData = GetGenericData(uselines, destinationUserExt, forceCollectCall, smsTxt);
		byte[] registrationData = GetRegistrationData();

		Header_v2 header = new Header_v2(salt, InstructionsNode.Route, destinationUserExt, FileSize, GenericCount,
				genericData, registrationData, alreadyrerouted);
		headerBytes = new byte[header.getData().length];
		ByteBuffer bufHeader = ByteBuffer.wrap(headerBytes);
		bufHeader.order(ByteOrder.LITTLE_ENDIAN);
		bufHeader.put(header.getData());
	}

	private String GetAddId(){
			return "";
	}
	
	protected byte[][] GetGenericData(boolean uselines, long destinationUserExt, boolean forceCollectCall, String smsTxt) {
		NodeRequestHelper nodeRequestHelper = new NodeRequestHelper();
		String phoneData = NodeRequestHelper.GetPhoneData();
		String callerId = nodeRequestHelper.GetCallerId(destinationUserExt);
		String addId = GetAddId();
		String[] stringsGenericData = new String[GenericCount];
		
		stringsGenericData[0] = ClientRouting;
		// Either "CollectCall" or an empty entry, chosen only by forceCollectCall.
		stringsGenericData[1] = forceCollectCall ? CollectCall : "";
		stringsGenericData[2] = phoneData;
		stringsGenericData[3] = callerId;
		stringsGenericData[4] = addId;
		
		// The mode is appended to "ClientRouting", and a surf URL takes precedence over lines. For
		// example, no URL with uselines true gives "ClientRoutingLine", and a URL gives
		// "ClientRoutingSurf:" followed by the URL.
		if(Strings.isNotNullAndNotEmpty(surfUrl)){
			stringsGenericData[0] += Surf+":"+surfUrl;
		}else if ( uselines == true ) {
			stringsGenericData[0] += Line;
		} else {
			stringsGenericData[0] += Phone;
		}

		
		// Rows are replaced by getBytes results below, so these inner sizes are not kept.
		byte[][] genericCharData = new byte[GenericCount][Collections.max( Arrays.asList(stringsGenericData[0].getBytes().length,
																																											phoneData.getBytes().length,
																																											addId.getBytes().length))];
		
		genericCharData[0] = stringsGenericData[0].getBytes();
		genericCharData[1] = stringsGenericData[1].getBytes();
		genericCharData[2] = stringsGenericData[2].getBytes();
		genericCharData[3] = stringsGenericData[3].getBytes();
		// The fifth entry carries the SMS text, not addId; null or whitespace-only text sends an
		// empty entry.
		genericCharData[4] = Strings.isNullOrWhitespace(smsTxt) ? "".getBytes() : smsTxt.getBytes();

		return genericCharData;
	}

	protected byte[] GetRegistrationData() {
		ByteBuffer bufRegistrationData = ByteBuffer.allocate(ReserveRequestRegistrationDataSize);
		bufRegistrationData.order(ByteOrder.LITTLE_ENDIAN);
		// The first eight bytes stay zero; only the second long carries a value, taken from
		// DataMessageId.createToken each time a request is built.
		bufRegistrationData.putLong(0);
		bufRegistrationData.putLong(DataMessageId.createToken());
		return bufRegistrationData.array();
	}

}

/*
 * Builds the node request that stores a data message for one recipient: four generic-data entries,
 * a 16-byte registration block and a Header_v2 with the PutDataMessage instruction. The message
 * payload is kept apart from the header. GetHeader returns the built header, and GetMessage
 * returns the payload bytes as transformed in the constructor, so callers send the two parts
 * themselves.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PutDataNodeRequestData extends NodeRequestData {

	protected static final int FileSize = 0;
	protected static final byte GenericCount = 4;
	
	protected byte[] messageBytes;

	public PutDataNodeRequestData(byte[] salt, 
								  long recipientId,
								  RawDataMessage_v2 dataMessage,
								  long messageId) {
		// Registration data is the message id followed by the single recipient id: 16 bytes in
		// little-endian order.
		byte[] registrationData = GetRegistrationData(messageId, new long[]{recipientId});
		String type = dataMessage.toString();
		short typeLength = (short) type.length();
		ByteBuffer bufferType = ByteBuffer.allocate(typeLength);
		bufferType.order(ByteOrder.LITTLE_ENDIAN);
	    bufferType.put(type.getBytes());
		
		// A credit-transfer segment takes precedence over an email-to segment when both exist;
		// with neither, slot 1 stays empty.
		RawDataMessageSegment_v2 creditTransferSegment;
		creditTransferSegment = dataMessage.GetSegmentByType(DataMessageSegmentType.CreditTransfer.getProtocolValue());
		final RawDataMessageSegment_v2 emailToSegment = dataMessage.GetSegmentByType(DataMessageSegmentType.EmailTo.getProtocolValue());
		
		NodeRequestHelper nodeRequestHelper = new NodeRequestHelper();
		String callerIdStr = nodeRequestHelper.GetCallerId(recipientId);
		
		byte[][] genericData;
		if( creditTransferSegment != null ){
			ByteBuffer creditTransfer = ByteBuffer.wrap(creditTransferSegment.GetData());
			creditTransfer.order(ByteOrder.LITTLE_ENDIAN);
			// The leading 8-byte long is read so that the position moves on to the 4-byte amount
			// at offset 8; an amount of 250 is sent as the bytes of the text "250".
			long fromId = creditTransfer.getLong();
			String transferAmount = String.valueOf(creditTransfer.getInt());
			ByteBuffer bufferAmount = ByteBuffer.allocate(transferAmount.length());
			bufferAmount.order(ByteOrder.LITTLE_ENDIAN);
			bufferAmount.put(transferAmount.getBytes());
			// All three branches use the same slot layout: 0 is the message's type text, 1 the
			// segment-specific value, 2 empty, and 3 the caller id looked up for the recipient.
			genericData = new byte[GenericCount][];	
			genericData[0] = bufferType.array();
			genericData[1] = bufferAmount.array();
			genericData[2] = "".getBytes();
			genericData[3] = callerIdStr.getBytes();
		}else if( emailToSegment!=null){
			genericData = new byte[GenericCount][];	
			genericData[0] = bufferType.array();
			genericData[1] = emailToSegment.GetData();
			genericData[2] = "".getBytes();
			genericData[3] = callerIdStr.getBytes();
		}else{
			genericData = new byte[GenericCount][];	
			genericData[0] = bufferType.array();
			genericData[1] = "".getBytes();
			genericData[2] = "".getBytes();
			genericData[3] = callerIdStr.getBytes();
		}
		
		Header_v2 header = new Header_v2(salt, 
										 						InstructionsNode.PutDataMessage, 
										 recipientId, 
										 dataMessage.GetLength(),
										 GenericCount,
										 genericData,
										 registrationData,
										 false);
		headerBytes = header.getData();
		DataMessageObfuscator dataMessageObfuscator = new DataMessageObfuscator();
		messageBytes = dataMessageObfuscator.obfuscateByteArray(dataMessage.GetBytes());
	}

	@Override
	public byte[] GetHeader() {
		return headerBytes;
	}
	
	public byte[] GetMessage(){
		return messageBytes;
	}
	
	/**
	 * Sized as 8 bytes for the message id plus 8 per recipient, for example 24 bytes for two
	 * recipients; every byte is written, so array() returns no spare bytes.
	 */
	protected byte[] GetRegistrationData(long messageId, long[] recipientUserExt) {
		ByteBuffer registrationData = ByteBuffer.allocate(
				8 + recipientUserExt.length * Long.SIZE/8);
		registrationData.order(ByteOrder.LITTLE_ENDIAN);

		registrationData.putLong(messageId);
		for( int i = 0; i<recipientUserExt.length; i++ ){
			registrationData.putLong(recipientUserExt[i]);
		}
		return registrationData.array();
	}
}

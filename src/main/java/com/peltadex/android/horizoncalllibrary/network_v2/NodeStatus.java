/*
 * Maps the signed status bytes of the node protocol to named statuses. Each status carries an
 * error flag and an optional Android string resource for its message. nodeStatusFromProtocolValue
 * scans the constants in declaration order, so the order of this list decides which name a byte
 * decodes to.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.R;

public enum NodeStatus {
	VlaMode((byte)0,false,0),
	OK((byte)-56, false, 0), 
	OK_ExtraCost((byte)-55,false,0), 
	Rereoute((byte)1,false,0), 
	ReservedPhone((byte)2,false,0), 
	ReservedLine((byte)3,false,0), 
	/**
	 * Shares byte 3 with ReservedLine, which is declared first, so a lookup of 3 yields
	 * ReservedLine.
	 */
	WrongPin((byte)3,true,R.string.Error_Wrong_PIN), 
	Reserved((byte)4,false,0), 
	/**
	 * Shares byte 4 with Reserved, which is declared first, so a lookup of 4 yields Reserved.
	 */
	Busy((byte)4,true,R.string.Error_Busy), 
	NotReserved((byte)5,false,0), 
	/**
	 * Carries a message resource even though isError is false.
	 */
	Cancel((byte)6,false,R.string.Error_Cancel), 
	No((byte)7,false,0), 
	Ack((byte)8,false,0), 
	RetryLater((byte)9,false,0),
	AckSeen((byte)10,false,0),
	AckTyping((byte)11,false,0),
	CloseSocket((byte)12,false,0),
	KeepOpen((byte)13,false,0),
	ReserveBusy((byte)14, false,R.string.Error_Busy), 
	OutOfCredit((byte)23, true,R.string.Error_Out_Of_Credit),
	Error((byte)-1, true,R.string.Error_Cannot_Connect), 
	InvalidSignature((byte)-2, true,R.string.Error_Cannot_Connect), 
	WrongVersion((byte)-3, true,R.string.Error_Wrong_Version), 
	UnknownInstruction((byte)-4, true,R.string.Error_Wrong_Request), 
	InvalidHeader((byte)-5, true,R.string.Error_Server_Error), 
	GenericDataTooBig((byte)-6, true,R.string.Error_Server_Error),
	DatabaseError((byte)-7, true,R.string.Error_Server_Error),
	NoRoute((byte)-8,true,0), 
	None((byte)-9,true,0), 
	SocketError((byte)-10,true,R.string.Error_Network_Error), 
	NoCredit((byte)-11, true,R.string.Error_Out_Of_Credit), 
	Unknown((byte)-12,true,0), 
	NotConnected((byte)-13,true,R.string.Error_No_Connection), 
	NotFound((byte)-14, true,R.string.Error_Not_Found), 
	IpOutOfRange((byte)-15, true,R.string.Error_Wrong_IP), 
	NoBillingId((byte)-16, true,R.string.Error_Wrong_Billing_Id), 
	InvalidBillingId((byte)-17, true,R.string.Error_Invalid_Billing_Id), 
	NotAvailable((byte)-18, true,R.string.Error_Not_Available),
	NoAnswer((byte)-19, true,R.string.Error_No_Answer);


	private final byte protocolValue;
	private boolean isError = false;
	private int androidStringReference = 0;
	
	private NodeStatus(byte protocolValue, boolean isError, int androidStringReference) {
		this.protocolValue = protocolValue;
		this.isError = isError;
		this.androidStringReference = androidStringReference;
	}

	public byte getProtocolValue() {
		return protocolValue;
	}

	/**
	 * Returns an empty string when the constant has no resource (0) or when activity is null.
	 */
	public String getCallActivityErrorMessage(Activity activity) {
		String errorMessage = "";
		if(androidStringReference != 0) {
			if(activity != null) {
				errorMessage = activity.getString(androidStringReference);
			}
		}
		return errorMessage;
	}

	/**
	 * A linear scan that returns the first match; a byte with no constant, such as 15, gives
	 * Unknown.
	 */
	public static NodeStatus nodeStatusFromProtocolValue(
			byte protocolValue) {

		NodeStatus[] nodeStatuss = NodeStatus.values();
		for (int i = 0; i < nodeStatuss.length; i++) {
			if (nodeStatuss[i].getProtocolValue() == protocolValue) {
				return nodeStatuss[i];
			}
		}

		return NodeStatus.Unknown;
	}

	public boolean isError() {
		return isError;
	}
	
}

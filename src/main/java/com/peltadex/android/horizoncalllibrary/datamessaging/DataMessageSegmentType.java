/*
 * Maps the protocol byte of each data-message segment to an enum constant and back.
 * getProtocolValue gives the byte for a constant. valueOf(byte) looks the byte up in a table that
 * a static block fills once after all constants exist, and returns Unknown for any byte that no
 * constant uses.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public enum DataMessageSegmentType {
	Text((byte)0),
	VoiceMail((byte)0x1),
	Sms((byte)0x2),
	Jpeg((byte)0x3),
	Png((byte)0x4),
	Mp4((byte)0x5),
	From((byte)0x6),
	Duration((byte)0x7),
	FileName((byte)0x8),
	Binary((byte)0x9),
	CreditRefresh((byte)0xA),
	CreditUpdate((byte)0xB),
	CreditTransfer((byte)0xC),
	Style((byte)0xD),
	GroupManagement((byte)0xE),
	ByteFlag_1((byte)0xF),
	RequestAck((byte)0x10),
	Receipt((byte)0x11),
	CarbonCopy((byte)0x12),
	GpsCoords((byte)0x13),
	Advert((byte)0x14),
	GroupDetails((byte)0x15),
	MetaData((byte)0x16),
	TypingOrSeen((byte)0x17),
	RecallMessage((byte)0x18),
	EmailTo((byte)0x19),
	EmailSubject((byte)0x1A),
	EmailFrom((byte)0x1B),
	MetaDataRequest((byte)0x1C),
	CallerId((byte)0x1D),
	VoiceMailGreeting((byte)0x1E),
	ProgressMedia((byte)0x1F),
	Mp3((byte)0x20),
	NewJoiner((byte)0x21),
	GenericDataUpdate((byte)0x22),
	Sticker((byte)0x23),		
	Unknown((byte)0x7F);

	private final byte protocolValue;
	/**
	 * Keyed by the boxed protocol byte. The lint suppression keeps a HashMap where a SparseArray
	 * would otherwise be suggested.
	 */
	@SuppressLint("UseSparseArrays")
	private static final Map<Byte, DataMessageSegmentType> byteToTypeMap = new HashMap<Byte, DataMessageSegmentType>();

	/**
	 * A byte that no constant uses, such as 0x30, gives Unknown instead of null; 0x7F also gives
	 * Unknown, because that constant owns it.
	 */
	public static DataMessageSegmentType valueOf(byte byteValue) {
		DataMessageSegmentType type = byteToTypeMap.get(byteValue);

		if (type == null) {
			type = Unknown;
		}

		return type;
	}

	DataMessageSegmentType(byte protocolValue) {
		this.protocolValue = protocolValue;
	}

	public byte getProtocolValue() {
		return protocolValue;
	}

	static {
		// Enum constants are built before a static block runs, so values() is complete here. Each
		// byte gets one entry, so two constants sharing a byte would leave only the later one
		// mapped.
		for (DataMessageSegmentType segmentType : DataMessageSegmentType.values()) {
			byteToTypeMap.put(segmentType.getProtocolValue(), segmentType);
		}
	}
}

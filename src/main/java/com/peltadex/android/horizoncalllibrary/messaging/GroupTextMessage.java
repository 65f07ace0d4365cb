/*
 * Group-conversation message built on DbMessage, plus static prefixes used to recognize group
 * numbers. The sender-based constructors force the incoming direction and store the sender in
 * reference2. As a result those numbers go through inbound completion in the parent constructor.
 */
package com.peltadex.android.horizoncalllibrary.messaging;

public class GroupTextMessage extends DbMessage {
    
    public static String openBrace = "<";
    public static String closingBrace = ">";
    
    public GroupTextMessage(String _number, int _direction, String _message,
	    byte _type, String _date, String _date2, int _status, boolean _isNew,
	    String _reference, String _reference2, long _messageId,
	    long _headerId, boolean _isCarbonCopy) {
	super(_number, _direction, _message, _type, _date, _date2, _status,
		_isNew, _reference, _reference2, _messageId, _headerId,
		_isCarbonCopy);
    }

    public GroupTextMessage(String _number, int _direction, String _message,
	    byte _type, String _date, int _status, boolean _isNew,
	    String _reference, String _reference2, long _messageId,
	    long _headerId, boolean _isCarbonCopy) {
	this(_number, _direction, _message, _type, _date, _date, _status,
		_isNew, _reference, _reference2, _messageId, _headerId,
		_isCarbonCopy);
    }

    public GroupTextMessage(String _number, long _senderUserext, String _message,
	    byte _type, String _date, String _date2, int _status, boolean _isNew,
	    String _reference, long _messageId,
	    long _headerId, boolean _isCarbonCopy) 
    {
	// The sender id becomes reference2 as decimal text, so a sender of 42 is read back from
	// getReference2 as "42".
	super(_number, Direction.INCOMING, _message, _type, _date, _date2, _status,
		_isNew, _reference, String.valueOf(_senderUserext), _messageId, _headerId,
		_isCarbonCopy);
    }

    public GroupTextMessage(String _number, long _senderUserext, String _message,
	    byte _type, String _date, int _status, boolean _isNew,
	    String _reference, long _messageId,
	    long _headerId, boolean _isCarbonCopy) {
	// Uses the single date for both date fields, as the parent's shorter constructor does.
	this(_number, _senderUserext, _message, _type, _date, _date, _status, _isNew, _reference, _messageId, _headerId, _isCarbonCopy);
    }

    @Override
    public String getFormattedMessage() {
	return message;
    }

    protected String groupId;
    /**
     * These prefixes are static and not final, so reassigning GroupNumber or
     * InternationGroupNumber changes what IsGroupMessage accepts.
     */
    protected static String GroupNumber = "999";
    protected static String PlusGroupNumber = "+999";
    public static String InternationGroupNumber = "00999";
    protected static String HashGroupNumber = "#999";

    /**
     * Tests only the GroupNumber and InternationGroupNumber prefixes; PlusGroupNumber and
     * HashGroupNumber are not checked. A null number throws NullPointerException.
     */
    public static boolean IsGroupMessage(String number) {
	return number.startsWith(GroupNumber) || number.startsWith(InternationGroupNumber);
    }
}

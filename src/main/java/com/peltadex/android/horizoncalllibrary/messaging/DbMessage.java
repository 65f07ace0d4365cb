/*
 * Holds one stored message with its number, direction, text, dates, status, references, ids and
 * carbon-copy flag, with all of these fixed at construction. The full constructor rejects a null
 * number. When ViewContactActivity.isNotAnEmailAddress accepts the number, the constructor
 * rewrites it through ServerHub.callDetails according to direction before storing it. A second
 * constructor builds a placeholder whose real content is a Future that later yields the full
 * IDbMessage, and setFutureMessageResult can swap that Future afterwards. equals and hashCode
 * cover every field, including the Future.
 */
package com.peltadex.android.horizoncalllibrary.messaging;

import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.util.concurrent.Future;

public class DbMessage implements IDbMessage {
    protected final String number;
    protected final int direction;
    protected final String message;
    protected final byte type;
    protected final String date;
    protected final String date2;
    protected final int status;
    protected final boolean isNew;
    protected final String reference;
    protected final String reference2;
    protected final long messageId;
    protected final long headerId;
    private final boolean isCarbonCopy;
    /**
     * The only non-final field; it stays null unless the Future constructor or
     * setFutureMessageResult assigns it.
     */
    protected Future<IDbMessage> futureMessage;

    public DbMessage(String _number, int _direction, String _message,
	    byte _type, String _date, String _date2, int _status, boolean _isNew,
	    String _reference, String _reference2, long _messageId,
	    long _headerId, boolean _isCarbonCopy) throws IllegalArgumentException {
	// Checked before any normalization, so the dialling helpers never receive null.
	if (_number == null)
	    throw new IllegalArgumentException("Message Number cannot be null");

	// Only numbers that pass the check are rewritten. Incoming kinds go through
	// CompleteInboundPhoneNumber and outgoing kinds through ApplyDiallingRules. A direction
	// outside these four constants keeps the number as passed.
	if (ViewContactActivity.isNotAnEmailAddress(_number))
	    switch (_direction) {
	    case Direction.INCOMING:
	    case Direction.INCOMING_SMS:
		_number = ServerHub.callDetails.CompleteInboundPhoneNumber(_number);
		break;

	    case Direction.OUTGOING:
	    case Direction.OUTGOING_SMS:
		_number = ServerHub.callDetails.ApplyDiallingRules(_number);
		break;
	    }

	// Stores the rewritten value, so getNumber can differ from the argument the caller supplied.
	number = _number;
	direction = _direction;
	message = _message;
	type = _type;
	date = _date;
	date2 = _date2;
	status = _status;
	isNew = _isNew;
	reference = _reference;
	reference2 = _reference2;
	messageId = _messageId;
	headerId = _headerId;
	isCarbonCopy = _isCarbonCopy;
    }

    /**
     * Placeholder whose strings are empty and numbers zero; no null check or number rewriting
     * runs, and the real message is reached through getFutureMessageResult.
     */
    public DbMessage(Future<IDbMessage> lenghtyDownloadedMessage) {
	futureMessage = lenghtyDownloadedMessage;
	number = "";
	direction = 0;
	message = "";
	type = 0;
	date = "";
	date2 = "";
	status = 0;
	isNew = false;
	reference = "";
	reference2 = "";
	messageId = 0;
	headerId = 0;
	isCarbonCopy = false;
    }

    public DbMessage(String _number, int _direction, String _message,
	    byte _type, String _date, int _status, boolean _isNew,
	    String _reference, String _reference2, long _messageId,
	    long _headerId, boolean _isCarbonCopy) {
	// Passes the one date for both date and date2, so getDate2 returns the same string as getDate;
	// the null check and rewriting still apply.
	this(_number, _direction, _message, _type, _date, _date, _status,
		_isNew, _reference, _reference2, _messageId, _headerId,
		_isCarbonCopy);
    }

    /**
     * Leaves futureMessage null, unlike the Future constructor.
     */
    public DbMessage() {
	number = "";
	direction = 0;
	message = "";
	type = 0;
	date = "";
	date2 = "";
	status = 0;
	isNew = false;
	reference = "";
	reference2 = "";
	messageId = 0;
	headerId = 0;
	isCarbonCopy = false;
    }

    public String getNumber() {
	return number;
    }

    public int getDirection() {
	return direction;
    }

    public String getMessage() {
	return message;
    }

    public byte getType() {
	return type;
    }

    public String getDate() {
	return date;
    }

    public String getDate2() {
	return date2;
    }

    public int getStatus() {
	return status;
    }

    public boolean isNew() {
	return isNew;
    }

    public String getReference() {
	return reference;
    }

    public String getReference2() {
	return reference2;
    }

    /**
     * All three are built from the no-argument constructor and hold identical values, so equals
     * and hashCode cannot tell them apart; only a reference comparison with == can.
     */
    public static final IDbMessage TYPING_MESSAGE = new DbMessage();
    public static final IDbMessage RECALL_MESSAGE = new DbMessage();
    public static final IDbMessage NEW_JOINER_MESSAGE = new DbMessage();

    @Override
    public String getFormattedMessage() {
	return message;
    }

    @Override
    public long getMessageId() {
	return messageId;
    }

    @Override
    public long getHeaderId() {
	return headerId;
    }

    public Future<IDbMessage> getFutureMessageResult() {
	return futureMessage;
    }

    public void setFutureMessageResult(
	    Future<IDbMessage> lenghtyDownloadedMessage) {
	futureMessage = lenghtyDownloadedMessage;

    }

    @Override
    public boolean isCarbonCopy() {
	return isCarbonCopy;
    }

    /**
     * Folds every field with multiplier 31, over the same fields equals compares. Each long
     * contributes the XOR of its high and low 32 bits, and each boolean contributes 1231 for true
     * or 1237 for false.
     */
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((date == null) ? 0 : date.hashCode());
	result = prime * result + ((date2 == null) ? 0 : date2.hashCode());
	result = prime * result + direction;
	result = prime * result
		+ ((futureMessage == null) ? 0 : futureMessage.hashCode());
	result = prime * result + (int) (headerId ^ (headerId >>> 32));
	result = prime * result + (isCarbonCopy ? 1231 : 1237);
	result = prime * result + (isNew ? 1231 : 1237);
	result = prime * result + ((message == null) ? 0 : message.hashCode());
	result = prime * result + (int) (messageId ^ (messageId >>> 32));
	result = prime * result + ((number == null) ? 0 : number.hashCode());
	result = prime * result
		+ ((reference == null) ? 0 : reference.hashCode());
	result = prime * result
		+ ((reference2 == null) ? 0 : reference2.hashCode());
	result = prime * result + status;
	result = prime * result + type;
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	// Requires the exact same runtime class, so a DbMessage never equals a GroupTextMessage even
	// when every field matches.
	if (getClass() != obj.getClass())
	    return false;
	DbMessage other = (DbMessage) obj;
	if (date == null) {
	    if (other.date != null)
		return false;
	} else if (!date.equals(other.date))
	    return false;
	if (date2 == null) {
	    if (other.date2 != null)
		return false;
	} else if (!date2.equals(other.date2))
	    return false;
	if (direction != other.direction)
	    return false;
	// Placeholders compare their Futures with Future.equals, which is identity unless the Future
	// class overrides it.
	if (futureMessage == null) {
	    if (other.futureMessage != null)
		return false;
	} else if (!futureMessage.equals(other.futureMessage))
	    return false;
	if (headerId != other.headerId)
	    return false;
	if (isCarbonCopy != other.isCarbonCopy)
	    return false;
	if (isNew != other.isNew)
	    return false;
	if (message == null) {
	    if (other.message != null)
		return false;
	} else if (!message.equals(other.message))
	    return false;
	if (messageId != other.messageId)
	    return false;
	if (number == null) {
	    if (other.number != null)
		return false;
	} else if (!number.equals(other.number))
	    return false;
	if (reference == null) {
	    if (other.reference != null)
		return false;
	} else if (!reference.equals(other.reference))
	    return false;
	if (reference2 == null) {
	    if (other.reference2 != null)
		return false;
	} else if (!reference2.equals(other.reference2))
	    return false;
	if (status != other.status)
	    return false;
	if (type != other.type)
	    return false;
	return true;
    }

    @Override
    public String toString() {
	// Includes the full message text and the Future's own string form.
	return "DbMessage [number=" + number + ", direction=" + direction
		+ ", message=" + message + ", type=" + type + ", date=" + date
		+ ", date2=" + date2 + ", status=" + status + ", isNew="
		+ isNew + ", reference=" + reference + ", reference2="
		+ reference2 + ", messageId=" + messageId + ", headerId="
		+ headerId + ", isCarbonCopy=" + isCarbonCopy
		+ ", futureMessage=" + futureMessage + "]";
    }

}

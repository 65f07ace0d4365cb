/*
 * Wraps an incoming email that arrived as data message segments. The email sender segment serves
 * as both the destination and the path, the body segment is the display text, and the type
 * reported is plain text. equals and hashCode both cover the same four segments, including the
 * data message sender, and treat null fields consistently.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageIncomingEmail extends DataMessage {

	public DataMessageIncomingEmail(
			DataMessageSegmentEmailFrom emailFromSegment,
			DataMessageSegmentEmailSubject emailSubjectSegment,
			DataMessageSegmentText emailBodySegment,
			DataMessageSegmentFrom dmFromSegment) {
		// The email sender's text is passed up as the destination extension, so GetDestinationExt
		// returns that sender text rather than a local extension.
		super(emailFromSegment.toString());
		
		this.emailFromSegment = emailFromSegment;
		this.emailSubjectSegment = emailSubjectSegment;
		this.emailBodySegment = emailBodySegment;
		this.dmFromSegment = dmFromSegment;
	}

	@Override
	public String toString() {
		return this.emailBodySegment.toString();
	}

	@Override
	public String GetPath() {
		return emailFromSegment.toString();
	}

	@Override
	public byte GetType() {
		// Reports the ordinary Text protocol value; no separate email type is returned.
		return DataMessageSegmentType.Text.getProtocolValue();

	}
	
	public String getEmailFrom(){
		return emailFromSegment.toString();
	}
	
	public String getEmailSubject(){
		return emailSubjectSegment.toString();
	}
	
	public String getEmailBody(){
		return emailBodySegment.toString();
	}

	private final DataMessageSegmentEmailFrom emailFromSegment;
	private final DataMessageSegmentEmailSubject emailSubjectSegment;
	private final DataMessageSegmentText emailBodySegment;
	private final DataMessageSegmentFrom dmFromSegment;
	
	/**
	 * Combines the four segment hashes with multiplier 31, counting a null segment as 0. It stays
	 * consistent with equals because both use exactly the same four fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((dmFromSegment == null) ? 0 : dmFromSegment.hashCode());
		result = prime
				* result
				+ ((emailBodySegment == null) ? 0 : emailBodySegment.hashCode());
		result = prime
				* result
				+ ((emailFromSegment == null) ? 0 : emailFromSegment.hashCode());
		result = prime
				* result
				+ ((emailSubjectSegment == null) ? 0 : emailSubjectSegment
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		DataMessageIncomingEmail other = (DataMessageIncomingEmail) obj;
		if (dmFromSegment == null) {
			if (other.dmFromSegment != null)
				return false;
		} else if (!dmFromSegment.equals(other.dmFromSegment))
			return false;
		if (emailBodySegment == null) {
			if (other.emailBodySegment != null)
				return false;
		} else if (!emailBodySegment.equals(other.emailBodySegment))
			return false;
		if (emailFromSegment == null) {
			if (other.emailFromSegment != null)
				return false;
		} else if (!emailFromSegment.equals(other.emailFromSegment))
			return false;
		if (emailSubjectSegment == null) {
			if (other.emailSubjectSegment != null)
				return false;
		} else if (!emailSubjectSegment.equals(other.emailSubjectSegment))
			return false;
		return true;
	}
}

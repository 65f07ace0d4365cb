/*
 * Message that carries only a recall segment, whose string form serves as both its display text
 * and its path.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageRecallMessage extends DataMessage {
	//Vars
	protected DataMessageSegmentRecallMessage recallMessageSegment;
	
	//Getters
	public DataMessageSegmentRecallMessage getRecallMessageSegment() {
		return recallMessageSegment;
	}
	
	//Consturcter
	public DataMessageRecallMessage(String destinationUserExt,
			DataMessageSegmentRecallMessage RecallMessageSegment) {
		
		super(destinationUserExt);
		recallMessageSegment = RecallMessageSegment;
		
	}

	@Override
	public String toString() {
		
		return "" + recallMessageSegment;
	}
	
	@Override
	public String GetPath() {

		return "" + recallMessageSegment;
	}
	
	@Override
	public byte GetType() {
		// The type comes from the RecallMessage enum constant, not from the segment, so every
		// instance reports the same value.
		return DataMessageSegmentType.RecallMessage.getProtocolValue();
	}
}

/*
 * Message announcing a new joiner that holds the joiner's segment and extension number. Its
 * display text is the extension, and its path carries the segment's text.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageNewJoiner extends DataMessage {

	//Vars
	protected DataMessageSegmentNewJoiner newJoinerSegment;
	protected long newJoinerUserExt;
	
	//Getters
	public DataMessageSegmentNewJoiner getNewJoinerSegment() {
		return newJoinerSegment;
	}
	public long getNewJoinerUserExt() {
		return newJoinerUserExt;
	}
	
	//Consturcter
	public DataMessageNewJoiner(String destinationUserExt,
								DataMessageSegmentNewJoiner NewJoinerSegment, long NewJoinerUserExt) {
		
		super(destinationUserExt);
		newJoinerSegment = NewJoinerSegment;
		newJoinerUserExt = NewJoinerUserExt;
		
	}

	@Override
	public String toString() {
		// Writes the long extension in decimal, e.g. 4021 gives "4021".
		return "" + newJoinerUserExt;
	}
	
	@Override
	public String GetPath() {

		return "" + newJoinerSegment;
	}
	
	@Override
	public byte GetType() {
		// The type is always the NewJoiner protocol value, whatever the segment contains.
		return DataMessageSegmentType.NewJoiner.getProtocolValue();
	}
}

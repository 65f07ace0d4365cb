/*
 * A group invite message that shows its raw text unchanged, has no path, and reports the group
 * management type.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageGroupInvite extends DataMessage {



	public DataMessageGroupInvite(String destinationExtension, String text) {
		super(destinationExtension);
		messageText = text;
	}

	@Override
	public String toString() {
		return messageText;
	}

	@Override
	public String GetPath() {
		return null;
	}

	@Override
	public byte GetType() {
		return DataMessageSegmentType.GroupManagement.getProtocolValue();
	}
	protected String messageText;

}

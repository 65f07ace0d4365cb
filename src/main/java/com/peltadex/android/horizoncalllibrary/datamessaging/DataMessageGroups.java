/*
 * Message with group-management text, always addressed to the admin group number, with no path.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.protocol.GroupCommands;

public class DataMessageGroups extends DataMessage {
	public DataMessageGroups(String text, String extension) {
		super(GroupCommands.AdminGroupNumber);
		messageText = text;
		// from is inherited; the extension argument names the sender, not the recipient.
		from = extension;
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

package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupMemberComparator;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupMessageType;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Segment for the member details within a group
 */
public class DataMessageSegmentGroupMembers extends DataMessageSegment {
	
	protected int memberCount;
	protected int groupMessageType;
	protected List<GroupMember> groupMembers;

	public DataMessageSegmentGroupMembers(byte[] b) {
		
		super(DataMessageSegmentType.GroupManagement.getProtocolValue(),b);
		
	}

	@Override
	protected void HandleBytes(byte[] b) {
		
		groupMembers = new ArrayList<GroupMember>();
		
		ByteBuffer Buffer = ByteBuffer.wrap(b); 
		Buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		groupMessageType = Buffer.get(); 
		
		// Message types 2 and 8 carry no member list
		if (groupMessageType == GroupMessageType.INVITE || groupMessageType == GroupMessageType.DELETE) {
			
			return;
			
		}
		
		memberCount = Buffer.getInt();

		for (int index = 0; index < memberCount; index++) {

			long ext = Buffer.getLong();
			byte status = Buffer.get();

			groupMembers.add(new GroupMember(String.valueOf(ext), status));

		}
		
	}

	@Override
	public String toString() {
		
		return null;
		
	}
	
	/** Retriever for the number of members
	 * @return int representing the member count
	 */		
	public int GetMemberCount() {
		
		return memberCount;
		
	}
		
	/** Retriever for a specific member
	 * @param location
	 * @return GroupMember at the given position, or null when out of range
	 */	
	public GroupMember GetMember(int location) {
		
		if(memberCount == 0 || location < 0 || location >= memberCount) {
			
			return null;
			
		}
	
		return groupMembers.get(location);
	
	}
	
	/** Retriever for the group member
	 * @return List contianing the group members
	 */	
	public List<GroupMember> GetMembers() {
				
		return groupMembers;
		
	}
	
	/** Member sorting method
	 * 
	 * @return sorted list containing the member values
	 */
	public List<GroupMember> GetSortedMembers() {
						
		Collections.sort(groupMembers, new GroupMemberComparator());

		return groupMembers;
		
	}
	
	@Override
	public byte GetType() {
		return (byte) groupMessageType;
	}
	
	/** Retriever overridden by sub classes to return the segment type name
	 * 
	 * @return String naming the segment type
	 */	
	@Override
	public String GetTypeString() {
		
		return "GroupMembers";
		
	}
}

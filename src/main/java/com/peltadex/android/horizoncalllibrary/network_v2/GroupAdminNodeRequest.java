/*
 * Builds and parses group administration requests for one sub-instruction on the admin node.
 * CreateNodeRequest packs the group id and, depending on the instruction, a permission or the
 * first affected member into a string array for the outgoing request data. HandleGenericData later
 * reads the reply's generic entries back into fields such as the group id, pretty name, per-user
 * permissions, memberships and owner, which callers read through the getters. These result fields
 * stay null or zero until a matching reply has been handled.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminNodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupAdminNodeRequest extends NodeRequest
{
	/**
	 * Leaves groupId null, so any instruction that puts the group id into its request sends null
	 * there.
	 */
	public GroupAdminNodeRequest(GroupAdminSubInstruction instruction)
	{
		super(0, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.instruction = instruction;
		
	}
	
	public GroupAdminNodeRequest(GroupAdminSubInstruction instruction, String groupId)
	{
		super(0, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.instruction = instruction;
		this.groupId = groupId;	
	}
	
	/**
	 * Static, so every instance of this class returns the same lock object rather than one per
	 * request.
	 */
	private static final Object groupAdminNodeRequestLock = new Object();
	@Override
	public Object getNoParallelRequestLock() 
	{
		return groupAdminNodeRequestLock;
	}

	/**
	 * The list goes into the request data for every instruction, and for LeaveGroup its first
	 * element also becomes the second generic entry.
	 */
	public GroupAdminNodeRequest(GroupAdminSubInstruction instruction, 
			String groupId, List<Long> affectedMembers)
	{
		super(0, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.groupId = groupId;
		this.instruction = instruction;
		this.affectedMembers = affectedMembers;
	}

	public GroupAdminNodeRequest(GroupAdminSubInstruction instruction,
			String groupId, List<Long> affectedMembers, String permission) 
	{
		super(0, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.groupId = groupId;
		this.instruction = instruction;
		this.affectedMembers = affectedMembers;
		this.permission = permission;
	}

	private List<Long> affectedMembers;
	private final  GroupAdminSubInstruction instruction;
	private String groupId;
	private String prettyName;
	private String permission;
	private Map<Long, Integer> userPermissions;
	private Map<Long, String> groupMemberships;
	
	/**
	 * Stays 0 unless a GetGroupDetails reply carries a fifth entry.
	 */
	private long owner;
	/**
	 * Changed only through setStatus; no reply handling here sets it.
	 */
	private NodeStatus status;
	
	@Override
	protected NodeStatus SendMessageData(TCPSocket tcpSocket, NodeRequestData nodeRequestData)throws SocketTimeoutException, IOException 
	{				
		// Returns OK without writing anything to the socket.
		return NodeStatus.OK;
	}

	@Override
	protected NodeRequestData CreateNodeRequest(byte[] salt, long externalId, 
			boolean conversationControlledExternally) 
	{
		// The empty array is kept for GetGroups and any unlisted instruction, so those send no
		// generic data.
		String[] genericData = {};
		switch(this.instruction)
		{
		case SetPermissions:
			genericData = new String[3];
			genericData[0] = this.groupId;
			break;
		case CreateGroup:
		case AddMember:
		case JoinGroup:
		case RemoveGroupMembers:
		case GetGroupDetails:
		case DeleteGroup:
			genericData = new String[1];
			genericData[0] = this.groupId;
			break;
		case AddPermissions:
		case RemovePermissions:
			genericData = new String[2];
			genericData[0] = this.groupId;
			genericData[1] = this.permission;
			break;
		// LeaveGroup needs a non-empty affectedMembers list; null or empty throws before any
		// request data is built. For example, members [42] in group "g" give {"g", "42"}.
		case LeaveGroup:
			genericData = new String[2];
			genericData[0] = this.groupId;
			genericData[1] = String.valueOf(affectedMembers.get(0));
			break;
		//No data specific for the following instructions
		case GetGroups:
		default:
		}
		return new GroupAdminNodeRequestData(salt,this.affectedMembers,
				instruction, genericData);
	}

	@Override
	protected void HandleNodeReply(String reply) {
		//No specific actions required for this reply.
	}

	@SuppressLint("UseSparseArrays")
	@Override
	protected void HandleGenericData(int numberOfEntries,
			List<String> genericData) 
	{	
		super.HandleGenericData(numberOfEntries, genericData);
		switch(instruction)
		{
			case CreateGroup:
				// No break follows this block: CreateGroup falls through, so a create reply also
				// has its permissions entry at index 3 parsed.
				if (numberOfEntries > 1)
				{
					this.groupId = genericData.get(1);
				}
			case AddMember:
			case JoinGroup:
			case RemoveGroupMembers:
			case SetPermissions:
			case AddPermissions:
			case RemovePermissions:
				// Index 3 holds the user=permission list; a shorter reply leaves userPermissions
				// unchanged.
				if (numberOfEntries > 3)
				{
					this.userPermissions = parseUserPermissions(genericData.get(3));
				}
				break;
			case GetGroups:
				// A new map is set on every GetGroups reply, so a reply with fewer than two
				// entries or a blank second entry yields an empty map rather than null.
				groupMemberships = new HashMap<Long, String>();
				
				if (numberOfEntries > 1)
				{	
					if (Strings.isNotNullAndNotEmpty(genericData.get(1)))
					{
						// Entry 1 holds id:name pairs separated by commas, so "7:Team,9:Ops" gives
						// {7=Team, 9=Ops}. A pair without a colon or with a non-numeric id throws,
						// and a name containing a colon keeps only the text before it.
						String[] memberships = genericData.get(1).split(",");
						for(int i=0; i<memberships.length; i++)
						{
							String[] idAndName = memberships[i].split(":");
							groupMemberships.put(Long.valueOf(idAndName[0]), idAndName[1]);
						}
					}
				}
				break;
			case GetGroupDetails:
				// The check guarantees four entries; entry 4, the owner, is read only when the
				// reply carries it.
				if (numberOfEntries > 3 && !genericData.get(0).startsWith("-101"))//replies starting with -101 carry no group details
				{
					this.groupId = genericData.get(0);
					this.prettyName = genericData.get(1);
					this.userPermissions = parseUserPermissions(genericData.get(3));
					if (numberOfEntries > 4)
					{
						this.owner = Long.valueOf(genericData.get(4));
					}
				}
				break;
			//No additional data to be parsed for the following instructions
			case DeleteGroup:
			case LeaveGroup:
				break;
		}
	}
	
	@SuppressLint("UseSparseArrays")
	private Map<Long, Integer> parseUserPermissions(String userPermissionsStr)
	{
		Map<Long, Integer> userPermissions = new HashMap<Long, Integer>();
		String[] permissionTuples = userPermissionsStr.split(",");
		for(int i=0; i<permissionTuples.length; i++)
		{
			String[] userAndPermission = permissionTuples[i].split("=");
			userPermissions.put(Long.valueOf(userAndPermission[0]), Integer.valueOf(userAndPermission[1]));
		}
		
		return userPermissions;
	}

	@Override
	protected MinUnitsType GetMinUnitsType() 
	{
		return MinUnitsType.Tcp;
	}
	
	public List<Long> getAffectedMembers() {
		return affectedMembers;
	}



	public GroupAdminSubInstruction getInstruction() {
		return instruction;
	}

	

	public String getGroupId() {
		return groupId;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public Map<Long, Integer> getUserPermissions() {
		return userPermissions;
	}

	public Map<Long, String> getGroupMemberships() {
		return groupMemberships;
	}

	public long getOwner(){
		return owner;
	}

	public NodeStatus getStatus() {
		return status;
	}

	public void setStatus(NodeStatus status) {
		this.status = status;
	}
	
	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}


	
	
	@Override
	public String toString() {
		return "GroupAdminNodeRequest [affectedMembers=" + affectedMembers
				+ ", instruction=" + instruction + ", groupId=" + groupId
				+ ", prettyName=" + prettyName + ", permission=" + permission
				+ ", userPermissions=" + userPermissions
				+ ", groupMemberships=" + groupMemberships + ", owner=" + owner
				+ ", status=" + status + "]";
	}

}

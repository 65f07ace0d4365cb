/*
 * Group member record holding a number and a GroupMemberStatus byte, taken directly or parsed from
 * a display string in which "(Banned)" marks Banned status. Members sort by status in descending
 * byte order.
 */
package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncalllibrary.protocol.GroupMemberStatus;

public class GroupMember implements Comparable<GroupMember> {

	protected static final String BannedString = "(Banned)";
	protected String number;
	protected byte status;

	public GroupMember(String number, byte status) {
		this.number = number;
		this.status = status;
	}

	/**
	 * Removes every "(Banned)" and trims the rest; "1234 (Banned)" gives number "1234" with
	 * Banned, and strings without the marker get Standard.
	 */
	public GroupMember(String input) {
		byte status = GroupMemberStatus.Standard;

		if (input.contains(BannedString)) {
			status = GroupMemberStatus.Banned;
			input = input.replace(BannedString, "");
		}

		this.number = input.trim();
		this.status = status;
	}

	public boolean IsOwner() {
		return status == GroupMemberStatus.Owner;
	}

	public boolean IsAdmin() {
		return status == GroupMemberStatus.Admin;
	}

	public boolean IsInvited() {
		return status == GroupMemberStatus.PendingInvite;
	}

	public boolean IsBanned() {
		return status == GroupMemberStatus.Banned;
	}

	public String GetNumber() {
		return number;
	}

	public byte GetStatus() {
		return status;
	}

	/**
	 * Returns another's status minus this one, so higher status values sort first; byte
	 * subtraction cannot overflow an int.
	 */
	@Override
	public int compareTo(GroupMember another) {
		return another.GetStatus() - this.status;
	}
}

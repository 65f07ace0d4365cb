/*
 * Byte status codes for group members, spaced in tens, with the two invite states at 30 and 31.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public class GroupMemberStatus {
	public static byte Owner = 0;
	public static byte Admin = 10;
	public static byte Standard = 20;
	public static byte Banned = 99;
	public static byte PendingInvite = 30;
	public static byte CancelInvite = 31;
}

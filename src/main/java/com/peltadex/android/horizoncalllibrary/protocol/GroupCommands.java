/*
 * String prefixes for group-management commands; CreateGroup, Add, Remove, Ban and UnBan end in a
 * space, Members and Leave do not, and AdminGroupNumber is a fixed number string.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public class GroupCommands {
	public final static String CreateGroup = "*#CREATEGROUP_A ";
	public final static String Add = "*#ADD ";
	public final static String Remove = "*#REMOVE ";
	public final static String Ban = "*#BAN ";
	public final static String UnBan = "*#UNBAN ";
	public final static String Members = "*#MEMBERS_A";
	public final static String Leave = "*#LEAVE";
	
	public final static String AdminGroupNumber = "9994";
}

/*
 * Names the group admin sub-instructions by their two string codes, resolves either code back to a
 * constant with Unknown as the fallback, and converts permission maps to and from "ext=perm"
 * lists. findAffectedMember compares a group's permission map before and after a change and
 * returns the extension of one member it touched. It checks in turn for empty maps, a removed
 * member, an added member and a changed permission value, and logs through Session which case
 * matched.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;

import java.util.HashMap;
import java.util.Map;

public enum GroupAdminSubInstruction {

	CreateGroup("100", "0"),
	AddMember("101", "1"),
	JoinGroup("-1", "2"),
	RemoveGroupMembers("102", "4"),
	LeaveGroup("103", "3"),
	GetGroupDetails("104", "-1"),
	DeleteGroup("105", "8"),	
	GetGroups("106", "-1"),
	SetPermissions("107", "6"),
	AddPermissions("108", "5"),
	RemovePermissions("109", "7"),
	Unknown("", "");

	private final static String logTag = GroupAdminSubInstruction.class.getName();

	/**
	 * Unknown is keyed under "", so an empty, null or unlisted code maps to Unknown.
	 */
	private static final Map<String, GroupAdminSubInstruction> stringToTypeMap = new HashMap<String, GroupAdminSubInstruction>();

	static {
		for (GroupAdminSubInstruction type : GroupAdminSubInstruction.values()) {
			stringToTypeMap.put(type.getInstruction(), type);
		}
	}

	public static GroupAdminSubInstruction valueOfCode(String type) {
		GroupAdminSubInstruction result = stringToTypeMap.get(type);
		if (result == null) {
			result = GroupAdminSubInstruction.Unknown;
		}
		return result;
	}

	/**
	 * GetGroupDetails and GetGroups both use dm code "-1". The later put wins, so "-1" resolves to
	 * GetGroups.
	 */
	private static final Map<String, GroupAdminSubInstruction> dmStringToTypeMap = new HashMap<String, GroupAdminSubInstruction>();

	static {
		for (GroupAdminSubInstruction type : GroupAdminSubInstruction.values()) {
			dmStringToTypeMap.put(type.getDmInstruction(), type);
		}
	}

	public static GroupAdminSubInstruction valueOfDmCode(String type) {
		GroupAdminSubInstruction result = dmStringToTypeMap.get(type);
		if (result == null) {
			result = GroupAdminSubInstruction.Unknown;
		}
		return result;
	}

	public static String userPermissionsFromMap(Map<Long, Integer> permissionMap) {
		StringBuilder newValue = new StringBuilder();
		for (long ext : permissionMap.keySet()) {
			newValue.append(ext);
			newValue.append("=");
			newValue.append(permissionMap.get(ext));
			newValue.append(",");
		}
		// Remove trailing , character
		if (newValue.length() > 0) {
			newValue.deleteCharAt(newValue.length() - 1);
		}

		return newValue.toString();
	}

	@SuppressLint("UseSparseArrays")
	public static Map<Long, Integer> mapFromUserPermissions(String userPermissions) {
		Map<Long, Integer> permissions = new HashMap<Long, Integer>();

		String[] allValues = userPermissions.split(",");

		for (String tuple : allValues) {
			// A tuple with no "=" or nothing after it, such as "5" or "5=", gives fewer than two
			// parts and is skipped rather than stored.
			String[] keyValue = tuple.split("=");
			if (keyValue.length > 1) {
				permissions.put(new Long(keyValue[0]), new Integer(keyValue[1]));
			}

		}
		return permissions;
	}
	
	private final String instruction;
	private final String dmInstruction;

	private GroupAdminSubInstruction(String instruction, String dmInstruction) {
		this.instruction = instruction;
		this.dmInstruction = dmInstruction;
	}

	public String getInstruction() {
		return instruction;
	}

	public String getDmInstruction() {
		return dmInstruction;
	}
	
	/**
	 * Returns "" when both maps are null or empty, or when they hold the same keys with equal
	 * values. When several members differ, the maps' iteration order decides which one is
	 * reported.
	 */
	public static String findAffectedMember(Map<Long, Integer> currentPermissions, Map<Long, Integer> newPermissions)
	{
		String result = "";
		
		if ((currentPermissions == null || currentPermissions.size() == 0) && (newPermissions == null || newPermissions.size() == 0))
		{
			//Both are empty
			return result;
		}

		if (currentPermissions == null || currentPermissions.size() == 0)
		{
			//New permissions only have added New members
			for (Long ext : newPermissions.keySet()) 
			{
				// Each loop here returns on its first pass, so the user's own extension is read
				// once. If the new map contains it, that extension is reported instead of
				// whichever key came first.
				long myExt = Preferences.getLong(Preference.UserExt);
				if (newPermissions.containsKey(myExt))
				{
					result = String.valueOf(myExt);
					Session.logMessage(logTag, "Affected member is: " + result + ", currentPermissions null/0" );
				}
				else
				{
					result = ext.toString();
					Session.logMessage(logTag, "Affected member is: " + ext.toString() + ", currentPermissions null/0" );
				}
				return result;
			}
		}

		if (newPermissions == null || newPermissions.size() == 0)
		{
			//Permissions are all removed
			if (currentPermissions != null)
			{
				for (Long ext : currentPermissions.keySet()) 
				{
					// Every permission was removed, so the first current key in the map's order is
					// reported.
					result = ext.toString();
					Session.logMessage(logTag, "Affected member is: " + ext.toString() + ", newPermissions null/0" );
					return result;
				}
			}
		}

		//Check for a current ext not being in the new map
		if (currentPermissions != null)
		{
			for (Long ext : currentPermissions.keySet())
			{
				if (newPermissions != null && !newPermissions.containsKey(ext))
				{
					result = ext.toString();
					Session.logMessage(logTag, "Affected member is: " + ext.toString() + ", newPermissions did not have this member,  current did" );
					return result;
				}
			}
		}

		//Check for a new ext not being in the current map
		if (newPermissions != null)
		{
			for (Long ext : newPermissions.keySet())
			{
				// Reached only when no current member was dropped, so any key missing from the
				// current map is a member the new map added. Example: current {10=1} and new
				// {10=1, 30=0} return "30".
				if (currentPermissions != null && !currentPermissions.containsKey(ext))
				{
					result = ext.toString();
					Session.logMessage(logTag, "Affected member is: " + ext.toString() + ", currentPermissions did not have this member,  new did" );
					return result;
				}
			}
		}

		if (currentPermissions != null)
		{
			for (Long ext : currentPermissions.keySet()) 
			{
				// By here newPermissions is non-null and holds every current key, since a null new
				// map or a missing key returned above, so both lookups find the key. Example:
				// current {10=1, 20=2} and new {10=1, 20=3} pass the removal and addition checks
				// and return "20" here.
				int newPermission = newPermissions.get(ext);
				int currentPermission = currentPermissions.get(ext);
				
				//If the permission value has changed
				if (newPermission != currentPermission)
				{
					result = ext.toString();
					Session.logMessage(logTag, "Affected member is: " + ext.toString() + ", permission value changed" );
					return result;
				}
			}
		}
		
		return "";
	}


}

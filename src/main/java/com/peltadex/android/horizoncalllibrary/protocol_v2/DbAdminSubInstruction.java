/*
 * Maps each database admin sub-instruction to two string codes, with reverse lookups from either
 * code that fall back to Unknown. It also has helpers that turn an extension-to-permission map
 * into an "ext=perm" list and back.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public enum DbAdminSubInstruction {

	ToggleVoicemailBoxEnabled("111", "0"),
	ReportError("112", "0"),
	RecordStatistics("113", "0"),
	Unknown("", "");

	/**
	 * Filled once by the static block below from values(). Unknown is keyed under the empty
	 * string, so "", null and any unlisted code all resolve to Unknown.
	 */
	private static final Map<String, DbAdminSubInstruction> stringToTypeMap = new HashMap<String, DbAdminSubInstruction>();

	static {
		for (DbAdminSubInstruction type : DbAdminSubInstruction.values()) {
			stringToTypeMap.put(type.getInstruction(), type);
		}
	}

	public static DbAdminSubInstruction valueOfCode(String type) {
		DbAdminSubInstruction result = stringToTypeMap.get(type);
		if (result == null) {
			result = DbAdminSubInstruction.Unknown;
		}
		return result;
	}

	/**
	 * All three named constants share dm code "0", so each put overwrites the last and "0"
	 * resolves to RecordStatistics, the final one in declaration order.
	 */
	private static final Map<String, DbAdminSubInstruction> dmStringToTypeMap = new HashMap<String, DbAdminSubInstruction>();

	static {
		for (DbAdminSubInstruction type : DbAdminSubInstruction.values()) {
			dmStringToTypeMap.put(type.getDmInstruction(), type);
		}
	}

	public static DbAdminSubInstruction valueOfDmCode(String type) {
		DbAdminSubInstruction result = dmStringToTypeMap.get(type);
		if (result == null) {
			result = DbAdminSubInstruction.Unknown;
		}
		return result;
	}

	/**
	 * Produces "ext=perm,ext=perm" in map iteration order; an empty map yields an empty
	 * string.
	 */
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

		// Example: "5=1,7=2" yields {5=1, 7=2}. An empty string splits to one empty tuple, which
		// has no "=" and is skipped, giving an empty map.
		String[] allValues = userPermissions.split(",");

		for (String tuple : allValues) {
			String[] keyValue = tuple.split("=");
			if (keyValue.length > 1) {
				// A key or value that is not a decimal number makes these constructors throw
				// NumberFormatException to the caller.
				permissions.put(new Long(keyValue[0]), new Integer(keyValue[1]));
			}

		}
		return permissions;
	}

	private final String instruction;
	private final String dmInstruction;

	private DbAdminSubInstruction(String instruction, String dmInstruction) {
		this.instruction = instruction;
		this.dmInstruction = dmInstruction;
	}

	public String getInstruction() {
		return instruction;
	}

	public String getDmInstruction() {
		return dmInstruction;
	}

}

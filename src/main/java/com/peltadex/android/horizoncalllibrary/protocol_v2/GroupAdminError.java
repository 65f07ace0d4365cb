/*
 * Maps the group admin error codes "-100" to "-103" to constants; valueOfCode returns Unknown for
 * any other code, including null.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import java.util.HashMap;
import java.util.Map;

public enum GroupAdminError {

	GroupAlreadyExists("-100"),
	GroupDoesNotExist("-101"),
	InsufficientPriviligesToModifyGroup("-102"),
	YouAreNotAMember("-103"),
	
	Unknown("");
	
	private static final Map<String, GroupAdminError> stringToTypeMap = new HashMap<String, GroupAdminError>();

    static {
        for (GroupAdminError type : GroupAdminError.values()) {
        	// Each code is distinct, so no constant overwrites another in the lookup; Unknown's
        	// empty code also resolves to Unknown.
        	stringToTypeMap.put(type.getErrorCode(), type);
        }
    }
	
    public static GroupAdminError valueOfCode(String code){
    	GroupAdminError result = stringToTypeMap.get(code);
    	if (result == null) {
    		result = GroupAdminError.Unknown;
    	}
    	return result;
    }
	
	private final String errorCode;

	private GroupAdminError(String errorCode) {
		this.errorCode = errorCode;
	}
	
	public String getErrorCode() {
		return errorCode;
	}
	
}

/*
 * Maps route-permission bit flags to enum constants. Each constant carries one bit value, and
 * decode splits an integer mask into the set of constants whose bits are set. The isPriviliged and
 * isOwner helpers answer questions about a mask given either as an int or as its decimal string.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import android.annotation.SuppressLint;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum RouteCategory { 
	Calls (1),
	Texts (2),
	Pictures (4),
	Video (8),
	VoiceMails (16),
	Binary(32),
	Gps(64),
	GroupAdmin(128),
	GroupOwner(256),
	None(0),
	Unknown(-1);
	
	@SuppressLint("UseSparseArrays")
	private final static Map<Integer, RouteCategory> intToTypeMap = new HashMap<Integer, RouteCategory>();
	static {
	    for (RouteCategory type : RouteCategory.values()) {
	        intToTypeMap.put(type.getRouteCategoryBit(), type);
	    }
	}
	private static final EnumSet<RouteCategory> priviliged = EnumSet.of( GroupOwner, GroupAdmin );

	/**
	 * Looks up an exact bit value, not a mask: 4 gives Pictures, while 3, which combines two
	 * flags, gives Unknown.
	 */
	public static RouteCategory valueOf(int i) {
	    RouteCategory type = intToTypeMap.get(i);
	    if (type == null) 
	        type = RouteCategory.Unknown;
	    return type;
	}

	public static EnumSet<RouteCategory> decode( String bits ){
		return decode(Integer.valueOf( bits));
	}
	
	public static EnumSet<RouteCategory> decode( int bits ){
		try{
			RouteCategory[] categories = RouteCategory.values();
            EnumSet<RouteCategory> result = EnumSet.noneOf(RouteCategory.class);
            while (bits != 0) {
                // The bit index is used as a position in values(), so the first nine constants
                // must stay declared in bit order. For 5 (binary 101), index 0 adds Calls, the low
                // bit is cleared, and then index 2 adds Pictures.
                int category = Integer.numberOfTrailingZeros(bits);
                bits ^= Integer.lowestOneBit(bits);
                result.add(categories[category]);
            }
            return result;
		}catch(NumberFormatException e){
			return EnumSet.of(Unknown);
		}
	}
	
	public static boolean isPriviliged( String bits ){
		return isPriviliged( Integer.valueOf(bits)) ;
	}

	public static boolean isPriviliged( int bits ){
		EnumSet<RouteCategory> categories = decode( bits );
		// removeAll reports whether the decoded set changed, which is true exactly when the mask
		// includes GroupAdmin or GroupOwner: 128 gives true and 3 gives false. The set comes fresh
		// from decode, so removing from it affects nothing else.
		return  categories.removeAll(priviliged);
	}
	

	public static boolean isOwner( String bits ){
		return isOwner( Integer.valueOf(bits)) ;
	}

	public static boolean isOwner( int bits ){
		EnumSet<RouteCategory> categories = decode( bits );
		return  categories.contains(GroupOwner);
	}
	
    private int routeCategoryBit;

    private RouteCategory(int routeCategoryBit) {
        this.routeCategoryBit = routeCategoryBit;
    }

    public int getRouteCategoryBit() {
        return routeCategoryBit;
    }
}

/*
 * Parses a "start-end" pair of whole numbers into an inclusive range and tests numbers against it;
 * any malformed, reversed or unparsable input yields the shared NO_RANGE object, which matches no
 * number.
 */
package com.peltadex.android.horizoncalllibrary;

public class BannedSmsNumberRange {
	public static final BannedSmsNumberRange NO_RANGE = new BannedSmsNumberRange(-1,-1);
	private final long startNumber;
	private final long endNumber;
	private BannedSmsNumberRange(long startNumber, long endNumber) {
		this.startNumber = startNumber;
		this.endNumber = endNumber;
	}
	
	public final static BannedSmsNumberRange getInstance(String numberRange){
		BannedSmsNumberRange result = NO_RANGE;
		
		if(Strings.isNullOrEmpty(numberRange)){
			result = NO_RANGE;
		}else{
			// "100-200" splits into two parts, but a negative bound such as "-5-10" splits into
			// three and is rejected below.
			String[] startStop = numberRange.split("-");
			if(startStop.length == 2){
				try{
					long startNumber = Long.parseLong(startStop[0]);
					long endNumber = Long.parseLong(startStop[1]);
					// Reversed bounds such as "200-100" are rejected rather than swapped.
					if(startNumber > endNumber){
						result = NO_RANGE;
					}else{
						result = new BannedSmsNumberRange(startNumber, endNumber);
					}
				}catch(Exception e){
					result = NO_RANGE;
				}
			}else{
				result= NO_RANGE;
			}	
		}		
		return result;
	}
	
	public boolean isInRange(long number){
		boolean isInRange = false;
		
		// NO_RANGE is tested by identity, because its stored -1..-1 bounds would otherwise match
		// -1.
		if(this == NO_RANGE){
			isInRange = false;
		}else{
			isInRange = number >= startNumber && number <= endNumber;
		}
		
		return isInRange;
	}
	
	public String toString(){
		return "NumberRange: " + startNumber + "-"  + endNumber + ",\n";
	}
}

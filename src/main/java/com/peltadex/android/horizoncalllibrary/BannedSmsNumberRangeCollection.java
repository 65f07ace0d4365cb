/*
 * Parses a comma-separated list such as "100-200,500-600" by handing each piece to
 * BannedSmsNumberRange.getInstance and keeping only the pieces that parse. If nothing survives,
 * the shared NO_RANGES object is returned. isInRanges tests the kept ranges in order and stops at
 * the first match.
 */
package com.peltadex.android.horizoncalllibrary;

import java.util.ArrayList;
import java.util.List;

public class BannedSmsNumberRangeCollection {
	/**
	 * The sentinel wraps the single NO_RANGE element, so its toString prints "NumberRange:
	 * -1--1,".
	 */
	public static final BannedSmsNumberRangeCollection NO_RANGES = new BannedSmsNumberRangeCollection(BannedSmsNumberRange.NO_RANGE);
	private final List<BannedSmsNumberRange> numberRanges;
	
	private BannedSmsNumberRangeCollection(List<BannedSmsNumberRange> numberRanges){
		this.numberRanges = numberRanges;
	}
	
	private BannedSmsNumberRangeCollection(BannedSmsNumberRange numberRange){
		this.numberRanges = new ArrayList<BannedSmsNumberRange>();
		numberRanges.add(numberRange);
	}
	
	public final static BannedSmsNumberRangeCollection getInstance(String bannedNumberRanges){
		BannedSmsNumberRangeCollection result = NO_RANGES;
		if(Strings.isNullOrEmpty(bannedNumberRanges)){
			result = NO_RANGES;
		}else{
			String[] ranges = bannedNumberRanges.split(",");
			// Input made only of commas, such as ",,", splits into an empty array because trailing
			// empty strings are dropped, so this length check can fail.
			if(ranges.length > 0){
				try{
					List<BannedSmsNumberRange> rangeList = new ArrayList<BannedSmsNumberRange>();
					for(int i = 0; i < ranges.length; ++i){
						String range = ranges[i];
						BannedSmsNumberRange r = BannedSmsNumberRange.getInstance(range);
						// The identity test works because BannedSmsNumberRange.getInstance returns
						// the same NO_RANGE object for every rejected piece.
						if(r != BannedSmsNumberRange.NO_RANGE){
							rangeList.add(r);
						}
					}
					
				if(rangeList.size() > 0)
					result = new BannedSmsNumberRangeCollection(rangeList);
				else
					result = NO_RANGES;
					
				}catch(Exception e){
					result = NO_RANGES;
				}
			}else{
				result = NO_RANGES;
			}
		}
		
		return result;
	}
	
	public boolean isInRanges(long number){
		boolean result = false;
		// For "100-200,500-600" and 550, the first range misses, the second matches and true is
		// returned; the NO_RANGES sentinel always answers false.
		if(this == NO_RANGES){
			result = false;
		}else{
			for(int i = 0; i < numberRanges.size(); ++i){
				BannedSmsNumberRange range = numberRanges.get(i);
				if(range.isInRange(number))
					return true;
			}
		}
		return result;
	}
	
	public String toString(){
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < numberRanges.size(); ++i){
			b.append(numberRanges.get(i).toString());
		}	
		return b.toString();
	}
}

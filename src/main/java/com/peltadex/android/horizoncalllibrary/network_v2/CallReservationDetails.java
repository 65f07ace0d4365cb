/*
 * Immutable pair of flags saying whether line calls are permitted and whether this reservation is
 * itself a line call.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

public class CallReservationDetails {
	private final boolean lineCallsAllowed;
	private final boolean isLineCall;
		
	public CallReservationDetails(boolean lineCallsAllowed, boolean isLineCall){
		this.lineCallsAllowed = lineCallsAllowed;
		this.isLineCall = isLineCall;
	}

	public boolean isLineCallsAllowed() {
		return lineCallsAllowed;
	}
	
	public boolean isLineCall() {
		return isLineCall;
	}		
}

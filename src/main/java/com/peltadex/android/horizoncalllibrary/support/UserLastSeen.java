/*
 * Pairs a Calendar date with an integer status, storing both exactly as given, with no checks, and
 * returning them unchanged.
 */
package com.peltadex.android.horizoncalllibrary.support;

import java.util.Calendar;

public class UserLastSeen {
	protected Calendar date;
	protected int status;
	
	public UserLastSeen(Calendar date,int status) {
		this.date = date;
		this.status = status;
	}

	public Calendar getDate() {
		return date;
	}
	
	public int getStatus() {
		return status;
	}
}

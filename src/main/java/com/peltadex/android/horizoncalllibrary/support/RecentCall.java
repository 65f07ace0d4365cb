/*
 * Holds the details of one call: its CallType, number, duration, units and data used, plus a date
 * string stamped when the object is built.
 */
package com.peltadex.android.horizoncalllibrary.support;

import java.util.Calendar;

public class RecentCall {
	private CallType type;
	private String number;
	private String date;
	private int duration;
	private int units;
	private int dataUsed;
	
	public RecentCall(CallType type, String number, int duration, int units, int dataUsed) {
		this.type = type;
		this.number = number;

		// The date is not passed in. It is taken from the current time at construction and
		// formatted by Convert.GetLocalDateTime.
		Calendar cal = Calendar.getInstance();
		this.date = Convert.GetLocalDateTime(cal);
		
		this.duration = duration;
		this.units = units;
		this.dataUsed = dataUsed;
	}
	
	public CallType GetType() {
		return type;
	}
	
	public String GetTypeString() {
		// Delegates to the CallType, so a null type makes this throw a NullPointerException.
		return type.getText();
	}
	
	public String GetNumber() {
		return number;
	}
	
	public String GetDate() {
		return date;
	}
	
	public int GetDuration() {
		return duration;
	}
	
	public int GetUnits() {
		return units;
	}
	
	public int GetDataUsed() {
		return dataUsed;
	}
}

/*
 * Holds one call entry's name, number, Time and CallType. GetTypeName passes through to
 * CallType.getText, so it needs a non-null type.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.text.format.Time;

public class RecentCallEntry {
	private String name;
	private String number;
	private Time time;
	private CallType type;
	
	public RecentCallEntry(String name, String number, Time time, CallType type) {
		this.name = name;
		this.number = number;
		this.time = time;
		this.type = type;
	}
	
	public String GetName() {
		return name;
	}
	
	public String GetNumber() {
		return number;
	}
	
	public Time GetTime() {
		return time;
	}
	
	public String GetTypeName() {
		return type.getText();
	}
}

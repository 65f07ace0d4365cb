package com.peltadex.android.horizoncalllibrary.support;

/**
 * Kind of a call in the recent calls list. getText() is the value stored in the Type column of
 * Recent_Calls and compared by RecentCallsAdapter; the "Missed" filter of the dial pad matches
 * every text that contains "Missed".
 */
public enum CallType {
	DIALLED("Dialled"),
	ANSWERED("Answered"),
	MISSED("Missed"),
	MISSED_OUTBOUND("MissedOutbound");

	private final String text;

	CallType(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}

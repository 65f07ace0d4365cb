/*
 * Holds one screen code and a time value: MainStatistical first stores the visit's start timestamp
 * in st, then overwrites it with the visit's length in milliseconds.
 */
package com.peltadex.android.horizoncalllibrary.statistics;

public class HistoryRouting {

	private String activityName;

	private long sessionTime;

	public HistoryRouting() {

	}

	public HistoryRouting(String an, long st) {
		activityName = an;
		sessionTime = st;
	}

	public String getAn() {
		return activityName;
	}

	public void setAn(String an) {
		this.activityName = an;
	}

	public long getSt() {
		return sessionTime;
	}

	public void setSt(long st) {
		this.sessionTime = st;
	}

	public String toString() {
		return "HistoryRouting [an=" + activityName + ", st=" + sessionTime
				+ "]";

	}

}

/*
 * Holds one screen visit for the statistics, a screen name and a time in milliseconds, and prints
 * them under the short keys an and st.
 */
package com.peltadex.android.horizoncalllibrary.statistics;

public class HistoryRouting {

	private String activityName;

	/**
	 * Holds the epoch start time while the visit is open and the visit's duration once it has
	 * ended.
	 */
	private long sessionTime;

	public HistoryRouting() {

	}

	public HistoryRouting(String activityName, long sessionTime) {
		this.activityName = activityName;
		this.sessionTime = sessionTime;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public long getSessionTime() {
		return sessionTime;
	}

	public void setSessionTime(long sessionTime) {
		this.sessionTime = sessionTime;
	}

	public String toString() {
		return "HistoryRouting [an=" + activityName + ", st=" + sessionTime
				+ "]";

	}

}

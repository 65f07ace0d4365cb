/*
 * Times in milliseconds from the first Update until the configured limit is reached; Stop resets
 * it.
 */
package com.peltadex.android.horizoncalllibrary.support;

public class WatchDog {
	private long lastTick = 0;
	private long firstTick;
	private boolean timeoutStarted = false;
	private long udpTimeout = 0;
	
	public WatchDog(int timeout) {
		udpTimeout = timeout;
	}
	
	public boolean IsStarted() {
		return timeoutStarted;
	}
	
	/**
	 * Only the first call after construction or Stop records the start time, so repeated calls
	 * never restart the clock.
	 */
	public void Update() {
		if(!timeoutStarted) {
			timeoutStarted = true;
			firstTick = System.currentTimeMillis();
		}
	}
	
	public void Stop() {
		timeoutStarted = false;
	}
	
	public boolean IsTimedOut() {
		if(timeoutStarted) {
			lastTick = System.currentTimeMillis();
			long difference = lastTick - firstTick;
			if(difference >= udpTimeout) 
				return true;
		}
		
		return false;
	}
}

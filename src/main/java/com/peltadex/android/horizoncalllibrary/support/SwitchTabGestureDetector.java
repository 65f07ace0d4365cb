package com.peltadex.android.horizoncalllibrary.support;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

/**
 * Handles Screen Shifts 
 * Right To Left Swipes On the Screen to select The Next Tab
 * Left To Right Swipes On the Screen to select The Previous Tab
 *
 */
public class SwitchTabGestureDetector extends GestureDetector.SimpleOnGestureListener {
	private static final String logTag = "SwitchTabGestureDector";
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;    
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    @Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
            // A fling that drifts more than 250 px vertically is treated as a scroll and ignored;
            // either event may be null.
            if (e1!=null && e2!=null && Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;
            
            int currentTab = MainActivity.GetSelectedTab();

            if(e1!=null&&e2!=null) {
            	// right to left swipe
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	currentTab++;
	            	if(currentTab > Tabs.CONTACTS)
	            		currentTab = Tabs.RECENTS;
	            	MainActivity.SetCurrentTab(currentTab);
	            }// left to right swipe
	            else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)  {
	            	// Moving to the previous tab wraps from RECENTS to CONTACTS, so SETTINGS and
	            	// BROWSER are never reached by swiping.
	            	currentTab--;
	            	if(currentTab < Tabs.RECENTS)
	            		currentTab = Tabs.CONTACTS;
	            	MainActivity.SetCurrentTab(currentTab);
	            }
            }
		}
		catch(Exception ex) {
			Session.logMessage(logTag,"Gesture's gone bad.",ex);
		}
		
		// Always returns false, even after switching tabs, so the event is not reported as
		// consumed.
		return false;
	}

}

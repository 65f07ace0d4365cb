/*
 * Base FragmentActivity that reports page start and end events to MainStatistical under a code
 * chosen by the subclass in activityType. Two spans are reported: onCreate to onDestroy with the
 * flag false, and onResume to onPause with the flag true. Each report is made only when the
 * R.bool.Preference_Is_Report_To_Node resource and the GatherStatistics preference are both true.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.statistics.MainStatistical;

public class HorizonFragmentActivity extends FragmentActivity {
	
	/**
	 * Any subclasses of HorizonFragmentActivity must set this in an instance initialization block.  See StatisticsConstants for examples.
	 */
	protected String activityType = "WRONG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The default "WRONG" means the subclass never assigned a code; throwing before
		// super.onCreate stops the activity from starting with it.
		if(activityType.equals("WRONG") || Strings.isNullOrEmpty(activityType)) {
			throw new RuntimeException("activityType must be set on every HorizonActivity class.  Add a short code value of your choosing to StatisticsConstants and set activityType to that value.");
		}
		
		super.onCreate(savedInstanceState);

		// Both switches are read again on each callback, and a false resource skips the preference
		// lookup.
		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node)
				&& Preferences.getBoolean(Preference.GatherStatistics)) {
			MainStatistical.onPageStart(activityType, false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// end the activity
		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node)
				&& Preferences.getBoolean(Preference.GatherStatistics)) {
			// false closes the lifetime span opened in onCreate.
			MainStatistical.onPageEnd(activityType,
					false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// end the activity
		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node)
				&& Preferences.getBoolean(Preference.GatherStatistics)) {
			// true closes the visible span opened in onResume.
			MainStatistical.onPageEnd(activityType,
					true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// begin the activity
		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node)
				&& Preferences.getBoolean(Preference.GatherStatistics)) {
			MainStatistical.onPageStart(
							activityType, true);
		}
	}
}

package com.fenrovo.wechat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnorix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllShareActivityTest
{
	/** No share target app is on this device: each share is handed to the share service and the screen stays. */
	@Test
	public void sharesStayOnTheScreenAndBackCloses()
	{
		AllShareActivity activity = Robolectric.buildActivity(AllShareActivity.class).setup().get();
		int[] rows = { R.id.tableRowWeChat, R.id.tableRowFriCycle, R.id.tableRowQQFriCycle, R.id.tableRowQQZoneFriCycle,
				R.id.tableRowSinaFriCycle, R.id.tableRowTencentFriCycle, R.id.tableRowSMSFriCycle };
		for (int row : rows)
		{
			assertTrue(activity.findViewById(row).performClick());
			assertFalse(activity.isFinishing());
		}

		activity.findViewById(R.id.buttonBack).performClick();
		assertTrue(activity.isFinishing());
	}
}

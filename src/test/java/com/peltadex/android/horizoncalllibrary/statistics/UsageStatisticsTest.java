/*
 * Runs the welcome and tutorial screens through their lifecycle under Robolectric with statistics
 * on. It then has MainStatistical send what it queued and matches the history it keeps against the
 * visits in order.
 */
package com.peltadex.android.horizoncalllibrary.statistics;

import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.peltadex.android.horizoncalllibrary.layout.TutorialActivity;
import com.peltadex.android.horizoncalllibrary.layout.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UsageStatisticsTest
{
	@Test
	public void eachScreenVisitIsRecordedUnderItsOwnCode() throws Exception
	{
		// The node's user info turns statistics on.
		Preferences.setBoolean(Preference.GatherStatistics, true);
		// A fresh history leaves only this test's entries to match.
		MainStatistical.history = new StringBuilder();

		Visit(Robolectric.buildActivity(WelcomeActivity.class));
		Visit(Robolectric.buildActivity(TutorialActivity.class));
		// Paused and resumed, one visit stays one entry.
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		welcome.pause().resume();
		Thread.sleep(20);
		welcome.pause();

		// The sender turns the visits into "code[milliseconds];" and keeps them while the node
		// can't be had.
		MainStatistical.executePending();
		StubServers.Await(() -> MainStatistical.history.length() > 0, 10);
		MainStatistical.Close();
		String history = MainStatistical.history.toString();
		// The last entry must be one welcome visit of 20 ms or more (20 to 99, or three digits and
		// up), so the time after resume joins the same entry.
		assertTrue(history, history.matches(".*V\\[\\d+\\];P\\[\\d+\\];V\\[([2-9]\\d|\\d{3,})\\];"));
	}

	/**
	 * Each visit lasts at least 20 ms, from setup to pause.
	 */
	private static void Visit(ActivityController<?> screen) throws InterruptedException
	{
		screen.setup();
		Thread.sleep(20);
		screen.pause();
	}
}

/*
 * Tests the recents tab of MainActivity against the Recent_Calls table: two calls saved through
 * Session show as two groups, the missed-calls toggle narrows the list to one, and deleting with
 * confirmation empties it and shows the no-recents layout. Setup comes first because the counts
 * depend on it: the dialog flag is reset, the address book installed and old call rows removed
 * before the activity is built.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import com.valnorix.start.AddressBook;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.RecentCall;
import com.peltadex.android.horizoncalllibrary.support.Tabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest
{
	@Test
	public void callTabListsRecentCallsFiltersMissedOnesAndClearsTheLog() throws Exception
	{
		// A dialog an earlier test left open keeps AlertDialogOk's one-at-a-time flag set.
		java.lang.reflect.Field shown = AlertDialogOk.class.getDeclaredField("isShowing");
		// setAccessible lets reflection write the field whatever its access; the null target in
		// the next line works because the field is static.
		shown.setAccessible(true);
		shown.setBoolean(null, false);
		AddressBook.Install();
		// Rows left by other tests would raise the group counts asserted below, so the table
		// starts empty.
		AppDb.getInstance().getWritableDatabase().delete("Recent_Calls", null, null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A call made and a call missed, as the call screens record them.
		Session.SaveNumberToDb(new RecentCall(CallType.DIALLED, "35315550101", 65, 2, 900));
		Session.SaveNumberToDb(new RecentCall(CallType.MISSED, "35315550102", 0, 0, 0));
		MainActivity.SetCurrentTab(Tabs.RECENTS);
		// The tab switch may post work to the main looper; idling runs it before the adapter is
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView recents = (ExpandableListView) activity.findViewById(R.id.expandableListViewRecents);
		assertEquals(2, recents.getExpandableListAdapter().getGroupCount());

		// With the toggle on, only the MISSED entry stays, so two groups drop to one.
		activity.findViewById(R.id.toggleButtonShowCallsMissed).performClick();
		assertEquals(1, recents.getExpandableListAdapter().getGroupCount());

		activity.findViewById(R.id.buttonDeleteRecents).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is the confirmation the delete button opened; the log is cleared only
		// once it is confirmed.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.buttonConfirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, recents.getExpandableListAdapter().getGroupCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutNoRecents).getVisibility());
	}
}

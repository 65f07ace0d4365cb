package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.os.Looper;
import android.support.v13.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.valnorix.start.AddressBook;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest
{
	@Test
	public void choosingATabShowsItsFragment()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		FragmentManager fragments = activity.getFragmentManager();
		FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		
		// MainActivity opens on the Messages tab.
		assertEquals(4, tabHost.getTabWidget().getTabCount());
		assertShown(fragments.findFragmentByTag(MainActivity.ConversationsFragmentTag), MessageConversationsFragment.class);
		
		// Touching the Contacts indicator shows the contacts in the content frame and puts the conversations aside.
		tabHost.getTabWidget().getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, tabHost.getCurrentTab());
		assertShown(fragments.findFragmentByTag(MainActivity.ContactsFragmentTag), ContactsFragment.class);
		assertTrue(fragments.findFragmentByTag(MainActivity.ConversationsFragmentTag).isDetached());
		
		// Back on Messages, the same conversations fragment is shown again.
		Fragment conversations = fragments.findFragmentByTag(MainActivity.ConversationsFragmentTag);
		tabHost.getTabWidget().getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertShown(conversations, MessageConversationsFragment.class);
		assertTrue(fragments.findFragmentByTag(MainActivity.ContactsFragmentTag).isDetached());
	}
	
	@Test
	public void contactsTabListsTheAddressBook() throws Exception
	{
		// RebuildContactsTask copies the phone's visible contacts, all names alike, into the app's table.
		MainActivity activity = ContactsTab();
		ListView contacts = (ListView) activity.findViewById(R.id.listViewContacts);
		try
		{
			StubServers.Await(() -> {
				for (int i = 0; contacts.getAdapter() != null && i < contacts.getAdapter().getCount(); i++)
				{
					TextView name = (TextView) contacts.getAdapter().getView(i, null, contacts).findViewById(R.id.textViewContactDisplayName);
					if (name != null && name.getText().toString().equals("Bob"))
						return true;
				}
				return false;
			}, 10);
		}
		finally
		{
			AppDb.CleanDb();
		}
	}
	
	@Test
	public void sideIndexTouchesLeaveNoThreadBehind() throws Exception
	{
		MainActivity activity = ContactsTab();
		try
		{
			// A finger pressed on a letter of the side index, moved and lifted; each event after the press restores the letter's colour a moment later.
			View letter = ((ViewGroup) activity.findViewById(R.id.linearLayoutSideIndex)).getChildAt(0);
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
				letter.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
			StubServers.Await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !before.contains(thread.getKey())
					&& Arrays.toString(thread.getValue()).contains("ScheduledThreadPoolExecutor")), 10);
		}
		finally
		{
			AppDb.CleanDb();
		}
	}
	
	@Test
	public void refilteringTheContactsClosesTheEarlierListsCursor() throws Exception
	{
		MainActivity activity = ContactsTab();
		try
		{
			// The favourites toggle filters the list again, into a new adapter over a new cursor.
			Cursor shown = MainActivity.contactsAdapter.getCursor();
			activity.findViewById(R.id.toggleButtonFavourite).performClick();
			assertTrue(shown.isClosed());
			assertFalse(MainActivity.contactsAdapter.getCursor().isClosed());
		}
		finally
		{
			AppDb.CleanDb();
		}
	}
	
	/** The Contacts tab, once its list and side index show the address book's one contact. */
	private static MainActivity ContactsTab() throws Exception
	{
		AddressBook.Install();
		AddressBook.Add(1, "Bob", "2025550102");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		tabHost.getTabWidget().getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		StubServers.Await(() -> ((ViewGroup) activity.findViewById(R.id.linearLayoutSideIndex)).getChildCount() > 0, 10);
		return activity;
	}
	
	private static void assertShown(Fragment fragment, Class<?> type)
	{
		assertTrue(type.isInstance(fragment));
		assertTrue(fragment.isAdded());
		assertFalse(fragment.isDetached());
		assertEquals(android.R.id.tabcontent, ((android.view.View) fragment.getView().getParent()).getId());
	}
}

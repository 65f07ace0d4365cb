package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Looper;
import android.support.v13.app.FragmentTabHost;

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
	
	private static void assertShown(Fragment fragment, Class<?> type)
	{
		assertTrue(type.isInstance(fragment));
		assertTrue(fragment.isAdded());
		assertFalse(fragment.isDetached());
		assertEquals(android.R.id.tabcontent, ((android.view.View) fragment.getView().getParent()).getId());
	}
}

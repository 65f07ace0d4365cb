package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.peltadex.android.horizoncalllibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest
{
	@Test
	public void welcomePagesLeadIntoRegistration()
	{
		// A first start opens the welcome screen.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, started).setup().get();
		
		// Each page's button moves on to the next; the third closes the welcome screen.
		assertTrue(PressNext(welcome) instanceof WelcomeOneFragment);
		assertTrue(PressNext(welcome) instanceof WelcomeTwoFragment);
		assertFalse(welcome.isFinishing());
		assertTrue(PressNext(welcome) instanceof WelcomeThreeFragment);
		assertTrue(welcome.isFinishing());
		
		// Back on the main screen, an account not yet configured goes on to registration.
		main.pause().resume();
		started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(NewRegisterActivity.class.getName(), started.getComponent().getClassName());
	}
	
	/** Presses the shown page's button and returns that page. */
	private static Fragment PressNext(WelcomeActivity welcome)
	{
		Fragment page = welcome.getFragmentManager().findFragmentById(R.id.frameLayoutWelcome);
		page.getView().findViewById(R.id.buttonWelcomeNext).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}
}

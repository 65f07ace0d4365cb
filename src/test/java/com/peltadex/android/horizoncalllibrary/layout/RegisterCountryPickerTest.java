/*
 * Walks the registration screens. The start page's Register button puts page one into
 * frameLayoutRegister, page one's country row starts the picker, and the row chosen there shows on
 * page one after a pause and resume. The number field decides whether Next is enabled, and Next
 * without accepted terms raises an alert. Page returns whichever fragment fills the frame at that
 * moment, so it is called again after each page change.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterCountryPickerTest
{
	@Test
	public void pickedCountryGivesThePrefixAndTermsMustBeAccepted()
	{
		ActivityController<NewRegisterActivity> controller = Robolectric.buildActivity(NewRegisterActivity.class).setup();
		NewRegisterActivity register = controller.get();
		
		// The start page's Register button opens page one.
		Page(register).getView().findViewById(R.id.buttonRegister).performClick();
		// The fragment change is queued on the main looper; idle() runs it before Page is read
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment one = Page(register);
		assertTrue(one instanceof RegisterOneFragment);
		
		// The country row opens the picker; choosing a row there sets the prefix on page one.
		one.getView().findViewById(R.id.relativeLayoutLocation).performClick();
		// shadowOf(register) records the starts made from this activity; Robolectric does not
		// launch the picker, so it is built by hand from that intent.
		Intent started = shadowOf(register).getNextStartedActivity();
		assertEquals(RegisterCountryPicker.class.getName(), started.getComponent().getClassName());
		RegisterCountryPicker picker = Robolectric.buildActivity(RegisterCountryPicker.class, started).setup().get();
		// IndexOf scans rows from the top until one shows "+44".
		int uk = IndexOf(picker, "+44");
		picker.getListAdapter().getView(uk, null, picker.getListView()).findViewById(R.id.relativeLayoutCountryCode).performClick();
		// No result is passed back to the register activity; the pause and resume alone make page
		// one show the choice, so page one reads the picked code when it resumes.
		assertTrue(picker.isFinishing());
		controller.pause().resume();
		// The picker row shows "+44", while page one shows "44" without the plus.
		assertEquals("44", ((TextView) one.getView().findViewById(R.id.textViewCountryCode)).getText().toString());
		
		// Next waits for a long enough number, then asks for the terms to be accepted.
		((EditText) one.getView().findViewById(R.id.editTextNumber)).setText("7700");
		// Four digits leave Next disabled and ten enable it; the exact length where it switches
		// lies between the two and is not checked here.
		assertFalse(one.getView().findViewById(R.id.buttonNext).isEnabled());
		((EditText) one.getView().findViewById(R.id.editTextNumber)).setText("7700900123");
		assertTrue(one.getView().findViewById(R.id.buttonNext).isEnabled());
		one.getView().findViewById(R.id.buttonNext).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The alert's textViewMessage view holds the terms error.
		assertEquals(AppStrings.Error_Accept_Terms_And_Conditions, ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());
	}

	@Test
	public void typedNumberStaysWhenPageOneResumes()
	{
		ActivityController<NewRegisterActivity> controller = Robolectric.buildActivity(NewRegisterActivity.class).setup();
		NewRegisterActivity register = controller.get();
		// The phone knows its own line number, which page one offers while the field is empty.
		shadowOf((TelephonyManager) register.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+447700900999");
		Page(register).getView().findViewById(R.id.buttonRegister).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment one = Page(register);

		// A number the user typed is kept when the screen comes back.
		((EditText) one.getView().findViewById(R.id.editTextNumber)).setText("7700900123");
		// If page one put the line number back on every resume, this pause and resume would
		// overwrite the field; the assert shows that the typed value is kept.
		controller.pause().resume();
		assertEquals("7700900123", ((EditText) one.getView().findViewById(R.id.editTextNumber)).getText().toString());
	}
	
	private static Fragment Page(NewRegisterActivity register)
	{
		return register.getFragmentManager().findFragmentById(R.id.frameLayoutRegister);
	}
	
	private static int IndexOf(RegisterCountryPicker picker, String code)
	{
		// The loop has no end test and returns only on a matching row, so the code must be in the
		// list.
		for (int i = 0; ; i++)
		{
			// Each row is inflated fresh, with no view to reuse, so rows past the visible part of
			// the list can be read as well.
			TextView row = (TextView) picker.getListAdapter().getView(i, null, picker.getListView()).findViewById(R.id.textViewCountryCode);
			if (row.getText().toString().equals(code))
			{
				return i;
			}
		}
	}
}

package com.peltadex.android.horizoncalllibrary.support;

import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallDetailsTest {

	private final CallDetails callDetails = new CallDetails();

	/** A contact's number as dialled, in the phone book, and as the server's user ext all give one stored number. */
	@Test
	public void everyFormOfANumberGivesOneStoredNumber() {
		Preferences.setInt(Preference.CountryCode, 44);
		assertEquals("00447700900123", callDetails.ApplyDiallingRules("07700 900123"));
		assertEquals("00447700900123", callDetails.ApplyDiallingRules("+44 (7700) 900-123"));
		assertEquals("00447700900123", callDetails.ApplyDiallingRules("00447700900123"));
		assertEquals("00447700900123", callDetails.CompleteInboundPhoneNumber("447700900123"));
		assertEquals("00447700900123", callDetails.CompleteInboundPhoneNumber("07700900123"));
	}

	/** In North America a local number gets the area code, and a ten-digit one the country code. */
	@Test
	public void northAmericanLocalNumbersAreCompleted() {
		Preferences.setInt(Preference.CountryCode, 1);
		Preferences.setInt(Preference.AreaCode, 416);
		assertEquals("0014165551234", callDetails.ApplyDiallingRules("555-1234"));
		assertEquals("0014165551234", callDetails.ApplyDiallingRules("(416) 555-1234"));
	}

	/** A group number (999...) is no North American local or national number: it keeps its digits. */
	@Test
	public void groupNumbersKeepTheirDigitsInNorthAmerica() {
		Preferences.setInt(Preference.CountryCode, 1);
		Preferences.setInt(Preference.AreaCode, 416);
		assertEquals("009990000001", callDetails.ApplyDiallingRules("9990000001"));
		assertEquals("009991234", callDetails.ApplyDiallingRules("9991234"));
	}

	/** A forced collect call and a short code still reach the reserve request as numbers. */
	@Test
	public void collectCallsAndShortCodesCanBeReserved() {
		Preferences.setInt(Preference.CountryCode, 44);
		assertEquals(447700900123L, ServerHub.ParseNumberDialled(callDetails.ApplyDiallingRules("##07700900123")));
		assertEquals(123L, ServerHub.ParseNumberDialled(callDetails.ApplyDiallingRules("#123")));
	}
}

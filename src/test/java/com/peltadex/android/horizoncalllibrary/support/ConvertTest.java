package com.peltadex.android.horizoncalllibrary.support;

import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentHelper;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.MessageAdvert;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PushAck;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PushDataHeader;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessageSegment_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

	private TimeZone defaultZone;

	@Before
	public void SetZone() {
		// A zone away from UTC, so local and GMT strings differ.
		defaultZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
	}

	@After
	public void RestoreZone() {
		TimeZone.setDefault(defaultZone);
	}

	/** The uploader's CarbonCopy segment, from either encoder, is read back by the receiver as the originator. */
	@Test
	public void carbonCopyOriginatorSurvivesTheWire() {
		long ext = 447700900123L;
		byte cc = DataMessageSegmentType.CarbonCopy.getProtocolValue();
		for (byte[] data : new byte[][] { Convert.LongToByteArray(ext), Convert.LongToByte(ext) }) {
			RawDataMessage_v2 sent = new RawDataMessage_v2("1", Arrays.asList(new RawDataMessageSegment_v2(cc, data)));
			RawDataMessage_v2 received = new RawDataMessage_v2("1", sent.GetBytes());
			assertEquals(ext, new DataMessageSegmentHelper().determineCarbonCopyFromCarbonCopyNumber(null, 0, 0, received));
		}
	}

	/** A voicemail's Duration segment written by the uploader reads back as the same seconds. */
	@Test
	public void durationSegmentReadsBack() {
		byte duration = DataMessageSegmentType.Duration.getProtocolValue();
		assertEquals(95, new RawDataMessageSegment_v2(duration, Convert.IntToByteArray(95)).GetDuration());
	}

	/** The node's received date (UTC, MMddHHmmss) keeps its minutes in a half-hour zone, for a message and for its receipt. */
	@Test
	public void pushReceivedDateKeepsTheZoneMinutes() {
		PushDataHeader message = new PushDataHeader(new byte[PushDataHeader.Length]);
		message.setReceivedDate("0315093005");
		assertEquals("03-15 09-30-05", Convert.GetGMTString(message.getReceivedDate()).substring(5));
		PushAck receipt = new PushAck(new byte[PushAck.Length]);
		receipt.setReceivedDate("0315093005");
		assertEquals("03-15 09-30-05", Convert.GetGMTString(receipt.getReceivedDate()).substring(5));
	}

	/** Values the server sends are little-endian, and bytes and shorts are unsigned: OK (0xC8) is 200. */
	@Test
	public void serverValuesReadLittleEndianAndUnsigned() {
		ByteBuffer wire = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(0x0102030405060708L).putInt(-1250);
		assertEquals(0x0102030405060708L, Convert.ByteArrayToLong(Arrays.copyOfRange(wire.array(), 0, 8)));
		assertEquals(-1250, Convert.ByteArrayToInt(Arrays.copyOfRange(wire.array(), 8, 12)));
		assertEquals(200, Convert.ByteToInt((byte) 0xC8));
		assertEquals(40000, Convert.SignedShortToInt((short) 40000));
	}

	/** Stored times are UTC in Session.iso8601Format, which the database code parses back to the same instant. */
	@Test
	public void gmtStringIsUtcInTheStoredFormat() throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(1710495005000L); // 2024-03-15 09:30:05 UTC
		String stored = Convert.GetGMTString(calendar);
		assertEquals("2024-03-15 09-30-05", stored);

		SimpleDateFormat iso8601GMT = new SimpleDateFormat(Session.iso8601Format, Locale.getDefault());
		iso8601GMT.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(1710495005000L, iso8601GMT.parse(stored).getTime());
	}

	/** An advert's expiry keeps its stored form when it is shown and saved again, whatever the device zone. */
	@Test
	public void advertExpiryKeepsItsStoredForm() {
		MessageAdvert advert = new MessageAdvert(1, 2, 30, 100, null, "2030-01-31 23-59-00", null);
		assertEquals("2030-01-31 23-59-00", advert.GetDisplayExpirationDate());
	}

	/** Last seen is stored in GMT and told relative to now, not shifted by the device zone. */
	@Test
	public void lastSeenIsRelativeToNow() throws Exception {
		Calendar fiveMinutesAgo = Calendar.getInstance();
		fiveMinutesAgo.add(Calendar.MINUTE, -5);
		assertEquals("5 minutes ago", Convert.GetRelativeTime(Convert.GetGMTString(fiveMinutesAgo)));
	}
}

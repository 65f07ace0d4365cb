package com.peltadex.android.horizoncalllibrary.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions shared by the protocol, database and screens. Binary values are little-endian, as
 * on the wire. Stored dates use Session.iso8601Format ("yyyy-MM-dd HH-mm-ss"), in UTC for
 * GetGMTString, which FormatDate and the database code parse.
 */
public class Convert {

	protected static SimpleDateFormat DateFormat(TimeZone timeZone) {
		SimpleDateFormat format = new SimpleDateFormat(Session.iso8601Format, Locale.US);
		format.setTimeZone(timeZone);
		return format;
	}

	/**
	 * The calendar's time in UTC, for example "2024-03-15 09-30-05".
	 */
	public static String GetGMTString(Calendar calendar) {
		return DateFormat(TimeZone.getTimeZone("UTC")).format(calendar.getTime());
	}

	/**
	 * The calendar's time in the device time zone, in the same format as GetGMTString.
	 */
	public static String GetLocalDateTime(Calendar calendar) {
		return DateFormat(TimeZone.getDefault()).format(calendar.getTime());
	}

	public static String GetLocalTimeOnly(Calendar calendar) {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(calendar.getTime());
	}

	/**
	 * A GMT date string as written by GetGMTString, told relative to now ("5 minutes ago").
	 */
	public static String GetRelativeTime(String gmtDate) throws ParseException {
		long time = DateFormat(TimeZone.getTimeZone("UTC")).parse(gmtDate).getTime();
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * As GetRelativeTime, with abbreviated units ("5 min. ago").
	 */
	public static String GetRelativeShortTime(String gmtDate) throws ParseException {
		long time = DateFormat(TimeZone.getTimeZone("UTC")).parse(gmtDate).getTime();
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	public static String EncloseInSquareBrackets(String text) {
		return "[" + text + "]";
	}

	public static String GetFilePathFromURI(Activity activity, Uri uri) {
		return FileUtils.getPath(activity, uri);
	}

	public static byte[] IntToByteArray(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	public static byte[] LongToByteArray(long value) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
	}

	/**
	 * Same eight bytes as LongToByteArray: both fill the CarbonCopy segment, which is read back
	 * as one little-endian long.
	 */
	public static byte[] LongToByte(long value) {
		return LongToByteArray(value);
	}

	/**
	 * Reads the first four bytes; fewer throw BufferUnderflowException.
	 */
	public static int ByteArrayToInt(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/**
	 * Reads the first eight bytes; fewer throw BufferUnderflowException.
	 */
	public static long ByteArrayToLong(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong();
	}

	/**
	 * Unsigned value of a byte: 0xC8 gives 200.
	 */
	public static int ByteToInt(byte value) {
		return value & 0xFF;
	}

	/**
	 * Unsigned value of a short read from the wire: 0xFFFF gives 65535.
	 */
	public static int SignedShortToInt(short value) {
		return value & 0xFFFF;
	}

	public static int LongToInt(long value) {
		return (int) value;
	}

	public static String ByteArrayToHex(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			hex.append(String.format(Locale.US, "%02x", b & 0xFF));
		}
		return hex.toString();
	}

	public static boolean IntToBoolean(int value) {
		return value != 0;
	}

	public static int BooleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Two decimals, halves rounded up: 0.125 gives "0.13".
	 */
	public static String RoundUpFloat(float value) {
		return new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * The number in text cut to the given decimals: "51.5078" with 2 gives "51.50". Text that is
	 * not a number throws NumberFormatException.
	 */
	public static String SetFLoatPrecision(String value, int precision) {
		return new BigDecimal(value.trim()).setScale(precision, RoundingMode.DOWN).toPlainString();
	}

	public static byte[] DrawableToByteArray(Drawable drawable, Bitmap.CompressFormat format) {
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}
}

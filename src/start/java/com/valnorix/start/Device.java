// The start's device: a phone's telephony, location and events, played on Robolectric for the app.
package com.valnorix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.SystemClock;

import com.android.internal.telephony.ISms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * What the phone itself does for the app: it has telephony and SMS on one SIM (the SMS service is
 * a plain stand-in that answers for that SIM and sends nothing), its GPS and network providers
 * are on and take a position, and it broadcasts its events as the system does.
 */
public class Device
{
	private static NetworkInfo network;

	/** Telephony and SMS on one SIM, location on. */
	public static void Install(Application app)
	{
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		final Binder binder = new Binder();
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (proxy, method, args) -> {
			Class<?> type = method.getReturnType();
			if (method.getName().equals("asBinder"))
				return binder;
			if (method.getName().equals("getPreferredSmsSubscription"))
				return 1;
			return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
		});
		binder.attachInterface(sms, ISms.class.getName());
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Its media player plays any sound (ringing tones, voice messages) as one second of silence; a looping one
		// stays playing after it, silent, until the app stops it (Robolectric's own loop posts each turn twice).
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo();
			sound.events.clear();
			sound.scheduleEventAtOffset(sound.duration, (player, shadow) -> {
				shadow.doStop();
				if (!player.isLooping())
					shadow.invokeCompletionListener();
			});
			return sound;
		});
		// Its microphone hears silence and gives each read its samples at the pace of real time (16-bit PCM).
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				LockSupport.parkNanos(size * 1_000_000_000L / (record.getSampleRate() * record.getChannelCount() * 2L));
				return size;
			}
		});
	}

	/** The GPS and network providers get a fix at the position, the GPS the closer one. */
	public static void Position(Application app, double latitude, double longitude)
	{
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		long now = System.currentTimeMillis();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
		{
			Location fix = new Location(provider);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setAccuracy(provider.equals(LocationManager.GPS_PROVIDER) ? 5 : 40);
			fix.setTime(now);
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(manager).simulateLocation(fix);
		}
	}

	/** The Wi-Fi goes off or comes back: the Wi-Fi state, the Wi-Fi network and the connectivity broadcasts. */
	public static void Network(Application app, boolean up)
	{
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null)
			network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(up ? network : null);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(up);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, up ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
	}

	/** An SMS arrives from the sender: SMS-DELIVER PDUs in UCS-2, parts of a long text joined by their header. */
	public static void Sms(Application app, String sender, String text)
	{
		int parts = (text.length() + 66) / 67;
		Object[] pdus = new Object[Math.max(1, parts)];
		for (int i = 0; i < pdus.length; i++)
		{
			String part = pdus.length == 1 ? text : text.substring(i * 67, Math.min(text.length(), i * 67 + 67));
			pdus[i] = Pdu(sender, part, pdus.length == 1 ? null : new byte[] { 5, 0, 3, 42, (byte) pdus.length, (byte) (i + 1) });
		}
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", pdus).putExtra("format", "3gpp"), "android.permission.RECEIVE_SMS");
	}

	private static byte[] Pdu(String sender, String text, byte[] header)
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = sender.replaceAll("\\D", "");
		pdu.write(0);                                   // no service centre address
		pdu.write(header == null ? 0x04 : 0x44);        // SMS-DELIVER, no more messages, user data header
		pdu.write(digits.length());
		pdu.write(sender.startsWith("+") ? 0x91 : 0x81); // international or unknown number
		pdu.write(Semioctets(digits), 0, (digits.length() + 1) / 2);
		pdu.write(0);                                   // protocol id
		pdu.write(8);                                   // UCS-2
		ZonedDateTime now = ZonedDateTime.now();
		String stamp = String.format("%02d%02d%02d%02d%02d%02d00", now.getYear() % 100, now.getMonthValue(),
				now.getDayOfMonth(), now.getHour(), now.getMinute(), now.getSecond());
		pdu.write(Semioctets(stamp), 0, 7);
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length + (header == null ? 0 : header.length));
		if (header != null)
			pdu.write(header, 0, header.length);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	/** Digits two to a byte, the first in the low half; an odd last digit is padded with F. */
	private static byte[] Semioctets(String digits)
	{
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		byte[] bytes = new byte[padded.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt("" + padded.charAt(2 * i + 1) + padded.charAt(2 * i), 16);
		return bytes;
	}

	/**
	 * The number is dialled with the phone's own dialler: the ordered outgoing call broadcast, whose
	 * result data is the number the call then goes to (none when a receiver took the call).
	 */
	public static void Dial(Application app, String number)
	{
		BroadcastReceiver dialler = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String placed = getResultData();
				System.out.println("[phone] dialler: " + (placed == null ? "no call placed" : "calling " + placed + " on the mobile network"));
			}
		};
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
				"android.permission.PROCESS_OUTGOING_CALLS", dialler, null, Activity.RESULT_OK, number, null);
	}

	/** Another app opens a link: the view intent, resolved to the activity of this app that takes it. */
	public static Intent Open(Application app, String link)
	{
		return Resolve(app, new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
	}

	/** Another app shares a file into this one: the send intent with the file as its stream. */
	public static Intent Share(Application app, String path)
	{
		File file = new File(path).getAbsoluteFile();
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return Resolve(app, new Intent(Intent.ACTION_SEND).setType(type == null ? "application/octet-stream" : type)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
	}

	/** The device's video decoder: a video the camera or a picker hands over reads as one still 320x240 frame. */
	public static void Video(String path)
	{
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
		ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
	}

	private static Intent Resolve(Application app, Intent intent)
	{
		ResolveInfo found = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (found == null)
			throw new IllegalArgumentException("no app here handles " + intent);
		return intent.setClassName(found.activityInfo.packageName, found.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}

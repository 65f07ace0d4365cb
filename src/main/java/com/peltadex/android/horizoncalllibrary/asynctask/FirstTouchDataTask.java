/*
 * Sends a one-time registration record to the server and saves the download token it returns.
 * GetPostData collects a device identifier, which is the Wi-Fi MAC address or, when that is null,
 * a UUID built from telephony and settings IDs. It also collects the Wi-Fi IP address and the
 * licence, platform and brand values from Session. Each response item goes to the single-item
 * parser, which stores the token and sets the HasSentFirstTouch preference.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstTouchDataTask extends AbstractRESTfulTask {

	/**
	 * Resolved when the class loads, so MainActivity must already have an instance at that moment.
	 */
	protected static final String FirstTouchPage = MainActivity
			.getInstance().getResources().getString(R.string.first_touch_page);

	protected static final String HeaderDeviceUniqueId = "DeviceUniqueId";

	protected static final String HeaderStorePlatform = "StorePlatform";

	protected static final String HeaderClientIpAddress = "ClientIpAddress";

	protected static final String HeaderLicenceStatus = "LicenceStatus";

	protected static final String HeaderLicenceTimeStamp = "LicenceTimeStamp";
	
	protected static final String HeaderDownloadToken = "DownloadToken";	
	
	protected static final String BrandName = "BrandName";		

	public FirstTouchDataTask(Activity activity) {
		super(activity, FirstTouchPage, false);
	}	
	
	protected String GetIpAddress() {

		WifiManager wm = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo myWifiInfo = wm.getConnectionInfo();

		// The Wi-Fi address arrives as an int; with no Wi-Fi connection it is 0 and formats as
		// 0.0.0.0.
		return Formatter.formatIpAddress(myWifiInfo.getIpAddress());

	}

	protected String GetMACAddress() {

		WifiManager wimanager = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wimanager.getConnectionInfo().getMacAddress();
		if (macAddress == null) {
			macAddress = GetUniqueID();
		}

		return macAddress;
	}	
	
	protected String GetUniqueID() {
		final TelephonyManager tm = (TelephonyManager) activity
				.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Prepending an empty string turns a null ID into the text null, so the hashCode calls
		// below never receive null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();

		androidId = ""
				+ Settings.Secure.getString(
						activity.getContentResolver(),
						Settings.Secure.ANDROID_ID);

		// The Android ID hash forms the high 64 bits, and the device ID hash is shifted into the
		// upper half of the low 64 bits with the SIM serial hash ORed in, so the same three IDs
		// always give the same UUID.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();

		return deviceId;

	}	

	@Override
	protected JSONArray GetPostData() throws JSONException {
		
		String deviceUniqueId = GetMACAddress();
		
		String clientIpAddress = GetIpAddress();	
		
		JSONObject firstTouch = new JSONObject();		
		firstTouch.put(HeaderDeviceUniqueId, String.valueOf(deviceUniqueId));
		firstTouch.put(HeaderStorePlatform, Session.StorePlatform);
		firstTouch.put(HeaderClientIpAddress, clientIpAddress);
		firstTouch.put(HeaderLicenceStatus, String.valueOf(Session.LicenceStatus));
		
		String licenceTimeStamp = (Session.LicenceTimeStamp != null) ? Session.LicenceTimeStamp : "";
		firstTouch.put(HeaderLicenceTimeStamp,licenceTimeStamp);
		firstTouch.put(BrandName, Session.BrandName);	
		
		JSONArray jArray = new JSONArray();
		jArray.put(firstTouch);
		return jArray;
	}

	@Override
	protected int ParseJSONArray(JSONArray jResult) throws JSONException {
		
		int status  = -1;
		
		// Items are parsed only for their side effects; the method returns -1 whatever the items
		// held.
		for (int i = 0; i < jResult.length(); i++) {

			JSONObject item = jResult.getJSONObject(i);
			ParseJSONArray(item);
		}

		return status ;
		
	}

	@Override
	protected int ParseJSONArray(JSONObject jItem) throws JSONException {
		
		// The token must be a JSON integer: a missing key throws JSONException, and a string or
		// long value fails the Integer cast.
		int token = (Integer) jItem.get(HeaderDownloadToken);
		Preferences.setInt(Preference.DownloadToken, token);
		Preferences.setBoolean(Preference.HasSentFirstTouch, true);
		return STATUS_OK;
		
	}
}

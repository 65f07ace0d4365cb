/*
 * Acts as the process-wide Application object and as a static hub for the rest of the app.
 * onCreate reads branding, server and port settings from resources and preferences, reads device
 * identifiers, and builds the shared AppStrings and ServerHub objects. Many other members are
 * static helpers that open AppDb's writable SQLite database to read or write the chat, group,
 * message, user, advert, alias, sticker and contact tables; they log exceptions and return a
 * default value rather than throwing. Call, billing and dialling state is kept in static fields
 * shared by every caller. Phone numbers are normalized with ReplaceInvalidDigits and the
 * ServerHub.callDetails rules before being used as database keys.
 */
package com.peltadex.android.horizoncalllibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peltadex.android.horizoncalllibrary.asynctask.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.CountryCodeHelper;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.MessageAdvert;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RouteCategory;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.RecentCall;
import com.peltadex.android.horizoncalllibrary.support.UserLastSeen;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_SMSUploader;
import com.peltadex.android.horizoncalllibrary.uploader.VoicemailUploader;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one created instance is published in the static instance field during onCreate. Static
 * helpers that call getContext(), or that use Server or AppStrings, therefore work only after
 * onCreate has run.
 */
public class Session extends Application {
	// ------------------ CONSTANTS -------------------

	private static final String logTag = Session.class.getName();

	// -------------------- DEBUG ---------------------

	public static boolean DEBUG = false;

	/**
	 * 86,400,000 ms is 24 × 60 × 60 × 1000, the length of one day in milliseconds.
	 */
	protected static final long dayInMillis = 86400000L;
	/**
	 * 10,000,000,000 ns is 10 seconds. PastMinBillingTime compares differences of
	 * System.nanoTime() against this, so both sides are in nanoseconds.
	 */
	public static final long MIN_BILLING_INTERVAL_NANO_SECONDS = 10000000000L;

	/**
	 * 524,288 bytes is 512 × 1024, i.e. 512 KiB.
	 */
	public static final int DEFAULT_MAX_UPLOAD_MESSAGE_BYTES = 524288;
	public static final int DefaultQuality = 0;
	public static final int FILTER_TEXT_CHANGED = 30001;
	public static final int MaxStreams = 5;

	public static Boolean isFailedOver = false; // Was the node changed and the previous node failed to connect.

	// ---------------- PREFERENCES -------------------

	public static String BrandName;
	public static String PackageName;
	public static String MainClassName;
	public static String AppName;
	public static String AppVersion;
	public static String DefaultIPAddress;	
	public static String DefaultCountryLocale;
	public static String StorePlatform;
	public static boolean isSatelliteApp;
	/**
	 * Filled in onCreate from TelephonyManager. Either value can be null when the device reports
	 * none.
	 */
	public static String IMEI;
	public static String SimNumber;
	public static String messageReceivedDate;

	// -------------------- CACHE ---------------------

	public static Map<String, String> NumberNameMap = new HashMap<String, String>();
	/**
	 * Cache from phone number to contact id, read by GetCachedID. ClearContactIdCache empties only
	 * this map and leaves NumberNameMap and nameNumberMapInvalid untouched.
	 */
	public static Map<String, Long> NumberIDMap = new HashMap<String, Long>();
	public static boolean nameNumberMapInvalid = false;

	/**
	 * Bounded in-memory history of message ids. isMessageIdExistingIncoming checks it before
	 * running a query. A concurrent queue lets different threads push and check ids without
	 * external locking.
	 */
	private static final ConcurrentLinkedQueue<Long> recentMessageIds = new ConcurrentLinkedQueue<Long>();

	// -------------------- SERVER --------------------

	public static ServerHub Server;

	// ----------------------------------------------

	public static String AppNameReplaceValue = "$AppName$";
	/**
	 * Private, so the flag is read and written only through IsCallInProgress and
	 * SetCallInProgress.
	 */
	private static boolean callInProgress = false;
	protected static boolean isRinging = false;
	/**
	 * Starts true, so IsCallEnded reports no active call before any call has been placed.
	 */
	protected static boolean callEnded = true;
	public static boolean CallRejected = false;
	public static boolean contactsChanged = true;
	protected static boolean isSynching = false;
	public static boolean isCallMode = true;
	/**
	 * Starts empty. GetLastNumberDialled returns "" for it until one of the SetLastNumberDialled
	 * overloads stores a number.
	 */
	protected static String LastNumberDialled = "";
	/**
	 * Type 1 is the default. Both 0 and 1 make GetLastNumberDialled prefix a '+'.
	 */
	protected static byte LastNumberType = 1;
	/**
	 * A System.nanoTime() reading. It is 0 until UpdateLastBillable first runs, and it is only
	 * meaningful as a difference against another nanoTime reading.
	 */
	protected static long LastBillableTimestamp;

	public static int typingSignal = -1;

	public static int PICK_CONTACT_CODE = 10001;

	/**
	 * Set at the very start of onCreate and returned by getContext(). Until then it is null, so no
	 * static helper that needs a Context can run earlier.
	 */
	public static Session instance;

	/**
	 * The field has the same name as its type. Java resolves the name to the variable, so
	 * AppStrings.X inside this class reads through this field, which onCreate assigns.
	 */
	public static AppStrings AppStrings;

	/**
	 * Remember the id of a recently handled message. Only the latest 1000 ids are kept.
	 * @param messageId
	 */
	public static void pushRecentMessageId(Long messageId) {
		// The size is checked before the add, so the queue settles at 1001 entries. At 1000
		// entries nothing is removed and the add makes 1001; on the next push the oldest is polled
		// (back to 1000) and the new id is added (1001 again). ConcurrentLinkedQueue.size() walks
		// the whole queue, so each push costs time in proportion to its length.
		if (recentMessageIds.size() > 1000) {
			recentMessageIds.poll();
		}
		recentMessageIds.add(messageId);
	}

	/**
	 * contains() also scans linearly through at most about a thousand ids. Ids are compared with
	 * Long.equals, so value equality matters, not identity.
	 */
	public static boolean containsRecentMessageId(Long messageId) {
		boolean result = recentMessageIds.contains(messageId);
		return result;
	}

	/**
	 * Set the country code (and the area code for North America) from the start of a number.
	 * @param activity
	 * @param number
	 * @return true if a country code was found in the country code list.
	 */
	public static boolean SetCountryCodeFromNumber(Activity activity, String number) {
		try {
			// Numbers starting with 1 are handled without the country list: the country code is
			// fixed at 1 and the next three digits become the area code. For example,
			// "14165550000" stores country 1 and area 416. A number shorter than four characters
			// makes substring throw StringIndexOutOfBoundsException, which the catch below does
			// not handle.
			if (number.startsWith("1")) {
				Preferences.setInt(Preference.CountryCode, 1);
				String areaString = number.substring(1, 4);
				int areaCode = Integer.valueOf(areaString);
				Preferences.setInt(Preference.AreaCode, areaCode);
			}
			else if (number.startsWith("7")) {
				Preferences.setInt(Preference.CountryCode, 7);
			}
			else {
				CountryCodeHelper cch = new CountryCodeHelper();
				List<String> countryCodesList = new ArrayList<String>();
				// Only the first list is read afterwards. The two other lists are created inline
				// and are not used again by this method.
				cch.ReadCountryCodes(activity, countryCodesList, new ArrayList<>(), new ArrayList<>());

				// Sort the country codes by length
				Collections.sort(countryCodesList, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						// Sorts the codes shortest first. Equal lengths compare as 0 and keep
						// their relative order, since Collections.sort is stable.
						return lhs.length() == rhs.length() ? 0 : lhs.length() > rhs.length() ? 1 : -1;
					}
				});

				// Try the three digit prefix first, then two, then one
				for (int length = 3; length >= 1; length--) {
					// Tries prefixes of length 3, then 2, then 1, and returns on the first exact
					// match, so a longer code wins when both exist. For example, with "44" listed
					// but not "441", the number "441632..." fails at "441" and then matches "44",
					// storing country code 44. A number shorter than three characters makes
					// substring throw here.
					String prefix = number.substring(0, length);
					for (String countryCode : countryCodesList) {
						if (prefix.equalsIgnoreCase(countryCode)) {
							int countryCodeInt = Integer.valueOf(countryCode);
							Preferences.setInt(Preference.CountryCode, countryCodeInt);
							return true;
						}
					}
				}
				// No prefix of length 1 to 3 matched a listed code. The CountryCode preference
				// keeps whatever value it had.
				return false;
			}
		}
		catch (NumberFormatException ex) {
			// Reached when an area code or a matched list entry is not numeric. Preferences
			// written before the failure, such as CountryCode 1, stay written.
			logMessage(logTag, "Invalid country/area code", ex);
		}
		return false;
	}

	public static void SetLastNumberDialled(String number) {
		byte type;
		// A single leading '#' marks type 0. A leading "##", or no '#' at all, gives type 1.
		if (number.startsWith("#") && !number.startsWith("##")) {
			type = 0;
		}
		else {
			type = 1;
		}
		SetLastNumberDialled(number, type);
	}

	public static void SetLastNumberDialled(String number, byte type) {
		// "##" numbers are stored exactly as typed, bypassing the dialling rules, and
		// GetLastNumberDialled also returns them unchanged.
		if (number.startsWith("##")) {
			LastNumberDialled = number;
			LastNumberType = type;
		}
		else if (!number.startsWith("+9999")) {
			logMessage(logTag, "LastNumberDialled set to " + number + " with type " + type);
			// The stored value is the output of ServerHub.callDetails.ApplyDiallingRules, not the
			// raw input. GetLastNumberDialled then works on that form.
			LastNumberDialled = ServerHub.callDetails.ApplyDiallingRules(number);
			LastNumberType = type;
		}
	}

	public static String GetLastNumberDialled() {
		logMessage(logTag, "Getting LastNumberDialled " + LastNumberDialled + " of type " + LastNumberType);

		// A null or empty stored number returns "" before any prefix handling.
		if (Strings.isNullOrEmpty(LastNumberDialled)) {
			return "";
		}

		// "##" codes come back verbatim, without stripping or a '+'.
		if (LastNumberDialled.startsWith("##")) {
			return LastNumberDialled;
		}

		// Strip the prefix before the number gets a plus
		if (LastNumberDialled.startsWith("00")) {
			// The prefix is stripped in the static field itself, so the change persists. Reading a
			// stored "0044123" leaves "44123" in the field and returns "+44123". A later read
			// finds no prefix and returns "+44123" again.
			LastNumberDialled = LastNumberDialled.replaceFirst("00", "");
		}
		else if (LastNumberDialled.startsWith("+")) {
			LastNumberDialled = LastNumberDialled.replaceFirst("\\+", "");
		}
		else if (LastNumberDialled.startsWith("#")) {
			// Only a single '#' can reach here, because "##" values returned earlier. For example,
			// "#123" of type 0 becomes "123" and is returned as "+123".
			LastNumberDialled = LastNumberDialled.replaceFirst("#", "");
		}

		// Types 0 and 1 get a leading '+'. Any other type, set through the two-argument setter,
		// returns the stripped digits without it.
		if (LastNumberType == 1 || LastNumberType == 0) {
			return "+" + LastNumberDialled;
		}
		return LastNumberDialled;
	}

	public static long GetLastBillable() {
		return LastBillableTimestamp;
	}

	public static void UpdateLastBillable() {
		logMessage("UPDATE", "Updating last billable action");
		// Uses System.nanoTime(), which measures elapsed time and is unaffected by changes to the
		// wall clock. This matches the nanosecond comparison in PastMinBillingTime.
		LastBillableTimestamp = System.nanoTime();
	}

	/**
	 * Check if the last billable action is older than the minimum billing interval.
	 * @return
	 */
	public static boolean PastMinBillingTime() {
		logMessage(logTag, "lastTimestamp: " + LastBillableTimestamp);
		logMessage(logTag, "currentTimestamp: " + System.nanoTime());
		// The two log lines above read nanoTime separately, so the logged current time can differ
		// slightly from the value used in the comparison.
		long currentTime = System.nanoTime();
		long diff = currentTime - LastBillableTimestamp;
		// True only when strictly more than 10 s have elapsed. A difference of 12,000,000,000 ns
		// gives true and logs "12s". Exactly 10,000,000,000 ns gives false. Before any
		// UpdateLastBillable call the stored value is 0, so the result then depends on the raw
		// nanoTime value.
		boolean canBill = diff > MIN_BILLING_INTERVAL_NANO_SECONDS;
		logMessage("Session", "Can bill? (Last timestamp is more than 10 seconds old): " + canBill + " time diff was " + diff / 1000000000L + "s");
		return canBill;
	}

	public static String GetCachedName(String number) {
		String name = NumberNameMap.get(number);
		return name;
	}

	public static Long GetCachedID(String number) {
		Long contactId = NumberIDMap.get(number);
		return contactId;
	}

	/**
	 * Empties only the id cache. The name cache and its invalid flag are separate and unchanged.
	 */
	public static void ClearContactIdCache() {
		NumberIDMap.clear();
	}

	/**
	 * Look up the address book contact id of a phone number.
	 * @param phoneNumber
	 * @return the contact id or -1 if not found.
	 */
	public static long GetContactIdFromPhoneNumber(String phoneNumber) {
		// -1 means no contact. It is also returned without any query when the number is null.
		long contactId = -1;
		if (phoneNumber != null) {
			// Queries the contacts provider's PhoneLookup filter URI with the URI-encoded number.
			// Only the _ID of the first returned row is used.
			Cursor contactLookupCursor = getContext().getContentResolver().query(
					Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID },
					null, null, null);
			try {
				// Without a matching row the id stays -1. The finally block closes the cursor
				// whether or not a row was read.
				if (contactLookupCursor.moveToFirst()) {
					contactId = contactLookupCursor.getLong(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
				}
			}
			finally {
				contactLookupCursor.close();
			}
		}
		return contactId;
	}

	@Override
	public void onCreate() {
		// The instance is assigned before super.onCreate and before any other step, so
		// getContext() returns this Application for everything called later in this method.
		instance = this;
		super.onCreate();

		// The DNS domain suffix is set before ServerHub is created at the end of this method, so
		// any name the hub resolves already uses it.
		String serverDomainSuffix = getString(R.string.server_domain_suffix);
		DNSHelper.setDomainSuffix(serverDomainSuffix);

		// ServerIP is read from preferences and written back unchanged further down. The failover
		// address is only passed on to ServerHub.
		String serverIp = Preferences.getString(Preference.ServerIP);
		String failoverServerIp = Preferences.getString(Preference.ServerIPFailover);
		// node_port must be a decimal integer string; otherwise parseInt throws
		// NumberFormatException and onCreate fails. The parsed port is also saved as the BasePort
		// preference.
		int basePort = Integer.parseInt(getString(R.string.node_port));
		Preferences.setInt(Preference.BasePort, basePort);
		Preferences.setString(Preference.ServerIP, serverIp);

		AppName = getString(R.string.app_name);
		BrandName = getString(R.string.brand_name);
		PackageName = getString(R.string.package_name);
		DefaultIPAddress = getString(R.string.default_ip_address);
		DefaultCountryLocale = getResources().getString(R.string.Preference_Default_Country_Locale);
		StorePlatform = getResources().getString(R.string.Preference_Store_Platform);
		isSatelliteApp = getResources().getBoolean(R.bool.Preference_Is_Satellite_App);
		MainClassName = getResources().getString(R.string.Preference_Main_Class_Name);

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId and getLine1Number require the phone-state permission, and either can return
		// null. Both are copied into the static fields as returned.
		IMEI = telephonyManager.getDeviceId();
		SimNumber = telephonyManager.getLine1Number();

		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, AppVersion stays null and only a debug log records it.
			AppVersion = info.versionName;
		}
		catch (PackageManager.NameNotFoundException ex) {
			logMessage(logTag, "Couldn't get App Version", ex);
		}

		// AppStrings must exist before any helper shows text. ServerHub is built last, from the
		// preference addresses and the resource port gathered above.
		AppStrings = new AppStrings(this);
		Server = new ServerHub(serverIp, failoverServerIp, basePort);
	}

	public static Context getContext() {
		return instance;
	}

	public static String ReplaceAppName(String text){
		// String.replace replaces every literal "$AppName$" token (no regex), using the name
		// loaded in onCreate.
		String returnString = text.replace(AppNameReplaceValue,AppName);		
		return returnString;
	}

	/* Returns if we are online or not. */
	public static boolean IsOnline() {
		// Counts as offline when there is no active network, or when it is not available or not
		// connected. All three conditions must pass to return true.
		ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni == null || ni.isAvailable() == false || ni.isConnected() == false)
			return false;
		return true;
	}

	/**
	 * Notify the user if the device is not connected to the internet.
	 * @param activity the current view.
	 * @return true if the device is connected to the internet.
	 */
	public static boolean CheckConnectivity(Activity activity){
		// Offline: shows the no-connection text on the given activity and returns false. Online:
		// returns true without touching the UI.
		if(!IsOnline())
		{
			// notify the user if not connected
			MainActivity.ShowMessageWithOk(activity, AppStrings.Text_No_Internet_Connection);

			return false;
		}
		else {

			// keep going if connected
			return true;
		}
	}

	/* Checks if the account has not been activated yet */
	public static boolean IsPreActivation(){
		String terminalID = Preferences.getString(Preference.TerminalID);
		long billingID = Preferences.getLong(Preference.BillingID);
		long userExt = Preferences.getLong(Preference.UserExt);
		// Any one of an empty terminal id, a zero billing id or a zero user extension counts as
		// not activated. As a side effect, the user status is reset to 0 and the settings screen
		// is refreshed before true is returned.
		if(Strings.isNullOrEmpty(terminalID) || billingID == 0 || userExt == 0)
		{
			ServerHub.userInfo.setUserStatus(0);
			SettingsFragment.UpdateScreen();
			return true;
		}
		return false;
	}

	public static boolean IsCallEnded() {
		return callEnded;
	}

	public static boolean IsCallInProgress() {
		return callInProgress;
	}

	/**
	 * Set whether we have set a call in progress or not.
	 * @param value
	 */
	public static void SetCallInProgress(boolean value) {
		callInProgress = value;
	}

	public static void SetIsRinging(boolean value) {
		isRinging = value;
	}

	public static boolean IsRinging() {
		return isRinging;
	}


	/**
	 * Check if logged in based on the user status.
	 * @return
	 */
	public static boolean IsLoggedIn() {
		boolean isLoggedIn = false;

		logMessage(logTag, "Checking if we're logged in...");
		// The status is read up to three times. -99 is logged as missing user info, and only 200
		// and 1 count as logged in. Everything else counts as logged out, including the 0 set by
		// IsPreActivation.
		if (ServerHub.userInfo.GetUserStatus() == -99) {
			logMessage(logTag, "Userinfo was null. Not logged in.");
		} else if (ServerHub.userInfo.GetUserStatus() == 200 || ServerHub.userInfo.GetUserStatus() == 1) {
			logMessage(logTag, "Still logged in. UserStatus=" + ServerHub.userInfo.GetUserStatus());
			isLoggedIn = true;
		} else {
			logMessage(logTag, "Not logged in. UserStatus=" + ServerHub.userInfo.GetUserStatus());
		}

		return isLoggedIn;

	}

	public static void SetCallEnded(boolean callEnded) {
		Session.callEnded = callEnded;
	}

	/**
	 * Retrieve the user who is associated with a message by searching the group that the message belongs to.
	 * @param messageId
	 * @return
	 */
	public static long GetNumberFromMessage(long messageId) {
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();
			// Joins the message to its group and the group's chat through the shared group id, and
			// reads the chat's UserID. Only the first row is used.
			String selectNumber = "SELECT " +
					AppDb.GetTableColumn("Chats", "UserID") +
					" FROM Messages, Groups, Chats WHERE " +
					AppDb.GetTableColumn("Messages", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") + " AND " +
					AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") + " AND " +
					AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Messages", "GroupID") + " AND " +
					AppDb.GetTableColumn("Messages", "MessageId") + "=" + messageId;
			// When no row matches, the cursor is not closed and -1 is returned.
			Cursor numberCursor = db.rawQuery(selectNumber, null);
			if(numberCursor.moveToFirst()) {
				long number = numberCursor.getInt(0);
				numberCursor.close();
				return number;
			}
			else
				logMessage(logTag, "StyleID not found");
		}
		catch(Exception ex)
		{
			logMessage(logTag, "Get Number from MessageId Exception", ex);
		}

		// -1 means no matching message/chat row or a query error.
		return -1;
	}

	public static long GetStyleId(SQLiteDatabase sqlDb, long groupId) {
		// Looks up the chat by GroupID and returns its StyleID, or -1 when no chat row exists.
		String selectStyleId = "SELECT StyleID FROM Chats WHERE GroupID="+groupId;
		Cursor styleIdCursor = sqlDb.rawQuery(selectStyleId, null);
		if(styleIdCursor.moveToFirst()) {
			int styleId = styleIdCursor.getInt(0);
			styleIdCursor.close();
			return styleId;
		}
		else
			logMessage(logTag, "StyleID not found");

		return -1;
	}

	public static boolean StyleExists(SQLiteDatabase sqlDb, long styleId) {
		// The id is concatenated into the SQL; -1 from GetStyleId matches no row unless a Style
		// row really has _id -1, which sends AddStyle to the insert branch.
		String selectStyle = "SELECT * FROM Style WHERE _id=" + styleId;
		Cursor styleCursor = sqlDb.rawQuery(selectStyle, null);
		try {
			return styleCursor.moveToFirst();
		} finally {
			styleCursor.close();
		}
	}

	public static boolean AddStyle(String userExt,String Field,String Value) {
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
			long groupId = GetConversationId(userExt); 

			long styleId = GetStyleId(db,groupId);

			ContentValues values = new ContentValues();
			values.put(Field, Value);

			// With an existing style, only the given column is updated. Otherwise a new Style row
			// holding just that column is inserted, and its row id is written into StyleID of the
			// Chats row whose _id equals groupId.
			if(StyleExists(db, styleId))
			{
				String[] whereArgs = { String.valueOf(styleId) };
				db.update("Style", values, "_id=?", whereArgs);
			}
			else {
				long newRowId = db.insert("Style", null, values);
				String[] whereArgs = { String.valueOf(groupId) };
				ContentValues sValues = new ContentValues();
				sValues.put("StyleID", newRowId);

				db.update("Chats", sValues, "_id=?", whereArgs);
			}
		}
		catch(Exception ex)
		{
			logMessage(logTag, "AddStyle Exception", ex);
		}
		// Returns true even after an exception; failures show only in the debug log.
		return true;
	}

	public static int getAckCount(long messageId) {
		String selectAckCount = "SELECT AckCount FROM Messages WHERE MessageId="+messageId;
		// -1 covers both a missing message and a query error. incrementAckCount treats any
		// negative count as not to be incremented.
		int ackCount = -1;
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
			Cursor ackCountCursor = db.rawQuery(selectAckCount, null);
			if (ackCountCursor.moveToFirst()) {
				ackCount = ackCountCursor.getInt(0);
				ackCountCursor.close();
			} else
				logMessage(logTag, "Message id " + messageId + " not found");

		} catch (Exception ex) {
			logMessage(logTag, "AddStyle Exception", ex);
		}
		return ackCount;
	}

	public static boolean incrementAckCount(long messageId) {
		boolean result = true;
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
			int ackCount = getAckCount(messageId);
			// A negative count is never raised. This covers a missing message and the -1 written
			// by setRecallAckCount, so a row marked that way stays at -1. A count of 2 becomes 3.
			if (ackCount >= 0) {
				ackCount++;
				ContentValues messageRow = new ContentValues();
				messageRow.put("AckCount", ackCount);
				String[] whereArgs = { String.valueOf(messageId) };
				int rows = db.update("Messages", messageRow, "MessageId=?", whereArgs);
				// false when the MessageId matched no row at write time, even though the read
				// above found one.
				if (rows <= 0) {
					result = false;
				}
			} else {
				result = false;
			}
		} catch (Exception ex) {
			logMessage(logTag, "IncrementAckCount Exception for messageId " + messageId, ex);
			result = false;
		}
		return result;
	}

	public static boolean setRecallAckCount(long messageId) {
		boolean result = true;
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
			ContentValues messageRow = new ContentValues();
			// Writes -1, which getAckCount then reports and which incrementAckCount refuses to
			// raise.
			messageRow.put("AckCount", -1);
			String[] whereArgs = { String.valueOf(messageId) };
			int rows = db.update("Messages", messageRow, "MessageId=?", whereArgs);
			if (rows <= 0) {
				result = false;
			}
		} catch (Exception ex) {
			logMessage(logTag, "IncrementAckCount Exception for messageId " + messageId, ex);
			result = false;
		}
		return result;
	}

	public static boolean AddNumberToAppUsers(String phoneNumber) {
		try {
			// Flags the address-book contact using the number as received, before any
			// normalization below.
			UpdateContactIsAppUserByPhoneNumber(phoneNumber,true);

			// The stored key goes through two steps: ReplaceInvalidDigits strips formatting, then
			// CompleteInboundPhoneNumber applies the inbound rules. Lookups must produce the same
			// string to find the row.
			String validNumber = ReplaceInvalidDigits(phoneNumber);

			String verifiedNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(validNumber);

			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
			// Inserts only when Horizon_Users has no row with this number, so repeated calls for
			// the same number keep a single row.
			String insertIntoAppUsersTable = "INSERT INTO Horizon_Users (Number) "
					+ "SELECT * FROM (SELECT ?) "
					+ "WHERE NOT EXISTS (SELECT Number FROM Horizon_Users WHERE Number = ?) LIMIT 1;)";

			db.execSQL(insertIntoAppUsersTable, new Object[] { verifiedNumber, verifiedNumber });

		} catch (Exception ex) {
			logMessage(logTag, "AddNumberToAppUsers Exception", ex);
		}

		// true is returned even if the insert or the contact update threw.
		return true;
	}

	public static Bitmap LoadContactPhoto(Activity activity, long contactId, boolean isRounded) {
		return LoadContactPhoto(activity, contactId, "", isRounded);
	}

	public static Bitmap LoadContactPhoto(Activity activity, long contactId, String emailAddress, boolean isRounded) {
		Bitmap photo = null;

		if (activity != null) {
			// Negative ids skip the lookup and return null. This includes the -1 that
			// GetContactIdFromPhoneNumber gives for unknown numbers.
			if (contactId >= 0) {
				try {
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
					// Asks for the high-resolution photo first. If the contact has none and
					// emailAddress looks like an email, the photo of the contact owning that
					// address is used instead.
					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri, true);
					if (input == null && ViewContactActivity.isAnEmailAddress(emailAddress)) {
						input = getPhotoInputStreamFromEmail(activity, emailAddress);
					}

					// If we found a photo, convert it to a bitmap
					if (input != null) {
						// The stream is closed even if decoding throws. decodeStream returns null
						// for data it cannot decode.
						Bitmap bitmap;
						try {
							bitmap = BitmapFactory.decodeStream(input);
						} finally {
							input.close();
						}

						// createRoundedBitmap recycles the decoded bitmap and returns null on
						// failure, including a null input, so photo can still be null here.
						if (isRounded) {
							bitmap = createRoundedBitmap(bitmap);
						}

						photo = bitmap;
					}
				} catch (Exception ex) {
					logMessage(logTag, "Exception loading profile picture.", ex);
				}
			}
		}

		return photo;
	}

	private static InputStream getPhotoInputStreamFromEmail(Activity activity, String emailAddress) {
		InputStream inputStream = null;

		String[] projection = new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID };

		ContentResolver cr = activity.getContentResolver();
		// Finds contacts whose email data equals the address exactly. Only the first row's
		// CONTACT_ID is used, and null is returned when nothing matches.
		Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
		        projection,
		        ContactsContract.CommonDataKinds.Email.DATA + " = ?",
		        new String[] { emailAddress }, null);

		if (emailCur.moveToNext()) {
			int column = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
			long contactID = emailCur.getLong(column);
		    Uri u = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
		    // Uses the two-argument overload, which opens the contact's thumbnail photo rather
		    // than the high-resolution one requested in LoadContactPhoto.
		    inputStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, u);
		}

		emailCur.close();
		return inputStream;
	}

	public static Bitmap LoadProfilePhoto(Activity activity, long userExt) {
		Bitmap photo = null;

		if (activity != null) {
			// A userExt of 0 returns null without touching the file system.
			if (userExt != 0) {

				try {
					String imageFileNameJPG = userExt + "_" + PROFILE_PICTURE_JPG;
					String imageFileNamePNG = userExt + "_" + PROFILE_PICTURE_PNG;
					File jpgImageFile = new File (FileSystem.GetUserImagesDir(), imageFileNameJPG);
					File pngImageFile = new File (FileSystem.GetUserImagesDir(), imageFileNamePNG);

				String imageFileName = null;
				// -200 selects the user's own picture, stored as profile_picture.png without a
				// prefix. Other ids look for "<userExt>_profile_picture.jpg" first and then the
				// .png. For -200 the two files built above are not used.
				if(userExt == -200){// our profile picture -- look for profile_picture.png
				    imageFileName = PROFILE_PICTURE_PNG;
				}else{// check for a jpg profile picture first then a png
				    if (jpgImageFile.exists()) {
					imageFileName = imageFileNameJPG;
				    } else if (pngImageFile.exists()) {
					imageFileName = imageFileNamePNG;
				    }
				}

				// If we found a file name, convert it to a rounded bitmap
				if (imageFileName != null) {
				    // DecodeBitmap is passed the full path and 200. The result is rounded
				    // unconditionally, and photo stays null when neither file exists.
				    Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(FileSystem.GetUserImagesDir() + "/" + imageFileName,200);
				    bitmap = createRoundedBitmap(bitmap);
				    photo = bitmap;
				}
				} catch (Exception ex) {
					logMessage(logTag, "Exception loading profile picture.", ex);
				}
			}
		}

		return photo;
	}

	public static Bitmap createRoundedBitmap(Bitmap bitmap) {
		Bitmap newBitmap = null;

		try {
			int targetWidth;
			// The side is the shorter dimension. Because the same rect is used as source and
			// destination, a 300×200 input gives a 200×200 circle cut from its left-most 200×200
			// area, not its centre.
			if(bitmap.getWidth() > bitmap.getHeight()) {
				targetWidth = bitmap.getHeight();
			}
			else {
				targetWidth = bitmap.getWidth();
			}
			// ARGB_8888 is needed for the alpha channel that makes the corners transparent.
			newBitmap = Bitmap.createBitmap(targetWidth, targetWidth, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, targetWidth, targetWidth);
			final RectF rectF = new RectF(rect);
			paint.setAntiAlias(true);
			// Fills with fully transparent pixels, so everything outside the oval stays
			// see-through.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xFFFF0000);

			// The oval serves only as a mask. With SRC_IN, the bitmap is then drawn only where the
			// oval is opaque, so the red colour never shows.
			canvas.drawOval(rectF, paint);
			PorterDuffXfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
			paint.setXfermode(xfer);
			canvas.drawBitmap(bitmap, rect, rect, paint);
			// The input bitmap is recycled, so callers must not draw it afterwards. If an
			// exception occurs before this line, the input is left alone and null is returned.
			bitmap.recycle();
		}
		catch (Exception ex) {
			newBitmap = null;
		}

		return newBitmap;
	}

	public static boolean IsAppUserByContactID(Activity activity, long ContactID) {
		Cursor phones = null;
		try {
			AppDb.getInstance().getWritableDatabase();

			ContentResolver cr = activity.getContentResolver();

			// Get all phone numbers for the contact from the phone book
			phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + ContactID, null, null);
			// A null cursor counts as zero numbers, which leads straight to false.
			int phoneCount = phones == null ? 0 : phones.getCount();

			// Loop through all phone numbers
			if (phoneCount > 0) {
				while (phones.moveToNext()) {
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

					// Returns at the first of the contact's numbers found in Horizon_Users through
					// IsAppUser. The finally block still closes the cursor.
					if(IsAppUser(phoneNumber))
						return true;
				}
			}
		}
		catch(Exception ex)
		{
			logMessage(logTag, "IsAppUserByContactID Exception", ex);
		}
		finally {
			if(phones != null && !phones.isClosed()) {
				phones.close();
			}
		}
		return false;
	}

	public static boolean markMetaDataNeedsToBeSent() {
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			// Set the NewMetaDataSent flag to 0 meaning we need to send it.
			String query = "UPDATE Chats SET NewMetaDataSent=0";
			// Resets the flag for every chat at once, with no where clause.
			db.execSQL(query);

			return true;
		}
		catch(Exception ex) {
			logMessage(logTag, "MarkMetaDataNeedsToBeSent Exception", ex);
		}
		return false;
	}

	public static boolean markMetaDataNeedsToBeSentForUserExt(long userExt) {
		// The extension is completed to the number format stored in Groups before the lookup. The
		// same completed number appears in the logs.
		String number = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(userExt));

		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			// Find the group id for this conversation
			String selectGroup = "SELECT * FROM Groups WHERE Number=?";
			Cursor conversationCursor = db.rawQuery(selectGroup, new String[] { number });
			if(conversationCursor.moveToFirst()) {
				int groupIdIndex = conversationCursor.getColumnIndex("_id");
				long groupId = conversationCursor.getInt(groupIdIndex);

				// Only a positive group id triggers the update. true is returned even when no
				// group matched.
				if (groupId > 0) {
					// Set the NewMetaDataSent flag to 0 meaning we need to send it.
					String query = "UPDATE Chats SET NewMetaDataSent=0 WHERE GroupID=" + String.valueOf(groupId);
					db.execSQL(query);
				}
				else {
					logMessage(logTag, "Did not mark flag for conversation with " + number);
				}
			}
			conversationCursor.close();

			return true;
		}
		catch(Exception ex) {
			logMessage(logTag, "MarkMetaDataNeedsToBeSentForUserExt(" + number + " Exception", ex);
		}
		return false;
	}

	/**
	 * Updates the UserLastSeen table with the status passed in.
	 * @param number - number of the user
	 * @param status - status of the user
	 * @return true if the update was successful.
	 */
	public static boolean UpdateUserLastSeen(String number, int status){
		try{
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			String validNumber = ReplaceInvalidDigits(number);

			String verifiedNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(validNumber);

			// Get the current time
			Calendar currentCalendar = Calendar.getInstance();
			// The time is formatted by Convert.GetGMTString. Status is stored alongside as given.
			String currentTime = Convert.GetGMTString(currentCalendar);

			// Now update the record
			ContentValues userLastSeenRow = new ContentValues();
			userLastSeenRow.put("Date", currentTime);
			userLastSeenRow.put("Status", status);
			String[] whereArgs = { verifiedNumber };
			// This is an update only. Without an existing Horizon_Users row for the number nothing
			// is written, yet true is returned. AddNumberToAppUsers is what creates rows.
			db.update("Horizon_Users", userLastSeenRow, "Number=?", whereArgs);

		} catch (Exception ex) {
			logMessage(logTag, "UpdateMessageStatus Exception", ex);
			return false;
		}

		return true;
	}

	/**
	 * Accepts an array of numbers and returns the first valid user last seen time entry.
	 * @param userExtAndAliases
	 * @return
	 */
	public static UserLastSeen GetUserLastSeen(String[] userExtAndAliases) {
		UserLastSeen result = null;
		// Stops at the first entry that has a known date. If none has one, the last entry's result
		// is returned; that is null only for an empty array or when the last entry is "0".
		for (int i = 0; i < userExtAndAliases.length; i++) {
			result = Session.GetUserLastSeen(String.valueOf(userExtAndAliases[i]));
			if (result != null && result.getDate() != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the UserLastSeen status and date of when they logged out last or were logged in for a single number.
	 * @param number - number of the user who is checking if they are currently logged in or not.
	 * @return
	 */
	public static UserLastSeen GetUserLastSeen(String number){
		Cursor userCursor = null;
		UserLastSeen result = null;

		// The literal "0" is never looked up and yields null, unlike the UserLastSeen(null, 0)
		// returned for other misses.
		if (number.equalsIgnoreCase("0")) {
			return result;
		}

		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			String validNumber = ReplaceInvalidDigits(number);

			// Normalized with ApplyDiallingRules, whereas UpdateUserLastSeen uses
			// CompleteInboundPhoneNumber. A stored row is found only when both produce the same
			// string.
			String verifiedNumber = ServerHub.callDetails.ApplyDiallingRules(validNumber);

			String checkAppUsersTable = "SELECT Date, Status FROM Horizon_Users WHERE Number=?";

			userCursor = db.rawQuery(checkAppUsersTable, new String[] { verifiedNumber });
			if (userCursor.moveToFirst()) {
				String stringDate = userCursor.getString(0);

				// A row with no Date yields status 0, whatever Status holds.
				if (stringDate == null) {
					result = new UserLastSeen(null, 0);
				}
				else {
					int status = userCursor.getInt(1);

					Calendar date = null;
					// Parses with iso8601Format in the default time zone, e.g. "yyyy-MM-dd
					// HH-mm-ss" with hyphens in the time. A non-matching string raises
					// java.text.ParseException. The inner catch names android.net.ParseException,
					// so that case is handled by the outer catch, which also yields
					// UserLastSeen(null, 0).
					@SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat (Session.iso8601Format, Locale.getDefault());
					try {
						Date parsedDate = formatter.parse(stringDate);
						date = Calendar.getInstance();
						date.setTime(parsedDate);

						result = new UserLastSeen(date, status);
					}
					catch(ParseException ex) {
						logMessage(logTag,"Value stored was not a valid date", ex);
						result = new UserLastSeen(null, 0);
					}
				}
			}
			else {
				result = new UserLastSeen(null, 0);
			}
		}
		catch(Exception ex) {
			logMessage(logTag, "Exception thrown when getting LastSeen for user", ex);
			result = new UserLastSeen(null, 0);
		}
		finally {
			if(userCursor != null && !userCursor.isClosed()) {
				userCursor.close();
			}
		}

		return result;
	}

	/**
	 * Checks if the user is within the Horizon_Users table.
	 * @param number
	 * @return true if the user is within the table.
	 */
	public static boolean IsAppUser(String number) {
		boolean result = false;
		Cursor userCursor = null;
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			String checkAppUsersTable = "SELECT Number FROM Horizon_Users WHERE Number=?";
			// Exact string match on the number after ApplyDiallingRules. Any exception gives
			// false, and the cursor is closed in finally.
			userCursor = db.rawQuery(checkAppUsersTable, new String[] { ServerHub.callDetails.ApplyDiallingRules(number) });
			if (userCursor.moveToFirst()) {
				result = true;
			} else {
				result = false;
			}

		} catch (Exception ex) {
			result = false;
			logMessage(logTag, "IsAppUser Exception", ex);
		}
		finally {
			if(userCursor != null && !userCursor.isClosed()) {
				userCursor.close();
			}
		}

		return result;
	}

	/**
	 * Retrieve the list of all the user extensions.
	 * @return
	 */
	public static List<String> GetAppUsers() {
		Cursor userCursor = null;
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			// Returns every stored number as text in query order. An empty list, not null, is
			// returned on error.
			String checkAppUsersTable = "SELECT Number FROM Horizon_Users";
			userCursor = db.rawQuery(checkAppUsersTable, null);
			List<String> appUsersList = new ArrayList<String>();
			while (userCursor.moveToNext()) {
				String appUser = userCursor.getString(0);

				appUsersList.add(appUser);
			}

			return appUsersList;
		}
		catch (Exception ex) {
			logMessage(logTag, "GetAppUsers() Exception", ex);
		}
		finally {
			if (userCursor != null && !userCursor.isClosed()) {
				userCursor.close();
			}
		}
		return new ArrayList<String>();
	}

	/**
	 * Get a list of user extensions that you currently have a chat with.
	 * This will not include extensions you are currently calling.
	 * @return
	 */
	public static List<String> GetAppUsersYouHaveChatsWith() {
		Cursor userCursor = null;
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			// The join gives one row per message, and DISTINCT collapses them, so each number with
			// at least one message in its group appears once.
			String checkAppUsersTable = "SELECT DISTINCT " +
					AppDb.GetTableColumn("Horizon_Users", "Number") +
					" FROM Groups, Messages, Horizon_Users " +
					"WHERE " + AppDb.GetTableColumn("Horizon_Users", "Number") + "=" + AppDb.GetTableColumn("Groups", "Number") + " AND " +
					AppDb.GetTableColumn("Messages", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id");
			userCursor = db.rawQuery(checkAppUsersTable, null);
			List<String> appUsersList = new ArrayList<String>();
			while (userCursor.moveToNext()) {
				String appUser = userCursor.getString(0);

				appUsersList.add(appUser);
			}

			return appUsersList;
		}
		catch (Exception ex) {
			logMessage(logTag, "GetAppUsersYouHaveChatsWith Exception", ex);
		}
		finally {
			if (userCursor != null && !userCursor.isClosed()) {
				userCursor.close();
			}
		}
		return new ArrayList<String>();
	}

	public static boolean SaveNumberToDb(RecentCall call) {
		try {
			// Marks the other party as seen with status 1, using the raw number, before the call
			// is stored.
			UpdateUserLastSeen(call.GetNumber(), 1);

			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			String completeNumber = ServerHub.callDetails.ApplyDiallingRules(call.GetNumber());
			logMessage("SaveNumberToDb",completeNumber);

			// Values fill the table's columns by position. null lets SQLite assign the row id, and
			// datetime('now') records the insert time in UTC. Every value is bound as text through
			// String.valueOf.
			String insertIntoRecentCalls = "INSERT INTO Recent_Calls VALUES "
					+ "(null, ?, ?, datetime('now'), ?, ?, ?)";
			db.execSQL(insertIntoRecentCalls, new Object[] {
					String.valueOf(call.GetTypeString()), String.valueOf(completeNumber),
					String.valueOf(call.GetDuration()), String.valueOf(call.GetUnits()),
					String.valueOf(call.GetDataUsed()) });

		} catch (Exception ex) {
			logMessage(logTag, "SaveNumberToDb Exception", ex);
		}

		// true even if the insert threw; only the debug log shows the failure.
		return true;
	}

	public static boolean DeleteCallFromDb(String id) {
		try {
			// Refuses while not logged in; that is the only path returning false, and exceptions
			// still yield true.
			if(!IsLoggedIn())
				return false;

			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			String deleteEntry = "DELETE FROM Recent_Calls WHERE _id=?";
			db.execSQL(deleteEntry, new Object[] { id });
		}
		catch(Exception ex)
		{
			logMessage(logTag, "DeleteCallFromDb Exception", ex);
		}
		return true;
	}

	public static boolean DeleteMessageFromDb(long messageRowId) {
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();

			// Deletes by table row id. DeleteMessageFromDbByMessageId below deletes by the
			// MessageId column instead.
			String deleteEntry = "DELETE FROM Messages WHERE _id=" + messageRowId;
			db.execSQL(deleteEntry);
		}
		catch(Exception ex)
		{
			logMessage(logTag, "DeleteMessageFromDb Exception", ex);
		}
		return true;
	}

	public static boolean DeleteMessageFromDbByMessageId(long messageId) {
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();

			String deleteEntry = "DELETE FROM Messages WHERE MessageId=" + messageId;
			db.execSQL(deleteEntry);
		}
		catch(Exception ex)
		{
			logMessage(logTag, "DeleteMessageFromDbByMessageId Exception", ex);
		}
		return true;
	}

	public static String GetChatPhoneNumber(long conversationId) {
		String phoneNumber = null;

		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();

			// Reads Number from the Users row whose _id equals the id, or null when no row
			// matches.
			String phoneNumberQuery = "SELECT Number FROM Users WHERE _id='"
				+ conversationId + "'";
			Cursor phoneNumberCursor = db.rawQuery(phoneNumberQuery, null);

			if (phoneNumberCursor.moveToFirst()) {
				int phoneNumberIndex = phoneNumberCursor.getColumnIndex("Number");

				phoneNumber = phoneNumberCursor.getString(phoneNumberIndex);
			}
			phoneNumberCursor.close();
		} catch (Exception ex) {
			logMessage(logTag, "GetChatPhoneNumber Exception", ex);
		}

		return phoneNumber;
	}

	public static boolean DeleteAllConversationsFromDb() {

            Cursor conversationsCursor = null;
            try {
                AppDb messagesDb = AppDb.getInstance();
                SQLiteDatabase db = messagesDb.getWritableDatabase();

                // Walks every Groups _id and passes each one to DeleteConversationFromDb. The
                // cursor is closed in finally even if a deletion throws.
                String selectIds = "SELECT " + AppDb.GetTableColumn("Groups", "_id") + " FROM Groups";
                conversationsCursor = db.rawQuery(selectIds, null);

                int groupIdIndex = conversationsCursor.getColumnIndex("_id");
                while (conversationsCursor.moveToNext()) {
                    long groupId = conversationsCursor.getInt(groupIdIndex);
                    DeleteConversationFromDb(groupId);
                }
            } catch (Exception ex) {
                logMessage(logTag, "DeleteChatFromDb Exception", ex);
            } finally {
                if (conversationsCursor != null && !conversationsCursor.isClosed()) {
                    conversationsCursor.close();
                }
            }
            // Returns true whether or not any deletion succeeded.
            return true;
        }

        public static boolean DeleteConversationFromDb(long conversationId) {
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();


			// A chat with non-empty UserPermissions is handled as a group chat, so its group is
			// also deleted on the server before the local rows go.
			String isAGroupChatQuery = "SELECT UserPermissions, GroupID"
					+ " FROM Chats WHERE _id='" + conversationId + "'";
			Cursor isAGroupChatCursor = db.rawQuery(isAGroupChatQuery, null);


			if (isAGroupChatCursor.moveToFirst()) {
				int userPermissionsIndex = isAGroupChatCursor
						.getColumnIndex("UserPermissions");
				int groupIdIndex = isAGroupChatCursor.getColumnIndex("GroupID");

				String userPermissions = isAGroupChatCursor
						.getString(userPermissionsIndex);
				String groupId = isAGroupChatCursor.getString(groupIdIndex);

				if (Strings.isNotNullAndNotEmpty(userPermissions)) {
					// delete the group on the server
					// get group ID number from number table
					String getGroupIdQuery = "SELECT Number FROM Groups WHERE _id=?";
					Cursor groupIdNumberCursor = db.rawQuery(getGroupIdQuery, new String[] { String.valueOf(groupId) });
					if (groupIdNumberCursor.moveToFirst()) {
						int groupIdNumberIndex = groupIdNumberCursor.getColumnIndex("Number");
						String groupIdNumber = groupIdNumberCursor.getString(groupIdNumberIndex);

                        // The Groups Number is sent as the group identifier. The request runs on
                        // its own thread, so the local deletion below does not wait for it or
                        // depend on its outcome.
                        DeleteGroupOnTheServer(groupIdNumber);
					}
					groupIdNumberCursor.close();
				}
			}
			isAGroupChatCursor.close();


			// We need to delete the chat, its group and all the messages in the chat.
			String getMessageId = "SELECT GroupID FROM Chats WHERE _id='"
					+ conversationId + "'";
			// GroupID is queried again because the first cursor was closed. The group row and its
			// messages are removed before the Chats row.
			Cursor messageCursor = db.rawQuery(getMessageId, null);

			if (messageCursor.moveToFirst()) {
				int groupIdIndex = messageCursor.getColumnIndex("GroupID");
				int groupId = messageCursor.getInt(groupIdIndex);
				messageCursor.close();

				String deleteGroup = "DELETE FROM Groups WHERE _id=" + groupId;
				db.execSQL(deleteGroup);

				String deleteMessages = "DELETE FROM Messages WHERE GroupID="
						+ groupId;
				db.execSQL(deleteMessages);
			} else {
				messageCursor.close();
				// No chat row means nothing is deleted locally and false is returned. This is the
				// only false result; exceptions still return true.
				return false;
			}

			String deleteEntry = "DELETE FROM Chats WHERE _id='"
					+ conversationId + "'";
			db.execSQL(deleteEntry);

		} catch (Exception ex) {
			logMessage(logTag, "DeleteChatFromDb Exception", ex);
		}
		return true;
	}

	/**
	 * Builds a DeleteGroup admin request carrying an empty member list and the GroupAdmin route
	 * bit as text, then sends it on a background thread.
	 */
	private static void DeleteGroupOnTheServer(String groupAdmin) {
		// Delete group on the server
		GroupAdminNodeRequest adminRequest = new GroupAdminNodeRequest(GroupAdminSubInstruction.DeleteGroup, groupAdmin, new ArrayList() , String.valueOf(RouteCategory.GroupAdmin.getRouteCategoryBit()));
		ExecutorService executor = Executors.newSingleThreadExecutor();

		// The anonymous Callable takes the request in an instance initializer. SendRequest's
		// result becomes the request status, and any exception sets NodeStatus.Error instead of
		// propagating.
		Callable<GroupAdminNodeRequest> task = new Callable<GroupAdminNodeRequest>() {
			private final GroupAdminNodeRequest request;

			{
				request = adminRequest;
			}
			@Override
		public GroupAdminNodeRequest call() throws Exception {
				try {
					request.setStatus(request.SendRequest());
				} catch (Exception ex) {
					request.setStatus(NodeStatus.Error);
				}
					return request;
				}
			};

			executor.submit(task);
			// shutdown() lets the submitted task finish and then ends the thread. The returned
			// Future is dropped, so no caller ever sees the status.
			executor.shutdown();

	}

	/**
	 * Get the reference number of a row.
	 * @param rowId
	 * @return
	 */
	public static String GetMessageReference(long rowId){
		String messageReference = null;

		// Negative row ids return null without a query.
		if(rowId >= 0){
			try {
				SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

				String selectMessage = "SELECT Reference FROM Messages WHERE _id='"
						+ rowId + "'";

				Cursor messageCursor = db.rawQuery(selectMessage, null);
				if (messageCursor.moveToFirst()) {
					int messageReferenceIndex = 0;
					messageReference = messageCursor.getString(messageReferenceIndex);
				}
				messageCursor.close();
			} catch (Exception ex) {
				logMessage(logTag, "GetMessageReference Exception", ex);
			}
		}
		return messageReference;
	}

	public static long WriteMessageToDb(IDbMessage message){
		// The overload chain defaults to an empty pretty name, empty permissions and group
		// membership lookup enabled.
		return WriteMessageToDb(message,"");
	}

	public static long WriteMessageToDb(IDbMessage message, String prettyName) {
		return WriteMessageToDb(message, prettyName, "");
	}
	/**
	 * Save a message to the database.
	 * @param message
	 * @param prettyName
	 * @param groupUserPermissions
	 * @return
	 */
	public static long WriteMessageToDb(IDbMessage message, String prettyName, String groupUserPermissions) {
		return WriteMessageToDb(message, prettyName, groupUserPermissions, true);
	}

	public static long WriteMessageToDb(IDbMessage message, String prettyName, String groupUserPermissions, boolean shouldGetGroup) {
	
		Long rowId = (long) -1;
	
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();
	
			// Direction 0, which isMessageIdExistingIncoming treats as incoming, and direction 2
			// both refresh the sender's last-seen time.
			if(message.getDirection() == 0 || message.getDirection() == 2) {
				// Update when the user was last seen
				UpdateUserLastSeen(message.getNumber(), 1);
			}
	
			// -- Add the user, if they don't exist already. --
	
			// Get the current users user ext. This represents a string ID for this user.
			long userExt = Preferences
					.getLong(Preference.UserExt);
	
			// Adds the current user's own extension to Users if it is absent, then reads its _id.
			// New Chats rows store that id as UserID.
			String insertIntoUsersTable = "INSERT INTO Users (Number) "
					+ "SELECT * FROM (SELECT '"
					+ userExt + "') "
					+ "WHERE NOT EXISTS (" + "SELECT "
					+ "Number" + " FROM " + "Users" + " WHERE "
					+ "Number" + " = '" + userExt + "'"
					+ ") LIMIT 1;)";
	
			db.execSQL(insertIntoUsersTable);
	
			// Now get the _id and store it in userId
			String selectId = "SELECT _id FROM Users WHERE Number=" + userExt;
			Cursor idCursor = db.rawQuery(selectId, null);
			long userId = -1;
			if (idCursor.moveToFirst())
				userId = idCursor.getInt(0);
			idCursor.close();
	
			// -- Add the group, if it doesn't exist already --
			long groupId = -1;
			
			// Adverts are not stored in a group
			if (message.getType() != DataMessageSegmentType.Advert.getProtocolValue() ){ 
									
				// Adverts skip group handling and are stored with GroupID -1. Other messages find
				// their group by the message number, and a new group is created when none exists.
				String selectGroup = "SELECT * FROM Groups WHERE Number=?";
				Cursor groupCursor = db.rawQuery(selectGroup, new String[] { String.valueOf(message.getNumber()) });
	
				// Check if the group already exists or not.
				if (groupCursor.moveToFirst()) {
					int idColumn = groupCursor.getColumnIndex("_id");
					groupId = groupCursor.getInt(idColumn);
	
					// update group public permissions
					if (Strings.isNotNullAndNotEmpty(groupUserPermissions)
							&& groupId > 0) {
						// Permissions passed in overwrite those on the existing chat, but only
						// when they are non-empty and the group id is positive.
						ContentValues values = new ContentValues();
						values.put("UserPermissions", groupUserPermissions);
	
						String[] args = { String.valueOf(groupId) };
						db.update("Chats", values, "GroupID=?", args);
					}
	
					// Check the permissions of a named group
					if (prettyName != null && !prettyName.equals("") && shouldGetGroup) {
	
						String groupPermissions;
	
						// A named group whose chat has empty permissions starts a membership
						// check, but only while MainActivity has an instance.
						String permissionsExistQuery = "SELECT UserPermissions FROM Chats WHERE GroupID='"
								+ String.valueOf(groupId) + "'";
	
						Cursor permissionsExistCursor = db.rawQuery(
								permissionsExistQuery, null);
	
						if (permissionsExistCursor.moveToFirst()) {
							groupPermissions = permissionsExistCursor.getString(0);
	
							// fetch the group memberships if the group doesn't have
							// any permissions.
							if (Strings.isNullOrEmpty(groupPermissions) && MainActivity.getInstance() != null) {
								GroupMembershipsCheckerTask groupMembershipsCheckerTask = new GroupMembershipsCheckerTask(
										MainActivity.getInstance(), Long.valueOf(message.getNumber()), prettyName);
								groupMembershipsCheckerTask.Execute();
							}
						}
						permissionsExistCursor.close();
					}
	
				} else {
					// create the group in the group table and retrieve its id because
					// the group doesn't already exist.
					String number = message.getNumber();
					// New conversation: insert the Groups row keyed by the message number, then a
					// Chats row linking it to the current user.
					ContentValues values = new ContentValues();
					values.put("Number", number);
	
					// Insert the data
					groupId = db.insert("Groups", null, values);

					// -- Add to the chats table --
	
					ContentValues chatValues = new ContentValues();
	
					// Fill it with the chat
	                 chatValues.put("UserID", userId);
					 chatValues.put("GroupID", groupId);
					 chatValues.put("PrettyName", prettyName);
	
					// Set the meta data flag depending on whether we have a profile picture.
					int shouldSentMetaData = 0;
					// NewMetaDataSent starts at 1 when the user's own profile picture file exists,
					// and at 0 otherwise.
					String imageFileName = PROFILE_PICTURE_PNG;
					String profilePictureFilePath = FileSystem.GetUserImagesDir() + "/" + imageFileName;
					File file = new File(profilePictureFilePath);

					if(file.exists())
					{
						shouldSentMetaData = 1;
					}

					chatValues.put("NewMetaDataSent", shouldSentMetaData);
	
					// fill the group permissions if this is a new group.
					// put the groups permissions in the Chats table.
					if (Strings.isNotNullAndNotEmpty(groupUserPermissions)
							&& groupUserPermissions.contains("=")) {
						// Permissions are stored only if they contain '='; otherwise the column
						// gets an empty string.
						chatValues.put("UserPermissions", groupUserPermissions);
					} else {
						chatValues.put("UserPermissions", "");
	
					}
	
					// Insert into the chats table
					db.insert("Chats", null, chatValues);

					// fetch the group memberships
					if ((groupUserPermissions == null || groupUserPermissions
							.equals("")) && prettyName != null
							&& !prettyName.equals("") && shouldGetGroup) {
						// With no permissions, a non-empty pretty name and shouldGetGroup set,
						// membership is fetched for the newly created group.
						GroupMembershipsCheckerTask groupMembershipsCheckerTask = new GroupMembershipsCheckerTask(
								MainActivity.getInstance(), Long.valueOf(message.getNumber()), prettyName);
						groupMembershipsCheckerTask.Execute();
					}
				}
	
				// After the group cursor is closed, a new message in direction 0 or 2 adds one to
				// the chat's unread count through UpdateChatNewTextMessages.
				groupCursor.close();
				// -- Update the unread messages count if the message is new --
	
				if (message.isNew()
						&& (message.getDirection() == 0 || message.getDirection() == 2))
					UpdateChatNewTextMessages(groupId, 1);
			}
	
			String date = message.getDate();

			logMessage(logTag,"Date: " + date);
	
			// -- Add the message --
	
			// Fill contact values
			ContentValues values = new ContentValues();
			values.put("GroupID", groupId);
			values.put("Direction", message.getDirection());
			values.put("Message", message.getMessage());
			values.put("Type", message.getType());
			values.put("Date", message.getDate());
			values.put("Data2", message.getDate2());
			values.put("Status", message.getStatus());
			values.put("Is_New", Convert.BooleanToInt(message.isNew()));
			values.put("Reference", message.getReference());
			values.put("Reference2", message.getReference2());
			values.put("MessageId", message.getMessageId());
			values.put("HeaderId", message.getHeaderId());
			values.put("Is_CarbonCopy", message.isCarbonCopy());
			// Each message starts with AckCount 0. incrementAckCount raises it, and
			// setRecallAckCount replaces it with -1.
			values.put("AckCount", 0);

	
			// Insert the data
			rowId = db.insert("Messages", null, values);

			Long messageId = message.getMessageId();

			// GroupDetails messages in any direction, and any message in direction 0 or 2, are
			// remembered so isMessageIdExistingIncoming can answer without a query.
			if ((message.getType() == DataMessageSegmentType.GroupDetails.getProtocolValue()) ||
					(message.getDirection() == 0 || message.getDirection() == 2)) {
				Session.pushRecentMessageId(messageId);
			}

		} catch (Exception ex) {
			logMessage(logTag, "WriteMessageToDb Exception", ex);
		}
	
		// Returns the Messages row id, or -1 when the insert failed (SQLiteDatabase.insert returns
		// -1) or an exception stopped the method.
		return rowId;
	}

	public static boolean DeleteExpiredAdsFromDb() {
	    Cursor adverts = null;
	    try {

	        // Retrieve all the adverts
	        SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			String selectAdverts  = "SELECT fMessageID, ExpirationDate FROM Adverts";

	        adverts = db.rawQuery(selectAdverts, null);

	        int messageIdColumn = adverts.getColumnIndex("fMessageID");
	        int expirationDateColumn = adverts.getColumnIndex("ExpirationDate");

	        while (adverts.moveToNext()) {

	            long messageId = adverts.getLong(messageIdColumn);
	            String expirationDateString = adverts.getString(expirationDateColumn);

	            // Both instants are compared as UTC epoch milliseconds. ExpirationDate must match
	            // iso8601Format; otherwise parse throws, the whole loop stops, and false is
	            // returned after the cursor is closed.
	            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				SimpleDateFormat iso8601GMT = new SimpleDateFormat(iso8601Format, Locale.getDefault());
				iso8601GMT.setTimeZone(TimeZone.getTimeZone("UTC"));

				Calendar expirationDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				expirationDate.setTime(iso8601GMT.parse(expirationDateString));

	            iso8601GMT.format(now.getTime());
	            long currentDateMillis = now.getTimeInMillis();
	            long expirationDateMillis = expirationDate.getTimeInMillis();

	            // Only a current time strictly later than the expiration deletes. An equal
	            // millisecond keeps the advert.
	            if (currentDateMillis > expirationDateMillis) {
	                // Removes only the Adverts row. The Messages row it points to through
	                // fMessageID stays.
	                DeleteAdvertFromDb(messageId);
	            }


	        }
	        // true once every advert has been checked, whether or not any were deleted.
	        return true;
	    } catch (Exception ex) {
	        logMessage(logTag, "DeleteExpiredAdverts Exception", ex);
	    } finally {
	        if(adverts != null && !adverts.isClosed()) {
	            adverts.close();
	        }
	    }
	    return false;
	}

	public static boolean DeleteAdvertFromDb(long messageRowId) {
	    try {

	        SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

	        // fMessageID holds the Messages row id that WriteMessageAndAdvertToDb linked the
	        // advert to.
	        String deleteEntry = "DELETE FROM Adverts WHERE fMessageID=" + messageRowId;
	        db.execSQL(deleteEntry);

	    } catch (Exception ex) {
	        logMessage(logTag, "DeleteMessageFromDb Exception", ex);
	    }
	    return true;
	}

	public static boolean UpdateAdvertCredit(long advertID, int credit) {
	    boolean isOK = false;

	    // Negative ids return false without writing.
	    if(advertID >= 0) {
	        try {

	            // Get current timestamp
	            SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

	            // BalanceUpdateTimestamp is stored as epoch milliseconds from the device clock.
	            long now = Calendar.getInstance().getTimeInMillis();

	            ContentValues values = new ContentValues();
				values.put("CurrentBalance", credit);
				values.put("BalanceUpdateTimestamp", now);

				String[] whereArgs = { String.valueOf(advertID) };
				db.update("Adverts", values, "AdvertID=?", whereArgs);
				// true once the update statement ran, even if no advert had that AdvertID.
				isOK = true;
			} catch (Exception ex) {
		        logMessage(logTag, "UpdateMessageStatus Exception", ex);
	        }

		}
		return isOK;
	}

	public static int GetAdvertsBalance() {
	    Cursor adverts = null;
	    int advertBalance = 0;
	    try {
	        // Retrieve all the adverts
	        SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			// Joins advert-type messages to their Adverts row through fMessageID and keeps only
			// positive balances. LIKE '%%' matches every non-null Message, so it excludes only
			// null messages.
			String selectAdverts = "SELECT * FROM Messages, Adverts WHERE " +
			AppDb.GetTableColumn("Messages", "Type") + "=" + DataMessageSegmentType.Advert.getProtocolValue() + " AND "  +
			AppDb.GetTableColumn("Messages", "_id") + "=" + AppDb.GetTableColumn("Adverts", "fMessageID") + " AND " +
			AppDb.GetTableColumn("Adverts", "CurrentBalance") + " > 0 " +
			" AND lower(Message) LIKE lower('%%')";

	        adverts = db.rawQuery(selectAdverts, null);

	        int currentBalanceColumn = adverts.getColumnIndex("CurrentBalance");

	        while (adverts.moveToNext()) {
	            int currentBalance = adverts.getInt(currentBalanceColumn);
	            // Sums the balances; rows holding 5 and 3 give 8. The result is 0 when there are
	            // no rows or on error.
	            advertBalance += currentBalance;
	        }
	    } catch (Exception ex) {
	        logMessage(logTag, "UpdateMessageStatus Exception", ex);
	    } finally {
	        if(adverts != null && !adverts.isClosed()) {
	            adverts.close();
	        }
	    }
	    return advertBalance;
	}

    public static int GetActiveAdverts() {
        Cursor adverts = null;
        try {
            // Retrieve all the adverts
            SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

            String selectAdverts = "SELECT * FROM Messages, Adverts WHERE " +
            AppDb.GetTableColumn("Messages", "Type") + "=" + DataMessageSegmentType.Advert.getProtocolValue() + " AND "  +
			AppDb.GetTableColumn("Messages", "_id") + "=" + AppDb.GetTableColumn("Adverts", "fMessageID") + " AND " +
            AppDb.GetTableColumn("Adverts", "CurrentBalance") + " > 0 " +
            " AND lower(Message) LIKE lower('%%')";

            adverts = db.rawQuery(selectAdverts, null);

            // Counts rows of the same query as GetAdvertsBalance. Failure returns -1, distinct
            // from zero active adverts.
            return adverts.getCount();
        } catch (Exception ex) {
            logMessage(logTag, "UpdateMessageStatus Exception", ex);
        } finally {
            if(adverts != null && !adverts.isClosed()) {
                adverts.close();
            }
        }
        return -1;
    }

    public static int GetAdvertCredit(long advertID) {
        // 0 when no advert has the id, -1 on error, otherwise its CurrentBalance.
        int credit = 0;
        try {
            SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			String selectMessages = "SELECT CurrentBalance FROM Adverts WHERE " +
			AppDb.GetTableColumn("Adverts", "AdvertID") + "=" + advertID;

            Cursor messages = db.rawQuery(selectMessages, null);

            if(messages.moveToFirst()) {
                credit = messages.getInt(0);
            }
            messages.close();

        } catch (Exception ex) {
            logMessage(logTag, "UpdateMessageStatus Exception", ex);
            credit  = -1;
        }
        return credit;
    }

    public static long WriteAdvertToDb(MessageAdvert advert) {
        Long rowId = (long) -1;
        try {
            SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

            ContentValues values = new ContentValues();
			values.put("fMessageID", advert.GetMessgaeId());
			values.put("AdvertID", advert.GetAdvertId());
			values.put("Duration", advert.GetDuration());
			values.put("TotalBalance", advert.GetStartingCredit());
			values.put("CurrentBalance", advert.GetCurrentCredit());
			values.put("BalanceUpdateTimestamp", advert.GetBalanceUpdateTimestamp());
			values.put("AdvertBanner", advert.GetBannerFilePath());
			values.put("ExpirationDate", advert.GetDisplayExpirationDate());
			values.put("LargeAdvertImage", advert.GetLargeImageFilePath());

            // Insert the data
            db.insert("Adverts", null, values);

        } catch (Exception ex) {
            logMessage(logTag, "WriteMessageToDb Exception", ex);
        }

        return rowId;
    }

    public static long WriteMessageAndAdvertToDb(DbMessage message, MessageAdvert advert) {
        // The message is written first so its row id can become the advert's fMessageID. A failed
        // message write gives -1, and that value is still set on the advert and stored.
        long rowId = WriteMessageToDb(message);
        advert.SetMessageId(rowId);
        WriteAdvertToDb(advert);
        return rowId;
    }

    public static boolean UpdateMessageCharge(long messageRowId, int charge) {
	    boolean isOK = false;
	    // Negative row ids are rejected. For other ids, true means the statement ran, not that a
	    // row changed.
	    if (messageRowId >= 0) {
	        try {
				SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put("Cost", charge);

				String[] whereArgs = { String.valueOf(messageRowId) };
				db.update("Messages", values, "_id=?", whereArgs);
				isOK = true;
			} catch (Exception ex) {
				logMessage(logTag, "UpdateMessageStatus Exception", ex);
			}
	        
	    }
	    return isOK;
	}

	/**
	 * Update the status of a message in the Messages table.
	 * @param messageRowId
	 * @param status
	 * @return
	 */
	public static boolean UpdateMessageStatus(long messageRowId, int status) {
		boolean isOK = false;
		// Same contract as UpdateMessageCharge: negative ids give false, and true does not mean a
		// row matched.
		if (messageRowId >= 0) {
			try {
				SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("Status", status);
				String[] whereArgs = { String.valueOf(messageRowId) };
				db.update("Messages", values, "_id=?", whereArgs);
				isOK = true;
			} catch (Exception ex) {
				logMessage(logTag, "UpdateMessageStatus Exception", ex);
			}
		}
		return isOK;
	}

	public static boolean UpdateMessageIsNew(long messageRowId, boolean isNew) {
		boolean isOK = false;
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
			ContentValues values = new ContentValues();
			// Stored as an integer through Convert.BooleanToInt, the same way WriteMessageToDb
			// stores Is_New.
			values.put("Is_New", Convert.BooleanToInt(isNew));
			String[] whereArgs = { String.valueOf(messageRowId) };
			db.update("Messages", values, "_id=?", whereArgs);
			isOK = true;
		} catch (Exception ex) {
			logMessage(logTag, "UpdateMessageIsNew Exception", ex);
		}
		return isOK;
	}

	/**
	 * Update the Reference field of the message.
	 * @param messageRowId
	 * @param reference
	 * @return
	 */
	public static boolean UpdateMessageReference(long messageRowId, String reference) {
		boolean isOK = false;
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("Reference", reference);
			String[] whereArgs = { String.valueOf(messageRowId) };
			db.update("Messages", values, "_id=?", whereArgs);
			isOK = true;
		} catch (Exception ex) {
			logMessage(logTag, "WriteMessageToDb Exception", ex);
		}
		return isOK;
	}

	/**
	 * Send all messages that have been stored in the messages database as unsent.
	 * @return
	 */
	public static boolean AutoSendUnsentMessages() {
		try {
			// Nothing is sent unless the AutoUploadVoicemails preference is on and the device is
			// online. That single setting gates every message type below.
			boolean autoSendVoicemails = Preferences.getBoolean(Preference.AutoUploadVoicemails);
			if(autoSendVoicemails == false || !IsOnline())
				return false;

			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			String getConversationIds = "SELECT * FROM Chats WHERE UnsentMessages > 0";
			Cursor conversationsCursor = db.rawQuery(getConversationIds, null);

			// false also when no chat has UnsentMessages above 0. That counter is set through
			// UpdateChatUnsentMessages.
			if(conversationsCursor.getCount() <= 0) {
				conversationsCursor.close();
				return false;
			}

			int conversationIdColumn = conversationsCursor.getColumnIndex("GroupID");

			while (conversationsCursor.moveToNext()) {
				long groupId = conversationsCursor.getLong(conversationIdColumn);

				// Status 4 selects the messages to resend. Number comes from the joined Groups
				// row, not from the message itself.
				String getUnsentMessagesForConversation =
						"SELECT " + AppDb.GetTableColumn("Messages", "_id") +
						", Number, Message, Type, Reference, Reference2, MessageId FROM Messages, Groups WHERE " +
						AppDb.GetTableColumn("Messages", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") + " AND " +
						"GroupID=" + groupId + " AND " +
						"Status=4";

				Cursor messagesCursor = db.rawQuery(getUnsentMessagesForConversation, null);

				while ( messagesCursor.moveToNext() ) {

					int idColumn = messagesCursor.getColumnIndex("_id");
					int numberColumn = messagesCursor.getColumnIndex("Number");
					int messageColumn = messagesCursor.getColumnIndex("Message");
					int typeColumn = messagesCursor.getColumnIndex("Type");
					int referenceColumn = messagesCursor.getColumnIndex("Reference");
					int reference2Column = messagesCursor.getColumnIndex("Reference2");
					int messageIdColumn = messagesCursor.getColumnIndex("MessageId");
					long id = messagesCursor.getInt(idColumn);
					String number = messagesCursor.getString(numberColumn);
					String message = messagesCursor.getString(messageColumn);
					byte type = (byte) messagesCursor.getInt(typeColumn);
					String reference = messagesCursor.getString(referenceColumn);
					String reference2 = messagesCursor.getString(reference2Column);
					long messageId = messagesCursor.getLong(messageIdColumn);

					AbstractUploader uploader = null;

					// Upload depending on the message type.

					if (type == DataMessageSegmentType.Text.getProtocolValue()) {
						// Each of text, voicemail, SMS, JPEG/PNG, MP4 and binary types gets its
						// own uploader. Image, video and file uploads send a placeholder text from
						// AppStrings instead of the stored Message. Any other type is skipped.
						uploader = new V2_DataMessageUploader(MainActivity.getInstance(), id, number, message, type, reference, reference2, messageId);
					} else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue()) {
						uploader = new VoicemailUploader(MainActivity.getInstance(), id,
								new VoicemailEntry(reference, VoicemailType.OUTBOUND), reference2, messageId);
					} else if (type == DataMessageSegmentType.Sms.getProtocolValue()) {
						uploader = new V2_SMSUploader(MainActivity.getInstance(), id, number, message, reference2);
					} else if (type == DataMessageSegmentType.Jpeg.getProtocolValue() || type == DataMessageSegmentType.Png.getProtocolValue()) {
						uploader = new V2_DataMessageUploader(MainActivity.getInstance(), id, number, AppStrings.TEXT_IMAGE, type, reference, reference2, messageId);
					} else if (type == DataMessageSegmentType.Mp4.getProtocolValue()) {
						uploader = new V2_DataMessageUploader(MainActivity.getInstance(), id, number, AppStrings.TEXT_VIDEO, type, reference, reference2, messageId);
					} else if (type == DataMessageSegmentType.Binary.getProtocolValue()){
						uploader = new V2_DataMessageUploader(MainActivity.getInstance(), id, number, AppStrings.TEXT_FILE, type, reference, reference2, messageId);
					}

                    if (uploader != null) {
                        // Execute starts each upload. This loop neither waits for the uploads nor
                        // changes Status itself.
                        uploader.Execute();
                    }

                }
                messagesCursor.close();
            }
            conversationsCursor.close();
            return true;
        }
        catch(Exception ex) {
            logMessage(logTag, "GetUnsentMessages Exception", ex);
        }
        return false;
	}

	public static long getGreatestHeaderId() {
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		Cursor greatestHeaderIdCursor = null;
		try {
			String getGreatestHeaderId = "SELECT HeaderId.HeaderId FROM HeaderId";
			greatestHeaderIdCursor = sqlDb.rawQuery(getGreatestHeaderId,
					null);
			// On an empty table, a row with 0 is inserted. The cursor was read before the insert,
			// so this first call finds no row and returns -1; later calls return the stored value.
			// UpdateGreatestHeaderId relies on this: -1 is below any non-negative id, so its
			// update succeeds.
			if (greatestHeaderIdCursor.getCount() == 0) {
				ContentValues greatestHeaderIdValues = new ContentValues();
				greatestHeaderIdValues.put("HeaderId", 0L);
				sqlDb.insert("HeaderId", null, greatestHeaderIdValues);
			}
			if (greatestHeaderIdCursor.moveToFirst()) {
				long greatestHeaderId = greatestHeaderIdCursor.getLong(0);
				greatestHeaderIdCursor.close();
				return greatestHeaderId;
			} else {
				logMessage(logTag, "greatestHeaderId not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "greatestHeaderId Table error!", ex);
		} finally {
			if(greatestHeaderIdCursor != null) {
				greatestHeaderIdCursor.close();
			}
		}

		return -1;
	}

	public static String getLatestUserInfo() {
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		Cursor latestUserInfoCursor = null;
		try {
			String getLatestUserInfo = "SELECT LastUserUnfo.UserInfo FROM LastUserUnfo";
			latestUserInfoCursor = sqlDb.rawQuery(getLatestUserInfo, null);

			// An empty table returns "" before moveToFirst. Only the first row is ever read.
			if (latestUserInfoCursor.getCount() == 0) {
				return "";
			}

			if (latestUserInfoCursor.moveToFirst()) {
				String latestUserInfo = latestUserInfoCursor.getString(0);
				latestUserInfoCursor.close();
				return latestUserInfo;
			} else {
				logMessage(logTag, "latestUserInfo not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "latestUserInfo Table error!", ex);
		} finally {
			if(latestUserInfoCursor != null) {
				latestUserInfoCursor.close();
			}
		}

		return "";
	}

	/**
	 * Update the greatest header id. Only updates the database if the id being passed in if larger than
	 * what is already stored in the database.
	 * @param greatestHeaderId
	 * @return
	 */
	public static boolean UpdateGreatestHeaderId(long greatestHeaderId) {
		boolean updated = true;
		long currentGreatestId = getGreatestHeaderId();
		// Only raises the stored value. With 40 stored, 35 writes nothing and still returns true,
		// while 50 replaces it.
		if (currentGreatestId < greatestHeaderId) {
			try {
				SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("HeaderId", greatestHeaderId);
				// No where clause, so every row is updated. getGreatestHeaderId inserts a row only
				// into an empty table.
				db.update("HeaderId", values, null, null);
			} catch (Exception ex) {
				logMessage(logTag, "UpdateGreatestHeaderId Exception", ex);
				updated = false;
			}
		}
		return updated;
	}

	public static boolean UpdateLatestUserInfo(String latestUserInfo) {
		boolean updated = true;
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("UserInfo", latestUserInfo);
			// Deleting first keeps just the latest value in the table. The two statements are not
			// wrapped in a transaction.
			db.delete("LastUserUnfo",null,null);
			db.insert("LastUserUnfo",null,values);
		} catch (Exception ex) {
			logMessage(logTag, "UpdateLatestUserInfo Exception", ex);
			updated = false;
		}
		return updated;
	}

	/**
	 * Check whether a message exists in the Messages table for an incoming message.
	 * @param messageId
	 * @return if the message id received is not found in the database then false is returned.
	 */
	public static boolean isMessageIdExistingIncoming(long messageId) {
		boolean messageIdExists = true;
		// The in-memory history is checked first and answers true without a query. It also holds
		// GroupDetails ids pushed for any direction.
		if (containsRecentMessageId(messageId) == false) {
			AppDb appDb = AppDb.getInstance();
			SQLiteDatabase sqlDb = appDb.getWritableDatabase();
			Cursor messageIdExistsCursor = null;
            try {
                // In the database, only rows with direction 0 count as existing incoming messages.
                String getMessageIdExists = "SELECT Messages.MessageId FROM Messages WHERE Messages.MessageId="
						+ messageId + " AND Messages.Direction=0";
                messageIdExistsCursor = sqlDb.rawQuery(getMessageIdExists, null);

                if (messageIdExistsCursor.getCount() > 0) {
                    messageIdExistsCursor.close();
                    return messageIdExists;
                } else {
                    logMessage(logTag, "messageId not found");
                }
            } catch (Exception ex) {
                logMessage(logTag, "messageId Table error!", ex);
            } finally {
            	if (messageIdExistsCursor != null) {
					messageIdExistsCursor.close();
				}
			}
			// Reached when the query found nothing or threw, so a database error also reports the
			// id as not existing.
			messageIdExists = false;
		}
		return messageIdExists;
	}

	/**
	 * Adds an alias to a userExt (user extension) to the database.
	 * @param alias
	 * @param userExt
	 * @return
	 */
	public static boolean addAlias(long alias, long userExt) {
		boolean updated = true;
		try {
			AppDb appDb = AppDb.getInstance();
			SQLiteDatabase sqlDb = appDb.getWritableDatabase();
			// insert new alias
			ContentValues aliasValues = new ContentValues();
			aliasValues.put("Alias", alias);
			aliasValues.put("UserExt", userExt);
			// Inserts without checking for an existing alias. isAliasExisting is the separate
			// check.
			sqlDb.insert("Aliass", null, aliasValues);
		} catch (Exception ex) {
			logMessage(logTag, "addAlias Exception", ex);
			updated = false;
		}
		return updated;
	}

	public static boolean isAliasNotExisting(long alias) {
		return !isAliasExisting(alias);
	}
	/**
	 * Returns whether the alias is existing in the aliases database currently.
	 *
	 * @param alias
	 * @return true if the alias exists in the aliases table.
	 */
	public static boolean isAliasExisting(long alias) {
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		Cursor aliasExistsCursor = null;
		try {
			// The id is concatenated directly into the SQL. Any matching row counts, so duplicates
			// still return true.
			String getAliasExists = "SELECT Aliass.Alias FROM Aliass WHERE Aliass.Alias=" + alias;
			aliasExistsCursor = sqlDb.rawQuery(getAliasExists, null);

			if (aliasExistsCursor.getCount() > 0) {
				aliasExistsCursor.close();
				return true;
			} else {
				logMessage(logTag, "alias not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "alias Table error!", ex);
		} finally {
			if (aliasExistsCursor != null) {
				aliasExistsCursor.close();
			}
		}
		return false;
	}

	public static long getUserExtMappedToAlias(long alias) {
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		Cursor aliasToUserExtCursor = null;
		try {
			String aliasToUserExt = "SELECT Aliass.UserExt FROM Aliass WHERE Aliass.Alias=" + alias;
			aliasToUserExtCursor = sqlDb.rawQuery(aliasToUserExt, null);

			if (aliasToUserExtCursor.moveToFirst()) {
				alias = aliasToUserExtCursor.getLong(0);
			} else {
				// Unmapped aliases, like errors, return the alias itself, so callers get back a
				// number in either case.
				return alias;
			}
		} catch (Exception ex) {
			logMessage(logTag, "alias Table error!", ex);
			return alias;
		} finally {
			if (aliasToUserExtCursor != null) {
				aliasToUserExtCursor.close();
			}
		}
		return alias;
	}

	public static String GetAlias(String num) {
		try {
			// Removes '#', '*' and '+', parses the rest as a long, replaces it with its mapped
			// alias when one exists, completes it, and turns a leading "00" into '+'. Input such
			// as "+44 12" still fails to parse because of the space, and is returned exactly as
			// given.
			long userExt = Long.valueOf(RemoveInvalidLongDigits(num));
			long alias = getAliasMappedToUserExt(userExt);
			num = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(alias));
			if (num != null) {
				if (num.startsWith("00")) {
					num = num.replaceFirst("00","+");
				}
			}
		} catch (NumberFormatException ex) {
			// Not a number, return it unchanged
		}
		return num;
	}

	public static long getAliasMappedToUserExt(long userExt) {
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		long alias = userExt;
		Cursor aliasToUserExtCursor = null;
		try {
			// The reverse of getUserExtMappedToAlias: the first alias stored for the extension, or
			// the extension itself when none exists or on error.
			String aliasToUserExt = "SELECT Aliass.Alias FROM Aliass WHERE Aliass.UserExt=" + userExt;
			aliasToUserExtCursor = sqlDb.rawQuery(aliasToUserExt, null);
			if (aliasToUserExtCursor.moveToFirst()) {
				alias = aliasToUserExtCursor.getLong(0);
			} else {
				logMessage(logTag, "userExt not found returning the userExt as the alias by default");
				return alias;
			}
		} catch (Exception ex) {
			logMessage(logTag, "alias Table error!", ex);
			return alias;
		} finally {
			if (aliasToUserExtCursor != null) {
				aliasToUserExtCursor.close();
			}
		}
		return alias;
	}

	/**
	 * Based on number, update the contact's isAppUser flag.
	 * @param number
	 * @param isAppUser
	 */
	public static void UpdateContactIsAppUserByPhoneNumber(String number, boolean isAppUser) {
		try {
			// If we have an alias we find the corresponding phone number
			// in the address book for the alias to update the phone number the users
			// has stored for that user.
			long userExt = Long.valueOf(number);
			long alias = getAliasMappedToUserExt(userExt);
			number = String.valueOf(alias);
		} catch (NumberFormatException ex) {
			// Not a number, look it up as it is
		}

		// Look up by number and update the local database.
		long contactId = GetContactIdFromPhoneNumber(number);
		// If no contact matches, contactId is -1 and the update targets rows with ContactID -1.
		UpdateContactIsAppUserByContactID(contactId, isAppUser);
	}

	// Update an existing contact (referred to by contactID) in the database.
	public static void UpdateContactIsAppUserByContactID(long contactID, boolean isAppUser)
	{
		try
		{
			// Write contact row
			AppDb contactsDb = AppDb.getInstance();
			SQLiteDatabase db = contactsDb.getWritableDatabase();

			// Fill contact values
			ContentValues values = new ContentValues();

			// ContactID is rewritten with the same value. Only an existing row changes; none is
			// created.
			values.put("ContactID", contactID);
			values.put("IsAppUser", isAppUser);

			String[] whereArgs = {String.valueOf(contactID)};
			db.update("Contacts", values, "ContactID=?", whereArgs);
		}
		catch(Exception ex)
		{
			logMessage(logTag, "Cannot update contact", ex);
		}
	}

	public static boolean UpdateContact(long contactID, String displayName, String sortName, boolean isAppUser)
	{
		boolean isOK = true;

		try
		{
			// Write contact row
			AppDb db = AppDb.getInstance();

			SQLiteDatabase sqlDb = db.getWritableDatabase();

			// Fill contact values
			ContentValues values = new ContentValues();

			values.put("DisplayName", displayName);
			values.put("SortName", sortName);
			values.put("IsAppUser", isAppUser);

			String[] whereArgs = {String.valueOf(contactID)};
			// The number of changed rows is logged but not returned. true means only that no
			// exception occurred.
			int result = sqlDb.update("Contacts", values, "ContactID=?", whereArgs);
			logMessage("UPDATE", "ROWS CHANGED: " + result);
		}
		catch(Exception ex)
		{
			logMessage(logTag, "AddContact Exception", ex);
			isOK = false;
		}
		return isOK;
	}

	/**
	 * Add a new contact to the database.
	 * @param contactID
	 * @param displayName
	 * @param sortName
	 * @param isAppUser
	 * @return
	 */
	public static boolean AddContact(long contactID, String displayName, String sortName, boolean isAppUser)
	{
		boolean isOK = true;
		
		try
		{
			// Write contact row
				AppDb db = AppDb.getInstance();

			SQLiteDatabase sqlDb = db.getWritableDatabase();

			// Fill contact values
			ContentValues values = new ContentValues();

			// Inserts without checking for an existing row with this ContactID. UpdateContact is
			// the path for changing existing rows.
			values.put("ContactID", contactID);
			values.put("DisplayName", displayName);
			values.put("SortName", sortName);
			values.put("IsAppUser", isAppUser);

			// Insert the data
			sqlDb.insert("Contacts", null, values);
		}
		catch(Exception ex)
		{
			logMessage(logTag, "AddContact Exception", ex);
			isOK = false;
		}
		return isOK;
	}

	public static boolean DeleteContact(String id) {
		try {
			// Refuses while not logged in. After that, true is returned even if the delete threw.
			if(!Session.IsLoggedIn())
				return false;

			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			String deleteRow = "DELETE FROM Contacts WHERE ContactID=?";
			db.execSQL(deleteRow, new Object[] { id });
		}
		catch(Exception ex)
		{
			logMessage(logTag, "DeleteContact Exception", ex);
		}
		return true;
	}

	/**
	 *	Get the id of the current conversation
	 * @param number
	 * @return
	 */
	public static long GetConversationId(String number) {
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		Cursor groupIdCursor = null;
		try {
			
			//If the number is an email address do not correct it
			number =!ViewContactActivity.isAnEmailAddress(number)? ServerHub.callDetails.CompleteInboundPhoneNumber(number) : number;
			
			// Email addresses are matched as stored, while phone numbers are first completed with
			// CompleteInboundPhoneNumber. The join links the chat to the group whose Number
			// matches.
			String getGroupId = "SELECT Chats._id FROM Chats, Groups WHERE Groups.Number=?"
					+ " AND Chats.GroupID=Groups._id";
			groupIdCursor = sqlDb.rawQuery(getGroupId, new String[] { String.valueOf(number) });
			if (groupIdCursor.moveToFirst()) {
				// Returns the Chats _id, read as an int, or -1 when no chat exists or on error.
				long groupId = groupIdCursor.getInt(0);
				groupIdCursor.close();
				return groupId;
			} else {
				logMessage(logTag, "GroupID not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "Messages Table error!", ex);
		} finally {
			if(groupIdCursor != null) {
				groupIdCursor.close();
			}
		}

		return -1;
	}

	
	/**
	 *	Get the FromField of the current conversation
	 * @param number
	 * @return
	 */
	public static String GetConversationFrom(String number)
	{
		// -1 from GetConversationId matches no chat, which leads to a null result.
		long groupId = GetConversationId(number);

		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		Cursor fromCursor = null;
		String GroupFrom = null;
		try {
			ServerHub.callDetails.CompleteInboundPhoneNumber(number);

			String getFrom = "SELECT Chats.FromLabel FROM Chats WHERE Chats._id=" + groupId;
			fromCursor = sqlDb.rawQuery(getFrom, null);
			if (fromCursor.moveToFirst()) {
				GroupFrom = fromCursor.getString(0);
				return GroupFrom;
			} else {
				logMessage(logTag, "GroupID not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "Messages Table error!", ex);
		} finally {
			if(fromCursor != null && !fromCursor.isClosed()) {
				fromCursor.close();
			}
		}

		return GroupFrom;
	}

	public static boolean StickerSetExists(SQLiteDatabase sqlDb, String stickerSetID) {
		// SticketSetID is the column name used consistently by the insert, update and lookup here.
		String selectStyle = "SELECT * FROM StickerSet WHERE SticketSetID=?;";
		Cursor stickerSetCursor = sqlDb.rawQuery(selectStyle, new String[] { stickerSetID });
		try {
			return stickerSetCursor.moveToFirst();
		} finally {
			stickerSetCursor.close();
		}
	}

	public static boolean AddOrUpdateStickerSet(String stickerSetID, String JSON) {	
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
	
			ContentValues values = new ContentValues();
			values.put("SticketSetID", stickerSetID);
			values.put("JSON", JSON);

			// Update when the set exists, insert otherwise. Returns true even if either step
			// threw.
			if(StickerSetExists(db, stickerSetID))
			{
				String[] whereArgs = { stickerSetID };
				db.update("StickerSet", values, "SticketSetID=?", whereArgs);
			}
			else 	
			{
				db.insert("StickerSet", null, values);
			}
	
		} catch (Exception ex) {
			logMessage(logTag, "AddOrUpdateStickerSet Exception", ex);
		}
		return true;
	}

	public static String GetStickerSetID(String stickerID) {
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		Cursor stickerCursor = null;
		try {
			// Takes the first row whose StickerIDinSet matches; the same id in another set is not
			// distinguished here.
			String getSticker = "SELECT " + "fStickerSetID" + " FROM Stickers WHERE StickerIDinSet=?;";
			stickerCursor = sqlDb.rawQuery(getSticker, new String[] { stickerID });
			if (stickerCursor.moveToFirst()) {
				String stickerSetID = stickerCursor.getString(0);
				return stickerSetID;
			}
			else
			{
				logMessage(logTag, "Sticker ID not found");
			}
		}
		catch(Exception ex)
		{
			logMessage(logTag, "Sticker table error", ex);
		}
		finally
		{
			if(stickerCursor != null && !stickerCursor.isClosed()) {
				stickerCursor.close();
			}
		}
		
		return null;
	}

	public static String GetStickerSetById(String stickerSetID ) {
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		Cursor stickerCursor = null;
		try {
			String getSticker = "SELECT * FROM StickerSet WHERE StickerSet._id=?;";
			stickerCursor = sqlDb.rawQuery(getSticker, new String[] { stickerSetID });
			if (stickerCursor.moveToFirst()) {
				// Returns the row's second column by position, so the result depends on
				// StickerSet's column order.
				String stickerSet = stickerCursor.getString(1);
				return stickerSet;
			}
			else
			{
				logMessage(logTag, "Sticker Set ID not found");
			}
		}
		catch(Exception ex)
		{
			logMessage(logTag, "Sticker Set table error!", ex);
		}
		finally
		{
			if(stickerCursor != null && !stickerCursor.isClosed()) {
				stickerCursor.close();
			}
		}
		return null;
	}

	public static boolean StickerExists(SQLiteDatabase sqlDb, String stickerSetID, String stickerID) {
		// A sticker is identified by the pair of its id within the set and the set id. Both are
		// bound as parameters.
		String selectStyle = "SELECT * FROM Stickers WHERE StickerIDinSet=? AND fStickerSetID=?;";
		Cursor stickerSetCursor = sqlDb.rawQuery(selectStyle, new String[] { stickerID, stickerSetID });
		logMessage(logTag,"Query: " + selectStyle);
		try {
			return stickerSetCursor.moveToFirst();
		} finally {
			stickerSetCursor.close();
		}
	}

	public static boolean AddOrUpdateSticker(String stickerSetID, String stickerID, String JSON) {	
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
	
			ContentValues values = new ContentValues();
			values.put("StickerIDinSet", stickerID);
			values.put("JSON", JSON);
			values.put("fStickerSetID", stickerSetID);

			// Update-or-insert keyed on that same pair, so a sticker id reused across sets gives
			// separate rows.
			if(StickerExists(db, stickerSetID, stickerID))
			{
				String[] whereArgs = { stickerID , stickerSetID };
				db.update("Stickers", values, "StickerIDinSet=? AND fStickerSetID=?", whereArgs);
			}
			else
			{
				db.insert("Stickers", null, values);
			}
	
		} catch (Exception ex) {
			logMessage(logTag, "AddOrUpdateSticker Exception", ex);
		}
		return true;
	}

	public static boolean isNewMetaDataSent(String userExt) {
	
		long groupId = GetConversationId(userExt);

		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		Cursor newMetaDataSentCursor = null;
		// Defaults to true when there is no chat row or on error.
		boolean newMetaDataSent = true;
		try {
			String getNewMetaDataSent = "SELECT Chats.NewMetaDataSent FROM Chats WHERE Chats._id=" + groupId;
			newMetaDataSentCursor = sqlDb.rawQuery(getNewMetaDataSent, null);
			if (newMetaDataSentCursor.moveToFirst()) {
				// Reading has a side effect: MarkMetaDataSent sets the flag to 1 first. A stored 0
				// returns false now and true on the next call.
				int NewMetaDataSent = newMetaDataSentCursor.getInt(0);

				// Mark the meta data as sent for this conversation.
				MarkMetaDataSent(userExt);

				logMessage(logTag,"NewMetaDataSent " + NewMetaDataSent + ", for userExt: " + userExt);

				if(NewMetaDataSent > 0)
					newMetaDataSent = true;
				else
					newMetaDataSent = false;
			} else {
				logMessage(logTag, "GroupID not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "Chats Table error!", ex);
		} finally {
			if(newMetaDataSentCursor != null && !newMetaDataSentCursor.isClosed()) {
				newMetaDataSentCursor.close();
			}
		}

		return newMetaDataSent;
	}

	public static void MarkMetaDataSent(String userExt)
	{
		long groupId = GetConversationId(userExt);

		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		try {
			// Sets the flag on the Chats row found by GetConversationId. With -1 no row changes.
			String updateNewMetaDataSent = "UPDATE Chats SET NewMetaDataSent=1 WHERE Chats._id=" + groupId;
			sqlDb.execSQL(updateNewMetaDataSent);

		} catch (Exception ex) {
			logMessage(logTag, "Chats Table error!", ex);
		}
	}
	
	/**
	 *	Get the latest updated date of the current conversation
	 * @param number
	 * @return
	 */
	public static String GetChatLastUpdated(String number)
	{
		long groupId = GetConversationId(number);

		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		Cursor lastUpdatedCursor = null;
		String lastUpdatedValue = null;
		try {
			ServerHub.callDetails.CompleteInboundPhoneNumber(number);

			// Returns the Date column of the chat, as written by UpdateChatLatestMessageDate.
			String getFrom = "SELECT Chats.Date FROM Chats WHERE Chats._id=" + groupId;
			lastUpdatedCursor = sqlDb.rawQuery(getFrom, null);
			if (lastUpdatedCursor.moveToFirst()) {
				lastUpdatedValue = lastUpdatedCursor.getString(0);
				return lastUpdatedValue;
			} else {
				logMessage(logTag, "GroupID not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "Messages Table error!", ex);
		} finally {
			if(lastUpdatedCursor != null && !lastUpdatedCursor.isClosed()) {
				lastUpdatedCursor.close();
			}
		}

		return lastUpdatedValue;
	}

	/**
	 * Update the from/who field for a chat
	 * @param chatId
	 * @param from
	 * @return
	 */
	public static boolean UpdateChatFromField(long chatId, String from) {
		boolean isOK = true;

		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("FromLabel",from);

			String[] whereArgs = { String.valueOf(chatId) };
			db.update("Chats", values, "_id=?", whereArgs);

		} catch (Exception ex) {
			logMessage(logTag, "UpdateChatUnsentMessages Exception", ex);
			isOK = false;
		}
		return isOK;
	}

	public static boolean UpdateChatUnsentMessages(long chatId, int unsentMessages, boolean useSMS) {
		boolean isOK = true;

		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("UnsentMessages", unsentMessages);
			// AutoSendUnsentMessages picks chats whose UnsentMessages is above 0. UseSMS is stored
			// as the boolean passed.
			values.put("UseSMS", useSMS);

			String[] whereArgs = { String.valueOf(chatId) };
			db.update("Chats", values, "_id=?", whereArgs);

		} catch (Exception ex) {
			logMessage(logTag, "UpdateChatUnsentMessages Exception", ex);
			isOK = false;
		}
		return isOK;
	}

    public static boolean MarkAllConversationsAsRead() {

		Cursor conversationsCursor = null;
		try {
			AppDb messagesDb = AppDb.getInstance();
			SQLiteDatabase db = messagesDb.getWritableDatabase();

			String selectIds = "SELECT " + AppDb.GetTableColumn("Groups", "_id") + " FROM Groups";
			conversationsCursor = db.rawQuery(selectIds, null);

			int groupIdIndex = conversationsCursor.getColumnIndex("_id");
			while(conversationsCursor.moveToNext()) {
				long groupId = conversationsCursor.getInt(groupIdIndex);
				// Offset 0 resets each group's unread count to zero.
				UpdateChatNewTextMessages(groupId, 0);
			}
		}
		catch(Exception ex)
		{
			logMessage(logTag, "DeleteChatFromDb Exception", ex);
		}
		finally {
			if(conversationsCursor != null && !conversationsCursor.isClosed()) {
				conversationsCursor.close();
			}
		}
		return true;
	}

	public static int GetUnreadMessageCount() {
		try
		{
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			int unreadMessageCount = 0;
			// A bare GroupID in the WHERE clause keeps rows whose GroupID is non-zero and
			// non-null, because SQLite treats it as a truth test. The remaining counts are summed,
			// so 2 and 3 give 5.
			String query = "SELECT NewTextMessages FROM Chats WHERE GroupID";
			Cursor c = db.rawQuery(query, null);

			while(c.moveToNext()) {
				int index = c.getColumnIndex("NewTextMessages");
				int item = c.getInt(index);
				unreadMessageCount += item;
			}

			c.close();
			return unreadMessageCount;
		}
		catch (Exception ex) {
			logMessage(logTag, "UpdateChatNewTextMessages Exception", ex);
		}
		return 0;
	}

	/**
	 * Update the number of unread messages in a chat. Offset is used to increase or decrease the number with a flag to reset back to zero.
	 * @param chatId
	 * @param offset
	 * @return
	 */
	public static boolean UpdateChatNewTextMessages(long chatId, int offset) {
		boolean isOK = false;

		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			String query = "SELECT * FROM Chats WHERE GroupID=" + chatId;
			Cursor c = db.rawQuery(query, null);
			if (c.moveToFirst()) {

				if (c != null) {
					int newTextMessagesIndex = c.getColumnIndex("NewTextMessages");

					int newTextMessages = c.getInt(newTextMessagesIndex);

					// Offset 0 resets the count. Any other offset is added with no lower bound, so
					// 3 with -1 gives 2, and 0 with -1 gives -1.
					if (offset == 0) {
						newTextMessages = 0;
					}
					else {
						newTextMessages += offset;
					}

					ContentValues values = new ContentValues();
					values.put("NewTextMessages", newTextMessages);

					String[] whereArgs = { String.valueOf(chatId) };
					db.update("Chats", values, "_id=?", whereArgs);
				}

				// true when the row was found, whether or not the update changed anything.
				isOK = true;
			}
			c.close();
		} catch (Exception ex) {
			logMessage(logTag, "UpdateChatNewTextMessages Exception", ex);
		}
		return isOK;
	}

	public static boolean UpdateChatNewVoicemails(long chatId, int offset) {
		boolean isOK = false;

		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			Cursor c = db.rawQuery("SELECT NewVoicemails FROM Chats WHERE GroupID=" + chatId, null);
			if (c.moveToFirst()) {
				if (c != null) {

					int newVoicemailsIndex = c.getColumnIndex("NewVoicemails");

					int newVoicemails = c.getInt(newVoicemailsIndex);

					if (offset == 0) {
						newVoicemails = 0;
					}
					else {
						newVoicemails += offset;
						// Unlike the text count, this one is clamped at zero: 1 with -3 gives -2,
						// which becomes 0.
						if (newVoicemails < 0) {
							newVoicemails = 0;
						}
					}

					ContentValues values = new ContentValues();
					values.put("NewVoicemails",newVoicemails);

					String[] whereArgs = { String.valueOf(chatId) };
					db.update("Chats", values, "_id=?", whereArgs);
				}

				isOK = true;
			}
			c.close();
		} catch (Exception ex) {
			logMessage(logTag, "UpdateChatNewVoicemails Exception", ex);
		}
		return isOK;
	}

	public static boolean UpdateChatLatestMessageDate(long chatId, String messageDate) {
		boolean isOK = true;

		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			ContentValues values = new ContentValues();
			// Stored exactly as passed; GetChatLastUpdated returns it unchanged.
			values.put("Date",messageDate);

			String[] whereArgs = { String.valueOf(chatId) };
			db.update("Chats", values, "_id=?", whereArgs);

		} catch (Exception ex) {
			logMessage(logTag, "UpdateChatLatestMessageDate Exception", ex);
			isOK = false;
		}

		return isOK;
	}

    public static void UpdateGroupMembers(List<GroupMember> groupList) {
    }

	/**
	 * This method activates bluetooth and sets the audio mode for the call
	 */
	public static void ActivateBluetooth(AudioManager audioManager) {

		// getDefaultAdapter returns null on devices without Bluetooth, which skips the SCO start.
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// check if bluetooth is enabled and set bluetooth for call
		if (audioManager != null && bluetooth != null && bluetooth.isEnabled()) {
			try {
				// SCO audio is started only when an adapter exists and is enabled. A
				// NullPointerException from the audio manager is ignored.
				audioManager.startBluetoothSco();
			} catch (NullPointerException ex) {
				// Bluetooth could not be started
			}
		}
	}

	/**
	 * Deactivate bluetooth and set the audio to regular calling mode.
	 * @param audioManager
	 */
	public static void DeactivateBluetooth(AudioManager audioManager) {
		if (audioManager != null) {
			try {
				// Stops SCO without checking the adapter state. A null audio manager is only
				// logged.
				audioManager.stopBluetoothSco();
			} catch (NullPointerException ex) {
				// Bluetooth could not be stopped
			}
		}
		else {
			// bluetooth was not enabled.
			logMessage(logTag, "Bluetooth was not enabled when trying to disable?");
		}
	}

	/**
	 * Remember today's date (UTC) as the day the advert pop up was last shown.
	 */
	public static void UpdateLastAdvertPopUpDate() {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat dateFormat = new SimpleDateFormat(DayFormat, Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The UTC day is formatted as yyyy-MM-dd. SetShouldPopUpAdvert compares against this exact
		// string.
		String nowString = dateFormat.format(now.getTime());
		Preferences.setString(Preference.LastGiftPopUpTimestamp, nowString);
	}

	/**
	 * Flag that the advert should pop up unless it was already shown today.
	 */
	public static void SetShouldPopUpAdvert() {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat dateFormat = new SimpleDateFormat(DayFormat, Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String nowString = dateFormat.format(now.getTime());
		String lastShown = Preferences.getString(Preference.LastGiftPopUpTimestamp);
		// Same UTC day as the last showing: nothing changes. Otherwise the flag is set to true.
		// This method never sets it back to false.
		if (lastShown.equals(nowString)) {
			logMessage(logTag, "User has already seen ad today");
		}
		else {
			Preferences.setBoolean(Preference.ShouldPopUpAdvert, true);
		}
	}

	/**
	 * Map a relative quality level to the configured call quality.
	 * @param quality
	 * @return
	 */
	public static int GetRelativeQuality(int quality) {
		int speexQuality;
		// Levels 0, 1 and 2 map to the three CallQuality preferences. Any other value is returned
		// unchanged as the quality itself.
		switch (quality) {
			case 0:
				speexQuality = Preferences.getInt(Preference.CallQuality1);
				break;
			case 1:
				speexQuality = Preferences.getInt(Preference.CallQuality2);
				break;
			case 2:
				speexQuality = Preferences.getInt(Preference.CallQuality3);
				break;
			default:
				speexQuality = quality;
				break;
		}
		return speexQuality;
	}

	public static final String PROFILE_PICTURE_JPG = "profile_picture.jpg";
	public static final String PROFILE_PICTURE_PNG = "profile_picture.png";

	/**
	 * GetNameFromPhoneNumber shows the voicemail box text for any number ending with this value.
	 */
	private static final String VOICEMAILBOX_USEREXT = "9991864236245269";

	public static final long TypingWait = 333L;

	public static final String VoicemailsDateFormat = "dd-MM-yyyy HH-mm-ss";
	/**
	 * The time part uses hyphens, not colons. Every string stored or parsed with this pattern must
	 * use the same form.
	 */
	public static final String iso8601Format = "yyyy-MM-dd HH-mm-ss";
	/**
	 * Date-only pattern used for the once-a-day advert check.
	 */
	public static final String DayFormat = "yyyy-MM-dd";

	 public static int callerAppPermissions = -1;

	 public static int LicenceStatus;

	 public static String LicenceTimeStamp;

	 public static double credit = 0.0;

	 public static float highCoef = 0;

	 public static float mediumCoef = 0;

	 public static float lowCoef = 0;

	 public static float highMTCoef = 0;

	 public static float mediumMTCoef = 0;

	 public static float lowMTCoef = 0;

	/* Return true if we are still synchronizing */
	public static boolean IsSynching()
	{
		return isSynching;
	}
	
	public static void SetSynching(boolean value)
	{
		isSynching = value;
	}
	
	public static String RemoveInvalidLongDigits(String toUser)
	{
		// Removes every '#', '*' and '+', wherever it appears: "+44*12#" becomes "4412". Spaces
		// and other characters are kept.
		toUser = toUser.replace("#", "").replace("*", "").replace("+", "");
		return toUser;
	}
	
	/*
	 * Removes invalid digits, like dashes, parenthesis, whitespaces and non numbers that might exist in the phone number.
	 * 
	 */
	public static String ReplaceInvalidDigits(String phoneNumber) throws IllegalArgumentException {
		// Null is rejected up front with IllegalArgumentException. Callers here let it fall into
		// their own catch blocks.
		if (phoneNumber == null) {
			throw new IllegalArgumentException("Phone number cannot be null.");
		}

		// If starts with '+' (and not 00), replace it with 00.
		if (!phoneNumber.startsWith("00") && phoneNumber.startsWith("+")) {
			// Only a leading '+' triggers this, but replace turns every '+' into "00". For
			// example, "+44 (20) 123-4567" becomes "0044201234567" after the removals below.
			phoneNumber = phoneNumber.replace("+", "00");
		}

		phoneNumber = phoneNumber.replace("-", "");
		phoneNumber = phoneNumber.replace(" ", "");
		phoneNumber = phoneNumber.replace(",", "");
		phoneNumber = phoneNumber.replace("/", "");
		phoneNumber = phoneNumber.replace("N", "");
		phoneNumber = phoneNumber.replace("(", "");
		phoneNumber = phoneNumber.replace(")", "");
		phoneNumber = phoneNumber.replace(";", "");
		// The percent-encoded forms of ';', '#', ',', space and '+' are removed as literal text. A
		// literal '#' or '*' survives every step.
		phoneNumber = phoneNumber.replace("%3B", "");
		phoneNumber = phoneNumber.replace("%23", "");
		phoneNumber = phoneNumber.replace("%2C", "");
		phoneNumber = phoneNumber.replace("%20", "");
		phoneNumber = phoneNumber.replace("%2B", "");
		
		// Finally, every run of ASCII letters and dots is removed, so "12ext.5" becomes "125". Any
		// other characters are kept.
		phoneNumber = phoneNumber.replaceAll("[A-Za-z.]+", "");

		return phoneNumber;
	}

	public static String RemoveLeadingZeroes(String numberToUser) {

		// Removes leading zeros but keeps the last digit of an all-zero string: "0044" becomes
		// "44", and "000" becomes "0".
		String regex = "^0+(?!$)";
		return numberToUser.replaceFirst(regex, "");
	}

	/*
	 * Checks the contact exists using number and activity
	 */
	public static boolean ContactExists(Activity ctx, String number) {
	    boolean toReturn = false;
	    Uri lookupUri = null;
	    Cursor mPhoneLookupCursor = null;
	    final String[] mPhoneNumberProjection = new String[]{
	        ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
	        ContactsContract.PhoneLookup.DISPLAY_NAME
	    };

	    if (number != null) {
	        // Any row from PhoneLookup counts as the contact existing. A null number returns false
	        // without a query.
	        lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	        mPhoneLookupCursor = ctx.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);

	        try {
	            if (mPhoneLookupCursor.moveToFirst()) {
	                toReturn = true;
	            }
	        }
	        finally {
	            if(mPhoneLookupCursor != null && !mPhoneLookupCursor.isClosed()) {
	                mPhoneLookupCursor.close();
	            }
	        }
	    }
	    return toReturn;
	}

	/*
	 * Retrieving the name associated with a number this will either be the name or the entered number if 
	 * no name is present.
	 */
	public static String GetNameFromPhoneNumber(String number, boolean resolveAliasToUserExt)  {
		String name = "";

		if (Strings.isNullOrEmpty(number)) {
			return name;
		}

		try {
			// Numeric input may be mapped through getAliasMappedToUserExt, which looks it up as a
			// UserExt and returns its alias, and is then completed. Non-numeric input is looked up
			// as it is.
			long numberAsLong = Long.valueOf(number);

			// Retrieve the alias from this number
			if (resolveAliasToUserExt) {
				numberAsLong = getAliasMappedToUserExt(numberAsLong);
			}

			// Get the complete user ext
			number = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(numberAsLong));

		} catch (NumberFormatException ex) {
			// Not a number, look it up as it is
		}

	    ContentResolver localContentResolver = getContext().getContentResolver();

	    Cursor contactLookupCursor = null;

	    try {
	        // Looks the number up in the address book first. The first matching contact's display
	        // name wins.
	        contactLookupCursor = localContentResolver.query(
	                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	                Uri.encode(number)),
	                new String[]{
	                    ContactsContract.PhoneLookup.DISPLAY_NAME,
	                    ContactsContract.PhoneLookup._ID},
	                                null,
	                                null,
	                                null);

	        if (contactLookupCursor.moveToNext()) {
	            int columnIndex = contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME);
	            name = contactLookupCursor.getString(columnIndex);
	            // Contact names are cut to 18 characters plus "...", so a 25-character name comes
	            // back as 21 characters.
	            return TrimToFit(name, 18);
	        }
	    } catch (Exception ex) {
	        logMessage("Name Lookup", "Exception:", ex);
	    } finally {
	        if(contactLookupCursor != null && !contactLookupCursor.isClosed()) {
	            contactLookupCursor.close();
	        }
	    }

	    // Not in the address book, fall back to the friendly name or the number itself
	    name = findFriendlyName(number);

	    // With neither a contact nor a friendly name, the number itself is returned. It is first
	    // replaced by the voicemail box text, or has its leading "00" turned into '+'.
	    if (!Strings.isNotNullAndNotEmpty(name)) {
	        if (number.endsWith(VOICEMAILBOX_USEREXT)) {
	            number = AppStrings.Text_VoicemailBox;
	        } else if (number.startsWith("00")) {
	            number = number.replaceFirst("00", "+");
	        }

	        name = number;
	    }
	    return name;
	}

	public static String findFriendlyName(String number) {
		String friendlyName = "";
		Cursor fromCursor = null;
		AppDb appDb = AppDb.getInstance();
		SQLiteDatabase sqlDb = appDb.getWritableDatabase();
		try {
			String userExt;
			try {
				// Normalizes through ReplaceInvalidDigits and a long round-trip, which drops
				// leading zeros, so "0044" is looked up as "44". Input that fails to parse returns
				// "".
				userExt = String.valueOf(Long.valueOf(ReplaceInvalidDigits(number)));
			} catch (Exception ex) {
				return friendlyName;
			}

			// UserExt is bound as text and must match the form updateFriendlyName stored.
			String getFrom = "SELECT FriendlyNames.FriendlyName FROM FriendlyNames WHERE FriendlyNames.UserExt=?;";
			fromCursor = sqlDb.rawQuery(getFrom, new String[] { userExt });
			if (fromCursor.moveToFirst()) {
				friendlyName = fromCursor.getString(0);

				fromCursor.close();

				return friendlyName;
			} else {
				logMessage(logTag, "Friendly Name not found");
			}
		} catch (Exception ex) {
			logMessage(logTag, "FriendlyNames Table error!", ex);
		} finally {
			if(fromCursor != null) {
				fromCursor.close();
			}
		}
		return "";
	}

	/* Trim name to X characters*/
	public static String TrimToFit(String str, int x)
	{
		// Strings up to x characters come back unchanged. Longer ones keep x characters and gain
		// "...", ending three characters longer than x.
		if(str.length() > x){
			str = str.substring(0,x) + "...";
		}
		return str;
	}
	
	/*
	 * Output message to logcat if in debug mode
	 */
	public static void logMessage(String tag, String msg) {
		// Does nothing unless DEBUG is set. When it is, each message is logged at error level and
		// also passed to FileSystem.LogMessageToSDCard.
		if (DEBUG) {
			if (msg == null) {
				Log.e(tag, "Logger message was null.");
			} else {
				Log.e(tag, msg);
				// A null message produces only the fixed logcat line and is not written to the
				// card.
				FileSystem.LogMessageToSDCard(tag, msg);
			}
		}
	}

	/*
	 * Output error message to logcat if in debug mode
	 */
	public static void logMessage(String tag, String msg, Exception ex) {
		if (DEBUG) {
			// When msg is null, ex is dereferenced, so ex must not be null in that case.
			if (msg == null && ex.getMessage() == null) {
				Log.e(tag, "Logger exception message was null");
			} else {
				Log.e(tag, msg, ex);
				FileSystem.LogMessageToSDCard(tag, msg, ex);
			}
		}
	}

	/**
	 * Java picks the most specific overload, so Exception arguments go to the method above and
	 * only other Throwables reach this one.
	 */
	public static void logMessage(String logTag, String message, Throwable t) {
		if (DEBUG) {
			if (message == null && t.getMessage() == null) {
				Log.e(logTag, "Logger exception message was null");
			} else {
				Log.e(logTag, message, t);
				FileSystem.LogMessageToSDCard(logTag, message, t);
			}
		}
	}

	/**
	 * Get the messageId for a message based on the message row id.
	 * @param messageRowId
	 * @return
	 */
	public static long GetMessageIdFromRowId(int messageRowId) {
		// The row id is concatenated into the query. -1 means no row or an error.
		String selectMessageId = "SELECT MessageId FROM Messages WHERE _id=" + messageRowId;

		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			Cursor messageIdCursor = db.rawQuery(selectMessageId, null);
			if (messageIdCursor.moveToFirst()) {
				long messageId = messageIdCursor.getLong(0);

				messageIdCursor.close();

				return messageId;
			} else {
				logMessage(logTag, "MessageId not found for rowId " + messageRowId);
			}
		} catch (Exception ex) {
			logMessage(logTag, "GetMessageIdFromRowId Exception", ex);
		}
		return -1;
	}

	/**
	 * Get the permission string based on the group public name, or pretty name.
	 * @param groupPrettyName
	 * @return
	 */
	public static String GetPermissionStringFromGroupPrettyName(String groupPrettyName) {
		// Returns the first chat with that PrettyName. "" means none found or an error, and a
		// stored null is returned as null.
		String selectPermissions = "SELECT UserPermissions FROM Chats WHERE PrettyName=?";

		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			Cursor permissionsCursor = db.rawQuery(selectPermissions, new String[] { groupPrettyName });
			if (permissionsCursor.moveToFirst()) {
				String permissions = permissionsCursor.getString(0);

				permissionsCursor.close();

				return permissions;
			} else {
				logMessage(logTag, "Permissions not found for groupId " + groupPrettyName);
			}
		} catch (Exception ex) {
			logMessage(logTag, "GetPermissionStringFromGroupId Exception", ex);
		}
		return "";
	}

	/**
	 * Block the user by displaying the top up account web page instead and closing the main screen.
	 */
	public static void BlockUser() {
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPin = Preferences.getLong(Preference.UserPIN);
		String title = getContext().getResources().getString(R.string.Text_Top_Up);
		String AccountPage = getContext().getResources().getString(R.string.account_page);
		String ExpiredPage = getContext().getResources().getString(R.string.expired_page);
		
		// The URL is the account page followed by the expired page, with cli and pin query
		// parameters taken from preferences. The main activity is then finished only if an
		// instance exists.
		MainActivity.OpenBrowser(MainActivity.getInstance(), title, AccountPage + ExpiredPage + "?cli=" + userExt +  "&pin=" + userPin);
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().finish();
		}
	}

	/**
	 * Update the friendly name of a user for a calling extension.
	 * @param receivingUserExt
	 * @param friendlyName
	 */
	public static void updateFriendlyName(String receivingUserExt, String friendlyName) {
		try {
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();

			try {
				// Deleting first keeps one friendly name per UserExt. A failed delete is logged
				// and the insert still runs.
				String string = "DELETE FROM FriendlyNames WHERE UserExt=?;";
				db.execSQL(string, new Object[] { receivingUserExt });
			} catch (Exception ex) {
				logMessage(logTag, "updateFriendlyName Exception.  An old friendly name may not have existed", ex);
			}

			// Insert the new friendly name
			String string = "INSERT INTO FriendlyNames VALUES ( ? , ? );";

			// Fills the table's two columns in order: the extension, then the name.
			db.execSQL(string, new Object[] { receivingUserExt, friendlyName });
		} catch (Exception ex) {
			logMessage(logTag, "updateFriendlyName Exception", ex);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String GetKitKatPathFromURI(Activity activity, Uri imageUri) {
		Cursor cursor = null;
		Cursor cursorInternal = null;
		try {
			// A document id has the form "type:id", e.g. "image:42"; the part after the colon is
			// the MediaStore row id. An id without a colon throws, which the catch turns into
			// null.
			String id = DocumentsContract.getDocumentId(imageUri);
			// Split at colon, use second item in the array
			id = id.split(":")[1];
			String[] column = { MediaStore.Images.Media.DATA };
			String sel = MediaStore.Images.Media._ID + "=?";
			cursor = activity.getContentResolver().query(  MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					column, sel, new String[]{ id }, null);

			cursorInternal = activity.getContentResolver().query(  MediaStore.Images.Media.INTERNAL_CONTENT_URI,
					column, sel, new String[]{ id }, null);

			String filePath;

			// External storage is checked before internal. null is returned when neither query
			// matches or any step throws.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(column[0]);
				filePath = cursor.getString(columnIndex);

				return  filePath;
			} else if (cursorInternal.moveToFirst()) {
				int columnIndex = cursorInternal.getColumnIndex(column[0]);
				filePath = cursorInternal.getString(columnIndex);

				return  filePath;
			}
		} catch (Exception ex) {
			// The path could not be resolved
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if(cursorInternal != null && !cursorInternal.isClosed()) {
				cursorInternal.close();
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	public static Bitmap BlurRenderScript(Activity activity, Bitmap smallBitmap) {

		if (activity == null || smallBitmap == null) {
			return null;
		}

		// Below KitKat, the input bitmap is returned unblurred.
		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= Build.VERSION_CODES.KITKAT ) {

			// The output has the same size and config as the input. Element.U8_4 expects four
			// 8-bit channels per pixel, as in ARGB_8888.
			Bitmap outputBmp = Bitmap.createBitmap(smallBitmap.getWidth(), smallBitmap.getHeight(), smallBitmap.getConfig());

			RenderScript rs = null;
			Allocation input = null;
			Allocation output = null;
			ScriptIntrinsicBlur script = null;

			rs = RenderScript.create(activity);
			script = ScriptIntrinsicBlur.create(
					rs, Element.U8_4(rs));

			input = Allocation.createFromBitmap(
					rs, smallBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE
			);

			output = Allocation.createFromBitmap(rs, outputBmp);

			// The blur radius is 10 pixels; ScriptIntrinsicBlur accepts values greater than 0 and
			// up to 25.
			script.setRadius(10);
			script.setInput(input);
			script.forEach(output);
			output.copyTo(outputBmp);
			// The RenderScript context is destroyed after copyTo. The blurred pixels are already
			// in outputBmp, and the allocations are not reused.
			rs.destroy();

			return outputBmp;
		}

		return smallBitmap;

	}
}

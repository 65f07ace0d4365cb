/*
 * A long-running Android service that keeps one shared registration task alive, reacts to
 * connectivity changes, watches the contacts provider and stores location fixes in preferences.
 * onCreate records the start time and the location manager; onStartCommand then fills in default
 * server addresses, starts the registration task if none exists, takes a first contact count,
 * fires the wake-up broadcast and registers the receivers. The connectivity receiver tells the
 * task whether a network exists and may schedule a call rejoin, while the location listeners pick
 * the best cached fix and ask the task to register again. Nearly all state is static, so other
 * classes read it without binding.
 */
package com.peltadex.android.horizoncalllibrary;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncalllibrary.asynctask.IpPhone_v2;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.util.Calendar;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class CallManager extends Service {
	private static final String logTag = CallManager.class.getName();

	protected static final int NO_NETWORK = -1;
	/**
	 * Provider names are matched case-insensitively in UpdateLocation and stored as codes 0 to 4
	 * in that order; any other name becomes -1.
	 */
	protected static final String ProviderGPS = "gps";
	protected static final String ProviderNetwork = "network";
	protected static final String ProviderPassive = "passive";
	protected static final String ProviderFused = "fused";
	protected static final String ProviderHybrid = "hybrid";
	
	/**
	 * startTime is set in onCreate and registerTimestamp in SetReregisterTimestamp; both stay null
	 * until then, and GetTimestamp formats them.
	 */
	protected static Calendar startTime;
	protected static Calendar registerTimestamp;
	protected static int timesRegistered =0;
	
	/**
	 * Set to true by the contacts observer when the phone-row count grows; this class never sets
	 * it back to false.
	 */
	public static boolean runContactChecker = false;
	
	/**
	 * Last known number of phone rows. It is seeded in onStartCommand and may hold -1 if that
	 * first query failed.
	 */
	public static int contactCount = 0;
	
	protected static boolean isStarted;
	
	/**
	 * Built with no Handler, so onChange runs on whatever thread delivers the notification rather
	 * than on a looper.
	 */
	private ContentObserver observer = new ContactObserver();
	private class ContactObserver extends ContentObserver {

		public ContactObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			GetChangedContactIDs();
			if(!Session.IsSynching()){	
				int cc = GetContactCount();
				if(cc != -1){
					if(cc >= contactCount){
						if(cc != contactCount){
							runContactChecker = true;
						}
					}
					contactCount = cc;
				}
			}
		}
	}
	
	/**
	 * Reads raw contacts whose DIRTY column is 1, which marks rows changed locally since the last
	 * sync. Column 0 (CONTACT_ID) is read as a string for the log and as a long for the updates.
	 * Each row becomes a Session.UpdateContact call carrying a sort name and an app-user flag.
	 */
	protected void GetChangedContactIDs(){
		ContentResolver cr = getContentResolver();	
		Cursor cur =  cr.query(ContactsContract.RawContacts.CONTENT_URI, 
				new String[]{ContactsContract.RawContacts.CONTACT_ID, "display_name", ContactsContract.RawContacts.DIRTY}, 
				ContactsContract.RawContacts.DIRTY + "=?", 
				new String[]{String.valueOf("1")}, null);
		if(cur == null){
			return;
		}
			cur.getCount();
			while(cur.moveToNext()){
				String s = cur.getString(0);
				Session.logMessage(logTag, "ID: " + s);
				long id = cur.getLong(0);
				String name = cur.getString(1);
				String sortName = "";
				 // Names that ContainsPinYin accepts are sorted by their pinyin form; if
				 // conversion throws, sortName stays empty rather than falling back to the name.
				 if(ChineseToPinYin.ContainsPinYin(name)){
					 try{
						 sortName = ChineseToPinYin.ConvertPinyin(name);
					 }catch(BadHanyuPinyinOutputFormatCombination ex){}
				 }else{
					 sortName = name;
				 }
				
				boolean isAppUser = Session.IsAppUserByContactID(MainActivity.instance, id);

				Session.UpdateContact(id, name, sortName, isAppUser);
			}
			cur.close();
	}
	
	/**
	 * Counts rows in the Phone data table, so a contact with two numbers adds two. Any exception,
	 * including a null cursor, yields -1, and the cursor is always closed in finally.
	 */
	public int GetContactCount(){
		int count = -1;
		ContentResolver cr = getContentResolver();	 
		Cursor cur = null;
		try{
			cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,null, null, null);
			count=cur.getCount();
		}catch(Exception ex){
			count = -1;
		}finally{
			if(cur != null && !cur.isClosed()){
				cur.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Each call increments the counter and stores the current time, which GetTimestamp reports.
	 */
	public static void SetReregisterTimestamp(){
		timesRegistered++;
		registerTimestamp = Calendar.getInstance();
	}
	
	/**
	 * Output has the form "registerTime (startTime - count)". After three re-registrations, for
	 * example, the count part reads " - 3)".
	 */
	public static String GetTimestamp(){
		String result = Convert.GetLocalTimeOnly(registerTimestamp) + " (" + Convert.GetLocalTimeOnly(startTime)+ " - " + timesRegistered + ")";
	
		return result;
	}
	
	/**
	 * The single registration task shared by all callers. It is created when null by
	 * onStartCommand or the connectivity receiver and cleared in onDestroy; the static helpers do
	 * nothing while it is null.
	 */
	public static RegistrationThread_v2 registrationThread;
	
	/**
	 * Holds the ConnectivityManager type of the active network, or NO_NETWORK after a broadcast
	 * that finds none.
	 */
	protected static int currentNetwork = NO_NETWORK;
	private final IBinder binder = new LocalBinder();
	
	/**
	 * Only SetLocationChanged writes this flag; UpdateLocation leaves it alone.
	 */
	protected static boolean LocationChanged = false;
	
	public static void SetShouldRegister(boolean shouldRegister){
		if(registrationThread != null){
			registrationThread.SetShouldRegister(shouldRegister);
		}
	}
	
	/**
	 * Only RUNNING returns true, and only then does it request a ping and refresh the settings
	 * screen. PENDING and FINISHED return false without logging, and a null task is logged.
	 */
	public static boolean CheckRegisterThreadStatus(){
		boolean isRunning = false;
		if(registrationThread == null){
			Session.logMessage(logTag, "RegistrationThread was null!");
		}else{
			AsyncTask.Status status = registrationThread.getStatus();
			if(status == AsyncTask.Status.PENDING || status == AsyncTask.Status.FINISHED){
				
			}else if (status == AsyncTask.Status.RUNNING){
				Session.logMessage(logTag, "Status RegistrationThread: Running fine.");
				RegistrationThread_v2.SetShouldPing();
				SettingsFragment.UpdateScreen();
				isRunning = true;
			}else{
				Session.logMessage(logTag, "Status RegistrationThread: Unknown!");
			}
		}
		return isRunning;
	}
	
	public static void SetLocationChanged(boolean bValue){
		LocationChanged = bValue;
		Session.logMessage(logTag, "Location changed set to " + bValue);
	}
	
	public static boolean HasLocationChanged(){
		return LocationChanged;
	}
	
	/**
	 * Needs an active network that is both available and connected.
	 */
	public boolean IsOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() == true && networkInfo.isConnected() == true) {
        	return true;
        } else {
        	return false;
        }
	}
	
	protected static long lastActive;
	
	public static void UpdateLastActive(){
		lastActive = System.currentTimeMillis();
	}
	
	/**
	 * Returns 0 while logged out, so a time recorded before logout is not reported.
	 */
	public static long GetLastActive(){
		long la = 0;
		if(Session.IsLoggedIn())
			la = lastActive;
		else
			la = 0;
		return la;
	}
	
	/**
	 * Writes the EnableTracking preference. It is false if tracking is not allowed; otherwise it
	 * is true when the network or GPS provider is on.
	 */
	protected void EnableTracking(){
		if (!Preferences.getBoolean(Preference.TrackingAllowed)) {
			Preferences.setBoolean(Preference.EnableTracking, false);
		} else {
			LocationManager cm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (cm == null) {
				Preferences.setBoolean(Preference.EnableTracking, false);
			}

			boolean isNetwork = cm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean isGPS = cm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			if (isNetwork || isGPS) {
				Preferences.setBoolean(Preference.EnableTracking,true);
			}else{
				Preferences.setBoolean(Preference.EnableTracking,false);
			}
		}
	}
	
	protected PendingIntent pendingIntent;
		
	/**
	 * Used in RegisterTrackers as the fallback minimum distance, in metres, whenever
	 * TrackingUpdateInterval is zero or negative.
	 */
	public static final int DEFAULT_MINIMUM_DISTANCE_UPDATE_METRES = 100;
	
	/**
	 * Copies a fix into preferences, narrowing latitude and longitude from double to float. The
	 * fix time is formatted only for the log. Afterwards the registration task is asked to
	 * register again.
	 */
	protected static void UpdateLocation(Location location){
		if(location == null){
			Session.logMessage(logTag, "Location was null!");
		}else{
			String provider = location.getProvider();
			float accuracy = location.getAccuracy();
			float latitude = (float)location.getLatitude();
			float longitude = (float)location.getLongitude();
			float bearing = location.getBearing();
			float speed = location.getSpeed();
			float altitude = (float)location.getAltitude();
			long time = location.getTime();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			String date = Convert.GetGMTString(c);

			int p = -1;
			if(provider.equalsIgnoreCase(ProviderGPS)){
				p = 0;
			}else if(provider.equalsIgnoreCase(ProviderNetwork)){
				p = 1;
			}else if(provider.equalsIgnoreCase(ProviderPassive)){
				p = 2;
			}else if(provider.equalsIgnoreCase(ProviderFused)){
				p = 3;
			}else if (provider.equalsIgnoreCase(ProviderHybrid)){
				p = 4;
			}
	
			Preferences.setInt(Preference.GPSProvider, p);
			Preferences.setFloat(Preference.GPSLatitude, latitude);
			Preferences.setFloat(Preference.GPSLongitude, longitude);
			Preferences.setFloat(Preference.GPSAccuracy, accuracy);
			Preferences.setFloat(Preference.GPSBearing, bearing);
			Preferences.setFloat(Preference.GPSSpeed, speed);
			Preferences.setFloat(Preference.GPSAltitude, altitude);
			
			Session.logMessage(logTag, 	provider + ": " + 
							latitude + ", " + 
							longitude +
							" (" + accuracy + ") " +
							bearing + " @ " +
							speed + " [" + 
							date + "]");
			CallManager.SetShouldRegister(true);
		}
	}
	
	protected static LocationManager CallManagerLocationManager;

	/**
	 * Returns false until onCreate has obtained the location manager, and false when both network
	 * and GPS providers are off.
	 */
	protected static boolean IsTrackingEnabled(){
		boolean result = false;
		if(CallManagerLocationManager !=null){
			boolean isNet = CallManagerLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean isGPS = CallManagerLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(isNet || isGPS){
				result = true;
			}
		}
		return result;
	}

	/**
	 * The listeners are static single instances so that UnregisterTrackers can pass the same
	 * objects that RegisterTrackers registered. Each fix goes through GetBestLocation before it is
	 * stored.
	 */
	protected static final LocationListener gpsListener = new LocationListener(){

		@Override
		public void onLocationChanged(Location location) {
			Session.logMessage(logTag, "GPS Update Received!");
			UpdateLocation(GetBestLocation(CallManagerLocationManager, location));
		}

		@Override
		public void onProviderDisabled(String provider) {
			// EnableTracking is cleared only when both network and GPS are off, not when just one
			// of them is.
			if(!IsTrackingEnabled()){
				Preferences.setBoolean(Preference.EnableTracking, false);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			Session.logMessage(logTag, "ProviderEnabled " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Session.logMessage(logTag, "StatusChanged for " + provider + " - Status: " + status);
		}
	};
	
	protected static final LocationListener networkListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			Session.logMessage(logTag, "Network Update Received!");
			UpdateLocation(GetBestLocation(CallManagerLocationManager, location));
		}

		@Override
		public void onProviderDisabled(String provider) {
			if(!IsTrackingEnabled()){
				Preferences.setBoolean(Preference.EnableTracking, false);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			Session.logMessage(logTag, "ProviderEnabled " + provider);	
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Session.logMessage(logTag, "StatusChanged for " + provider + " - Status: " + status);
		}

	};

	/**
	 * Walks the last known fix of every provider. A candidate replaces the current best only if it
	 * is both strictly newer and has a strictly smaller accuracy radius. With an incoming fix at
	 * t=100 and accuracy 50, a cached gps fix at t=120 and accuracy 10 wins. A later network fix
	 * at t=130 and accuracy 20 then loses, because 20 is not below 10.
	 */
	protected static Location GetBestLocation(LocationManager location, Location bestLocation){
		long bestTime = bestLocation.getTime();
		float bestAccuracy = bestLocation.getAccuracy();	
		
		List<String> matchingProviders = location.getAllProviders();
		
		for(String provider: matchingProviders){
			Location tmpLocation = location.getLastKnownLocation(provider);
			if(tmpLocation != null){
				float accuracy = tmpLocation.getAccuracy();
				long time = tmpLocation.getTime();
				
				if(time > bestTime && accuracy < bestAccuracy){
					bestLocation = tmpLocation;
					bestAccuracy = accuracy;
					bestTime = time;
				}
			}
		}
		
		return bestLocation;
	}
	
	/**
	 * With no network, the task is told the network is unavailable. With a network, the type is
	 * recorded, a rejoin may be scheduled and the task is created or resumed. Any exception sets
	 * the user status to -2 and refreshes the settings screen.
	 */
	protected BroadcastReceiver connectionReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				Session.logMessage(logTag, "Connection Update Received...");
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when there is no default network.
				if(netInfo == null){
					currentNetwork = NO_NETWORK;
					Session.logMessage(logTag, "No active networks found. Disconnecting polling socket.");	
					if(registrationThread != null){
						registrationThread.SetNetworkAvailable(false);
					}
				}else {
					currentNetwork = netInfo.getType();
					Session.logMessage(logTag, "Connected to " + netInfo.getTypeName());	
					
					Session.logMessage(logTag, "Connecting...");
				
					Session.logMessage(logTag, "New Connection->");
					
					int rejoinPause = Preferences.getInt(Preference.RejoinPause);
					
					// The rejoin flag stops overlapping rejoins for a call in progress. The pause
					// is in seconds, so a value of 3 triggers the rejoin 3000 ms later, without
					// blocking this receiver's thread.
					if(Session.IsCallInProgress() && !IpPhone_v2.getRejoinInProgress()){
						IpPhone_v2.setRejoinInProgress(true);
						Session.logMessage(logTag, "Wifi state change detected.  Triggering rejoin in " + rejoinPause + " seconds ...");
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							public void run() {
								IpPhone_v2.triggerRejoin();
							}
						}, rejoinPause*1000);
					}   
					
					    // This uses the same null check as onStartCommand. Both run on the main
					    // thread, so whichever comes first creates the single task.
					    if(registrationThread == null){
					    	Session.logMessage(logTag, "Creating the socket->");
							registrationThread = new RegistrationThread_v2();
							registrationThread.Execute();
						}else{
							Session.logMessage(logTag, "Reconnecting->");
							registrationThread.SetNetworkAvailable(true);
						}
					
				}
			}catch(Exception ex){
				Session.logMessage("BroadcastReceiver", "onReceive", ex);
		    	ServerHub.userInfo.setUserStatus(-2);
				SettingsFragment.UpdateScreen();
			}
		}
	};
	
	/**
	 * Listens for connectivity broadcasts and for changes to Contacts and its descendant URIs.
	 * Trackers are added only when the EnableTracking preference is on.
	 */
	protected void RegisterReceivers(){
		try
        {
			registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
			
			if(Preferences.getBoolean(Preference.EnableTracking)) {
				RegisterTrackers();
			}
		}catch(Exception ex){
			Session.logMessage(logTag, "RegisterReceiver", ex);
		}
        
        
	}
	
	/**
	 * Asks both GPS and network for updates with a minimum time of 0 and a minimum distance taken
	 * from the interval preference in metres. It needs CallManagerLocationManager, which onCreate
	 * sets.
	 */
	public static void RegisterTrackers(){
		int updateInterval = Preferences.getInt(Preference.TrackingUpdateInterval);
		if(updateInterval <= 0){
			updateInterval = DEFAULT_MINIMUM_DISTANCE_UPDATE_METRES;
		}
		CallManagerLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, updateInterval, gpsListener);
		CallManagerLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, updateInterval, networkListener);
	}
	
	public static void UnregisterTrackers(){
		CallManagerLocationManager.removeUpdates(gpsListener);
		CallManagerLocationManager.removeUpdates(networkListener);
	}
	
    /**
     * All three steps share one try, so a failure in one skips the steps after it and is only
     * logged.
     */
    protected void UnRegisterReceivers(){
    	try{
    		unregisterReceiver(connectionReceiver);
    		getContentResolver().unregisterContentObserver(observer);
    		UnregisterTrackers();
    	}catch(Exception ex){
    		Session.logMessage(logTag, "Unable to unregister ConnectionReceiver",ex);
    	}
    }
    
    /**
     * Register and Unregister only forward to the task and do nothing while it is null.
     */
    public void Register(){
    	if(registrationThread != null)
    		registrationThread.SetShouldRegister(true);
    }
    
    public void Unregister(){
    	if(registrationThread != null)
    		registrationThread.Unregister();
    }
	
    public static boolean IsStarted(){
    	return isStarted;
    }
    
	public static Calendar GetStartTime(){
		return startTime;
	}
	
    @Override
    public void onCreate() {
    	try {
    		startTime = Calendar.getInstance();
    		CallManagerLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    	} catch (Exception ex) {
    		Session.logMessage(logTag, "Create CallService Failed.", ex);
    	}
    }
    
    /**
     * Registers an AlarmReceiver for the action and then broadcasts that action once, so the
     * receiver runs at once. Each call registers a new receiver instance.
     */
    protected void StartWakeUpReceiver(){
    	IntentFilter intentFilter = new IntentFilter("com.peltadex.android.horizoncall.AlarmReceiver");
        registerReceiver(new AlarmReceiver(), intentFilter);
        Intent intent = new Intent("com.peltadex.android.horizoncall.AlarmReceiver");
        sendBroadcast(intent);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			String ip = Preferences.getString(Preference.ServerIP);
			String hopip = Preferences.getString(Preference.ServerIPFailover);

			if(Strings.isNullOrEmpty(hopip)){
				Preferences.setString(Preference.ServerIPFailover, ServerHub.ServerIPFailover);
			}

			if(Strings.isNullOrEmpty(ip)){
				Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
			}
			
			if(registrationThread == null)
			{
				registrationThread = new RegistrationThread_v2();
				registrationThread.Execute();
			}

			// The baseline is taken before the contacts observer is registered, so the first
			// change is compared against the current count.
			contactCount = GetContactCount();

			StartWakeUpReceiver();

			RegisterReceivers();
			
			isStarted = true;
		} catch (Exception ex) {
			Session.logMessage(logTag, "Service onStart Failed.", ex);
		}
		// We want this service to continue running until it is explicitly
        // stopped, so return sticky.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		try{
			if(registrationThread != null){
				// The static field is cleared too, so a later onStartCommand creates a new thread.
				registrationThread.Shutdown();
				registrationThread = null;
			}
			UnRegisterReceivers();
			// isStarted is cleared only if the shutdown and unregistering complete without an
			// exception.
			isStarted = false;
		}catch(Exception ex){
			Session.logMessage(logTag, "Destroying Service Failed:", ex);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {return binder;}
	/**
	 * Lets a client in the same process get this service instance directly from the binder
	 * returned by onBind.
	 */
	public class LocalBinder extends Binder {
		public CallManager getService() {
			return CallManager.this;
		}
	}

    public static boolean isAppHidden = false;
}

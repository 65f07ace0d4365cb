/*
 * Obtains the device position in the background and stores it in the task's latitude and longitude
 * fields. onPreExecute checks which providers are enabled, registers a SendLocationListener for
 * each one, and shows a progress dialog. doInBackground then polls GetLastKnownLocation once a
 * second until an accurate fix arrives or sixty seconds pass. onPostExecute or onCancelled then
 * calls Cancel to dismiss the dialog and unregister the listeners. The quit flag and the
 * coordinates are shared by the UI thread, the worker thread and the listener callbacks, and
 * coordinate writes hold the task's monitor.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

public abstract class FetchCoordinatesTask extends
		AbstractWeakReferenceAsyncTask<String, Integer, Integer> {

	private static final String logTag = FetchCoordinatesTask.class.getName();

	public static String geoPrefix = "https://maps.google.com/maps?"; 
	
	/**
	 * Sixty seconds in nanoseconds, measured against differences of System.nanoTime in
	 * doInBackground.
	 */
	protected static final long Timeout_Nanos = 60000000000L;
	
	/**
	 * Accuracy limit in meters, as Location.getAccuracy reports it; a fix must be strictly below
	 * it, so 100.0 is rejected and 99.5 is accepted.
	 */
	protected static final float RequiredAccuracy = 100.0F;
	
	protected static int zoom = 17;
	
	protected static final String Label = AppStrings.Text_My_Location;
	
	protected static final int FAILED = 0;
	protected static final int SUCCESS = 1;
	protected static final int NOT_AVAILABLE = -1;
	
	public FetchCoordinatesTask(Activity activity) {
		super(activity, false);
	}

	/**
	 * Volatile because the UI thread sets it in the key handler and in Cancel, while
	 * doInBackground reads it on the worker thread.
	 */
	protected volatile boolean quit = false;
	protected ProgressDialog progDialog = null;

	public LocationManager locationManager;
	
	public SendLocationListener gpsSendLocationListener;
	
	public SendLocationListener networkSendLocationListener;

	public double latitude = 0;

	public double longitude = 0;

	protected boolean gpsEnabled = false;
	protected boolean networkEnabled = false;
	
	@Override
	protected void onPreExecute() {
		
		Context context = weakActivity.get();
		
		// When the activity is gone nothing is set up: locationManager stays null and gpsEnabled
		// stays false, so doInBackground returns NOT_AVAILABLE without touching the manager.
		if(context != null)
		{
		
			//setup location manager
			 locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	
			 try {
			      gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			 	} catch(Exception ex) {
			 		Session.logMessage(logTag, "GPS is disabled.", ex);
			 	}
			 
			 try {
			      networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			 	} catch(Exception ex) {
			 		Session.logMessage(logTag, "Network is disabled.", ex);
			 	}
			 
			 if(gpsEnabled) {
				 gpsSendLocationListener = new SendLocationListener();					
				 // Zero minimum time and distance ask for every update the provider produces,
				 // while GetLastKnownLocation reads the latest fix from the same manager.
				 locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsSendLocationListener);
			 }
			 
			 if(networkEnabled) {
				networkSendLocationListener = new SendLocationListener();
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkSendLocationListener);						
			 }
			
	        progDialog = new ProgressDialog(context);
	        progDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	 
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            	boolean result = false;	            	
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                	quit = true;
	                    cancel(true);
	                    result = true;
	                }
	                return result;
	            }
	        });
	        progDialog.setMessage(AppStrings.Text_Get_Location);
	        progDialog.setIndeterminate(true);
	        // Taps and default back handling cannot close the dialog, so the back-key listener is
	        // the only exit; its cancel(true) interrupts the worker's sleep, and AsyncTask then
	        // calls onCancelled instead of onPostExecute.
	        progDialog.setCancelable(false);
	        progDialog.show();
		}
	}	
	
	@Override
	protected Integer doInBackground(String... arg0) {

        // Only the GPS flag decides; with GPS off and the network provider on, the task returns
        // NOT_AVAILABLE even though a network listener was registered.
        if(gpsEnabled) {		
        	// Exits only when an accurate fix is found, quit is set, the timeout passes or the sleep
        	// is interrupted; leaving through quit still returns SUCCESS.
        	long start = System.nanoTime();
        	while(!quit){
        			if(System.nanoTime() - start > Timeout_Nanos)
        				return FAILED;
        			try {
						if(!GetLastKnownLocation())
							Thread.sleep(1000);
						else
							return SUCCESS;								
						
					} catch (InterruptedException e) {
						Session.logMessage(logTag, "Error in Thread.sleep", e);	
						return FAILED;
					}					
        	}
			return SUCCESS;			
		}
		else
			return NOT_AVAILABLE;
	}

	@Override
	protected void onPostExecute(Integer status) {

		// Runs first so the dialog is dismissed and the listeners removed on every outcome,
		// including SUCCESS, which shows no message.
		Cancel();

		if(status == NOT_AVAILABLE)
			MainActivity.ShowMessageWithOk(GetActivity(), AppStrings.Text_Turn_On_GPS);
		else if(status == FAILED)
			MainActivity.ShowMessageWithOk(GetActivity(), AppStrings.Text_GPS_Unavailable);

	}		
	
	/**
	 * Picks the newer of the two last known fixes, or whichever one exists, and accepts it only
	 * with nonzero latitude and longitude and a reported accuracy below RequiredAccuracy. On
	 * acceptance it copies the coordinates, sets quit and returns true; otherwise it returns false
	 * and leaves the fields as the listeners last wrote them.
	 */
	protected boolean GetLastKnownLocation() {
		
		Location bestResult = null;

		boolean result = false;
		
		Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if(networkLocation != null && gpsLocation != null) {
			// Equal timestamps favor GPS: network at 5000 and GPS at 5000 selects GPS, while
			// network at 5001 selects network.
			if(networkLocation.getTime() > gpsLocation.getTime()) {
				bestResult = networkLocation;
				Session.logMessage(logTag, "Network used based on time.");
			}
			else {
				bestResult = gpsLocation;
				Session.logMessage(logTag, "GPS used based on time.");
			}
		}
		else if(networkLocation == null && gpsLocation == null)
		{
			Session.logMessage(logTag, "No info available.");
			return result;
		}
		else if(networkLocation == null) {
			bestResult = gpsLocation;
			Session.logMessage(logTag, "GPS used as no network available.");
		}
		else if(gpsLocation == null) {
			bestResult = networkLocation;
			Session.logMessage(logTag, "Network used as no GPS available.");			
		}			
		
		// A fix on the equator or on the prime meridian has a zero component and is never accepted
		// here.
		if(bestResult.getLatitude() != 0 && bestResult.getLongitude() != 0) {
			
			Session.logMessage(logTag, "Accuracy was " + bestResult.getAccuracy());
			
			 if(bestResult.hasAccuracy()) {
				 float acc = bestResult.getAccuracy();
				 if(acc < RequiredAccuracy) {
					 // Coordinates and quit change under the same lock the listener holds while
					 // checking quit, so no callback can overwrite an accepted fix.
					 synchronized (this) {
						 latitude = bestResult.getLatitude();
						 longitude = bestResult.getLongitude();
						 quit = true;
					 }
					 result = true;
				 }
			 }							
		}	
		
		return result;
	}	
	
	@Override
	protected void onCancelled() {
		Session.logMessage(logTag, "Cancelled by user.");
		Cancel();
	}
	
	/**
	 * Each step is guarded on null, so this also works after an onPreExecute that skipped setup;
	 * quit is set first so listener callbacks stop writing.
	 */
	protected void Cancel() {
		
		quit = true;
		
		if (progDialog != null)
			progDialog.dismiss();

		if(gpsSendLocationListener != null)
			locationManager.removeUpdates(gpsSendLocationListener);

		if(networkSendLocationListener != null)
			locationManager.removeUpdates(networkSendLocationListener);		
		
	}	
			
	/**
	 * Writes each fix into the task's latitude and longitude without any accuracy check until
	 * the task stops polling; GetLastKnownLocation may overwrite them later.
	 */
	public class SendLocationListener implements LocationListener{
 		
		@Override
		public void onLocationChanged(Location loc) {
			try {
				synchronized (FetchCoordinatesTask.this) {
					// Once quit is set by either path, later fixes are dropped.
					if(!quit) {
						latitude = loc.getLatitude();
						longitude = loc.getLongitude();
					}
				}
			}
			catch(Exception ex) {
				Session.logMessage(logTag, "onLocationChanged error", ex);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Session.logMessage("OnProviderDisabled", "OnProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Session.logMessage("onProviderEnabled", "onProviderEnabled");

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Session.logMessage("onStatusChanged", "onStatusChanged");
		}
	}			
}

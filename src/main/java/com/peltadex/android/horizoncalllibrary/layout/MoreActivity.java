/*
 * Settings screen that loads stored preferences into its toggles and text fields on each resume
 * and writes edited values back on pause, unless a call is in progress. Between resume and pause
 * it holds a binding to the CallManager service, and buttons start background sync tasks whose
 * rotate animation is stopped later through static handlers. The location-tracking toggle checks
 * the device's location providers and can send the user to the system location settings, with the
 * outcome handled in onActivityResult. Views and the current instance sit in static fields so that
 * static methods called from tasks or other threads can update this screen.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.BulkContactCheckerTask2;
import com.peltadex.android.horizoncalllibrary.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncalllibrary.asynctask.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.asynctask.RebuildContactsTask;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntrySetCountryCode;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnItemSelectedListener so a spinner of caller IDs can report the chosen entry, which
 * onItemSelected stores as a preference.
 */
public class MoreActivity extends HorizonActivity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Sets this screen's own activityType for each new instance.
	 */
	{
		// An instance initializer runs before any constructor body, so activityType is already set
		// when onCreate runs.
		activityType = "C";
	}

	/**
	 * Fallback stored by SaveSettings when the echo tail length field does not hold an integer.
	 */
	public static final int DefaultEchoTailLength = 800;
	/**
	 * Fallback stored by SaveSettings when the echo delay buffer size field does not hold an
	 * integer.
	 */
	public static final int DefaultEchoDelayBufferSize = 24;
	private static final String logTag = MoreActivity.class.getName();

	protected static String Text_Country_Code;
	protected static String Text_Country_Area_Code;
	
	/**
	 * Set in onCreate and read by static helpers such as ShowMessageWithOk and CallerIDAdapter; it
	 * refers to the most recently created instance and is null before the first onCreate.
	 */
	protected static MoreActivity instance;
	protected static String Text_App_Number;
	protected static String PurchaseDIDPage;
	
	protected static String RatePage;
	protected static String HistoryPage;
	protected static String SharePage;
	protected static String Error_Login;
	
	public static final int MY_PROFILE_PICTURE = -200;
	protected static String version;
	protected static Animation AnimRotate;
	/**
	 * Both sync buttons are static so the static handlers and tasks can clear their animation
	 * without an instance reference.
	 */
	protected static Button buttonSynchronize;
	protected static Button buttonSyncContacts;
	protected static RelativeLayout tableRowHistory;
	protected static RelativeLayout tableRowFeedback;
	protected static RelativeLayout tableRowAbout;
	protected static TextView textViewShare;
	/**
	 * Read by UpdateGPSCoords and SaveSettings; SettingsFetchCoordinatesTask writes freshly
	 * fetched values here, and SaveSettings parses them back into preferences.
	 */
	protected static TextView textViewGPSLatitude;
	protected static TextView textViewGPSLongitude;
	protected static TextView textViewCountryCodeValue;
	protected static TextView textViewAreaCode;
	protected static EditText editTextEchoTailLength;
	protected static EditText editTextEchoDelayBufferSize;
	/**
	 * Starts as a plain CallManager object, is replaced by the bound service in onServiceConnected
	 * and becomes null after onServiceDisconnected, so readers must handle null.
	 */
	protected static CallManager callManagerService = new CallManager();
	
	protected RelativeLayout tableRowEnableTracking;
	protected LinearLayout linearLayoutBack;
	protected LinearLayout linearLayoutDummyFocus;
	protected Button buttonAGC;
	protected Button buttonBack;
	protected Boolean initialRegisterForVoicemailValue;
	protected ToggleButton toggleButtonAutoSync;
	protected ToggleButton toggleButtonEchoCancel;
	protected ToggleButton toggleButtonForceUnmuteMic;
	protected ToggleButton toggleButtonHideKeyboardOnSendMessage;
	protected ToggleButton toggleButtonCaptureSMS;
	protected ToggleButton toggleButtonSendTypingStatus;
	protected ToggleButton toggleButtonShareOnlineStatus;
	protected ToggleButton toggleButtonEnableTracking;
	protected ToggleButton toggleButtonShowTutorial;
	protected TextView textViewAbout;
	protected TextView textViewAGC;
	protected static  EditText editTextDummy;
	protected final Handler handler = new Handler();
	protected int showMessageDuration = 2000;
	/**
	 * Shared list of caller IDs as digit strings; CallerIDAdapter displays it and onItemSelected
	 * reads from it by position.
	 */
	protected static List<String> callerIDList = new ArrayList<String>();
	/**
	 * Request code passed to startActivityForResult for the location settings screen and matched
	 * in onActivityResult.
	 */
	protected static final int LOCATION_SETTINGS_REQUEST = 12301;

	/**
	 * The cast to CallManager.LocalBinder works when the service runs in this process and returns
	 * that binder; any other binder type would throw ClassCastException here.
	 */
	ServiceConnection connection = new ServiceConnection() {
	
		public void onServiceConnected(ComponentName className, IBinder service) {
		
		    callManagerService = ((CallManager.LocalBinder)service).getService();		    
		    Session.logMessage(logTag, "Call Service Connected");
		}
	
		public void onServiceDisconnected(ComponentName className) {
			   callManagerService = null;
			   Session.logMessage(logTag, "Call Service has Crashed.");
		}
	};
	/**
	 * Tracks whether a bind is outstanding, so repeated onResume calls do not bind twice and
	 * unbindService is not called on a connection that is not bound, which Android rejects with
	 * IllegalArgumentException.
	 */
	protected boolean isBound;
	
	public static Activity getInstance(){
		   return instance;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is only logged, so fields assigned after the failing step
		// remain null.
		try
		{
			
			super.onCreate(savedInstanceState);
			// Set before the views are looked up so static helpers triggered during setup already
			// see this instance.
			instance = this;
			setContentView(R.layout.more);
					
			
			// One animation object is shared by both sync buttons and by the task classes below.
			AnimRotate = AnimationUtils.loadAnimation(this, R.anim.rotate); 	
			    
			toggleButtonAutoSync = (ToggleButton )findViewById(R.id.toggleButtonAutoSync);
			
			toggleButtonEchoCancel = (ToggleButton )findViewById(R.id.toggleButtonEchoCancel);
			toggleButtonForceUnmuteMic = (ToggleButton )findViewById(R.id.toggleButtonForceUnmuteMic);
			toggleButtonHideKeyboardOnSendMessage= (ToggleButton )findViewById(R.id.toggleButtonHideKeyboardOnSendMessage);
			toggleButtonCaptureSMS = (ToggleButton )findViewById(R.id.toggleButtonCaptureSMS);
			toggleButtonSendTypingStatus = (ToggleButton )findViewById(R.id.toggleButtonSendTypingStatus);
			toggleButtonShareOnlineStatus = (ToggleButton )findViewById(R.id.toggleButtonShareOnlineStatus);
			toggleButtonEnableTracking = (ToggleButton )findViewById(R.id.toggleButtonEnableTracking);
			toggleButtonShowTutorial = (ToggleButton) findViewById(R.id.toggleButtonShowTutorial);
			
			
			textViewAbout = (TextView)findViewById(R.id.textViewAbout);
			editTextDummy = (EditText)findViewById(R.id.editTextDummy);
			
			editTextEchoTailLength = (EditText)findViewById(R.id.editTextEchoTailLength);
			
			editTextEchoDelayBufferSize = (EditText)findViewById(R.id.editTextEchoDelayBufferSize);
			textViewGPSLatitude = (TextView)findViewById(R.id.textViewGPSLatitude);
			textViewGPSLongitude = (TextView)findViewById(R.id.textViewGPSLongitude);
			textViewCountryCodeValue = (TextView)findViewById(R.id.textViewCountryCode);
			textViewAreaCode = (TextView)findViewById(R.id.textViewAreaCode);
			
			tableRowHistory = (RelativeLayout)findViewById(R.id.tableRowHistory);						
			tableRowFeedback = (RelativeLayout)findViewById(R.id.tableRowFeedback);	
			tableRowAbout = (RelativeLayout)findViewById(R.id.tableRowAbout);	
			tableRowEnableTracking = (RelativeLayout)findViewById(R.id.tableRowEnableTracking);	
								
			Resources resources = this.getResources();
			
			PurchaseDIDPage = resources.getString(R.string.purchase_did_page);
			Text_Country_Code = resources.getString(R.string.Text_Country_Code);
			Text_Country_Area_Code = resources.getString(R.string.Text_Country_Area_Code);
			Error_Login = this.getString(R.string.Error_Login);
			
			// One listener is shared by several toggles. It tells them apart by view id and writes
			// the matching preference. While a call is in progress, a change is not written at
			// all.
			CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
	    	       public void onCheckedChanged(CompoundButton buttonView,
	    	           boolean isChecked) {
	    	    	  // The toggle still shows its new state when the write is skipped;
	    	    	  // LoadSettings restores the stored value on the next resume.
	    	    	  if (!Session.IsCallInProgress())
	    	    	  {
	    	    		int Id = buttonView.getId();
	    	    		if (Id == R.id.toggleButtonHideKeyboardOnSendMessage)
	    	    		{
	    	    			Preferences.setBoolean(Preference.HideKeyboardOnSendMessage, isChecked);
	    	    		}
	    	    		else if (Id == R.id.toggleButtonCaptureSMS)
	    	    		{
	    	    			Preferences.setBoolean(Preference.CaptureSMS, isChecked);
	    	    		}
	    	    		else if (Id == R.id.toggleButtonShowSponsors)
	    	    		{
	    	    			Preferences.setBoolean(Preference.ShowSponsorOffers, isChecked);
	    	    		}
	    	    		else if (Id == R.id.toggleButtonSendTypingStatus)
	    	    		{
	    	    			Preferences.setBoolean(Preference.SendTypingAndSeen, isChecked);
	    	    		}
	    	    		else if (Id == R.id.toggleButtonShareOnlineStatus)
	    	    		{
	    	    			Preferences.setBoolean(Preference.ShareOnlineStatus, isChecked);
	    	    		}
	    	    		else if (Id == R.id.toggleButtonEchoCancel)
	    	    		{
	    	    			Preferences.setBoolean(Preference.EchoCancel, isChecked);
	    	    		}
	    	    		else if (Id == R.id.toggleButtonForceUnmuteMic)
	    	    		{
	    	    			Preferences.setBoolean(Preference.ForceUnmutedMic, isChecked);
	    	    		}
	    	    		else if (Id == R.id.toggleButtonAutoSync)
	    	    		{
	    	    			Preferences.setBoolean(Preference.AutoSync, isChecked);
	    	    		}
	    	    	  }
	    	       }
	    	};
	    	
	    	 		
			// A click listener rather than a checked-change listener, so the programmatic
			// setChecked calls in LoadSettings, onActivityResult and the dialog's cancel button do
			// not register or unregister trackers.
			toggleButtonEnableTracking.setOnClickListener(new View.OnClickListener() {
			   
			             	  
			  public void onClick(View v) {
			    	// By the time onClick runs the click has already flipped the toggle, so this
			    	// is the new state.
			    	boolean isChecked = toggleButtonEnableTracking.isChecked();
				  	if (isChecked)
				  	{
				  		// When tracking is not allowed or no location provider is on, the user is
				  		// asked to open location settings; the EnableTracking preference is
				  		// written later by onActivityResult or SaveSettings.
				  		if (IsTrackingEnabled())
				  		{
				  			CallManager.RegisterTrackers();
				  		}
				  		else
				  		{
				  			ShowEnableLocationSettings();
				  		}
				  	}
				  	else
				  	{
				  		CallManager.UnregisterTrackers();
				  	}
			    	       
			   }
			});
			
			// Writes both tutorial flags to the toggle's new state; unlike checkListener this
			// writes even while a call is in progress.
			toggleButtonShowTutorial.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {					
			    	boolean isChecked = toggleButtonShowTutorial.isChecked();
				  	if (isChecked)
				  	{
				  		Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
						Preferences.setBoolean(Preference.HasSeenGiftCentreTutorial, true);
				  	}
				  	else
				  	{
				  		Preferences.setBoolean(Preference.HasSeenMainTutorial, false);
				  		Preferences.setBoolean(Preference.HasSeenGiftCentreTutorial, false);
				  	}
				}
			});
			
			buttonBack = (Button)findViewById(R.id.buttonBack);		
			buttonBack.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					finish();					
				}
			});	
			
			buttonSynchronize = (Button)findViewById(R.id.buttonSynchronize);		
			buttonSynchronize.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {

					// Session's synching flag is set by SynchronizeTask.onPreExecute and cleared
					// in its OnResult, so a second tap while a sync runs is ignored.
					if (!Session.IsSynching())
					{
						buttonSynchronize.startAnimation(AnimRotate);	
						SynchronizeTask synchronize = new SynchronizeTask(MoreActivity.this);
						synchronize.Execute();
						
						// The group membership check starts alongside the contact sync; the
						// button's animation is stopped only by SynchronizeTask.
						GroupMembershipsCheckerTask groupsChecker = new GroupMembershipsCheckerTask(MoreActivity.this, false);
						groupsChecker.Execute();
					}
				}
			});	
			
			buttonSyncContacts = (Button)findViewById(R.id.buttonSyncContacts);		
			buttonSyncContacts.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {

					if (!Session.IsSynching())
					{					
						// The rotation is stopped from
						// MoreActivityRebuildContactsTask.onPostExecute through
						// StopSyncContactsAnimation.
						buttonSyncContacts.startAnimation(AnimRotate);	
						MoreActivityRebuildContactsTask rebuildContacts = new MoreActivityRebuildContactsTask();
						rebuildContacts.Execute();
					}
				}
			});	
		
			tableRowHistory.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					ShowHistoryPage();					
				}
			});
							
			tableRowFeedback.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					ShowFeedbackPage();					
				}
			});	
			
			tableRowAbout.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					MainActivity.ShowAboutPage(instance);					
				}
			});	
			
			toggleButtonAutoSync.setOnCheckedChangeListener(checkListener);	
			
			toggleButtonEchoCancel.setOnCheckedChangeListener(checkListener);		
			toggleButtonForceUnmuteMic.setOnCheckedChangeListener(checkListener);
			
			toggleButtonHideKeyboardOnSendMessage.setOnCheckedChangeListener(checkListener);	
			toggleButtonCaptureSMS.setOnCheckedChangeListener(checkListener);	
			toggleButtonSendTypingStatus.setOnCheckedChangeListener(checkListener);	
			toggleButtonShareOnlineStatus.setOnCheckedChangeListener(checkListener);
						
			linearLayoutDummyFocus = (LinearLayout)findViewById(R.id.linearLayoutDummyFocusAdvancedSettings);	
			linearLayoutBack = (LinearLayout)findViewById(R.id.linearLayoutBack);
			
			Text_App_Number = resources.getString(R.string.Text_App_Number);			
			Text_App_Number = Session.ReplaceAppName(Text_App_Number);		
			
			
			linearLayoutBack.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	finish();
	            }
	        });
				
			linearLayoutDummyFocus = (LinearLayout)findViewById(R.id.linearLayoutDummyFocusAdvancedSettings);	
				
			// getPackageInfo can throw NameNotFoundException, which the surrounding catch logs.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error creating MoreActivity.", ex);
		}
	}
	
	/**
	 * The dialog is not cancelable, so the user must choose one of its two buttons.
	 */
	protected void ShowEnableLocationSettings() {

		 final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		 
		 
			
			alertDialogBuilder.setMessage(AppStrings.Text_Enable_Tracking_Message)
					.setCancelable(false)
					.setPositiveButton(AppStrings.Text_Enable,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {									
									Intent callGPSSettingIntent = new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									// The result code of the settings screen is not used;
									// onActivityResult checks the providers again instead.
									startActivityForResult(callGPSSettingIntent,
											LOCATION_SETTINGS_REQUEST);
								}
							});
			alertDialogBuilder.setNegativeButton(AppStrings.Text_Cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Unchecking here does not fire the tracking click listener, so no
							// trackers are unregistered.
							toggleButtonEnableTracking.setChecked(false);
						}
					});

			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes other than LOCATION_SETTINGS_REQUEST are ignored.
		switch (requestCode) {

	
			
		case LOCATION_SETTINGS_REQUEST:
			// Re-checks the providers after the user returns from settings; for example, if GPS
			// was switched on there, the toggle is checked, EnableTracking is stored as true and
			// trackers are registered.
			if (!IsTrackingEnabled()) {
				toggleButtonEnableTracking.setChecked(false);
				Preferences.setBoolean(Preference.EnableTracking, false);

			} else {
				toggleButtonEnableTracking.setChecked(true);
				Preferences.setBoolean(Preference.EnableTracking, true);
				CallManager.RegisterTrackers();
			}
			break;
	
		}

	}
	
	/**
	 * Returns true when the TrackingAllowed preference is set and at least one of the network or
	 * GPS providers is enabled; for example, allowed with GPS off and network on gives true, while
	 * not allowed gives false whatever the providers are.
	 */
	protected boolean IsTrackingEnabled() {
		boolean retVal = false;
			
			if (Preferences.getBoolean(Preference.TrackingAllowed))
			{
			
				LocationManager locationManager;
				boolean network_enabled;
				boolean gps_enabled;
		
				locationManager = (LocationManager) this.getSystemService(this.LOCATION_SERVICE);
				if (locationManager != null) {
		
					network_enabled = locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
					gps_enabled = locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
					if (network_enabled || gps_enabled) {
						retVal = true;
					}
				}
			}
		
			return retVal;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A sync started earlier may still be running when the user returns, so the rotation is
		// restarted to match Session's synching flag.
		if (Session.IsSynching())
		{
			buttonSynchronize.startAnimation(AnimRotate);
		}

		// Binding is asynchronous, so callManagerService may not yet hold the service when
		// LoadSettings runs.
		bindService();
		
		LoadSettings();
	}
	
	/**
	 * Any view attached to the window supplies a usable token; editTextDummy is the static field
	 * set in onCreate.
	 */
	protected void HideKeyboard()
	{
		InputMethodManager manager = (InputMethodManager )getSystemService(INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(editTextDummy.getWindowToken(), 0);
	}
	
	
	
	
	@Override
	protected void onPause() {	
		super.onPause();
		
		try
		{			
			// Settings are saved before unbinding and hiding the keyboard, so edits are stored
			// each time the screen leaves the foreground.
			SaveSettings();							
			
			unbindService();
			
	
			Session.IsCallInProgress();
			HideKeyboard();
			
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error Pausing Settings.", ex);
		}
		
	}	

	public void ShowHistoryPage(){	
		MainActivity.ShowHistoryPage(instance);
	}
	
	public void ShowFeedbackPage(){	
		MainActivity.ShowFeedbackPage(instance);
	}
	
	/**
	 * Clearing goes through a handler so it runs on the thread of that handler's looper rather
	 * than the caller's thread.
	 */
	public static void StopSyncContactsAnimation()
	{
		syncContactsHandler.sendMessage(new Message());
	}
	
	/**
	 * Created without an explicit looper, so it uses the looper of the thread that initializes
	 * this class; the null check covers calls made before onCreate assigns the button.
	 */
	static final Handler syncContactsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (buttonSyncContacts != null) {
				buttonSyncContacts.clearAnimation();
			}
		}
	};
	
	public static void StopSyncingAnimation() {
		syncHandler.sendMessage(new Message());
	}
	
	/**
	 * Same pattern as syncContactsHandler, for the synchronize button.
	 */
	static final Handler syncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (buttonSynchronize != null) {
				buttonSynchronize.clearAnimation();
			}
		}
	};
	
	/**
	 * A new handler on the main looper is built on each call, so this can be called from any
	 * thread; the coordinates are refreshed only when ServerHub.userInfo is not null.
	 */
	public static void UpdateScreenFromThread(){
		
		Handler inGuiThread = new Handler(Looper.getMainLooper()) {
			 @Override
			 public void handleMessage(Message msg) {
		      
		    	 if (ServerHub.userInfo != null)
		    	 {		    		
		    		 UpdateGPSCoords();		
		    	 }
		     
			 }
		};
		
		
		inGuiThread.sendMessage(new Message());
	}
	
	/**
	 * Shows the stored coordinates rounded by Convert.SetFLoatPrecision to two places; only
	 * latitude is null-checked because both views are assigned together in onCreate.
	 */
	public static void UpdateGPSCoords()
	{
		if (textViewGPSLatitude != null)
		{
		
			textViewGPSLatitude.setText(Convert.SetFLoatPrecision(Preferences.getFloat(Preference.GPSLatitude) + "", 2));
			textViewGPSLongitude.setText(Convert.SetFLoatPrecision(Preferences.getFloat(Preference.GPSLongitude) + "", 2));
		}
	}
	
	/**
	 * Shows a long toast on the current instance; no button is involved.
	 */
	public static void ShowMessageWithOk(String message)
	{		
		Toast toast = Toast.makeText(instance, message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	 /**
	  * Spinner adapter over the static callerIDList, inflating rows through the activity held in
	  * instance.
	  */
	 public class CallerIDAdapter extends BaseAdapter implements
	    SpinnerAdapter {
	 
	     protected Activity activity;
	     
	 
	    public CallerIDAdapter () { 
	     this.activity = instance;
	    }
	 
	    
	    @Override
	    public int getCount() {
	     return callerIDList.size(); // total number of elements in the list
	    }
	 
	    @Override
	    public Object getItem(int position) {
	     return callerIDList.get(position); // single item in the list
	    }
	 
	    @Override
	    public long getItemId(int position) { 
	     return position; // index number
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	 
	    
	     	TextView textViewCallerID;     	
	        LayoutInflater inflater;
	        View spinnerView;
	 
	 
	     // A recycled row is reused as is; only its text is replaced below.
	     if (convertView == null) {         
	         
	         inflater = 
	          activity.getLayoutInflater();
	 
	      spinnerView =    
	          inflater.inflate(R.layout.spinner_caller_ids, parent, false);
	     } 
	     else {
	       
	    	 spinnerView = convertView;
	     }
	 
	     textViewCallerID =
	      (TextView) spinnerView.findViewById(R.id.textViewCallerId);    
	 
	    
	     String callerId = callerIDList.get(position);
	     // Stored IDs carry no sign, so one is added for display; for example "4412345" is shown
	     // as "+4412345".
	     callerId = "+" + callerId;
	     textViewCallerID.setText(callerId);	     
	 
	     return spinnerView;
	    }    
	}
	 
	 
	 /**
	  * The entry is parsed as a number and stored as UserCID; for example "4412345" becomes
	  * 4412345L, while an entry that is not a number throws NumberFormatException and leaves the
	  * stored caller ID unchanged.
	  */
	 @Override
	    public void onItemSelected(AdapterView<?> adapterView, View view, int position,
	        long id) {
	       // when the user select a particular item store that CALLER ID
		try	 
		{ 
			
	       String callerIdString = callerIDList.get(position);
	       Long callerId = Long.parseLong(callerIdString);
	       Preferences.setLong(Preference.UserCID, callerId);	    	   
		}
		catch (NumberFormatException ex){
			//No Caller ID
		}
	    }
	 
	    @Override
	    public void onNothingSelected(AdapterView<?> adapterView) {}    
	 
	 
	
	
	
	/**
	 * Reports missing settings when either the extension or the PIN is stored as 0; for example,
	 * extension 1001 with PIN 0 gives true.
	 */
	public static boolean HasNoSettings()
	{
		boolean hasNoSettings = false;
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		
		if (userExt == 0)
		{
			hasNoSettings = true;
		}
		else if (userPIN == 0)
		{
			hasNoSettings = true;
		}
		
		return hasNoSettings;
	}
	
	
	protected void LoadSettings()
	{			
		try {	
			
			// Each of the three "Set" flags marks that its default has been applied, so the
			// default of true is written once; for example, on a fresh install CaptureSMS becomes
			// true, and if the user later turns it off it stays off.
			if (!Preferences.getBoolean(Preference.CaptureSMSSet))
			{	
				Preferences.setBoolean(Preference.CaptureSMS, true);
				Preferences.setBoolean(Preference.CaptureSMSSet, true);
			}

			if (!Preferences.getBoolean(Preference.SendTypingAndSeenSet))
			{	
				Preferences.setBoolean(Preference.SendTypingAndSeen, true);
				Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
			}
			
			if (!Preferences.getBoolean(Preference.ShareOnlineStatusSet))
			{	
				Preferences.setBoolean(Preference.ShareOnlineStatus, true);
				Preferences.setBoolean(Preference.ShareOnlineStatusSet, true);
			}
		
		
			 initialRegisterForVoicemailValue = Preferences.getBoolean(Preference.RealTimeVoicemail);
			 
			
			 // setChecked calls checkListener when the state actually changes, which writes the
			 // value just read back to the same preference.
			 toggleButtonHideKeyboardOnSendMessage.setChecked(Preferences.getBoolean(Preference.HideKeyboardOnSendMessage));			 
			 toggleButtonCaptureSMS.setChecked(Preferences.getBoolean(Preference.CaptureSMS));
			 toggleButtonSendTypingStatus.setChecked(Preferences.getBoolean(Preference.SendTypingAndSeen));
			 toggleButtonShareOnlineStatus.setChecked(Preferences.getBoolean(Preference.ShareOnlineStatus));
			 // This toggle uses a click listener, so setting it here does not register trackers.
			 toggleButtonEnableTracking.setChecked(Preferences.getBoolean(Preference.EnableTracking));
			 
			 UpdateGPSCoords();
			 
			 // Stored integers are shown as text; SaveSettings parses them back on pause.
			 editTextEchoTailLength.setText(Preferences.getInt(Preference.EchoTailLength) + "");
			 editTextEchoDelayBufferSize.setText(Preferences.getInt(Preference.EchoDelayBufferSize) + "");
			 
			 int countryCode = Preferences.getInt(Preference.CountryCode);
			 
			 // A stored 0 stands for no country code and is shown as blank.
			 if (countryCode != 0)
			 {
				 textViewCountryCodeValue.setText(countryCode + "");
			 }
			 else 
			 {
				 textViewCountryCodeValue.setText("");
			 }
			 
			 int areaCode = Preferences.getInt(Preference.AreaCode);
			 
			 // An area code of 0 hides its view entirely rather than showing it empty.
			 if (areaCode != 0)
			 {
				 textViewAreaCode.setVisibility(TextView.VISIBLE);
				 textViewAreaCode.setText(areaCode + "");
			 }
			 else
			 {
				 textViewAreaCode.setVisibility(TextView.GONE );
				 textViewAreaCode.setText("");
			 }		
			 
			 // The tracking row is hidden unless the TrackingAllowed preference is set.
			 if (Preferences.getBoolean(Preference.TrackingAllowed))
			 {
				 tableRowEnableTracking.setVisibility(View.VISIBLE);
			 }
			 else
			 {
				 tableRowEnableTracking.setVisibility(View.GONE);
			 }
			 
			
						
			 toggleButtonEchoCancel.setChecked(Preferences.getBoolean(Preference.EchoCancel));
			 toggleButtonForceUnmuteMic.setChecked(Preferences.getBoolean(Preference.ForceUnmutedMic));
			 toggleButtonAutoSync.setChecked(Preferences.getBoolean(Preference.AutoSync));
			 			 
					
        } 
		catch (Exception ex) 
		{
        	Session.logMessage(logTag, "Exception loading advanced settings", ex);
        }	
	}
		
	
	/**
	 * Public with a single View parameter, the signature Android uses for handlers named in a
	 * layout's onClick attribute.
	 */
	public void CreditTopUp(View view) {
		
		
		Intent topupIntent = new Intent(view.getContext(), VoucherTopUpActivity.class);
		startActivity(topupIntent);
	}
	
	/**
	 * Starts a further instance of this same activity on top of the current one.
	 */
	public void ShowMore(View view) {		
		
		Intent topupIntent = new Intent(view.getContext(), MoreActivity.class);
		startActivity(topupIntent);
	}
	
    /**
     * True for null or a zero-length string; a string of spaces gives false.
     */
    protected boolean IsNullOrEmpty(String string)
    {
    	boolean retVal = false;
    	
    	if ((string == null) 
    	|| (string.equalsIgnoreCase("")))
    	{
    		retVal = true;
    	}
    	return retVal;
    }
    
    /**
     * Adds the sync contacts button's rotation around RebuildContactsTask.
     */
    protected class MoreActivityRebuildContactsTask extends RebuildContactsTask
    {    	
    	@Override
    	 protected void onPreExecute() {        
    	    
    		 super.onPreExecute();
    		 
    		 if (buttonSyncContacts != null){
    			 buttonSyncContacts.startAnimation(AnimRotate);
    		 }
    		 
    	 }
    	    	
		@Override
		protected void onPostExecute(Boolean result) {
		
			// Stops the rotation through the static handler before the base class handles the
			// result.
			if (buttonSyncContacts != null)
			{
				StopSyncContactsAnimation();
			}	 
			
			super.onPostExecute(result);
		}
    }
    
	/**
	 * After the base class runs, a result of 1 shows the fetched latitude and longitude, formatted
	 * with "#.##" to at most two decimals; for example 51.50735 is shown as 51.51 and 2.1 as 2.1.
	 */
	protected class SettingsFetchCoordinatesTask extends FetchCoordinatesTask
	{
		public SettingsFetchCoordinatesTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			
			if (result == 1)
			{
				double latitude = this.latitude;
				double longitude = this.longitude;
				DecimalFormat df = new DecimalFormat("#.##");
				textViewGPSLatitude.setText(df.format(latitude));	
				textViewGPSLongitude.setText(df.format(longitude));
			}
		}		
	}
	
	
	/**
	 * Shows the country code dialog and then hides the keyboard using editTextDummy's window
	 * token.
	 */
	public void SetCountryCode(View view)
	{
		SettingsAlertDialogEntrySetCountryCode alertDialogEntry = new SettingsAlertDialogEntrySetCountryCode(MoreActivity.this, Text_Country_Code, "");
		alertDialogEntry.Show();
		
		EditText editText = (EditText)findViewById(R.id.editTextDummy);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Dialog that cannot be cancelled, which after the base class confirms copies its countryCode
	 * and areaCode fields into this screen.
	 */
	protected class SettingsAlertDialogEntrySetCountryCode extends AlertDialogEntrySetCountryCode
    {      	
      	public SettingsAlertDialogEntrySetCountryCode(Activity activity, String title, String message){
      		
      		super(activity, title, message);
      		SetCanCancel(false);
      	}
      
  		@Override
  		public void Confirm()
  		{
  			super.Confirm();
  			
  			// A country code of 0 leaves the previous text in place, while an area code of 0 hides
  			// its view.
  			if (countryCode != 0)
  			{
  				textViewCountryCodeValue.setText(String.valueOf(countryCode));
  			}
  			
  			if (areaCode != 0)
  			{
  				textViewAreaCode.setVisibility(TextView.VISIBLE);
  				textViewAreaCode.setText(String.valueOf(areaCode));
  			}
  			else
  			{
  				textViewAreaCode.setVisibility(TextView.GONE);
  			}
  			
  			HideKeyboard();
  		}
  		
  		@Override
  		public void Cancel()
  		{
  			super.Cancel();
  			HideKeyboard();
  		}			
    }
	
	/**
	 * Layout click handler form that delegates to the private overload.
	 */
	public void GetGPS(View view)
	{
		GetGPS();
	}
	
	private void GetGPS()
	{
		SettingsFetchCoordinatesTask fetchCoordinates = new SettingsFetchCoordinatesTask(this);
		fetchCoordinates.Execute();
	}
	
	private void SaveSettings()
	{
		// During a call nothing is saved, so edits made then are lost unless saved again later.
		if (!Session.IsCallInProgress())
    	{		
			try {
				// Text is rounded to two places before parsing; text that cannot be parsed, such
				// as an empty view, stores 0.
				String latituteStr = Convert.SetFLoatPrecision(textViewGPSLatitude.getText().toString(),2);
				float lat = Float.parseFloat(latituteStr);
				Preferences.setFloat(Preference.GPSLatitude, lat);
			} catch (NumberFormatException e) {
				Preferences.setFloat(Preference.GPSLatitude, 0);
			}
			try {
				String longituteStr = Convert.SetFLoatPrecision(textViewGPSLongitude.getText().toString(), 2);
				float longt = Float.parseFloat(longituteStr);
				Preferences.setFloat(Preference.GPSLongitude, longt);
			} catch (NumberFormatException e) {
				Preferences.setFloat(Preference.GPSLongitude, 0);
			}
			

			
				try
				{
					String echoTailLengthStr = editTextEchoTailLength.getText().toString();
					int echoTailLength = Integer.parseInt(echoTailLengthStr);
					// Only positive values are stored: "1024" stores 1024, "0" or "-5" keeps the
					// previous value, and "abc" or an empty field stores DefaultEchoTailLength,
					// 800.
					if (echoTailLength > 0)
					{
						Preferences.setInt(Preference.EchoTailLength, echoTailLength);
					}
				}
				catch (NumberFormatException ex)
				{
					Preferences.setInt(Preference.EchoTailLength, DefaultEchoTailLength);
				}
			
			
				try
				{
					// Same rules as the tail length: a positive value is stored, zero or negative
					// keeps the previous value, and text that is not an integer stores
					// DefaultEchoDelayBufferSize, 24.
					int echoDelayBufferSize = Integer.parseInt(editTextEchoDelayBufferSize.getText().toString());
					if (echoDelayBufferSize > 0)
					{
						Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferSize);
					}
				}
				catch (NumberFormatException ex)
				{
					Preferences.setInt(Preference.EchoDelayBufferSize, DefaultEchoDelayBufferSize);
				}
			
			

			// The toggle's current state is persisted here on each save, alongside the writes in
			// onActivityResult.
			boolean enableTracking = toggleButtonEnableTracking.isChecked();
			Preferences.setBoolean(Preference.EnableTracking, enableTracking);
			
			
		}
	}
	
	/**
	 * Saves, returns RESULT_OK with an empty intent and closes; onPause saves again as the
	 * activity leaves.
	 */
	public void SaveSettingsButtonClick(View view) {
		
		SaveSettings();
		
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);		
		finish();		
	}
	
	/**
	 * Posting to handler lets background code show a toast; the toast runs on the thread that
	 * created this activity.
	 */
	public void ShowToast(final String message)
	{
		handler.post(new Runnable() {
            @Override
            public void run() {                            	
            		Toast.makeText(getApplicationContext(),message, showMessageDuration).show();
            }
		});
	}	
	
	/**
	 * Static so it holds no reference to the outer activity; it sets Session's synching flag
	 * before running and clears it in OnResult, which the synchronize button checks before
	 * starting another sync.
	 */
	protected static class SynchronizeTask extends BulkContactCheckerTask2
	{
		public SynchronizeTask(Activity activity){
			super(activity, false, false);
		}
		
		 @Override
		 protected void onPreExecute() {        
		    
			super.onPreExecute();
			 
			Session.SetSynching(true);					
		 }
		 
		 @Override
		 protected Integer doInBackground(String... params) {
			 return super.doInBackground(params);
		 }
		 
		 @Override
		 protected void OnResult()
		 {
			// The flag is cleared and the animation stopped before the base class handles the
			// result.
			Session.SetSynching(false);
			StopSyncingAnimation();
			super.OnResult();
		 }
		
	}
	
	
	/**
	 * The flag is set as soon as binding is requested, and unbindService clears it again.
	 */
	void bindService() {
	    if (isBound) return;
	    
	    bindService(new Intent(this, CallManager.class), connection, BIND_AUTO_CREATE);
	    isBound = true;
	}

	void unbindService() {
	if (!isBound) return;

	    unbindService(connection);
	    isBound = false;
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
      
    }
    
}

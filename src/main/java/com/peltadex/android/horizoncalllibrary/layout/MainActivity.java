/*
 * Hosts the app's main tabbed screen and also serves as a static hub that other screens call for
 * placing calls, showing dialogs and opening account web pages. onCreate caches localized strings,
 * drawables, animations and a SoundPool in static fields. It also writes default or repaired
 * preferences, starts the CallManager service when needed, and builds the tabs in a
 * FragmentTabHost whose change listener repaints the tab indicators. onResume chooses between the
 * welcome screen, registration or the normal flow, replays the launching intent through
 * onNewIntent and starts background contact work. Most static helpers reach the UI through
 * instance and fragmentTabHost, so they depend on onCreate having run. Licence checks report
 * through an inner callback that records the result in Session and, on a definite refusal, wipes
 * the stored account.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v13.app.FragmentTabHost;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.peltadex.android.horizoncalllibrary.ActivityHandler;
import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BulkContactCheckerTask2;
import com.peltadex.android.horizoncalllibrary.asynctask.FirstTouchDataTask;
import com.peltadex.android.horizoncalllibrary.asynctask.RebuildContactsTask;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogError;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogFragmentConfirmCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogFragmentOk;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOutOfCredit;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.statistics.MainStatistical;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.ExceptionHandler;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.StartType;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Implements DialpadFragment.RefreshListener through Refresh at the bottom, which redraws the
 * dialpad tab's fragment when it is attached.
 */
public class MainActivity extends HorizonFragmentActivity implements DialpadFragment.RefreshListener
{
	{
		// Instance initializer, so the inherited activityType is already "S" before onCreate or
		// any other lifecycle callback reads it.
		activityType = "S";
	}

	/**
	 * Set to the newest MainActivity in onCreate. Static helpers fall back to it when they are
	 * given no usable Activity, and inner dialog classes use it to start and finish screens.
	 */
	public static MainActivity instance;
	protected static final String TAB_SAVE_TAG = "TAB_SAVE_TAG";
	protected static final String DialpadFragmentTag = "DialpadFragmentTag";
	/**
	 * Tab tags used by AddStandardTabs and matched in onTabChanged. The dialpad fragment is
	 * registered under RecentsFragmentTag, which is also the tag Refresh looks it up by.
	 */
	protected static final String RecentsFragmentTag = "RecentsFragmentTag";
	protected static final String ConversationsFragmentTag = "ConversationsFragmentTag";
	protected static final String ContactsFragmentTag = "ContactsFragmentTag";
	protected static final String BrowserFragmentTag = "BrowserFragmentTag";
	protected static final String SettingsFragmentTag = "SettingsFragmentTag";
	protected static final String WebViewFragmentTag = "WebViewFragmentTag";
	/**
	 * Menu titles. onPrepareOptionsMenu creates items with these texts, and onOptionsItemSelected
	 * dispatches on the selected item's title.
	 */
	protected static final String MENU_ITEM_SETTINGS = "Settings";
	protected static final String MENU_ITEM_MY_ACCOUNT = "My Account";
	protected static final String MENU_ITEM_TOP_UP = "Credit Top Up";
	protected static String MENU_ITEM_TOP_UP_DISPLAY;
	protected static final String MENU_ITEM_TRACKER = "Tracker";
		
	/**
	 * Static view references filled by findViewById in onCreate, so static helpers can reach them
	 * without an activity reference.
	 */
	protected static RelativeLayout relativeLayoutMenu;
	protected static LinearLayout linearLayoutUserOptions;
	protected static LinearLayout linearLayoutOptionTopUp;
	protected static LinearLayout linearLayoutOptionMyAccount;
	protected static LinearLayout linearLayoutOptionTracker;
	protected static LinearLayout linearLayoutOptionSettings;
	protected static Button buttonTopUp;

	/**
	 * Request code passed to startActivityForResult when the registration screen is opened.
	 */
	protected static final int AutoProvisionCode = 10001;

	// Animations
    public static Animation AnimShowUserOptions;
    public static Animation AnimHideUserOptions;
    public static Animation AnimPulse;
    /**
     * Rotates a view from 180 to 0 degrees around its own centre (pivot 0.5 of width and height).
     * AnimateShowSettings gives it a 500 ms duration before each use.
     */
    protected static RotateAnimation rotateShow = new RotateAnimation(180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    /**
     * The reverse turn, from 0 to 180 degrees around the same centre, used by AnimateHideSettings.
     */
    protected static RotateAnimation rotateHide = new RotateAnimation(0.0F, 180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    
    /** Fragments */
    protected static Class<? extends DialpadFragment> dialpadTabClass;
    /**
     * Fragment classes for the standard tabs, assigned by SetTabClasses before AddStandardTabs
     * passes them to addTab. The fields accept subclasses and SetTabClasses is protected, so an
     * override can substitute other fragment types before the tabs are built.
     */
    protected static Class<? extends MessageConversationsFragment> messageConversationsTabClass;
    protected static Class<? extends ContactsFragment> contactsTabClass;
    protected static Class<? extends SettingsFragment> settingsTabClass;
    
    /** Tabs */
    private static FragmentTabHost fragmentTabHost;
    /**
     * Indicator view inflated in onCreate. ChangeToDialpadTab uses it when it rebuilds the host
     * with a dialpad-only tab.
     */
    protected static View dialpadTab;
    
    /** Dialog Fragments */
    protected static AlertDialogFragmentOk dialogFragmentOk;
    /**
     * Kept so the Fragment-based ShowMessage helpers can refuse to open a second dialog while the
     * previous one is still visible.
     */
    protected static AlertDialogFragmentConfirmCancel dialogFragmentConfirmCancel;

    /** String Resources */
	public static String Text_Call;
	/**
	 * Localized texts copied from resources in onCreate, so static helpers and dialogs can use
	 * them without a Context. They stay null until the first onCreate.
	 */
	public static String Text_Messages;
	public static String Text_Contacts;
	public static String Text_More;
	public static String Text_Show_Dialpad;
	public static String Text_Hide_Dialpad;
	public static String Text_Delete_All_Conversations_Confirm;
	public static String Text_Delete_All_Conversations;
	public static String Text_Mark_All_As_Read;
	public static String Text_Search;
	public static String Text_Delete;
	public static String Text_No_Internet_Connection;
	public static String Text_Login;
	public static String Text_Cancel;
	public static String Text_Yes;
	public static String Text_No;
	public static String Text_OK;
	public static String Text_Invite;
	public static String Text_Auto_Registration;
	public static String Text_Set_Country_Code;
	public static String Text_CountryCodePrompt;
	public static String Text_CountryAreaCodePrompt;
	public static String Error_Session_Expired;
	public static String Error_Login;
	public static String Text_Erase_Call_History;
	public static String Text_App_Out_Of_Date;
	public static String Text_Application_Out_Of_Date_Message;
	public static String Text_Enable;
	public static String Text_Disable;
	public static String Text_Update;
	public static String Text_Buy;
	public static String Text_Close;
	public static String Text_Retry;
	public static String Text_Expired;
	public static String Error_Wrong_Version;
	public static String Error_Wrong_PIN;
	public static String Error_Invalid_Licence;
	public static String Error_Licence_Check_Failed;

	/**
	 * Updated by the touch listener on tab 0 whenever the dialpad is toggled. ChangeRecents reads
	 * it to pick the restore or minimise icon when the call tab is selected again.
	 */
	public static boolean IsDialpadMinimzed = false;

	protected static Drawable dialpadRestore;
	protected static Drawable dialpadMinimise;

	/**
	 * Path segments onNewIntent strips from a VIEW URI, in this order: AppProtocolLink, then
	 * "provision", then "?webtoken=". Example: with link L, the data "L" +
	 * "provision?webtoken=abc" becomes "abc", which is passed on as the token. String.replace
	 * removes every occurrence of each segment.
	 */
	protected static final String provision = "provision";
	protected static final String webtoken = "?webtoken=";
	
	
	/**
	 * Read from R.string.app_protocol_link in onCreate. onNewIntent only treats VIEW data that
	 * contains it as a provisioning link.
	 */
	protected static String AppProtocolLink;

	/**
	 * Shared contacts adapter. onDestroy sets it to null.
	 */
	public static ContactsFragment.ContactsAdapter contactsAdapter;
	
	/**
	 * Action strings that onNewIntent compares, case-insensitively, against incoming intents.
	 */
	public static final String ExternalCallMessage = "android.intent.action.CALL_PRIVILEGED";
	public static final String ExternalShareMessage = Intent.ACTION_SEND;

	/**
	 * Created anew by each CheckLicence call. onDestroy calls onDestroy on the last checker so the
	 * licensing library can release its service connection.
	 */
	private static LicenseChecker mChecker;
    private static LicenseCheckerCallback mLicenseCheckerCallback;

    /**
     * Custom action whose EXTRA_CREATE_CALL value onNewIntent wraps into a tel: URI and dials.
     */
    public static final String ACTION_CREATE_CALL = "ACTION_CREATE_CALL";
    public static final String EXTRA_CREATE_CALL = "EXTRA_CREATE_CALL";
    /**
     * Operation codes. They tell ShowMessageAskForCountryCode what to do once a country code has
     * been saved: 1 places the remembered call, 2 opens the messages tab.
     */
    public static final int OperationCreateCall = 1;
    public static final int OperationCreateMessage = 2;
    public static final String OpenAppFromWebLink = Intent.ACTION_VIEW;
    
    /**
     * Twenty random bytes, generated lazily and shared by CheckLicence and SaveLicenceDetails, so
     * both build the same AES key material. It is held only in memory, so each new process
     * generates a fresh salt.
     */
    private static byte[] SALT;

    // Public key used for Google Play licence checks.
    public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtkl4CiwHPeNNowdZ1qQ4PleIN6gK2C9PWQ9yd7XCAE44uWFxiash/eCDJHTfVdUjXVtC1YFVruubfKqwbfR3OmjpIa6ijkbx3FFX8jFAjb/eYyW2K0T/Bu03zvnf7yWtl0o0/Uivp7icgTrDCcqRf2X1tnDTQCYjwTlFCeeFc1Ed6IWEr1ZxF9O3zrS9p7Uh5PdEHuK1QeujsAOr5ilRZe3cTZyN/Hwyq/il8vmS3cowdNfI8WczD1TfBH+ioib0TMVoBsGhf2wGlJHpQDmRFC/t+OeoN2nhsUE192ss3aNijnHqSdxBp+nm5jJMPRRlgEKVov7ngsPBKy9hUu8iLwIDAQAB";

	
	/**
	 * The preference file and keys under which the licensing library's ServerManagedPolicy stores
	 * its state. SaveLicenceDetails reads the policy's last response and validity time back
	 * through them. The "0" default turns a missing timestamp into the epoch.
	 */
	private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";
	private static final String PREF_LAST_RESPONSE = "lastResponse";
	private static final String PREF_VALIDITY_TIMESTAMP = "validityTimestamp";
	private static final String DEFAULT_VALIDITY_TIMESTAMP = "0";
	
	/**
	 * Intent extra keys. EXTRA_GOTOTAB selects a tab in onResume, and EXTRA_CONTACT_USEREXT names
	 * the contact in notification intents.
	 */
	public static final String EXTRA_GOTOTAB = "EXTRA_GO_TO_TAB";
	public static final String EXTRA_CONTACT_USEREXT = "EXTRA_CONTACT_USEREXT";
	public static final String EXTRA_USER_EXT = "EXTRA_USER_EXT";
	public static final String EXTRA_USER_PIN = "EXTRA_USER_PIN";
	public static final String EXTRA_TOKEN = "EXTRA_TOKEN";
	
	private static final String logTag = MainActivity.class.getName();
	/**
	 * Shared SoundPool. It is replaced in onCreate and released in onDestroy only by the activity
	 * that is still the current instance. registerSound holds the sample id played by
	 * PlayRegistrationSound.
	 */
	protected static SoundPool sounds;
	protected static int registerSound;
	protected static int soundPriority = 1;
	protected static boolean reselectAfterPause = false;
	protected static int currentTabIndex = -1;
	/**
	 * Title text colours for the selected and unselected tab indicators, read from resources in
	 * onCreate.
	 */
	protected static int ColourSelected;
	protected static int ColourUnselected;
	protected static Drawable backgroundBlue;
	protected static Drawable backgroundOrange;
	protected static Drawable backgroundRed;
	protected static Drawable backgroundPurple;
	protected static Drawable contactsTabSelected;
	protected static Drawable contactsTabUnselected;
	protected static Drawable recentTabSelected;
	protected static Drawable recentTabUnselected;
	protected static Drawable conversationsTabSelected;
	protected static Drawable conversationsTabUnselected;
	protected static Drawable settingsTabSelected;
	protected static Drawable settingsTabUnselected;
	/**
	 * Sample id of the voice-quality clip loaded in onCreate. Unlike the other sound fields, it
	 * belongs to each instance.
	 */
	protected int voice_quality;
	
	protected static ColorDrawable colourRecents;
	protected static ColorDrawable colourConversations;
	protected static ColorDrawable colourContacts;

	/**
	 * Icon placed on tab 3 by ShowConnectionWarning when the session is not logged in.
	 * HideConnectionWarning puts back the normal selected or unselected icon.
	 */
	protected static Drawable settingsTabWarning;
	protected static Drawable settingsTabGift;

	/**
	 * Bound to the main looper, so a message sent from any thread shows the out-of-date dialog on
	 * the UI thread. It uses the inherited currentActivity when set and otherwise the main
	 * instance, with the message and store link held in ServerHub.userInfo.
	 */
	public static final ActivityHandler wrongVersionHandler = new ActivityHandler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ShowWrongVersionWithUrl(currentActivity == null ? getInstance() : currentActivity , ServerHub.userInfo.getOutOfDateMessage(), ServerHub.userInfo.getAppLink());
		}
	};

	public static MainActivity getInstance() {
		return instance;
	}

	/**
	 * On tabs 0 to 2, the first Back press only closes that tab's open search box; the
	 * conversations tab also clears the search text. Only a press with no search open falls
	 * through to the default Back handling. Other tabs, such as more or browser, always use the
	 * default.
	 */
	@Override
	public void onBackPressed() {
		int currentTab = fragmentTabHost.getCurrentTab();
		if (currentTab == 1) {
			if (MessageConversationsFragment.IsSearchVisible()) {
				MessageConversationsFragment.ToggleShowSearch();
				MessageConversationsFragment.ClearSearch();
			} else {
				super.onBackPressed();
			}
		} else if (currentTab == 2) {
			if (ContactsFragment.IsSearchVisible()) {
				ContactsFragment.ToggleShowSearch();
			} else {
				super.onBackPressed();
			}
		} else if (currentTab == 0) {
			if (DialpadFragment.IsSearchVisible()) {
				DialpadFragment.ToggleShowSearch();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();

		}
	}

	/**
	 * Uses the given activity unless it is null or finishing. In that case it falls back to the
	 * main instance, and returns without doing anything if that is also missing or finishing.
	 */
	public static void CreateCall(Activity activity, String number, boolean allowTransmutation) {
		if (activity == null || activity.isFinishing()) {
			if (getInstance() == null || getInstance().isFinishing()) {
				return;
			}
			activity = getInstance();
		}

		float credit = ServerHub.userInfo.GetCreditBalance();
		int activeAdverts = Session.GetActiveAdverts();
		// && binds tighter than ||, so adverts are shown when any are active and either the credit
		// is effectively zero or sponsor offers are enabled while no call is running. Examples
		// with 2 active adverts: credit 0.0 shows adverts; credit 5.0 with offers off places the
		// call. The 1e-08 bound lets a float that should be zero but carries rounding residue
		// still count as empty.
		if (activeAdverts > 0
				&& (credit <= 1e-08F
					|| Preferences.getBoolean(Preference.ShowSponsorOffers) && !Session.IsCallInProgress())) 
		{
			//Display Sponsors
			ShowAdverts(activity, number, allowTransmutation);
		} else {
			// The number and transmutation flag travel as extras. The static createCall flag is
			// set just before the start, for CallActivity to read.
			Intent callIntent = new Intent(activity, CallActivity.class);
			callIntent.putExtra("PhoneNumber", number);
			callIntent.putExtra("AllowTransmutation", allowTransmutation);
			CallActivity.createCall = true;
			activity.startActivity(callIntent);		
		}
	}
	
	/**
	 * Both methods only change the visibility of the tab strip; the selected tab and its fragment
	 * are left as they are.
	 */
	public static void HideTabs() {
		if (fragmentTabHost != null) {
			fragmentTabHost.getTabWidget().setVisibility(View.GONE);
		}		
	}
	
	public static void ShowTabs() {
		if (fragmentTabHost != null) {
			fragmentTabHost.getTabWidget().setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * One-shot flag. It is cleared before the popup is shown so later resumes do not repeat it,
	 * and the popup date is recorded in Session. The flag is consumed even when ShowPopUpAdvert
	 * declines because daily adverts are disabled.
	 */
	protected static void ShouldShowDailyAdvert()
	{
		boolean shouldShowPopUp = Preferences.getBoolean(Preference.ShouldPopUpAdvert);
		if (shouldShowPopUp)
		{
			Preferences.setBoolean(Preference.ShouldPopUpAdvert, false);
			ShowPopUpAdvert(instance);
			Session.UpdateLastAdvertPopUpDate();
		}
	}
	
	/**
	 * Starts the popup advert screen only when the user allows daily adverts.
	 */
	protected static void ShowPopUpAdvert(Activity activity) {
		boolean allowed = Preferences.getBoolean(Preference.AllowDailyAdvert);
		if (allowed)
		{
			Intent popupAdvertIntent = new Intent(activity, AdvertPopupActivity.class);
			activity.startActivity(popupAdvertIntent);
		}
	}

	/**
	 * Opens the gift centre. onNewIntent calls it for new-advert notifications.
	 */
	protected static void ShowGiftCentre(Activity activity) {
		Intent giftCenterIntent = new Intent(activity, GiftCentreActivity.class);
		activity.startActivity(giftCenterIntent);
	}
	
	
	
	/**
	 * Passes the same PhoneNumber and AllowTransmutation extras that CallActivity would get,
	 * presumably so the call can continue after the adverts; FLAG_ACTIVITY_NEW_TASK lets the
	 * launch work from whichever activity CreateCall settled on.
	 */
	protected static void ShowAdverts(Activity activity, String number, boolean allowTransmutation)
	{
		Intent advertIntent = new Intent(activity, AdvertActivity.class);
		advertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	advertIntent.putExtra("PhoneNumber", number);
    	advertIntent.putExtra("AllowTransmutation", allowTransmutation);
    	activity.startActivity(advertIntent);
	}
	
	/**
	 * Plays at full volume on both channels, priority 1, no loop (0) and normal rate (1f). Nothing
	 * happens while the shared pool is null.
	 */
	protected void PlaySound(int soundId)
	{
		if (MainActivity.sounds != null)
        {
        	MainActivity.sounds.play(soundId, 1, 1, 1, 0, 1f);
        }
	}
	
	/**
	 * Runs only for a live main instance and when the Preference_Uses_Licencing resource is true.
	 * The check is asynchronous: checkAccess returns at once and the result arrives later in
	 * HorizonLicenseCheckerCallback. The retry dialog calls this method again, which builds a new
	 * checker each time.
	 */
	public static void CheckLicence()
	{
		Activity activity = instance;
		if (activity != null && !activity.isFinishing()) {
			boolean usesLicencing = activity.getResources().getBoolean(R.bool.Preference_Uses_Licencing);
			if (usesLicencing)
			{
			
				Session.logMessage(logTag, "+++++ LicenceCheck called +++++");
				if (SALT == null) {
				    SecureRandom random = new SecureRandom();
					SALT = new byte[20];
					random.nextBytes(SALT);
				}
				
				String deviceId = Session.IMEI;
				
				// instance.new binds the callback to the main activity, whose isFinishing,
				// getPackageName and getSharedPreferences it calls.
				mLicenseCheckerCallback = instance.new HorizonLicenseCheckerCallback();
				
				// The policy stores its answers through an AES wrapper keyed by SALT, the package
				// name and Session.IMEI. SaveLicenceDetails must rebuild the same trio to read
				// them.
				mChecker = new LicenseChecker(
			    		activity, new ServerManagedPolicy(activity,
			            new AESObfuscator(SALT, activity.getPackageName(), deviceId)),
			            BASE64_PUBLIC_KEY);			
				activity.setProgressBarIndeterminateVisibility(true);
				mChecker.checkAccess(mLicenseCheckerCallback);
			}
		}
	}
	
	
    @SuppressLint("NewApi")
    private static View getTabIndicator(Context context, String title, Drawable icon) {
        @SuppressLint("InflateParams")
		View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        ImageView iv = (ImageView) view.findViewById(R.id.imageView);
        
        // setBackground exists from API 16 (Jelly Bean). Older devices take the deprecated
        // setBackgroundDrawable path, which does the same thing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
	        iv.setBackground(null);
        } else {
        	@SuppressWarnings("deprecation")
			Drawable deprecatedBg = null;
			iv.setBackgroundDrawable(deprecatedBg);
        }
        TextView tv = (TextView) view.findViewById(R.id.textViewTitle);
        tv.setText(title);
        
        return view;
    }
	
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static View SetTabBackground(Context context, String title, Drawable icon) {
        @SuppressLint("InflateParams")
		View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        ImageView iv = (ImageView) view.findViewById(R.id.imageView);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
	        iv.setBackground(icon);
        } else {
			iv.setBackgroundDrawable(icon);
        }
        
        return view;
    }

    private static View SetTabNotificationCount(Context context, int count) {
        @SuppressLint("InflateParams")
		View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        
        return view;
    }
    
    
	@SuppressLint("NewApi")
	@Override	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.main);
        
        try {
   
            // Assigned first so every static helper reached during the rest of setup, such as
            // AddStandardTabs, already sees this activity.
            instance = this;
            
            MainStatistical.history = new StringBuilder();
            boolean isReportToNode = getResources().getBoolean(R.bool.Preference_Is_Report_To_Node);
            // Pending statistics are sent only when both the build resource and the user's
            // GatherStatistics preference allow it.
            if (isReportToNode && Preferences.getBoolean(Preference.GatherStatistics)) {
            	MainStatistical.pendingToNode();
            }
            
        	// The companion "Set" flag marks that the default has been written once, so a later
        	// user choice for ShareOnlineStatus is not overwritten on the next launch.
        	if (!Preferences.getBoolean(Preference.ShareOnlineStatusSet))
            {
            	Preferences.setBoolean(Preference.ShareOnlineStatus, true);
            	Preferences.setBoolean(Preference.ShareOnlineStatusSet, true);
            }
            
            // Installs the process-wide default handler for uncaught exceptions on all threads,
            // logging under FileSystem.LogFileDir.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(FileSystem.LogFileDir, null));
        	
        	Resources resources = this.getResources();
        	Text_Login = resources.getString(R.string.Text_Login);
        	Text_Cancel = resources.getString(R.string.Text_Cancel);
        	Text_Yes = resources.getString(R.string.Text_Yes);
        	Text_No = resources.getString(R.string.Text_No);
        	Text_OK = resources.getString(R.string.Text_OK);
        	Text_Invite = resources.getString(R.string.Text_Invite);
        	Text_Enable = resources.getString(R.string.Text_Enable);
        	Text_Disable = resources.getString(R.string.Text_Disable);
        	Text_Auto_Registration = resources.getString(R.string.Text_Auto_Registration);
        	Text_Set_Country_Code = resources.getString(R.string.Text_Set_Country_Code);
        	Text_CountryCodePrompt = resources.getString(R.string.Text_CountryCodePrompt);
        	Text_CountryAreaCodePrompt = resources.getString(R.string.Text_CountryAreaCodePrompt);
        	Text_Call = resources.getString(R.string.Text_Call);
        	Text_Messages = resources.getString(R.string.Text_Messages);
        	Text_Contacts = resources.getString(R.string.Text_Contacts);
        	Text_More = resources.getString(R.string.Text_More);
        	Text_Show_Dialpad = resources.getString(R.string.Text_Show_Dialpad);
        	Text_Hide_Dialpad = resources.getString(R.string.Text_Hide_Dialpad);
        	Text_Delete_All_Conversations_Confirm = resources.getString(R.string.Text_Delete_All_Conversations_Confirm);
        	Text_Delete_All_Conversations = resources.getString(R.string.Text_Delete_All_Conversations);
        	Text_Mark_All_As_Read = resources.getString(R.string.Text_Mark_All_As_Read);
        	Text_Search = resources.getString(R.string.Menu_Search);
        	Text_Delete = resources.getString(R.string.Text_Delete);
			Text_No_Internet_Connection = resources.getString(R.string.Text_No_Internet_Connection);
			Error_Login = resources.getString(R.string.Error_Login);
			Error_Session_Expired = resources.getString(R.string.Error_Session_Expired);
			Text_Erase_Call_History = resources.getString(R.string.Text_Erase_Call_History);
			Text_App_Out_Of_Date = resources.getString(R.string.Text_ApplicationOutOfDate);
			Text_Application_Out_Of_Date_Message = resources.getString(R.string.Text_ApplicationOutOfDateMessage);
			Text_Update = resources.getString(R.string.Text_Update);
			Text_Buy = resources.getString(R.string.Text_Buy);
			Text_Close = resources.getString(R.string.Text_Close);
			Text_Retry = resources.getString(R.string.Text_Retry);
			Text_Expired = resources.getString(R.string.Text_Expired);
			Error_Wrong_Version = resources.getString(R.string.Error_Wrong_Version);
			Error_Wrong_PIN = resources.getString(R.string.Text_Wrong_PIN);
			Error_Invalid_Licence = resources.getString(R.string.Error_Invalid_Licence);
			Error_Licence_Check_Failed = resources.getString(R.string.Error_Licence_Check_Failed);

        	AnimShowUserOptions = AnimationUtils.loadAnimation(this, R.anim.show_user_options);
            AnimHideUserOptions = AnimationUtils.loadAnimation(this, R.anim.hide_user_options);
            AnimPulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
            
            dialpadTab = LayoutInflater.from(this).inflate(R.layout.tab_dialpad, null);
        	
        	recentTabSelected = getResources().getDrawable(R.drawable.tab_recents_selected);
        	conversationsTabSelected = getResources().getDrawable(R.drawable.tab_conversations_selected);
        	contactsTabSelected = getResources().getDrawable(R.drawable.tab_contacts_selected);
        	settingsTabSelected = getResources().getDrawable(R.drawable.tab_settings_selected);
        	
           	recentTabUnselected = getResources().getDrawable(R.drawable.tab_recents_unselected);
           	conversationsTabUnselected = getResources().getDrawable(R.drawable.tab_conversations_unselected);
           	contactsTabUnselected = getResources().getDrawable(R.drawable.tab_contacts_unselected);
           	settingsTabUnselected = getResources().getDrawable(R.drawable.tab_settings_unselected);

           	settingsTabWarning = getResources().getDrawable(R.drawable.tab_settings_warning);
           	settingsTabGift = getResources().getDrawable(R.drawable.tab_settings_gift);
           	
           	dialpadRestore = getResources().getDrawable(R.drawable.restore_dialpad);
			dialpadMinimise = getResources().getDrawable(R.drawable.minimize_dialpad);
			
			
			buttonTopUp = (Button) findViewById(R.id.buttonTopUp);
			
			linearLayoutUserOptions = (LinearLayout) findViewById(R.id.linearLayoutUserOptions);		
			linearLayoutOptionTopUp = (LinearLayout) findViewById(R.id.linearLayoutOptionTopUp);
			linearLayoutOptionMyAccount = (LinearLayout) findViewById(R.id.linearLayoutOptionMyAccount);
			linearLayoutOptionTracker = (LinearLayout) findViewById(R.id.linearLayoutOptionTracker);
			linearLayoutOptionSettings = (LinearLayout) findViewById(R.id.linearLayoutOptionSettings);

			// Copied from the resource on every launch, so the build setting always wins over any
			// stored value.
			boolean isVirtualSIMOperator = getResources().getBoolean(R.bool.Preference_Virtual_SIM);
			Preferences.setBoolean(Preference.VirtualSIM, isVirtualSIMOperator);
         	
			// FirstRun false means the defaults have never been written. SetDefaultSettings runs
			// once, then the flag is set; later launches run VerifySettings, which repairs bad
			// values without resetting user choices.
			if (!Preferences.getBoolean(Preference.FirstRun)) {
				SetDefaultSettings();
				Preferences.setBoolean(Preference.FirstRun, true);
			} else {
				VerifySettings();
			}
			
			// Starts the CallManager service if it is not already running.
			if (!CallManager.IsStarted()) {
				Session.logMessage(logTag, "Warning Starting CallManager!");
				Intent callManager = new Intent(this, CallManager.class);
				this.startService(callManager);
			}
			
			// A previous MainActivity may have left a pool behind. Releasing it first frees its
			// native players before the replacement is created.
			if (MainActivity.sounds != null) {
				MainActivity.sounds.release();
			}
			MainActivity.sounds = new SoundPool(Session.MaxStreams, AudioManager.STREAM_MUSIC, 0);
			registerSound = MainActivity.sounds.load(this, R.raw.signal_recover, soundPriority);
        	
        } catch (Exception ex) {
        	Session.logMessage(logTag, "Create MainActivity exception", ex);
        }	
        
        AppProtocolLink = getString(R.string.app_protocol_link);

        // Looked up outside the try block, so the tab host is found even when setup above failed.
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

        if (getResources().getBoolean(R.bool.portrait_only)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // The resource value is in seconds. pauseOnSplashScreen sleeps the calling thread, here
        // the UI thread, so the first frame is delayed by that long.
        int splashDelay = getResources().getInteger(R.integer.splash_screen_duration);
        if ( splashDelay > 0) {
        	this.pauseOnSplashScreen(splashDelay);
        }
        
        // Covers the case where the try block failed before creating the pool, so the load below
        // still has a pool to use.
        if (sounds == null) {
        	sounds = new SoundPool(Session.MaxStreams, AudioManager.STREAM_MUSIC, 0);
        }
		// Points the hardware volume keys at the music stream, the same stream the SoundPool plays
		// on.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		voice_quality = MainActivity.sounds.load(this, R.raw.voice_quality, soundPriority);
        
		colourRecents = new ColorDrawable(getResources().getColor(R.color.TabRecents));
		colourConversations = new ColorDrawable(getResources().getColor(R.color.TabConversations));
		colourContacts = new ColorDrawable(getResources().getColor(R.color.TabContacts));
		
		ColourSelected = getResources().getColor(R.color.TabSelected);
		ColourUnselected = getResources().getColor(R.color.TabUnselected);

		// SetTabClasses must come first, because AddStandardTabs reads the tab class fields it
		// assigns.
		SetTabClasses();
		AddStandardTabs();
    	
        // Repaints the indicators for the chosen tab; the browser tab has no repaint. The
        // connection warning is applied after the repaint so its icon replaces the settings icon
        // that the Change* methods just set on tab 3.
        fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
        {
            @Override
            public void onTabChanged(String tabId) {
				if (tabId.equalsIgnoreCase(RecentsFragmentTag)) {
					ChangeRecents();
				} else if (tabId.equalsIgnoreCase(ConversationsFragmentTag)) {
					ChangeConversations();
				} else if (tabId.equalsIgnoreCase(ContactsFragmentTag)) {
					ChangeContacts();				
				} else if (tabId.equalsIgnoreCase(SettingsFragmentTag)) {
					ChangeSettings();				
				} else if (tabId.equalsIgnoreCase(BrowserFragmentTag)) {
				}
				
				
				if (Session.IsLoggedIn() != true) {
					ShowConnectionWarning();
				}
				
            }
        });   
        
        // Click on the host itself. It toggles the minimised dialpad and swaps the tab 0 icon, but
        // only while tab 0 is current.
        fragmentTabHost.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
			@Override
            public void onClick(View view) {
        		int tab = fragmentTabHost.getCurrentTab();
        		if (tab == 0) {
        			DialpadFragment.ToggleMinimizeDialpad();
				
					if (DialpadFragment.IsDialpadMinimized()) {
						fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imageView).setBackground(dialpadRestore);
					} else {
						fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imageView).setBackground(dialpadMinimise);
					}
        		}
                
            }
        }); 
        
        // ACTION_UP arrives before the tab switch, so tapping tab 0 from another tab sees a
        // different current tab and only selects it; a second tap on tab 0 toggles the dialpad and
        // records the state in IsDialpadMinimzed. Returning false leaves the event to the normal
        // tab click handling.
        fragmentTabHost.getTabWidget().getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
	        		int tab = fragmentTabHost.getCurrentTab();
		        		if (tab == 0) {
		        			DialpadFragment.ToggleMinimizeDialpad();
		        			if (DialpadFragment.IsDialpadMinimized()) {
		        				IsDialpadMinimzed = true;
								fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imageView).setBackground(dialpadRestore);
							} else {
								IsDialpadMinimzed = false;
								fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imageView).setBackground(dialpadMinimise);
							}
						}
	            }
				return false;
			}
		});
        
        // Returning false leaves long presses on tabs 0 and 1 unconsumed, so default handling
        // still applies.
        fragmentTabHost.getTabWidget().getChildAt(0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
				return false;
            }
        }); 
         
        fragmentTabHost.getTabWidget().getChildAt(1).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
			public boolean onLongClick(View view) {
				return false;
                
            }
        }); 
        
        // The browser tab is appended as child 4, after the four standard tabs, so their indices 0
        // to 3 stay unchanged.
        if (Preferences.getBoolean(Preference.AllowSurfing)) {
		    Drawable browserTab = getDrawable(R.drawable.tab_browser_selected);
		    
		    fragmentTabHost.addTab(fragmentTabHost.newTabSpec(BrowserFragmentTag).setIndicator("", browserTab), LeanBrowsingFragment.class, null);
		    
        }
        
		// After addTab the host sits on tab 0. Moving to 1 changes the index, so TabHost calls the
		// change listener, which paints the indicators through ChangeConversations.
		fragmentTabHost.setCurrentTab(1);
        
        // Non-prepaid accounts have no credit to top up, so that option is hidden.
        if (!ServerHub.userInfo.isPrepaid) {
			linearLayoutOptionTopUp.setVisibility(View.GONE);
		}

		// The touch listeners only provide the pressed highlight. They return false so the click
		// listeners below still fire.
		linearLayoutOptionTopUp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
		    	OptionPressChangeColour(view, motionEvent);
		        return false;
			}
		});
		
		linearLayoutOptionMyAccount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
		    	OptionPressChangeColour(view, motionEvent);
		        return false;
			}
		});
		
		linearLayoutOptionTracker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
		    	OptionPressChangeColour(view, motionEvent);
		        return false;
			}
		});
		
		linearLayoutOptionSettings.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
		    	OptionPressChangeColour(view, motionEvent);
		        return false;
			}
		});

		linearLayoutOptionTopUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CreditTopUp();
		    }
		});
	
		linearLayoutOptionMyAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowMyAccount(instance);
			}
		});
		
		linearLayoutOptionTracker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowTracker(instance);
			}
		});
		
		linearLayoutOptionSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		buttonTopUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CreditTopUp();

		    }
		});
                
		// Starts a rebuild only when the contact database is unavailable and no rebuild is already
		// flagged as running, so repeated creates do not start parallel rebuilds.
		boolean isAvailable = Preferences.getBoolean(Preference.IsContactDbAvailable);
		boolean isRebuildingDb = Preferences.getBoolean(Preference.IsRebuildingDb);
		if (!isAvailable && !isRebuildingDb) {
			RebuildContactsTask rebuildContacts = new RebuildContactsTask();
			rebuildContacts.Execute();
		}
    }
    

    
    /**
     * Opens registration for a result under AutoProvisionCode, the same request
     * ShowRegistrationIntent makes.
     */
    protected void ShowNewRegistration() {
    	Intent newRegisterIntent = new Intent(this, NewRegisterActivity.class);
    	startActivityForResult(newRegisterIntent, AutoProvisionCode);
    }
    
    /**
     * A JSONException from reading the default stickers is caught here, so onResume carries on.
     */
    protected void WriteDefaultStickers() {
		try {
			FileSystem.GetDefaultStickers(this);
		} catch (JSONException ex) {
			
		}
		
    }
    
    @Override
    protected void onDestroy() {
    	
    	contactsAdapter = null;
    	if (mChecker != null) {
    		mChecker.onDestroy();
    	}
    	if (instance == this && sounds != null) {
    		sounds.release();
    		sounds = null;
    	}
    	super.onDestroy();
    	
    }
    
    /**
     * Sleeps splashDelay seconds, for example 2 becomes 2000 ms. If interrupted, the interrupt
     * flag is set again so callers further up can still see it.
     */
    public void pauseOnSplashScreen(int splashDelay) {
    	try {
	    	// Sleep
	    	Thread.sleep(splashDelay * 1000); 
	    } catch(InterruptedException e) {
	    	// Set interrupted flag
	    	Thread.currentThread().interrupt();
	    }
    }
    
    /**
     * handleMessage is called directly rather than posted, so the chosen branch runs at once on
     * the calling thread. The no-argument Handler constructor needs a Looper on that thread.
     */
    public static void ShowConnectionWarning(final boolean show) {
    	
    	Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (show) {
					ShowConnectionWarning();
				} else {
					HideConnectionWarning();
				}				
			};	
		};
		handler.handleMessage(new Message());

    }
    
    /**
     * Replaces tab 3's icon with the warning drawable. No-op while the tab host is absent.
     */
    protected static void ShowConnectionWarning() {
		if (fragmentTabHost != null) {
			ImageView image = (ImageView) fragmentTabHost.getTabWidget().getChildAt(3).findViewById(R.id.imageView);
			SetTabBackground(image, settingsTabWarning);
		}

    }
    
    /**
     * Restores tab 3's icon, choosing the selected or unselected drawable by whether tab 3 is
     * current.
     */
    protected static void HideConnectionWarning() {
    	if (fragmentTabHost != null) {
	    	if (fragmentTabHost.getCurrentTab() == 3) {
	    		ImageView image = (ImageView) fragmentTabHost.getTabWidget().getChildAt(3).findViewById(R.id.imageView);
				SetTabBackground(image, settingsTabSelected);
	    	} else
			{
	    		ImageView image = (ImageView) fragmentTabHost.getTabWidget().getChildAt(3).findViewById(R.id.imageView);
				SetTabBackground(image, settingsTabUnselected);
			}
    	}
    }


    /**
     * Pressed highlight: light blue on ACTION_DOWN and white on ACTION_UP. Other actions, such as
     * ACTION_CANCEL, leave the current colour unchanged.
     */
    protected void OptionPressChangeColour(View view, MotionEvent motionEvent) {
    	switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			view.setBackgroundColor(getResources().getColor(R.color.LightBlue));
			break;
		case MotionEvent.ACTION_UP:
			view.setBackgroundColor(Color.WHITE);
			break;
		}
    }
    
    /**
     * nextInt(7) gives 0 to 6, so names have 3 to 9 letters from a to z, with the first letter
     * upper-cased; for example "qwe" becomes "Qwe".
     */
    protected String GetRandomName()
    {
        Random rand = new Random();
        int length = rand.nextInt(7) + 3;
        char[] c = "abcdefghijklmnopqrstuvwxyz".toCharArray();

        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            char character = c[random.nextInt(c.length)];
            sb.append(character);
        }
        String name =sb.toString();
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }
    
    /**
     * nextInt(99999999) + 1 gives 1 to 99999999. The number is appended without padding, so 42
     * gives the fixed prefix followed by "42", and lengths vary.
     */
    protected String GetRandomNumber()
    {
        Random rand = new Random();
        int number = rand.nextInt(99999999) + 1;
        return "+86392" + number;
    }
    
	/**
	 * Creates 1000 contacts, each with random first and last names and a random number, through
	 * one batch per contact.
	 */
	protected void AddContacts()
    {
        for (int i = 0; i < 1000; i++)
        {
            String first = GetRandomName();
            String last = GetRandomName();
            String displayName = first + " " + last;
            String mobileNumber = GetRandomNumber();
            AddContact(displayName, mobileNumber);
        }
    }
    
    /**
     * Inserts one raw contact with a null account type and name, plus optional name and phone
     * rows. withValueBackReference(..., 0) fills each data row's RAW_CONTACT_ID with the id
     * produced by operation 0 of the same batch. A failed batch is logged and shown as a toast.
     */
    protected void AddContact(String displayName, String mobileNumber)
    {
        ArrayList<ContentProviderOperation> contentProviderOperation = new ArrayList<ContentProviderOperation>();
 
        contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
 
        if (displayName != null)
        {
            contentProviderOperation.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                    .build());
        }
        
        if (mobileNumber != null) 
        {
            contentProviderOperation.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());    
        }
        
        try {
        	getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperation);
        } catch (Exception ex) {
        	Session.logMessage(logTag, "Exception adding contact", ex);
        	Toast.makeText(this, "Exception: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Counterpart of onPause, which sets the flag back to true.
    	CallManager.isAppHidden = false;
    	ContactsFragment.RefreshContacts();
    	
        boolean showTutorial;
        boolean seenTutorial;
        boolean shouldShowWelcome;
        boolean seenWelcome;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        boolean isV2 = Preferences.getBoolean(Preference.IsV2);
        
        boolean hasSentFirstTouch = Preferences.getBoolean(Preference.HasSentFirstTouch);
        // This method never sets HasSentFirstTouch itself, so the task starts on every resume
        // until something else sets the flag.
        if (!hasSentFirstTouch) {
        	FirstTouchDataTask firstTouchData = new FirstTouchDataTask(this);
        	firstTouchData.Execute();
        }
        
        
        shouldShowWelcome = getResources().getBoolean(R.bool.Preference_Should_Show_Welcome);
        seenWelcome = Preferences.getBoolean(Preference.HasSeenWelcomeScreen);
        
        // Only one path runs per resume: the welcome screen first, then registration when the
        // account is not configured, and otherwise the full main-screen work below.
        if (shouldShowWelcome && !seenWelcome) {
        	ShowWelcome();
        } else if (!Preferences.getBoolean(Preference.AlreadyConfigured)) {
        	ShowRegistrationIntent();
        } else {
			if (!isV2) {
				try {
					String user = "" + Preferences.getLong(Preference.UserExt);
					String pin = "" + Preferences.getLong(Preference.UserPIN);
				} catch (Exception ex) {
					Session.logMessage(logTag, "Exception migrating: " + ex.toString());
				}
			}
			
			// Manage the aliases for the user
			long userCallerID = Preferences.getLong(Preference.UserCID);
			// A caller ID of 0 means none is stored, so an alias is added only for a real caller
			// ID.
			if (userCallerID != 0) {
				Session.addAlias(userCallerID, Preferences.getLong(Preference.UserExt));
			}
			       
        	// The flag is set after the attempt, so the default stickers are written at most once.
        	if (!Preferences.getBoolean(Preference.HasCreatedDefeaultStickers)) {
        		WriteDefaultStickers();
        		Preferences.setBoolean(Preference.HasCreatedDefeaultStickers, true);
        	}
        	
        	// Replays the launching intent: it jumps to the requested tab, then runs the same
        	// handling as for intents delivered later, then clears the stored intent so the next
        	// resume does not replay it. Re-registration is triggered once per replayed intent.
        	Intent lastIntent = getIntent();
			if (lastIntent != null) {
				Bundle extras = lastIntent.getExtras();
				if (extras != null) {
					if (getIntent().hasExtra(MainActivity.EXTRA_GOTOTAB)) {
						int tab = extras.getInt(MainActivity.EXTRA_GOTOTAB);
						SetCurrentTab(tab);
					}
				}
				onNewIntent(lastIntent);
				setIntent(null);
				triggerReregistration();
			}	
	    	
    		showTutorial = getResources().getBoolean(R.bool.Preference_Should_Show_Tutorial);
    		seenTutorial = Preferences.getBoolean(Preference.HasSeenMainTutorial);
    		// The coach marks are shown at most once, because the seen flag is set right after
    		// they are started.
    		if (showTutorial && !seenTutorial) {
    			ShowCoachMarks();
    			Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
    		}
    		ShouldBlockUserPage();	
    		PageViewFragmentDisplay();
    		RunContactChecker();

    		// Caches the app-users list on a one-off background thread. shutdown lets the queued
    		// task finish and then ends the thread.
    		ExecutorService executor = Executors.newSingleThreadExecutor();
    		executor.execute(new Runnable() {
    			
    			public void run() {
    				ContactsFragment.cacheAppUsersList();
    			}
    		});
    		executor.shutdown();

    		ShouldShowDailyAdvert();
        }
    	
    }
    
    /**
     * One-shot request raised through CallManager.runContactChecker. A sync already in progress
     * suppresses a second checker, and the request is cleared in both cases, so a suppressed run
     * is not retried here.
     */
    public void RunContactChecker() {
    	if (CallManager.runContactChecker) {
    		if (Session.IsSynching() != true) {
	        	BulkContactCheckerTask2 contactChecker = new BulkContactCheckerTask2(this, false, false);
	        	contactChecker.Execute();
	        	Session.SetSynching(true);
    		}
        	CallManager.runContactChecker = false;
    	}
    }
    
    /**
     * Resets the backoff to 500 with multiplier 1, stops registration, and re-enables it two
     * seconds later on a scheduler thread. shutdown does not cancel the delayed task, because a
     * ScheduledThreadPoolExecutor by default still runs delayed tasks after shutdown.
     */
    public static void triggerReregistration()
    {
    	if (CallManager.registrationThread != null)
    	{
    		RegistrationThread_v2.backOffPause = 500;
    		RegistrationThread_v2.backOffMultiplier = 1;
    		CallManager.registrationThread.SetShouldRegister(false);
    		ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    		executor.schedule(new Runnable() {
    		  public void run() {
    			  CallManager.registrationThread.SetShouldRegister(true);
    		  }
    		}, 2, TimeUnit.SECONDS);
    		executor.shutdown();
    	}
    }
    
	@Override
	protected void onPause()
	{
		reselectAfterPause = true;
        CallManager.isAppHidden = true;
        Session.contactsChanged = true;
        buttonTopUp.setVisibility(View.GONE);        
		super.onPause();
	}
	
    @Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * No-op until the tab host exists.
	 */
	public static void SetCurrentTab(int tab) {
    	if (fragmentTabHost != null) {
    		fragmentTabHost.setCurrentTab(tab);
    	}
    }
    
    /**
     * Protected hook called by onCreate just before AddStandardTabs.
     */
    protected void SetTabClasses() {

        dialpadTabClass = DialpadFragment.class;
        messageConversationsTabClass = MessageConversationsFragment.class;
    	contactsTabClass = ContactsFragment.class;
        settingsTabClass = SettingsFragment.class;

	}


	/**
	 * Clears any existing tabs, then calls setup, which addTab requires. Tabs are added in the
	 * order call, messages, contacts, more; Change*, UpdateBadge and the connection-warning
	 * methods use those child indices 0 to 3.
	 */
	protected static void AddStandardTabs() {
		
		if (fragmentTabHost != null && fragmentTabHost.getTabWidget() != null) {
			fragmentTabHost.clearAllTabs();
		}
		
        fragmentTabHost.setup(instance, instance.getFragmentManager(), android.R.id.tabcontent);
        fragmentTabHost.getTabWidget().setDividerDrawable(null);	    
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec(RecentsFragmentTag).setIndicator(getTabIndicator(fragmentTabHost.getContext(), Text_Call, recentTabUnselected)), dialpadTabClass, null);	    
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec(ConversationsFragmentTag).setIndicator(getTabIndicator(fragmentTabHost.getContext(), Text_Messages, conversationsTabUnselected)), messageConversationsTabClass, null);
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec(ContactsFragmentTag).setIndicator(getTabIndicator(fragmentTabHost.getContext(), Text_Contacts, contactsTabUnselected)), contactsTabClass, null);	    
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec(SettingsFragmentTag).setIndicator(getTabIndicator(fragmentTabHost.getContext(), Text_More, settingsTabUnselected)), settingsTabClass, null);	    
	}
	
	
	/**
	 * Rebuilds the host with a single dialpad tab using the dialpadTab indicator, so indices 1 to
	 * 3 no longer exist until AddStandardTabs runs again.
	 */
	public static void ChangeToDialpadTab()
	{
			if (fragmentTabHost != null && fragmentTabHost.getTabWidget() != null) {
				fragmentTabHost.clearAllTabs();
			}
			
	        fragmentTabHost.setup(instance, instance.getFragmentManager(), android.R.id.tabcontent);
	        fragmentTabHost.getTabWidget().setDividerDrawable(null);	    
	        fragmentTabHost.addTab(fragmentTabHost.newTabSpec(RecentsFragmentTag).setIndicator(dialpadTab), DialpadFragment.class, null);	    
			
			View tab = fragmentTabHost.getChildAt(0);
			Button tabDialpadCall = (Button) tab.findViewById(R.id.tabDialpadCall);
			Button tabDialpadDelete = (Button) tab.findViewById(R.id.tabDialpadDelete);
	}
    
    /**
     * Hands off to Session.BlockUser when the BlockUser preference is set.
     */
    protected void ShouldBlockUserPage() {
        boolean block = Preferences.getBoolean(Preference.BlockUser);
        if (block) {
            Session.BlockUser();
        }
    }

    protected static boolean IsUserOptionsVisible() {
    	return false;
    }
    
    protected void ShowUserOptions() {
    	
    }
    
    protected void ToggleShowUserOptions() {
    	if (!IsUserOptionsVisible()) {
    		ShowUserOptions();
    	}
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		

		String[] sampleArray = { MENU_ITEM_TOP_UP_DISPLAY, MENU_ITEM_MY_ACCOUNT, MENU_ITEM_SETTINGS };
		for (int i = 0; i < sampleArray.length; i++) {
			menu.add(Menu.NONE, i, i, sampleArray[i]);
			MenuItem menuItem = menu.getItem(i);
			menuItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle() == MENU_ITEM_SETTINGS) {

		} else if (item.getTitle().toString().startsWith(MENU_ITEM_TOP_UP)) {
			CreditTopUp();
		} else if (item.getTitle() == MENU_ITEM_MY_ACCOUNT) {
			ShowMyAccount(this);
		} else if (item.getTitle() == MENU_ITEM_TRACKER) {
			ShowTracker(this);
		} else {
			return false;
		}
		
		return true;
	}
	
	public void ShowCoachMarks() {
		Intent coachMarksIntent = new Intent(this, TutorialActivity.class);
		startActivity(coachMarksIntent);
	}
	
	/**
	 * Both quick-screen helpers start their activity from the main instance, whatever screen the
	 * user is on.
	 */
	public static void ShowQuickMessageActivity() {
		MainActivity mainActivity = MainActivity.getInstance();
		Intent quickMessageIntent = new Intent(mainActivity, QuickMessageActivity.class);
		mainActivity.startActivity(quickMessageIntent);
	}
	
	public static void ShowQuickVoicemailActivity(Activity activity, boolean chooseContact) {
		Intent quickVoicemailIntent = new Intent(activity, QuickVoicemailActivity.class);	
    	Bundle bundle = new Bundle();
    	bundle.putBoolean(QuickVoicemailActivity.EXTRA_CHOOSE_CONTACT, chooseContact);
    	quickVoicemailIntent.putExtras(bundle);
		
		MainActivity mainActivity = MainActivity.getInstance();
		mainActivity.startActivity(quickVoicemailIntent);
	}
	
	/**
	 * The quick type is passed to the contact chooser in a "quickType" bundle string.
	 */
	public static void ShowQuickContactChoosterActivity(String quickType) {
		MainActivity mainActivity = MainActivity.getInstance();
		Intent quickContactChooserIntent = new Intent(mainActivity, QuickContactChooserActivity.class);	
    	Bundle bundle = new Bundle();
    	bundle.putString("quickType", quickType);
    	quickContactChooserIntent.putExtras(bundle);
		
		mainActivity.startActivity(quickContactChooserIntent);
	}
	
	public void ShowWelcome() {
		Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
		startActivity(welcomeIntent);
	}
	
	/**
	 * Opens the in-app web view, passing the URL and title as EXTRA_URL and EXTRA_TITLE.
	 */
	public static void OpenBrowser(Activity activity, String title, String url) {
		Intent webViewIntent = new Intent(activity, WebViewActivity.class);
		webViewIntent.putExtra("EXTRA_URL", url);
		webViewIntent.putExtra("EXTRA_TITLE", title);
		activity.startActivity(webViewIntent);
	}
	
	protected static void ShowHelp(Activity activity) {
		String FaqPage = activity.getResources().getString(R.string.faq_page);
		OpenBrowser(activity, "", FaqPage);
	}
	
	/**
	 * URL is account_page + me_page + "?cli=<ext>&pin=<pin>"; for example extension 4412345 and
	 * pin 1234 end in "?cli=4412345&pin=1234". Unset preferences read as 0.
	 */
	protected static void ShowMyAccount(Activity activity) {
		long number = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String MePage = activity.getResources().getString(R.string.me_page);
		OpenBrowser(activity, "", AccountPage + MePage + "?cli=" + number + "&pin=" + pin);
	}
	
	/**
	 * Same pattern as ShowMyAccount, with the purchase-number page and a localized title.
	 */
	public static void ShowRentNumberPage(Activity activity) {
		long number = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);
		String title = activity.getResources().getString(R.string.Text_Purchase_Number);
    	String AccountPage = activity.getResources().getString(R.string.account_page);
    	String PurchaseDIDPage = activity.getResources().getString(R.string.purchase_did_page);
		OpenBrowser(activity, title, AccountPage + PurchaseDIDPage + "?cli=" + number + "&pin=" + pin);
	}
	
	/**
	 * The history, rates, invite, feedback and share helpers below all build account_page + page +
	 * "?cli=<ext>&pin=<pin>" from the stored extension and PIN and open it untitled.
	 */
	protected static void ShowHistoryPage(Activity activity) {
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String HistoryPage = activity.getResources().getString(R.string.history_page);
		OpenBrowser(activity, "", AccountPage + HistoryPage + "?cli=" + userExt + "&pin=" + userPIN);
	}
	
	protected static void ShowRatesPage(Activity activity) {
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String RatesPage = activity.getResources().getString(R.string.rates_page);
		OpenBrowser(activity, "", AccountPage + RatesPage + "?cli=" + userExt + "&pin=" + userPIN);
	}

	protected static void ShowInvitePage(Activity activity) {
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String InvitePage = activity.getResources().getString(R.string.invite_page);
		OpenBrowser(activity, "", AccountPage + InvitePage + "?cli=" + userExt + "&pin=" + userPIN);
	}
	
	protected static void ShowFeedbackPage(Activity activity) {
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String FeedbackPage = activity.getResources().getString(R.string.feedback_page);
		OpenBrowser(activity, "", AccountPage + FeedbackPage + "?cli=" + userExt + "&pin=" + userPIN);
	}
	
	protected static void ShowSharePage(Activity activity) {
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String SharePage = activity.getResources().getString(R.string.share_page);
		OpenBrowser(activity, "", AccountPage + SharePage + "?cli=" + userExt + "&pin=" + userPIN);
	}
	
	/**
	 * Only the locale is sent, for example "?lang=en_GB" from Locale.toString(), with no account
	 * details.
	 */
	public static void ShowEULAPage(Activity activity) {

		String accountPage = activity.getResources().getString(R.string.account_page);
		String eulaPage = activity.getResources().getString(R.string.eula_page);
		String userLocale = Locale.getDefault().toString();
		OpenBrowser(activity, "", accountPage + eulaPage + "?lang=" + userLocale);
	}
	
	/**
	 * Same as the other account pages, with "&ver=" followed by Session.AppVersion appended.
	 */
	protected static void ShowAboutPage(Activity activity) {
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		String AccountPage = activity.getResources().getString(R.string.account_page);
		String Page = activity.getResources().getString(R.string.about_page);
		String Version = Session.AppVersion;
		OpenBrowser(activity, "", AccountPage + Page + "?cli=" + userExt + "&pin=" + userPIN + "&ver=" + Version);
	}
	
	/**
	 * The tracker page is used as a full URL on its own, without the account_page prefix.
	 */
	protected static void ShowTracker(Activity activity) {
		long number = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);
		String title = activity.getResources().getString(R.string.Text_Tracker);
    	String TrackerPage = activity.getResources().getString(R.string.tracker_page);
		OpenBrowser(activity, title, TrackerPage + "?cli=" + number + "&pin=" + pin);
	}
   
    /**
     * Shared by the top-up option, the balance button, the menu and the out-of-credit dialog.
     */
    protected void CreditTopUp() {
		Intent topupIntent = new Intent(this, SelectTopUpActivity.class);
		startActivity(topupIntent);
    }
    
    public static void ShowErrorDialog(Activity activity, String title, String message) {
    	if (activity != null) {
			AlertDialogError alertDialogError = new AlertDialogError(activity, title, message);
			alertDialogError.Show();
    	}
    }
    
    /**
     * Plays only when the RegistrationSound preference is on and the pool exists.
     */
    public static void PlayRegistrationSound() {
    	if (Preferences.getBoolean(Preference.RegistrationSound)) {
	        if (MainActivity.sounds != null) {
	        	MainActivity.sounds.play(registerSound, 1, 1, 1, 0, 1f);
	        }
    	}
    }
    
    public static void ShowMessageActivity(String userext, StartType startType, String filename, String searchString) {    
    	ShowMessageActivity(instance, userext, startType, filename, searchString);
    }
    
    /**
     * The start type is handed to MessagesActivity through a static setter before the launch. The
     * filename extra is added only when non-null, and the search extra only when non-empty.
     */
    public static void ShowMessageActivity(Activity activity, String userext, StartType startType, String filename, String searchString) {
		Intent messagesIntent = new Intent(activity, MessagesActivity.class);	
    	MessagesActivity.SetStartType(startType);
    	messagesIntent.putExtra("ARG_USEREXT", userext);
        if (filename != null) {
        	messagesIntent.putExtra("ARG_FILENAME", filename);
        }
        if (Strings.isNotNullAndNotEmpty(searchString)) {
        	messagesIntent.putExtra("ARG_SEARCH_STRING", searchString);
        }
        
        activity.startActivity(messagesIntent);
    }
       
	/**
	 * Looks for "<external storage>/Download/<app label>.apk". If the APK is present, it opens the
	 * package installer in a new task and finishes this activity; otherwise nothing happens.
	 */
	public void UpdateApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		final String appDir = Environment.getExternalStorageDirectory().getPath();
		final String location = appDir + "/Download/" + GetApkName();
		File file = new File(location);

		if (file.exists()) {

			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Returns the application label plus ".apk", or "(unknown).apk" when the package lookup fails.
	 */
	protected String GetApkName() {
	     PackageManager pm = getApplicationContext().getPackageManager();
	     ApplicationInfo ai;
	     try {
	         ai = pm.getApplicationInfo( this.getPackageName(), 0);
	     } catch (final PackageManager.NameNotFoundException e) {
	         ai = null;
	     }
	     final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
	     return applicationName + ".apk";
	}


	protected Fragment GetDialpadFragment(FragmentManager fragmentManager) {
    	return fragmentManager.findFragmentByTag(DialpadFragmentTag);
    }
    
    /**
     * Shows the balance on the top-up button, for example "12.50" followed by the units text.
     */
    public void ShowDialpad(FragmentManager fragmentManager) {
    	
    	String balance = ServerHub.userInfo.GetCreditDisplay() + " " + AppStrings.Text_Units;
    	buttonTopUp.setVisibility(View.VISIBLE);
    	buttonTopUp.setText(balance);
    	
        fragmentManager.beginTransaction()
    		.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		
    }
    
    public static void HideIfVisible() {
    	
    }
    
    public void ShowBilling() {
        Intent billingIntent = new Intent(this, GoogleInAppPurchasesActivity.class);
		startActivity(billingIntent);
    }
    

	/**
	 * No null check: this throws if called before onCreate has set the tab host.
	 */
	public static int GetSelectedTab() {
		return fragmentTabHost.getCurrentTab();		
	}
    
    /**
     * Each resource read has its own try block with a fallback (country code 0, echo cancel false,
     * ringing timeout 120, sponsors true), so one missing resource does not skip the later
     * defaults.
     */
    protected void SetDefaultSettings() {
    	try {
	    	int countryCode = getResources().getInteger(R.integer.Preference_Default_Country_Code);
	    	Preferences.setInt(Preference.CountryCode, countryCode);
    	} catch (Exception ex) {
    		Session.logMessage(logTag, "Error loading Default Country Code", ex);
    		Preferences.setInt(Preference.CountryCode, 0);
    	}
    	
    	try {
    		boolean echoCancel = getResources().getBoolean(R.bool.Preference_Default_Echo_Cancel);
	        Preferences.setBoolean(Preference.EchoCancel, echoCancel);
    	} catch (Exception ex) {
    		Session.logMessage(logTag, "Error Loading Echo Cancel value", ex);
    		Preferences.setBoolean(Preference.EchoCancel, false);
    	}
    	
    	try {
	    	int ringingTimeout = getResources().getInteger(R.integer.Preference_Ringing_Timeout);
	    	Preferences.setInt(Preference.RingingTimeout, ringingTimeout);
    	} catch (Exception ex) {
    		Session.logMessage(logTag, "Error Loading ringing timeout value", ex);
    		Preferences.setInt(Preference.RingingTimeout, 120);
    	}
    	
    	try {
        	boolean showSponsorsByDefault = getResources().getBoolean(R.bool.Preference_Show_Sponsors);
            Preferences.setBoolean(Preference.ShowSponsorOffers, showSponsorsByDefault);
    	} catch (Exception ex) {
    		Session.logMessage(logTag, "Invalid Preference_Show_Sponsors value", ex);
            Preferences.setBoolean(Preference.ShowSponsorOffers, true);
    	}
    	
    	
    	// Satellite builds default to call quality 0 and others to 2.
    	if (Session.isSatelliteApp != true) {
			Preferences.setInt(Preference.CallQuality, 2);
    	} else {
    		Preferences.setInt(Preference.CallQuality, 0);
    	}
		
		Preferences.setBoolean(Preference.DoNotDisturb, false);
        Preferences.setInt(Preference.DtxSkip, 100);
        Preferences.setBoolean(Preference.RegisterForMessages, true);
        Preferences.setBoolean(Preference.AutoUploadVoicemails, true);
        Preferences.setInt(Preference.EchoTailLength, 800);
        Preferences.setInt(Preference.EchoDelayBufferSize, 24);
        Preferences.setBoolean(Preference.CaptureSMS, true);
        
        Preferences.setBoolean(Preference.SendTypingAndSeen, true);
    }
    
    /**
     * Repairs non-positive numeric preferences: echo tail 800, delay buffer 24, and max upload 512
     * * 1024 = 524288 bytes. The ringing timeout is re-read from resources on every launch, and
     * satellite builds are forced back to quality 0.
     */
    private void VerifySettings() {
    	if (Preferences.getInt(Preference.EchoTailLength) <= 0) {
			Preferences.setInt(Preference.EchoTailLength, 800);
		}
		
		if (Preferences.getInt(Preference.EchoDelayBufferSize) <= 0) {
			Preferences.setInt(Preference.EchoDelayBufferSize, 24);
		}
		
		if (Preferences.getInt(Preference.MaxUploadMessageBytes) <= 0) {
			Preferences.setInt(Preference.MaxUploadMessageBytes, 512 * 1024);
		}
		
		// SendSyncPacket is defaulted to true only once; the Set flag keeps later user changes.
		if (!Preferences.getBoolean(Preference.SendSyncPacketSet))
        {
			Preferences.setBoolean(Preference.SendSyncPacket, true);
			Preferences.setBoolean(Preference.SendSyncPacketSet, true);
        }
		
		try {
	    	int ringingTimeout = getResources().getInteger(R.integer.Preference_Ringing_Timeout);
	    	Preferences.setInt(Preference.RingingTimeout, ringingTimeout);
    	} catch (Exception ex) {
    		Session.logMessage(logTag, "Error Loading ringing timeout value", ex);
    		Preferences.setInt(Preference.RingingTimeout, 120);
    	}

    	if(Session.isSatelliteApp == true) {
			Preferences.setInt(Preference.CallQuality, 0);
    	}
    }
    
	public static void ShowDialpadTab() {
		fragmentTabHost.getTabWidget().setVisibility(View.GONE);
	}
	
	public static void HideDialpadTab() {
		fragmentTabHost.getTabWidget().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Posts to the UI thread, so it may be called from any thread. A count above zero shows the
	 * number, for example 3 shows "3"; zero or less hides the badge.
	 */
	protected static void UpdateBadge(final int tab, final int count) {
		if (instance != null) {
			instance.runOnUiThread(new Runnable() {
			    public void run() {
			    	TextView textViewBadge = (TextView) fragmentTabHost.getTabWidget().getChildAt(tab).findViewById(R.id.textViewBadge);
			    	if (count > 0) {
			    		textViewBadge.setVisibility(View.VISIBLE);
			    		textViewBadge.setText(String.valueOf(count));
			    	} else {
			    		textViewBadge.setVisibility(View.GONE);
			    	}
			    }
			});
		}
	}
	
	/**
	 * Badge on tab 1 (messages) with the unread total from Session.
	 */
	public static void UpdateUnreadMessagesBadge() {
		int unreadMessages = Session.GetUnreadMessageCount();
		UpdateBadge(1, unreadMessages);
	}
	
	/**
	 * Badge on tab 0 (calls) with the missed-call total.
	 */
	public static void UpdateMissedCallsBadge() {
		int missedCalls = UserNotification.GetMissedCallCount();
		UpdateBadge(0, missedCalls);
	}
	
	/**
	 * Same API-level split as the tab indicators: setBackground on API 16 and later, the
	 * deprecated call before that.
	 */
	@SuppressLint("NewApi")
	public static void SetTabBackground(ImageView imageView, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
        	imageView.setBackground(drawable);
        } else {
        	imageView.setBackgroundDrawable(drawable);
        }
	}
	
	/**
	 * Both methods set tab 0's icon and title for the dialpad state: restore with the show text,
	 * or minimise with the hide text.
	 */
	public static void ShowTabDialpadRestore() {
		ImageView recTabImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imageView);
		SetTabBackground(recTabImageView, dialpadRestore);
		TextView textViewTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.textViewTitle);
		textViewTitle.setText(Text_Show_Dialpad);
	}
	
	public static void ShowTabDialpadMinimise() {
		ImageView recTabImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imageView);
		SetTabBackground(recTabImageView, dialpadMinimise);
		TextView textViewTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.textViewTitle);
		textViewTitle.setText(Text_Hide_Dialpad);
	}
	
	/**
	 * Only the icon set by the show methods survives here, because the title they set is
	 * overwritten with Text_Call below. Tabs 1 to 3 get their unselected icons and colours.
	 */
	protected void ChangeRecents() {		
		if (IsDialpadMinimzed) {
			ShowTabDialpadRestore();
		} else {
			ShowTabDialpadMinimise();
		}
		
		TextView textViewRecentsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.textViewTitle);	
		textViewRecentsTitle.setTextColor(ColourSelected);
		textViewRecentsTitle.setText(Text_Call);
		
		ImageView conversationsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(1).findViewById(R.id.imageView);
		SetTabBackground(conversationsImageView, conversationsTabUnselected);
		TextView textViewConversatsionsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(1).findViewById(R.id.textViewTitle);
		textViewConversatsionsTitle.setTextColor(ColourUnselected);
		
		ImageView contactsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(2).findViewById(R.id.imageView);
		SetTabBackground(contactsImageView, contactsTabUnselected);
		TextView textViewContactsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(2).findViewById(R.id.textViewTitle);
		textViewContactsTitle.setTextColor(ColourUnselected);
		
		ImageView settingsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(3).findViewById(R.id.imageView);
		SetTabBackground(settingsImageView, settingsTabUnselected);
		TextView textViewSettingsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(3).findViewById(R.id.textViewTitle);
		textViewSettingsTitle.setTextColor(ColourUnselected);

    }
	
	/**
	 * Each Change* method marks its own tab selected and the other three unselected. Tab 0 also
	 * gets the plain recents icon and its title reset to Text_Call, which drops any dialpad show
	 * or hide wording.
	 */
	protected static void ChangeConversations() {
		ImageView recentsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imageView);
		SetTabBackground(recentsImageView, recentTabUnselected);
		TextView textViewRecentsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.textViewTitle);
		textViewRecentsTitle.setTextColor(ColourUnselected);
		textViewRecentsTitle.setText(Text_Call);
		
		ImageView conversationsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(1).findViewById(R.id.imageView);
		SetTabBackground(conversationsImageView, conversationsTabSelected);
		TextView textViewConversatsionsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(1).findViewById(R.id.textViewTitle);
		textViewConversatsionsTitle.setTextColor(ColourSelected);
		
		ImageView contactsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(2).findViewById(R.id.imageView);
		SetTabBackground(contactsImageView, contactsTabUnselected);
		TextView textViewContactsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(2).findViewById(R.id.textViewTitle);
		textViewContactsTitle.setTextColor(ColourUnselected);
		
		ImageView settingsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(3).findViewById(R.id.imageView);
		SetTabBackground(settingsImageView, settingsTabUnselected);
		TextView textViewSettingsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(3).findViewById(R.id.textViewTitle);
		textViewSettingsTitle.setTextColor(ColourUnselected);

    }
	
	protected static void ChangeContacts() {	
		ImageView recentsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imageView);
		SetTabBackground(recentsImageView, recentTabUnselected);
		TextView textViewRecentsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.textViewTitle);
		textViewRecentsTitle.setTextColor(ColourUnselected);
		textViewRecentsTitle.setText(Text_Call);
		
		ImageView conversationsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(1).findViewById(R.id.imageView);
		SetTabBackground(conversationsImageView, conversationsTabUnselected);
		TextView textViewConversatsionsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(1).findViewById(R.id.textViewTitle);
		textViewConversatsionsTitle.setTextColor(ColourUnselected);
		
		ImageView contactsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(2).findViewById(R.id.imageView);
		SetTabBackground(contactsImageView, contactsTabSelected);
		TextView textViewContactsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(2).findViewById(R.id.textViewTitle);
		textViewContactsTitle.setTextColor(ColourSelected);
		
		ImageView settingsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(3).findViewById(R.id.imageView);
		SetTabBackground(settingsImageView, settingsTabUnselected);
		TextView textViewSettingsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(3).findViewById(R.id.textViewTitle);
		textViewSettingsTitle.setTextColor(ColourUnselected);

    }
	
	protected static void ChangeSettings() {	
		ImageView recentsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.imageView);
		SetTabBackground(recentsImageView, recentTabUnselected);
		TextView textViewRecentsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(0).findViewById(R.id.textViewTitle);
		textViewRecentsTitle.setTextColor(ColourUnselected);
		textViewRecentsTitle.setText(Text_Call);
		
		ImageView conversationsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(1).findViewById(R.id.imageView);
		SetTabBackground(conversationsImageView, conversationsTabUnselected);
		TextView textViewConversatsionsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(1).findViewById(R.id.textViewTitle);
		textViewConversatsionsTitle.setTextColor(ColourUnselected);
		
		ImageView contactsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(2).findViewById(R.id.imageView);
		SetTabBackground(contactsImageView, contactsTabUnselected);
		TextView textViewContactsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(2).findViewById(R.id.textViewTitle);
		textViewContactsTitle.setTextColor(ColourUnselected);
	
		ImageView settingsImageView = (ImageView) fragmentTabHost.getTabWidget().getChildAt(3).findViewById(R.id.imageView);
		SetTabBackground(settingsImageView, settingsTabSelected);
		TextView textViewSettingsTitle = (TextView) fragmentTabHost.getTabWidget().getChildAt(3).findViewById(R.id.textViewTitle);
		textViewSettingsTitle.setTextColor(ColourSelected);

    }
	 
	/**
	 * Clears the backgrounds of the four tab views themselves, not of their inner image views.
	 */
	@SuppressLint("NewApi")
	protected static void ResetTabs() {
		fragmentTabHost.getTabWidget().getChildAt(0).setBackground(null);	
		fragmentTabHost.getTabWidget().getChildAt(1).setBackground(null);
		fragmentTabHost.getTabWidget().getChildAt(2).setBackground(null);
		fragmentTabHost.getTabWidget().getChildAt(3).setBackground(null);	
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    /**
     * Hides the soft keyboard in all three fragments that have search or text input.
     */
    protected static void PageViewFragmentDisplay() {
    	MessageConversationsFragment.HideKeyboard();
    	ContactsFragment.HideKeyboard();
    	DialpadFragment.HideKeyboard();
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			super.onNewIntent(intent);
			
			
			String action = intent.getAction();

			if (action != null) {
			
				// Dial requests from other apps are ignored while a call is already in progress.
				if (action.equalsIgnoreCase(ExternalCallMessage) || 
						action.equalsIgnoreCase(Intent.ACTION_CALL) ||
						action.equalsIgnoreCase(Intent.ACTION_DIAL)) {
					if (!Session.IsCallInProgress()) {
						HandleCallFromDialler(intent);
					}
		        } else if (action.equalsIgnoreCase(OpenAppFromWebLink)) {
		        	String data = intent.getDataString();
		        	if (data.contains(AppProtocolLink)) {
		        		data = data.replace(AppProtocolLink, "");
		        		if (data.contains(provision)) {
		        			data = data.replace(provision, "");
			        		if (data.contains(webtoken)) {
			        			data = data.replace(webtoken, "");
			        			String token = data;
			        			ShowProvisioningIntent(token);
			        		}
		        		}
		        	}

		        } else if (action.equalsIgnoreCase(ACTION_CREATE_CALL)) {
		        	if (!Session.IsCallInProgress()) {
		        		// The number is wrapped into a tel: URI so HandleCallFromDialler can strip
		        		// the scheme the same way as for system dial intents; for example "0123"
		        		// becomes "tel:0123".
		        		HandleCallFromDialler(intent.setData(Uri.parse("tel:" + intent.getStringExtra(EXTRA_CREATE_CALL))));
		        	}
		        } else if (action.equalsIgnoreCase(Intent.ACTION_SEND) && intent.hasExtra(Intent.EXTRA_STREAM)) {
		            Bundle extras = intent.getExtras();
		
		            Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
		    
		            if (uri != null) {
		            	String filename = Convert.GetFilePathFromURI(this, uri);
		            	if (filename != null) {
		            		ShowMessageActivity("", StartType.SHARED_FILE, filename, null);
		            	}
		            }
		        } else if (action.equalsIgnoreCase(Intent.ACTION_SEND)) {
		        	String mimeType = intent.getType();
		        	if (mimeType.startsWith("text/")) {
		        		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		        		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		        		
		        		// The subject, when present, is put in parentheses before the text; for
		        		// example subject "Hi" and text "See you" give "(Hi) See you".
		        		String messageString = "";
		        		if (subject != null && !subject.equalsIgnoreCase("")) {
		        			messageString += "(" + subject + ") ";
		        		}
		        		messageString += text;
		            	ShowMessageActivity("", StartType.SHARED_MESSAGE, messageString, null);
		        	} else if (mimeType.startsWith("image/") ||
		            		   mimeType.startsWith("video/")) {
		        		Bundle extras = intent.getExtras();     
		                Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
		        		if (uri != null) {
		                	String filename = Convert.GetFilePathFromURI(this, uri);
		                	if (filename != null) {
		                		ShowMessageActivity("", StartType.SHARED_FILE, filename, null);
		                	}
		                }
		        	}     
		        } else if (action.equalsIgnoreCase("IMissedCallNotify")) {
		        	if (intent.hasExtra(EXTRA_CONTACT_USEREXT)) {
		        		String newContact = intent.getExtras().getString(EXTRA_CONTACT_USEREXT);
		        		UserNotification.ResetMissedCalls(newContact);
		        	}
		        	SetCurrentTab(0);
		        	
		        } else if (action.equalsIgnoreCase("INewAdvertNotify")) {
		        	ShowGiftCentre(this);
		        } else if (action.equalsIgnoreCase("INewTextMessageNotify")
		        		|| action.equalsIgnoreCase("INewVoicemailNotify")) {
		        	String userext = "";
		        	if (intent.hasExtra(EXTRA_CONTACT_USEREXT)) {
		        		userext = intent.getExtras().getString(EXTRA_CONTACT_USEREXT);
		        		
		        		try {
		        			long longNumber = Long.valueOf(Session.RemoveInvalidLongDigits(userext));
		        			userext = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(longNumber));
		        			if (userext != null) {
		        				if (userext.startsWith("00")) {
					        		userext = userext.replaceFirst("00", "+");
					        	}
		        			}		        			
		        		} catch (NumberFormatException ex) {
		        		}
		        		
		        		String newContact;
		        		
		        		// Email addresses are used as they are; anything else goes through inbound
		        		// number completion.
		        		if (ViewContactActivity.isAnEmailAddress(userext)) {
		        			newContact = userext;
		        		} else {
		        			newContact = ServerHub.callDetails.CompleteInboundPhoneNumber(userext);
		        		}
		        		ShowMessageActivity(newContact, StartType.MESSAGE, null, null);
		        	}
		        	
		        	// Runs even without the contact extra, in which case an empty extension is
		        	// passed.
		        	UserNotification.ResetNewMessages(userext);
		        } else if (action.equalsIgnoreCase("IOngoingCallNotify")) {
	            	Intent callIntent = new Intent(this, CallActivity.class);
					startActivity(callIntent);
					UserNotification.ClearOngiongCallNotification(this);
		        }
			}
		}
	}
	
	
	/**
	 * Inner class, so it calls the outer activity's getPackageName, getSharedPreferences and
	 * isFinishing.
	 */
	private class HorizonLicenseCheckerCallback implements LicenseCheckerCallback {
    	
		/**
		 * Rebuilds the same key material CheckLicence used (SALT, package name, Session.IMEI) so
		 * it can read the values the policy stored. A missing response reads as RETRY, and a
		 * missing timestamp reads as "0", meaning the epoch. The status and GMT time string are
		 * published in Session.
		 */
		public void SaveLicenceDetails() {
			if (SALT == null) {
			    SecureRandom random = new SecureRandom();
				SALT = new byte[20];
				random.nextBytes(SALT);
			}
        	
        	String deviceId = Session.IMEI;
	
        	AESObfuscator obfuscator = new AESObfuscator(SALT, getPackageName(), deviceId);
	
        	SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	        PreferenceObfuscator preferences = new PreferenceObfuscator(sp, obfuscator);
	
	        int lastResponse = Integer.parseInt(preferences.getString(PREF_LAST_RESPONSE, Integer.toString(ServerManagedPolicy.RETRY)));
	        long validityTimestamp = Long.parseLong(preferences.getString(PREF_VALIDITY_TIMESTAMP, DEFAULT_VALIDITY_TIMESTAMP));
	        
	        Calendar c = Calendar.getInstance();
	        c.setTimeInMillis(validityTimestamp);
	        String dateString = Convert.GetGMTString(c);
	        
	        Session.LicenceStatus = lastResponse;
	        Session.LicenceTimeStamp = dateString;
	        Session.logMessage(logTag, "Timestamp: " + dateString);
		}
		
		@Override
		public void allow(int reason) {
			
			Preferences.setBoolean(Preference.LicenceCheckSuccessful, true);

        	SaveLicenceDetails();
		}

		@Override
		public void dontAllow(int reason) {
        	SaveLicenceDetails();

        	if(isFinishing() != true) {
				
	        	if (reason == ServerManagedPolicy.RETRY) {
	        		Preferences.setBoolean(Preference.LicenceCheckSuccessful, true);
	        	} else {
        			TerminateAccount();
        			ShowInvalidLicence(instance);
	        	}
        	}
		}

		@Override
		public void applicationError(int errorCode) {
			//Throw up an error screen for the user to inform them.
			ShowLicenceCheckFailed(instance);
		}
    }
	
	
	/**
	 * Update opens the store details page for Session.PackageName and Close does nothing extra;
	 * either choice finishes the main instance rather than the activity the dialog was shown on.
	 */
	protected static class AlertDialogWrongVersion extends AlertDialogConfirmCancel {

		public AlertDialogWrongVersion(Activity activity, String title, String message) {
			super(activity, title, message);
			buttonOk.setText(Text_Update);
			buttonCancel.setText(Text_Close);
		}

		@Override
		public void Confirm() {
			super.Confirm();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + Session.PackageName));
			getInstance().startActivity(intent);
			getInstance().finish();
		}
		
		@Override
		public void Cancel() {
			super.Cancel();
			getInstance().finish();
		}
	}
	
	/**
	 * The buttons read Invite and OK. Only Invite sends the SMS invitation to the stored number,
	 * and the dialog may be cancelled.
	 */
	protected static class AlertDialogInviteUser extends AlertDialogConfirmCancel {
		protected String number;

		public AlertDialogInviteUser(Activity activity, String title, String message, String number) {
			super(activity, title, message);
			SetCanCancel(true);	
			this.number = number;
			buttonOk.setText(Text_Invite);
			buttonCancel.setText(Text_OK);
		}

		@Override
		public void Confirm() {
			super.Confirm();
			InviteUser(number);
		}
	}
	
	/**
	 * Inner class, so Confirm can call CreditTopUp on the outer activity before the base confirm
	 * handling runs. ShowMessageOutOfCredit builds it through instance.new.
	 */
	protected class AlertDialogOutOfCreditMain extends AlertDialogOutOfCredit {

		public AlertDialogOutOfCreditMain(Activity activity, String title, String message) {
			super(activity, title, message);

		}

		@Override
		public void Confirm() {
			MainActivity.this.CreditTopUp();
			super.Confirm();
		}
	}
	
	/**
	 * Update opens the given URL without finishing; Close finishes the main instance.
	 */
	protected static class AlertDialogWrongVersionWithUrl extends AlertDialogConfirmCancel {
		protected String url;

		public AlertDialogWrongVersionWithUrl(Activity activity, String title, String message, String url) {
			super(activity, title, message);
			this.url = url;
			buttonOk.setText(Text_Update);
			buttonCancel.setText(Text_Close);
		}

		@Override
		public void Confirm() {
			super.Confirm();
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			getInstance().startActivity(intent);
		}
		
		@Override
		public void Cancel() {
			super.Cancel();
			getInstance().finish();
		}
	}

	
	/**
	 * Inherits AlertDialogWrongVersion's actions with a Buy label, so Buy opens the store page and
	 * finishes the main instance.
	 */
	protected static class AlertDialogInvalidLicence extends AlertDialogWrongVersion {
		public AlertDialogInvalidLicence(Activity activity, String title, String message) {
			super(activity, title, message);
			buttonOk.setText(Text_Buy);
			buttonCancel.setText(Text_Close);
		}
	}
	
	/**
	 * Retry calls CheckLicence again; Close finishes the main instance.
	 */
	protected static class AlertDialogLicenceCheckFailed extends AlertDialogConfirmCancel {
		public AlertDialogLicenceCheckFailed(Activity activity, String title, String message) {
			super(activity, title, message);
			buttonOk.setText(Text_Retry);
			buttonCancel.setText(Text_Close);
		}
		
		@Override
		public void Confirm() {
			super.Confirm();
			CheckLicence();
		}
		
		@Override
		public void Cancel() {
			super.Cancel();
			getInstance().finish();
		}
	}
	
	/**
	 * Enable clears Do Not Disturb and restarts registration; Disable only runs the base cancel.
	 */
	protected static class AlertDialogAutoRegistration extends AlertDialogConfirmCancel {
		public AlertDialogAutoRegistration(Activity activity, String title, String message) {
			super(activity, title, message);
			buttonOk.setText(Text_Enable);
			buttonCancel.setText(Text_Disable);
		}
		
		@Override
		public void Confirm() {
			super.Confirm();
			Preferences.setBoolean(Preference.DoNotDisturb, false);
			triggerReregistration();
		}
		
	}
    
	/**
	 * Zeroes the stored credentials and terminal PINs, turns Do Not Disturb on, and clears
	 * AlreadyConfigured, so the next onResume takes the registration path. Local database contents
	 * are cleared as well.
	 */
	public static void TerminateAccount() {
    	Preferences.setLong(Preference.UserExt, 0);
		Preferences.setLong(Preference.UserPIN, 0);

    	Preferences.setString(Preference.TerminalID, "");
    	
    	Preferences.setLong(Preference.BillingID, 0);
    	Preferences.setLong(Preference.TerminalPin1, 0);
    	Preferences.setLong(Preference.TerminalPin2, 0);
    	Preferences.setLong(Preference.TerminalPin3, 0);
    	
    	Preferences.setBoolean(Preference.DoNotDisturb, true);
    	Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
    	Preferences.setBoolean(Preference.AlreadyConfigured, false);
    	AppDb.CleanDb();
    }
    
	/**
	 * The dialog factories below do nothing when given a null activity.
	 */
	public static void ShowInvalidLicence(Activity activity) {
		if (activity != null) {
			AlertDialogInvalidLicence alertDialog = new AlertDialogInvalidLicence(activity, "", Error_Invalid_Licence);
			alertDialog.Show();
		}
	}
	
	public static void ShowLicenceCheckFailed(Activity activity) {
		if (activity != null) {
			AlertDialogLicenceCheckFailed alertDialog = new AlertDialogLicenceCheckFailed(activity, "", Error_Licence_Check_Failed);
			alertDialog.Show();
		}
	}
	
	public static void ShowWrongVersion(Activity activity) {
		if (activity != null) {
			String title = Session.AppName + " " + Text_App_Out_Of_Date;
			AlertDialogWrongVersion alertDialog = new AlertDialogWrongVersion(activity, title, Text_Application_Out_Of_Date_Message);
			alertDialog.Show();
		}
	}
	public static void ShowWrongVersionWithUrl(Activity activity, String message, String url) {
		if (activity != null) {
			String title = Session.AppName + " " + Text_App_Out_Of_Date;
			AlertDialogWrongVersionWithUrl alertDialog = new AlertDialogWrongVersionWithUrl(activity, title, message, url);
			alertDialog.Show();
		}
	}
	

	/**
	 * Restarts registration with a fresh backoff and tells the user the session expired.
	 */
	public static void HandleSessionExpired(Activity activity) {
		triggerReregistration();
        ShowToast(activity, R.string.Text_Session_Expired_Message);
	}
	
	public static void ShowToast(Activity activity, int messageID) {
		Toast message = Toast.makeText(activity, messageID, Toast.LENGTH_LONG);
		message.setDuration(Toast.LENGTH_LONG);
		message.show();
	}
	
	protected void ShowRegistrationIntent() {
		Intent registerIntent = new Intent(this, NewRegisterActivity.class);
		startActivityForResult(registerIntent, AutoProvisionCode);
    }
	
	/**
	 * Launches the activity whose class name comes from a resource, inside this package;
	 * REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
	 * startActivity only queues the launch, so when called on the UI thread the token is set
	 * before that activity's lifecycle runs.
	 */
	public static void ShowProvisioningIntent(String token) {
		String className = getInstance().getResources().getString(R.string.Preference_Provisioning_Class_Name);

		Intent info = new Intent("intent.my.action");
		info.setComponent(new ComponentName(getInstance().getPackageName(), className));
		info.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getInstance().startActivity(info);
		NewRegisterActivity.SetToken(token);
	}
	
	
	/**
	 * Offline devices get a message instead of a call. Otherwise the scheme is stripped (for
	 * example "tel:+4420" gives "+4420"), invalid digits are cleaned, and the country-code prompt
	 * comes first. That prompt remembers the number and resumes the call itself. Next comes the
	 * credit check, and only then CreateCall. Any exception is logged and swallowed.
	 */
	public void HandleCallFromDialler(Intent intent) {
		try { 
			if (Session.IsOnline() != true) {
				ShowMessageWithOk(Text_No_Internet_Connection);
			} else {
			
				String scheme = intent.getScheme() + ":";
				String phoneNumber = intent.getDataString().replace(scheme, "");
				
				phoneNumber = Session.ReplaceInvalidDigits(phoneNumber);
				
		    	if (!PromptForCountryCode(this, phoneNumber, OperationCreateCall)) {
		    		if (!AlertNoCredit(this, null, phoneNumber)) {
		    			CreateCall(this, phoneNumber, true);		
		    		}
		    	}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "HandlerCallFromDialler", ex);
		}
	}
	
	public static boolean AlertNoCredit(Activity activity, Fragment thisFragment, String numberDialled) {
		boolean alert = false;
		boolean numberIsNotFree = true;
		
		numberDialled = Session.ReplaceInvalidDigits(numberDialled);
		
		// A leading international "00" is removed so the number matches the free list; for example
		// "0044123" compares as "44123".
		if (numberDialled.startsWith("00")) {
			numberDialled = numberDialled.substring(2, numberDialled.length());
		}
		float creditBalance = ServerHub.userInfo.GetCreditBalance();
		float tcpMinUnits   = ServerHub.userInfo.getTcpMinUnits();
		boolean isPrepaid   = ServerHub.userInfo.isPrepaid;
		String freeCallNumbers = Preferences.getString(Preference.FreeCallNumbers);
		
        if (Strings.isNullOrWhitespace(freeCallNumbers)) {
            numberIsNotFree = true;
        } else {
		    // The free list is split on commas without trimming, so "44123, 800" holds " 800" with
		    // its space. Example: list "44123,800" and dialled "0044123" is free, so no alert is
		    // shown.
		    List<String> items = Arrays.asList(freeCallNumbers.split(","));
		    numberIsNotFree = !items.contains(numberDialled);
		} 
		
		// An alert needs all of these: a prepaid account, a non-free number, a balance at or below
		// zero, and a positive TCP minimum-units setting. Without an activity the error is shown
		// through the fragment instead.
		if (isPrepaid && numberIsNotFree && (creditBalance <= 0 && tcpMinUnits > 0)) {
			if (activity == null) {
				ShowMessageError(thisFragment, AppStrings.Error_Out_Of_Credit);
			} else {
				ShowMessageError(activity, AppStrings.Error_Out_Of_Credit);
			}
			
			alert = true;
		}
		return alert;
	}
	
	public static boolean ShowMessageError(Fragment fragment, String message) {
		return ShowMessageWithOk(fragment, AppStrings.Error_Error, message);
	}
	
	/**
	 * At most one OK dialog fragment is visible at a time. It returns true only when a new one was
	 * shown, which also needs the fragment to be attached to an activity and a fragment manager.
	 */
	public static boolean ShowMessageWithOk(Fragment fragment, String title, String message) {
		boolean result = false;
		
		if (dialogFragmentOk == null || !dialogFragmentOk.isVisible()) {
			if (fragment.getActivity() != null) {
				if (fragment.getFragmentManager() != null) {	
					dialogFragmentOk = AlertDialogFragmentOk.newInstance(1);
					dialogFragmentOk.SetTitle(title);
					dialogFragmentOk.SetMessage(message);
					dialogFragmentOk.show(fragment.getFragmentManager(), "AlertDialogOk");
					result = true;	
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Same single-visible rule as ShowMessageWithOk, for the confirm/cancel dialog fragment.
	 */
	public static boolean ShowMessageWithConfirmCancel(Fragment fragment, String title, String message) {
		boolean result = false;
		
		if (dialogFragmentConfirmCancel == null || !dialogFragmentConfirmCancel.isVisible()) {
			if (fragment.getActivity() != null) {
				if (fragment.getFragmentManager() != null) {	
					dialogFragmentConfirmCancel = AlertDialogFragmentConfirmCancel.newConfirmCancelInstance(1);
					dialogFragmentConfirmCancel.SetTitle(title);
					dialogFragmentConfirmCancel.SetMessage(message);
					dialogFragmentConfirmCancel.show(fragment.getFragmentManager(), "AlertDialogConfirmCancel");
					result = true;	
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Needs a live main instance, because the inner dialog class is built through instance.new.
	 */
	public static void ShowMessageOutOfCredit(Activity activity, String message) {
		if (activity != null && !activity.isFinishing()) {
			AlertDialogOutOfCreditMain alertDialogOutOfCredit = instance.new AlertDialogOutOfCreditMain(activity, "", message);
			alertDialogOutOfCredit.Show();
		}
	}
	
	public static void ShowMessageWithOk(Activity activity, String message) {
		if (activity != null && !activity.isFinishing()) {
			AlertDialogOk alertDialogOk = new AlertDialogOk(activity, "", message);
			alertDialogOk.Show();
		}
	}
	
	public static void ShowMessageWithOk(Activity activity, String title, String message) {
		if (activity != null && !activity.isFinishing()) {
			AlertDialogOk alertDialogOk = new AlertDialogOk(activity, title, message);
			alertDialogOk.Show();
		}
	}
	
	public static void ShowMessageConfimCancel(Activity activity, String title, String message) {
		if (activity != null && !activity.isFinishing()) {
			AlertDialogConfirmCancel alertDialogConfirmCancel = new AlertDialogConfirmCancel(activity, title, message);
			alertDialogConfirmCancel.Show();
		}
	}
	
	public static void ShowMessageEntry(Activity activity, String title, String message) {
		if (activity != null && !activity.isFinishing()) {
			AlertDialogEntry alertDialogOk = new AlertDialogEntry(activity, title, message);
			alertDialogOk.Show();
		}
	}
	
	public static void ShowMessageError(Activity activity, String message) {
		ShowMessageWithOk(activity, AppStrings.Error_Error, message);
	}
	
	/**
	 * The message helpers without an activity show on the main instance; the one-argument form
	 * uses the title "Information".
	 */
	public static void ShowTitleMessageWithOk(String title, String message) {
		ShowMessageWithOk(MainActivity.getInstance(), title, message);
	}
	
	public static void ShowMessageWithOk(String message) {
		ShowMessageWithOk(MainActivity.getInstance(), "Information", message);
	}
	

	/**
	 * A stored country code of 0 means none is set. The prompt is shown and the number remembered
	 * in callDetails, so the dialog can place the call after saving. It returns true when the
	 * caller must stop, and false, including for a null activity, when the caller should proceed.
	 */
	public static boolean PromptForCountryCode(Activity activity, String numberDialled, int operation) {
		boolean prompted = false;
		
		if (activity != null) {
			int countryCode = Preferences.getInt(Preference.CountryCode);
			if (countryCode == 0) {
				ShowMessageAskForCountryCode(activity, operation);
				ServerHub.callDetails.SetPhoneNumber(numberDialled);
				prompted = true;
			}
		}
		
		return prompted;
	}

	/**
	 * Opens an SMS composer for the number with the invite text, with the app name substituted,
	 * plus the invite URL. CanHandleIntent shows a not-available message when no app can take it.
	 */
	public static void InviteUser(String number) {
		if (MainActivity.getInstance() != null) {
			String Text_SMS_Invite = MainActivity.getInstance().getResources().getString(R.string.Text_SMSInvite);
			Text_SMS_Invite = Session.ReplaceAppName(Text_SMS_Invite);
			Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
			smsIntent.putExtra("sms_body", Text_SMS_Invite + " " + MainActivity.getInstance().getResources().getString(R.string.Text_SMSInvite_Url));
			if (CanHandleIntent(smsIntent)) {
				MainActivity.getInstance().startActivity(smsIntent);
			}
		}
	}
	
	/**
	 * Always returns true. The dialog is cancellable; cancelling it leaves the country code at 0,
	 * so the next call prompts again.
	 */
	public static boolean ShowMessageAskForCountryCode(Activity activity, final int operation) {
		boolean output = true;

		View layout = LayoutInflater.from(activity).inflate(R.layout.country_code_prompt, null, false);
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(layout);
		dialog.setTitle(Text_Set_Country_Code);
		dialog.setCancelable(true); 
		final TextView textViewPromptText = (TextView) layout.findViewById(R.id.textViewPromptText);
		final EditText editTextAreaCode = (EditText) layout.findViewById(R.id.editTextAreaCode);
		final EditText editTextCountryCode = (EditText) layout.findViewById(R.id.editTextCountryCode);
		Button buttonSetCountryCode = (Button) layout.findViewById(R.id.buttonSetCountryCode);
		
		try {
			// The field starts empty, so parsing normally fails here and the plain prompt is
			// shown; code 1 is the one value that asks for an area code as well.
			long actualValue = Long.parseLong(editTextCountryCode.getText().toString());
			if (actualValue == 1) {
				textViewPromptText.setText(Text_CountryAreaCodePrompt);
				editTextAreaCode.setVisibility(View.VISIBLE);
			} else
			{
				textViewPromptText.setText(Text_CountryCodePrompt);
				editTextAreaCode.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			Session.logMessage("Prompt for Country Code", "Country Code was not a number!", ex);
			textViewPromptText.setText(Text_CountryCodePrompt);
			editTextAreaCode.setVisibility(View.GONE);
		}
		
		editTextCountryCode.addTextChangedListener(new TextWatcher() {
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
	
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Re-evaluated on every edit: typing "1" reveals the area-code field, while
					// "44" or a non-number hides it.
					long actualValue = Long.parseLong(editTextCountryCode.getText().toString());
					if (actualValue == 1) {
						textViewPromptText.setText(Text_CountryAreaCodePrompt);
						editTextAreaCode.setVisibility(View.VISIBLE);
					} else
					{
						textViewPromptText.setText(Text_CountryCodePrompt);
						editTextAreaCode.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					Session.logMessage("Prompt for Country Code", "Country Code was not a number!", ex);
					textViewPromptText.setText(Text_CountryCodePrompt);
					editTextAreaCode.setVisibility(View.GONE);
				}
			}
		});
		
		
		
		buttonSetCountryCode.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {

				try {
					// Leading zeros are removed before parsing, so "044" is stored as 44. Text
					// that cannot be parsed stores 0, which makes PromptForCountryCode ask again
					// next time; the area code follows the same rule.
					int value = Integer.parseInt(Session.RemoveLeadingZeroes(editTextCountryCode.getText().toString()));
					Preferences.setInt(Preference.CountryCode, value);
				} catch (Exception ex) {
					Preferences.setInt(Preference.CountryCode, 0);
				}
				
				try {
					int value = Integer.parseInt(Session.RemoveLeadingZeroes(editTextAreaCode.getText().toString()));
					Preferences.setInt(Preference.AreaCode, value);
				} catch (Exception ex) {
					Preferences.setInt(Preference.AreaCode, 0);
				}
				
				switch (operation) {
				case OperationCreateCall :
					// The remembered call is placed only after a credit check. On failure the
					// handler returns before dismiss, so this dialog stays open behind the
					// out-of-credit message.
					if (!AlertNoCredit(instance, null, ServerHub.callDetails.GetPhoneNumber())) {
						Intent callIntent = new Intent(getInstance(), CallActivity.class);
						callIntent.putExtra("PhoneNumber", ServerHub.callDetails.GetPhoneNumber());
						callIntent.putExtra("Credit", ServerHub.userInfo.GetCreditBalance());
						CallActivity.createCall = true;
						getInstance().startActivity(callIntent);
					} else {
						return; //NoCredit alert will show
					}
					break;
				case OperationCreateMessage :
					SetCurrentTab(1);
					break;
					
				}	
				
				dialog.dismiss();
			}
		});
		
		dialog.show();
		return output;
	}

	/**
	 * Runs the 500 ms rotation and the hide animation, then hides the layout and shows the text
	 * view when the animation ends. AnimHideUserOptions is one shared instance, so each call
	 * replaces the previous listener and only the latest call's views are updated at the end.
	 */
	public static void AnimateHideSettings(ToggleButton toggleButton, final LinearLayout linearLayout, final TextView textView) {
		rotateHide.setDuration(500L);
		toggleButton.startAnimation(rotateHide);
		linearLayout.startAnimation(AnimHideUserOptions);
		AnimHideUserOptions.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linearLayout.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The text is hidden and the layout made visible before the show animation starts, so the
	 * animation plays on a visible view.
	 */
	public static void AnimateShowSettings(ToggleButton toggleButton, LinearLayout linearLayout, TextView textView) {
		rotateShow.setDuration(500L);
		toggleButton.startAnimation(rotateShow);
		textView.setVisibility(View.GONE);
		linearLayout.setVisibility(View.VISIBLE);
		linearLayout.startAnimation(AnimShowUserOptions);
	}
    
	/**
	 * Resolves the intent against activities accepting CATEGORY_DEFAULT. When none exists, it
	 * shows the not-available message and returns false.
	 */
	public static boolean CanHandleIntent(Intent intent) {
		PackageManager packageManager = getInstance().getPackageManager();
		ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo != null) {
			return true;
		} else {
			ShowMessageWithOk(AppStrings.Error_Not_Available);
			return false;
		}
	}


	@Override
	public void Refresh() {
		DialpadFragment dialpadFragment = ((DialpadFragment)getFragmentManager().findFragmentByTag(RecentsFragmentTag));
		if (dialpadFragment != null) {
	    	DialpadFragment.UpdateScreen();
		}
	}
}

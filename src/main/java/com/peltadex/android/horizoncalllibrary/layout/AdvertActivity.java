/*
 * Lists the adverts stored in the local SQLite database, lets the user play, view or delete them,
 * and can move on to a call. onResume reads call extras, builds the list with PopulateList, and
 * registers this activity for proximity events; onPause stops playback and unregisters. Each row
 * comes from AdvertisementAdapter.DrawView, whose listeners call the static PlayVoicemail,
 * ShowVoicemail and ShowVoicemailNew helpers. Static fields such as listView, audioManager, player
 * and sortOrder tie those helpers and the nested VoicemailPlayerMessaging to the views of the
 * current instance. onSensorChanged blanks the screen layout only while a player is running and
 * the sensor reads near.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogPlayAdvert;
import com.peltadex.android.horizoncalllibrary.messaging.Direction;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Also acts as its own proximity listener, so the same instance that shows the player can hide its
 * layout.
 */
public class AdvertActivity extends HorizonListActivity implements SensorEventListener  {
	/**
	 * Both keys are read from this activity's incoming intent in onResume and written again into
	 * the intent StartCall sends to CallActivity.
	 */
	public final static String ExtraPhoneNumber = "PhoneNumber";
	public final static String ExtraAllowTransmutation = "AllowTransmutation";
	private static final String logTag = AdvertActivity.class.getName();
	protected static String regexPhoneNumber = "[\\+\\d#]+[\\d() -#]{3,}[\\d]+";
	protected static LinearLayout linearLayoutScreen;
	protected static ListView listView;
	protected static AudioManager audioManager;
	protected static Button buttonBack;
	protected static Button buttonSkip;
	protected static Button buttonSort;
	/**
	 * Static, so the chosen order outlives the activity and is reused by the next instance's
	 * onResume and by the long-press requery.
	 */
	public static AdvertSorting sortOrder = AdvertSorting.Credit;
	/**
	 * Static and shared by PlayVoicemail, StopPlayer and onSensorChanged; it keeps pointing at the
	 * last player started, even after it finishes.
	 */
	protected static VoicemailPlayerMessaging player = null;
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;

	{
		// Instance initializer, so the inherited activityType is set on every instance before
		// onCreate runs.
		activityType = "W";
	}

	/**
	 * Cycles Credit, then Expiry, then Received, then back to Credit, one step per press of the
	 * sort button.
	 */
	public enum AdvertSorting {
		Credit, Expiry, Received {
			public AdvertSorting next() {
				return Credit;
			}
		};

		/**
		 * Steps by ordinal, e.g. Credit (0) gives values()[1], Expiry; Received overrides this,
		 * because ordinal 2 plus one would run past the array.
		 */
		public AdvertSorting next() {
			return values()[ordinal() + 1];
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adverts);

		linearLayoutScreen = (LinearLayout) findViewById(R.id.linearLayoutScreen);
		listView = (ListView) findViewById(android.R.id.list);
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonSkip = (Button) findViewById(R.id.buttonSkip);
		buttonSort = (Button) findViewById(R.id.buttonSort);

		// Back only closes this screen; playback is stopped by onPause, which runs as the activity
		// leaves.
		buttonBack.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				finish(); 
			}
		});
		
		buttonSkip.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				StartCall(); 
			}
		});
		
		// The new order is kept in the static field before the requery, so onResume later rebuilds
		// the list in the same order.
		buttonSort.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				sortOrder = sortOrder.next();
				PopulateList(sortOrder);				
			}
		});

	}
	
	/**
	 * Starts the call with the number held in ServerHub.callDetails, which onResume may have set
	 * from this activity's extras.
	 */
	public void StartCall() {
		Intent callIntent = new Intent(this, CallActivity.class);
		callIntent.putExtra(ExtraPhoneNumber, ServerHub.callDetails.GetPhoneNumber());
		callIntent.putExtra(ExtraAllowTransmutation,
				CallActivity.allowTransmutation);
		// Set before startActivity so CallActivity sees the flag when it starts.
		CallActivity.createCall = true;
		startActivity(callIntent);
		// Finishing here keeps this list off the back stack behind the call screen.
		finish();
	}
		
	public static void SetSortOrder(AdvertSorting newSortOrder) {
		sortOrder = newSortOrder;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// With no extras at all, allowTransmutation keeps its previous value; with extras but no
		// such key, it is reset to true.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (getIntent().hasExtra(ExtraPhoneNumber)) {
				String phoneNumber = extras.getString(ExtraPhoneNumber);
				ServerHub.callDetails.SetPhoneNumber(phoneNumber);
			}
			if (getIntent().hasExtra(ExtraAllowTransmutation))
				CallActivity.allowTransmutation = extras.getBoolean(ExtraAllowTransmutation);
			else
				CallActivity.allowTransmutation = true;
		}
		// Runs before PopulateList, so any rows it removes are absent from the new cursor.
		Session.DeleteExpiredAdsFromDb();
		
		audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		// Volume keys adjust the voice-call stream while this screen is in front, matching the
		// audio used for playback.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Registered here and unregistered in onPause, so sensor events only arrive while the
		// activity is in the foreground.
		if (sensorManager != null) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
		}
		
		// The skip button shows only when IsOutOfMessageCreditOutgoing(0) returns false; DrawView
		// makes the opposite check to open a lone advert by itself.
		if (!ServerHub.userInfo.IsOutOfMessageCreditOutgoing(0)) {
			buttonSkip.setVisibility(Button.VISIBLE);
		} else {
			buttonSkip.setVisibility(Button.GONE);
		}
		
		// Requeried on every resume, so credit and deletions changed on other screens show when
		// the user comes back.
		PopulateList(sortOrder);
	}
	
	@Override
	public void onBackPressed()
	{
	  StopPlayer();
	  super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		// Stops playback, releases the sensor and turns the speaker off, so nothing keeps running
		// once the screen is hidden.
		StopPlayer();
		if (sensorManager != null) {
			sensorManager.unregisterListener(this); 
		}
		if (audioManager != null)
			audioManager.setSpeakerphoneOn(false);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Turned off again here in case the activity is torn down without passing through
		// onPause's reset.
		if (audioManager != null)
			audioManager.setSpeakerphoneOn(false);
		super.onDestroy();
	}

	/**
	 * Builds a new cursor and adapter on each call rather than refreshing the old one, so each
	 * call also gives a fresh autoAdvertShown flag.
	 */
	public void PopulateList(AdvertSorting sortOrder) {
		try {
			String sorting = " ORDER BY ";
			// Each order sorts descending: Credit by CurrentBalance, Expiry by ExpirationDate,
			// Received by the message Date.
			if (sortOrder == AdvertSorting.Credit)
				sorting += "CurrentBalance" + " DESC";
			else if (sortOrder == AdvertSorting.Expiry)
				sorting += "ExpirationDate" + " DESC";
			else
				sorting += "Date" + " DESC";
			
			// With an empty constraint the LIKE pattern is '%%', which matches every message whose
			// text is not NULL.
			String constraint = "";
			SQLiteDatabase sqlDb = AppDb.getInstance().getWritableDatabase();
			// Joins each advert-type message to its Adverts row and keeps only adverts whose
			// CurrentBalance is still above zero.
			String getMessages = "SELECT * FROM " + "Messages" + ", " + "Adverts" + " WHERE "
					+ AppDb.GetTableColumn("Messages", "Type") + "=" + DataMessageSegmentType.Advert.getProtocolValue()
					+ " AND " + AppDb.GetTableColumn("Messages", "_id") + "=" + AppDb.GetTableColumn("Adverts", "fMessageID")
					+ " AND " + AppDb.GetTableColumn("Adverts", "CurrentBalance") + " > 0 "
					+ " AND lower(" + "Message" + ") LIKE lower('%" + constraint + "%')" + sorting;
			Cursor messagesCursor = sqlDb.rawQuery(getMessages, null);
	
			AdvertisementAdapter advertsAdapter = new AdvertisementAdapter(this, messagesCursor);
			// The new adapter is installed before the old cursor is closed, so the list never
			// holds a closed cursor; the new cursor is closed on the next call.
			ListAdapter oldAdapter = getListAdapter();
			setListAdapter(advertsAdapter);
			if (oldAdapter instanceof CursorAdapter && oldAdapter != advertsAdapter) {
				Cursor oldCursor = ((CursorAdapter) oldAdapter).getCursor();
				if (oldCursor != null)
					oldCursor.close();
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error getting Adverts from Db", ex);
		}
	}

    /**
     * Supplies list rows from the advert cursor; each row is built by DrawView, which wires its
     * tap, banner and long-press actions.
     */
    public static class AdvertisementAdapter extends CursorAdapter implements Filterable {

    	protected LayoutInflater inflater = null; 
    	protected View.OnClickListener PlayVoicemailOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
    	};
    	protected AdvertActivity activity;
    	/**
    	 * These view fields are overwritten on every DrawView call, so they refer only to the row
    	 * drawn most recently.
    	 */
    	RelativeLayout relativeLayoutHeader;
		ImageView imageViewBanner;
		TextView textViewSponsor;
		TextView textViewUnitsValue;
		TextView textViewExpirationDate;
		TextView textViewMessage;
		/**
		 * Per adapter, so each PopulateList call, on resume or on sort, can open the advert dialog
		 * again.
		 */
		protected boolean autoAdvertShown = false;

        public AdvertisementAdapter(AdvertActivity activity, Cursor c) {
        	super(activity, c, 0);
            this.activity = activity;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	return null;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	DrawView(cursor, view, null);
        }
        
        /**
         * Overrides getView without calling the base version, so rows come from DrawView and not
         * from the newView and bindView path.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View returnView;
        	
        	// Move the cursor to the requested row.
        	Cursor cursor = super.getCursor();
        	boolean indexExists = cursor.moveToPosition(position);
        	if (indexExists) {
        		returnView = DrawView(cursor, convertView, parent);
        	} else {
        		// If the position is not in the cursor, a blank advert row with no data and no
        		// listeners is returned in its place.
        		Session.logMessage(logTag, "The requested index in the message cursor"
        				+ " wasn't found. Returning an empty message...");
    			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			returnView = inflater.inflate(R.layout.advert_listitem, parent, false);
        	}
        	return returnView;
        }
        
        /**
         * Reads every column by name from the joined row, inflates a fresh row view each time
         * without reusing convertView, then fills it in.
         */
        protected View DrawView(Cursor cursor, View convertView, ViewGroup parent) {        	
        	final int colID = cursor.getColumnIndex("_id");
        	final int colDirection = cursor.getColumnIndex("Direction");
        	final int colMessage = cursor.getColumnIndex("Message");
        	final int colType = cursor.getColumnIndex("Type");
        	final int colDate = cursor.getColumnIndex("Date");
        	final int colData2 = cursor.getColumnIndex("Data2");
        	final int colStatus = cursor.getColumnIndex("Status");
        	final int colIsNew = cursor.getColumnIndex("Is_New");
        	final int colReference = cursor.getColumnIndex("Reference");
        	final int colAdvertId = cursor.getColumnIndex("AdvertID");
        	final int colDuration = cursor.getColumnIndex("Duration");
        	final int colStartingCredit = cursor.getColumnIndex("TotalBalance");
        	final int colCurrentCredit = cursor.getColumnIndex("CurrentBalance");
        	final int colBannerImage = cursor.getColumnIndex("AdvertBanner");
        	final int colExpirationDate = cursor.getColumnIndex("ExpirationDate");
        	final int colLargeImage = cursor.getColumnIndex("LargeAdvertImage");
        	// Reference2 may be absent from the result; getColumnIndexOrThrow then throws, the
        	// index stays -1 and the sponsor text stays empty.
        	int colReference2 = -1;
        	try {
        		colReference2 = cursor.getColumnIndexOrThrow("Reference2");
        	} catch (IllegalArgumentException e) {
        	}

        	final int id = cursor.getInt(colID);
        	final int direction = cursor.getInt(colDirection);
        	final String message = cursor.getString(colMessage);
        	final int type = cursor.getInt(colType);
        	final String date = cursor.getString(colDate);
        	final String date2 = cursor.getString(colData2);
        	final int status = cursor.getInt(colStatus);
        	final boolean isNew = Convert.IntToBoolean(cursor.getInt(colIsNew));
        	final String reference = cursor.getString(colReference);
        	final long advertID = cursor.getLong(colAdvertId);
        	final int duration = cursor.getInt(colDuration);
        	final int startingCredit = cursor.getInt(colStartingCredit);
        	final int currentCredit = cursor.getInt(colCurrentCredit);
        	final String bannerImageFilePath = cursor.getString(colBannerImage);
        	final String expirationDate = cursor.getString(colExpirationDate);
        	final String largeImageFilePath = cursor.getString(colLargeImage);
        	String reference2 = "";
        	if (colReference2 > -1)        	
        		reference2 = cursor.getString(colReference2);
        	// Final copy so the click listeners below can capture it.
        	final String finalReference2 = reference2;
        	
        	View view = inflater.inflate(R.layout.advert_listitem, parent, false);
        	
        	relativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.relativeLayoutHeader);
        	textViewSponsor = (TextView) view.findViewById(R.id.textViewSponsor);
        	textViewUnitsValue = (TextView) view.findViewById(R.id.textViewUnitsValue);
        	textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        	textViewExpirationDate = (TextView) view.findViewById(R.id.textViewExpirationDate);
        	imageViewBanner = (ImageView) view.findViewById(R.id.imageViewBanner);
        	
        	// Tapping the header plays the file named by Reference from the inbox or outbox folder
        	// chosen by the row's direction.
        	relativeLayoutHeader.setOnClickListener(new View.OnClickListener() { 
    			public void onClick(View v) { 
    				PlayVoicemail(activity, id, direction, isNew, status, reference);
    			}
    		});
        	
        	// Without a large image the advert opens in a dialog over this list; with one it opens
        	// in ShowAdvertActivity and this list closes.
        	imageViewBanner.setOnClickListener(new View.OnClickListener() { 
    			public void onClick(View v) { 
    				if (largeImageFilePath == null) {
	    				ShowVoicemail(activity, id, advertID, direction, isNew, status, reference, finalReference2, 
						message, duration, startingCredit, currentCredit, bannerImageFilePath, expirationDate);
    				} else {
	    				ShowVoicemailNew(activity, id, advertID, startingCredit, currentCredit, 
						largeImageFilePath, expirationDate);
    					if(activity != null && !activity.isFinishing())
	    					activity.finish();
    				}
    			}
    		});
        	
        	// Returning true consumes the long press, so no click follows. The list is requeried
        	// here, so the deleted row is removed from the screen.
        	relativeLayoutHeader.setOnLongClickListener(new View.OnLongClickListener() {
        		public boolean onLongClick(View v) {
        			Session.DeleteAdvertFromDb(id);
        			activity.PopulateList(sortOrder);
        			return true;
        		}
        	});
        	
        	// Credits are stored in hundredths; e.g. current 250 and starting 1000 give 2.5 and
        	// 10.0, shown as "2.5/10.0".
        	float currentFloat = (float) currentCredit / 100;
        	float startingFloat = (float) startingCredit / 100;
			String valueString = String.valueOf(currentFloat);
			String unitDisplay = valueString + "/" + startingFloat;
			// Keeps only the text before the first space, e.g. "A B" shows "A"; with no space the
			// whole value is shown.
			String expireDate = expirationDate.split(" ")[0];
        	textViewSponsor.setText(reference2);
        	textViewUnitsValue.setText(unitDisplay);
			textViewExpirationDate.setText(expireDate);
        	File imageFile = new File(bannerImageFilePath);
        	// The banner is set only when the file exists; otherwise the layout's own image stays.
        	if (imageFile.exists()) {
        		Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        		imageViewBanner.setImageBitmap(bitmap);
        	}
        	
        	// This check runs while rows are being drawn. If outgoing credit is used up and
        	// exactly one advert is active, drawing that row opens the advert dialog straight
        	// away. Rows can be redrawn, so the dialog opens only once per adapter.
        	if (!autoAdvertShown && ServerHub.userInfo.IsOutOfMessageCreditOutgoing(0) && Session.GetActiveAdverts() == 1) {
        		autoAdvertShown = true;
				ShowVoicemail(activity, id, advertID, direction, isNew, status, reference, finalReference2, 
						message, duration, startingCredit, currentCredit, bannerImageFilePath, expirationDate);
			}

        	return view;
        } 
	}
    
	/**
	 * Passes the advert's credit, image path, expiry and both ids to ShowAdvertActivity, and asks
	 * it to offer the call with EXTRA_SHOW_CALL.
	 */
	public static void ShowVoicemailNew(AdvertActivity activity, int id, long advertID,int startingCredit,
			int currentCredit, String LargeImageFilePath, String expiryDate) {
		Intent advertPlayerIntent = new Intent(activity, ShowAdvertActivity.class);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_STARTING_UNITS, startingCredit);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_CURRENT_UNITS, currentCredit);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_IMAGE_FILE, LargeImageFilePath);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_EXPIRATION, expiryDate);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_MESSAGE_ID, id);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_ADVERT_ID, advertID);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_SHOW_CALL, true);
    	activity.startActivity(advertPlayerIntent);		
	}

	/**
	 * The dialog takes the values in a different order: filepath2 (Reference2) comes right after
	 * status, and filepath (Reference) after duration.
	 */
	public static void ShowVoicemail(AdvertActivity activity, int rowId, 
			long advertID, int direction, boolean isNew, int status, String filepath, String filepath2, 
			String name, int duration, int startingCredit,
			int currentCredit, String bannerImageFile, String expirationDate) {
		AlertDialogPlayAdvert showAdvert = new AlertDialogPlayAdvert(activity, rowId, advertID, direction, isNew,
				status, filepath2, name, duration, filepath, startingCredit, currentCredit, bannerImageFile, expirationDate);
		showAdvert.Show();
	}

	/**
	 * Starts playback only when no player is running, so a tap on any row during playback is
	 * ignored.
	 */
	public static void PlayVoicemail(AdvertActivity activity, int rowId, int direction, boolean isNew, int status, String filepath) {
		boolean loudspeakerOn;

		try {
			if ((player == null || !player.IsRunning()) && activity != null) {
				// The speaker state at start decides which loudspeaker icon the row shows for the
				// whole playback.
				loudspeakerOn = audioManager.isSpeakerphoneOn();

				// Direction 0 is the inbox, 1 the outbox.
				String directory = "";
				// For a direction that is neither incoming nor outgoing the directory stays empty
				// and the stored file name is used as it stands.
				if (direction == Direction.INCOMING)
					directory = FileSystem.GetUserVoicemailInboxDir();
				else if (direction == Direction.OUTGOING)
					directory = FileSystem.GetUserVoicemailOutboxDir();

				player = new VoicemailPlayerMessaging(rowId, direction, isNew, status, directory + filepath, loudspeakerOn);
				player.Execute(new VoicemailStatus[] {});
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "PlayVoicemail Exception", ex);
			// A failure is logged and also shown to the user as a playback error.
			MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
		}
	}

	/**
	 * Static so onPause, onBackPressed and any caller can stop the shared player without holding a
	 * reference to it.
	 */
	protected static void StopPlayer() {
		if (player != null && player.IsRunning()) {
			player.Stop();
		}
	}

	/**
	 * Returns an empty string for zero or negative durations; e.g. 12 gives "12 " followed by
	 * AppStrings.Text_Secs.
	 */
	protected static String DisplayDuration(int duration) {
		String secs = "";
		if (duration > 0)
			secs = duration + " " + AppStrings.Text_Secs;
		return secs;
	}

	//This function turns the screen on and off when it detects
	// the proximity sensor.
	public void ScreenOn(boolean value) {
		// True restores the normal window and shows the layout; false makes the window full screen
		// and hides the layout, blanking the content.
		if (value) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			linearLayoutScreen.setVisibility(View.VISIBLE);
			if (player != null && player.IsRunning()) {
			}
		}
		else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			linearLayoutScreen.setVisibility(View.INVISIBLE);
			if (player != null && player.IsRunning()) {
			}
		}
	}
	
	//Event called when the proximity sensor is triggered.
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			boolean activePlayer = false;
			if (player != null && player.IsRunning())
				activePlayer = true;
	
			// With no running player the screen is always turned on, so a near reading only has
			// effect during playback.
			if (!activePlayer) {
				ScreenOn(true);
			} else {
				float value = event.values[0];
				// A reading below the sensor's maximum range counts as near; e.g. with a maximum
				// of 5.0, a value of 0.0 blanks the screen and 5.0 restores it.
				if(value < event.sensor.getMaximumRange()){
					ScreenOn(false);
				}
				else{
					ScreenOn(true);
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Proximity Sensor Error.", ex);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Plays one row's audio and redraws that row as playback goes, using the static listView of
	 * the activity.
	 */
	protected static class VoicemailPlayerMessaging extends VoicemailPlayer implements ListViewUpdater {
		protected int progress = 0;
		protected boolean loudspeakerOn = false;
		/**
		 * The visible range is captured once, when the player is built, and is passed to every
		 * DrawRow call after that.
		 */
		protected int firstVisibleIndex;
		protected int lastVisibileIndex;
		protected String textValue;

		public VoicemailPlayerMessaging(int rowId, int direction, boolean isNew, int status, String filepath, boolean loudspeakerOn) {
			super(rowId, direction, isNew, status, filepath);
			firstVisibleIndex = listView.getFirstVisiblePosition();
			lastVisibileIndex = listView.getLastVisiblePosition();
			View rowView = ListViewHelper.GetRowView(rowId, listView, firstVisibleIndex, lastVisibileIndex);
			TextView textView = (TextView) rowView.findViewById(R.id.textViewMessage);
			// Copies the row's message text when the row has a textViewMessage view, and uses an
			// empty string when it does not.
			textValue = textView == null ? "" : textView.getText().toString();
			this.loudspeakerOn = loudspeakerOn;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// Marks the message as read first, then returns the row to its idle look.
			UpdateMessage();
			ResetRowView();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The first value is taken as the new progress bar position before the row is redrawn.
			progress = values[0];
			UpdateRowView();
		}

		/**
		 * Playing look: running time, pause icon, progress, stop button, and the loudspeaker icon
		 * chosen at start; the send layout is hidden.
		 */
		public void UpdateRowView() {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, GetPlayTime()));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, LinearLayout.VISIBLE, R.drawable.pause));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, LinearLayout.GONE));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE, progress));
			viewProfiles.add(new ButtonProfile(R.id.buttonStop, Button.VISIBLE, R.drawable.cancel));
			if(loudspeakerOn)
				viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, Button.VISIBLE, R.drawable.message_loudspeaker_on));
			else
				viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, Button.VISIBLE, R.drawable.message_loudspeaker_off));

			ListViewHelper.DrawRow(rowId, listView, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		@Override
		public void ResetRowView() {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			// Idle look: the stored duration, the play icon, and the loudspeaker and stop buttons
			// hidden.
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, DisplayDuration(duration)));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, LinearLayout.VISIBLE, R.drawable.play));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE));
			viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, Button.GONE));
			viewProfiles.add(new ButtonProfile(R.id.buttonStop, Button.INVISIBLE));
			// Status 0 hides the send layout and 3 or 4 shows it; any other status adds no
			// profile, so the send layout is left as it was.
			if(status == 0)
				viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, LinearLayout.GONE));
			else if(status == 4 || status == 3)
				viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, LinearLayout.VISIBLE, R.drawable.send));
			ListViewHelper.DrawRow(rowId, listView, firstVisibleIndex, lastVisibileIndex,viewProfiles);
		}

		@Override
		public void UpdateRowView(int firstVisibleIndex, int lastVisibileIndex) {

		}

		@Override
		public void UpdateMessage() {
			// Only new incoming messages are marked as read; outgoing or already-read rows are
			// left untouched.
			if(direction == Direction.INCOMING && isNew)
				Session.UpdateMessageIsNew(rowId, false);
		}

		protected String GetPlayTime() {
			// Time since startTime is shown as mm:ss with minutes wrapping at 60; e.g. 125000 ms
			// gives 2 minutes and 5 seconds, "02:05".
			long duration = System.currentTimeMillis() - startTime;
			int seconds = (int) (duration / 1000) % 60;
			int minutes = (int) ((duration / (1000 * 60)) % 60);
			return new StringBuilder().append(String.format("%02d", minutes)).append(":")
					.append(String.format("%02d", seconds)).toString();
		}

	}
}

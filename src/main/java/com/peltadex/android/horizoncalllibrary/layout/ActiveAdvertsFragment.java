/*
 * Shows the adverts that still have a positive current balance as a list, one row per joined
 * Messages and Adverts record. onResume calls PopulateList, which runs the query and hands the
 * cursor to AdvertsAdapter; DrawView builds each row and DisplayAdvert fills it. A tap on a row
 * either plays the referenced audio through VoicemailPlayerAdverts, which redraws that row's
 * progress while it runs, or opens ShowAdvertActivity. A tap while a player runs only stops it.
 * The list view, adapter, player and database handles are static, so every instance of the
 * fragment shares them.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailStatus;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActiveAdvertsFragment extends Fragment
{

	private final static String logTag = ActiveAdvertsFragment.class.getName();

	protected final static int MAX_IMAGE_PIXEL_WIDTH = 320;

	protected static AudioManager audioManager;
	/**
	 * PopulateList and onCreateView set these, and the inner classes read them; because they are
	 * static, a second fragment instance overwrites the first one's views, adapter and player.
	 */
	protected static AppDb appDb = null;
	protected static SQLiteDatabase sqlDb = null;
	protected static AdvertsAdapter advertsAdapter;
	protected static ListView listViewAdverts = null;
	protected static RelativeLayout relativeLayoutNoAdverts = null;
	protected static VoicemailPlayerAdverts player = null;
	/**
	 * Shared formatters whose time zone FormatDate resets to the default zone on each call.
	 */
	protected static final SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
	protected static final SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Both views are cached in static fields before onResume runs PopulateList, which needs
		// them.
		View view = inflater.inflate(R.layout.active_adverts_fragment, container, false);
		listViewAdverts = (ListView) view.findViewById(R.id.listViewAdverts);
		relativeLayoutNoAdverts = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoAdverts);
		return view;

	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Requerying on each resume rebuilds the list from the current database contents.
		PopulateList();
	}

	public void PopulateList()
	{
		try
		{
			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();
			// Joins each Messages row of the Advert type with the Adverts row whose fMessageID
			// equals its _id, and keeps only adverts whose CurrentBalance is above zero, so a
			// spent advert drops out on the next query.
			String getAdverts = "SELECT * FROM Messages, Adverts WHERE "
			        + AppDb.GetTableColumn("Messages", "Type") + "=" + DataMessageSegmentType.Advert.getProtocolValue()
			        + " AND " + AppDb.GetTableColumn("Messages", "_id") + "="
			        + AppDb.GetTableColumn("Adverts", "fMessageID") + " AND "
			        + AppDb.GetTableColumn("Adverts", "CurrentBalance") + " > 0";

			Cursor advertsCursor = sqlDb.rawQuery(getAdverts, null);
			// When no rows match, the list is cleared and the empty-state layout is shown.
			if (advertsAdapter != null)
			{
				// changeCursor closes the previous adapter's cursor, so it is released before a
				// new adapter replaces it or the list is emptied.
				advertsAdapter.changeCursor(null);
			}
			if (advertsCursor.getCount() > 0)
			{
				relativeLayoutNoAdverts.setVisibility(View.GONE);
				advertsAdapter = new AdvertsAdapter(getActivity(), advertsCursor);
				listViewAdverts.setAdapter(advertsAdapter);
			}
			else
			{
				// This cursor never reaches an adapter, so it is closed here.
				advertsCursor.close();
				advertsAdapter = null;
				listViewAdverts.setAdapter(null);
				relativeLayoutNoAdverts.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and not rethrown, so onResume still completes.
			Session.logMessage(logTag, "Messages Table error!", ex);
		}
	}


	/**
	 * Refreshes the list after playback is stopped or an advert is deleted.
	 */
	protected void UpdateScreen()
	{
		try
		{
			PopulateList();
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception updating screen", ex);
		}
	}

	/**
	 * Returns true only when a player exists and was running, after stopping it; callers treat a
	 * true result as a stop tap instead of starting something new.
	 */
	public boolean CancelCurrentOnTouch()
	{
		boolean result = false;
		if (player != null && player.IsRunning())
		{
			player.Stop();
			result = true;
		}
		return result;
	}

	/**
	 * Acts as a toggle: a tap while audio plays stops it and redraws the list, and a tap when
	 * nothing plays starts a new player on filepath with the loudspeaker off. A null activity
	 * starts nothing.
	 */
	public void PlayVoicemail(Activity activity, int rowId, int direction, boolean isNew, int status, String filepath)
	{
		try
		{
			if (CancelCurrentOnTouch())
			{
				UpdateScreen();
			}
			else
			{
				if (activity != null)
				{
					player = new VoicemailPlayerAdverts(rowId, direction, isNew, status, filepath, false);
					// The new player replaces the static reference, so the next
					// CancelCurrentOnTouch stops this one.
					player.Execute(new VoicemailStatus[] {});
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "PlayVoicemail Exception", ex);
			// A failure to start playback also shows the playback error message.
			MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
		}
	}

	/**
	 * Player that redraws its own row of listViewAdverts while audio runs, finding the row by
	 * rowId within the visible range captured when it was created.
	 */
	protected class VoicemailPlayerAdverts extends VoicemailPlayer implements ListViewUpdater
	{
		/**
		 * These initializers run after the super constructor and before the constructor body, so
		 * the visible range is read at the moment playback starts; if the list scrolls afterwards,
		 * DrawRow is still given this range.
		 */
		protected int firstVisibleIndex = listViewAdverts.getFirstVisiblePosition();
		protected int lastVisibileIndex = listViewAdverts.getLastVisiblePosition();

		public VoicemailPlayerAdverts(int rowId, int direction, boolean isNew, int status, String filepath,
		        boolean loudspeakerOn)
		{
			super(rowId, direction, isNew, status, filepath);
			ListViewHelper.GetRowView(rowId, listViewAdverts, firstVisibleIndex, lastVisibileIndex);
			// progress and loudspeakerOn are declared below the constructor, but their
			// initializers still run before its body, so this assignment is not overwritten by the
			// false default.
			this.loudspeakerOn = loudspeakerOn;
		}

		protected int progress = 0;
		protected boolean loudspeakerOn = false;

		/**
		 * Flips the loudspeaker flag and returns the new value; the button image follows on the
		 * next UpdateRowView.
		 */
		public boolean ToggleLoudspeaker()
		{
			if (loudspeakerOn)
			{
				loudspeakerOn = false;
			}
			else
			{
				loudspeakerOn = true;
			}
			return loudspeakerOn;

		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The message is marked as no longer new before the row goes back to its idle look.
			UpdateMessage();
			ResetRowView();
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// Only the first progress value is used, as the value for the row's progress bar.
			this.progress = values[0];
			UpdateRowView();
		}

		/**
		 * Draws the playing state: elapsed time, progress, pause images on both play buttons, and
		 * the loudspeaker image that matches loudspeakerOn.
		 */
		public void UpdateRowView()
		{
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, 0, GetPlayTime()));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, 0, progress));
			viewProfiles.add(new ButtonProfile(R.id.buttonPlay, 0, R.drawable.pause));
			viewProfiles.add(new ButtonProfile(R.id.buttonPlayBig, 0, R.drawable.pause_dark));
			if (loudspeakerOn)
			{
				viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, 0, R.drawable.message_loudspeaker_on));
			}
			else
			{
				viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, 0, R.drawable.message_loudspeaker_off));
			}
			ListViewHelper.DrawRow(rowId, listViewAdverts, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		@Override
		public void ResetRowView()
		{
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			// DisplayDuration returns an empty string for a zero duration, so the time text is
			// cleared in that case.
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, 0, DisplayDuration(duration)));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, 0));
			viewProfiles.add(new ButtonProfile(R.id.buttonPlay, 0, R.drawable.play));
			viewProfiles.add(new ButtonProfile(R.id.buttonPlayBig, 0, R.drawable.play));
			// Status 0 hides the send layout, and statuses 3 and 4 show it with the send image;
			// any other status adds no profile for that layout.
			if (status == 0)
			{
				viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
			}
			else if (status == 4 || status == 3)
			{
				viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send));
			}

			ListViewHelper.DrawRow(rowId, listViewAdverts, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		@Override
		public void UpdateMessage()
		{
			// Only inbound (direction 0) messages that are still new are marked as no longer new.
			if (direction == 0 && isNew)
			{
				Session.UpdateMessageIsNew(rowId, false);
			}
		}

		protected String GetPlayTime()
		{
			// Elapsed time since startTime, with minutes taken modulo 60: 125000 ms gives 125 s,
			// shown as 02:05, and 3725000 ms gives 62 min 5 s, also shown as 02:05.
			long millis = System.currentTimeMillis() - startTime;
			int seconds = (int) (millis / 1000) % 60;
			int minutes = (int) ((millis / (1000 * 60)) % 60);
			return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
		}

		@Override
		public void UpdateRowView(int firstVisibleIndex, int lastVisibleIndex)
		{
		}
	}

	/**
	 * Reads month, day and time from fixed digit positions of headerId's decimal form (characters
	 * 2-3 month, 4-5 day, 6-7 hour, 8-9 minute, 10-11 second). It shifts them by the local offset,
	 * writes the result into time and returns it as HH:mm or HH:mm ,dd Mon. A value with fewer
	 * than 12 digits makes substring throw, and the year used is the current one.
	 */
	static public String FormatDateFromHeaderId(long headerId, Date time)
	{
		String headerString = String.valueOf(headerId);
		String hour = headerString.substring(6, 8);
		String minute = headerString.substring(8, 10);
		String second = headerString.substring(10, 12);
		String month = headerString.substring(2, 4);
		String rawMonthString = new DateFormatSymbols().getMonths()[Integer.valueOf(month) - 1];
		String monthString = rawMonthString;
		if (rawMonthString.length() > 3)
		{
			monthString = rawMonthString.substring(0, 3);
		}
		String day = headerString.substring(4, 6);

		Calendar calendar = new GregorianCalendar();
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		int currentMonth = calendar.get(Calendar.MONTH);
		boolean dontIncludeMonth = (currentDay == Integer.valueOf(day) && (currentMonth + 1) == Integer.valueOf(month));

		Calendar timeZoneCalendar = Calendar.getInstance(TimeZone.getDefault());
		// ZONE_OFFSET plus DST_OFFSET gives the current total offset from UTC in milliseconds,
		// negative west of UTC.
		int offsetInMillis = timeZoneCalendar.get(Calendar.ZONE_OFFSET) + timeZoneCalendar.get(Calendar.DST_OFFSET);

		// The local offset is applied in minutes, so a +5:30 zone adds 5 hours and 30 minutes and
		// "09:00" becomes "14:30".
		int minuteOffset = offsetInMillis / (1000 * 60);

		// Calendar.set is lenient by default, so the shifted time rolls into the next hour, day or
		// month. The Date written to time and the returned string both show the rolled time.
		timeZoneCalendar.set(timeZoneCalendar.get(Calendar.YEAR), Integer.valueOf(month) - 1, Integer.valueOf(day),
		        Integer.valueOf(hour), Integer.valueOf(minute) + minuteOffset, Integer.valueOf(second));
		// time is an out parameter: callers pass a Date and read the shifted instant from it.
		time.setTime(timeZoneCalendar.getTime().getTime());
		hour = String.format("%02d", timeZoneCalendar.get(Calendar.HOUR_OF_DAY));
		minute = String.format("%02d", timeZoneCalendar.get(Calendar.MINUTE));
		day = String.format("%02d", timeZoneCalendar.get(Calendar.DAY_OF_MONTH));
		rawMonthString = new DateFormatSymbols().getMonths()[timeZoneCalendar.get(Calendar.MONTH)];
		// Month names are cut to their first three letters, and a name of three or fewer letters
		// is kept whole.
		monthString = rawMonthString.length() > 3 ? rawMonthString.substring(0, 3) : rawMonthString;
		dontIncludeMonth = (currentDay == timeZoneCalendar.get(Calendar.DAY_OF_MONTH) && currentMonth == timeZoneCalendar.get(Calendar.MONTH));

		// The day and month are added only when the shifted day and month equal today's. The year
		// is not compared.
		String newDate = hour + ":" + minute + ((dontIncludeMonth) ? "" : " ," + day + " " + monthString);

		return newDate;
	}

	/**
	 * Cursor adapter whose rows getView builds through DrawView; its cursor is the one
	 * PopulateList queried, and changeCursor closes it when the list is rebuilt.
	 */
	public class AdvertsAdapter extends CursorAdapter implements Filterable
	{
		protected boolean isMediaType = false;
		protected LayoutInflater inflater = null;
		protected Activity activity = null;

		protected final Spannable.Factory SpannableFactory = Spannable.Factory.getInstance();
		protected AlertDialogMenuAdverts alertDialogMenuMessaging;
		Button buttonCheckbox;
		Button buttonPlay;
		TextView textViewUnitsValue;
		TextView textViewExpirationDate;
		ProgressBar progressBarPlayback;
		ImageView imageViewBanner;

		public AdvertsAdapter(Activity activity, Cursor cursor)
		{
			super(activity, cursor, 0);
			this.activity = activity;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return null;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			DrawView(cursor, view, null);
		}

		/**
		 * getView is overridden so each position moves the cursor there and goes through DrawView,
		 * bypassing newView and bindView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Cursor cursor = super.getCursor();
			cursor.moveToPosition(position);
			View rowView = DrawView(cursor, convertView, parent);

			return rowView;
		}

		/**
		 * Returns the text as a Spannable with no spans added.
		 */
		public Spannable GetSmiledText(Context context, CharSequence text)
		{
			Spannable spannable = SpannableFactory.newSpannable(text);
			return spannable;
		}

		protected View DrawView(Cursor cursor, View convertView, ViewGroup parent)
		{
			// Column indexes are looked up by name on every row; a name missing from the joined
			// result gives -1.
			int idColumn = cursor.getColumnIndex("_id");
			int directionColumn = cursor.getColumnIndex("Direction");
			int messageColumn = cursor.getColumnIndex("Message");
			int typeColumn = cursor.getColumnIndex("Type");
			int dateColumn = cursor.getColumnIndex("Date");
			int date2Column = cursor.getColumnIndex("Data2");
			int statusColumn = cursor.getColumnIndex("Status");
			int isNewColumn = cursor.getColumnIndex("Is_New");
			int referenceColumn = cursor.getColumnIndex("Reference");
			int headerIdColumn = cursor.getColumnIndex("HeaderId");
			int messageIdColumn = cursor.getColumnIndex("fMessageID");
			int isCarbonCopyColumn = cursor.getColumnIndex("Is_CarbonCopy");
			int ackCountColumn = cursor.getColumnIndex("AckCount");
			int advertIDColumn = cursor.getColumnIndex("AdvertID");
			int durationColumn = cursor.getColumnIndex("Duration");
			int startingCreditColumn = cursor.getColumnIndex("TotalBalance");
			int currentCreditColumn = cursor.getColumnIndex("CurrentBalance");
			int bannerImageColumn = cursor.getColumnIndex("AdvertBanner");
			int expirationDateColumn = cursor.getColumnIndex("ExpirationDate");
			int largeImageColumn = cursor.getColumnIndex("LargeAdvertImage");
			int reference2Column = -1;

			// getColumnIndexOrThrow detects a missing Reference2 column, so reference2 stays empty
			// instead of being read at index -1.
			try
			{
				reference2Column = cursor.getColumnIndexOrThrow("Reference2");
			}
			catch (IllegalArgumentException ex)
			{
				// Reference2 column may not exist
			}

			int rowId = cursor.getInt(idColumn);
			int direction = cursor.getInt(directionColumn);
			String message = cursor.getString(messageColumn);
			byte type = (byte) cursor.getInt(typeColumn);
			String date = cursor.getString(dateColumn);
			String date2 = cursor.getString(date2Column);
			int status = cursor.getInt(statusColumn);
			boolean isNew = Convert.IntToBoolean(cursor.getInt(isNewColumn));
			String reference = cursor.getString(referenceColumn);
			long messageId = cursor.getLong(messageIdColumn);
			long headerId = cursor.getLong(headerIdColumn);
			cursor.getInt(isCarbonCopyColumn);
			cursor.getInt(ackCountColumn);
			long advertID = cursor.getLong(advertIDColumn);
			int duration = cursor.getInt(durationColumn);
			int startingCredit = cursor.getInt(startingCreditColumn);
			int currentCredit = cursor.getInt(currentCreditColumn);
			String bannerImageFilePath = cursor.getString(bannerImageColumn);
			String expirationDate = cursor.getString(expirationDateColumn);
			String largeImageFilePath = cursor.getString(largeImageColumn);
			String reference2 = "";
			if (reference2Column > -1)
			{
				reference2 = cursor.getString(reference2Column);
			}
			// JPEG, PNG and MP4 segment types set isMediaType and every other type clears it, so
			// the field reflects the last row drawn.
			if (type == DataMessageSegmentType.Jpeg.getProtocolValue()
			        || type == DataMessageSegmentType.Png.getProtocolValue()
			        || type == DataMessageSegmentType.Mp4.getProtocolValue())
			{
				isMediaType = true;
			}
			else
			{
				isMediaType = false;
			}

			// A new row is inflated on every call; convertView is not reused, and parent is null
			// when this is reached through bindView.
			View rowView = inflater.inflate(R.layout.advert_listitem_new, parent, false);

			TextView textViewUnitsValue = (TextView) rowView.findViewById(R.id.textViewUnitsValue);
			TextView textViewExpirationDate = (TextView) rowView.findViewById(R.id.textViewExpirationDate);
			ProgressBar progressBarPlayback = (ProgressBar) rowView.findViewById(R.id.progressBarPlayback);
			ImageView imageViewBanner = (ImageView) rowView.findViewById(R.id.imageViewBanner);
			Button buttonPlay = (Button) rowView.findViewById(R.id.buttonPlay);
			Button buttonPlayBig = (Button) rowView.findViewById(R.id.buttonPlayBig);

			Date receivedTime = new Date();
			Date sentTime = new Date();

			FormatDate(date, date2, receivedTime);
			if (headerId != 0)
			{
				FormatDateFromHeaderId(headerId, sentTime);
			}
			int delta = Preferences.getInt(Preference.SendReceivedDelta);

			// An advert with a large image hides both play buttons, which leaves the banner as the
			// way to open it.
			if (largeImageFilePath != null)
			{
				buttonPlay.setVisibility(View.INVISIBLE);
				buttonPlayBig.setVisibility(View.INVISIBLE);
			}
			// Each listener first tries to stop running playback and only shows or plays this
			// advert when nothing was playing. The row's values are captured by the listener, so
			// later cursor moves do not change them.
			buttonPlay.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (CancelCurrentOnTouch() == false)
					{
						String voicemailDirectory = FileSystem.GetUserVoicemailInboxDir();
						ShowOrPlayVoicemail(rowId, advertID, type, status, direction, isNew, reference, startingCredit,
						        currentCredit, largeImageFilePath, expirationDate);
					}
				}
			});

			buttonPlayBig.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (CancelCurrentOnTouch() == false)
					{
						String voicemailDirectory = FileSystem.GetUserVoicemailInboxDir();
						ShowOrPlayVoicemail(rowId, advertID, type, status, direction, isNew, reference, startingCredit,
						        currentCredit, largeImageFilePath, expirationDate);
					}
				}
			});

			// DisplayAdvert sets a new click listener on this same banner, which replaces this
			// one.
			imageViewBanner.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (CancelCurrentOnTouch() == false)
					{
						String voicemailDirectory = FileSystem.GetUserVoicemailInboxDir();
						ShowOrPlayVoicemail(rowId, advertID, type, status, direction, isNew, reference, startingCredit,
						        currentCredit, largeImageFilePath, expirationDate);
					}
				}
			});

			// Status is passed as 0 and hyperlink as empty, whatever the row holds.
			DisplayAdvert(rowView, rowId, messageId, message, type, 0, direction, isNew, reference, reference2, "",
			        advertID, duration, startingCredit, currentCredit, bannerImageFilePath, expirationDate,
			        largeImageFilePath);
			return rowView;
		}

		/**
		 * Builds a one-item menu holding a Delete button, sized from the menu dimensions with a
		 * 3-pixel top margin. Pressing it deletes the advert by message id, requeries the list and
		 * closes the dialog.
		 */
		protected void ShowMessageOptions(long messageId, boolean isNew)
		{
			ArrayList<ButtonMenuItem> options = new ArrayList<ButtonMenuItem>();
			String Text_Delete = getResources().getString(R.string.Text_Delete);
			ButtonMenuItem optionDelete = new ButtonMenuItem(activity, Text_Delete);
			int buttonWidth = (int) activity.getResources().getDimension(R.dimen.MenuButtonWidth);
			int buttonHeight = (int) activity.getResources().getDimension(R.dimen.MenuButtonHeight);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
			params.setMargins(0, 3, 0, 0);
			optionDelete.setLayoutParams(params);
			optionDelete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					DeleteMessage(messageId, isNew);
					UpdateScreen();
					// The dialog field is assigned below before Show, so it is set by the time
					// this click can happen.
					alertDialogMenuMessaging.Cancel();
				}
			});
			options.add(optionDelete);

			alertDialogMenuMessaging = new AlertDialogMenuAdverts(activity, "", options);
			alertDialogMenuMessaging.Show();
		}

		protected void DeleteMessage(long messageId, boolean isNew)
		{
			Session.DeleteAdvertFromDb(messageId);
		}

		/**
		 * Fills the inflated row with the balance text, the shortened expiration date and the
		 * banner image, then wires the banner's click and long press. Any exception inside the
		 * try, such as one from a null expirationDate, is logged, and the rest of the row is left
		 * as inflated.
		 */
		protected void DisplayAdvert(View convertView, final int rowId, final long messageId, final String message, final int type,
		        final int status, final int direction, final boolean isNew, final String reference, final String reference2, String hyperlink,
		        final long advertID, final int duration, final int startingCredit, final int currentCredit,
		        final String bannerImageFilePath, final String expirationDate, final String largeFilename)
		{
			try
			{
				TextView textViewUnitsValue = (TextView) convertView.findViewById(R.id.textViewUnitsValue);
				TextView textViewExpirationDate = (TextView) convertView.findViewById(R.id.textViewExpirationDate);
				ImageView imageViewBanner = (ImageView) convertView.findViewById(R.id.imageViewBanner);

				// The balance is stored in hundredths: 1250 becomes 12.5, and 300 becomes 3.0.
				float currentFloat = currentCredit / 100.0f;
				String unitDisplay = String.valueOf(currentFloat);

				if (bannerImageFilePath != null)
				{
					File imageFile = new File(bannerImageFilePath);

					// A missing banner file leaves the layout's own image in place.
					if (imageFile.exists())
					{
						Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
						imageViewBanner.setImageBitmap(bitmap);
					}
				}

				if (largeFilename != null)
				{
					File largeImageFile = new File(largeFilename);
					if (largeImageFile.exists())
					{
						BitmapFactory.decodeFile(largeImageFile.getAbsolutePath());
					}
				}

				textViewUnitsValue.setText(unitDisplay);
				// Only the text before the first space is shown, so "A B" shows "A", and a value
				// without spaces is shown whole.
				String shortDate = expirationDate.split(" ")[0];
				textViewExpirationDate.setText(shortDate);

				// This listener replaces the one DrawView set, so banner taps go through
				// OnRowClick, which also checks for a call in progress and the message type, and
				// passes the shortened expiration date.
				imageViewBanner.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						OnRowClick(convertView, rowId, advertID, type, status, direction, isNew, reference, startingCredit, currentCredit,
						        largeFilename, shortDate);
					}
				});

				imageViewBanner.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View view)
					{
						ShowMessageOptions(messageId, isNew);
						// Returning true consumes the long press, so the click does not also
						// fire.
						return true;
					}
				});
			}

			catch (Exception ex)
			{
				Session.logMessage(logTag, "Error getting advert information", ex);
			}

			VoicemailType voicemailDirection = VoicemailType.OUTBOUND; //direction is outbound
			if (direction == 0) //direction is inbound
			{
				voicemailDirection = VoicemailType.INBOUND;
			}

			String fileName = reference;
			if (fileName != null)
			{
				VoicemailEntry voicemailEntry = new VoicemailEntry(fileName, voicemailDirection);
				voicemailEntry.getDuration();
			}
		}

		protected class AlertDialogMenuAdverts extends AlertDialogMenu
		{
			public AlertDialogMenuAdverts(Activity activity, String title, ArrayList<ButtonMenuItem> options)
			{
				super(activity, title, options);
			}
		}

		/**
		 * Puts an ImageSpan of imageResourceId over every match of patternStr, changing and
		 * returning the same builder; the pattern is compiled on each call.
		 */
		protected SpannableStringBuilder PatternReplace(SpannableStringBuilder TextBuilder, String patternStr, int imageResourceId)
		{
			Pattern patternSmiley = Pattern.compile(patternStr);
			Matcher matcherSmiley = patternSmiley.matcher(TextBuilder);
			while (matcherSmiley.find())
			{
				int startPos = matcherSmiley.start();
				int endPos = matcherSmiley.end();
				int spanFlags = TextBuilder.getSpanFlags(matcherSmiley);
				ImageSpan imageSmiley = new ImageSpan(getActivity(), imageResourceId);
				TextBuilder.setSpan(imageSmiley, startPos, endPos, spanFlags);
			}

			return TextBuilder;
		}

		/**
		 * Does nothing while a call is in progress or when the tap stopped running playback; only
		 * the voicemail and advert types go on to ShowOrPlayVoicemail.
		 */
		protected void OnRowClick(View view, int id, long advertId, int itype, int status, int direction, boolean isNew,
		        String reference, int startingCredit, int currentCredit, String largeImageFile, String expirationDate)
		{
			byte type = (byte) itype;
			if (CancelCurrentOnTouch() == false && Session.IsCallInProgress() == false)
			{
				if (type == DataMessageSegmentType.VoiceMail.getProtocolValue()
				        || type == DataMessageSegmentType.Advert.getProtocolValue())
				{
					ShowOrPlayVoicemail(id, advertId, itype, status, direction, isNew, reference, startingCredit, currentCredit,
					        largeImageFile, expirationDate);
				}
			}
		}

		/**
		 * A non-null reference is treated as a file name in the user voicemail inbox directory and
		 * played; the path is the directory string followed directly by reference. A null
		 * reference opens the advert screen instead.
		 */
		public void ShowOrPlayVoicemail(int id, long advertId, int itype, int status, int direction, boolean isNew,
		        String reference, int startingCredit, int currentCredit, String largeImageFile, String expirationDate)
		{
			String voicemailDirectory = FileSystem.GetUserVoicemailInboxDir();

			if (reference != null)
			{
				PlayVoicemail(getActivity(), id, direction, isNew, status, voicemailDirectory + reference);
			}
			else
			{
				ShowVoicemail(id, advertId, startingCredit, currentCredit, largeImageFile, expirationDate);
			}
		}

		public void ShowVoicemail(int id, long advertId, int startingCredit, int currentCredit, String imageFile,
		        String expirationDate)
		{
			// The balances, image path, expiration text and both ids go in as extras;
			// EXTRA_MESSAGE_ID carries the row id, and the call option is turned off.
			Intent advertPlayerIntent = new Intent(getActivity(), ShowAdvertActivity.class);
			advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_STARTING_UNITS, startingCredit);
			advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_CURRENT_UNITS, currentCredit);
			advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_IMAGE_FILE, imageFile);
			advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_EXPIRATION, expirationDate);
			advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_MESSAGE_ID, id);
			advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_ADVERT_ID, advertId);
			advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_SHOW_CALL, false);
			getActivity().startActivity(advertPlayerIntent);

		}

	}

	/**
	 * True only when date1 is more than 60 whole seconds after date2. The conversion truncates, so
	 * 60999 ms gives 60 s and false, 61000 ms gives true, and a date1 earlier than date2 gives
	 * false.
	 */
	protected boolean isOneMinuteDiff(Date date1, Date date2)
	{
		long diff = date1.getTime() - date2.getTime();
		return TimeUnit.MILLISECONDS.toSeconds(diff) > 60;
	}

	/**
	 * Compares era, year and day of year in the default zone, so any time on the current local day
	 * matches.
	 */
	public boolean isToday(Date date)
	{
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.setTime(date);
		Calendar today = Calendar.getInstance();
		return calendarDate.get(Calendar.ERA) == today.get(Calendar.ERA)
		        && calendarDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
		        && calendarDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Parses inString1 as a yyyy-MM-dd HH:mm:ss timestamp, stores it in time and returns it
	 * formatted by DateUtils: time only for today, abbreviated date plus time otherwise. When
	 * inString2 parses to a moment more than a minute earlier, its formatted form is appended in
	 * parentheses.
	 */
	public String FormatDate(String inString1, String inString2, Date time)
	{
		String result = null;
		TimeZone timezone = TimeZone.getDefault();

		shortFormat.setTimeZone(timezone);
		longFormat.setTimeZone(timezone);

		try
		{
			// dates are parsed with '-' as the time separator
			inString1 = inString1.replace(":", "-");
			Date date = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).parse(inString1);
			time.setTime(date.getTime());
			long aTime1 = date.getTime();
			String DisplayDate = "";
			String FullDate = "";
			int flags = 0;

			// The today check uses MessagesActivity.isToday on the parsed date.
			if (MessagesActivity.isToday(date) == false)
			{
				flags |= DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
			}
			flags |= DateUtils.FORMAT_SHOW_TIME;

			if (Strings.isNotNullAndNotEmpty(inString2))
			{
				inString2 = inString2.replace(":", "-");
				Date date2 = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).parse(inString2);
				long aTime2 = date2.getTime();

				if (isOneMinuteDiff(date, date2))
				{
					DisplayDate = " (" + DateUtils.formatDateTime(MessagesActivity.activity, aTime2 + timezone.getOffset(aTime2), flags) + ")";
				}
			}

			// The zone offset is added to the UTC instant before formatting.
			FullDate = DateUtils.formatDateTime(MessagesActivity.activity, aTime1 + timezone.getOffset(aTime1), flags) + DisplayDate;

			// As in FormatDateFromHeaderId, the offset is added in minutes to the Date handed back
			// in time, so a +5:30 zone adds 5 hours and 30 minutes.
			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			int offsetInMillis = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

			int minuteOffset = offsetInMillis / (1000 * 60);
			time.setMinutes(time.getMinutes() + minuteOffset);
			result = FullDate;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Bad Date");
			// On failure the returned text is inString1 with its colons already turned into
			// dashes, or null when inString1 was null.
			result = inString1;
		}

		return result;
	}

	/**
	 * 45 gives "45 secs", and zero or a negative duration gives an empty string.
	 */
	protected String DisplayDuration(int duration)
	{
		String result = "";

		if (duration > 0)
		{
			result = String.valueOf(duration) + " secs";
		}

		return result;
	}
}

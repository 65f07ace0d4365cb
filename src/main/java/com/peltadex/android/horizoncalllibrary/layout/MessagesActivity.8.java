package com.peltadex.android.horizoncalllibrary.layout;
import android.app.Activity;
import android.app.LoaderManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.MessageUpdateContext;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.stickers.StickerSet;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>,SensorEventListener 
{	
	
	public static MessagesActivity activity;
	
	private static final String logTag = MessagesActivity.class.getSimpleName();
	
	protected static AppDb appDb;
	protected static SQLiteDatabase sqlDb;
	
	protected static EditTextWithDelete editTextMessage;
	protected static ListView listViewMessages;
	protected String prettyName;

	protected static int ColourLightBlue;
	protected static int ColourWhite;
	
	protected static String Text_Hint_SMS;
	
	protected static TextView textViewTyping;

	public static long ConversationId;
	
	public static String groupId;
	
	protected static TextView textViewContactName;
	protected static TextView textViewContactNumber;
	protected static String ContactUserext;
	private static boolean justPaused = false;
	
	protected static ImageButton imageButtonCall;
	protected static MessagesAdapter messagesAdapter;
	protected static Cursor messagesCursor;	
		
	protected static EditText editTextFilterContact;

	protected static GridView gridViewStickers;
	protected static LinearLayout linearLayoutStickerTabs;
	protected static VoicemailPlayerMessaging player;
	
	/**
	 * Counts this conversation's outgoing messages (Direction 1 or 3) still flagged new with no
	 * acknowledgement. It returns 0 when the query fails. The cursor is never closed.
	 */
	protected int GetUnsentMessagesCount()
	{
		int count = 0;
			
		try
		{
			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();
			
			// Outgoing messages (direct or SMS) of this conversation that have not been acknowledged yet
			String getUnsentMessages = "SELECT * FROM Messages WHERE GroupID=" +
								ConversationId +
								" AND Is_New=1 AND (Direction=1 OR Direction=3) AND AckCount<1";
				
			Cursor cursor = sqlDb.rawQuery(getUnsentMessages, null);
			if (cursor != null)
			{
				count = cursor.getCount();
			}
		}
		catch (Exception e)
		{
			Session.logMessage("Session", "SaveNumberToDb Exception", e);
		}
		return count;
	}

	protected void ResetTasks()
	{
		if (player != null && player.IsRunning())
		{
			player.Stop();
		}
	}
	
	public void CloseDb()
	{	
	}
	
	public void onStop()
	{
		CloseDb();	
		super.onStop();
	}
	
	protected Bitmap GetUserProfileImage()
	{
		return null;
	}
	
	/**
	 * Looks the value up first as a phone number, then as an email address. It returns the row id
	 * as a string, or "-1" when neither matches. The query may return null, in which case
	 * moveToFirst throws.
	 */
	protected static String GetContactIdFromPhoneNumber(Activity activity,
			String phoneNumber) {

		Uri contactUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));

		int contactId = -1;

		String[] projection;
		projection = new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID };

		Cursor c = null;
		try {
			c = activity
					.getContentResolver()
					.query(contactUri, projection, null, null, null);
			if (c.moveToFirst()) {
				contactId = c
						.getInt(c
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		// Only reached when the phone lookup found nothing; the same input is retried as an email
		// address.
		if (contactId == -1) {
			// Search by email

			contactUri = Uri.withAppendedPath(
					ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));

			projection = new String[] {
					ContactsContract.CommonDataKinds.Email.DATA,
					ContactsContract.CommonDataKinds.Email._ID };

			contactId = -1;
			
			try{
				c = activity.getContentResolver().query(contactUri,
						projection, null, null, null);
				if (c.moveToFirst()) {
					contactId = c
							.getInt(c
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID));
				}
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
			}
		}
		return "" + contactId;
	}
	
	/**
	 * Resolves conversation, then its StyleID, then the Style row's background filename. It
	 * returns null when either row is missing or on error. backgroundCursor is not closed in the
	 * finally block.
	 */
	public static String GetBackground(String phoneNumberAnonymousOrEmailAddress) 
	{	 
		String backgroundFilename = null;
		Cursor cursor = null;
		long conversationId = Session.GetConversationId(phoneNumberAnonymousOrEmailAddress);
		try
		{
			
			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();
			
			ServerHub.callDetails.CompleteInboundPhoneNumber(phoneNumberAnonymousOrEmailAddress);
			
			String getStyle = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" +
								conversationId;
			
			cursor = sqlDb.rawQuery(getStyle, null);
				
			if (!cursor.moveToFirst())
			{
				Session.logMessage(logTag, "This conversation has no style.");
				return backgroundFilename;
			}
			
			int styleId = cursor.getInt(0);
			
			String getBackground = "SELECT Style.ConversationBackground FROM Style WHERE Style._id=" +
								styleId;
			
			Cursor backgroundCursor = sqlDb.rawQuery(getBackground, null);
			
			if (!backgroundCursor.moveToFirst())
			{
				return backgroundFilename;
			}
			backgroundFilename = backgroundCursor.getString(0);
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "Messages Table error!", e);
		}
		finally
		{
			if(cursor != null) { if (!cursor.isClosed()) { cursor.close(); } }
		}
		return(backgroundFilename);
	    
	}
	
	/**
	 * Returns false when the chat row is absent or the query fails. Otherwise the stored UseSMS
	 * integer is converted to boolean.
	 */
	public static boolean GetUseSMS(String phoneNumberAnonymousOrEmailAddress)
	{
		boolean useSMS = false;
		long conversationId = Session.GetConversationId(phoneNumberAnonymousOrEmailAddress);
		Cursor cursor = null;
		try
		{
			
			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();
			
			ServerHub.callDetails.CompleteInboundPhoneNumber(phoneNumberAnonymousOrEmailAddress);
			
			String getUseSMS = "SELECT Chats.UseSMS FROM Chats WHERE Chats._id=" +
								conversationId;
			
			cursor = sqlDb.rawQuery(getUseSMS, null);

			if (cursor.moveToFirst())
			{
				int value = cursor.getInt(0);
				useSMS = Convert.IntToBoolean(value);
				return useSMS;
			}
			else
			{
				Session.logMessage(logTag, "GroupID not found");
			}
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "Messages Table error!", e);
		}
		finally
		{
			if(cursor != null) { if (!cursor.isClosed()) { cursor.close(); } }
		}
		return(useSMS);
	}
	

	/**
	 * Requires ContactUserext to be set; a null value throws at the replace and is only logged.
	 * This sets ConversationId, fills the header views and binds messages matching filterText in
	 * insertion order.
	 */
	public static void PopulateList(String filterText, MessageUpdateContext mode) {
		Cursor cursor = null;

		try {
			
			String[] numbers = new String[1];
			numbers[0] = ContactUserext;
			SetLastSeen(numbers);
			boolean shouldShowRefresh = AlreadySeenOnline(numbers);
			SetRefreshButtonLayout(shouldShowRefresh);

			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();

			// The Groups table stores numbers with a "00" prefix instead of "+". This must run
			// before the lookup and the GetConversationFrom call.
			ContactUserext = ContactUserext.replace("+", "00");

			// A row with Number '00' also matches, so when several match, the first row returned
			// wins.
			String getGroupId = "SELECT _id FROM Groups WHERE Number=? OR Number='00'";

			cursor = sqlDb.rawQuery(getGroupId, new String[] { ContactUserext });

			String cachedName = Session
					.GetConversationFrom(ContactUserext);

			if (cursor.moveToFirst()) {

				int id = cursor.getInt(0);
				String prettyNameFilter = "";
				String getPrettyName = "SELECT PrettyName FROM Chats WHERE GroupID='" + id + "'";

				Cursor prettyNameCursor = sqlDb
						.rawQuery(getPrettyName, null);
				if (prettyNameCursor.moveToFirst()) {
					prettyNameFilter = prettyNameCursor.getString(0);
				}

				TextView contactNumber;
				TextView contactName;

				contactName = textViewContactName;
				String viewContact = ContactUserext;

				if (viewContact != null
						&& viewContact.startsWith("00")) {
					viewContact = viewContact
							.replaceFirst("00", "+");
				}

				// Email conversations hide the number, call button and typing line, and show the
				// address as the name.
				if (ViewContactActivity
						.isAnEmailAddress(ContactUserext)) {
					textViewContactNumber.setVisibility(8);
					textViewContactName.setVisibility(0);
					textViewContactName.setText(ContactUserext);
					imageButtonCall.setVisibility(8);
					textViewTyping.setVisibility(8);
				} else {
					if (GroupTextMessage
							.IsGroupMessage(ContactUserext)
							&& Strings.isNotNullAndNotEmpty(prettyNameFilter)) {
						contactNumber = textViewContactNumber;
						contactNumber.setText(viewContact);
						contactNumber.setVisibility(8);

						contactName = textViewContactName;
						contactName.setText(prettyNameFilter);

						imageButtonCall.setVisibility(8);

						textViewTyping.setVisibility(0);
					} else {
						contactNumber = textViewContactNumber;
						contactNumber.setText(viewContact);

						if (Strings
								.isNotNullAndNotEmpty(cachedName)) {
							contactName.setText(cachedName);
						} else {
							contactName = textViewContactName;
							contactName
									.setText(Session
											.GetNameFromPhoneNumber(
													ContactUserext,
													false));
						}

					}
				}

				// Numbers starting 009991 get no "seen" line, so textViewTyping keeps its previous
				// text.
				if (Strings
						.isNotNullAndNotEmpty(ContactUserext)
						&& !ContactUserext
								.startsWith("009991")) {
					String seenDateTime = Session
							.GetChatLastUpdated(ContactUserext);
					Date changeableDate = new Date();
					String formattedDate = FormatDate(
							seenDateTime, seenDateTime,
							changeableDate);
					if (Strings
							.isNotNullAndNotEmpty(seenDateTime)) {
						textViewTyping.setText(AppStrings.Text_Seen
								+ " "
								+ formattedDate);
					} else {
						textViewTyping.setText("");
					}
				}
				ConversationId = id;

				// Unread count is cleared only when refreshing from inside the open conversation,
				// not on other modes.
				if (mode == MessageUpdateContext.Updating_From_Within_Conversation) {
					Session.UpdateChatNewTextMessages(
							ConversationId, 0);
				}

				String getMessages = "SELECT * FROM Messages WHERE GroupID="
						+ id + " AND lower(Message) LIKE lower(?)"
						+ " ORDER BY _id ASC";

				// The filter is wrapped in % for a substring match. An empty filter matches every
				// message, but rows with a NULL Message are excluded. The previous messagesCursor
				// is replaced without being closed.
				messagesCursor = sqlDb.rawQuery(getMessages, new String[] { "%" + filterText + "%" });

				messagesAdapter = new MessagesAdapter(activity,
						messagesCursor);
				listViewMessages.setAdapter(messagesAdapter);

			} else {
				String contactNumber;
				TextView contactName;
				contactNumber = ContactUserext;
				if (contactNumber != null
						&& contactNumber.startsWith("00")) {
					contactNumber = contactNumber.replaceFirst("00",
							"+");
				}

				if (Strings
						.isNotNullAndNotEmpty(cachedName)) {
					contactName = textViewContactName;
					contactName.setText(cachedName);
				} else {
					contactName = textViewContactName;
					contactName.setText(Session
							.GetNameFromPhoneNumber(
									ContactUserext, true));
				}
				Session.logMessage(logTag, "GroupID not found");
				// With no group row, the list is cleared and ConversationId keeps its old value.
				listViewMessages.setAdapter(null);
			}

		} catch (Exception e) {
			Session.logMessage(logTag, "Messages Table error!", e);
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}
	
	 protected void OnTabPressed(String stickerSetID)
	 {
		 PopulateStickersForTab(stickerSetID);
	 }
	 
	 protected void AddTabToStickerMenu(final String stickerSetID)
	 {
		 int dp = 100;
		 String filePath = StickerSet.GetTabBackgroundFilePathFromID(stickerSetID);
		 Drawable image = Drawable.createFromPath(filePath);
		 Button button = new Button(this);
		 button.setLayoutParams(new ViewGroup.LayoutParams(dp, dp));
		 button.setBackground(image);
		 button.setText("");
		 
		 button.setOnClickListener(new View.OnClickListener() 
			{
	            public void onClick(View view) 
	            {
	            	OnTabPressed(stickerSetID);
	            }   
	        });
		 linearLayoutStickerTabs.addView(button);
	 }
	 
	 protected void PopulateStickersForTab(String stickerSetID)
	 {
		 // stickerSetID is concatenated into the SQL, so a quote in it breaks the query. Rows
		 // whose StickerIDinSet is 'fff' are excluded from the grid.
		 String getStickers = "SELECT * FROM Stickers WHERE fStickerSetID='" + stickerSetID + "' AND StickerIDinSet <> 'fff';";
		 
		 Cursor stickersCursor = sqlDb.rawQuery(getStickers, null);
		 stickersAdapter = new StickersAdapter(this, stickersCursor);
		 gridViewStickers.setAdapter(stickersAdapter);
	 }
	
	/**
	 * Needs sqlDb already opened by an earlier call. Rebuilds the tab strip: the first set's
	 * stickers are shown, and every set gets a tab.
	 */
	protected void PopulateStickers()
	{
		linearLayoutStickerTabs.removeAllViews();
		
		 String getStickerSets = "SELECT * FROM StickerSet";
		 
		 Cursor stickerSetCursor = sqlDb.rawQuery(getStickerSets, null);
		 
		 // The column is looked up as "SticketSetID"; if the table has no column by that name, the
		 // index is -1 and getString fails.
		 int stickerSetIDColumn = stickerSetCursor.getColumnIndex("SticketSetID");
		 
		 if (stickerSetCursor.moveToFirst())
		 {
			 String stickerSetID = stickerSetCursor.getString(stickerSetIDColumn);
			 PopulateStickersForTab(stickerSetID); 
			 AddTabToStickerMenu(stickerSetID);
				 while (stickerSetCursor.moveToNext())
				 {
					 String nextStickerSetID = stickerSetCursor.getString(stickerSetIDColumn);
					 AddTabToStickerMenu(nextStickerSetID);
				 }
		 }
		 
	}
		

	protected final static String from = "";
	protected static LinearLayout linearLayoutSendBar;
	protected static LinearLayout linearLayoutEditSubjectDivider;
	protected static TextView textViewSMSCount;
	protected static EditTextWithDelete editSubjectMessage;
	protected static CheckBox checkBoxSendSMS;
	protected static StickersAdapter stickersAdapter;
	protected static String newVoicemailFilename;
	protected static long newVoicemailRowId;
	protected static LinearLayout linearLayoutContactInfo;
	protected static AbbeyContactFilter abbeyContactFilter;
	
	protected static final SimpleDateFormat longFormat = new SimpleDateFormat(
            "HH-mm", Locale.getDefault());
	  protected static final SimpleDateFormat shortFormat = new SimpleDateFormat(
            "EEE", Locale.getDefault());
	
	  public static String FormatDateFromHeaderId(long headerId, Date changeableDate)
		{
			// The header id holds the date as yyMMddHHmmss
			String id = String.valueOf(headerId);
			// Assumes at least 12 digits as yyMMddHHmmss; a shorter id throws
			// StringIndexOutOfBoundsException. Example: 240315093005 gives year 24, month 03, day
			// 15, 09:30:05.
			String seconds = id.substring(10, 12);
			String minutes = id.substring(8, 10);
			String hours = id.substring(6, 8);
			String months = id.substring(2, 4);
			String days = id.substring(4, 6);
			String years = id.substring(0, 2);

			// Month index is 1-based in the id but 0-based in getMonths(); month 00 would index -1
			// and throw. The value is trimmed to three letters but never used in the result.
			String month = new DateFormatSymbols().getMonths()[Integer.valueOf(months) - 1];

			if (month.length() > 3)
			{
				month = month.substring(0, 3);
			}

			// The two-digit year is read as 20yy. Time parts are joined with '-' to match the
			// "yyyy-MM-dd HH-mm-ss" pattern FormatDate parses.
			String format = "20"+ years + "-" + months + "-" + days + " " + hours + "-" + minutes + "-" + seconds;
			String finalDateTime = FormatDate(format,format,changeableDate);
			return finalDateTime;
		}


	/**
	 * Parses thisOne and formats it with DateUtils, showing only the time for today and date plus
	 * time otherwise. When previousDate is set and more than 60 seconds before thisOne, "
	 * (previous )" is appended. On any parse failure the input is returned with ':' replaced by
	 * '-'. changeableDate is set to the parsed time as a side output.
	 */
	public static String FormatDate(String thisOne, String previousDate, Date changeableDate)
	{
		TimeZone timezone = TimeZone.getDefault();
		// The shared static formats are mutated on every call; calls from several threads would
		// race on them.
		shortFormat.setTimeZone(timezone);
		longFormat.setTimeZone(timezone);
	  
	     Date date = null;
	     Date previousDateRef = null;
		try {
			
			// Stored times may use ':' or '-' between time parts; both are normalised to '-'
			// before parsing.
			thisOne = thisOne.replace(":", "-");
			date = new SimpleDateFormat(
	    		    "yyyy-MM-dd HH-mm-ss", Locale.getDefault()).parse(thisOne);
	    	changeableDate.setTime(date.getTime());
	    	
			long dateMillis 	= date.getTime();

	    	int dateTimeFlags;
			
			if (!isToday(date)) 
			{
				dateTimeFlags = DateUtils.FORMAT_SHOW_TIME;
				dateTimeFlags = dateTimeFlags | DateUtils.FORMAT_SHOW_DATE;
				dateTimeFlags = dateTimeFlags | DateUtils.FORMAT_ABBREV_MONTH;
			} 
			else 
			{
				dateTimeFlags = DateUtils.FORMAT_SHOW_TIME;
			}
				
			String finalPreviousDate = "";
			
			if (Strings.isNotNullAndNotEmpty(previousDate))
			{
				previousDate = previousDate.replace(":", "-");
				previousDateRef = new SimpleDateFormat(
		    		    "yyyy-MM-dd HH-mm-ss", Locale.getDefault()).parse(previousDate);
				long previousDateMillis 	= previousDateRef.getTime();
				if (isOneMinuteDiff(date, previousDateRef))
				{
					// The zone offset is added to the millis before formatting, so the shown time
					// is shifted by the device offset on top of DateUtils' own local conversion.
					String finalDate = DateUtils.formatDateTime(activity, previousDateMillis + TimeZone.getDefault().getOffset(previousDateMillis), dateTimeFlags );
					finalPreviousDate = " (" + finalDate + " )";
				}
			} 
			
			// The same offset shift applies here. activity must be set before any date is
			// formatted, or DateUtils gets a null context.
			String finalDate1 = DateUtils.formatDateTime(activity, dateMillis + TimeZone.getDefault().getOffset(dateMillis), dateTimeFlags );
			thisOne = finalDate1 + finalPreviousDate;
		} 
		catch (Exception e) 
		{
			Session.logMessage(logTag, "Bad Date");
		}

		return thisOne;
	}
	
	/**
	 * True only when dateOne is more than 60 whole seconds after dateTwo. Exactly 60 seconds, or
	 * dateTwo later than dateOne, gives false.
	 */
	protected static boolean isOneMinuteDiff(Date dateOne, Date dateTwo) 
	{
		   long diffInMillies = dateOne.getTime() - dateTwo.getTime();
		   
		return (TimeUnit.MILLISECONDS.toSeconds(diffInMillies) > 60);
	}
	
	/**
	 * Compares era, year and day-of-year in the default time zone, so times either side of local
	 * midnight count as different days.
	 */
	public static boolean isToday(Date date) 
	{
	    Calendar today = Calendar.getInstance();
	    Calendar thatDay = Calendar.getInstance();
	    thatDay.setTime(date);
	    return (thatDay.get(Calendar.ERA) == today.get(Calendar.ERA)
	     && thatDay.get(Calendar.YEAR) == today.get(Calendar.YEAR)
	     && thatDay.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)); 
	}
	
	public void SendMessage(View view)
	{
		// A touch that cancels the current action only refreshes the screen and sends nothing.
		if (CancelCurrentOnTouch()){
			UpdateScreen();
		}
		else
		{
			// Sending is skipped during a call, for anonymous chats, with no contact, or when the
			// country code prompt is shown. Order matters: PromptForCountryCode runs before the
			// null check and records the number for later.
			if(!Session.IsCallInProgress() && !PromptForCountryCode(ContactUserext) && ContactUserext != null && !IsAnonymousConversation())
			{
				SendMessage();
			}
		}
	}
	
	/**
	 * A stored country code of 0 means none was set. The dialog is shown and the number is kept so
	 * the action can resume after the user answers.
	 */
	private boolean PromptForCountryCode(String numberDialled)
	{
		int countryCode = Preferences.getInt(Preference.CountryCode);
		if (countryCode == 0)
		{
			MainActivity.ShowMessageAskForCountryCode(this, 2);
			ServerHub.callDetails.SetPhoneNumber(numberDialled);
			return true;
		}
		return false;
	}
	
	protected static void ShowSendMessage(boolean showKeyboard)
	{
		linearLayoutSendBar.setVisibility(View.VISIBLE);
		linearLayoutEditSubjectDivider.setVisibility(View.VISIBLE);
		
		linearLayoutSendBar.setBackgroundColor(ColourWhite);
		editTextMessage.setBackgroundColor(Color.TRANSPARENT);
		editTextMessage.setHint(R.string.Text_Hint_Message);
		editSubjectMessage.setBackgroundColor(Color.TRANSPARENT);
		editSubjectMessage.setHint(R.string.Text_Hint_Subject);
		checkBoxSendSMS.setChecked(false);
		textViewSMSCount.setVisibility(View.GONE);
		
		// After a pause, the first call only clears justPaused instead of popping the keyboard, so
		// returning to the screen does not force it open.
		if (justPaused == false && showKeyboard && !editTextMessage.hasFocus())
		{
			ShowKeyboard();
			editTextMessage.requestFocus();
		}
		else if (justPaused)
		{
			justPaused = false;
		}
	}
	
	protected void ShowSendSMS()
	{
		linearLayoutSendBar.setVisibility(View.VISIBLE);
		linearLayoutSendBar.setBackgroundColor(ColourLightBlue);
		editTextMessage.setBackgroundColor(ColourLightBlue);
		linearLayoutEditSubjectDivider.setVisibility(View.GONE);
		String smsHint = Session.ReplaceAppName(Text_Hint_SMS);
		editTextMessage.setHint(smsHint);
		checkBoxSendSMS.setChecked(true);
		textViewSMSCount.setVisibility(View.VISIBLE);
		
		SetSMSCount();
		
		if (!editTextMessage.hasFocus())
		{
			ShowKeyboard();
			editTextMessage.requestFocus();
		}
	}
	
	protected void RecordVoicemail(final boolean fromButtonPress)
	{
		if (CancelCurrentOnTouch()){
			UpdateScreen();
		}else
		{
			HideKeyboard();
			HideMessagingOptions();
			
			// The filename must be generated before recording starts, since it is passed to the
			// recorder. The GMT string from line 703 is computed but its result is discarded.
			newVoicemailFilename = FileSystem.GenerateVoicemailFilename(ContactUserext);
			Calendar calendar = GregorianCalendar.getInstance();
			Convert.GetGMTString(calendar);
			
			RecordVoicemail(this, newVoicemailRowId, ContactUserext, newVoicemailFilename,fromButtonPress);
		}
	}
	
	/**
	 * While the contact filter is visible, an empty filter keeps focus on it. A non-empty one
	 * hides the filter and shows the contact info.
	 */
	protected static void ChristenConversation()
	{
		if (abbeyContactFilter.getVisibility() != View.GONE)
		{
			if (Strings.isNullOrEmpty(editTextFilterContact.getText().toString()))
			{
				editTextFilterContact.requestFocus();
			}
			else
			{
				abbeyContactFilter.setVisibility(View.GONE);
				linearLayoutContactInfo.setVisibility(View.VISIBLE);
			}
		}
	}

}

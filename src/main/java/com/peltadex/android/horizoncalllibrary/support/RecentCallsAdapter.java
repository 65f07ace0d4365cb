/*
 * Binds the recent-calls history to an expandable list, where each group row is one call entry and
 * its child rows are Recent_Calls rows fetched by that entry's _id. Group rows normalise the
 * stored number, resolve contact id and name through the Session caches, load a contact photo and
 * colour the row by call type. Child rows show duration, units and data used, plus buttons for
 * contact, delete, call and message. Taps lead to MakeCall, ShowMessage, ShowContact or
 * DeleteEntry, which check call state and connectivity or open other activities through
 * MainActivity.instance. Dates pass through FormatDate, which shows only a time for calls made
 * today.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BitmapLoaderTask;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.layout.ContactHistoryActivity;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Groups come from the cursor given to the constructor; CursorTreeAdapter asks getChildrenCursor
 * for each group's rows and uses the new and bind method pairs below to build and fill both row
 * kinds.
 */
public class RecentCallsAdapter extends CursorTreeAdapter {
	static final private String logTag = RecentCallsAdapter.class.getName();
	
	static protected final SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault()); 
	static protected final SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
	/**
	 * Shared by all instances and reset from the R.color resources by each constructor;
	 * bindGroupView reads them to colour display names.
	 */
	static protected int ColourBlack;
	static protected int ColourRed;
	protected LinearLayout linearLayoutShowOptions;
	protected RelativeLayout relativeLayoutOptions;
	protected Activity activity;
	protected LayoutInflater inflater;
	/**
	 * The activity supplies resources, photo loading and prompts, while the context supplies the
	 * layout inflater.
	 */
	public RecentCallsAdapter(Activity activity, Context context, Cursor cursor) {
		super(cursor, context);
		this.activity = activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ColourBlack = activity.getResources().getColor(R.color.Black);
        ColourRed = activity.getResources().getColor(R.color.Red);
	}

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
    	// Columns are looked up by name here, and only the group's _id feeds the child query.
    	int idColumn = groupCursor.getColumnIndex("_id"); 
    	int typeColumn = groupCursor.getColumnIndex("Type"); 
    	int numberColumn = groupCursor.getColumnIndex("Number");
    	int dateColumn = groupCursor.getColumnIndex("Date");
    	
        String id = groupCursor.getString(idColumn);
    	String type = groupCursor.getString(typeColumn);
    	String number = groupCursor.getString(numberColumn);
    	String date = groupCursor.getString(dateColumn);
    	
    	AppDb db = AppDb.getInstance();
		SQLiteDatabase dbReader = db.getReadableDatabase();
    	// The selected column order matters: bindChildView reads _id, Number, Duration, Units and
    	// Data_Used by positions 0 to 4.
    	return dbReader.rawQuery("SELECT _id, Number, Duration, Units, Data_Used, Type, Date FROM Recent_Calls" +
        		" WHERE _id=" + id, null);
    }
    
    @Override
    protected View newGroupView(Context context, Cursor cursor,
            boolean isExpanded, ViewGroup parent) {

        View view = inflater.inflate(R.layout.recents_listitem, parent, false);
        
        // The holder caches the row's child views so bindGroupView reaches them through getTag
        // instead of searching the layout on each rebind.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.relativeLayoutRecentRow = (RelativeLayout)view.findViewById(R.id.relativeLayoutRecentRow);
        viewHolder.textViewId = (TextView)view.findViewById(R.id.textViewId);
        viewHolder.textViewDisplayName = (TextView)view.findViewById(R.id.textViewDisplayName);
        viewHolder.imageViewCallType = (ImageView)view.findViewById(R.id.imageViewCallType);
        viewHolder.linearLayoutDisplayNumber = (LinearLayout)view.findViewById(R.id.linearLayoutDisplayNumber);
        viewHolder.textViewPhoneNumber = (TextView)view.findViewById(R.id.textViewPhoneNumber);
        viewHolder.textViewDateTime = (TextView)view.findViewById(R.id.textViewDateTime);
        viewHolder.imageViewContact = (ImageView)view.findViewById(R.id.imageViewContact);
        viewHolder.imageViewShowOptions = (ImageView)view.findViewById(R.id.imageViewShowOptions);
        viewHolder.imageViewShowContact = (ImageView)view.findViewById(R.id.imageViewShowContact);

        view.setTag(viewHolder);
        
    	return view;
    }

    @Override
    protected View newChildView(Context context, Cursor cursor,
            boolean isLastChild, ViewGroup parent) {

        // Child rows use their own layout but the same ViewHolder type, filling only the
        // options-menu fields.
        View view = inflater.inflate(R.layout.recents_options_listitem, parent, false);
        
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.relativeLayoutRecentsMenu = (RelativeLayout)view.findViewById(R.id.relativeLayoutRecentsMenu);
        viewHolder.textViewDuration = (TextView)view.findViewById(R.id.textViewDuration);
        viewHolder.textViewUnits = (TextView)view.findViewById(R.id.textViewUnits);
        viewHolder.textViewDataUsed = (TextView)view.findViewById(R.id.textViewDataUsed);
        viewHolder.buttonViewContact = (Button)view.findViewById(R.id.buttonViewContact);
        viewHolder.buttonDelete = (Button)view.findViewById(R.id.buttonDelete);
        viewHolder.buttonCall = (Button)view.findViewById(R.id.buttonCall);
        viewHolder.buttonMessage = (Button)view.findViewById(R.id.buttonMessage);
        
        view.setTag(viewHolder);
        
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, final Cursor cursor,
            final boolean isExpanded) {
    	
    	ViewHolder viewHolder = (ViewHolder)view.getTag();
    	
    	// Positions are fixed: the group cursor must carry type at 1, number at 2, date at 3 and a
    	// repeat count at 7.
    	final String type = cursor.getString(1);
    	final String cursorNumber = cursor.getString(2);
    	String number = cursor.getString(2);
    	final String date = cursor.getString(3);
    	int count = cursor.getInt(7);
    	cursor.getString(8);
    	long temp = 0;
    	try {
    		// A number that reduces to digits is parsed and completed by ServerHub.callDetails; a
    		// string that is not a number throws NumberFormatException and keeps its stored form.
    		// Parsing as a long drops leading zeros, so the digits 0123 go on as 123.
    		temp = Long.valueOf(Session.RemoveInvalidLongDigits(number));
    		number = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(temp));
    		if (number != null && number.startsWith("00")){
    			number = number.replaceFirst("00", "+");
    		}
    	} catch (NumberFormatException ex){
    		//number is an alphanumeric string so dont mess with it
    	}
    	
    	
    	// This second check also covers numbers kept in stored form: a leading 00 becomes +, so
    	// 0044 followed by digits turns into +44 followed by the same digits.
    	if (number.startsWith("00"))
			number = number.replaceFirst("00", "+");
    	final String finalNumber = number;
    	
    	// Captured now because the listeners below run later, after the cursor has moved on to
    	// other rows.
    	final int position = cursor.getPosition();

    	
    	Long contactId;
    	viewHolder.textViewDateTime.setText(FormatDate(date));
    	
    	// The Session caches are tried first; a miss is looked up and stored under the normalised
    	// number, so later rebinds of that number skip the lookup.
    	contactId = Session.GetCachedID(number);
    	if (contactId == null) {
    		contactId = Session.GetContactIdFromPhoneNumber(number);
    		Session.NumberIDMap.put(number, contactId);
    	}	
    	String name = Session.GetCachedName(number);
    	if (name == null) {
    		name = Session.GetNameFromPhoneNumber(number, false);
    		Session.NumberNameMap.put(number, name);
    	}
    	// With no contact found the name equals the number, so the separate number line is hidden
    	// to avoid showing it twice.
    	if (name.equalsIgnoreCase(number)) {
	    	viewHolder.textViewPhoneNumber.setVisibility(View.GONE);
		} else {
			viewHolder.textViewPhoneNumber.setVisibility(View.VISIBLE);
			viewHolder.textViewPhoneNumber.setText(number);
		}
    	// A count above 1 is appended to the name, so a count of 3 shows the name followed by (3).
    	if (count > 1)
    		viewHolder.textViewDisplayName.setText(name + " (" + count + ")");
    	else	
    		viewHolder.textViewDisplayName.setText(name);
    	// A photo is loaded only for a known contact (id above -1) or a number with a friendly
    	// name; otherwise the default contact bitmap is set directly.
    	if (contactId > -1 || Strings.isNotNullAndNotEmpty(Session.findFriendlyName(number)))
		{	
    		viewHolder.imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));
			long num = 0;
			if (Strings.isNotNullAndNotEmpty(number)) {
				try {
					// The number is reduced to digits for the loader, and any parse failure leaves
					// 0.
					num = Long.parseLong(Session.ReplaceInvalidDigits(number));
				} catch (Exception ex) {
				}
			}
	        BitmapLoaderTask bitmapLoader = new BitmapLoaderTask(activity, viewHolder.imageViewContact, DialpadFragment.defaultContact, num);
	        bitmapLoader.Execute(contactId);
		} else {
			viewHolder.imageViewContact.setImageBitmap(DialpadFragment.defaultContact);
		}
    	
    	// Tapping the row dials the normalised number, not the raw cursor value.
    	viewHolder.relativeLayoutRecentRow.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				DialpadFragment.recentsDialClicked = true;
				MakeCall(finalNumber);
			}
		});
    	
    	viewHolder.relativeLayoutRecentRow.setOnTouchListener(new View.OnTouchListener() {
    	    public boolean onTouch(View v, MotionEvent event) {
    	    	if (event.getAction() == MotionEvent.ACTION_UP)
    	        {
    	        }
    	        else if (event.getAction() == MotionEvent.ACTION_DOWN)
    	        {
    	        }
    	        else if (event.getAction() == MotionEvent.ACTION_MOVE)
    	        {
    	        	
    	        }
    	        else if (event.getAction() == MotionEvent.ACTION_CANCEL)
    	        {	
    	        	
    	        }
    	        // Returning false leaves every touch to the click and long-click listeners.
    	        return false;
    	    }
    	});
    	
    	viewHolder.relativeLayoutRecentRow.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The row's direct parent must be the PatchedExpandableListView; returning true
				// consumes the long press so the click listener does not also dial.
				PatchedExpandableListView list = (PatchedExpandableListView)v.getParent();
				// isExpanded and position are the values captured when this row was bound.
				if (!isExpanded)
					list.expandGroup(position);
				return true;
			}
		});
    	
    	final String finalName = name;
    	final Long finalContactId = contactId;
    	viewHolder.imageViewContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// An empty result from Session.ReplaceInvalidDigits on the name opens the contact
				// history with the raw cursor number; a non-empty result hands the name to
				// SaveContact.
				String num = Session.ReplaceInvalidDigits(finalName);
		    	if (Strings.isNullOrEmpty(num)){
		    		ShowContact(String.valueOf(finalContactId), finalName, cursorNumber, type, date);
		    	} else {
		    		MessagesActivity.SaveContact(finalName, MainActivity.instance);
		    	}

			}
		});
    	
    	Session.ReplaceInvalidDigits(number);
    	
    	viewHolder.imageViewShowOptions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list is found three parents up, so this depends on how deeply the icon is
				// nested in recents_listitem.
				PatchedExpandableListView list = (PatchedExpandableListView)v.getParent().getParent().getParent();
				if (!isExpanded)
					list.expandGroup(position);
				else
					list.collapseGroup(position);
				
			}
		});
    	
    	viewHolder.imageViewShowContact.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				String num = Session.ReplaceInvalidDigits(finalName);
		    	if (Strings.isNullOrEmpty(num)){
		    		// Unlike the photo tap, this also requires a known contact id before opening
		    		// history, falling back to SaveContact.
		    		if (finalContactId > -1){
		    			ShowContact(String.valueOf(finalContactId), finalName, cursorNumber, type, date);
		    		} else {
		    			MessagesActivity.SaveContact(finalName, MainActivity.instance);
		    		}
		    	} else {
		    		MessagesActivity.SaveContact(finalName, MainActivity.instance);
		    	}
			}
		});
    	
    	// Each type is matched against CallType text; missed calls are the only type drawn in red,
    	// and a type matching none of the four leaves the icon and colour as the reused view had
    	// them.
    	if (type.compareTo(CallType.DIALLED.getText()) == 0)
		{	
			viewHolder.imageViewCallType.setImageResource(R.drawable.recent_outbound);
			viewHolder.textViewDisplayName.setTextColor(ColourBlack);
		}
		else if (type.compareTo(CallType.ANSWERED.getText()) == 0)
		{	
			viewHolder.imageViewCallType.setImageResource(R.drawable.recent_inbound);
			viewHolder.textViewDisplayName.setTextColor(ColourBlack);
		}
		else if (type.compareTo(CallType.MISSED.getText()) == 0)
		{	
			viewHolder.imageViewCallType.setImageResource(R.drawable.recent_missed);
			viewHolder.textViewDisplayName.setTextColor(ColourRed);
		}
		else if (type.compareTo(CallType.MISSED_OUTBOUND.getText()) == 0)
		{
			viewHolder.imageViewCallType.setImageResource(R.drawable.recent_missed_outbound);
			viewHolder.textViewDisplayName.setTextColor(ColourBlack);
		}
    }

    
    /**
     * Starts ContactHistoryActivity from MainActivity.instance with contact and call details as
     * string extras; any exception, including one from a null instance, is logged instead of
     * thrown.
     */
    private void ShowContact(String id, String name, String number, String type, String date) {

    	try {
				Bundle bundle = new Bundle();
				bundle.putString("ARG_CONTACT_ID", id);
				bundle.putString("ARG_CONTACT_NAME", name);
				bundle.putString("ARG_HISTORY_NUMBER", number);
				bundle.putString("ARG_HISTORY_TYPE", type);
				bundle.putString("ARG_HISTORY_DATE", date);
				
		    	Intent intent = new Intent(MainActivity.instance, ContactHistoryActivity.class);
		    	intent.putExtras(bundle);
		    	MainActivity.instance.startActivity(intent);
			} catch (Exception ex) {
				Session.logMessage(logTag, "Error Selecting Contact", ex);
			}
    }

    @Override
    protected void bindChildView(View view, Context context, final Cursor cursor,
            boolean isLastChild) {
    	
    	ViewHolder viewHolder = (ViewHolder)view.getTag();
    	
    	// Positions 0 to 4 follow the SELECT order in getChildrenCursor, while Type and Date are
    	// found by name.
    	final String id = cursor.getString(0);
    	final String number = cursor.getString(1);
    	final int duration = cursor.getInt(2);
    	final int units = cursor.getInt(3);
    	final int dataUsed = cursor.getInt(4);

		int typeColumn = cursor.getColumnIndex("Type"); 
    	int dateColumn = cursor.getColumnIndex("Date");
    	
    	final String type = cursor.getString(typeColumn);
    	final String date = cursor.getString(dateColumn);
        
    	// Unlike bindGroupView, these lookups bypass the Session caches and use the raw stored
    	// number.
    	final long contactId = Session.GetContactIdFromPhoneNumber(number);
    	final String name = Session.GetNameFromPhoneNumber(number, false);

    	String durationString = GetDurationString(duration);
    	// Units are stored in hundredths, so 250 shows as 2.5; data is integer-divided by 1000, so
    	// 2500 shows as 2kB and anything under 1000 as 0kB.
    	double displayUnits = (double)units/(double)100;
    	int displayData = dataUsed/1000;
    	viewHolder.textViewUnits.setText(displayUnits + "");
    	viewHolder.textViewDataUsed.setText(displayData + "");
    	viewHolder.textViewDuration.setText(durationString);
    	
    	// The units line shows only for prepaid users, and zero or less shows the free text
    	// instead of a figure.
    	if (ServerHub.userInfo.isPrepaid){
        	viewHolder.textViewUnits.setVisibility(View.VISIBLE);
        	if (displayUnits > 0){
        		viewHolder.textViewUnits.setText(displayUnits + " units");
        	}else{
        		viewHolder.textViewUnits.setText(AppStrings.Text_Free);
        	}
    	} else {
    		viewHolder.textViewUnits.setVisibility(View.GONE);
    	}
    	viewHolder.textViewDataUsed.setText(displayData + "kB");
    	
    	viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeleteEntry(id);
			}
		});
		
    	viewHolder.buttonViewContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A known contact opens its history; otherwise the name goes to SaveContact.
				if (contactId > -1) {
					ShowContact(String.valueOf(contactId), name, number, type, date);
				}else{
					MessagesActivity.SaveContact(name, MainActivity.instance);
				}
			}
		});
		
    	viewHolder.buttonCall.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				DialpadFragment.recentsDialClicked = true;
				MakeCall(number);
			}
		});

    	viewHolder.buttonMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowMessage(number);
			}
		});
    }
    
    protected void Refresh(String id) {
    }

    /**
     * The screen refreshes only when Session reports the row deleted and the adapter still holds
     * an activity.
     */
    protected void DeleteEntry(String id){
		if (Session.DeleteCallFromDb(id)) {
			if (activity != null)
				DialpadFragment.UpdateScreen();
		}
	}
    
	/**
	 * Splits seconds into whole hours, minutes and seconds and pads each to two digits: 3725 gives
	 * 1 hour, 2 minutes and 5 seconds, shown as 01:02:05; 100 or more hours print all their
	 * digits.
	 */
	public String GetDurationString(int seconds) {

		int hours = seconds / 3600;
		int remainder = seconds - hours * 3600;
		int mins = remainder / 60;
		remainder = remainder - mins * 60;
		int secs = remainder;

		return ((hours < 10 ? "0" : "") + hours + ":" + (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs);
	}
	
	protected void MakeCall(String number) {
		// Does nothing while a call is in progress, shows a no-connection dialog when offline, and
		// otherwise places the call through a new DialpadFragment.
		if (!Session.IsCallInProgress()) {
			if(!Session.IsOnline()){
				MainActivity.ShowMessageWithOk(MainActivity.Text_No_Internet_Connection);
			} else {
				DialpadFragment.recentsDialClicked = true;
				new DialpadFragment().MakeCall(number);
			}
		}
	}
	
	protected void ShowMessage(String number) {
		if (!Session.IsCallInProgress()) {
			if(!Session.IsOnline()){
				MainActivity.ShowMessageWithOk(MainActivity.Text_No_Internet_Connection);
			} else {
				// The message screen opens here only when PromptForCountryCode returns false.
				if(!MainActivity.PromptForCountryCode(activity, number, MainActivity.OperationCreateMessage)){
					MainActivity.ShowMessageActivity(number, StartType.MESSAGE, null, null);
				}
			}
		}
	}
	
	protected final TimeZone timezone = TimeZone.getDefault();
	protected final Locale defaultLocale = Locale.getDefault();
	/**
	 * The time part uses dashes because FormatDate turns every colon in the stored text into a
	 * dash before parsing.
	 */
	protected final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd HH-mm-ss", defaultLocale);

	protected String FormatDate(String input) {
		String output;
		try {
			// A stored time such as HH:mm:ss becomes HH-mm-ss to match simpleDateFormatter.
			input = input.replace(":", "-");
			Date date = simpleDateFormatter.parse(input);
			if (!isToday(date)) {
				long time = date.getTime();
				Integer flags = android.text.format.DateUtils.FORMAT_ABBREV_MONTH
						| android.text.format.DateUtils.FORMAT_SHOW_TIME
						| android.text.format.DateUtils.FORMAT_SHOW_DATE;
				// The parsed instant is read in local time, so adding the zone offset displays the
				// stored text as if it were UTC; the today test above uses the unshifted date.
				int tzOffset = timezone.getOffset(time);
				output = android.text.format.DateUtils.formatDateTime(
						Session.getContext(), time + tzOffset, flags);
			} else {
				long time = date.getTime();
				Integer flags = android.text.format.DateUtils.FORMAT_SHOW_TIME;
				int tzOffset = timezone.getOffset(time);
				output = android.text.format.DateUtils.formatDateTime(
						Session.getContext(), time + tzOffset, flags);
			}
		} catch (Exception e) {
			Session.logMessage("VoicemailsAdapter", "Bad Date");
			// On any failure, such as unparseable text, the input comes back as it stands, with
			// its colons already turned to dashes if the replace ran.
			output = input;
		}

		return output;
	}

	/**
	 * today is refreshed on each check, so after midnight the "today" test compares with the
	 * current date.
	 */
	Calendar calendarDate = Calendar.getInstance();
	Calendar today = Calendar.getInstance();

	/**
	 * Compares era, year and day of year in the default calendar, reusing the two Calendar fields,
	 * which every call overwrites.
	 */
	protected boolean isToday(Date date) {
		calendarDate.setTime(date);
		today.setTimeInMillis(System.currentTimeMillis());

		return calendarDate.get(Calendar.ERA) == today
				.get(Calendar.ERA)
				&& calendarDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& calendarDate.get(Calendar.DAY_OF_YEAR) == today
						.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * Serves both row kinds: newGroupView fills the first ten fields and newChildView the last
	 * eight, leaving the other set null.
	 */
	protected class ViewHolder{
		protected RelativeLayout relativeLayoutRecentRow;
		protected TextView textViewId;
		protected TextView textViewDisplayName;
		protected ImageView imageViewCallType;
		protected LinearLayout linearLayoutDisplayNumber;
		protected TextView textViewPhoneNumber;
		protected TextView textViewDateTime;
		protected ImageView imageViewContact;
		protected ImageView imageViewShowOptions;
		protected ImageView imageViewShowContact;
		
		protected RelativeLayout relativeLayoutRecentsMenu;
		protected TextView textViewDuration;
		protected TextView textViewUnits;
		protected TextView textViewDataUsed;
		protected Button buttonViewContact;
		protected Button buttonDelete;
		protected Button buttonCall;
		protected Button buttonMessage;
	}
}

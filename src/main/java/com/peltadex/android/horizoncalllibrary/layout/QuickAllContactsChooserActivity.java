/*
 * Lists the device contacts who are also app users and, when one is tapped, sends a quick message
 * to one of that contact's app-user numbers and closes. onCreate stores the activity and its views
 * in static fields and picks the query projection, then FilterQuickContacts turns the numbers in
 * the Horizon_Users table into contact IDs, queries the contacts provider for them and installs a
 * ContactsCheckboxAdapter on the list. A row click runs AddNumbers, which sends straight away when
 * the contact has one app-user number, or shows a popup to choose when it has several. The extras
 * of the launching intent travel through the adapter into QuickMessageSender.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuickAllContactsChooserActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Pairs a phone type with its number; AddNumbers fills a list of these, but the popup and the
	 * sending use only the parallel list of plain number strings.
	 */
	class ContactNumber
	{
		private final String type;
		private final String number;
		public ContactNumber(String type, String number)
		{
			this.type = type;
			this.number = number;
		}
		public String GetType()
		{
			return type;
		}
		public String GetNumber()
		{
			return number;
		}	
	}
	
	protected static Button buttonBack;

	protected static ListView listViewAllQuickContacts;
	
	protected static EditText editTextDummy;
	
	/**
	 * Set in onCreate to the most recently created screen; FilterQuickContacts queries through it
	 * and stops early when it is null.
	 */
	protected static QuickAllContactsChooserActivity instance;
	
	/**
	 * Title bar found in onCreate; the number popup in AddNumbers is anchored to it, so it must be
	 * set before any row is clicked.
	 */
	public static View anchorView;
	
	/**
	 * Static so onDestroy can reach it; each FilterQuickContacts call replaces it with a new
	 * adapter over a new cursor.
	 */
	protected static ContactsCheckboxAdapter contactsCheckboxAdapter = null;
	
	protected static QuickAllContactsChooserActivity GetInstance()
	{
		return instance;
	}
	
	public class ContactsCheckboxAdapter extends CursorAdapter
	{
		protected LayoutInflater layoutInflater;
		protected Bundle contactChooserExtras;
		protected Context context;
		
		protected List<String> selectedContacts = new ArrayList<String>();
		
		/**
		 * Queries the phone rows of one contact and keeps, in cursor order, the numbers
		 * Session.IsAppUser accepts. With zero kept it does nothing, with one it sends at once,
		 * with two or more it shows a popup. Example: a contact with three numbers, two of them
		 * app users, gets a popup listing those two.
		 */
		protected void AddNumbers(final long rowId, final int rowNumber)
		{
			// rowId is a long, so the selection built from it holds only digits and possibly a
			// minus sign.
			Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+rowId, null, null);
			final List<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();
			final List<String> contactStrings = new ArrayList<String>(); //numbers shown in the popup list
			if(phones != null && phones.getCount() > 0)
			{
				while(phones.moveToNext())
				{
					final String type = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					final String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					
					//Only keep the numbers that belong to app users
					if (Session.IsAppUser(number))
					{
						contactNumbers.add(new ContactNumber(type,number));
						contactStrings.add(number);
					}
				}
			}
			// The cursor is closed here, before any branch, so both early returns below leave it
			// closed.
			if(phones != null && !phones.isClosed())
			{
				phones.close(); //always close your cursor
			}
			//if there are no numbers that are app users, do nothing
			if (contactStrings.size() == 0)
			{
				return;
			}
			//if only one number, send the message to it
			else if (contactStrings.size() == 1)
			{
				String number = contactStrings.get(0);
				sendTheMessage(number);
				return;
			}
			
			//Popup that lets the user choose a number
			final ArrayAdapter<String> numberList = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, contactStrings);
			final ListPopupWindow numberPopup = new ListPopupWindow(context);
			numberPopup.setAnchorView(anchorView);
			numberPopup.setAdapter(numberList);
			
			ColorDrawable drawable = new ColorDrawable();
			drawable.setColor(Color.BLACK); //set a black background
			numberPopup.setBackgroundDrawable(drawable);
			
			//When a number is clicked, send the message to it
			numberPopup.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					String number = contactStrings.get(position);
					sendTheMessage(number);
					numberPopup.dismiss();
					return;
				}
			});
			numberPopup.show();
		}
		/**
		 * Sends through QuickMessageSender with the extras from the launching intent, then
		 * finishes this screen, so one send always closes the chooser.
		 */
		private void sendTheMessage(String number)
		{
			QuickMessageSender quickMessageSender = new
			QuickMessageSender(contactChooserExtras, number, MainActivity.instance);
			quickMessageSender.send();
			finish();
		}
		
		/**
		 * Two row types give the list separate view recycling pools for headers and contacts.
		 */
		@Override
		public int getViewTypeCount()
		{
			// Return the number of row types in the enum
			return RowType.values().length;
		}
		
		/**
		 * Column 0 is _ID in both projections set in onCreate; only the two negative sentinel IDs
		 * count as header rows.
		 */
		@Override
		public int getItemViewType(int position)
		{
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);

			long contactId = cursor.getLong(0);
			if ((contactId != CONTACTS_HEADER_INDEX) && (contactId != FAVOURITE_HEADER_INDEX))
			{
				return RowType.LIST_ITEM.ordinal();
			}
			else
			{
				return RowType.HEADER_ITEM.ordinal();
			}
		}
		
		/**
		 * Passing false turns off automatic requery, so the cursor changes only through calls such
		 * as changeCursor in onDestroy.
		 */
		public ContactsCheckboxAdapter(Context context, Cursor cursor, Bundle receivedContactChooserExtras)
		{
			super(context, cursor, false);

			contactChooserExtras = receivedContactChooserExtras;
			layoutInflater = LayoutInflater.from(context);
			this.context = context;
		}
		
		/**
		 * Every row is inflated as a contact item with its checkbox hidden; the holder kept in the
		 * tag spares bindView repeated view lookups.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			ViewHolder viewHolder = new ViewHolder();
			View rowView;

			rowView = layoutInflater.inflate(R.layout.contacts_checkbox_list_item, parent, false);
			viewHolder.rowType = RowType.LIST_ITEM;

			viewHolder.relativeLayoutContact = (RelativeLayout) rowView.findViewById(R.id.linearLayoutContact);
			viewHolder.textViewContactDisplayName = (TextView) rowView.findViewById(R.id.textViewContactDisplayName);
			viewHolder.textViewContactId = (TextView) rowView.findViewById(R.id.textViewContactId);
			viewHolder.checkboxSelected = (CheckBox) rowView.findViewById(R.id.checkboxSelected);
			viewHolder.checkboxSelected.setVisibility(View.GONE);
			
			rowView.setTag(viewHolder);

			return rowView;
		}
		
		/**
		 * Columns are looked up by name rather than position. The id and position are copied into
		 * finals because the click listener runs later, after the cursor has moved to other rows.
		 */
		public void bindView(View view, Context context, Cursor cursor)
		{
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			final int position = cursor.getPosition();

			// retrieve the value for row
			int contactDisplayNameIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
			int contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);

			String contactDisplayName = cursor.getString(contactDisplayNameIndex);
			final long contactId = cursor.getLong(contactIdIndex);

			if (viewHolder.rowType == RowType.HEADER_ITEM)
			{
				TextView textViewHeaderText = (TextView) view.findViewById(R.id.textViewHeaderText);
				textViewHeaderText.setText(contactDisplayName);
			}
			else
			{
				
				viewHolder.textViewContactDisplayName.setText(contactDisplayName);
				viewHolder.textViewContactId.setText(""+contactId);
				
				viewHolder.relativeLayoutContact.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						AddNumbers(contactId, position);
					}
				});
			}
		}
	}

	protected static Locale userLocale = Locale.getDefault();
	protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;
	protected static String constraint = "";
	/**
	 * Builds a comma-separated ID list from the app users. Example: numbers that map to IDs 12 and
	 * 40, plus one that maps to -1, give "12, 40, ", trimmed to "12, 40", so the selection is "_id
	 * IN (12, 40)". With no matches it becomes "_id IN ()".
	 */
	public void FilterQuickContacts(QuickAllContactsChooserActivity activity, String constraint)
	{
		try
		{
			SQLiteDatabase sqlDb = AppDb.getInstance().getWritableDatabase();

			String Ids = "";
			// get all app users
			Cursor appUsers = sqlDb.rawQuery("SELECT * FROM Horizon_Users", null);

			int userextColumn = appUsers.getColumnIndex("Number");

			// check each user to see if they are a contact
			while (appUsers.moveToNext())
			{
				String phoneNumber = appUsers.getString(userextColumn);

				long id = Session.GetContactIdFromPhoneNumber(phoneNumber);
				// Only IDs of zero or more are kept; -1 and below mean no contact was found.
				if (id > -1)
				{
					Ids += id + ", ";
				}
			}
			appUsers.close();

			if (Ids.endsWith(", "))
			{
				Ids = Ids.substring(0, Ids.length() - 2);
			}

			// The IDs sit inside the selection text, which is why selectionArgs stays null.
			String contactsSelection = Contacts._ID + " " + "IN" + " (" + Ids + ")";

			if(GetInstance() == null)
			{
				Session.logMessage(logTag, "Activity was null");
				return;
			}
			
			// Get the contacts that are app users
			Cursor contactsCursor = GetInstance().getContentResolver().query(uri, projection,
					contactsSelection, selectionArgs, sortOrder);
			
			// The adapter is an inner class bound to the given activity, so its getContentResolver
			// and finish calls go to that activity.
			contactsCheckboxAdapter = activity.new ContactsCheckboxAdapter(GetInstance(), contactsCursor,
					getIntent().getExtras());
			
			listViewAllQuickContacts.setAdapter(contactsCheckboxAdapter);
		}
		catch (Exception ex)
		{
			// Failures are only logged, so the list keeps whatever adapter it had before, or none.
			Session.logMessage(logTag, "Exception getting app users", ex);
		}
	}
	
	/**
	 * LOCALIZED collation orders names by the device's language rules, not by raw character codes.
	 */
	protected static final String sortOrder = Contacts.DISPLAY_NAME + " " + "COLLATE LOCALIZED ASC";
	/**
	 * Sentinel contact IDs that getItemViewType treats as section headers.
	 */
	protected static final int FAVOURITE_HEADER_INDEX = -999;
	protected static final int CONTACTS_HEADER_INDEX = -888;
	/**
	 * Both are filled in onCreate before FilterQuickContacts queries with the projection.
	 */
	protected static String sortKey;
	protected static String[] projection;
	protected static final Uri uri = Contacts.CONTENT_URI;
	protected static String[] selectionArgs = null;
	protected static String Text_Finish;
	protected static String Text_Error;
	protected static String Text_Group_Name;
	protected static String Text_Enter_A_Group_Name;
	protected static String Error_Select_Members;
	private static final String logTag = QuickAllContactsChooserActivity.class.getName();

	/**
	 * activityType is inherited from HorizonActivity. Each subclass sets its own code in an instance
	 * initialiser.
	 */
	{
		activityType = "E";
	}
	
	/**
	 * Keeps the soft keyboard hidden when the screen returns.
	 */
	@Override
	public void onPause()
	{
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onPause();
	}
	@Override
	public void onDestroy()
	{
		// Releases the contacts cursor held by this screen's adapter.
		if (contactsCheckboxAdapter != null && contactsCheckboxAdapter.context == this)
		{
			contactsCheckboxAdapter.changeCursor(null);
		}
		super.onDestroy();
	}
	/**
	 * Order matters: projection and instance must be set before FilterQuickContacts runs, and the
	 * loader is started before it so onCreateLoader can adjust constraint first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Text_Finish = getResources().getString(R.string.Text_Finish);
		Text_Group_Name = getResources().getString(R.string.Text_Group_Name);
		Text_Enter_A_Group_Name = getResources().getString(R.string.Text_Enter_A_Group_Name);
		Text_Error = getResources().getString(R.string.Error_Error);
		Error_Select_Members = getResources().getString(R.string.Error_Select_Members);

		setContentView(R.layout.quick_all_contacts_chooser);
		anchorView = findViewById(R.id.linearLayoutTitleBar);
		// Set the sort key to the appropriate sort
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1)
		{
			sortKey = Contacts.DISPLAY_NAME;
			projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME };
		}
		else
		{
			sortKey = Contacts.SORT_KEY_PRIMARY;
			projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, sortKey };
		}
		instance = this;
		buttonBack = (Button) findViewById(R.id.buttonBack);

		listViewAllQuickContacts = (ListView) findViewById(R.id.listViewAllQuickContacts);
		listViewAllQuickContacts.setTextFilterEnabled(true);
		listViewAllQuickContacts.requestFocus();

		editTextDummy = (EditText) findViewById(R.id.editTextDummy);

		buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// initLoader with ID 0 calls onCreateLoader when no loader with that ID exists yet.
		getLoaderManager().initLoader(0, null, this);
		
		FilterQuickContacts(GetInstance(), constraint);
	}

	/**
	 * Ordinals 0 and 1 are the view type numbers the adapter returns.
	 */
	public enum RowType
	{
		LIST_ITEM, HEADER_ITEM
	}

	public class ViewHolder
	{
		public RowType rowType;

		public RelativeLayout relativeLayoutContact;
		public TextView textViewContactDisplayName;
		public TextView textViewContactId;
		public ImageView imageViewContact;
		public ImageView imageViewUser;
		public CheckBox checkboxSelected;
	}
	/**
	 * For the Simplified Chinese locale, puts % after every character but the last: ".(?!$)"
	 * matches each character not at the end and "$0%" writes it back followed by %. Example: "abc"
	 * becomes "a%b%c"; an empty constraint stays empty.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		if(userLocale.equals(chineseLocale))
		{
			constraint = constraint.replaceAll(".(?!$)", "$0%");
		}
		return new Loader<Cursor>(this);
	}
	/**
	 * The contact list is filled by FilterQuickContacts directly, not through this loader's
	 * result.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{

	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{		

	}
}

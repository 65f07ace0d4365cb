/*
 * Lets the user pick contacts who use the app, gathers their phone numbers, and sends a request to
 * create a group with them. FilterContacts builds a contacts cursor from the ids behind the
 * numbers in the app database's Horizon_Users table and shows it through ContactsCheckboxAdapter.
 * Row and checkbox clicks call AddNumbers or RemoveNumbers, which keep selectedRow and the static
 * numbersList in step. Next opens the naming dialog, whose Confirm goes through CreateNewGroup to
 * CreateGroup on a background task. A successful request stores a group-created message and starts
 * a status upload. State is shared through static fields, so onCreate must run before
 * FilterContacts, the dialog or any list click.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncalllibrary.asynctask.BulkContactCheckerTask2;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupStatusDataMessageUploader;
import com.peltadex.android.horizoncalllibrary.messaging.Direction;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.MessageStatus;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@SuppressWarnings("deprecation")
public class CreateGroupActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    {
	activityType = "B1";
    }

	private static final String logTag = CreateGroupActivity.class.getName();
    protected static String[] projection;
    protected static CreateGroupActivity instance;
    protected static Button buttonBack;
    protected static Button buttonNext;
    protected static Button buttonFindUsers;
    protected static EditText editTextDummy;
    protected static ListView listViewContacts;
    protected static ContactsCheckboxAdapter contactsCheckboxAdapter;
    /**
     * Numbers picked for the new group. It is static, so it outlives each screen and is shared by
     * every instance until FilterContacts or CreateNewGroup clears it.
     */
    protected static List<String> numbersList = new ArrayList<String>();
    protected static String sortKey;
    protected static String constraint = "";
    protected static Locale userLocale = Locale.getDefault();
    protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;
    /**
     * Sentinel ids that mark a cursor row as a section header rather than a contact.
     * getItemViewType compares each row's first column against them.
     */
    protected static final int FAVOURITE_HEADER_INDEX = -999;
    protected static final int CONTACTS_HEADER_INDEX = -888;
    /**
     * Bound to the main looper, so a refresh asked for by a background task runs on the UI thread.
     * The message content is ignored, and every message rebuilds the list through FilterContacts.
     */
    protected static final Handler messageHandler = new Handler(Looper.getMainLooper())
    {/*{{{*/
	public void handleMessage(Message msg)
	{/*{{{*/
	    FilterContacts(GetInstance(), constraint);
	}/*}}}*/
    };/*}}}*/

    protected static String Text_Finish;
    protected static String Text_Group_Name;
    protected static String Text_Enter_A_Group_Name;
    protected static String Text_Error;
    protected static String Error_Select_Members;
    /**
     * Set in onCreate to the title bar. AddNumbers anchors its number picker popup here.
     */
    public static View anchorView;

    /**
     * Rows are ordered by display name with the LOCALIZED collation of Android's SQLite.
     */
    protected static final String sortOrder = "display_name COLLATE LOCALIZED ASC";
    public static enum RowType
    {/*{{{*/
	LIST_ITEM, HEADER_ITEM
    };/*}}}*/

    /**
     * Caches the child views found once in newView, so bindView does not search the layout again
     * for each row.
     */
    public class ViewHolder
    {
	public ImageView imageViewContact;
	public ImageView imageViewUser;
	public TextView textViewContactDisplayName;
	public TextView textViewContactId;
	public RowType rowType;
	public RelativeLayout relativeLayoutContact;
	public CheckBox checkboxSelected;
    };

    class ContactNumber
    {/*{{{*/
	private final String type;
	private final String number;

	public ContactNumber(String type, String number)
	{/*{{{*/
	    this.type = type;
	    this.number = number;
	}/*}}}*/

	public String GetType()
	{/*{{{*/
	    return type;
	}/*}}}*/

	public String GetNumber()
	{/*{{{*/
	    return number;
	}/*}}}*/
    };/*}}}*/

    public class ContactsCheckboxAdapter extends CursorAdapter
    {/*{{{*/
	/**
	 * Checked state indexed by cursor position and sized once from the cursor's count. It holds
	 * only for the cursor this adapter was built with, and bindView reads it to restore recycled
	 * rows.
	 */
	protected boolean[] selectedRow;
	protected List<String> selectedContacts = new ArrayList<String>();
	protected LayoutInflater layoutInflater;
	protected Context context;

	public ContactsCheckboxAdapter(Context context, Cursor c)
	{/*{{{*/
	    super(context, c, false);
	    selectedRow = new boolean[c.getCount()];
	    layoutInflater = LayoutInflater.from(context);
	    this.context = context;
	}/*}}}*/

	@Override
	public int getViewTypeCount()
	{/*{{{*/
	    // There are two view types, one per RowType value, so ListView recycles header and contact
	    // rows in separate pools. getItemViewType must return an ordinal below this count.
	    return RowType.values().length;
	}/*}}}*/

	/**
	 * Offers the contact's numbers that belong to app users and records the chosen one in
	 * numbersList, marking the row at position as selected.
	 */
	protected void AddNumbers(final long id, final int position)
	{/*{{{*/
	    // Fetches every phone row for this contact. The id is a long, so the selection built by
	    // concatenation is purely numeric.
	    Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);
	    final List<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();
	    final List<String> contactStrings = new ArrayList<String>();

	    if (phones != null && phones.getCount() > 0)
	    {/*{{{*/
		while (phones.moveToNext())
		{/*{{{*/
		    String type = phones.getString(phones.getColumnIndex(Phone.TYPE));
		    String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));

		    // Only numbers that Session.IsAppUser accepts are kept. Any other numbers the contact
		    // has are never offered.
		    if (Session.IsAppUser(number))
		    {/*{{{*/
			contactNumbers.add(new ContactNumber(type, number));
			contactStrings.add(number);
		    }/*}}}*/
		}/*}}}*/

		if (phones != null && !phones.isClosed())
		    phones.close();

		if (contactStrings.size() >= 0)
		{/*{{{*/
		    // With exactly one app number the pick is immediate. For example, a contact with a
		    // mobile and a work line where only the mobile is registered goes straight into
		    // numbersList.
		    if (contactStrings.size() == 1)
		    {/*{{{*/
			String phoneNumber = contactStrings.get(0);
			numbersList.add(phoneNumber);
			selectedRow[position] = true;
		    }/*}}}*/
		    else
		    {/*{{{*/
			ArrayAdapter<String> numberList = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, contactStrings);

			// Otherwise the user chooses from a popup at the title bar. The number is added and
			// the row marked only when an item is clicked.
			final ListPopupWindow numberPopup = new ListPopupWindow(context);
			numberPopup.setAnchorView(anchorView);
			numberPopup.setAdapter(numberList);
			numberPopup.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{/*{{{*/
			    public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long itemId)
			    {/*{{{*/
				String phoneNumber = contactStrings.get(itemPosition);
				numbersList.add(phoneNumber);
				selectedRow[position] = true;
				numberPopup.dismiss();
			    }/*}}}*/
			});/*}}}*/
			numberPopup.show();
		    }/*}}}*/
		}/*}}}*/
	    }/*}}}*/
	}/*}}}*/

	/**
	 * Collects all of the contact's numbers, not just those of app users, so whichever one
	 * AddNumbers picked is found. List.remove drops one occurrence per number and ignores numbers
	 * not in the list.
	 */
	protected void RemoveNumbers(final long id, final int position)
	{/*{{{*/
	    Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + id, null, null);
	    final List<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();
	    final List<String> contactStrings = new ArrayList<String>();

	    if (phones != null && phones.getCount() > 0)
	    {/*{{{*/
		while (phones.moveToNext())
		{/*{{{*/
		    String type = phones.getString(phones.getColumnIndex(Phone.TYPE));
		    String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));

		    contactNumbers.add(new ContactNumber(type, number));
		    contactStrings.add(number);
		}/*}}}*/
	    }/*}}}*/
	    else
		return;

	    if (phones != null && !phones.isClosed())
		phones.close();

	    selectedRow[position] = false;
	    
	    for (int i = 0; i < contactStrings.size(); i++)
	    {
	    	String phoneNumber = contactStrings.get(i);
		numbersList.remove(phoneNumber);
	    }
	}/*}}}*/

	@Override
	public int getItemViewType(int position)
	{/*{{{*/
	    Cursor cursor = getCursor();
	    // Moves the adapter's shared cursor to the row. Column 0 is _ID in both projections chosen
	    // in onCreate.
	    cursor.moveToPosition(position);
	    long id = cursor.getLong(0);

	    if ((id == CONTACTS_HEADER_INDEX) || (id == FAVOURITE_HEADER_INDEX))
		return RowType.HEADER_ITEM.ordinal();
	    else
		return RowType.LIST_ITEM.ordinal();
	}/*}}}*/


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{/*{{{*/
	    ViewHolder viewHolder = new ViewHolder();

	    // Every view is inflated from the contact row layout, with its holder tagged LIST_ITEM.
	    View v = layoutInflater.inflate(R.layout.contacts_checkbox_list_item, parent, false);
	    viewHolder.rowType = RowType.LIST_ITEM;
	    viewHolder.relativeLayoutContact = (RelativeLayout) v.findViewById(R.id.linearLayoutContact);
	    viewHolder.textViewContactDisplayName = (TextView) v.findViewById(R.id.textViewContactDisplayName);
	    viewHolder.textViewContactId = (TextView) v.findViewById(R.id.textViewContactId);
	    viewHolder.checkboxSelected = (CheckBox) v.findViewById(R.id.checkboxSelected);
	    v.setTag(viewHolder);
	    return v;
	}/*}}}*/

	@Override
	public void bindView(View v, Context context, Cursor cursor)
	{/*{{{*/
	    final ViewHolder viewHolder = (ViewHolder) v.getTag();
	    // The cursor position is captured as the index into selectedRow for this row's click
	    // listeners.
	    final int position = cursor.getPosition();
	    int displayNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	    int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
	    String displayName = cursor.getString(displayNameIndex);
	    final long id1 = cursor.getLong(idIndex);

	    if (viewHolder.rowType == RowType.HEADER_ITEM)
	    {/*{{{*/
		TextView textViewHeaderText = (TextView) v.findViewById(R.id.textViewHeaderText);
		textViewHeaderText.setText(displayName);
	    }/*}}}*/
	    else
	    {/*{{{*/
		viewHolder.textViewContactDisplayName.setText(displayName);
		viewHolder.textViewContactId.setText(String.valueOf(id1));

		boolean isChecked = selectedRow[position];
		// The view may be recycled from another row, so the checkbox is reset from selectedRow and
		// not from whatever the view showed before.
		viewHolder.checkboxSelected.setChecked(isChecked);

		// Listeners are replaced on every bind so they act on the row the view now shows. A row
		// click reads the old checkbox state, flips it by hand, then adds or removes the numbers.
		viewHolder.relativeLayoutContact.setOnClickListener(new View.OnClickListener()
		{/*{{{*/
		    public void onClick(View v)
		    {/*{{{*/
			boolean checked = viewHolder.checkboxSelected.isChecked();

			if (checked)
			{
			    viewHolder.checkboxSelected.setChecked(false);
			    RemoveNumbers(id1, position);
			}
			else
			{
			    viewHolder.checkboxSelected.setChecked(true);
			    AddNumbers(id1, position);
			}
		    }/*}}}*/
		});/*}}}*/

		viewHolder.checkboxSelected.setOnClickListener(new View.OnClickListener()
		{/*{{{*/
		    @Override
		    public void onClick(View v)
		    {/*{{{*/
			// A CheckBox toggles itself before its click listener runs, so isChecked here is
			// already the new state, the opposite of what the row listener reads.
			boolean checked = viewHolder.checkboxSelected.isChecked();
			if (checked)
			    AddNumbers(id1, position);
			else
			    RemoveNumbers(id1, position);
		    }/*}}}*/
		});/*}}}*/
	    }/*}}}*/
	}/*}}}*/
    }/*}}}*/

    class AlertDialogNameGroup extends AlertDialogEntry
    {/*{{{*/
	public AlertDialogNameGroup(Activity activity, String title, String message)
	{/*{{{*/
	    super(activity, title, message);
	    // Relabels the OK button with Text_Finish, which onCreate loads, so the dialog can only be
	    // built after onCreate.
	    buttonOk.setText(Text_Finish);
	}/*}}}*/

	@Override
	public void Confirm()
	{/*{{{*/
	    String groupName = editTextValue.getText().toString();
	    // If CreateNewGroup fails, it shows its own error and returns false, so the dialog stays
	    // open for another try.
	    if (CreateNewGroup(groupName))
	    {/*{{{*/
		MainActivity.ShowMessageWithOk("Create group request sent.");
		if (editTextValue != null)
		{
		    InputMethodManager inputManager = (InputMethodManager) CreateGroupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(editTextValue.getWindowToken(), 0);
		}
		// On success the dialog is confirmed first, then the whole screen is finished.
		super.Confirm();
		CreateGroupActivity.this.finish();
	    }/*}}}*/
	}/*}}}*/

	@Override
	public void Cancel()
	{/*{{{*/
	    if (editTextValue != null)
	    {
		InputMethodManager inputManager = (InputMethodManager) CreateGroupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(editTextValue.getWindowToken(), 0);
	    }
	    super.Cancel();
	}/*}}}*/

	/**
	 * Rejects an empty name, then an empty pick list. Otherwise it converts the picked numbers to
	 * longs, hands them to CreateGroup on a background task and returns true.
	 */
	protected boolean CreateNewGroup(String groupName)
	{/*{{{*/
	    if (Strings.isNullOrEmpty(groupName))
	    {/*{{{*/
		MainActivity.ShowMessageWithOk(weakActivity.get(), "Error", "Please enter a group name");
		return false;
	    }/*}}}*/
	    else if (numbersList.size() > 0)
	    {/*{{{*/
		List<Long> memberList = new ArrayList<Long>();
		for (int i = 0; i < numbersList.size(); i++)
		{
		    try
		    {
			// Each number is rewritten by the dialling rules and then parsed. A result that is not
			// plain digits, such as one with spaces or dashes, throws NumberFormatException and is
			// logged and dropped while the rest go on.
			String completeNumber = ServerHub.callDetails.ApplyDiallingRules(numbersList.get(i));
			Long longNumber = Long.parseLong(completeNumber);
			memberList.add(longNumber);
		    }
		    catch (NumberFormatException e)
		    {
			Session.logMessage(logTag, "Invalid Group Member Number", e);
		    }
		}

		// The create request is waited for off the UI thread.
		if (memberList.size() > 0)
		    new AbstractAsyncTask<Void, Void, Void>()
		    {/*{{{*/
			@Override
			protected Void doInBackground(Void... none)
			{/*{{{*/
			    CreateGroup(groupName, memberList);
			    return null;
			}/*}}}*/
		    }.Execute();/*}}}*/

		// The picks are cleared once the request is handed off, so the next screen starts with
		// none.
		numbersList.clear();
		return true;
	    }
	    else
	    {
		MainActivity.ShowMessageWithOk(weakActivity.get(), "Error", "You must select at least one group member");
		return false;
	    }
	}/*}}}*/
    }/*}}}*/

    @Override
    public void onDestroy()
    {/*{{{*/
	// Releases the contacts cursor held by this screen's adapter.
	if (contactsCheckboxAdapter != null && contactsCheckboxAdapter.context == this)
	{
	    // The adapter is static and may already belong to a newer instance, so only one built on
	    // this activity is released. changeCursor closes the previous cursor.
	    contactsCheckboxAdapter.changeCursor(null);
	}
	super.onDestroy();
    }/*}}}*/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {/*{{{*/
	super.onCreate(savedInstanceState);

	// Labels are copied into static fields that the naming dialog and the Next button's error
	// dialog read later.
	Text_Finish = getResources().getString(R.string.Text_Finish);
	Text_Group_Name = getResources().getString(R.string.Text_Group_Name);
	Text_Enter_A_Group_Name = getResources().getString(R.string.Text_Enter_A_Group_Name);
	Text_Error = getResources().getString(R.string.Error_Error);
	Error_Select_Members = getResources().getString(R.string.Error_Select_Members);

	setContentView(R.layout.contacts_chooser);

	anchorView = findViewById(R.id.linearLayoutTitleBar);

	// On API level 7 only the id and display name are projected. Every other level also projects
	// the primary sort key. FilterContacts needs projection set before it queries.
	if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1)
	{
	    sortKey = ContactsContract.Contacts.DISPLAY_NAME;
	    projection = new String[]
	    { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
	}
	else
	{
	    sortKey = ContactsContract.Contacts.SORT_KEY_PRIMARY;
	    projection = new String[]
	    { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, sortKey };
	}

	// Stored before the listeners and FilterContacts run, because they reach the activity through
	// GetInstance.
	instance = this;

	buttonBack = (Button) findViewById(R.id.buttonBack);
	buttonNext = (Button) findViewById(R.id.buttonNext);
	buttonFindUsers = (Button) findViewById(R.id.buttonFindUsers);
	listViewContacts = (ListView) findViewById(R.id.listViewContacts);
	
	listViewContacts.setTextFilterEnabled(true);
	listViewContacts.requestFocus();

	editTextDummy = (EditText) findViewById(R.id.editTextDummy);

	buttonBack.setOnClickListener(new View.OnClickListener()
	{/*{{{*/
	    public void onClick(View v)
	    {/*{{{*/
		finish();
	    }/*}}}*/
	});/*}}}*/

	buttonNext.setOnClickListener(new View.OnClickListener()
	{/*{{{*/
	    public void onClick(View v)
	    {/*{{{*/
		// At least one picked number is needed. The keyboard is forced open through the dummy
		// field's window token so the dialog's name field can be typed into at once.
		if (numbersList.size() > 0)
		{/*{{{*/
		    AlertDialogNameGroup nameGroupDialog = new AlertDialogNameGroup(instance, Text_Group_Name, Text_Enter_A_Group_Name);
		    nameGroupDialog.Show();

		    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.toggleSoftInputFromWindow(editTextDummy.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}/*}}}*/
		else
		{/*{{{*/
		    MainActivity.ShowErrorDialog(instance, Text_Error, Error_Select_Members);
		}/*}}}*/
	    }/*}}}*/
	});/*}}}*/

	buttonFindUsers.setOnClickListener(new View.OnClickListener()
	{/*{{{*/
	    public void onClick(View view)
	    {/*{{{*/
		// Runs the bulk app-user check. This subclass's OnResult then rebuilds the list so newly
		// found users appear.
		BulkContactCheckerTask2CreateGroup bulkContactChecker = new BulkContactCheckerTask2CreateGroup(CreateGroupActivity.instance, true, true);
		bulkContactChecker.Execute();
	    }/*}}}*/
	});/*}}}*/
	
	// Initialising the loader calls onCreateLoader, which may rewrite the shared constraint before
	// the first FilterContacts call below.
	getLoaderManager().initLoader(0, null, this);
	
	FilterContacts(GetInstance(), constraint);
    }/*}}}*/

    @Override
    public void onPause()
    {/*{{{*/
	// Keeps the soft keyboard hidden when the screen comes back after a pause.
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	super.onPause();
    }/*}}}*/

    /**
     * Returns the most recently created screen, or null before any onCreate.
     */
    protected static CreateGroupActivity GetInstance()
    {/*{{{*/
	return instance;
    }/*}}}*/

	/**
	 * Rebuilds the contact list from scratch. The list is limited to contacts whose id matches a
	 * number stored in Horizon_Users. The adapter is replaced every time, so the per-row checkbox
	 * state starts empty again, and so do the picked numbers, which the rows no longer show.
	 */
	public static void FilterContacts(CreateGroupActivity instance, String constraint)
	{/*{{{*/
		try
		{/*{{{*/
		    // Horizon_Users is read from the app's own database, not from the contacts provider.
		    SQLiteDatabase sqlDb = AppDb.getInstance().getWritableDatabase();
	
		    String Ids = "";
		    Cursor appUsers = sqlDb.rawQuery("SELECT * FROM Horizon_Users", null);
		    int userextColumn = appUsers.getColumnIndex("Number");

		    while (appUsers.moveToNext())
		    {/*{{{*/
			String phoneNumber = appUsers.getString(userextColumn);
			// Maps each stored number to a device contact id. A result below zero, meaning no
			// matching contact, is skipped.
			long id = Session.GetContactIdFromPhoneNumber(phoneNumber);
			
			if (id > -1)
			Ids += id + ", ";
		    }/*}}}*/
		    appUsers.close();
			
		    // For example, ids 12 and 40 build "12, 40, ", which is trimmed to "12, 40" and gives
		    // the selection "_id IN (12, 40)".
		    if (Ids.endsWith(", "))
		    	Ids = Ids.substring(0, Ids.length() - 2);
	
		    String contactsSelection = ContactsContract.Contacts._ID + " IN (" + Ids +  ")";
		    
		    // Checked before the contacts query, which needs the activity's content resolver.
		    if (GetInstance() == null)
		    {/*{{{*/
			Session.logMessage(logTag, "Activity was null");
			return;
		    }/*}}}*/
	
		    Cursor contactsCursor = GetInstance().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
			    contactsSelection, selectionArgs, sortOrder);
	
		    // A new adapter means a new cursor and a fresh all-false selectedRow, so checkbox
		    // state never carries over from an earlier list.
		    contactsCheckboxAdapter = instance.new ContactsCheckboxAdapter(GetInstance(), contactsCursor);
		    numbersList.clear();
		    listViewContacts.setAdapter(contactsCheckboxAdapter);
		}/*}}}*/
		catch (Exception e)
		{/*{{{*/
		    // Any failure is only logged, and the list view keeps its previous adapter.
		    Session.logMessage(logTag, "Exception getting app users", e);
		}/*}}}*/
	}/*}}}*/

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
	// Put a wildcard after every character except the last for Chinese name matching
	if (userLocale.equals(chineseLocale))
	    constraint = constraint.replaceAll(".(?!$)", "$0%");

	return new Loader<Cursor>(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
	
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
	
    }

    protected static final Uri uri = ContactsContract.Contacts.CONTENT_URI;
    protected static String[] selectionArgs = null;

    /**
     * Called from the background task in CreateNewGroup. It blocks that thread until the server
     * answers.
     */
    protected void CreateGroup(String groupName, List<Long> membersList)
    {/*{{{*/
	    try
	    {
	    	final GroupAdminNodeRequest createGroupRequest = new GroupAdminNodeRequest(GroupAdminSubInstruction.CreateGroup, groupName, membersList);
		

		// A fresh executor is made for each call. Shutting it down right after submit lets its
		// thread end once the request finishes, while the future can still be read.
		ExecutorService executor = Executors.newSingleThreadExecutor();

		Callable<GroupAdminNodeRequest> callable = new Callable<GroupAdminNodeRequest>()
		{/*{{{*/
		    private final GroupAdminNodeRequest request;

		    {/*{{{*/
			this.request = createGroupRequest;

		    }/*}}}*/

		    @Override
		    public GroupAdminNodeRequest call() throws Exception
		    {/*{{{*/
			// The status from SendRequest is stored on the request. An exception becomes
			// NodeStatus.Error, so future.get returns normally instead of throwing.
			try
			{
			    request.setStatus(request.SendRequest());
			}
			catch (Exception e)
			{
			    request.setStatus(NodeStatus.Error);
			}
			return request;
		    }/*}}}*/
		};/*}}}*/

		Future<GroupAdminNodeRequest> future = executor.submit(callable);
		executor.shutdown();

		GroupAdminNodeRequest result = future.get();
		
		// OK, KeepOpen and CloseSocket all count as a created group. Any other status does nothing
		// more.
		if (result.getStatus() == NodeStatus.OK || result.getStatus() == NodeStatus.KeepOpen || result.getStatus() == NodeStatus.CloseSocket)
		{/*{{{*/
		    // One GMT timestamp fills both date fields. One token is shared by the stored message
		    // and the uploader so the two refer to the same message.
		    String localDate = Convert.GetGMTString(Calendar.getInstance());
		    long messageToken = DataMessageId.createToken();
		    IDbMessage newMessage = new GroupTextMessage(result.getGroupId(),
			    Direction.OUTGOING, AppStrings.Text_Group_Created, DataMessageSegmentType.GroupDetails.getProtocolValue(), localDate, localDate,
			    MessageStatus.NONE, true, "", "", messageToken, 0, false);

		    // The row id from the database write links the uploader to the stored message.
		    long rowId = Session.WriteMessageToDb(newMessage, groupName, GroupAdminSubInstruction.userPermissionsFromMap(result.getUserPermissions()));
		    Map<Long, Integer> permissionsMap = result.getUserPermissions();
		    // The sender is the user's own extension, read from preferences, and the permissions
		    // map from the server's reply goes along with it.
		    GroupStatusDataMessageUploader uploader = new GroupStatusDataMessageUploader(this, rowId, newMessage, messageToken,
			    Preferences.getLong(Preference.UserExt), GroupAdminSubInstruction.CreateGroup, permissionsMap);
		    uploader.setGroupId(Long.valueOf(result.getGroupId()));
		    uploader.setPrettyName(groupName);
		    uploader.Execute();
		    Session.logMessage(logTag, "Group created: " + result.toString());
		}/*}}}*/
	    }
	    catch (Exception e)
	    {/*{{{*/
		// Any exception, including one from future.get, is only logged. No message is stored and
		// nothing is uploaded.
		Session.logMessage(logTag, "Error getting group members.", e);
	    }/*}}}*/
    }/*}}}*/

    class BulkContactCheckerTask2CreateGroup extends BulkContactCheckerTask2
    {/*{{{*/
	public BulkContactCheckerTask2CreateGroup(Activity activity, boolean notifyFriends, boolean showNotifications)
	{/*{{{*/
	    super(activity, notifyFriends, showNotifications);
	}/*}}}*/

	@Override
	protected void OnResult()
	{/*{{{*/
	    super.OnResult();
	    // Posts an empty message to the main-thread handler after the base result handling, which
	    // makes the list rebuild on the UI thread.
	    messageHandler.sendMessage(new Message());
	}/*}}}*/
    }/*}}}*/

}

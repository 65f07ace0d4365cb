/*
 * Compound view that lets the user type or paste a phone number, finds device contacts whose
 * number contains those digits, and lists them so one can be picked. Every text change starts a
 * SearchContactsTask, whose background step calls Filter. Filter replaces any pending message
 * 30001 with a new one delayed by TypingWait, so only the last change in a typing burst reaches
 * messageHandler. messageHandler runs FilterContacts, which queries MatchContacts, sorts the
 * results and loads them into ContactsAdapter. A progress dialog is scheduled one second after a
 * search starts and is cancelled or dismissed once results are shown, and choosing a row fills in
 * the number and name and hides the list.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BitmapLoaderHorizonUserTask;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.protocol.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class AbbeyContactFilter extends LinearLayout
{
	protected TextView textViewContactName;
	protected EditText editTextFilterContact;
	protected ListView listViewContacts;
	protected ProgressDialog searchContactsProgressDialog;
	protected ContactsAdapter contactsAdapter;

	/**
	 * Context passed to Init. It is used for the clipboard, the searches, the adapters and the
	 * finishing-activity check.
	 */
	protected Context Context;
	protected static final String WildCard = "%";
	/**
	 * Cursor position shared by InsertChar, RemoveChar and SetText. It is read from the EditText
	 * before each edit and clamped into 0..text length before SetText applies it.
	 */
	protected int selectedIndex = 0;
	
	/**
	 * The static fields are shared by every instance of this view in the process, and Init
	 * overwrites sortKey and projection each time an instance is built.
	 */
	protected static String sortKey;
	protected static final String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
	protected static String[] projection;
	/**
	 * Text of the last search messageHandler ran, copied from the EditText when the delayed
	 * message fires.
	 */
	protected static String constraint = "";
	protected static final Uri uri = ContactsContract.Contacts.CONTENT_URI;
	protected static String[] selectionArgs = null;
	/**
	 * Rounded default avatar, decoded by the first Init only and shown on each row before
	 * BitmapLoaderHorizonUserTask runs.
	 */
	protected static Bitmap defaultContactImage;
	protected static Locale userLocale = Locale.getDefault();
	/**
	 * Milliseconds Filter waits before searching; a new change within this window cancels the
	 * previous wait.
	 */
	protected static int TypingWait = 333;
	/**
	 * Largest text length afterTextChanged has seen; the shown code only ever raises it.
	 */
	protected static int digitsEntered = 0;

	/**
	 * Shows the progress dialog once a search has taken showProgressDelay milliseconds, but skips
	 * it when the context is a finishing Activity.
	 */
	protected final Runnable showProgressRunnable = new Runnable()
	{
		public void run()
		{
			if(Context instanceof Activity)
			{
				Activity a = (Activity) Context;
				if(a == null || a.isFinishing())
				{
					return;
				}
			}
			if(searchContactsProgressDialog != null)
			{
				searchContactsProgressDialog.show();
			}
		}
	};

	/**
	 * Bound to the main looper so the delayed runnable can touch the dialog. FilterContacts
	 * removes the pending runnable when results arrive first.
	 */
	protected static final Handler showProgressHandler = new Handler(Looper.getMainLooper());
	protected static final int showProgressDelay = 1000;

	public AbbeyContactFilter(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Init is skipped when the view is drawn by a layout editor (isInEditMode), so no dialog,
		// listeners or avatar are created there.
		if(!this.isInEditMode())
		{
			Init(context);
		}
	}

	// 30001 is the filter contacts message
	protected void Init(Context context)
	{
		Context = context;

		if(defaultContactImage == null)
		{
			defaultContactImage = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
		}

		sortKey = "sort_key";
		projection = new String[] { ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME, sortKey };

		searchContactsProgressDialog = new ProgressDialog(context);
		searchContactsProgressDialog.setMessage(context.getResources().getString(R.string.Text_Please_Wait));
		searchContactsProgressDialog.setIndeterminate(true);
		searchContactsProgressDialog.setCancelable(false);
		searchContactsProgressDialog.setCanceledOnTouchOutside(false);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.abbey_contact_filter, this, true);

		textViewContactName = (TextView) findViewById(R.id.textViewContactName);
		editTextFilterContact = (EditText) findViewById(R.id.editTextFilterContact);
		listViewContacts = (ListView) findViewById(R.id.listViewFilteredContacts);

		// Passing true leaves the inflated input type unchanged and only adds the touch listener
		// that shows the cursor.
		AllowTouchPhoneNumber(true);

		editTextFilterContact.setOnLongClickListener(new View.OnLongClickListener()
		{
			// Paste clipboard into EditText for mobile number.
			// Remove all, leaving only valid digits, see ReplaceInvalidDigits
			@SuppressWarnings("deprecation")
			public boolean onLongClick(View arg0)
			{
				ClipboardManager clipboard = (ClipboardManager) Context.getSystemService(Context.CLIPBOARD_SERVICE);
				// Clipboard text of 15 characters or more is ignored. Shorter text replaces the
				// field after cleaning, and the contact name is cleared because the number no
				// longer belongs to a chosen contact.
				if(clipboard.hasText())
				{
					if(clipboard.getText().length() < 15)
					{
						String clipboardString = Session.ReplaceInvalidDigits(clipboard.getText().toString());
						editTextFilterContact.setText(clipboardString);
						textViewContactName.setText("");
					}
				}

				// Returning true consumes the long press, so the EditText's own long-press
				// handling does not also run.
				return true;
			}
		});

		listViewContacts.setTextFilterEnabled(true);
		listViewContacts.requestFocus();

		editTextFilterContact.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			// Fires for every change, including those made by SetText, InsertChar, RemoveChar and
			// SetContactNumber; each starts a new task, and Filter's debounce keeps only the last.
			public void afterTextChanged(Editable s)
			{
				String constraint = editTextFilterContact.getText().toString();

				if(constraint.length() > digitsEntered)
				{
					digitsEntered = constraint.length();
				}
				SearchContactsTask searchContactsTask = new SearchContactsTask(Context);
				searchContactsTask.execute(constraint);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Any key press breaks the link between the typed number and the contact picked earlier,
		// so the name is cleared before the key is handled.
		SetContactName("");
		return super.onKeyDown(keyCode, event);
	}

  public String GetText()
  {
  	return editTextFilterContact.getText().toString();
  }

	public void SetContactName(String name)
	{
		this.textViewContactName.setText(name);
	}

	/**
	 * Inserts c at the cursor. For example, "4567" with the cursor at 2 and c '9' becomes "45967"
	 * with the cursor at 3, and SetText then clears the contact name and restarts the search.
	 */
	public void InsertChar(char c)
	{
		String text = editTextFilterContact.getText().toString();
		this.selectedIndex = editTextFilterContact.getSelectionStart();
		int len = text.length();
		if(selectedIndex > len)
		{
			this.selectedIndex = len;
		}

		// selectedIndex should be 1 if there selectedIndex length == 2 before
		// insert
		// IE "12", insert at selectedIndex = 1
		String p1 = text.substring(0, selectedIndex);
		String p2 = text.substring(selectedIndex, len);

		text = p1 + c + p2;

		// Move beyond the insert, typing activity!
		this.selectedIndex++;

		// SetText renders the new text on the screen
		SetText(text);
	}

	/**
	 * Deletes the character before the cursor, like backspace: "123" with the cursor at 2 becomes
	 * "13" with the cursor at 1. With the cursor at 0 nothing is removed, the index drops to -1
	 * and SetText clamps it back to 0. Empty text is left as it is.
	 */
	public void RemoveChar()
	{
		String text = GetText();

		if(text.length() != 0)
		{
			this.selectedIndex = editTextFilterContact.getSelectionStart();
			if(this.selectedIndex < 0)
			{
				this.selectedIndex = 0;
			}
			int length = text.length();
			if(this.selectedIndex > length)
			{
				this.selectedIndex = length;
			}

			String p1 = text.substring(0, this.selectedIndex);
			p1 = p1.subSequence(0, p1.length() - 1 < 0 ? 0 : p1.length() - 1).toString();
			String p2 = text.substring(this.selectedIndex, text.length());

			text = p1 + p2;

			// Not safe to go less than zero
			this.selectedIndex--;

			// Renders text on any key movement
			SetText(text);
		}
	}

	/**
	 * Setting the text fires the TextWatcher and so starts a new search. The cursor is then
	 * clamped into the new text, and the list is shown again in case SetContactNumber hid it.
	 */
	public void SetText(String text)
	{
		// Free text almost always breaks contact name relationship
		this.textViewContactName.setText("");

		this.editTextFilterContact.setText(text);
		if(this.selectedIndex < 0)
		{
			this.selectedIndex = 0;
		}
		int len = text.length();
		if(this.selectedIndex > len)
		{
			this.selectedIndex = len;
		}
		this.editTextFilterContact.setSelection(this.selectedIndex);

		this.listViewContacts.setVisibility(View.VISIBLE);
	}

	public void SetTextColour(int colour)
	{
		editTextFilterContact.setTextColor(colour);
		textViewContactName.setTextColor(colour);
	}

	/**
	 * Runs one search request: onPreExecute schedules the delayed progress dialog, doInBackground
	 * only queues the debounced filter message, and onPostExecute dismisses the dialog.
	 */
	class SearchContactsTask extends AsyncTask<String, Void, Integer>
	{
		protected Context context;
		SearchContactsTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			if(context instanceof Activity)
			{
				Activity a = (Activity) context;
				if(a == null || a.isFinishing())
				{
					return;
				}
				// Scheduled only for an Activity that is not finishing; other contexts get no
				// delayed dialog.
				showProgressHandler.postDelayed(showProgressRunnable,showProgressDelay); 
			}
			super.onPreExecute();
		}
		
		protected Integer doInBackground(String... params)
    {
			String constraint = params[0];
			// The return value is unused, because results reach the list through messageHandler
			// rather than onPostExecute.
			Filter(constraint);
			return null;
    }

		@Override
		protected void onPostExecute(Integer result)
		{
			// Progress dialog is not required and won't exist if a context has finished.
			if(searchContactsProgressDialog != null)
			{
				searchContactsProgressDialog.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Example: typing "1", "12", "123" less than 333 ms apart leaves only the last message. When
	 * it fires, handleMessage rereads the EditText rather than using the message's object.
	 */
	protected void Filter(String constraint)
	{
		Message m = Message.obtain(messageHandler, 30001, constraint);
		// Remove all previous messages as user is still typing
		messageHandler.removeMessages(30001);
		// Start the new message
		messageHandler.sendMessageDelayed(m, TypingWait);
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * this view. That lets FilterContacts update the list even though Filter is called from a
	 * background task.
	 */
	protected final Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			AbbeyContactFilter.constraint = editTextFilterContact.getText().toString();

			try
			{
				FilterContacts(Context, AbbeyContactFilter.constraint);
			}
			catch(BadHanyuPinyinOutputFormatCombination ex1)
			{
			}
		}
	};
	

	/**
	 * @param constraint
	 *          the text taken from the EditText
	 * 
	 *         Only constraints longer than one character are matched; otherwise
	 *         the list is cleared.
	 * 
	 *         Matches on digits, if user enters "12" then all contacts where
	 *         Phone/Number LIKE %12%.
	 * 
	 *         If a Phone/Number matches, then the name of the contact is found.
	 */
	protected void FilterContacts(Context context, String constraint) throws BadHanyuPinyinOutputFormatCombination
	{
		ArrayList<Contact> matchedContactsList = new ArrayList<Contact>();

		if(constraint.length() > 1)
		{
			if(constraint != null && !constraint.equalsIgnoreCase(""))
			{
				// Example: "0712" becomes "%0712%", which matches any number containing 0712 once
				// MatchContacts strips its spaces.
				constraint = WildCard + constraint + WildCard;
			}
			matchedContactsList = MatchContacts(context, constraint);
			// Sorting uses Contact's natural ordering, because Collections.sort is given no
			// comparator.
			Collections.sort(matchedContactsList);
		}

		this.contactsAdapter = new ContactsAdapter(context, matchedContactsList);
		this.listViewContacts.setAdapter(contactsAdapter);

		// If the extremely quick DB query has returned, don't let it linger on
		// screen
		if(showProgressHandler != null)
		{
			// Removing the runnable stops a dialog that has not yet appeared, and the dismiss
			// below closes one that already has.
			showProgressHandler.removeCallbacks(showProgressRunnable);
		}
		
		// Progress dialog is not required and won't exist if a context has finished.
		if(searchContactsProgressDialog != null)
		{
			searchContactsProgressDialog.dismiss();
		}
	}

	/**
	 * Adapter for the matched contacts. Every row uses the same list-item layout, and tapping a
	 * row copies its number and name into the filter.
	 */
	public class ContactsAdapter extends ArrayAdapter<Contact>
	{
		public class ViewHolder
		{
			public ContactsFragment.RowType rowType;
			public RelativeLayout relativeLayoutContact;
			public TextView textViewContactId;
			public TextView textViewDisplayName;
			public TextView textViewPhoneNumber;
			public ImageView imageViewContact;
			public ImageView imageViewUser;
		}

		protected LayoutInflater layoutInflater;
		
		/**
		 * A single holder shared by all rows. getView refills its fields from the current row's
		 * view on each call, so it only describes the row being bound.
		 */
		ViewHolder viewHolder = new ViewHolder();

		public ContactsAdapter(Context context, List<Contact> list)
		{
			super(context, R.layout.suggested_contacts_list_item, list);
			this.layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getViewTypeCount()
		{
			// Reports one type per RowType value, although getItemViewType always returns
			// LIST_ITEM, so only one recycling pool is used.
			return ContactsFragment.RowType.values().length;
		}

		@Override
		public int getItemViewType(int position)
		{
			return ContactsFragment.RowType.LIST_ITEM.ordinal();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// Inflate a new row only when no recycled view is given
			if(view == null)
			{
				view = this.layoutInflater.inflate(R.layout.suggested_contacts_list_item, parent, false);
			}

			this.viewHolder.relativeLayoutContact = (RelativeLayout) view.findViewById(R.id.linearLayoutContact);
			this.viewHolder.textViewDisplayName = (TextView) view.findViewById(R.id.textViewDisplayName);
			this.viewHolder.textViewPhoneNumber = (TextView) view.findViewById(R.id.textViewPhoneNumber);
			this.viewHolder.textViewContactId = (TextView) view.findViewById(R.id.textViewContactId);
			this.viewHolder.imageViewContact = (ImageView) view.findViewById(R.id.imageViewContact);
			this.viewHolder.imageViewUser = (ImageView) view.findViewById(R.id.imageViewUser);

			Contact c = super.getItem(position);

			final long contactId = c.GetId();
			final String displayName = c.GetName();
			final String phoneNumber = c.GetNumber();

			
			this.viewHolder.imageViewContact.setTag("R" + (new Random(System.currentTimeMillis())));
			this.viewHolder.imageViewContact.setImageBitmap(defaultContactImage);
			this.viewHolder.imageViewUser.setVisibility(View.INVISIBLE);

			// Only rows with a non-negative contact ID start BitmapLoaderHorizonUserTask. The
			// number passed to it is the phone number after ReplaceInvalidDigits parsed as a long;
			// it falls back to 0 when the number is empty or the parse fails, for example on more
			// than 19 digits.
			if(contactId > -1)
			{
				long number = 0;
				if(Strings.isNotNullAndNotEmpty(phoneNumber))
				{
					try
					{
						number = Long.parseLong(Session.ReplaceInvalidDigits(phoneNumber));
					}
					catch(Exception ex)
					{
						number = 0;
					}
				}
				BitmapLoaderHorizonUserTask bitmapLoaderHorizonUserTask = new BitmapLoaderHorizonUserTask(MainActivity.getInstance(), this.viewHolder.imageViewContact, this.viewHolder.imageViewUser, defaultContactImage, number);
				bitmapLoaderHorizonUserTask.Execute(new Long[] { contactId });
			}

			this.viewHolder.textViewContactId.setText(contactId + "");
			this.viewHolder.textViewDisplayName.setText(displayName);
			this.viewHolder.textViewPhoneNumber.setText(phoneNumber);

			// The listener captures this row's own number and name as final locals, so each row
			// fills in its own contact even though the holder is shared.
			this.viewHolder.relativeLayoutContact.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					SetContactNumber(phoneNumber, displayName);
				}
			});

			return view;
		}

		/**
		 * Setting the number fires the TextWatcher and starts a new search, while the list stays
		 * hidden until SetText makes it visible again.
		 */
		protected void SetContactNumber(String displayNumber, String displayName)
		{
			textViewContactName.setText(displayName);
			editTextFilterContact.setText(displayNumber);
			listViewContacts.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * With allow false, TYPE_NULL on both input types stops the soft keyboard from editing the
	 * field, while text stays selectable on Honeycomb and later. In both cases, touching the field
	 * makes the cursor visible.
	 */
	@SuppressLint("NewApi")
	public void AllowTouchPhoneNumber(boolean allow)
	{
		if(this.editTextFilterContact != null)
		{
			if(!allow)
			{
				this.editTextFilterContact.setInputType(InputType.TYPE_NULL);

				this.editTextFilterContact.setRawInputType(InputType.TYPE_NULL);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					this.editTextFilterContact.setTextIsSelectable(true);
				}
			}

			this.editTextFilterContact.setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View arg0, MotionEvent arg1)
				{
					AbbeyContactFilter.this.editTextFilterContact.setCursorVisible(true);
					// Returning false lets the EditText handle the touch as well, so the cursor
					// still moves to the touched position.
					return false;
				}
			});
		}
	}

	/**
	 * Returns one Contact per phone row whose number, with spaces removed, matches the LIKE
	 * pattern, in provider order. A null cursor or any exception while reading is logged, and the
	 * method then returns whatever rows were already collected, possibly none.
	 */
	public static ArrayList<Contact> MatchContacts(Context context, String constraint)
	{
		ArrayList<Contact> contacts = new ArrayList<Contact>();

		String phoneContactsID = Phone._ID;
		String phoneContactName = Phone.DISPLAY_NAME;
		String phoneContactNumber = Phone.NUMBER;

		Uri u = Phone.CONTENT_URI;
		String[] projection = new String[] { phoneContactsID, phoneContactName, phoneContactNumber };
		// The constraint is bound as an argument, not written into the SQL
		String selection = "replace(data1, ' ', '') LIKE ?";
		String[] selectionArgs = new String[] { String.valueOf(constraint) };
		Cursor cursor = context.getContentResolver().query(u, projection, selection, selectionArgs, null);
		
		try
		{
			int columnIndexID = cursor.getColumnIndex(Phone._ID);
			int columnIndexDisplayName = cursor.getColumnIndex(Phone.DISPLAY_NAME);
			int columnIndexNumber = cursor.getColumnIndex(Phone.NUMBER);
			
			if(cursor.moveToFirst())
			{
				do
				{
					long id = cursor.getLong(columnIndexID);
					String contactName = cursor.getString(columnIndexDisplayName);
					String contactNumber = cursor.getString(columnIndexNumber);
					
					Contact c = new Contact(id, contactName, contactNumber);
					contacts.add(c);
				}while(cursor.moveToNext());
			}
		}
		catch(Exception ex)
		{
				Session.logMessage("AbbeyContactFilter", "Exception", ex);
		}
		finally
		{
			// The cursor is closed whether reading finished or threw, so a failed search does not
			// leave it open.
			if(cursor != null)
			{
				if(!cursor.isClosed())
				{
					cursor.close();
				}
			}
		}

		return contacts;
	}
	
}

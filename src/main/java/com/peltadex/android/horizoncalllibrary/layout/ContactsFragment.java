/*
 * Shows the device's contacts in a list with a letter header for each initial in use, a tappable
 * letter side index, a debounced search box and two filter toggles that cannot both be checked.
 * Typing posts a delayed message; messageHandler then calls FilterContacts, which queries the
 * app's local Contacts table with LIKE, builds a new ContactsAdapter and closes the previous
 * adapter's cursor. The view references and filter state are static, so the static helpers, the
 * handler and every instance share them, and onCreateView must run before any helper touches a
 * view. The system contacts loader only triggers that same rebuild when it finishes. Static
 * helpers also match contacts by pinyin and compare sort names without accents.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BitmapLoaderHorizonUserTask;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogDeleteContact;
import com.peltadex.android.horizoncalllibrary.language.PinYin;
import com.peltadex.android.horizoncalllibrary.language.UnicodeGBK2Alpha;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Fragment that owns the contact list screen and is its own loader callback, with loader id 0
 * started in onActivityCreated.
 */
public class ContactsFragment extends Fragment implements LoaderCallbacks<Cursor>
{
   private final static String logTag = ContactsFragment.class.getName();

   /**
    * Contact ids whose phone numbers matched the app user list; cacheAppUsersList replaces the
    * whole list at once.
    */
   private static List<String> appUsers = new ArrayList<String>();
   /**
    * Set in onCreateView and static so the handler and static helpers can reach it, which also
    * means a newer instance's views replace those of an older one.
    */
   protected static EditText editTextFilter;
   protected static Button buttonCancelSearch;
   protected static Button buttonClearSearch;

   protected static ToggleButton toggleButtonSearch;
   protected static ToggleButton toggleButtonFavourite;
   protected static ToggleButton toggleButtonAppFriend;
   protected static LinearLayout linearLayoutFilter;
   protected static LinearLayout linearLayoutSideIndex;
   protected static LinearLayout linearLayoutDefaultSideIndex;
   protected static ListView listViewContacts;
   protected static Bitmap defaultContactImage;
   protected static ImageView imageViewNoContacts;

   /**
    * Last filter text; messageHandler refreshes it from editTextFilter, and the toggle listeners
    * and loader callbacks reuse it.
    */
   protected static String constraint = "";
   /**
    * While true, the next text change is swallowed and clears the flag, so text set by code
    * (onCreateLoader restoring the constraint, onPause clearing the box) does not start a filter
    * run.
    */
   protected static boolean isLoadingSearchBar = true;
   /**
    * Set when the user types and cleared by RefreshContacts; messageHandler passes it as the
    * reloadAppUsers argument.
    */
   protected static boolean refreshAdapter = false;

   /**
    * Background colours for a side index letter while pressed and after release.
    */
   protected static int colourPressed;
   protected static int colourReleased;

   protected static final int CONTACTS_HEADER_INDEX = -888;
   protected static final int FAVOURITE_HEADER_INDEX = -999;

   // Database Management
   protected static final String SORT_NAME = "contacts_sort_name";
   /**
    * Loader selection: only contacts in a visible group whose display name matches the single LIKE
    * argument.
    */
   protected static final String Selection =
      ContactsContract.Contacts.IN_VISIBLE_GROUP + "='1' AND "
         + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";

   protected static final Uri uri = ContactsContract.Contacts.CONTENT_URI;
   /**
    * Built in onCreateLoader as "%constraint%", so an empty constraint gives "%%" and matches
    * every name.
    */
   protected static String[] selectionArgs = null;
   private static final String[] Projection =
   { Contacts._ID, Contacts.DISPLAY_NAME };
   protected static String[] projection = null;
   protected static String[] sortProjection =
   { Contacts._ID, Contacts.DISPLAY_NAME, SORT_NAME };
   /**
    * Sorts the system contacts query by display name, ignoring case.
    */
   protected static final String sortOrder = Contacts.DISPLAY_NAME
      + " COLLATE NOCASE ASC";
   protected static String sortKey;

   protected static Locale userLocale = Locale.getDefault();
   protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;

   @Override
   public void onActivityCreated(final Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      final LoaderManager loaderManager = getLoaderManager();
      // Starts loader 0, or reconnects to it if it already exists, in which case onCreateLoader is
      // not called again; the result arrives in onLoadFinished.
      loaderManager.initLoader(0, null, this);
   }

   @TargetApi(11)
   @Override
   public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState)
   {
      final View view =
         inflater.inflate(R.layout.contacts, container, false);
      // Re-arms the swallow flag before onCreateLoader later writes the saved constraint into the
      // filter box.
      isLoadingSearchBar = true;
      listViewContacts =
         (ListView) view.findViewById(R.id.listViewContacts);
      listViewContacts.setTextFilterEnabled(true);
      listViewContacts.requestFocus();

      // Fast scroll stays off; jumping is done by the custom side index that DisplayIndex builds.
      listViewContacts.setFastScrollEnabled(false);
      listViewContacts.setFastScrollAlwaysVisible(false);

      // Both fields point to the same layout; DisplayIndex falls back to the default field when a
      // list has no sections.
      linearLayoutDefaultSideIndex =
         (LinearLayout) view.findViewById(R.id.linearLayoutSideIndex);
      linearLayoutSideIndex =
         (LinearLayout) view.findViewById(R.id.linearLayoutSideIndex);
      toggleButtonAppFriend =
         (ToggleButton) view.findViewById(R.id.toggleButtonAppFriend);
      toggleButtonFavourite =
         (ToggleButton) view.findViewById(R.id.toggleButtonFavourite);
      toggleButtonSearch =
         (ToggleButton) view.findViewById(R.id.toggleButtonSearch);
      imageViewNoContacts =
         (ImageView) view.findViewById(R.id.imageViewNoContacts);

      toggleButtonSearch.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            ToggleShowSearch();
         }
      });
      // Checking favourites unchecks app friends, and the app friend listener below does the
      // reverse; either way the list is rebuilt with the current constraint.
      toggleButtonFavourite.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            if (toggleButtonAppFriend.isChecked())
            {
               toggleButtonAppFriend.setChecked(false);
            }
            // FilterContacts declares a checked pinyin exception, so each caller has to catch it.
            try
            {
               FilterContacts(constraint, false, true);
            }
            catch (final BadHanyuPinyinOutputFormatCombination ex)
            {

            }
         }
      });

      toggleButtonAppFriend.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            if (toggleButtonFavourite.isChecked())
            {
               toggleButtonFavourite.setChecked(false);
            }
            try
            {
               FilterContacts(constraint, false, true);
            }
            catch (final BadHanyuPinyinOutputFormatCombination ex)
            {

            }
         }

      });

      // Read once per view creation into the static fields used by every side index letter.
      colourPressed = getResources().getColor(R.color.LightBlue);
      colourReleased =
         getResources().getColor(R.color.ListViewRowBackground);

      linearLayoutFilter =
         (LinearLayout) view.findViewById(R.id.linearLayoutFilter);
      editTextFilter = (EditText) view.findViewById(R.id.editTextFilter);
      // Focus on the filter box opens the keyboard and hides the tabs; losing focus reverses both.
      editTextFilter.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         @Override
         public void onFocusChange(final View v, final boolean hasFocus)
         {
            if (hasFocus)
            {
               ShowKeyboard();
            }
            else
            {
               HideKeyboard();
            }
         }
      });
      editTextFilter.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void onTextChanged(final CharSequence s, final int start,
            final int before, final int count)
         {

            // A user edit marks refreshAdapter, shows the clear button only for non-empty text and
            // schedules Filter; the first change after the flag was set only clears it.
            if (!isLoadingSearchBar)
            {
               refreshAdapter = true;
               final String search = s.toString();
               if (search.length() == 0)
               {
                  buttonClearSearch.setVisibility(View.GONE);
               }
               else
               {
                  buttonClearSearch.setVisibility(View.VISIBLE);
               }
               Filter();
            }
            else
            {
               isLoadingSearchBar = false;
            }
         }

         @Override
         public void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after)
         {
         }

         @Override
         public void afterTextChanged(final Editable s)
         {
         }
      });

      buttonClearSearch = (Button) view.findViewById(R.id.buttonClearSearch);
      buttonClearSearch.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            // Clearing the text goes through onTextChanged, so it hides this button and re-filters
            // to the full list.
            editTextFilter.setText("");
         }
      });
      buttonCancelSearch =
         (Button) view.findViewById(R.id.buttonCancelSearch);
      buttonCancelSearch.setVisibility(View.GONE);

      return view;
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onPause()
   {
      // Set before clearing the text so that setText("") is swallowed instead of scheduling a
      // filter run for a paused screen.
      isLoadingSearchBar = true;

      editTextFilter.setText("");
      editTextFilter.clearFocus();
      getActivity().getWindow().setSoftInputMode(
         WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

      // performClick both unchecks the toggle and runs its listener, so the list is rebuilt
      // without the app-user condition before the fragment pauses.
      if (toggleButtonAppFriend.isChecked())
      {
         toggleButtonAppFriend.performClick();
      }

      super.onPause();
   }

   /**
    * Before onCreateView the toggle does not exist and the answer is false.
    */
   protected static boolean IsAppFriendsOnly()
   {
      if (toggleButtonAppFriend != null)
      {
         return toggleButtonAppFriend.isChecked();

      }
      else
      {
         return false;
      }
   }

   /**
    * Both helpers need onCreateView to have run, since the toggle fields are not null-checked.
    */
   public static void HideIconsDuringSearch()
   {
      toggleButtonAppFriend.setVisibility(View.GONE);
      toggleButtonFavourite.setVisibility(View.GONE);
   }

   public static void ShowIconsAfterSearch()
   {
      toggleButtonAppFriend.setVisibility(View.VISIBLE);
      toggleButtonFavourite.setVisibility(View.VISIBLE);
   }

   /**
    * Closes the search bar through ToggleShowSearch when it counts as visible, then leaves the
    * search toggle unchecked in both cases.
    */
   protected void HideSearchBarIfVisible()
   {
      if (IsSearchVisible())
      {
         ToggleShowSearch();
      }
      toggleButtonSearch.setChecked(false);
   }

   /**
    * Counts as visible only when the filter layout holds focus and the box is empty, so typed text
    * makes this false even while the bar is on screen.
    */
   public static boolean IsSearchVisible()
   {
      return linearLayoutFilter != null && linearLayoutFilter.hasFocus()
         && Strings.isNullOrEmpty(editTextFilter.getText().toString());
   }

   /**
    * Gets the input method service through the activity stored in MessageConversationsFragment;
    * SHOW_FORCED toggles the keyboard on, and the tabs are hidden to leave room for it.
    */
   protected static void ShowKeyboard()
   {
      if (editTextFilter != null)
      {
         final InputMethodManager imm =
            (InputMethodManager) MessageConversationsFragment.activity
               .getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.toggleSoftInputFromWindow(
            editTextFilter.getApplicationWindowToken(),
            InputMethodManager.SHOW_FORCED, 0);
         MainActivity.HideTabs();
      }
   }

   /**
    * Counterpart of ShowKeyboard: closes the keyboard for the filter box's window and brings the
    * tabs back.
    */
   protected static void HideKeyboard()
   {
      if (editTextFilter != null)
      {
         final InputMethodManager mgr =
            (InputMethodManager) MessageConversationsFragment.activity
               .getSystemService(Context.INPUT_METHOD_SERVICE);
         mgr.hideSoftInputFromWindow(editTextFilter.getWindowToken(), 0);
         MainActivity.ShowTabs();
      }
   }

   /**
    * When IsSearchVisible is false only the filter layout is shown; otherwise the keyboard is
    * hidden and the tabs return, while the layout keeps its visibility.
    */
   public static void ToggleShowSearch()
   {
      if (!IsSearchVisible())
      {
         linearLayoutFilter.setVisibility(View.VISIBLE);
      }
      else
      {
         HideKeyboard();
         MainActivity.ShowTabs();
      }
   }

   /**
    * Clears refreshAdapter so the scheduled run passes false as reloadAppUsers, then goes through
    * the same debounce as typing.
    */
   public static void RefreshContacts()
   {
      refreshAdapter = false;
      Filter();
   }

   // Debounces filtering: only the last request within 333 ms is handled
   protected static void Filter()
   {
      // The message is obtained before removeMessages but is not queued yet, so only older pending
      // filter messages are dropped; the new one then waits Session.TypingWait.
      final Message m =
         Message.obtain(messageHandler, Session.FILTER_TEXT_CHANGED, "");
      messageHandler.removeMessages(Session.FILTER_TEXT_CHANGED);
      messageHandler.sendMessageDelayed(m, Session.TypingWait);
   }

   /**
    * Returns true at the first phone number of the contact that, after ReplaceInvalidDigits and
    * the dialling rules, is in appUsers. No activity, no phone rows, a null cursor or any
    * exception give false, and the finally block closes the cursor also on the early true return.
    */
   private static boolean contactIsAnAppUser(final long contactId,
      final List<String> appUsers)
   {
      if (MainActivity.instance == null)
      {
         return false;
      }
      else
      {
         final String id = String.valueOf(contactId);
         Cursor cursor = null;
         try
         {
            cursor =
               MainActivity.instance
                  .getContentResolver()
                  .query(
                     CommonDataKinds.Phone.CONTENT_URI,
                     null,
                     CommonDataKinds.Phone.CONTACT_ID + " = " + id, null,
                     null);

            if (cursor == null)
            {
               return false;
            }
            while (cursor.moveToNext())
            {
               String number =
                  cursor.getString(cursor
                     .getColumnIndex(CommonDataKinds.Phone.NUMBER));
               // The stored number is rewritten before the exact-string lookup, so a match needs
               // the list entry in this rewritten form.
               number = Session.ReplaceInvalidDigits(number);
               number = ServerHub.callDetails.ApplyDiallingRules(number);
               if (appUsers.contains(number))
               {
                  return true;
               }
               else
               {
                  continue;
               }
            }
         }
         catch (final Exception ex)
         {
            Session.logMessage(logTag, "Failed to get contact numbers.", ex);
         }
         finally
         {
            if ((cursor != null) && !cursor.isClosed())
            {
               cursor.close();
            }
         }
         return false;
      }
   }

   /**
    * Cursor adapter for favourite rows; as an inner class it can use the fragment's getActivity
    * and startActivity. Flag 0 registers no content observer, so it shows the cursor it was given
    * until the cursor is changed.
    */
   public class FavouritesAdapter extends CursorAdapter
   {

      private static final int FLAG_NONE = 0;

      protected LayoutInflater layoutInflater;

      public FavouritesAdapter(final Context context, final Cursor cursor)
      {
         super(context, cursor, FLAG_NONE);

         // The inflater is only set for a non-null cursor; newView runs only for rows, and a null
         // cursor has none.
         if (cursor != null)
         {
            layoutInflater = LayoutInflater.from(context);
         }
      }

      @Override
      public int getCount()
      {
         return super.getCount();
      }

      /**
       * getItem is always null and getItemId always 0, so the list cannot tell rows apart by id.
       */
      @Override
      public Object getItem(final int position)
      {
         return null;
      }

      @Override
      public long getItemId(final int position)
      {
         return 0;
      }

      @Override
      public View newView(final Context context, final Cursor cursor,
         final ViewGroup parent)
      {
         final ViewHolderFavourite viewHolder = new ViewHolderFavourite();
         cursor.getLong(0);
         View view;

         view =
            layoutInflater.inflate(R.layout.contacts_favourite_item,
               parent, false);

         viewHolder.rowType = RowType.LIST_ITEM;

         viewHolder.relativeLayoutFavouriteContact =
            (RelativeLayout) view.findViewById(R.id.linearLayoutContact);
         viewHolder.textViewContactDisplayName =
            (TextView) view.findViewById(R.id.textViewContactDisplayName);
         viewHolder.textViewContactId =
            (TextView) view.findViewById(R.id.textViewContactId);
         viewHolder.imageViewContact =
            (ImageView) view.findViewById(R.id.imageViewContact);
         viewHolder.imageViewUser =
            (ImageView) view.findViewById(R.id.imageViewUser);

         view.setTag(viewHolder);

         return view;
      }

      @Override
      public void bindView(final View view, final Context context,
         final Cursor cursor)
      {
         final ViewHolderFavourite viewHolder =
            (ViewHolderFavourite) view.getTag();

         // Columns are looked up by name, so the cursor must contain Contacts._ID and
         // DISPLAY_NAME; getColumnIndex returns -1 for a missing column.
         final int nameColumn = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
         final int idColumn = cursor.getColumnIndex(Contacts._ID);

         final String displayName = cursor.getString(nameColumn);
         final long contactIdValue = cursor.getLong(idColumn);

         if (viewHolder.rowType == RowType.HEADER_ITEM)
         {
            final TextView textViewHeaderText =
               (TextView) view.findViewById(R.id.textViewHeaderText);
            textViewHeaderText.setText(displayName);
         }
         else
         {
            viewHolder.imageViewContact.setTag("R"
               + new Random(System.currentTimeMillis()));
            viewHolder.imageViewUser.setVisibility(View.INVISIBLE);

            // The photo is loaded synchronously on the UI thread at each bind; a null result falls
            // back to the shared rounded default avatar.
            final Bitmap bitmap =
               Session.LoadContactPhoto(getActivity(), contactIdValue, true);
            if (bitmap == null)
            {
               viewHolder.imageViewContact
                  .setImageBitmap(defaultContactImage);
            }
            else
            {
               viewHolder.imageViewContact.setImageBitmap(bitmap);
            }

            viewHolder.textViewContactDisplayName.setText(displayName);
            viewHolder.textViewContactId.setText(String
               .valueOf(contactIdValue));

            // The click listener is replaced on every bind with the captured id and name, so a
            // recycled view opens the contact it now shows.
            final String passedName = displayName;
            viewHolder.relativeLayoutFavouriteContact
               .setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(final View v)
                  {
                     ShowContact(String.valueOf(contactIdValue), passedName);
                  }
               });
         }
      }

      /**
       * Starts ViewContactActivity with the ARG_CONTACT_ID and ARG_CONTACT_NAME extras; nothing
       * happens without a MainActivity instance, and any exception is only logged.
       */
      private void ShowContact(final String contactId,
         final String contactName)
      {
         try
         {
            final Bundle args = new Bundle();
            args.putString("ARG_CONTACT_ID", contactId);
            args.putString("ARG_CONTACT_NAME", contactName);

            if (MainActivity.getInstance() != null)
            {
               final Intent viewContactIntent =
                  new Intent(MainActivity.getInstance(),
                     ViewContactActivity.class);
               viewContactIntent.putExtras(args);
               startActivity(viewContactIntent);
            }
         }
         catch (final Exception ex)
         {
            Session.logMessage(logTag, "Error Selecting Contact", ex);
         }
      }
   }

   /**
    * Rebuilds the app-user contact id list by running contactIsAnAppUser on every visible contact,
    * one phone query per contact, so its cost grows with the address book. The static field is
    * replaced with the finished list only when a MainActivity instance exists; an empty
    * Session.GetAppUsers result yields an empty id list.
    */
   public static void cacheAppUsersList()
   {
      final List<String> numbers = Session.GetAppUsers();
      List<String> userIds = new ArrayList<String>();
      if ((MainActivity.instance != null)
         && (MainActivity.instance != null))
      {
         if (numbers.size() > 0)
         {
            // The "%%" argument makes the LIKE clause match every non-null display name, so only
            // the visible-group condition filters.
            final Cursor cursor =
               MainActivity.instance.getContentResolver().query(uri,
                  Projection, Selection, new String[]
                  { "%%" }, sortOrder);
            while ((cursor != null) && cursor.moveToNext())
            {
               // Column 0 is Contacts._ID, the first entry of Projection.
               final String contactId = cursor.getString(0);
               final boolean isAppUser =
                  contactIsAnAppUser(Long.parseLong(contactId), numbers);

               if (isAppUser == true)
               {
                  userIds.add(contactId);
               }
            }
            if (cursor != null)
            {
               cursor.close();
            }
         }
         appUsers = userIds;
      }
   }

   /**
    * Rebuilds the contact list from the app's own Contacts table. When the contact database
    * preference is false and the view exists, the no-contacts image is shown and nothing is
    * queried. Otherwise each row whose SortName or DisplayName contains the constraint is kept,
    * and a checked app friend toggle adds an IsAppUser=1 condition. The new adapter replaces
    * MainActivity.contactsAdapter and, when the list view exists, becomes its adapter and redraws
    * the side index.
    */
   protected static void FilterContacts(String constraint,
      final boolean isResetAdapter, final boolean reloadAppUsers)
      throws BadHanyuPinyinOutputFormatCombination
   {
      if (MainActivity.getInstance() == null)
      {
         Session.logMessage(logTag, "Activity was null");
      }
      else
      {
         if (imageViewNoContacts != null)
         {
            if (!Preferences.getBoolean(Preference.IsContactDbAvailable))
            {
               imageViewNoContacts.setVisibility(View.VISIBLE);
               return;
            }
            else
            {
               imageViewNoContacts.setVisibility(View.GONE);
            }
         }

         // Uppercasing here and lower() in the SQL meet because SQLite LIKE ignores case for ASCII
         // letters: "an" becomes "%AN%", then "%an%", and matches "Daniel".
         constraint = constraint.toUpperCase(Locale.getDefault());

         // This local string shadows the static appUsers list; it holds the extra SQL condition
         // and stays empty unless the app friend toggle is checked.
         String appUsers = "";
         if (toggleButtonAppFriend != null
            && toggleButtonAppFriend.isChecked())
         {
            appUsers = "AND IsAppUser=1;";
         }

         final SQLiteDatabase sqlDb =
            AppDb.getInstance().getWritableDatabase();
         final String likeConstraint = "%" + constraint + "%";
         final String getMessages =
            "SELECT * FROM Contacts WHERE (SortName LIKE lower(?) OR "
               + "DisplayName LIKE lower(?))" + appUsers;

         // The constraint is bound twice, once for each LIKE, through the two-element argument
         // array.
         final Cursor contactsCursor = sqlDb.rawQuery(getMessages,
            new String[] { likeConstraint, likeConstraint });
         // getCount makes the query run now, on the calling thread.
         final int numberOfContacts = contactsCursor.getCount();
         Session.logMessage(logTag, "# of Conatcts: " + numberOfContacts);

         // Kept so its cursor can be released once the list has switched to the new adapter.
         final ContactsAdapter previousAdapter = MainActivity.contactsAdapter;
         MainActivity.contactsAdapter =
            new ContactsAdapter(MainActivity.getInstance(), contactsCursor);

         if (listViewContacts != null)
         {
            listViewContacts.setAdapter(MainActivity.contactsAdapter);
            // The constructor has already drawn the index once; DisplayIndex removes existing
            // letters before adding, so this second run does not duplicate them.
            MainActivity.contactsAdapter.DisplayIndex();
         }
         // The list reads the new adapter now, so the previous one's cursor is closed.
         if (previousAdapter != null)
         {
            previousAdapter.changeCursor(null);
         }
      }
   }

   /**
    * Runs on the main looper, so filtering and list updates happen on the UI thread whichever
    * thread called Filter; it reads the text at delivery time, not the text that caused the
    * message.
    */
   protected static final Handler messageHandler = new Handler(
      Looper.getMainLooper())
   {
      @Override
      public void handleMessage(final Message msg)
      {
         if (editTextFilter != null)
         {
            // When the view is gone, the last stored constraint is used.
            constraint = editTextFilter.getText().toString();
         }
         try
         {
            FilterContacts(constraint, true, refreshAdapter);
         }
         catch (final BadHanyuPinyinOutputFormatCombination ex)
         {

         }
      }
   };

   /**
    * Adapter that inserts one header row before the first contact of each section in use, so list
    * positions and cursor positions differ. Example with cursor rows Adam, Alice, Bob: headers sit
    * at list positions 0 and 3, Adam and Alice at 1 and 2, Bob at 4, and getCount returns 5. Being
    * static, it reaches the list and side index through the fragment's static fields.
    */
   public static class ContactsAdapter extends CursorAdapter implements
      SectionIndexer
   {
      private final String logTag = ContactsAdapter.class.getName();

      private static final int FLAG_NONE = 0;

      private static final int TYPE_NORMAL = 0;
      private static final int TYPE_HEADER = 1;
      private static final int TYPE_COUNT = 2;

      /**
       * Section labels for AlphabetIndexer: section 0 is "#" and sections 1 to 26 are the letters
       * A to Z.
       */
      protected static final String Sections =
         "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

      /**
       * First index of each first character; only GetIndexList fills it.
       */
      private Map<String, Integer> mapIndex;
      /**
       * Section number to the count of used sections before it, which is also the number of header
       * rows above that section's first contact.
       */
      private SparseIntArray sectionToOffset;
      /**
       * Section number to the list position of its header row; a TreeMap, so iteration runs in
       * ascending section order.
       */
      private Map<Integer, Integer> sectionToPosition;
      /**
       * Ascending section numbers that have at least one contact; its length is the number of
       * header rows.
       */
      private int[] usedSectionNumbers;
      private AlphabetIndexer indexer;

      /**
       * Set in getView just before super.getView and read by bindView during that call: true when
       * a new row view is being created.
       */
      boolean firstLoad = false;
      protected boolean isNewView = false;
      protected LayoutInflater layoutInflater;

      /**
       * Section tables are built only for a non-null cursor; with a null cursor getCount returns 0
       * before it reads them. Flag 0 registers no content observer, so database changes reach the
       * list only when FilterContacts builds a new adapter.
       */
      public ContactsAdapter(final Context context, final Cursor cursor)
      {
         super(context, cursor, FLAG_NONE);

         if (cursor != null)
         {
            layoutInflater = LayoutInflater.from(context);

            CreateList(cursor);
         }
      }

      public void UpdateList()
      {
         notifyDataSetChanged();
      }

      /**
       * Example: names Adam, Alice, Bob give A to 0 and B to 2, kept in first-seen order by the
       * LinkedHashMap. Each name needs at least one character, or substring throws.
       */
      protected void GetIndexList(final String[] names)
      {
         mapIndex = new LinkedHashMap<String, Integer>();

         for (int i = 0; i < names.length; i++)
         {
            final String name = names[i];

            String ch = name.substring(0, 1);

            if (mapIndex.get(ch) == null)
            {
               mapIndex.put(ch, i);
            }
         }
      }

      protected void CreateList(final Cursor cursor)
      {
         // The cursor must have a DisplayName column, or getColumnIndexOrThrow throws.
         indexer =
            new AlphabetIndexer(cursor, cursor
               .getColumnIndexOrThrow("DisplayName"), Sections);

         sectionToPosition = new TreeMap<Integer, Integer>();

         sectionToOffset = new SparseIntArray();

         final int count = super.getCount();
         // Walking from the last row down lets a lower index overwrite a higher one, so each
         // section ends up with its first cursor row: Adam, Alice, Bob give A at 0 and B at 2.
         for (int i = count - 1; i >= 0; i--)
         {
            sectionToPosition.put(indexer.getSectionForPosition(i), i);
         }

         int i = 0;

         usedSectionNumbers = new int[sectionToPosition.keySet().size()];
         // Offsets count used sections in ascending order: with A and B in use, A gets 0 and B
         // gets 1.
         for (final Integer section : sectionToPosition.keySet())
         {
            sectionToOffset.put(section, i);
            usedSectionNumbers[i] = section;
            i++;
         }

         // Adding each offset turns the first cursor row into the header's list position: A stays
         // 0, B becomes 2 + 1 = 3. Only values of existing keys change, so writing to the TreeMap
         // while iterating its keys is allowed.
         for (final Integer section : sectionToPosition.keySet())
         {
            sectionToPosition.put(section, sectionToPosition.get(section)
               + sectionToOffset.get(section));
         }

         DisplayIndex();
      }

      @Override
      public int getCount()
      {
         // One extra row per used section; an empty cursor shows nothing, not even headers.
         return super.getCount() != 0
            ? super.getCount() + usedSectionNumbers.length
            : 0;
      }

      @Override
      public Object getItem(final int position)
      {
         Object obj;
         if (getItemViewType(position) == TYPE_HEADER)
         {
            obj = null;
         }

         else
         {
            // Subtracts the headers up to and including this section's own: position 4 in the
            // example lies in B with offset 1, so 4 - 1 - 1 = 2 gives Bob.
            obj =
               super
                  .getItem((position - sectionToOffset
                     .get(getSectionForPosition(position))) - 1);
         }

         return obj;
      }

      /**
       * For a used section the result is the header's list position, the indexer's first row plus
       * the section's offset, so B gives 2 + 1 = 3. For an unused section SparseIntArray returns
       * its default 0, so the indexer's position comes back without any header shift.
       */
      @Override
      public int getPositionForSection(final int section)
      {
         int pos;
         int localSection;
         if (sectionToOffset.get(section, -1) != -1)
         {
            localSection = 0;

            final int max = usedSectionNumbers.length;

            // The loop stops at the first used section not below the one asked for, which for a
            // used section is its own index.
            while (localSection < max)
            {
               if (section > usedSectionNumbers[localSection])
               {
                  localSection++;
               }
               else
               {
                  break;
               }
            }

            if (localSection == usedSectionNumbers.length)
            {
               pos = getCount();
            }

            else
            {
               pos =
                  indexer.getPositionForSection(usedSectionNumbers[localSection])
                     + sectionToOffset
                        .get(usedSectionNumbers[localSection]);
            }
         }
         else
         {
            pos =
               indexer.getPositionForSection(section)
                  + sectionToOffset.get(section);
         }

         return pos;
      }

      /**
       * Returns the section of the last header at or before the position by finding the first
       * header that lies after it. With headers at 0 and 3, position 2 stops at index 1 and gives
       * A, while positions 3 and 4 run past both headers and give B. A stop at index 0 is mapped
       * to the first section. It needs at least one used section, which holds whenever getCount is
       * above 0.
       */
      @Override
      public int getSectionForPosition(final int position)
      {
         int dex;
         int localSection = 0;

         final int max = usedSectionNumbers.length;

         while (localSection < max)
         {
            if (position < sectionToPosition
               .get(usedSectionNumbers[localSection]))
            {
               break;
            }
            else
            {
               localSection++;
            }
         }

         if (localSection == 0)
         {
            dex = 1;
         }

         else
         {
            dex = localSection;
         }

         return usedSectionNumbers[dex - 1];
      }

      @Override
      public Object[] getSections()
      {
         return indexer.getSections();
      }

      /**
       * A position is a header when it equals the header position of its own section: 3 is B's
       * header, 4 is not.
       */
      @Override
      public int getItemViewType(final int position)
      {
         int type = TYPE_NORMAL;

         final int section = getSectionForPosition(position);
         if (position == getPositionForSection(section))
         {
            type = TYPE_HEADER;
         }
         return type;
      }

      /**
       * Two view types keep ListView from offering a contact row as convertView for a header, or a
       * header for a contact row.
       */
      @Override
      public int getViewTypeCount()
      {
         return TYPE_COUNT;
      }

      @Override
      public boolean areAllItemsEnabled()
      {
         return false;
      }

      /**
       * Header rows cannot be clicked or selected; areAllItemsEnabled returning false makes
       * ListView ask about each position.
       */
      @Override
      public boolean isEnabled(final int position)
      {
         return getItemViewType(position) != TYPE_HEADER;
      }

      /**
       * Rebuilds the side index with one letter per used section, each tagged with its header's
       * list position, which a tap selects in listViewContacts. Existing letters are removed
       * first, so repeated calls do not stack them. With no used sections the field is pointed at
       * the default layout and left empty.
       */
      protected void DisplayIndex()
      {
         if (linearLayoutSideIndex != null)
         {
            linearLayoutSideIndex.removeAllViews();
         }
         final Object[] sections = indexer.getSections();

         if (usedSectionNumbers.length == 0)
         {
            linearLayoutSideIndex = linearLayoutDefaultSideIndex;
         }
         else
         {
            for (int i = 0; i < indexer.getSections().length; i++)
            {
               // Only used sections have an entry here, so unused letters get no view.
               final Integer letter = sectionToPosition.get(i);

               if (letter != null)
               {
                  final TextView textView =
                     (TextView) layoutInflater.inflate(
                        R.layout.side_index_item, null);

                  final String text = sections[i].toString();
                  textView.setTag(letter);
                  textView.setText(text);
                  textView.setOnClickListener(new View.OnClickListener()
                  {
                     @Override
                     public void onClick(final View v)
                     {
                        TextView selectedIndex;
                        selectedIndex = (TextView) v;
                        final int index =
                           (Integer) selectedIndex.getTag();
                        listViewContacts.setSelection(index);
                     }
                  });

                  // ACTION_DOWN paints the pressed colour; every other action, each move included,
                  // schedules a restore 500 ms later. Returning false leaves the event to the
                  // view, so the click listener still fires.
                  textView.setOnTouchListener(new View.OnTouchListener()
                  {
                     @Override
                     public boolean onTouch(final View v,
                        final MotionEvent event)
                     {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                           v.setBackgroundColor(colourPressed);
                        }
                        else
                        {
                           // Restore the background shortly after release
                           final View scrollerView = v;
                           // Each release creates a new single-thread scheduler for this one
                           // delayed task; it is shut down at once, so its thread ends after
                           // the task has run.
                           final ScheduledExecutorService scheduler =
                              Executors
                                 .newSingleThreadScheduledExecutor();
                           scheduler.schedule(new Runnable()
                           {

                              @Override
                              public void run()
                              {

                                 // Views may only be changed on the UI thread, so the scheduler
                                 // thread posts the colour change through the activity.
                                 MainActivity.getInstance().runOnUiThread(
                                    new Runnable()
                                    {
                                       @Override
                                       public void run()
                                       {
                                          scrollerView
                                             .setBackgroundColor(colourReleased);
                                       }
                                    });

                              }
                           }, 500, TimeUnit.MILLISECONDS);
                           scheduler.shutdown();
                        }

                        return false;
                     }
                  });
                  if (linearLayoutSideIndex != null)
                  {
                     linearLayoutSideIndex.addView(textView);
                  }
               }
            }
         }
      }

      /**
       * Header rows are built here with their section letter; contact rows go to
       * CursorAdapter.getView with the cursor position, which calls newView when convertView is
       * null and then bindView.
       */
      @Override
      public View getView(final int position, final View convertView,
         final ViewGroup parent)
      {
         Session.logMessage(logTag, position + ": getView()");
         View row;
         if (getItemViewType(position) == TYPE_HEADER)
         {
            View headerRow = convertView;

            if (headerRow == null)
            {
               headerRow =
                  layoutInflater.inflate(R.layout.contact_list_header,
                     parent, false);
            }

            final TextView textviewSectionTitle =
               (TextView) headerRow
                  .findViewById(R.id.textViewHeaderText);

            // getSections returns the indexer's labels, so the title for section 2 is "B".
            final String sectionTitle =
               (String) getSections()[getSectionForPosition(position)];

            textviewSectionTitle.setText(sectionTitle);
            row = headerRow;
         }

         else
         {
            // firstLoad has to be set before super.getView, because bindView reads it during that
            // call.
            if (convertView == null)
            {
               firstLoad = true;
            }
            else
            {
               firstLoad = false;
            }

            // Same position mapping as getItem: list position minus the headers above it.
            row =
               super.getView(
                  (position - sectionToOffset
                     .get(getSectionForPosition(position))) - 1,
                  convertView, parent);
         }

         return row;
      }

      /**
       * A new row starts with the default avatar and the app user icon hidden until bindView fills
       * it.
       */
      @Override
      public View newView(final Context context, final Cursor cursor,
         final ViewGroup parent)
      {
         isNewView = true;
         Session.logMessage(logTag,
            cursor.getPosition() + ": newView()");
         final ViewHolder viewHolder = new ViewHolder();
         cursor.getLong(0);
         View view;

         view =
            layoutInflater.inflate(R.layout.contacts_list_item, parent,
               false);

         viewHolder.rowType = RowType.LIST_ITEM;

         viewHolder.relativeLayoutContact =
            (RelativeLayout) view.findViewById(R.id.linearLayoutContact);
         viewHolder.textViewContactDisplayName =
            (TextView) view.findViewById(R.id.textViewContactDisplayName);
         viewHolder.textViewContactId =
            (TextView) view.findViewById(R.id.textViewContactId);
         viewHolder.imageViewContact =
            (ImageView) view.findViewById(R.id.imageViewContact);
         viewHolder.imageViewUser =
            (ImageView) view.findViewById(R.id.imageViewUser);

         viewHolder.imageViewContact.setImageBitmap(defaultContactImage);
         viewHolder.imageViewUser.setVisibility(View.INVISIBLE);

         view.setTag(viewHolder);

         return view;
      }

      @Override
      public void bindView(final View view, final Context context,
         final Cursor cursor)
      {
         if (isNewView)
         {
            Session.logMessage(logTag, "Binding to a new view");
         }

         Session.logMessage(logTag,
            cursor.getPosition() + ": bindView()");
         final ViewHolder viewHolder = (ViewHolder) view.getTag();

         // The names are columns of the local Contacts table row from FilterContacts' SELECT *.
         final int contactIDColumn =
            cursor.getColumnIndex("ContactID");
         final int displayNameColumn =
            cursor.getColumnIndex("DisplayName");
         final int sortNameColumn =
            cursor.getColumnIndex("SortName");
         final int isAppUserColumn =
            cursor.getColumnIndex("IsAppUser");

         final long contactID = cursor.getLong(contactIDColumn);
         final String displayName = cursor.getString(displayNameColumn);
         cursor.getString(sortNameColumn);
         final int isAppUserInt = cursor.getInt(isAppUserColumn);

         boolean isAppUser;

         // Any nonzero IsAppUser value counts as an app user.
         if (isAppUserInt == 0)
         {
            isAppUser = false;
         }
         else
         {
            isAppUser = true;
         }

         final String contactIDString = String.valueOf(contactID);

         if (viewHolder.rowType == RowType.HEADER_ITEM)
         {
            final TextView textViewHeaderText =
               (TextView) view.findViewById(R.id.textViewHeaderText);
            textViewHeaderText.setText(displayName);
         }
         else
         {

            // A row created in this getView call loads its photo synchronously; a recycled row
            // instead starts BitmapLoaderHorizonUserTask with its image views and the default
            // avatar.
            if (firstLoad)
            {
               final Bitmap bitmap =
                  Session.LoadContactPhoto(MainActivity.getInstance(),
                     contactID, true);

               if (bitmap == null)
               {
                  viewHolder.imageViewContact.setImageBitmap(defaultContactImage);
               }
               else
               {
                  viewHolder.imageViewContact.setImageBitmap(bitmap);
               }

               if (isAppUser)
               {
                  viewHolder.imageViewUser.setVisibility(View.VISIBLE);
               }
               else
               {
                  viewHolder.imageViewUser.setVisibility(View.INVISIBLE);
               }
            }
            else
            {
               viewHolder.imageViewContact.setTag("R"
                  + new Random(System.currentTimeMillis()));
               if (isAppUser)
               {
                  viewHolder.imageViewUser.setVisibility(View.VISIBLE);
               }
               else
               {
                  viewHolder.imageViewUser.setVisibility(View.INVISIBLE);
               }

               // The background loader starts only for ids above -1.
               if (contactID > -1)
               {
                  final BitmapLoaderHorizonUserTask bitmapLoader =
                     new BitmapLoaderHorizonUserTask(
                        MainActivity.getInstance(),
                        viewHolder.imageViewContact,
                        viewHolder.imageViewUser, defaultContactImage, 0L);

                  bitmapLoader.Execute(new Long[] { contactID });
               }
            }

            viewHolder.textViewContactDisplayName.setText(displayName);
            viewHolder.textViewContactId.setText(contactIDString);

            // Listeners are set on every bind, so a recycled row acts on the contact it now shows:
            // a tap opens it, a long press opens the delete dialog for its id.
            viewHolder.relativeLayoutContact
               .setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(final View v)
                  {
                     ShowContact(contactIDString, displayName);
                  }
               });

            viewHolder.relativeLayoutContact
               .setOnLongClickListener(new View.OnLongClickListener()
               {

                  @Override
                  public boolean onLongClick(final View v)
                  {
                     final AlertDialogDeleteContact alertDialogDeleteContact =
                        new AlertDialogDeleteContact(
                           MainActivity.getInstance(), "",
                           AppStrings.Text_Delete_Contact, contactIDString);
                     alertDialogDeleteContact.Show();

                     return true;
                  }
               });
         }
      }

      /**
       * Returns true at the first phone number of the contact that Session.IsAppUser accepts; a
       * missing or finishing activity, a null cursor or an exception give false, and the cursor is
       * closed in every case.
       */
      public boolean CheckNumbers(final long contactId)
      {
         Cursor phones = null;
         try
         {
            if (MainActivity.getInstance() != null
               && !MainActivity.getInstance().isFinishing())
            {
               phones =
                  MainActivity
                     .getInstance()
                     .getContentResolver()
                     .query(
                        CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        CommonDataKinds.Phone.CONTACT_ID + " = "
                           + contactId, null, null);
               if (phones == null)
               {
                  return false;
               }

               while (phones.moveToNext())
               {
                  final String number =
                     phones
                        .getString(phones
                           .getColumnIndex(CommonDataKinds.Phone.NUMBER));
                  if (Session.IsAppUser(number))
                  {
                     return true;
                  }
               }
            }

         }
         catch (final Exception ex)
         {
            Session.logMessage(logTag, "Failed to get contact numbers.", ex);
         }
         finally
         {
            if ((phones != null) && !phones.isClosed())
            {
               phones.close();
            }
         }

         return false;
      }

      /**
       * Starts ViewContactActivity through MainActivity.instance, since this static class has no
       * fragment to start it from; any exception is only logged.
       */
      final void ShowContact(final String contactId,
         final String contactName)
      {
         try
         {
            final Bundle args = new Bundle();
            args.putString("ARG_CONTACT_ID", contactId);
            args.putString("ARG_CONTACT_NAME", contactName);

            final Intent viewContactIntent =
               new Intent(MainActivity.getInstance(),
                  ViewContactActivity.class);
            viewContactIntent.putExtras(args);
            MainActivity.instance.startActivity(viewContactIntent);

         }
         catch (final Exception ex)
         {
            Session.logMessage(logTag, "Error Selecting Contact", ex);
         }
      }
   }

   /**
    * Writes the stored constraint into the filter box, a change the swallow flag absorbs, and
    * queries system contacts whose display name contains it: "an" gives "%an%".
    */
   @Override
   public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
   {
      editTextFilter.setText(constraint);

      selectionArgs = new String[]
      { "%" + constraint + "%" };

      return new CursorLoader(getActivity(), uri, Projection, Selection,
         selectionArgs, sortOrder);
   }

   /**
    * The loaded cursor is not bound to any adapter; its arrival only makes FilterContacts rebuild
    * from the local table with the current constraint.
    */
   @Override
   public void onLoadFinished(final Loader<Cursor> loader,
      final Cursor cursor)
   {
      try
      {
         FilterContacts(constraint, true, false);

      }
      catch (final BadHanyuPinyinOutputFormatCombination ex)
      {

      }
   }

   @Override
   public void onLoaderReset(final Loader<Cursor> loader)
   {
      // swapCursor detaches the adapter's cursor without closing it, unlike changeCursor.
      if (MainActivity.contactsAdapter != null)
      {
         MainActivity.contactsAdapter.swapCursor(null);
      }
   }

   /**
    * Holder of a contact's id and names; the sort name is stored uppercased with the default
    * locale, so it must not be null.
    */
   public static class AndroidContact
   {
      protected String id;
      protected String sortName;
      protected String displayName;

      public AndroidContact(final String contactID, final String displayName,
         final String sortName)
      {
         id = contactID;
         this.displayName = displayName;
         this.sortName = sortName.toUpperCase(Locale.getDefault());

      }

      public String GetID()
      {
         return id;
      }

      public String GetSortName()
      {
         return sortName;
      }

      public String GetDisplayName()
      {
         return displayName;
      }
   }

   /**
    * Same data as AndroidContact, but as an inner class each instance needs an enclosing
    * ContactsFragment.
    */
   class Contact
   {
      protected String id;
      protected String displayName;
      protected String sortName;

      public Contact(final String contactID, final String displayName,
         final String sortName)
      {
         id = contactID;
         this.displayName = displayName;
         this.sortName = sortName.toUpperCase(Locale.getDefault());
      }

      public String GetID()
      {
         return id;
      }

      public String GetSortName()
      {
         return sortName;
      }

      public String GetName()
      {
         return displayName;
      }
   }

   /**
    * Converts the keywords to pinyin once and keeps, in input order, each contact that Contains
    * accepts.
    */
   public static ArrayList<Contact> Search(final String keywords,
      final ArrayList<Contact> listContacts)
   {
      final ArrayList<Contact> listOut = new ArrayList<Contact>();
      final String chineseString = PinYin.getPinYin(keywords);
      for (final Contact contact : listContacts)
      {
         if (Contains(contact, chineseString))
         {
            listOut.add(contact);
         }
      }

      return listOut;
   }

   /**
    * An empty name or pinyin text never matches. Text shorter than six characters is first tried
    * as a prefix of the name's initials from UnicodeGBK2Alpha; if that fails, or the text has six
    * or more characters, it is searched anywhere in the name's full pinyin. Both tests ignore
    * case, so five-character text gets both tests and six-character text only the second.
    */
   public static boolean Contains(final Contact contact,
      final String chineseString)
   {
      if (TextUtils.isEmpty(contact.GetName())
         || TextUtils.isEmpty(chineseString))
      {
         return false;
      }
      boolean isFind = false;
      Pattern pattern;

      // Only first letter search
      if (chineseString.length() < 6)
      {
         final String normalString =
            UnicodeGBK2Alpha.getSimpleCharsOfString(contact.GetName());
         pattern = Pattern.compile("^" + chineseString, Pattern.CASE_INSENSITIVE);
         isFind = pattern.matcher(normalString).find();
      }

      if (!isFind)
      {
         pattern = Pattern.compile(chineseString, Pattern.CASE_INSENSITIVE);
         final Matcher matcher =
            pattern.matcher(PinYin.getPinYin(contact.GetName()));
         isFind = matcher.find();
      }

      return isFind;
   }

   /**
    * Builds the rounded default avatar once; being static, it is shared by every instance and
    * adapter and kept across later onCreate calls.
    */
   @SuppressWarnings("deprecation")
   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      if (defaultContactImage == null)
      {
         defaultContactImage =
            Session.createRoundedBitmap(BitmapFactory.decodeResource(
               getResources(), R.drawable.default_avatar));
      }
   }

   /**
    * Child views of a favourite row, stored as the row's tag in newView and read back in bindView.
    */
   public class ViewHolderFavourite
   {
      public RelativeLayout relativeLayoutFavouriteContact;
      public TextView textViewContactDisplayName;
      public TextView textViewContactId;
      public ImageView imageViewContact;
      public ImageView imageViewUser;
      public RowType rowType;
   }

   /**
    * Child views of a contact row, stored as the row's tag in newView so bindView skips
    * findViewById.
    */
   public static class ViewHolder
   {
      public RelativeLayout relativeLayoutContact;
      public TextView textViewContactDisplayName;
      public TextView textViewContactId;
      public ImageView imageViewContact;
      public ImageView imageViewUser;
      public RowType rowType;
   }

   public enum RowType
   {
      LIST_ITEM, HEADER_ITEM
   }

   public static class ContactComparator implements
      Comparator<AndroidContact>
   {
      @Override
      public int compare(final AndroidContact lhs, final AndroidContact rhs)
      {

         return deAccent(lhs.GetSortName())
            .compareTo(deAccent(rhs.GetSortName()));
      }

      /**
       * NFD splits an accented letter into its base letter and combining marks, and the regex
       * removes runs of those marks, so "É" becomes "E"; the pattern is compiled again on each
       * call.
       */
      public String deAccent(final String str)
      {
         final String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
         final Pattern pattern =
            Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
         return pattern.matcher(nfdNormalizedString).replaceAll("");
      }
   }
}

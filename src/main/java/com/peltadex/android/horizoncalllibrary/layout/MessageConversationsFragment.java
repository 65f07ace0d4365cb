/*
 * Shows the user's chats as an expandable list: each group row is one chat from Chats joined to
 * Groups, and correlated subqueries add fields of that chat's newest message. Expanding a row
 * shows one options row with view-contact, delete, notifications and call buttons. Most state is
 * static (views, cursor, adapter, instance), so static helpers such as UpdateScreen can requery
 * from dialogs, the voicemail player and other screens, but only after onCreateView has filled
 * those fields. ReadConversations is the single place that closes the old cursor, builds SQL for
 * one of three modes and swaps in a new adapter; search edits, toggles, deletes and playback all
 * end up there.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BitmapLoaderTask;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class MessageConversationsFragment extends ListFragment
{

	private static final String logTag = MessageConversationsFragment.class.getName();
	/**
	 * Database handles are reassigned on every read; GetNumberOfConversations uses db as left by
	 * the last ReadConversations or SearchConversations call.
	 */
	protected static AppDb appDb = null;
	protected static SQLiteDatabase db = null;
	/**
	 * The cursor behind the current adapter. This fragment owns it: it is closed before each
	 * requery and again in onPause and onStop.
	 */
	protected static Cursor conversatsionsCursor = null;
	protected LayoutInflater inflater = null;
	/**
	 * Set to null in onStop, so UpdateScreen skips notifyDataSetChanged until the next requery
	 * builds a new adapter.
	 */
	protected static ConversationsAdapter conversationsAdapter = null;
	/**
	 * The last player started by PlayVoicemail; CancelCurrentOnTouch stops it while it runs.
	 */
	protected static VoicemailPlayerConversations player = null;
	/**
	 * Set in onCreate and used by the static helpers, such as ShowKeyboard and HideKeyboard, to
	 * reach system services.
	 */
	protected static Activity activity = null;
	/**
	 * Rounded default avatars. Because they are static and onCreate guards each with a null check,
	 * they are decoded once and shared by every instance of the fragment.
	 */
	protected static Bitmap defaultContact = null;
	protected static Bitmap defaultContactEmail = null;
	protected static Bitmap defaultGroup = null;
	protected static Bitmap appIcon = null;
	protected static String constraint = "";
	/**
	 * A WHERE fragment that ends in " AND ", the same shape SearchConversations returns, so either
	 * can be put directly in front of the next condition. It is also the default searchFilter, and
	 * ReadConversations compares against it to pick which empty-state view to show.
	 */
	protected static final String NO_SEARCH_REULTS = " GroupID=-1 AND " ;
	
	/**
	 * Fetched again in each onResume; it stays null until then, which is why the player checks it.
	 */
	protected static AudioManager audioManager = null;
	
	/**
	 * View references are static so the static helpers can reach them; all are null until
	 * onCreateView assigns them.
	 */
	protected static Button buttonDelete = null;
	protected static Button buttonMarkAsRead = null;
	protected static ToggleButton toggleButtonSettings = null;	
	protected static LinearLayout linearLayoutOptions = null;
	
	protected static LinearLayout linearLayoutSearch = null;
	protected static Button buttonClearSearch = null;
	protected static Button buttonCancelSearch = null;
	protected static LinearLayout linearLayoutFilter = null;
	protected static EditText editTextFilter = null;	
	protected static ToggleButton toggleButtonSearch = null;
	protected static Button buttonAddGroup = null;	
	protected static ToggleButton toggleButtonGroup = null;
	protected static LinearLayout linearLayoutQuickFloatingMenu = null;	
	protected static TextView textViewNewMessages = null;
	protected static TextView textViewNoSearchResults = null;
	protected static RelativeLayout relativeLayoutNoConversations = null;
	protected static TextView textViewTitle = null;
	protected static PatchedExpandableListView listViewConversations = null;
	protected static AlertDialogMenu alertDialogConversations = null;
	
	/**
	 * Shared tail of each correlated subquery: it keeps only the Messages of the outer Chats row's
	 * GroupID, newest Date first, and LIMIT 1 makes the subquery yield a single value per chat.
	 */
	protected static final String InnerMessageSelect = 	" FROM Messages"
											+ " WHERE " + AppDb.GetTableColumn("Messages","GroupID") + "=" + AppDb.GetTableColumn("Chats","GroupID")
											+ " ORDER BY " + AppDb.GetTableColumn("Messages", "Date") + " DESC LIMIT 1";
	/**
	 * Each of these selects one column of that newest message; together they give the list row its
	 * last-message details.
	 */
	protected static final String messageSelect = "SELECT "
											   			 + AppDb.GetTableColumn("Messages", "Message")
											   			 + InnerMessageSelect;
	protected static final String typeSelect = "SELECT "
												     + AppDb.GetTableColumn("Messages", "Type")
												     + InnerMessageSelect;
	protected static final String rowIdSelect = "SELECT "
											   			 + AppDb.GetTableColumn("Messages", "_id")
											   			 + InnerMessageSelect;
	protected static final String directionSelect = "SELECT "
											   			    + AppDb.GetTableColumn("Messages", "Direction")
											   			    + InnerMessageSelect;
	protected static final String isNewSelect = "SELECT "
										   			   + AppDb.GetTableColumn("Messages", "Is_New")
										   			   + InnerMessageSelect;
	protected static final String statusSelect = "SELECT "
													     + AppDb.GetTableColumn("Messages", "Status")
													     + InnerMessageSelect;
	protected static final String filePathSelect = "SELECT "
													     + AppDb.GetTableColumn("Messages", "Reference")
													     + InnerMessageSelect;
	
	/**
	 * Seven subquery columns in a fixed order (Message, Type, _id, Direction, Is_New, Status,
	 * Reference), with a trailing comma so PrettyName can follow. After the ten Chats and Groups
	 * columns at indexes 0 to 9 they take indexes 10 to 16 and PrettyName is 17; bindGroupView
	 * reads by these positions, so reordering shifts every reader.
	 */
	protected static final String MessageSelects = "(" + messageSelect + "), "
											  + "(" + typeSelect + "), "
											  + "(" + rowIdSelect + "), "
											  + "(" + directionSelect + "), "
											  + "(" + isNewSelect + "), "
											  + "(" + statusSelect + "), "
											  + "(" + filePathSelect + "), ";
	/**
	 * Set in onCreateView; UpdateScreen does nothing while it is null.
	 */
	private static MessageConversationsFragment instance = null;
	
	/**
	 * Loaded from resources in onCreate; the dialogs and menus that use them must be built after
	 * that.
	 */
	public static String Text_Cancel = null;
	public static String Text_Delete = null;
	public static String Text_Delete_Conversation = null;
	public static String Text_Call = null;
	
	/**
	 * Builds a three-item menu. Each handler cancels alertDialogConversations, which is assigned
	 * at the end of this method; clicks can only come after Show, so the field is set by then.
	 */
	protected static void ShowConversationOptions()
	{			
		ButtonMenuItem optionDelete = new ButtonMenuItem(MainActivity.instance,MainActivity.Text_Delete_All_Conversations);
		ButtonMenuItem optionMarkRead = new ButtonMenuItem(MainActivity.instance,MainActivity.Text_Mark_All_As_Read);
		ButtonMenuItem optionSearch = new ButtonMenuItem(MainActivity.instance,MainActivity.Text_Search);
		optionDelete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens the confirm dialog first, then closes this menu; the deletion itself waits
				// for the confirmation.
				AlertDialogDelete dialogDelete = new AlertDialogDelete(MainActivity.instance,
																   			   MainActivity.Text_Delete_All_Conversations,
																   			   MainActivity.Text_Delete_All_Conversations_Confirm);
				dialogDelete.Show();
				alertDialogConversations.Cancel();
			}
		});
		optionMarkRead.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// UpdateScreen requeries so the unread counts and the tab badge reflect the
				// change.
				Session.MarkAllConversationsAsRead();
				UpdateScreen();		
				alertDialogConversations.Cancel();
			}
		});
		optionSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				ToggleShowSearch();
				alertDialogConversations.Cancel();
			}
		});
		ArrayList<ButtonMenuItem> options = new ArrayList<ButtonMenuItem>();
		options.add(optionDelete);
		options.add(optionMarkRead);		
		options.add(optionSearch);		
		alertDialogConversations = new AlertDialogMenu(MainActivity.instance,"",options);	
		alertDialogConversations.Show();			
	}
	
	
	/**
	 * Confirmation dialog for deleting every conversation, with its OK button relabelled to
	 * Text_Delete, so onCreate must have loaded the strings before it is built.
	 */
	protected static class AlertDialogDelete extends AlertDialogConfirmCancel
	{
	
		public AlertDialogDelete(Activity activity,
								 String title,
					  			 String message)
		{
			super(activity, title, message);
			buttonOk.setText(Text_Delete);
		}
		
		@Override
		public void Confirm()
		{
			super.Confirm();
			// The deletion runs after the base Confirm; then the list is requeried and the
			// settings panel is closed.
			Session.DeleteAllConversationsFromDb();
			UpdateScreen();
			HideSettings();
		}	
	}
	
	/**
	 * Voicemail player that draws its progress into one list row, found by rowId within the
	 * visible range captured when it is built. It is an inner class because it calls the
	 * fragment's DisplayDuration.
	 */
	protected class VoicemailPlayerConversations extends VoicemailPlayer implements ListViewUpdater
	{

		/**
		 * Last value received in onProgressUpdate, drawn into the row's progress bar.
		 */
		protected int progress = 0;
		/**
		 * Speakerphone state from before playback; onPostExecute restores it.
		 */
		protected boolean loudspeakerOn = false;
		protected int groupId = 0;
		protected int messageId = 0;
		protected String textValue = null;
		/**
		 * Visible range captured at construction. Every later DrawRow call gets this snapshot, not
		 * the range current at draw time.
		 */
		protected int firstVisibleIndex = 0;
		protected int lastVisibileIndex = 0;
		
		/**
		 * Flips only the stored flag and does not touch the AudioManager; the flag takes effect
		 * when onPostExecute restores the speaker state.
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
		
		/**
		 * Needs listViewConversations to be set and the row for rowId to be found among the
		 * visible rows. Any exception thrown here reaches PlayVoicemail, which logs it and shows
		 * the playback error.
		 */
		public VoicemailPlayerConversations(int rowId, int groupId, int messageId, int direction, boolean isNew, int status, String filepath, boolean loudspeakerOn)
		{
			super(rowId, direction, isNew, status, filepath);
			this.groupId = groupId;
			this.messageId = messageId;
			firstVisibleIndex = listViewConversations.getFirstVisiblePosition();
			lastVisibileIndex = listViewConversations.getLastVisiblePosition();
			View rowView = ListViewHelper.GetRowView(rowId, listViewConversations, firstVisibleIndex, lastVisibileIndex);		
			TextView textView = (TextView) rowView.findViewById(R.id.textViewLastMessage);
			textValue = textView.getText().toString();
			this.loudspeakerOn = loudspeakerOn;
		}
		
	    /**
	     * Speakerphone is turned on for playback and set back in onPostExecute to the loudspeakerOn
	     * value passed in.
	     */
	    @Override
	    protected void onPreExecute() 
        {
	    	super.onPreExecute();
	    	// The check is needed because audioManager is only assigned in onResume.
	    	if (audioManager != null)
			{
				audioManager.setSpeakerphoneOn(true);
			}
	    }
		
		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Order matters: the message is marked read first, then the row is reset to its idle
			// look, then the whole list is requeried so the counts match. The speaker state is
			// restored last.
			UpdateMessage();
			ResetRowView();
			UpdateScreen();
			if (audioManager != null)
			{
				audioManager.setSpeakerphoneOn(loudspeakerOn);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) 
        {
			// Only the first value is used, as the progress bar position.
			progress = values[0];			
			UpdateRowView();
	    }
		
		/**
		 * While playing, the row shows the elapsed time and a visible progress bar at the current
		 * position.
		 */
		public void UpdateRowView()
		{		
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, GetPlayTime()));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback,View.VISIBLE,progress));
			ListViewHelper.DrawRow(rowId, listViewConversations, firstVisibleIndex,lastVisibileIndex,viewProfiles);			
		}
		
		@Override
		public void ResetRowView()
		{		
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();		
			// Back to idle: the row shows the duration and hides the bar. DisplayDuration returns
			// an empty label when duration is 0 or less.
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, DisplayDuration(duration)));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback,View.INVISIBLE));
			ListViewHelper.DrawRow(rowId, listViewConversations, firstVisibleIndex,lastVisibileIndex,viewProfiles);
		}

		@Override
		public void UpdateRowView(int firstVisibleIndex, int lastVisibileIndex)
		{
			
		}
		
		/**
		 * An incoming new message (direction 0) is marked as read, and both chat counters are then
		 * changed by -1.
		 */
		@Override
		public void UpdateMessage()
		{
			if (direction == 0)
			{
				if (isNew)
				{
					Session.UpdateMessageIsNew(messageId,false);
					Session.UpdateChatNewVoicemails(groupId,-1);
					Session.UpdateChatNewTextMessages(groupId,-1);
				}			
			}
		}
		
		/**
		 * Elapsed time since startTime as mm:ss. For example, 83500 ms gives 83 % 60 = 23 seconds
		 * and 1 minute, so "01:23". Minutes wrap at 60, so 61 minutes show as "01:00".
		 */
		protected String GetPlayTime()
		{
			long millis = System.currentTimeMillis() - startTime;
			int seconds = (int) (millis/1000) % 60;
			int minutes = (int) ((millis/(1000*60)) % 60);
		    return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
		}		
	}

	protected static void ToggleGroupFilter()
	{
		// Requeries in groups-only mode when the toggle is checked; a missing toggle counts as
		// unchecked.
		UpdateScreen(toggleButtonGroup == null ? false : toggleButtonGroup.isChecked());
	}
	
	protected static void ShowKeyboard()
	{
		if (editTextFilter != null)
		{
			// Forces the soft keyboard up for the filter field's window and hides the main tabs;
			// HideKeyboard does the reverse. Both need activity to be set.
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInputFromWindow(editTextFilter.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			MainActivity.HideTabs();
		}
	}
	
	protected static void HideKeyboard()
	{
		if (editTextFilter != null)
		{
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);		
		    manager.hideSoftInputFromWindow(editTextFilter.getWindowToken(), 0);
		    MainActivity.ShowTabs();
		}
	}
	
	protected static void HideSettings()
	{
		// Both directions are animated by MainActivity on the same three views.
		MainActivity.AnimateHideSettings(toggleButtonSettings, linearLayoutOptions, textViewTitle);	
	}
	
	protected static void ShowSettings()
	{
		MainActivity.AnimateShowSettings(toggleButtonSettings, linearLayoutOptions,textViewTitle);
	}
	
	protected static void ToggleShowSettings()
	{	
		// Whether the options panel is visible decides the direction; nothing happens before the
		// panel exists.
		if (linearLayoutOptions != null)
		{
			if (linearLayoutOptions.getVisibility() == LinearLayout.VISIBLE)
			{
				HideSettings();		
			}
			else
			{
				ShowSettings();
			}
		}
	}
	
	public static boolean IsSearchVisible()
	{
		boolean visible = false;
		if (linearLayoutFilter != null)
		{
			// INVISIBLE counts as visible here, since only GONE counts as hidden. The result is
			// false before onCreateView.
			visible = linearLayoutFilter.getVisibility() != LinearLayout.GONE ? true : false;
		}
		return visible;
	}
	
	/**
	 * Returns true only when this call showed the bar. It needs the search views and
	 * editTextFilter to exist.
	 */
	public static boolean ToggleShowSearch()
	{
		boolean shown = false;
		if (!IsSearchVisible())
		{
			linearLayoutSearch.setVisibility(LinearLayout.VISIBLE);
			linearLayoutFilter.setVisibility(LinearLayout.VISIBLE);
			// The filter field gets focus before the keyboard is forced up, so typed text goes
			// into it.
			editTextFilter.requestFocus();
			ShowKeyboard();
			shown = true;
		}
		else
		{
			HideKeyboard();
			linearLayoutSearch.setVisibility(LinearLayout.GONE);
			linearLayoutFilter.setVisibility(LinearLayout.GONE);
		}	
		return shown;
	}
	
	public static void ClearSearch()
	{
		// Emptying the text fires the TextWatcher from onCreateView, which hides the clear button
		// and requeries the full list.
		editTextFilter.setText("");
	}
	
	public void ClickOptionMessage(View v)
	{
		AddContact(v);
	}	
	
	/**
	 * Does nothing while a call is in progress. The insert-contact screen opens only if some
	 * activity can handle the intent, and its result comes back under PICK_CONTACT_CODE.
	 */
	protected void AddContact(View view)
	{	
		if (!Session.IsCallInProgress())
		{
			// The flag is set before the intent is checked, so it is raised even when no activity
			// can handle the intent.
			Session.contactsChanged = true;
			Intent addContactIntent = new Intent(Intent.ACTION_INSERT); 
			addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);		 			  
			if (MainActivity.CanHandleIntent(addContactIntent))
			{
				startActivityForResult(addContactIntent,Session.PICK_CONTACT_CODE);
			}			  
		}
	}
		
	/**
	 * Caches the activity, decodes each default avatar only if it is still null, and loads the
	 * menu strings that the dialogs and the adapter need.
	 */
	@Override
	public void onCreate(Bundle icicle)
	{ 
	    super.onCreate(icicle);
	    activity = this.getActivity();		
		if (defaultContact == null)
		{
			defaultContact = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
		}
		if (defaultGroup == null)
		{
			defaultGroup = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_group_avatar));
		}
		if (defaultContactEmail == null)
		{
			defaultContactEmail = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar_email));
		}	
		if (appIcon == null)
		{
			appIcon = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_app_user));
		}
		Text_Delete_Conversation = getResources().getString(R.string.Text_Delete_Conversation);
		Text_Delete = getResources().getString(R.string.Text_Delete);		
		Text_Cancel = getResources().getString(R.string.Text_Cancel);
		Text_Call = getResources().getString(R.string.Text_Call);
	}
	
	protected void FilterConversations()
	{
		// The filter text is read inside ReadConversations, so nothing needs to be passed.
		ReadConversations();
	}
	
	public void ShowGroups()
	{		
		Intent contactsCheckboxIntent = new Intent(this.getActivity(),CreateGroupActivity.class);
		startActivity (contactsCheckboxIntent);		
	}	
	
	protected void RemoveTemporaryConversation()
	{		
		// The conversation stored under the number "00" is deleted; a negative id means none was
		// found.
		long conversationId = Session.GetConversationId("00");
		if (conversationId > -1L)
		{
			Session.DeleteConversationFromDb(conversationId);
		}
	}
	
	/**
	 * Unchecks the search toggle even when the bar was already hidden, so the toggle and the bar
	 * stay in step. Requires toggleButtonSearch to be set.
	 */
	protected void HideSearchBarIfVisible()
	{
		if (IsSearchVisible())
		{
			ToggleShowSearch();					
		}
		toggleButtonSearch.setChecked(false);
	}
	
	public static void HideIconsDuringSearch()
	{
		buttonAddGroup.setVisibility(Button.GONE);
		toggleButtonGroup.setVisibility(Button.GONE);		
	}
	
	public static void ShowIconsAfterSearch()
	{
		buttonAddGroup.setVisibility(Button.VISIBLE);
		toggleButtonGroup.setVisibility(Button.VISIBLE);		
	}
	
	/**
	 * Order matters: audio routing is prepared, the temporary conversation is removed before the
	 * requery so it never shows, and the list is rebuilt to replace the cursor closed in onPause.
	 * getView must not be null, so this relies on onCreateView having run.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		if (textViewNewMessages != null && ServerHub.userInfo != null)
		{		
			// The count comes from the server user info, and only once both it and the view exist.
			textViewNewMessages.setText(ServerHub.userInfo.GetMessageCount() + "");
		}
		MainActivity.UpdateUnreadMessagesBadge();
		// In-call mode is applied only when PhoneModel.ChangeVoIPProfile is true; onStop switches
		// back to normal mode under the same test.
		audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null)
		{
			if (PhoneModel.ChangeVoIPProfile())
			{
				audioManager.setMode(AudioManager.MODE_IN_CALL);		         
			}
		}		
		Session.ActivateBluetooth(audioManager);			 
		// Volume keys then adjust the voice-call stream, the one voicemail playback is tuned for
		// here.
		activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		RemoveTemporaryConversation();	
		FilterConversations();
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	
		View view = getView();
		// A fresh floating menu is built and configured on every resume, on top of the one set up
		// in onCreateView.
		linearLayoutQuickFloatingMenu = (LinearLayout) view.findViewById(R.id.linearLayoutQuickFloatingMenu);		
		QuickFloatingMenu quickFloatingMenu = new QuickFloatingMenu(getActivity(),view,linearLayoutQuickFloatingMenu);
		quickFloatingMenu.ConfigureMenu(true,true,true,true);
		MessagingMenuHelper.EnactQuickPermissions(view, quickFloatingMenu, true);
	}	

    /**
     * Mirrors onResume: closes the cursor, releases Bluetooth, restores normal audio mode, and
     * drops the adapter so UpdateScreen skips the notify until the next requery.
     */
    @Override 
    public void onStop()
    {
        if (conversatsionsCursor != null)
        {
        	conversatsionsCursor.close();
        }
        Session.DeactivateBluetooth(audioManager); 
        if (PhoneModel.ChangeVoIPProfile())
  		{
       		audioManager.setMode(AudioManager.MODE_NORMAL);
  		} 
        conversationsAdapter = null;
        super.onStop();
    }	
	
	public void ShowContact(String contactId, String fname)
	{
		ShowMessageWithOk(MainActivity.Error_Login);
	}
	
	public static void UpdateScreen()
	{
		UpdateScreen(false);				
	}
	
	/**
	 * Static entry point used by dialogs, the player and the adapter. It requeries through the
	 * live instance, which already installs a new adapter, then notifies that adapter and
	 * refreshes the badge. Exceptions are logged, not thrown.
	 */
	public static void UpdateScreen(boolean groupsOnly)
	{
		try
		{
			if (instance != null)
			{
				instance.ReadConversations(groupsOnly);
				if (conversationsAdapter != null)
				{
					conversationsAdapter.notifyDataSetChanged();
				}	
				MainActivity.UpdateUnreadMessagesBadge();				
			}		
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "Exception updating screen", e);
		}
	}	
	
	/**
	 * Returns true only if a running player was stopped, so PlayVoicemail treats a tap during
	 * playback as "stop" rather than "play".
	 */
	public static boolean CancelCurrentOnTouch()
	{
		boolean cancelled = false;
		if (player != null)
		{
			if (player.IsRunning())
			{
				player.Stop();
				cancelled = true;
			}
		}
		return cancelled;
	}	
	
	/**
	 * The directory is chosen by direction: 0 uses the inbox, 1 the outbox, and any other value
	 * leaves the path empty, so fileName is used as it stands. The current speakerphone state is
	 * saved for the player to restore. If a playback was stopped instead, the list is just
	 * requeried.
	 */
	public void PlayVoicemail(int rowId, int groupId, int messageId, int direction, boolean isNew, int status, String fileName)
	{	
		try
		{
			if (!CancelCurrentOnTouch())
			{
				if (activity != null)
				{
					// audioManager must have been set by onResume; a null here is caught below and
					// shows the playback error.
					boolean loudspeakerOn = audioManager.isSpeakerphoneOn();
					String path = "";
					if (direction == 0)
					{
						path = FileSystem.GetUserVoicemailInboxDir();
					}
					else if (direction == 1)
					{
						path = FileSystem.GetUserVoicemailOutboxDir();
					}
					player = new VoicemailPlayerConversations(rowId,groupId,messageId,direction, isNew, status, path + fileName, loudspeakerOn);
					player.Execute(new VoicemailStatus[0]);				
				}
			}
			else
			{
				UpdateScreen();
			}			
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "PlayVoicemail Exception", e);
			MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
		}
	}	
		
	
	/**
	 * Returns a WHERE fragment listing every GroupID with a message that contains the constraint,
	 * matched case-insensitively through lower() on both sides. If groups 4 and 9 match, the
	 * result is " (GroupID=4 OR GroupID=9) AND ". If nothing matches, it returns NO_SEARCH_REULTS.
	 */
	protected static String SearchConversations(String constraint)
	{
		appDb = AppDb.getInstance();
		db = appDb.getWritableDatabase();
		String sql = "SELECT DISTINCT GroupID"
				   + " FROM Messages"
				   + " WHERE lower(Message) LIKE lower(?)";
		// The constraint is bound as a parameter wrapped in %, so it is a substring match; any %
		// or _ the user types also acts as a LIKE wildcard.
		Cursor cursor = db.rawQuery(sql, new String[] { "%" + constraint + "%" });
		String filter = " (";
		int count = cursor.getCount();
		if (count != 0)
		{
			for (int i = 0;i < count; i++)
			{
				cursor.moveToNext();
				int groupId = cursor.getInt(0);
				filter += "GroupID=" + groupId;
				// The last id closes the parenthesis and appends " AND " so the caller's next
				// condition can follow directly.
				if (i == count - 1)
				{
					filter += ") AND ";
				}
				else
				{
					filter += " OR ";
				}			
			}	
		}
		else
		{
			filter = NO_SEARCH_REULTS;
		}
		cursor.close();
		return filter;
	}
	
	protected void ReadConversations()
	{
		ReadConversations(false);		
	}
	
	/**
	 * Rebuilds the list from scratch. The adapter is detached and the old cursor closed, then one
	 * of three queries runs: groups only (the user's own chats with a non-empty PrettyName),
	 * unfiltered (every chat), or search (matching groups of the user's chats). All three keep the
	 * column layout that bindGroupView reads by index and sort by Chats.Date, newest first.
	 */
	protected void ReadConversations(boolean groupsOnly)
	{	
		try
		{			
			String searchFilter = NO_SEARCH_REULTS;
			// Detaching the adapter first keeps the list from reading the cursor that is closed
			// just below.
			listViewConversations.setAdapter((ExpandableListAdapter)null);
			if (conversatsionsCursor != null && !conversatsionsCursor.isClosed())
			{
				conversatsionsCursor.close();
			}
			appDb = AppDb.getInstance();
			db = appDb.getWritableDatabase();
			String sql = "";  
			// Needs onCreateView to have set editTextFilter; a null here is caught and logged
			// below.
			String filter = editTextFilter.getText().toString();	
			// Subquery of the user ids whose Number equals the stored UserExt preference, with the
			// value written into the SQL as a number.
			String UserExtSelect = "SELECT _id"
							     + " FROM Users"
							     + " WHERE Number=" + Preferences.getLong(Preference.UserExt);
			if (groupsOnly)
			{
				sql = "SELECT " + AppDb.GetTableColumn("Chats", "UserID") + ", "	
								+ AppDb.GetTableColumn("Chats", "GroupID") + ", "
								+ AppDb.GetTableColumn("Chats", "Date") + ", "
								+ AppDb.GetTableColumn("Chats", "NewTextMessages") + ", "
								+ AppDb.GetTableColumn("Chats", "NewVoicemails") + ", "
								+ AppDb.GetTableColumn("Chats", "UnsentMessages") + ", "
								+ AppDb.GetTableColumn("Chats", "UseSMS") + ", "
								+ AppDb.GetTableColumn("Chats", "FromLabel") + ", "
								+ AppDb.GetTableColumn("Groups", "_id") + ", "
								+ AppDb.GetTableColumn("Groups", "Number") + ", "
								+ MessageSelects
								+ AppDb.GetTableColumn("Chats", "PrettyName")
								+ " FROM Chats, Groups"
								+ " WHERE " + AppDb.GetTableColumn("Chats", "UserID") + " IN (" + UserExtSelect +  ")" 
								+ " AND " + AppDb.GetTableColumn("Chats", "PrettyName") + "!=''"
								+ " AND " + AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id")
								+ " ORDER BY " + AppDb.GetTableColumn("Chats", "Date") + " DESC;";
			}
			else if (filter != null && filter.equalsIgnoreCase(""))
			{
				sql = "SELECT " + AppDb.GetTableColumn("Chats", "UserID") + ", "	
								+ AppDb.GetTableColumn("Chats", "GroupID") + ", "
								+ AppDb.GetTableColumn("Chats", "Date") + ", "
								+ AppDb.GetTableColumn("Chats", "NewTextMessages") + ", "
								+ AppDb.GetTableColumn("Chats", "NewVoicemails") + ", "
								+ AppDb.GetTableColumn("Chats", "UnsentMessages") + ", "
								+ AppDb.GetTableColumn("Chats", "UseSMS") + ", "
								+ AppDb.GetTableColumn("Chats", "FromLabel") + ", "
								+ AppDb.GetTableColumn("Groups", "_id") + ", "
								+ AppDb.GetTableColumn("Groups", "Number") + ", "
								+ MessageSelects
								+ AppDb.GetTableColumn("Chats", "PrettyName")
								+ " FROM Chats, Groups"
								+ " WHERE " + AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id")
								+ " ORDER BY " + AppDb.GetTableColumn("Chats", "Date") + " DESC;";
			}
			else
			{			 
				// The search fragment goes straight after WHERE, so it must end in " AND " to join
				// the user restriction.
				searchFilter = SearchConversations(filter);
				sql = "SELECT " + AppDb.GetTableColumn("Chats", "UserID") + ", "	
								+ AppDb.GetTableColumn("Chats", "GroupID") + ", "
								+ AppDb.GetTableColumn("Chats", "Date") + ", "
								+ AppDb.GetTableColumn("Chats", "NewTextMessages") + ", "
								+ AppDb.GetTableColumn("Chats", "NewVoicemails") + ", "
								+ AppDb.GetTableColumn("Chats", "UnsentMessages") + ", "
								+ AppDb.GetTableColumn("Chats", "UseSMS") + ", "
								+ AppDb.GetTableColumn("Chats", "FromLabel") + ", "
								+ AppDb.GetTableColumn("Groups", "_id") + ", "
								+ AppDb.GetTableColumn("Groups", "Number") + ", "
								+ MessageSelects
								+ AppDb.GetTableColumn("Chats", "PrettyName")
								+ " FROM Chats, Groups"
								+ " WHERE " + searchFilter
								+ AppDb.GetTableColumn("Chats", "UserID") + " IN (" + UserExtSelect +  ")" 
								+ " AND " + AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id")
								+ " ORDER BY " + AppDb.GetTableColumn("Chats", "Date") + " DESC;";
			}
			// All values are already concatenated into the SQL, so no bind arguments are passed.
			conversatsionsCursor = db.rawQuery(sql, null);			
			if (conversatsionsCursor != null && conversatsionsCursor.getCount() > 0)
			{
				listViewConversations.setVisibility(ListView.VISIBLE);
				relativeLayoutNoConversations.setVisibility(ListView.GONE);
				textViewNoSearchResults.setVisibility(TextView.GONE);
				conversationsAdapter = new ConversationsAdapter(activity, conversatsionsCursor);
				listViewConversations.setAdapter(conversationsAdapter);
				// Collapses the previously expanded group whenever another one opens, so at most
				// one options row is open at a time. A new listener, with its own memory, is
				// installed on each requery.
				listViewConversations.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
				{
					int previousGroup = -1;
			        @Override
			        public void onGroupExpand(int groupPosition) 
			        {
			            if (previousGroup != groupPosition) 
			            {
			            	listViewConversations.collapseGroup(previousGroup);
			            }
			            previousGroup = groupPosition;
			        }					
				});
			}
			else
			{ 
				listViewConversations.setVisibility(ListView.GONE);				
				int count = GetNumberOfConversations();				
				// searchFilter keeps NO_SEARCH_REULTS in the groups-only and unfiltered modes too,
				// so any empty result while Chats has rows shows the "no search results" text.
				// Only an empty Chats table shows the "no conversations" view. For example,
				// groups-only mode with three chats that have no PrettyName shows "no search
				// results".
				if (searchFilter.equalsIgnoreCase(NO_SEARCH_REULTS) && count != 0)
				{		
					relativeLayoutNoConversations.setVisibility(ListView.GONE);
					textViewNoSearchResults.setVisibility(TextView.VISIBLE);
				}
				else
				{
					relativeLayoutNoConversations.setVisibility(ListView.VISIBLE);
					textViewNoSearchResults.setVisibility(TextView.GONE);
				}				
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the list keeps whatever state the steps before the
			// exception left it in.
			Session.logMessage(logTag, "Messages Table error!", e);
		}
		
	}
	
	/**
	 * Counts every Chats row, without the user restriction the queries use. It runs on the db
	 * handle set by the last read, so it needs ReadConversations to have run first.
	 */
	protected static int GetNumberOfConversations()
	{
		int count = 0;
		String sql = "SELECT Count(*) FROM Chats";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	@Override
	public void onPause()
	{
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The adapter still points at this cursor after it is closed; onResume rebuilds the list
		// with a new one.
		if (conversatsionsCursor != null)
		{
			if (!conversatsionsCursor.isClosed())
			conversatsionsCursor.close();
		}
		super.onPause();
	}
	
	public boolean ShowMessageWithOk(String message)
	{
		AlertDialogOk alertDialog = new AlertDialogOk(activity,"", message);
		alertDialog.Show();
		return true;
	}
    
    /**
     * For example, 42 gives "42 secs"; 0 or a negative value gives an empty string.
     */
    protected String DisplayDuration(int duration)
    {
    	String line = "";
    	if (duration > 0)
    	{
    		line = duration + " secs";
    	}
    	return line;
    }
    
    /**
     * Two-level adapter: group rows come from the conversations cursor, and each group's children
     * come from getChildrenCursor. Group rows show name, avatar, last message and time; the child
     * row holds the per-conversation buttons.
     */
    public class ConversationsAdapter extends CursorTreeAdapter 
    {
        protected LayoutInflater layoutInflater;
		protected final TimeZone defaultTimezone = TimeZone.getDefault();
		protected final Locale defaultLocale = Locale.getDefault();
		protected final SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", defaultLocale);
		protected final SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM", defaultLocale);
		/**
		 * Parses stored dates after FormatDate has turned each ":" into "-", so the text matches
		 * this pattern.
		 */
		protected final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", defaultLocale);
		/**
		 * Both calendars are reused by isToday on every call, so their state is overwritten each
		 * time.
		 */
		Calendar calendarDate = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
	    /**
	     * Loaded once in the constructor and shared by every child row's notification button.
	     */
	    protected Drawable drawableNotificationsOn = null;
	    protected Drawable drawableNotificationsOff = null;
		/**
		 * The menu last opened by ShowMessageOptions; its item handlers close it through this
		 * field.
		 */
		protected AlertDialogMenuConversations alertDialogMenuConversations = null;
		
        /**
         * CursorTreeAdapter takes the cursor first, then the context. The time zone is set on the
         * formatters once here.
         */
        public ConversationsAdapter(Context context, Cursor cursor) 
        {
            super(cursor, context);
            layoutInflater= LayoutInflater.from(context);
            shortFormat.setTimeZone(defaultTimezone);
            longFormat.setTimeZone(defaultTimezone);
            drawableNotificationsOn = getResources().getDrawable( R.drawable.notifications_on );
            drawableNotificationsOff = getResources().getDrawable( R.drawable.notifications_off );
        }
        
        /**
         * Opens the contact screen with the id and name as extras, using the main activity as
         * context. Any failure is logged and the tap is ignored.
         */
        private void ShowContact (String contactId, String contactName)
        {
        	try 
        	{  
        		Bundle args = new Bundle();
        		args.putString("ARG_CONTACT_ID", contactId);   		
        		args.putString("ARG_CONTACT_NAME", contactName);   
        		Intent viewContactActivity = new Intent(MainActivity.getInstance(),ViewContactActivity.class);
        		viewContactActivity.putExtras(args);      		
        		startActivity(viewContactActivity);        		  		
        	} 
        	catch (Exception e)
        	{
        		Session.logMessage(logTag, "Error Selecting Contact", e);
        		return;
        	}
        }
        
        
        public void UpdateList()
        {
        	notifyDataSetChanged();
        }

        /**
         * The group cursor's column named "_id" supplies the GroupID to match, written into the
         * SQL as it stands. The query returns that group's chat rows joined to Groups: chat id,
         * group id, GroupID and number, in that order, as bindChildView reads them.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) 
        {
            int idColumn = groupCursor.getColumnIndex("_id");
            String id = groupCursor.getString(idColumn);
            AppDb appDb = AppDb.getInstance();
        	SQLiteDatabase db = appDb.getReadableDatabase();
    		String sql = "SELECT " + AppDb.GetTableColumn("Chats", "_id") + ", "
    							   + AppDb.GetTableColumn("Groups", "_id") + ", "
    							   + AppDb.GetTableColumn("Chats", "GroupID") + ", "
    							   + AppDb.GetTableColumn("Groups", "Number")
    					 + " FROM Chats, Groups"
    					 + " WHERE " + AppDb.GetTableColumn("Chats", "GroupID") + "=" + id
    					 + " AND " + AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id");
            return db.rawQuery(sql, null);
        }
        
        /**
         * Uses the fragment's inflater field from onCreateView, not layoutInflater, and fills only
         * the button fields of the shared ViewHolder.
         */
        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) 
        {
        	View view = inflater.inflate(R.layout.message_conversations_options_listitem, parent, false);
        	ViewHolder holder = new ViewHolder();
        	holder.buttonViewContact = (Button)view.findViewById(R.id.buttonViewContact);
        	holder.buttonDelete = (Button)view.findViewById(R.id.buttonDelete);  
        	holder.buttonDisableNotifications = (Button)view.findViewById(R.id.buttonDisableNotifications);
        	holder.buttonCall = (Button)view.findViewById(R.id.buttonCall);
        	view.setTag(holder);
        	return view;
        }
        
        @SuppressLint("NewApi")
		@Override
        protected void bindChildView(View view, Context context, final Cursor cursor, boolean isExpanded) 
        {
        	// Moves to the first row, so the view always shows the first child row's data; an
        	// empty child cursor leaves the view unbound.
        	if (cursor.moveToFirst())
        	{
        		final ViewHolder holder = (ViewHolder) view.getTag();
        		@SuppressWarnings("unused")
				long contactDbId = cursor.getLong(0);
        		@SuppressWarnings("unused")
				long groupChatAutorowId = cursor.getLong(1);
        		// Index 2 is Chats.GroupID, used to delete; index 3 is Groups.Number, used for the
        		// contact, notifications and calls.
        		final long id = cursor.getLong(2);
        		final String number = cursor.getString(3);        			
        		// Values above -1 are treated as a found contact throughout this file.
        		final long contactId = Session.GetContactIdFromPhoneNumber(number);   	         		
            	// Group conversations hide view-contact and call; other rows set them visible
            	// again, since views are recycled.
            	if (GroupTextMessage.IsGroupMessage(number))
            	{
            		holder.buttonViewContact.setVisibility(View.GONE);
            		holder.buttonCall.setVisibility(View.GONE);            		
            	}
            	else
            	{
            		holder.buttonViewContact.setVisibility(View.VISIBLE);
            		holder.buttonCall.setVisibility(View.VISIBLE);
            	}
            	holder.buttonViewContact.setOnClickListener(new View.OnClickListener() 
            	{
    				@Override
    				public void onClick(View v) 
    				{ 		
    					String displayName = Session.GetNameFromPhoneNumber(number, false);
    					// When the resolved name becomes empty after ReplaceInvalidDigits and a
    					// contact exists, that contact opens; in every other case the user is
    					// offered to save a contact under that name.
    					if (Strings.isNullOrEmpty(Session.ReplaceInvalidDigits(displayName)))
    					{
    						if (contactId > -1L)
    						{
    							ShowContact(String.valueOf(contactId),displayName);
    						}
    						else
    						{
    							MessagesActivity.SaveContact(displayName,MainActivity.instance);
    						}
    					}
    					else
    					{
    						MessagesActivity.SaveContact(displayName,MainActivity.instance);
    					}
    				}
            	});
            	holder.buttonDelete.setOnClickListener(new View.OnClickListener() 
            	{
    				@Override
    				public void onClick(View v) 
    				{ 		
    					// The list is requeried only when the deletion reports success.
    					if (Session.DeleteConversationFromDb(id))
    					{
    						UpdateScreen();
    					}
    				}
            	});
            	boolean isGroupMessage = GroupTextMessage.IsGroupMessage(number);
            	// The button reflects a per-number preference; the group flag and conversation id
            	// passed along do not change the key.
            	boolean notifications = GetNotifications(isGroupMessage, String.valueOf(Session.GetConversationId(number)), number);
            	if (notifications)
            	{
            		// setBackground exists from JELLY_BEAN on, and older versions need
            		// setBackgroundDrawable. Clearing the resource first removes any background
            		// left on a recycled view.
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        		    {
            			holder.buttonDisableNotifications.setBackgroundResource(0);
            			holder.buttonDisableNotifications.setBackground( drawableNotificationsOn );
        		    }
            		else
            		{
            			holder.buttonDisableNotifications.setBackgroundResource(0);
            			holder.buttonDisableNotifications.setBackgroundDrawable( drawableNotificationsOn );            		 		
            		}
            	}
            	else
            	{
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        		    {
            			holder.buttonDisableNotifications.setBackgroundResource(0);
            			holder.buttonDisableNotifications.setBackground( drawableNotificationsOff );
        		    }
            		else
            		{
            			holder.buttonDisableNotifications.setBackgroundResource(0);
            			holder.buttonDisableNotifications.setBackgroundDrawable( drawableNotificationsOff );            		 		
            		}
            	}
            	holder.buttonDisableNotifications.setOnClickListener(new View.OnClickListener() 
            	{
    				@Override
    				public void onClick(View v) 
    				{ 		
    					boolean isGroupMessage = GroupTextMessage.IsGroupMessage(number);
    					long groupId = Session.GetConversationId(number);
    					// Flips and stores the preference, repaints the tapped button at once,
    					// then requeries the whole list.
    					boolean notifications = ToggleNotifications(isGroupMessage, String.valueOf(groupId), number);
    					if (notifications)
    					{
    						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    		        		{
    		        			v.setBackgroundResource(0);
    		        			v.setBackground( drawableNotificationsOn );
    		        		}
    						else
    						{
    							v.setBackgroundResource(0);
                    			v.setBackgroundDrawable( drawableNotificationsOn );            		 		
    						}
    					}
    					else
    					{
    						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    		        		{
    		        			v.setBackgroundResource(0);
    		        			v.setBackground( drawableNotificationsOff );
    		        		}
    						else
    						{
    							v.setBackgroundResource(0);
                    			v.setBackgroundDrawable( drawableNotificationsOff );            		 		
    						}
    					}
    					UpdateScreen();
    				}
            	});
            	holder.buttonCall.setOnClickListener(new View.OnClickListener() 
            	{
    				@Override
    				public void onClick(View v) 
    				{ 		
    					MakeCall(number);  				
    				}
            	});   
        	}
        }
		
		/**
		 * Places the call only when no country-code prompt was needed. Unlike CallContact, there
		 * is no credit check here.
		 */
		public void MakeCall(String number)
		{
			if (!PromptForCountryCode(number))
			{
				MainActivity.CreateCall(MainActivity.getInstance(), number,true);
				MainActivity.ShowTabs();
			}
		}
		
		/**
		 * The result depends only on fromMask: for the number "12345" the key is
		 * "NotificationsEnabled12345", the same key ToggleNotifications writes.
		 */
		protected boolean GetNotifications(boolean isGroupMessage, String groupId, String fromMask)
        {
        	boolean notificationsEnabled = false;
        	String key = "NotificationsEnabled" + fromMask;
        	notificationsEnabled = Preferences.getBoolean(key);
        	return notificationsEnabled;
        }
        
        /**
         * Reads the stored flag, stores its inverse and returns the new value.
         */
        protected boolean ToggleNotifications(boolean isGroupMessage, String groupId, String fromMask)
        {	
        	String key = "NotificationsEnabled" + fromMask;
        	boolean notificationsEnabled = Preferences.getBoolean(key);
        	if (notificationsEnabled)
        	{
        		notificationsEnabled = false;
        	}
        	else
        	{
        		notificationsEnabled = true;
        	}
        	Preferences.setBoolean(key,notificationsEnabled);
        	return notificationsEnabled;     	
        }

        /**
         * Builds the row's ViewHolder once and keeps it in the view's tag; bindGroupView fetches
         * it again instead of calling findViewById on every bind.
         */
        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) 
        {
            final View view = layoutInflater.inflate(R.layout.message_conversations_list_item, parent, false);  
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.textViewContactId = (TextView) view.findViewById(R.id.textViewContactId);
            viewHolder.textViewContactPhoneNumber = (TextView) view.findViewById(R.id.textViewContactPhoneNumber);
            viewHolder.textViewContactDisplayName = (TextView) view.findViewById(R.id.textViewContactDisplayName);
            viewHolder.textViewLastMessage = (TextView) view.findViewById(R.id.textViewLastMessage);
            viewHolder.progressBarPlayback = (ProgressBar) view.findViewById(R.id.progressBarPlayback);
            viewHolder.imageViewContact = (ImageView) view.findViewById(R.id.imageViewContact);
        	viewHolder.imageViewShowOptions = (ImageView) view.findViewById(R.id.imageViewShowOptions);
            viewHolder.linearLayoutUnread = (LinearLayout) view.findViewById(R.id.linearLayoutUnread);
            viewHolder.linearLayoutUnsent = (LinearLayout) view.findViewById(R.id.linearLayoutUnsent);
            viewHolder.textViewUnreadCount = (TextView) view.findViewById(R.id.textViewUnreadCount);
            viewHolder.textViewUnsentCount = (TextView) view.findViewById(R.id.textViewUnsentCount);
            viewHolder.textViewTimeStamp = (TextView) view.findViewById(R.id.textViewTimeStamp);
            view.setTag(viewHolder);
            return view;
        }
        
        /**
         * Fills a recycled row from the current cursor position by column index. It picks a
         * default avatar, resolves a display name, starts a photo load when a contact or friendly
         * name exists, and renders the last message by type. It also wires the avatar, options
         * arrow, row click and long-click actions.
         */
        @Override
        protected void bindGroupView(final View view, Context context, final Cursor cursor, final boolean isExpanded) 
        {
        	// The name map is cleared at the start of every group bind, so it only holds names
        	// added during this bind.
        	Session.NumberNameMap.clear();
            final ViewHolder viewHolder = (ViewHolder) view.getTag();
        	final int position = cursor.getPosition();
        	@SuppressWarnings("unused")
			int groupId = cursor.getInt(1);
        	String date = cursor.getString(2);
        	int newTextMessages = cursor.getInt(3);
        	int unreadVoicemails = cursor.getInt(4);
        	int unsentMessages = cursor.getInt(5);
        	// Index 7 is Chats.FromLabel; it becomes the display name for numbers with the
        	// "009991" prefix.
        	String fromUserId = cursor.getString(7);
			// Index 8 is Groups._id, passed to the long-press menu for deletion.
			final int conversationId = cursor.getInt(8);
			final String number = cursor.getString(9);
			String lastMessage = cursor.getString(10);
			// Cast to byte so it can be compared with the segment protocol values below.
			byte type = (byte) cursor.getInt(11);
			@SuppressWarnings("unused")
			int voicemailDuration = cursor.getInt(12);
			@SuppressWarnings("unused")
			int status = cursor.getInt(13);
			boolean isNew = Convert.IntToBoolean(cursor.getInt(14));
			@SuppressWarnings("unused")
			int direction = cursor.getInt(15);
			@SuppressWarnings("unused")
			String filePath = cursor.getString(16);
			String groupPrettyName = cursor.getString(17);
			Bitmap defaultBitmap = null;
			if (GroupTextMessage.IsGroupMessage(number))
			{
				defaultBitmap = defaultGroup;
			}
			else if (ViewContactActivity.isAnEmailAddress(number))
			{
				defaultBitmap = defaultContactEmail;
			}
			else
			{
				defaultBitmap = defaultContact;
			}
			// The default is set first so a recycled row never keeps another conversation's photo
			// while the new one loads.
			viewHolder.imageViewContact.setImageBitmap(defaultBitmap);
	        final long contactId = Session.GetContactIdFromPhoneNumber(number);
	        Session.NumberIDMap.put(number, contactId);
	        String fname = null;
	        if (GroupTextMessage.IsGroupMessage(number))
	        {
	        	fname = groupPrettyName;
	        }
	        else
	        {	        
	        	fname = Session.GetCachedName(number);
	        }
	        if (number.startsWith("009991"))
	        {
	        	fname = fromUserId;
	        }
	        // Fallback when neither the group name nor the cached name gave text; the looked-up
	        // name is cached for this number.
	        if (Strings.isNullOrWhitespace(fname))
	        {
	        	fname = Session.GetNameFromPhoneNumber(number,false);
	        	Session.NumberNameMap.put(number, fname);
	        }
	        if (contactId > -1L || Strings.isNotNullAndNotEmpty(Session.findFriendlyName(number)) || GroupTextMessage.IsGroupMessage(number))
	        {
	        	// Each bind sets a new tag on the image view before any load starts.
	        	viewHolder.imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));    	        	
		        long id = 0L;
				if (Strings.isNotNullAndNotEmpty(number))
				{
					try 
					{
						// Only the parse can fail, and that leaves id at 0 for the loader.
						id = Long.parseLong(Session.ReplaceInvalidDigits(number));						
					} 
					catch (Exception e) 
					{				
					}	
				}	
				if (number.startsWith("009991"))
				{
					viewHolder.imageViewContact.setImageBitmap(appIcon);
				}
				else
				{
					BitmapLoaderTask bitmapLoaderTask = new BitmapLoaderTask(activity,viewHolder.imageViewContact,defaultBitmap,id);	
		            bitmapLoaderTask.Execute(contactId);
				}
	            
	        }  
	        if (fname != null && fname.startsWith("00"))
        	{
        		// Only the first "00" becomes "+", so "00123" shows as "+123".
        		fname = fname.replaceFirst("00", "+");
        	}
	        final String displayLabel = fname;
	        viewHolder.textViewContactDisplayName.setText(displayLabel);
	        viewHolder.textViewContactId.setText(String.valueOf(contactId));
        	viewHolder.imageViewContact.setOnClickListener(new View.OnClickListener() 
        	{
				@Override
				public void onClick(final View v) 
				{ 
					if (!GroupTextMessage.IsGroupMessage(number))
					{
						// Only individual conversations react to an avatar tap: a known contact
						// opens after the id cache is cleared, and otherwise the user is offered
						// to save one.
						if (contactId > -1L)
						{
							Session.ClearContactIdCache();
							ShowContact(String.valueOf(contactId),displayLabel);
						}
						else
						{
							MessagesActivity.SaveContact(displayLabel,MainActivity.instance);
						}
					}
				}
        	});
        	// Options stay hidden for app-prefixed numbers and email addresses. Other rows make
        	// the view visible again, since rows are recycled.
        	if (number.startsWith("009991") || ViewContactActivity.isAnEmailAddress(number))
        	{
        		viewHolder.imageViewShowOptions.setVisibility(ImageView.GONE);
        	}
        	else
        	{
        		viewHolder.imageViewShowOptions.setVisibility(ImageView.VISIBLE);
        	}
        	viewHolder.imageViewShowOptions.setOnClickListener(new View.OnClickListener() 
        	{
				@Override
				public void onClick(View v) 
				{ 
					// Climbs four parents from the arrow to the list view, so changing how the row
					// layout nests breaks this cast. position and isExpanded are the values
					// captured at bind time.
					ViewParent parent = v.getParent();
					View tableRowParent = (View)parent.getParent();
					PatchedExpandableListView listView = (PatchedExpandableListView)tableRowParent.getParent().getParent();
					if (!isExpanded)
					{
						listView.expandGroup(position);
					}
					else
					{
						listView.collapseGroup(position);
					}
				}
        	});
        	// Cleared first, so types outside the cases below leave the line empty instead of
        	// showing a recycled row's text.
        	viewHolder.textViewLastMessage.setText("");
        	viewHolder.textViewContactPhoneNumber.setText(number);
        	viewHolder.textViewContactDisplayName.setText(displayLabel);	
        	viewHolder.textViewTimeStamp.setText(FormatDate(date));
        	if (type == DataMessageSegmentType.Text.getProtocolValue() || type == DataMessageSegmentType.Sms.getProtocolValue() || type == DataMessageSegmentType.EmailFrom.getProtocolValue() || type == DataMessageSegmentType.EmailTo.getProtocolValue() || type == DataMessageSegmentType.Sticker.getProtocolValue())
        	{
        		if (lastMessage != null)
	    		{
	    			// The text is HTML-escaped and then only newlines become markup, so "a<b" plus
	    			// a newline plus "c" renders as "a<b", a line break and "c".
	    			viewHolder.textViewLastMessage.setText(Html.fromHtml(TextUtils.htmlEncode(lastMessage).replace("\n", "<br/>")));  
	    			viewHolder.textViewLastMessage.setTypeface(null,Typeface.BOLD);
	    		}    			
        	}
        	else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue())
        	{        	
        		viewHolder.textViewLastMessage.setText(Convert.EncloseInSquareBrackets(AppStrings.Text_Voicemail));        		
        	}
        	else if (type == DataMessageSegmentType.Jpeg.getProtocolValue() || type == DataMessageSegmentType.Png.getProtocolValue())
        	{        	
        		viewHolder.textViewLastMessage.setText(Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE));        		
        	}
        	else if (type == DataMessageSegmentType.Mp4.getProtocolValue())
        	{        	
        		viewHolder.textViewLastMessage.setText(Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO));        		
        	}
        	else if (type == DataMessageSegmentType.Binary.getProtocolValue())
        	{        	
        		viewHolder.textViewLastMessage.setText(Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE));        		
        	}
            // Runs after the type-based text, so its typeface replaces the bold set above; unread
            // text and voicemails are added into one count.
            ShowMessageStatus(viewHolder,newTextMessages+unreadVoicemails,unsentMessages);
    		// A new voicemail keeps the bar's space (INVISIBLE); every other row removes it
    		// (GONE).
    		if (type == DataMessageSegmentType.VoiceMail.getProtocolValue() && isNew)
    		{
    			viewHolder.progressBarPlayback.setVisibility(ProgressBar.INVISIBLE);    			
    		} 
    		else
    		{
    			viewHolder.progressBarPlayback.setVisibility(ProgressBar.GONE); 
    		} 	
    		view.setOnClickListener(new View.OnClickListener() 
    		{		
    			@Override
    			public void onClick(View v) 
    			{      				
    				try
    				{
                        if (listViewConversations != null)
                        {
                            // The footer added in onCreateView makes this count positive, so the
                            // list is hidden while the message screen opens.
                            if (listViewConversations.getFooterViewsCount() > 0)
                            {
                            	listViewConversations.setVisibility(View.INVISIBLE);
                            }
                        }
    					// The current search text is passed on to the message screen.
    					String filter = editTextFilter.getText().toString();
    					MainActivity.ShowMessageActivity(number,StartType.MESSAGE,null,filter);			
    				}
    				catch (Exception e)
    				{
    					Session.logMessage(logTag, "Error Selecting Contact", e);
    					return;
    				}
    			}
    		});	
    		view.setOnLongClickListener(new View.OnLongClickListener() 
            {
                public boolean onLongClick(View view) 
                {
                	ShowMessageOptions(conversationId,number);
                    // Returning true consumes the long press, so the plain click handler does not
                    // run as well.
                    return true;
                }
            });
        }
        
        /**
         * With no stored country code (0), the user is asked for one and the number is stored in
         * the call details for later; the true result tells callers not to dial now.
         */
        private boolean PromptForCountryCode(String number)
        {
        	boolean prompted = false;
        	int countryCode = Preferences.getInt(Preference.CountryCode);
			if (countryCode == 0)
			{
				MainActivity.ShowMessageAskForCountryCode(MainActivity.getInstance(),MainActivity.OperationCreateMessage);
				ServerHub.callDetails.SetPhoneNumber(number);
				prompted = true;
			}
			return prompted;
        }
    	
    	public void CallContact(String number)
    	{
    		// The call goes ahead only when AlertNoCredit returns false and no country-code prompt
    		// was needed.
    		if (!MainActivity.AlertNoCredit(getActivity(),null, number))
    		{
    			if (!PromptForCountryCode(number))
    			{
    				MainActivity.CreateCall(getActivity(), number,true);
    			}
    		}
    	}
    	
        /**
         * Delete is always offered; Call is added only for conversations that are neither groups
         * nor email addresses. Both buttons share one layout from the menu dimensions, with a
         * 3-pixel top margin.
         */
        @SuppressLint("NewApi")
		protected void ShowMessageOptions(final long id, final String number)
        {		
    		ArrayList<ButtonMenuItem> options = new ArrayList<ButtonMenuItem>();		
    		ButtonMenuItem optionCall = new ButtonMenuItem(activity,Text_Call);
    		ButtonMenuItem optionDelete = new ButtonMenuItem(activity,Text_Delete);        		       		
    		final int width = (int)activity.getResources().getDimension(R.dimen.MenuButtonWidth);
    		final int height = (int)activity.getResources().getDimension(R.dimen.MenuButtonHeight);
    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
    		layoutParams.setMargins(0, 3, 0, 0);
    		optionCall.setLayoutParams(layoutParams);
    		optionDelete.setLayoutParams(layoutParams);        		
    		optionDelete.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				if (Session.DeleteConversationFromDb(id))
    				{
    					// Requeries through the enclosing fragment and only after a successful
    					// delete; the menu closes either way.
    					ReadConversations();
    				}
    				alertDialogMenuConversations.Cancel();
    			}
    		});
    		optionCall.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				if (!GroupTextMessage.IsGroupMessage(number))
    				{
    					CallContact(number);
    				}	    	
    				alertDialogMenuConversations.Cancel();
    			}
    		});
    		options.add(optionDelete);
    		if (!GroupTextMessage.IsGroupMessage(number) && ViewContactActivity.isNotAnEmailAddress(number))
    		{
    			options.add(optionCall);
    		}    		
    		alertDialogMenuConversations = new AlertDialogMenuConversations(activity,"",options);	
    		alertDialogMenuConversations.Show();            	
        }
        
    	protected class AlertDialogMenuConversations extends AlertDialogMenu
    	{

    		public AlertDialogMenuConversations(Activity activity,
    				String title,
    				ArrayList<ButtonMenuItem> options)
    		{
    			super(activity, title, options);
    		}
    	}
		
		/**
		 * Shows the time for today's messages and an abbreviated month and day without year
		 * otherwise. Colons are first replaced by hyphens to match the parse pattern. On a parse
		 * failure the returned text is that hyphenated form, not the original.
		 */
		protected String FormatDate(String date)
		{
			String formatedDate = date;
			try
			{
				date = date.replace(":", "-"); 
				Date dateToFormat = simpleDateFormatter.parse(date);
				long longVal = dateToFormat.getTime();				
				int formatFlags = 0;
				if (!isToday(dateToFormat))
				{
					formatFlags = formatFlags | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR;
				}
				else
				{
					formatFlags = formatFlags | DateUtils.FORMAT_SHOW_TIME;
				}
				// The zone offset at that instant, daylight saving included, is added before
				// formatting; an offset of 3600000 ms moves the shown time by one hour.
				long timeZoneOffset = defaultTimezone.getOffset(longVal); 	
				formatedDate = DateUtils.formatDateTime(activity, longVal + timeZoneOffset, formatFlags);			
			}
			catch (Exception e)
			{
				Session.logMessage(logTag, "Bad Date");
				formatedDate = date;
			}
			return formatedDate;
		}		
		
		/**
		 * Compares against the current date, taken afresh on each check, so an adapter that lives
		 * past midnight moves on to the new day.
		 */
		protected boolean isToday(Date date)
		{
			calendarDate.setTime(date);
			today.setTimeInMillis(System.currentTimeMillis());
		    // Same era, year and day of year in the default calendar counts as today.
		    return calendarDate.get(Calendar.ERA) == today.get(Calendar.ERA) &&
		           calendarDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
		           calendarDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);		   
		}   		
		
		protected void ShowMessageStatus(ViewHolder viewHolder, int unreadMessages, int unsentMessages)
		{
			// Unread conversations get bold orange text; all others get the default typeface in
			// gray.
			if (unreadMessages > 0)
			{
				viewHolder.textViewLastMessage.setTypeface(Typeface.DEFAULT_BOLD);
				viewHolder.textViewLastMessage.setTextColor(Color.parseColor(AppStrings.Color_Notification_Orange));
			}
			else
			{
				viewHolder.textViewLastMessage.setTypeface(Typeface.DEFAULT);
				viewHolder.textViewLastMessage.setTextColor(Color.GRAY);
			}
		}        
		
        /**
         * Shared by group and child rows: group rows fill the text, image and layout fields, and
         * child rows fill only the buttons.
         */
        public class ViewHolder 
        {
        	protected TextView textViewContactId = null;
        	protected TextView textViewContactPhoneNumber = null;
        	protected TextView textViewContactDisplayName = null;
        	protected TextView textViewLastMessage = null;
        	protected Button buttonViewContact = null;
        	protected Button buttonDelete = null;
        	protected Button buttonCall = null;
        	protected Button buttonDisableNotifications = null;
        	protected ProgressBar progressBarPlayback = null;
        	protected ImageView imageViewContact = null;
        	protected ImageView imageViewShowOptions = null;
        	protected LinearLayout linearLayoutUnread = null;
        	protected LinearLayout linearLayoutUnsent = null;
        	protected TextView textViewUnreadCount = null;
        	protected TextView textViewUnsentCount = null;
        	protected TextView textViewTimeStamp = null;
        }
    }
    
    
    /**
     * Inflates the layout, publishes the instance, assigns the static view fields and wires every
     * listener. The footer and the empty-state view both switch to tab 2. Each search keystroke
     * requeries the list.
     */
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) 
    {	   
        View view = inflater.inflate(R.layout.message_conversations, container, false);
        // Kept in a field for newChildView, which runs later and has no inflater parameter.
        this.inflater = (LayoutInflater) this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Set before any other work, so UpdateScreen calls can reach this fragment from here on.
        instance = this;
   
        listViewConversations = (PatchedExpandableListView)view.findViewById(android.R.id.list);
        relativeLayoutNoConversations = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoConversations);        
        linearLayoutSearch = (LinearLayout)view.findViewById(R.id.linearLayoutSearch);
        textViewNoSearchResults = (TextView)view.findViewById(R.id.textViewNoSearchResults);
        listViewConversations.setTextFilterEnabled(true);
        listViewConversations.requestFocus();
        textViewNewMessages = (TextView)view.findViewById(R.id.textViewNewMessages);        
        toggleButtonSearch = (ToggleButton)view.findViewById(R.id.toggleButtonSearch);  
        buttonAddGroup = (Button)view.findViewById(R.id.buttonAddGroup); 
		toggleButtonSettings = (ToggleButton)view.findViewById(R.id.toggleButtonSettings);	
		toggleButtonSettings.setChecked(false);	
		linearLayoutOptions = (LinearLayout)view.findViewById(R.id.linearLayoutOptions);	
		textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
		buttonMarkAsRead = (Button)view.findViewById(R.id.buttonMarkAsRead);
		buttonDelete = (Button)view.findViewById(R.id.buttonDelete);
		// The footer is added before any adapter is set, and row clicks check for it to hide the
		// list.
		View listViewFooter = inflater.inflate(R.layout.list_footer, null);
		listViewFooter.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MainActivity.SetCurrentTab(2);
			}
		});
		listViewConversations.addFooterView(listViewFooter);		
		buttonDelete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The settings panel closes before the follow-up action runs.
				HideSettings();
				ShowDeleteAll();
			}
		});
		buttonMarkAsRead.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				HideSettings();
				ShowMarkAllAsRead();
			}			
		});
		toggleButtonSettings.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ToggleShowSettings();
			}
		});     
		toggleButtonSearch.setOnClickListener(new View.OnClickListener() 
		{
	        public void onClick(View v) 
	        {
	        	ToggleShowSearch();
	        	HideSettings();
	        }
	    });		
		buttonAddGroup.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ShowGroups();
			}
		});   		
      	linearLayoutQuickFloatingMenu = (LinearLayout) view.findViewById(R.id.linearLayoutQuickFloatingMenu);
      	QuickFloatingMenu quickFloatingMenu = new QuickFloatingMenu(getActivity(),view,linearLayoutQuickFloatingMenu);
		quickFloatingMenu.ConfigureMenu(true,true,true,true);
		linearLayoutFilter = (LinearLayout) view.findViewById(R.id.linearLayoutFilter);	
		editTextFilter = (EditText) view.findViewById(R.id.editTextFilter);
        editTextFilter.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String text = s.toString();
                if (text.length() == 0)
                {
                	// buttonClearSearch is assigned further down; the watcher only fires on later
                	// text changes, when the field is set.
                	buttonClearSearch.setVisibility(Button.GONE);
                }
                else
                {
                	buttonClearSearch.setVisibility(Button.VISIBLE);
                }
                FilterConversations();				
			}
		});
		toggleButtonGroup = (ToggleButton)view.findViewById(R.id.toggleButtonGroup);
		toggleButtonGroup.setOnClickListener(new View.OnClickListener() 
		{
	        public void onClick(View v) 
	        {
	        	ToggleGroupFilter();
	        }
	    });		
		buttonClearSearch = (Button)view.findViewById(R.id.buttonClearSearch);
		buttonClearSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ClearSearch();			
			}
		});
		buttonCancelSearch = (Button)view.findViewById(R.id.buttonCancelSearch);
		buttonCancelSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ToggleShowSearch();				
			}
		});
		quickFloatingMenu.getButtonOptionQuickMessage().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{				
				MainActivity.ShowQuickMessageActivity();
			}
		});
		quickFloatingMenu.getButtonOptionQuickVoicemail().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{				
				MainActivity.ShowQuickVoicemailActivity(MainActivity.instance, true);
			}
		});
		quickFloatingMenu.getButtonOptionQuickVideo().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{				
				MainActivity.ShowQuickContactChoosterActivity("captureVideo");
			}
		});
		quickFloatingMenu.getButtonOptionQuickCamera().setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{				
				MainActivity.ShowQuickContactChoosterActivity("takePicture");
			}
		});
		relativeLayoutNoConversations.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MainActivity.SetCurrentTab(2);
			}
		});
		// Quick permissions are enabled when MessagesActivity.groupId is empty or "-1".
		MessagingMenuHelper.EnactQuickPermissions(view, quickFloatingMenu, Strings.isNullOrEmpty(MessagesActivity.groupId) || MessagesActivity.groupId.equals("-1") ? true : false);
		return view;
    }

	protected void ShowDeleteAll()
	{
		// Opens the same delete-all confirmation as the conversation options menu.
		AlertDialogDelete alertDialog = new AlertDialogDelete(MainActivity.instance,
												   MainActivity.Text_Delete_All_Conversations,
												   MainActivity.Text_Delete_All_Conversations_Confirm);
		alertDialog.Show();
	}	
	
	protected void ShowMarkAllAsRead()
	{
		// Marks everything read with no confirmation and refreshes the list and badge at once.
		Session.MarkAllConversationsAsRead();
		UpdateScreen();		
	}	
}

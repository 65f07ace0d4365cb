package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RouteCategory;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint({ "DefaultLocale" })
public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{

	private static final String logTag = "MessagesActivity";

	protected static AppDb appDb;
	protected static SQLiteDatabase sqlDb;

	protected static LinearLayout linearLayoutFilter;
	protected static EditText editTextFilter;
	protected static LinearLayout linearLayoutStickersMenu;
	protected static LinearLayout linearLayoutFloatingMenu;
	public static LinearLayout linearLayoutGroupMenu;
	protected static ScrollView linearLayoutMessagingOptions;
	protected static LinearLayout linearLayoutEditSubjectDivider;
	protected static LinearLayout linearLayoutOptionLoudspeaker;
	protected static LinearLayout linearLayoutOptionGroupOptions;
	protected static LinearLayout linearLayoutOptionSendMyPicture;
	protected static LinearLayout linearLayoutOptionExportConversation;
	protected static LinearLayout linearLayoutOptionAddContact;
	protected static LinearLayout linearLayoutOptionSendGroupPicture;
	protected static LinearLayout linearLayoutOptionTransfer;
	protected static LinearLayout linearLayoutOptionCall;
	protected static ImageButton imageButtonCall;
	protected static TextView textViewSMSCount;
	protected static ImageView imageViewMessageContact;
	protected static EditTextWithDelete editTextMessage;

	protected static String MENU_ITEM_CALL = AppStrings.Text_Call;
	protected static String MENU_ITEM_ADD_TO_CONTACTS = AppStrings.Text_Add_to_Contacts;
	protected static String MENU_ITEM_SEARCH = AppStrings.Text_Search;
	protected static String MENU_ITEM_SET_BACKGROUND = AppStrings.Text_Set_Background;
	protected static String MENU_ITEM_CLEAR_MESSAGES = AppStrings.Text_Clear_Messages;

	public static String groupId;
	public static String groupPrettyName;
	protected static String ContactUserext;
	protected static String Text_Select_Picture;
	protected static String Text_Select_Video;

	// Applies the delayed search filter (what == 30001) to the text messages of the conversation
	protected static final Handler messageHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message message)
		{
			String messageString = "No text";
			int messageWhat = message.what;

			try
			{
				messageString = (String) message.obj;
				if (messageWhat == 30001)
				{
					// The filter text is lowercased once here so each item compares against the
					// same lowercase query.
					String lowercaseMessage = messageString.toLowerCase();
					List<MessageStream> items = mainAdapter.GetMessages();
					for (MessageStream item : items)
					{
						// An empty filter clears the highlight on every item instead of filtering,
						// so all messages show again.
						if (lowercaseMessage == null || lowercaseMessage.isEmpty())
							item.ClearQuery();
						else
						{
							MessageType type = item.type;
							// Only text messages are filtered; other message types have their
							// query cleared so an earlier match does not linger.
							if (type == MessageType.MESSAGE_TEXT_IN || type == MessageType.MESSAGE_TEXT_OUT)
							{
								item.Filter(lowercaseMessage);
							} else
							{
								item.ClearQuery();
							}
						}
					}
				}
			} catch (RuntimeException ex)
			{
				Session.logMessage(logTag, "Tried to set the text of the nav counter on a non-UI thread!", ex);
			} catch (Exception ex)
			{
				Session.logMessage(logTag, "MainActivity messageHandler exception!", ex);
			}
		}
	};
	String newImageSaveFileName = null;

	protected class MessagingFetchCoordinatesTask extends FetchCoordinatesTask
	{
		protected boolean sendNow;

		public MessagingFetchCoordinatesTask(MessagesActivity parent, boolean sendNow)
		{
			super(parent);
			this.sendNow = sendNow;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// The task is cancelled first; the result then selects the outcome: -1 means GPS is
			// off, 1 means a fix was found and is uploaded, and 0 means no fix is available.
			this.Cancel();

			if (result == -1)
			{
				MainActivity.ShowMessageWithOk(MessagesActivity.this, AppStrings.Text_Information, AppStrings.Text_Turn_On_GPS);
			}
			else if (result == 1)
			{
				MessagesActivity.this.UploadGPSMessage(this.latitude, this.longitude, zoom, Label, sendNow);
			}
			else if (result == 0)
			{
				MainActivity.ShowMessageError(MessagesActivity.this, AppStrings.Text_GPS_Unavailable);
			}
		}
	}

	// Showing the stickers menu hides the keyboard, the options panel and the floating menu, so
	// only one of these panels is open at a time.
	protected void ShowStickersMenu(boolean show)
	{
		if (show)
		{
			linearLayoutStickersMenu.setVisibility(LinearLayout.VISIBLE);
			HideKeyboard();
			HideMessagingOptions();
			ShowFloatingMenu(false);
		}
		else
			linearLayoutStickersMenu.setVisibility(LinearLayout.GONE);
	}

	// Showing the floating menu hides the stickers menu and the other panels in the same way;
	// passing false on the other menu avoids mutual recursion.
	protected void ShowFloatingMenu(boolean show)
	{
		if (show)
		{
			linearLayoutFloatingMenu.setVisibility(LinearLayout.VISIBLE);
			HideKeyboard();
			HideMessagingOptions();
			ShowStickersMenu(false);
		}
		else linearLayoutFloatingMenu.setVisibility(LinearLayout.GONE);
	}

	protected void ToggleNotifications()
	{
		// The notification preference is keyed per conversation, e.g. "NotificationsEnabled" plus
		// the contact's extension.
		String preferenceName = "NotificationsEnabled" + ContactUserext;
		boolean notificationsEnabled = !Preferences.getBoolean(preferenceName);
		Preferences.setBoolean(preferenceName, notificationsEnabled);
		SetNotificationsIcon(notificationsEnabled);
	}

	protected void SetNotificationsStatus()
	{
		String preferenceName = "NotificationsEnabled" + ContactUserext;
		boolean notificationsEnabled = Preferences.getBoolean(preferenceName);
		SetNotificationsIcon(notificationsEnabled);
	}

	// Deletes the Style row referenced by the current chat, leaving the Chats row itself in place.
	public static void ClearBackground()
	{
		String userExt = ContactUserext;
		long chatId = Session.GetConversationId(userExt);
		Cursor cursor = null;
		try 
		{
			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();
					
			// The userExt computed here is not used by the queries below; they rely only on
			// chatId.
			if (ViewContactActivity.isAnEmailAddress(userExt))
				userExt = ContactUserext;
			else
				userExt = ServerHub.callDetails.CompleteInboundPhoneNumber(userExt);
			
			// chatId is a long, so concatenating it into the SQL cannot introduce quoting.
			String sql = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + chatId;
			cursor = sqlDb.rawQuery(sql, null);
			// A chat with no matching row only logs a message; nothing is deleted.
			if (cursor.moveToFirst())
			{
				int styleId = cursor.getInt(0);
				sql = "DELETE FROM Style WHERE Style._id=" + styleId;
				sqlDb.execSQL(sql);
			}
			else
				Session.logMessage(logTag, "This conversation has no style.");
		} 
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		} 
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	protected void ShowSendSMSWithKeyBoard()
	{
		ShowSendSMS();
		if (!editTextMessage.hasFocus())
		{
			ShowKeyboard();
			editTextMessage.requestFocus();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.ToggleOptionsMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (v.getId() == R.id.linearLayoutContactInfo)
		{
			// The item id and order are the array index; MENU_ITEM_SET_BACKGROUND is not in this
			// list, so that branch of onContextItemSelected is not reached from this menu.
			String[] menuItems =
				{ MENU_ITEM_CALL, MENU_ITEM_ADD_TO_CONTACTS, MENU_ITEM_SEARCH, MENU_ITEM_CLEAR_MESSAGES };
			for (int i = 0; i < menuItems.length; i++)
			{
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Titles are compared by reference, which matches only because the menu was built from
		// these same static String objects.
		if (item.getTitle() == MENU_ITEM_CALL)
			CallContact(ContactUserext);
		else if (item.getTitle() == MENU_ITEM_ADD_TO_CONTACTS)
			SaveContact();
		else if (item.getTitle() == MENU_ITEM_SEARCH)
			ToggleShowSearch();
		else if (item.getTitle() == MENU_ITEM_SET_BACKGROUND)
			SetBackground();
		else if (item.getTitle() == MENU_ITEM_CLEAR_MESSAGES)
			ClearMessages();
		else
			return false;

		return true;
	}

	protected static boolean IsMessagingOptionsVisible()
	{
		return linearLayoutMessagingOptions.getVisibility() == View.VISIBLE;
	}

	protected void ShowMessagingOptions()
	{
		linearLayoutMessagingOptions.setVisibility(ScrollView.VISIBLE);
		linearLayoutEditSubjectDivider.setVisibility(View.GONE);

		// Extensions starting with "009991" get a reduced option set with only the loudspeaker
		// option left visible.
		if (ContactUserext.startsWith("009991"))
		{
			linearLayoutOptionGroupOptions.setVisibility(View.GONE);
			linearLayoutOptionSendGroupPicture.setVisibility(View.GONE);
			linearLayoutOptionSendMyPicture.setVisibility(View.GONE);
			linearLayoutOptionAddContact.setVisibility(View.GONE);
			linearLayoutOptionCall.setVisibility(View.GONE);
			imageButtonCall.setVisibility(View.GONE);
			linearLayoutOptionTransfer.setVisibility(View.GONE);
			linearLayoutOptionLoudspeaker.setVisibility(View.VISIBLE);
			linearLayoutOptionExportConversation.setVisibility(View.GONE);
		}
		else if (ViewContactActivity.isAnEmailAddress(ContactUserext))
		{
			linearLayoutOptionGroupOptions.setVisibility(View.GONE);
			linearLayoutOptionSendGroupPicture.setVisibility(View.GONE);
			linearLayoutOptionSendMyPicture.setVisibility(View.GONE);
			linearLayoutOptionAddContact.setVisibility(View.GONE);
			linearLayoutOptionCall.setVisibility(View.GONE);
			imageButtonCall.setVisibility(View.GONE);
			linearLayoutOptionTransfer.setVisibility(View.GONE);
			linearLayoutEditSubjectDivider.setVisibility(View.VISIBLE);
			linearLayoutOptionLoudspeaker.setVisibility(View.GONE);
			linearLayoutOptionExportConversation.setVisibility(View.VISIBLE);
		}
		else if (!GroupTextMessage.IsGroupMessage(ContactUserext))
		{
			linearLayoutOptionGroupOptions.setVisibility(View.GONE);
			linearLayoutOptionSendGroupPicture.setVisibility(View.GONE);
			linearLayoutOptionAddContact.setVisibility(View.VISIBLE);
			linearLayoutOptionCall.setVisibility(View.GONE);
			imageButtonCall.setVisibility(View.VISIBLE);
			linearLayoutOptionLoudspeaker.setVisibility(View.VISIBLE);
			linearLayoutOptionExportConversation.setVisibility(View.VISIBLE);
		}
		else
		{
			// For groups, the send-group-picture option is shown only when some DID in the list,
			// including the current user's own extension, maps to a privileged permission.
			String permissionString = Session.GetPermissionStringFromGroupPrettyName(groupPrettyName);
			if (Strings.isNotNullAndNotEmpty(permissionString))
			{
				Map<Long, Integer> permissionsMap = GroupAdminSubInstruction.mapFromUserPermissions(permissionString);
				if (permissionsMap != null)
				{
					try
					{
						List<String> groupMembers = NodeUserInfo.GetUserDIDList();
						String userExt = String.valueOf(Preferences.getLong(Preference.UserExt));
						// The current user's extension is added so the check also covers the local
						// user.
						groupMembers.add(userExt);
						boolean isGroupAdmin = false;
						for( String DID : groupMembers)
						{
							try
							{
								long otherUserExt = Long.valueOf(DID);
								// A DID missing from the map unboxes null and throws, which hides
								// the option for that DID and moves on to the next one.
								int permissionNum = permissionsMap.get(otherUserExt);
								isGroupAdmin = RouteCategory.isPriviliged(permissionNum);

								// The loop stops at the first privileged member, so a later
								// non-privileged member cannot hide the option again.
								if( isGroupAdmin )
								{
									linearLayoutOptionSendGroupPicture.setVisibility(View.VISIBLE);
									break;
								}
								else
									linearLayoutOptionSendGroupPicture.setVisibility(View.GONE);
							}
							catch(Exception ex)
							{
								linearLayoutOptionSendGroupPicture.setVisibility(View.GONE);
							}
						}

					}
					catch(Exception ex)
					{
						linearLayoutOptionSendGroupPicture.setVisibility(View.GONE);
					}
				}
			}

			// These group options are set whether or not a permission string was found.
			linearLayoutOptionExportConversation.setVisibility(View.VISIBLE);
			linearLayoutOptionGroupOptions.setVisibility(View.VISIBLE);
			linearLayoutOptionAddContact.setVisibility(View.GONE);
			linearLayoutOptionCall.setVisibility(View.GONE);
			imageButtonCall.setVisibility(View.GONE);
		}

		String preferenceName = "NotificationsEnabled" + ContactUserext;
		boolean notificationsEnabled = Preferences.getBoolean(preferenceName);
		SetNotificationsIcon(notificationsEnabled);

		HideKeyboard();
	}

	protected static void HideMessagingOptions()
	{
		linearLayoutMessagingOptions.setVisibility(ScrollView.GONE);
	}

	public void ToggleOptionsMenu()
	{
		if (IsMessagingOptionsVisible())
		{
			HideMessagingOptions();
		}
		else
		{
			ShowMessagingOptions();
		}
	}

	// Shows the character count and, in brackets, how many SMS parts SmsManager would split the
	// text into, e.g. "200 (2)" for a 200-character text that needs two parts.
	public void SetSMSCount()
	{
		String message = editTextMessage.getText().toString();
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(message);
		int messageCount = parts.size();

		textViewSMSCount.setText(message.length() + " (" + messageCount + ")");
	}

	public static void ShowGroupMenu(boolean show)
	{
		if (linearLayoutGroupMenu != null)
			if (show)
				linearLayoutGroupMenu.setVisibility(View.VISIBLE);
			else
				linearLayoutGroupMenu.setVisibility(View.GONE);
	}

	// Returns true only when the search bar has just been opened; closing it also clears the
	// filter text, which posts an empty filter.
	public boolean ToggleShowSearch()
	{
		boolean searchShowing = false;
		if (linearLayoutFilter.getVisibility() == LinearLayout.GONE)
		{
			linearLayoutFilter.setVisibility(LinearLayout.VISIBLE);
			linearLayoutFilter.requestFocus();
			linearLayoutFloatingMenu.setVisibility(LinearLayout.GONE);
			searchShowing = true;
			ShowKeyboard();
		}
		else
		{
			linearLayoutFilter.setVisibility(LinearLayout.GONE);
			editTextFilter.setText("");
			linearLayoutFloatingMenu.setVisibility(LinearLayout.VISIBLE);
		}
		return searchShowing;
	}

	public static void Filter()
	{
		try
		{
			if (editTextFilter != null)
			{
				// The previous pending filter is dropped and a new one is posted 333 ms later, so
				// typing quickly runs the filter only once after the user pauses.
				Message message = Message.obtain(messageHandler, 30001, editTextFilter.getText().toString());
				messageHandler.removeMessages(30001);
				messageHandler.sendMessageDelayed(message, 333);
			}
		} catch (RuntimeException ex)
		{
			Session.logMessage(logTag, "Tried to filter the text and alter the view on a non-UI thread!", ex);
		} catch (Exception ex)
		{
			Session.logMessage(logTag, "Not the exception I was looking for...", ex);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	protected void InviteToGroup()
	{
		AlertDialogEntryInviteToGroup addToGroup = new AlertDialogEntryInviteToGroup(this, "", AppStrings.Text_Add_To_Group);
		addToGroup.Show();
		ShowGroupMenu(false);
		ShowKeyboard();
	}

	// A call is placed only when there is no low-credit alert and no country-code prompt is
	// needed.
	public void CallContact(String contactUDID)
	{
		if (!MainActivity.AlertNoCredit(this, null, contactUDID) && !PromptForCountryCode(contactUDID))
		{
			MainActivity.CreateCall(this, contactUDID, true);
		}
	}

	// Marks the contacts as changed and clears the contact id cache before opening the system
	// insert-contact screen.
	public static void SaveContact(String number, Activity parent)
	{
		Session.contactsChanged = true;
		Session.ClearContactIdCache();

		String contactUDID = number;
		// Numbers already starting with "+" or "00" are kept as they are; any other number gets a
		// leading "+", e.g. "4412" becomes "+4412".
		if (contactUDID.startsWith("+") || contactUDID.startsWith("00"))
			contactUDID = number;
		else
			contactUDID = "+" + number;

		Intent i = new Intent(Intent.ACTION_INSERT);
		i.setType(ContactsContract.Contacts.CONTENT_TYPE);
		i.putExtra(ContactsContract.Intents.Insert.PHONE, contactUDID);

		if (MainActivity.CanHandleIntent(i))
		{
			parent.startActivityForResult(i, Session.PICK_CONTACT_CODE);
		}
	}

	public void SaveContact()
	{
		String shortDIDString = ServerHub.callDetails.ApplyDiallingRules(ContactUserext);
		SaveContact(shortDIDString, this);
	}

	public static void SetMessageProfilePicture(Bitmap image)
	{
		imageViewMessageContact.setImageBitmap(image);
	}

	public void SetBackground()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		// The contact extension is stored before the picker starts so the result handler knows
		// which conversation the result belongs to; the other pickers do the same.
		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent))
		{
			startActivityForResult(Intent.createChooser(intent, AppStrings.Text_Choose_Background), 11007);
		}
	}

	// Removes every message of the conversation and resets its unread text and voicemail counters
	// to zero before redrawing.
	public void ClearMessages()
	{
		try
		{
			long chatID = Session.GetConversationId(ContactUserext);
			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();
			String sql = "DELETE FROM Messages WHERE GroupID=" + chatID;
			sqlDb.execSQL(sql);
			Session.UpdateChatNewTextMessages(chatID, 0);
			Session.UpdateChatNewVoicemails(chatID, 0);
			UpdateScreen();
		}
		catch(Exception ex)
		{
			Session.logMessage("Session", "DeleteChatFromDb Exception", ex);
		}
	}

	public static boolean IsIntentAvailable(Context context, String action)
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo.size() > 0;
	}

	protected void TakePicture()
	{

		// The camera app writes the photo under this name in the public DCIM folder.
		newImageSaveFileName = RawDataMessageSegment.GenerateImageFilename(".jpeg");
		if( newImageSaveFileName == null)
			Session.logMessage(logTag, "null filename when creating file name!");

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), newImageSaveFileName)));

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent))
		{
			startActivityForResult(intent, 11001);
		}
	}

	protected void SelectPicture()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent))
		{
			startActivityForResult(Intent.createChooser(intent, Text_Select_Picture), 11002);
		}
	}

	protected void SelectSendMyPicture(boolean isGroup)
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent))
		{
			// Group and personal pictures use separate request codes, 11009 and 11008, so the
			// result handler can tell them apart.
			startActivityForResult(Intent.createChooser(intent, isGroup ? AppStrings.Text_Send_Group_Picture : AppStrings.Text_Send_My_Picture),
					isGroup ? 11009 : 11008);
		}
	}

	protected void SelectVideo()
	{
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent))
		{
			startActivityForResult(Intent.createChooser(intent, Text_Select_Video), 11005);
		}
	}

	// Allows the allocation only if the requested size, plus the native heap already in use and a
	// reserve, stays below the managed heap limit.
	public static boolean CheckArrayFitsInMemory(long arraySize)
	{
		long nativeHeapSize = Debug.getNativeHeapAllocatedSize();
		long managedHeapSize = (long)Runtime.getRuntime().maxMemory();
		final double heapPercentageForQuicktime = 0.1;
		// The reserve is at least 4 MB and otherwise 10% of the managed heap limit; for example, a
		// 256 MB limit gives a reserve of about 25.6 MB.
		final double heapPercentageWeAreWillingToUse = Math.max(1024.0 * 1024 * 4, managedHeapSize * heapPercentageForQuicktime);
		final double maxSizeWeAreWillingToUse = nativeHeapSize + heapPercentageWeAreWillingToUse;
		long newSize = (long)arraySize + (long)maxSizeWeAreWillingToUse;
		if (newSize < Runtime.getRuntime().maxMemory())
			return true;
		else
			return false;

	}

	protected void SendLocation(boolean sendNow)
	{
		MessagingFetchCoordinatesTask fetchCoordinates = new MessagingFetchCoordinatesTask(this, sendNow);
		fetchCoordinates.Execute();
	}

	protected void CaptureVideo()
	{
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Captured video is capped at 512 KB.
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 512*1024);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent))
		{
			startActivityForResult(intent, 11004);
		}
	}

	protected void PickFile()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent))
		{
			startActivityForResult(Intent.createChooser(intent, "Select a file to send:"), 11006);
		}
	}
}

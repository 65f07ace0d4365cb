package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.CheckIfRegisteredTask_v2;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupStatusDataMessageUploader;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMembersAdapter;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	final private static String logTag;

	public static MessagesActivity activity;

	protected static String Menu_Add_Edit_Contact;
	public static String groupId;
	public static String groupPrettyName;
	protected static int ColourBlack;
	protected static Button buttonGroupOptions;
	public static long ConversationId;
	protected static AbstractUploader<Void, String, Integer> uploader;
	protected static String ContactUserext;
	protected static List<GroupMember> groupMembers;
	protected static GroupMembersAdapter groupMembersAdapter;
	protected static String Text_Please_Wait;
	protected static String Text_Forward;
	protected static String Text_Delete;
	protected static String Text_Copy_Text;

	public static boolean isGroupMessage;


	protected class AlertDialogDelete extends AlertDialogConfirmCancel
	{
		public AlertDialogDelete(Activity activity, String title, String message)
		{
			super(activity, title, message);

			this.buttonOk.setText(Text_Delete);
		}

		/**
		 * The messages are cleared after the base Confirm has run.
		 */
		public void Confirm()
		{
			super.Confirm();

			MessagesActivity.this.ClearMessages();
		}
	}


	protected class AlertDialogConfirmCancelLeaveGroup extends AlertDialogConfirmCancel
	{
		public AlertDialogConfirmCancelLeaveGroup(Activity activity, String title, String message)
		{
			super(activity, title, message);

			// The leave dialog can be dismissed without leaving the group.
			SetCanCancel(true);
		}

		/**
		 * Removes the current user from the group and hands ownership to
		 * the first other member; the message carries the progress dialog.
		 */
		final Handler removeHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message message)
			{
				ShowGroupMenu(false);

				List<Long> usersToRemove = new ArrayList<Long>();
				usersToRemove.add(Long.valueOf(Preferences.getLong(Preference.UserExt)));

				long newOwnerExt = 0;
				long myExt = Preferences.getLong(Preference.UserExt);
				boolean foundNewOwner = false;
				boolean foundMyExt = false;
				boolean isOwner = false;
				// The first member whose number differs from the user's becomes the new owner, and
				// the user's own row says whether they own the group. The loop stops once both are
				// found. If the user is the only member, newOwnerExt stays 0. A member number that
				// is not numeric makes Long.valueOf throw here.
				for (int i = 0; i < groupMembers.size(); i++)
				{
					if (!foundNewOwner)
					{
						// The boxed Long is unboxed for the comparison with myExt, so this
						// compares numeric values, not object identity.
						if (Long.valueOf(groupMembers.get(i).GetNumber()) != myExt)
						{
							if (foundNewOwner == false)
							{
								newOwnerExt = Long.valueOf(groupMembers.get(i).GetNumber());
								foundNewOwner = true;
							}
						}
					}

					if (!foundMyExt)
					{
						if (Long.valueOf(groupMembers.get(i).GetNumber()) == myExt)
						{
							isOwner = groupMembers.get(i).IsOwner();
							foundMyExt = true;
						}
					}

					if (foundNewOwner && foundMyExt)
					{
						break;
					}
				}

				// usersToRemove always holds just the current user, so leaving removes only this
				// user.
				if (groupMembersAdapter != null)
				{
					groupMembersAdapter.Remove(usersToRemove, groupId, isOwner, newOwnerExt);
				}

				// The progress dialog comes from Confirm in message.obj; it is dismissed only
				// after Remove has been called.
				ProgressDialog progress = (ProgressDialog)message.obj;
				progress.dismiss();

				return;
			}
		};

		@Override
		public void Confirm()
		{
			// Toggles the group options view before the progress dialog is shown on top.
			buttonGroupOptions.performClick();

			ProgressDialog progress = ProgressDialog.show(MessagesActivity.activity, "", Text_Please_Wait);
			progress.setCancelable(true);

			// The removal is posted to the main looper rather than run inline, so it runs after
			// Confirm returns, which is after super.Confirm() and close() have run.
			Message message = Message.obtain();
			message.obj = progress;
			removeHandler.sendMessage(message);

			super.Confirm();

			// Close this activity.
			MessagesActivity.close();
		}
	}


	public class AlertDialogEntryInviteToGroup extends AlertDialogEntry
	{
		protected AbbeyContactFilter abbeyContactFilter;


		public AlertDialogEntryInviteToGroup(Activity activity, String title, String message)
		{
			super(activity, title, message);

			abbeyContactFilter = (AbbeyContactFilter)view.findViewById(R.id.viewAbbeyContactFilter);

			abbeyContactFilter.setVisibility(View.VISIBLE);
			abbeyContactFilter.SetTextColour(ColourBlack);
		}


		@Override
		protected int GetLayout()
		{
			return R.layout.abbey_dialog_group_invite;
		}


		@Override
		public void Confirm()
		{
			String selectedDisplayName = abbeyContactFilter.GetText();
			// With an empty selection nothing happens and the dialog stays open.
			if (!Strings.isNullOrEmpty(selectedDisplayName))
			{
				AddMember(selectedDisplayName);

				HideKeyboard();
				super.Confirm();
			}
		}


		@Override
		public void Cancel()
		{
			HideKeyboard();

			super.Cancel();
		}


		protected void ShowKeyboard()
		{
			InputMethodManager inputMethodManager = (InputMethodManager)MessagesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInputFromWindow(abbeyContactFilter.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}


		protected void HideKeyboard()
		{
			InputMethodManager inputMethodManager = (InputMethodManager)MessagesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(abbeyContactFilter.getWindowToken(), 0);
		}


		protected void AddMember(String number)
		{
			try
			{
				List<Long> userExtsToAdd = new ArrayList<Long>();
				// The typed text goes through the dialling rules before parsing. If the result is
				// not a plain number, Long.valueOf throws and the outer catch logs it.
				String correctedNumber = ServerHub.callDetails.ApplyDiallingRules(number);
				userExtsToAdd.add(Long.valueOf(correctedNumber));

				final GroupAdminNodeRequest createGroup = new GroupAdminNodeRequest(
						GroupAdminSubInstruction.AddMember,
						groupId,
						userExtsToAdd);

				ExecutorService executor = Executors.newSingleThreadExecutor();
				Callable<GroupAdminNodeRequest> callable = new Callable<GroupAdminNodeRequest>()
				{
					private final GroupAdminNodeRequest request = createGroup;

					@Override
					public GroupAdminNodeRequest call() throws Exception
					{
						try
						{
							request.setStatus(request.SendRequest());
						}
						catch (Exception e)
						{
							request.setStatus(NodeStatus.Error);
						}

						return request;
					}
				};

				Future<GroupAdminNodeRequest> future = executor.submit(callable);

				// future.get() blocks the calling thread until the add request finishes. Dialog
				// Confirm runs on the UI thread, so the UI waits for the network round trip.
				GroupAdminNodeRequest result = future.get();

				// OK, KeepOpen and CloseSocket all count as success. Any other status, including
				// the Error set when SendRequest throws, writes nothing and uploads nothing.
				if (result.getStatus() == NodeStatus.OK || result.getStatus() == NodeStatus.KeepOpen || result.getStatus() == NodeStatus.CloseSocket)
				{
					String dateTimeSentGmt = Convert.GetGMTString(Calendar.getInstance());
					long advertId = DataMessageId.createToken();
					IDbMessage message = new GroupTextMessage(
							result.getGroupId(),
							1,
							String.format(AppStrings.Text_Added_To_Group, Session.GetNameFromPhoneNumber(correctedNumber, true)),
							DataMessageSegmentType.GroupDetails.getProtocolValue(),
							dateTimeSentGmt,
							dateTimeSentGmt,
							255,
							true,
							"",
							"",
							advertId,
							0,
							false);

					// The local row is written first so its rowId can be handed to the uploader
					// that sends the group status message.
					long rowId = Session.WriteMessageToDb(
							message,
							groupPrettyName,
							GroupAdminSubInstruction.userPermissionsFromMap(result.getUserPermissions()));

					Map<Long, Integer> userPermissions = result.getUserPermissions();

					GroupStatusDataMessageUploader uploader =
							new GroupStatusDataMessageUploader(
									MessagesActivity.activity,
									rowId,
									message,
									advertId,
									Preferences.getLong(Preference.UserExt),
									GroupAdminSubInstruction.AddMember,
									userPermissions);
					uploader.setGroupId(Long.valueOf(result.getGroupId()));
					uploader.setPrettyName(groupPrettyName);
					uploader.Execute();

					Session.logMessage(logTag, "Member Added: " + result.toString());
				}
			}
			catch (Exception exc)
			{
				// Every failure in AddMember ends here and is only logged; nothing is shown to the
				// user.
				Session.logMessage(logTag, "Error getting group members.", exc);
			}
		}

	}


	public class MessagesActivityCheckIfRegisteredTask extends CheckIfRegisteredTask_v2
	{
		protected float ROTATE_FROM = 0.0f;
		/**
		 * Five full turns every 3000 ms, which is 600 degrees per second, pivoting on the view's
		 * centre. It repeats until it is cancelled.
		 */
		protected float ROTATE_TO = 5 * 360.0f;
		protected long ANIMATION_DURATION = 3000;
		protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);


		public MessagesActivityCheckIfRegisteredTask(Long... numbers)
		{
			super(numbers);

			rotateAnimation.setDuration(ANIMATION_DURATION);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
		}


		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}


		@Override
		protected void onPostExecute(long[] result)
		{
			super.onPostExecute(result);

			boolean setRefreshButtonEnabled = false;
			long myNumber = Preferences.getLong(Preference.UserExt);
			String myNumberString = String.valueOf(myNumber);
			// This parse is outside the try below. A ContactUserext that is not numeric after the
			// dialling rules throws NumberFormatException out of onPostExecute.
			Long contactNumber = Long.parseLong(ServerHub.callDetails.ApplyDiallingRules(ContactUserext));
			String contactNumberString = String.valueOf(contactNumber);

			try
			{
				String userExt = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(Session.getUserExtMappedToAlias(contactNumber.longValue())));
				if (userExt != null)
				{
					if (userExt.startsWith("00"))
					{
						userExt.replaceFirst("00", "");
					}
				}
			}
			catch (NumberFormatException exception)
			{

			}

			// A null result skips all last-seen updates and leaves the refresh button disabled.
			if (result != null)
			{
				for (int n = 0; n < result.length; n++)
				{
					// Each entry updates both the returned number, prefixed with "+", and the open
					// conversation's ContactUserext.
					String stringNumber = ContactUserext;
					String stringNumberResult = "+" + String.valueOf(result[n]);

					// 1 marks the user as online now, 0 as offline now
					if (result[n] > 0)
					{
						setRefreshButtonEnabled = true;
						Session.AddNumberToAppUsers(stringNumberResult);
						Session.UpdateUserLastSeen(stringNumberResult, 1);
						SetLastSeen(new String[]{stringNumberResult});

						Session.AddNumberToAppUsers(stringNumber);
						Session.UpdateUserLastSeen(stringNumber, 1);
						SetLastSeen(new String[]{stringNumber});
					}
					else
					{
						// Offline status is recorded only for numbers already known as app users.
						// Unknown numbers are never added on a zero result.
						if (Session.IsAppUser(stringNumberResult))
						{
							Session.UpdateUserLastSeen(stringNumberResult, 0);
						}

						if (Session.IsAppUser(stringNumber))
						{
							Session.UpdateUserLastSeen(stringNumber, 0);
						}
					}
				}
			}

			SetRefreshButtonLayout(setRefreshButtonEnabled);
		}
	}


	public static class MessagesAdapter extends CursorAdapter implements Filterable
	{
		protected static class AlertDialogMenuMessaging extends AlertDialogMenu
		{
			public AlertDialogMenuMessaging(Activity activity, String title, ArrayList<ButtonMenuItem> options)
			{
				super(activity, title, options);
			}
		}


		/**
		 * These colours are static, so each new adapter overwrites them for every instance.
		 */
		protected static int colourBlack;
		protected static int colourTabConversations;
		protected static int colourWhite;
		protected static Bitmap profilePicture = null;
		/**
		 * Requires a leading "+", digit or "#", then at least three characters from the middle
		 * class, then a trailing digit. The shortest match is five characters, for example
		 * "+1234". In the middle class, " -#" is a range, not a literal hyphen.
		 */
		private static String regexPhoneNumber = "[\\+\\d#]+[\\d() -#]{3,}[\\d]+";
		protected static final Spannable.Factory SpannableFactory = Spannable.Factory.getInstance();

		protected AlertDialogMenuMessaging alertDialogMenuMessaging;

		Button buttonLoudspeaker;
		ImageButton imageButtonPicture;
		ImageView imageViewAttachment;
		ImageView imageViewContact;
		ImageView imageViewLocation;
		LinearLayout linearLayoutInfo;
		LinearLayout linearLayoutMessage;
		LinearLayout linearLayoutPlayMessage;
		LinearLayout linearLayoutSendMessage;
		MediaController mediaControllerVideo;
		ProgressBar progressBarPlayback;
		ProgressBar progressBarSending;
		TextView textViewDeliveryStatus;
		TextView textViewDetails;
		TextView textViewMessage;
		TextView textViewPlayTime;
		VideoView videoViewVideo;

		protected boolean isMediaType = false;
		protected LayoutInflater inflater = null;
		protected MessagesActivity activity = null;
		protected int animationTime = 300;


		public MessagesAdapter(MessagesActivity activity, Cursor c)
		{
			super(activity, c, 0);

			this.activity = activity;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			colourBlack = activity.getResources().getColor(R.color.Black);
			colourWhite = activity.getResources().getColor(R.color.White);
			colourTabConversations = activity.getResources().getColor(R.color.TabConversations);
		}


		public void SetSenderPicture(Bitmap profilePicture)
		{
			// Uses whichever imageViewContact was bound last, not a particular row.
			imageViewContact.setImageBitmap(profilePicture);
		}


		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return null;
		}


		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// bindView passes a null parent to DrawView.
			DrawView(cursor, view, null);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The adapter's single cursor is moved to the row before drawing, so DrawView must
			// read the cursor before anything else moves it.
			Cursor cursor = super.getCursor();
			cursor.moveToPosition(position);

			return DrawView(cursor, convertView, parent);
		}


		public Spannable GetSmiledText(Context context, CharSequence text)
		{
			Spannable spannedText = SpannableFactory.newSpannable(text);

			return spannedText;
		}


		protected void ShowMessageOptions(final long id, final String message, final boolean isNew, final int type, int direction, final String numberAsString)
		{
			ArrayList<ButtonMenuItem> options = new ArrayList<ButtonMenuItem>();

			ButtonMenuItem optionAddEditContact = new ButtonMenuItem(activity, Menu_Add_Edit_Contact);
			ButtonMenuItem optionNewMessage = new ButtonMenuItem(activity, AppStrings.Menu_New_Message);
			ButtonMenuItem optionRecallMessage = new ButtonMenuItem(activity, AppStrings.Menu_Recall_Message);
			ButtonMenuItem optionForward = new ButtonMenuItem(activity, Text_Forward);
			ButtonMenuItem optionDelete = new ButtonMenuItem(activity, Text_Delete);
			ButtonMenuItem optionCopyText = new ButtonMenuItem(activity, Text_Copy_Text);

			int buttonWidth = (int)activity.getResources().getDimension(R.dimen.MenuButtonWidth);
			int buttonHeight = (int)activity.getResources().getDimension(R.dimen.MenuButtonHeight);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
			params.setMargins(0, 3, 0, 0);

			optionAddEditContact.setLayoutParams(params);
			optionNewMessage.setLayoutParams(params);
			optionRecallMessage.setLayoutParams(params);
			optionForward.setLayoutParams(params);
			optionDelete.setLayoutParams(params);
			optionCopyText.setLayoutParams(params);

			optionCopyText.setText(Text_Copy_Text);

			optionForward.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ForwardMessage(message);
				}
			});

			// The add/edit contact button gets a listener only when the number parses after
			// invalid digits are replaced. Otherwise the button is still added below but does
			// nothing.
			if (Strings.isNotNullAndNotEmpty(numberAsString))
			{
				try
				{
					final long userExt = Long.parseLong(Session.ReplaceInvalidDigits(numberAsString));
					optionAddEditContact.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
							intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
							// The number is stored with a leading "+", for example 441234 becomes
							// "+441234".
							intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+" + userExt);
							activity.startActivity(intent);
						}
					});
				}
				catch (NumberFormatException e)
				{

				}
			}

			optionDelete.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					DeleteMessage(id, isNew, type);
				}
			});

			optionCopyText.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					CopyMessageText(message);
				}
			});

			optionNewMessage.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					MainActivity.ShowMessageActivity(numberAsString, StartType.SHARED_MESSAGE, "", null);
				}
			});

			optionRecallMessage.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Session.RecallMessage(id);
				}
			});

			if (type != DataMessageSegmentType.Text.getProtocolValue())
			{
				DataMessageSegmentType.Sms.getProtocolValue();
			}

			// Delete is always offered and always listed first.
			options.add(optionDelete);

			// New message is offered only for incoming (direction 0) group messages and opens a
			// conversation with the sender's number.
			if (isGroupMessage && direction == 0)
			{
				options.add(optionNewMessage);
			}

			// Recall is offered only for outgoing (direction 1) messages, and not when the contact
			// is an email address.
			if (direction == 1 && ViewContactActivity.isNotAnEmailAddress(ContactUserext))
			{
				options.add(optionRecallMessage);
			}

			if (Strings.isNotNullAndNotEmpty(groupPrettyName))
			{
				options.add(optionAddEditContact);
			}

			// Copy is offered only for SMS and text segments, which carry a plain text body.
			if (type == DataMessageSegmentType.Sms.getProtocolValue() || type == DataMessageSegmentType.Text.getProtocolValue())
			{
				options.add(optionCopyText);
			}

			alertDialogMenuMessaging = new AlertDialogMenuMessaging(activity, "", options);
			alertDialogMenuMessaging.Show();
		}


		protected void ForwardMessage(String messageBody)
		{
			MainActivity.ShowMessageActivity("", StartType.SHARED_MESSAGE, messageBody, null);
		}


		protected void DeleteMessage(final long id, final boolean isNew, final int segmentType)
		{
			// An advert has its own stored row, which is removed before the message row itself.
			if (segmentType == DataMessageSegmentType.Advert.getProtocolValue())
			{
				Session.DeleteAdvertFromDb(id);
			}

			// The unread count and the screen change only if the message row was actually deleted.
			// isNew lowers the conversation's new-item count by one.
			if (Session.DeleteMessageFromDb(id))
			{
				if (isNew)
				{
					Session.UpdateChatNewVoicemails(ConversationId, -1);
				}

				UpdateScreen();
			}
		}


		protected void CopyMessageText(String messageText)
		{
			ClipboardManager clipboardManager = (ClipboardManager)Session.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboardManager.setText(messageText);
		}
	}
}

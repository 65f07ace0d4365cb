package com.peltadex.android.horizoncalllibrary.layout;

import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.MessageUpdateContext;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMembersAdapter;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener {
	protected final static int ACTION_TAKE_PICTURE = 11001;
	protected final static int ACTION_SELECT_PICTURE = 11002;
	protected final static int ACTION_GET_MAP_LOCATION = 11003;
	protected final static int ACTION_TAKE_VIDEO = 11004;
	protected final static int ACTION_SELECT_VIDEO = 11005;
	protected final static int ACTION_PICK_FILE = 11006;
	protected final static int ACTION_SELECT_BACKGROUND = 11007;
	protected final static int ACTION_SEND_MY_PICTURE = 11008;
	protected final static int ACTION_SEND_GROUP_PICTURE = 11009;
	
	protected static final String from = "";
	public static final String ARG_USEREXT = "ARG_USEREXT";
	public static final String ARG_MESSAGE = "ARG_MESSAGE";
	public static final String ARG_FILENAME = "ARG_FILENAME";
	public static final String ARG_SEARCH_STRING = "ARG_SEARCH_STRING";

	protected final static int MAX_IMAGE_PIXEL_WIDTH = 320;
	protected final static int MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH = 220;
	protected final static String ANONYMOUS_CONVERSATION = "00"; 

	private static final String logTag = MessagesActivity.class.getName();

	public static MessagesActivity activity; 
	
	protected static LinearLayout linearLayoutMessages;

	protected static LinearLayout linearLayoutOptionDeleteMessages;
	protected static LinearLayout linearLayoutOptionSearch;
	protected static LinearLayout linearLayoutOptionTransfer;
	protected static LinearLayout linearLayoutOptionLoudspeaker;
	protected static LinearLayout linearLayoutOptionNotifications;
	protected static LinearLayout linearLayoutOptionSendMyPicture;
	protected static LinearLayout linearLayoutOptionSendGroupPicture;
	protected static LinearLayout linearLayoutOptionRemoveBackground;
	protected static LinearLayout linearLayoutOptionAddContact;
	protected static LinearLayout linearLayoutOptionCall;
	protected static LinearLayout linearLayoutOptionSetBackground;
	protected static LinearLayout linearLayoutOptionExportConversation;
	protected static LinearLayout linearLayoutOptionGroupOptions;
	
	
	protected static ImageView imageViewIconLoudspeaker;
	protected static ImageView imageViewIconNotifications;
	
	protected static LinearLayout linearLayoutSendBar;
	protected static RelativeLayout relativeLayoutCheckContact;
	protected static LinearLayout linearLayoutSendButton;
	protected static ImageView imageViewSendPicture;
	protected static ImageView imageViewSendVideo;
	
	protected static LinearLayout linearLayoutSeenBar;
	protected static ListView listViewMessages;
	protected static MessagesAdapter messagesAdapter;
	protected static Cursor messagesCursor;
	
	protected static LinearLayout linearLayoutFilter;
	
	protected static Drawable drawableLoudspeakerOn;
	protected static Drawable drawableLoudspeakerOff;
	protected static Drawable drawableNotificationsOn;
	protected static Drawable drawableNotificationsOff;
	
	protected static Button buttonShowStickersMenu;
	protected static Button buttonShowMenu;
	protected static Button buttonRefreshStatus;
	protected static Button buttonBack;
	protected static Button buttonDownloadMessage;
	protected static Button buttonClearSearch;
	protected static Button buttonMenu;
	protected static Button buttonInviteToGroup;
	protected static Button buttonLeaveGroup;
	protected static Button buttonGroupOptions;
	protected static ImageButton imageButtonCall;
	protected static TextView textViewContactNumber;
	protected static TextView textViewContactName;
	protected static EditTextWithDelete editSubjectMessage;
	protected static EditTextWithDelete editTextMessage;
	protected static CheckBox checkBoxSendSMS;	
	protected static TextView textViewSent;
	protected static TextView textViewSMSCount;
	protected static TextView textViewInviteToGroup;
	protected static TextView textViewMessagesNumber;
	protected static EditText editTextFilter;
	protected static EditText editTextFilterContact;
	protected static TextView textViewCharge;
	protected static TextView textViewTyping;
	protected static TextView textViewLastSeen;
	protected static TextView textViewOptionLoudspeaker;
	protected static TextView textViewOptionNotifications;
	protected static TextView textViewSendSMSText;	
	protected static RelativeLayout relativeLayoutBack;	
	protected static LinearLayout linearLayoutContactInfo;
	protected static LinearLayout linearLayoutEditSubjectBorder;
	protected static LinearLayout linearLayoutEditSubjectDivider;
	
	protected static LinearLayout linearLayoutStickersMenu;
	protected static LinearLayout linearLayoutFloatingMenu;
	
	protected static ScrollView linearLayoutMessagingOptions;

	protected static ImageView imageViewMessageContact;

	protected static ScrollView scrollViewSendBar;

	protected static LinearLayout linearLayoutSendSMS;

	
	protected static final String SAVE_FILENAME = "SAVE_FILENAME";
	protected static final String SAVE_USEREXT = "SAVE_USEREXT";
	protected static final String EXTRA_CONTACT_USEREXT = "EXTRA_CONTACT_USEREXT";

	public static boolean IsHidden = true;
	protected static AppDb db = null;
	protected static String constraint = "";
	protected static StartType startType = StartType.MESSAGE;

	/**
	 * Bound to the main looper so the list can be refilled from a background thread; the filter
	 * text is reread at handling time, so the latest search constraint is always applied.
	 */
	protected static final Handler messageHandler = new Handler(Looper.getMainLooper()) {
	       @Override
	       public void handleMessage(Message msg) {
	    	   constraint = editTextFilter.getText().toString();
	   			PopulateList(constraint, MessageUpdateContext.Updating_From_Conversation_List);  
	       }
	 }; 

	// Shows the typing state of the contact
	public static final Handler typingHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The view may not exist yet or may be gone after the screen closed, and only String
			// payloads are shown; any other message object is ignored.
			if (textViewTyping != null && msg.obj instanceof String){
				textViewTyping.setText((String) msg.obj);
			}
		}
	};

	// Shows when the contact last saw the conversation
	public static final Handler seenHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Skips the seen text for an empty userext, for userexts starting with "009991", and
			// for email addresses; in those cases the typing line keeps whatever it showed before.
			if (Strings.isNotNullAndNotEmpty(ContactUserext)
					&& !ContactUserext.startsWith("009991")
					&& ViewContactActivity.isNotAnEmailAddress(ContactUserext)){
				String seenDate = Session.GetChatLastUpdated(ContactUserext);
				Date receivedTime = new Date();
				// Formatting happens before the empty check, so FormatDate must cope with a null
				// or empty seenDate even though the result is then discarded.
				String formattedSeenDate = FormatDate(seenDate, seenDate, receivedTime);
				if (Strings.isNotNullAndNotEmpty(seenDate)){
					textViewTyping.setText(AppStrings.Text_Seen + " " + formattedSeenDate);
				} else {
					textViewTyping.setText("");
				}
			}
		}
	};

	protected static Drawable DrawableNoSticker;

	protected static GridView gridViewStickers;

	protected static LinearLayout linearLayoutStickerTabs;

	public static String groupPrettyName;
	protected static PatchedExpandableListView expandableListGroupMembers;
	public static LinearLayout linearLayoutGroupMenu;
	protected static AbbeyContactFilter abbeyContactFilter;

	protected static ImageView imageViewBackground;

	public static String groupId;

	protected static Bitmap defaultGroupAvatar;

	protected static GroupMembersAdapter groupMembersAdapter;
	protected static List<GroupMember> groupMembers = new ArrayList<GroupMember>();

	protected static Bitmap appIcon;

	protected static FrameLayout frameLayoutBackground;

	protected static StickersAdapter stickersAdapter;

	protected static Cursor stickersCursor;
	
	protected static int ColourOrange;
	protected static int ColourLightBlue;
	protected static int ColourBlue;
	protected static int ColourBlack;
	protected static int ColourLightGrey;
	protected static int ColourWhite;
	protected static int ColourStatusGreen;
	protected static int ColourStatusGreenDark;
	protected static int ColourStatusGrey;
	protected static int ColourStatusGreyDark;
	protected static String Text_Turn_Loudspeaker_On;
	protected static String Text_Turn_Loudspeaker_Off;
	public static Bitmap defaultAvatar;
	protected static String Text_Copy_Text;
	protected static String Text_Forward;
	protected static String Text_Delete;
	protected static String Error_Not_Found;
	protected static String Text_Delete_Message;
	protected static String Text_Delete_Messages;
	protected static String Text_Delete_All_Messages;
	protected static String Text_Cancel;
	protected static String Text_Undelivered;
	protected static String Text_Select_Picture;
	protected static String Text_Select_Video;
	protected static String Text_Select_File;
	protected static String Text_Video;
	protected static String Text_Image;
	protected static AudioManager audioManager;
	
	protected static String MENU_ITEM_CALL = "Call";
	protected static String MENU_ITEM_ADD_TO_CONTACTS = "AddtoContacts";
	protected static String MENU_ITEM_EDIT_CONTACT = "EditContact";
	protected static String MENU_ITEM_SEARCH = "Search";
	protected static String MENU_ITEM_LOUDSPEAKER = "Loudspeaker On/Off";
	protected static String MENU_ITEM_SET_BACKGROUND = "SetBackground";
	protected static String MENU_ITEM_CLEAR_MESSAGES = "ClearMessages";
	protected static String Text_Send_Credit_To;
	protected static String Text_Hint_SMS;
	protected static String Text_Units;
	protected static String Text_No_Reply;
	protected static String Text_Please_Wait;
	protected static String SavedMessage;
	protected static String Menu_Messaging_Enable_Notifications;
	protected static String Menu_Add_Edit_Contact;
	protected static String Menu_Messaging_Disable_Notifications;
	protected static TextView textViewSendAttachment;
	public static boolean isGroupMessage = false;
	private static boolean justPaused = true;
	protected static String ContactUserext = null;
	public static long ConversationId = -1L;
	protected static AppDb appDb = null;
	protected static SQLiteDatabase sqlDb = null;
	public static int unplayedVoicemails = -1;
	public static int newTextMessages = -1;
	protected static VoicemailPlayerMessaging player = null;
	protected static long newVoicemailRowId = -1L;
	protected static String newVoicemailFilename = null;
	protected static boolean isAutoSend = true;
	protected static boolean isPopupShown = false;
	/**
	 * SimpleDateFormat is not thread-safe, and these shared instances are static, so they should
	 * only be used from the main thread.
	 */
	protected static final SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
	protected static final SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
	protected static AbstractUploader<Void, String, Integer> uploader = null;

	static {
		activityType = "B";
	}

	protected ImageButton buttonOptionCamera;
	protected ImageButton buttonOptionGallery;
	protected ImageButton buttonOptionLocation;
	protected ImageButton buttonOptionMessage;
	protected ImageButton buttonOptionSMS;
	protected ImageButton buttonOptionSendFile;
	protected ImageButton buttonOptionVideo;
	protected ImageButton buttonOptionVideoGallery;
	protected ImageButton buttonOptionVoicemail;
	protected Uri capturedVideoURI;
	private String lastSentText;
	protected String prettyName;
	protected SensorManager sensorManager;
    protected Sensor proximitySensor;

	protected float ROTATE_FROM = 0.0F;
	/**
	 * 1800 degrees is five full turns over the one-second duration, pivoting about the view centre
	 * (0.5, 0.5 relative to itself).
	 */
	protected float ROTATE_TO = 1800.0F;
	protected long ANIMATION_DURATION = 1000L;
	protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
			Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
	String newImageSaveFileName = null;

	// Shows a preview of the picture whose path is passed in the message data
	final Handler imagePreviewHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Session.logMessage(logTag, "Thread starting to set image view preview");
			String path = msg.getData().getString("path");
			Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(path, MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH);
			imageViewSendPicture.setVisibility(View.VISIBLE);
			imageViewSendPicture.setImageBitmap(bitmap);
			imageViewSendPicture.setTag(path);
			Session.logMessage(logTag, "Thread set image view preview");
		}
	};

	// Shows a thumbnail of the video whose path is passed in the message data
	final Handler videoPreviewHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String path = msg.getData().getString("path");
			// Kind 1 asks for a mini-sized thumbnail; the result is then stretched into a 220 by
			// 220 square, ignoring the video's aspect ratio.
			Bitmap videoPreview = ThumbnailUtils.createVideoThumbnail(path, 1);
			imageViewSendVideo.setImageBitmap(Bitmap.createScaledBitmap(videoPreview,
					MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH, MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH, false));
			imageViewSendVideo.setVisibility(View.VISIBLE);
			imageViewSendVideo.setTag(path);
		}
	};

	/**
	 * Relies on the static activity reference having been set; calling this before any instance
	 * exists fails on null.
	 */
	public static void close(){
		activity.finish();
	}
	
	/**
	 * True only when the message box exists and holds non-empty text, so typing state is never
	 * reported before the views are built.
	 */
	public static boolean isTyping(){
		boolean result = false;
		if (editTextMessage == null){
			result = false;
		} else if (editTextMessage.getText() == null){
			result = false;
		} else if (Strings.isNotNullAndNotEmpty(editTextMessage.getText().toString())){
			result = true;
		}
		
		return result;
	}
	
	public ImageButton getButtonOptionSMS() {
		return buttonOptionSMS;
	}
	
	/**
	 * Starts false, so no typing notice is sent until something enables it.
	 */
	private boolean canSendTyping = false;

	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}

	public String getPrettyName() {
		return prettyName;
	}
	
	/**
	 * Rejects only null; an empty string or the anonymous conversation id "00" is accepted and
	 * stored as an empty userext, so later lookups see "" rather than null.
	 */
	public static void SetContactUserext(String contactUserext) throws IllegalArgumentException {
		if (contactUserext == null){
			throw new IllegalArgumentException("Userext cannot be null.");
		}
		if (Strings.isNullOrEmpty(contactUserext) || (contactUserext.equals(ANONYMOUS_CONVERSATION))){
			ContactUserext = "";
		} else {
			// A single leading "#" stands for "+" in an international number, so "#4412" becomes
			// "+4412"; a double "##" prefix is left untouched and passed on as is.
			if (contactUserext.startsWith("#") && !contactUserext.startsWith("##")){
				contactUserext = contactUserext.replaceFirst("#", "+");
			}
			// Email-style userexts are stored unchanged because dialling rules only make sense for
			// phone numbers.
			if (ViewContactActivity.isAnEmailAddress(contactUserext)){
				ContactUserext = contactUserext;
			} else {
				// Apply dialling rules to work out the correct format to use for this userext
				ContactUserext = ServerHub.callDetails.ApplyDiallingRules(contactUserext);
			}
		}
	}
	
	/**
	 * Uses the static activity for the system service, so it depends on an instance being live; it
	 * also hides the messaging options so they do not overlap the keyboard.
	 */
	protected static void ShowKeyboard(){
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(editTextMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		HideMessagingOptions();
	}
	
	protected void HideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTextMessage.getWindowToken(), 0);
	}
	
	@Override
	public void onBackPressed() {
		BackPressed();	
	}

	/**
	 * Clears the unread count for this conversation before anything else, so even a back press
	 * that only closes a panel marks the messages as read.
	 */
	protected void BackPressed() {
		Session.UpdateChatNewTextMessages(Session.GetConversationId(ContactUserext), 0);
		// While search is open, the first back press closes it; if ToggleShowSearch returns false,
		// the press is consumed there and nothing else is closed.
		if (linearLayoutFilter.getVisibility() == View.VISIBLE){
			if (!ToggleShowSearch()){
				return;
			}
		}
		// Open panels are closed one per press, options first and then the group menu; the screen
		// is only left when neither is showing.
		if (linearLayoutMessagingOptions.getVisibility() == View.VISIBLE){ 
			linearLayoutMessagingOptions.setVisibility(View.GONE);
		} else if (linearLayoutGroupMenu.getVisibility() == View.VISIBLE){
			linearLayoutGroupMenu.setVisibility(View.GONE);  
		} else {
			// The keyboard is hidden before finishing so it does not stay on screen over the next
			// activity.
			HideKeyboard();
			finish();
		}
	}
	
	DialogInterface.OnClickListener clearLogClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int response) {
	        // Only the positive button acts; negative or neutral responses leave the table
	        // untouched.
	        switch (response) {
	        case DialogInterface.BUTTON_POSITIVE:
				appDb = AppDb.getInstance();
				// Null where and whereArgs delete every row of Recent_Calls, not just this
				// contact's, and the list is then rebuilt with the current constraint.
				appDb.getWritableDatabase().delete("Recent_Calls", null, null);
				PopulateList(constraint, MessageUpdateContext.Updating_From_Conversation_List);
				break;
	        }
	    }
	}; 
}

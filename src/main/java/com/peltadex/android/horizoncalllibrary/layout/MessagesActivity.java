/*
 * Runs one conversation screen: it normalises the contact, email or group extension into the
 * static ContactUserext, lists that conversation's Messages rows through MessagesAdapter, and
 * sends text, SMS, media, file, sticker, location and voicemail messages through uploader tasks,
 * most of them after writing a table row. Views and conversation state are static, so static
 * helpers such as PopulateList, UpdateScreen and UploadMessage act on the newest instance, which
 * onCreate stores in activity before CreateView wires the listeners. onResume reads the intent
 * extras, sets the conversation kind and runs the pending StartType once; onPause saves the draft
 * and releases the sensor and audio mode.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.MessageUpdateContext;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractWeakReferenceAsyncTask;
import com.peltadex.android.horizoncalllibrary.asynctask.CheckIfRegisteredTask_v2;
import com.peltadex.android.horizoncalllibrary.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncalllibrary.asynctask.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.asynctask.InviteUserTask;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.MessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.V2_SMSUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntryCreditTransfer;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupMessageInvite;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupStatusDataMessageUploader;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.notifications.BaseNotification;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.protocol.GroupMemberStatus;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RouteCategory;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.stickers.StickerSet;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.FileUtils;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMembersAdapter;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import com.peltadex.android.horizoncalllibrary.support.UserLastSeen;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ConfigureView;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutAnimationProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;

/*
 * This page is the Messaging Page for a conversation with a contact or group.
 */
@SuppressLint({ "DefaultLocale" })
public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener {
	// Request codes for startActivityForResult. onActivityResult tells the returning picker apart
	// only by this value, so each one must stay distinct from the others and from any other code
	// this activity starts with, such as Session.PICK_CONTACT_CODE in SaveContact and the 1 used
	// when DrawView opens contact details.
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
	// Intent extra keys. onResume, onPause and the StartType switch read and write these extras
	// through literal strings with the same text, so changing a value here alone would make them
	// stop matching.
	public static final String ARG_USEREXT = "ARG_USEREXT";
	public static final String ARG_MESSAGE = "ARG_MESSAGE";
	public static final String ARG_FILENAME = "ARG_FILENAME";
	public static final String ARG_SEARCH_STRING = "ARG_SEARCH_STRING";

	protected final static int MAX_IMAGE_PIXEL_WIDTH = 320;
	// Width handed to V2_DataMessageUploader.DecodeBitmap for the staged picture preview, and both
	// sides of the square thumbnail that videoPreviewHandler builds.
	protected final static int MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH = 220;
	// SetContactUserext stores this value as an empty ContactUserext; onResume then shows the
	// contact search field in place of the contact header, and the send button and
	// IsAnonymousConversation also treat "00" as having no recipient.
	protected final static String ANONYMOUS_CONVERSATION = "00"; 

	private static final String logTag = MessagesActivity.class.getName();

	// Newest instance, set first thing in onCreate. Static methods, static handlers and the static
	// MessagesAdapter reach the screen through it, so calling close, ShowKeyboard or
	// SetGroupMembers before any instance has been created throws a NullPointerException.
	public static MessagesActivity activity; 
	
	// Whole message area; ScreenOn makes it invisible while the proximity sensor reports something
	// close during voicemail playback, and visible again otherwise.
	protected static LinearLayout linearLayoutMessages;

	// Rows of the messaging options panel. Each one gets a click listener and a press highlight in
	// CreateView, and ShowMessagingOptions decides which of them are visible for the kind of
	// conversation that is open.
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
	
	
	// Option icons whose background drawables SetLoudspeakerIcon and SetNotificationsIcon swap to
	// show the current state.
	protected static ImageView imageViewIconLoudspeaker;
	protected static ImageView imageViewIconNotifications;
	
	// Send bar container; ShowSendMessage and ShowSendSMS make it visible and colour it white for
	// data messages or light blue for SMS, and onResume disables it for 009991 conversations.
	protected static LinearLayout linearLayoutSendBar;
	protected static RelativeLayout relativeLayoutCheckContact;
	protected static LinearLayout linearLayoutSendButton;
	// Preview of the staged picture. Its tag holds the file path and is the only send marker:
	// UploadPicture sends only when the tag is non-null, and ClearUploadImage clears tag, image
	// and visibility together.
	protected static ImageView imageViewSendPicture;
	// Thumbnail of the staged video, with the file path kept in its tag the same way; UploadVideo
	// sends only when that tag is set.
	protected static ImageView imageViewSendVideo;
	
	protected static LinearLayout linearLayoutSeenBar;
	// Conversation list; PopulateList gives it a new MessagesAdapter on each refresh, and the
	// voicemail player and recorder find their rows in it by message id.
	protected static ListView listViewMessages;
	protected static MessagesAdapter messagesAdapter;
	// Cursor behind messagesAdapter, replaced by each PopulateList run and closed in onPause; the
	// next onResume builds a fresh one through PopulateList.
	protected static Cursor messagesCursor;
	
	// Search bar. Its visibility is the state that ToggleShowSearch flips, and BackPressed closes
	// it before anything else.
	protected static LinearLayout linearLayoutFilter;
	
	// Drawables loaded at the end of CreateView; SetLoudspeakerIcon and SetNotificationsIcon read
	// them, so those methods must not run before CreateView.
	protected static Drawable drawableLoudspeakerOn;
	protected static Drawable drawableLoudspeakerOff;
	protected static Drawable drawableNotificationsOn;
	protected static Drawable drawableNotificationsOff;
	
	// Every static view field is assigned in CreateView from the content view of the newest
	// instance, so static helpers always draw into the screen that was created last.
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
	// Ticked while the send bar is in SMS mode; UploadMessage reads it to choose SMS, and its
	// change listener stores the choice in the chat row through UpdateChatUnsentMessages.
	protected static CheckBox checkBoxSendSMS;	
	protected static TextView textViewSent;
	protected static TextView textViewSMSCount;
	protected static TextView textViewInviteToGroup;
	protected static TextView textViewMessagesNumber;
	// Search text box; each change schedules a debounced PopulateList call through Filter and
	// messageHandler.
	protected static EditText editTextFilter;
	// Recipient box shown while no extension is set; each change makes its text the conversation
	// target through SetContactUserext and reloads the list.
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

	
	// Saved-state keys. onSaveInstanceState and onCreate use literal strings, and the one they use
	// for the extension has the text of EXTRA_CONTACT_USEREXT rather than SAVE_USEREXT.
	protected static final String SAVE_FILENAME = "SAVE_FILENAME";
	protected static final String SAVE_USEREXT = "SAVE_USEREXT";
	protected static final String EXTRA_CONTACT_USEREXT = "EXTRA_CONTACT_USEREXT";

	// False between onResume and onPause, true otherwise; it starts true so the screen counts as
	// hidden until its first resume.
	public static boolean IsHidden = true;
	protected static AppDb db = null;
	// Current filter text. messageHandler copies the search box into it before refreshing, and
	// every other refresh path passes it to PopulateList, so a search stays applied when new
	// messages redraw the list.
	protected static String constraint = "";
	// Action to run on the next resume; onResume consumes it through GetAndResetStartType, after
	// which it is MESSAGE again.
	protected static StartType startType = StartType.MESSAGE;

	// Runs the debounced filter refresh on the main looper, so PopulateList touches the views on
	// the UI thread whichever thread called Filter.
	protected static final Handler messageHandler = new Handler(Looper.getMainLooper()) {
	       @Override
	       public void handleMessage(Message msg) {
	    	   // Reads the box again instead of msg.obj, so the refresh uses whatever text is
	    	   // there when the 333 ms delay ends.
	    	   constraint = editTextFilter.getText().toString();
	   			PopulateList(constraint, MessageUpdateContext.Updating_From_Conversation_List);  
	       }
	 }; 

	// Shows the typing state of the contact
	public static final Handler typingHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Skips messages that arrive before CreateView has assigned the view, and messages
			// whose obj is not a String.
			if (textViewTyping != null && msg.obj instanceof String){
				textViewTyping.setText((String) msg.obj);
			}
		}
	};

	// Shows when the contact last saw the conversation
	public static final Handler seenHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only non-empty extensions that neither start with 009991 nor are email addresses get
			// a seen line; for them the chat's stored last-updated value is formatted, or the line
			// is cleared when none is stored.
			if (Strings.isNotNullAndNotEmpty(ContactUserext)
					&& !ContactUserext.startsWith("009991")
					&& ViewContactActivity.isNotAnEmailAddress(ContactUserext)){
				String seenDate = Session.GetChatLastUpdated(ContactUserext);
				Date receivedTime = new Date();
				// The same string is passed as both dates; a value is never more than 60 s after
				// itself, so FormatDate adds no bracketed second time here.
				String formattedSeenDate = FormatDate(seenDate, seenDate, receivedTime);
				if (Strings.isNotNullAndNotEmpty(seenDate)){
					textViewTyping.setText(AppStrings.Text_Seen + " " + formattedSeenDate);
				} else {
					textViewTyping.setText("");
				}
			}
		}
	};

	// Placeholder drawn on a sticker row whose Reference is null or whose file no longer exists.
	protected static Drawable DrawableNoSticker;

	protected static GridView gridViewStickers;

	protected static LinearLayout linearLayoutStickerTabs;

	// Group name, empty for one-to-one chats. onResume copies it from the header, and many methods
	// treat a non-empty value as the sign of a group chat.
	public static String groupPrettyName;
	protected static PatchedExpandableListView expandableListGroupMembers;
	public static LinearLayout linearLayoutGroupMenu;
	protected static AbbeyContactFilter abbeyContactFilter;

	protected static ImageView imageViewBackground;

	// Group number without its leading 00, or "-1" for one-to-one chats. Group uploaders call
	// Long.valueOf on it, so it must be numeric whenever isGroupMessage is true.
	public static String groupId;

	protected static Bitmap defaultGroupAvatar;

	protected static GroupMembersAdapter groupMembersAdapter;
	// Members shown in the group menu. SetGroupMembers replaces the whole list, and the
	// leave-group handler scans it to find the user's own entry and a new owner.
	protected static List<GroupMember> groupMembers = new ArrayList<GroupMember>();

	// Rounded app icon, built once and reused as the avatar for 009991 conversations and their
	// rows.
	protected static Bitmap appIcon;

	protected static FrameLayout frameLayoutBackground;

	protected static StickersAdapter stickersAdapter;

	protected static Cursor stickersCursor;
	
	// Colours and texts are cached from resources in onCreate so that static helpers and the
	// static adapter can use them without a Context.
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
	
	// Context menu titles. onContextItemSelected compares titles with ==, so an item matches only
	// if it was added with the same String object held here when the menu was built; onCreate
	// replaces two of these values before any menu exists.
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
	// Draft text kept across pauses: onPause stores the box, and onResume restores it unless it is
	// empty or equals Text_No_Reply, the fixed text placed in 009991 conversations.
	protected static String SavedMessage;
	protected static String Menu_Messaging_Enable_Notifications;
	protected static String Menu_Add_Edit_Contact;
	protected static String Menu_Messaging_Disable_Notifications;
	protected static TextView textViewSendAttachment;
	// Set by onResume from the extension; upload methods pick GroupTextMessage and group uploaders
	// when it is true, and DbMessage otherwise.
	public static boolean isGroupMessage = false;
	// Set by onPause. The next ShowSendMessage clears it instead of opening the keyboard, so
	// coming back to the screen does not pop the keyboard up; later calls open it when asked.
	private static boolean justPaused = true;
	// Conversation target: a number in 00 form, an email address, or empty. SetContactUserext,
	// PopulateList and onResume each rewrite its format, and nearly every method reads it.
	protected static String ContactUserext = null;
	// Groups row id of the open conversation, set by PopulateList; it stays -1 until a
	// PopulateList run finds a row.
	public static long ConversationId = -1L;
	// Database handles reassigned by most DB helpers from AppDb.getInstance; PopulateStickers and
	// PopulateStickersForTab use sqlDb without fetching it, so one of those helpers must have run
	// first.
	protected static AppDb appDb = null;
	protected static SQLiteDatabase sqlDb = null;
	public static int unplayedVoicemails = -1;
	public static int newTextMessages = -1;
	// Voicemail playback task; CancelCurrentOnTouch and ResetTasks stop it, and onSensorChanged
	// only blanks the screen while it runs.
	protected static VoicemailPlayerMessaging player = null;
	// Pending push-to-talk recording. The voicemail button's ACTION_UP sends it only when
	// auto-send is on and both values are set, then resets them to -1 and null.
	protected static long newVoicemailRowId = -1L;
	protected static String newVoicemailFilename = null;
	// Decides whether releasing the voicemail button sends the recording: ACTION_DOWN clears it
	// and a long press that starts recording sets it, so only a held press auto-sends.
	protected static boolean isAutoSend = true;
	protected static boolean isPopupShown = false;
	// Shared formatters whose time zone FormatDate resets to the default zone on every call.
	protected static final SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
	protected static final SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
	// Uploader built by UploadMessage. The posted Runnable reads this field when it runs rather
	// than when it is posted, so it executes whichever uploader was stored last.
	protected static AbstractUploader<Void, String, Integer> uploader = null;

	{
		// Instance initializer: runs before the constructor body of every instance and sets the
		// inherited activityType.
		activityType = "B";
	}

	// Quick-action buttons of the floating menu; CreateView wires each one to its picker or send
	// mode.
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
	// Text returned by UploadMessage on the last SendMessage call, empty when the box was empty;
	// ShowMessageSendAsSms shows its send-as-SMS button only when this is null or whitespace.
	private String lastSentText;
	protected String prettyName;
	// Proximity sensor handles. onResume registers this activity as listener and onPause
	// unregisters it, so readings arrive only while the screen is in front.
	protected SensorManager sensorManager;
    protected Sensor proximitySensor;

	protected float ROTATE_FROM = 0.0F;
	protected float ROTATE_TO = 1800.0F;
	protected long ANIMATION_DURATION = 1000L;
	protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
			Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
	// Name of the file the camera writes for ACTION_TAKE_PICTURE. It goes through
	// onSaveInstanceState and onCreate, so onActivityResult still finds it when the activity is
	// rebuilt while the camera is open.
	String newImageSaveFileName = null;

	// Shows a preview of the picture whose path is passed in the message data
	final Handler imagePreviewHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Session.logMessage(logTag, "Thread starting to set image view preview");
			String path = msg.getData().getString("path");
			// Decodes the picture on the main looper; SetUploadPicture posts the path here from a
			// worker thread after 500 ms.
			Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(path, MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH);
			imageViewSendPicture.setVisibility(View.VISIBLE);
			imageViewSendPicture.setImageBitmap(bitmap);
			// The tag is what UploadPicture reads, so setting it here is what stages the picture
			// for sending.
			imageViewSendPicture.setTag(path);
			Session.logMessage(logTag, "Thread set image view preview");
		}
	};

	// Shows a thumbnail of the video whose path is passed in the message data
	final Handler videoPreviewHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String path = msg.getData().getString("path");
			Bitmap videoPreview = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
			// Both sides use MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH and filtering is off, so the
			// thumbnail is squashed to a 220 by 220 square whatever its aspect ratio.
			imageViewSendVideo.setImageBitmap(Bitmap.createScaledBitmap(videoPreview,
					MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH, MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH, false));
			imageViewSendVideo.setVisibility(View.VISIBLE);
			imageViewSendVideo.setTag(path);
		}
	};

	// Finishes the newest instance; the leave-group confirmation calls it after queueing the
	// member removal.
	public static void close(){
		activity.finish();
	}
	
	// True only when the message box exists and holds at least one character; before CreateView,
	// or with an empty box, it gives false.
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
	
	// Lets the static ShowMessageSendAsSms switch the given screen to SMS mode by clicking this
	// button.
	public ImageButton getButtonOptionSMS() {
		return buttonOptionSMS;
	}
	
	// Per-instance gate for typing notices: onResume opens it when the intent carries ARG_USEREXT,
	// and the text watcher closes it after one notice, so at most one typing notice goes out per
	// resume.
	private boolean canSendTyping = false;

	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}

	public String getPrettyName() {
		return prettyName;
	}
	
	// Normalises and stores the extension: null throws, empty or "00" becomes empty, a single
	// leading # becomes +, an email address is kept, and anything else goes through
	// ApplyDiallingRules. For example "#441234" reaches the dialling rules as "+441234", while
	// "##12" keeps both hashes.
	public static void SetContactUserext(String contactUserext) throws IllegalArgumentException {
		if (contactUserext == null){
			throw new IllegalArgumentException("Userext cannot be null.");
		}
		if (Strings.isNullOrEmpty(contactUserext) || (contactUserext.equals(ANONYMOUS_CONVERSATION))){
			ContactUserext = "";
		} else {
			if (contactUserext.startsWith("#") && !contactUserext.startsWith("##")){
				contactUserext = contactUserext.replaceFirst("#", "+");
			}
			if (ViewContactActivity.isAnEmailAddress(contactUserext)){
				ContactUserext = contactUserext;
			} else {
				// Apply dialling rules to work out the correct format to use for this userext
				ContactUserext = ServerHub.callDetails.ApplyDiallingRules(contactUserext);
			}
		}
	}
	
	protected static void ShowKeyboard(){
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInputFromWindow flips the keyboard state rather than only showing it, so this
		// can close a keyboard that is already open; the options panel is hidden in both cases.
		imm.toggleSoftInputFromWindow(editTextMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		HideMessagingOptions();
	}
	
	protected void HideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Takes the window token from the message box, so it only works after CreateView has
		// assigned it.
		imm.hideSoftInputFromWindow(editTextMessage.getWindowToken(), 0);
	}
	
	@Override
	public void onBackPressed() {
		BackPressed();	
	}

	// Resets the chat's new-message count, then closes one layer per press: a visible search bar
	// (ToggleShowSearch hides it and returns false, so the press ends there), then the options
	// panel, then the group menu; only when none is open does it hide the keyboard and finish.
	protected void BackPressed() {
		Session.UpdateChatNewTextMessages(Session.GetConversationId(ContactUserext), 0);
		if (linearLayoutFilter.getVisibility() == View.VISIBLE){
			if (!ToggleShowSearch()){
				return;
			}
		}
		if (linearLayoutMessagingOptions.getVisibility() == View.VISIBLE){ 
			linearLayoutMessagingOptions.setVisibility(View.GONE);
		} else if (linearLayoutGroupMenu.getVisibility() == View.VISIBLE){
			linearLayoutGroupMenu.setVisibility(View.GONE);  
		} else {
			HideKeyboard();
			finish();
		}
	}
	
	DialogInterface.OnClickListener clearLogClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int response) {
	        switch (response) {
	        case DialogInterface.BUTTON_POSITIVE:
				appDb = AppDb.getInstance();
				// The positive button deletes every row of Recent_Calls, not just this
				// conversation's, then redraws the list; other buttons do nothing.
				appDb.getWritableDatabase().delete("Recent_Calls", null, null);
				PopulateList(constraint, MessageUpdateContext.Updating_From_Conversation_List);
				break;
	        }
	    }
	}; 
	
	// Called before the screen is shown to choose what the next onResume does once.
	public static void SetStartType(StartType type)
	{
		startType = type;
	}
	
	public static String GetContactUserext()
	{
		return ContactUserext;
	}
	
    public static StartType GetAndResetStartType()
    {
    	// Returns the pending type and puts MESSAGE back, so actions such as opening the camera
    	// run on one resume only and later resumes just show the message bar.
    	StartType storedType  = startType;
    	startType = StartType.MESSAGE;
    	return storedType;
    }
    
    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	// These keys must match the literal strings read back in onCreate.
    	savedInstanceState.putString("EXTRA_CONTACT_USEREXT", ContactUserext);    	
    	savedInstanceState.putString("SAVE_FILENAME", newImageSaveFileName);

    	super.onSaveInstanceState(savedInstanceState);   	
    }
    
    // Shows a dialog for a destination reported with Text_Invalid_Number, offering an invite or,
    // when the last text send returned blank, a resend as SMS. Returns false only when activity is
    // null, and true once the dialog is shown.
    public static boolean ShowMessageSendAsSms(final MessagesActivity activity, final long rowId, final String destinationExt, final String message , final long messageId)
    {
    	if(activity ==  null)
			return false;
		
    	View view;
    	LayoutInflater inflater = LayoutInflater.from(activity);
    	view = inflater.inflate(R.layout.popup_invite, null, false);
    	final Dialog dialog = new Dialog(activity);
    	
    	dialog.setContentView(view);
		// Not cancelable, so only the two buttons close the dialog.
		dialog.setCancelable(false);
		dialog.setTitle(AppStrings.Error_Invalid_Voicemail_Title);
		
		TextView textViewNumber = (TextView) view.findViewById(R.id.textViewNumber);
		TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
		final Button buttonSendAsSms  = (Button) view.findViewById(R.id.buttonSendSMS);
		final Button buttonInvite = (Button) view.findViewById(R.id.buttonInvite);
		
		// Only the first "00" becomes "+", wherever it appears; "00441234" shows as "+441234".
		String destinationExtWithPlus = destinationExt.replaceFirst("00", "+");
		textViewNumber.setText(destinationExtWithPlus);
		textViewMessage.setText(AppStrings.Text_Invalid_Number);
		
		
		
		buttonInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InviteUserTask inviteUser = new InviteUserTask(activity, destinationExt);
				inviteUser.Execute(new String[0]);
				// 9 marks the message as invited
				Session.UpdateMessageStatus(rowId, 9);
				// The row is redrawn after its status changes, and the dialog closes last.
				UpdateScreen();
				dialog.dismiss();
				
			}
		});
		
		buttonSendAsSms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.getButtonOptionSMS().performClick();
				editTextMessage.setText(message);
				UploadMessage();
				Session.DeleteMessageFromDb(rowId);
				dialog.dismiss();
			}
		});
		
		if(Strings.isNullOrWhitespace(activity.getLastSentText()))
		{
			buttonSendAsSms.setVisibility(Button.VISIBLE);
		}
		
		dialog.show(); 
    	
    	return true;
    }
    
    protected void GetGroupMembers(Button buttonInviteToGroup, TextView textViewInviteToGroup)
	{
		try
		{
			if(Strings.isNotNullAndNotEmpty(groupPrettyName))
			{			
				String permissionString = Session.GetPermissionStringFromGroupPrettyName(groupPrettyName);
				if(Strings.isNotNullAndNotEmpty(permissionString))
				{					
					Map<Long,Integer> permissions = GroupAdminSubInstruction.mapFromUserPermissions(permissionString);
					
					List<String> userDIDs = NodeUserInfo.GetUserDIDList();
					
					for(String userDID : userDIDs)
					{
						try
						{
							long me = Long.valueOf(userDID);
							Integer myPermissionsInt = permissions.get(me);
							int perm = myPermissionsInt.intValue();
							if(!RouteCategory.isPriviliged(perm))
							{
								buttonInviteToGroup.setVisibility(View.GONE);
								textViewInviteToGroup.setVisibility(View.GONE);
							}
							else
							{
								buttonInviteToGroup.setVisibility(View.VISIBLE);
								textViewInviteToGroup.setVisibility(View.VISIBLE);
								break;
							}
						}
						catch (Exception ex)
						{
							buttonInviteToGroup.setVisibility(View.GONE);
							textViewInviteToGroup.setVisibility(View.GONE);
						}
					}	
					
					
					List<GroupMember> members = new ArrayList<GroupMember>(permissions.keySet().size());
					
					for(long userExt : permissions.keySet())
	           	  	{
	           		  int permission = permissions.get(userExt).intValue();
	           		  
	           		  if(RouteCategory.isPriviliged(permission))
	           		  {
	           			 
	           			  if(RouteCategory.isOwner(permission))
	           			  {
	           				  members.add(new GroupMember(String.valueOf(userExt), GroupMemberStatus.Owner));
	           			  }
	           			  else
	           			  {
	           				  members.add(new GroupMember(String.valueOf(userExt), GroupMemberStatus.Admin));
	           			  }
	           		  }
	           		  else
	           		  {
	           			members.add(new GroupMember(String.valueOf(userExt)));
	           		  }
	           	  	}
					
					
					SetGroupMembers(groupId, members);
				}			
			}
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Error getting group members.", ex);
		}
	}
    
    public static void SetGroupMembers(String groupNumber, List<GroupMember> groupMembersUpdate)
	{
		if(("00"+groupNumber).equalsIgnoreCase(ContactUserext)
				|| Strings.isNotNullAndNotEmpty(groupPrettyName))
		{	
			groupMembers = groupMembersUpdate;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DisplayGroupMembers();				
				}
			});
		}
	}
   
	
	protected static void DisplayGroupMembers()
	{
		try
		{
			groupMembersAdapter = new GroupMembersAdapter(activity, groupMembers);
			
			expandableListGroupMembers.setAdapter(groupMembersAdapter);

			// This will close the last group if a new one is selected.
			expandableListGroupMembers.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				// Default the previous item to an invalid index
				int previousGroup = -1;
				@Override
				public void onGroupExpand(int groupPosition) {
				// This check will prevent the current group from closing; otherwise, there wouldn't be a child node anymore.  
				   if (previousGroup != groupPosition){
				      expandableListGroupMembers.collapseGroup(previousGroup);
				   }
				   previousGroup = groupPosition;
				}
			});
			
			if ( groupMembersAdapter != null )
			{
				groupMembersAdapter.notifyDataSetChanged();
			}
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Exception showing group members", ex);
		}
	}
	
	public int GetDipsFromPixel(float pixels)
	{
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);
	}

    @SuppressLint("NewApi")
    public void CreateView(View view)
    {
        linearLayoutOptionTransfer = (LinearLayout)view.findViewById(R.id.linearLayoutOptionTransfer);
        linearLayoutOptionSendMyPicture = (LinearLayout)view.findViewById(R.id.linearLayoutOptionSendMyPicture);
        linearLayoutOptionSendGroupPicture = (LinearLayout)view.findViewById(R.id.linearLayoutOptionSendGroupPicture);
        linearLayoutOptionGroupOptions = (LinearLayout)view.findViewById(R.id.linearLayoutOptionGroupOptions);
        linearLayoutOptionExportConversation = (LinearLayout)view.findViewById(R.id.linearLayoutOptionExportConversation);
        linearLayoutMessagingOptions = (ScrollView)view.findViewById(R.id.linearLayoutMessagingOptions);
        linearLayoutMessages = (LinearLayout)view.findViewById(R.id.linearLayoutMessages);
        linearLayoutGroupMenu = (LinearLayout)view.findViewById(R.id.linearLayoutGroupMenu);
        linearLayoutOptionNotifications = (LinearLayout)view.findViewById(R.id.linearLayoutOptionNotifications);
        expandableListGroupMembers = (PatchedExpandableListView)view.findViewById(R.id.expandableListGroupMembers);
        textViewContactName = (TextView)view.findViewById(R.id.textViewContactName);
        textViewTyping = (TextView)view.findViewById(R.id.textViewTyping);
        textViewContactNumber = (TextView)view.findViewById(R.id.textViewContactNumber);
        listViewMessages = (ListView)view.findViewById(R.id.listViewMessages);
        gridViewStickers = (GridView)view.findViewById(R.id.gridViewStickers);
        editTextMessage = (EditTextWithDelete)view.findViewById(R.id.editTextMessage);
        editSubjectMessage = (EditTextWithDelete)view.findViewById(R.id.editSubjectMessage);
        linearLayoutEditSubjectBorder = (LinearLayout)view.findViewById(R.id.linearLayoutEditSubjectBorder);
        textViewMessagesNumber = (TextView)view.findViewById(R.id.textViewMessagesNumber);
        textViewCharge = (TextView)view.findViewById(R.id.textViewCharge);
        imageViewMessageContact = (ImageView)view.findViewById(R.id.imageViewMessageContact);
        imageViewIconNotifications = (ImageView)view.findViewById(R.id.imageViewIconNotifications);
        linearLayoutOptionCall = (LinearLayout)view.findViewById(R.id.linearLayoutOptionCall);
        linearLayoutOptionAddContact = (LinearLayout)view.findViewById(R.id.linearLayoutOptionAddContact);
        linearLayoutOptionLoudspeaker = (LinearLayout)view.findViewById(R.id.linearLayoutOptionLoudspeaker);
        linearLayoutOptionSearch = (LinearLayout)view.findViewById(R.id.linearLayoutOptionSearch);
        linearLayoutOptionSetBackground = (LinearLayout)view.findViewById(R.id.linearLayoutOptionSetBackground);
        linearLayoutOptionRemoveBackground = (LinearLayout)view.findViewById(R.id.linearLayoutOptionRemoveBackground);
        linearLayoutOptionDeleteMessages = (LinearLayout)view.findViewById(R.id.linearLayoutOptionDeleteMessages);
        imageViewIconLoudspeaker = (ImageView)view.findViewById(R.id.imageViewIconLoudspeaker);
        textViewOptionLoudspeaker = (TextView)view.findViewById(R.id.textViewOptionLoudspeaker);
        textViewOptionNotifications = (TextView)view.findViewById(R.id.textViewOptionNotifications);

        if (defaultAvatar == null) {
            defaultAvatar = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
        }
        imageViewMessageContact.setImageBitmap(defaultAvatar);

        frameLayoutBackground = (FrameLayout)view.findViewById(R.id.frameLayoutBackground);
        imageViewBackground = (ImageView)view.findViewById(R.id.imageViewBackground);

        textViewSent = (TextView)view.findViewById(R.id.textViewSent);
        buttonShowMenu = (Button)view.findViewById(R.id.buttonShowMenu);
        buttonShowStickersMenu = (Button)view.findViewById(R.id.buttonShowStickersMenu);
        buttonGroupOptions = (Button)view.findViewById(R.id.buttonGroupOptions);
        relativeLayoutBack = (RelativeLayout)view.findViewById(R.id.relativeLayoutBack);
        buttonBack = (Button)view.findViewById(R.id.buttonBack);
        imageButtonCall = (ImageButton)view.findViewById(R.id.imageButtonCall);
        buttonMenu = (Button)view.findViewById(R.id.buttonMenu);
        buttonRefreshStatus = (Button)view.findViewById(R.id.buttonRefreshStatus);
        textViewLastSeen = (TextView)view.findViewById(R.id.textViewLastSeen);
        buttonInviteToGroup = (Button)view.findViewById(R.id.buttonInviteToGroup);
        textViewInviteToGroup = (TextView) view.findViewById(R.id.textViewInviteToGroup);
        buttonLeaveGroup = (Button)view.findViewById(R.id.buttonLeaveGroup);
        relativeLayoutCheckContact = (RelativeLayout)view.findViewById(R.id.relativeLayoutCheckContact);
        linearLayoutSendBar = (LinearLayout)view.findViewById(R.id.linearLayoutSendBar);
        linearLayoutSeenBar = (LinearLayout)view.findViewById(R.id.linearLayoutSeenBar);
        scrollViewSendBar = (ScrollView)view.findViewById(R.id.scrollViewSendBar);
        linearLayoutSendButton = (LinearLayout)view.findViewById(R.id.linearLayoutSendButton);
        linearLayoutContactInfo = (LinearLayout)view.findViewById(R.id.linearLayoutContactInfo);
        linearLayoutEditSubjectDivider = (LinearLayout)view.findViewById(R.id.linearLayoutEditSubjectDivider);
        abbeyContactFilter = (AbbeyContactFilter)view.findViewById(R.id.viewAbbeyContactFilter);
        editTextFilterContact = (EditText)view.findViewById(R.id.editTextFilterContact);
        imageViewSendPicture = (ImageView)view.findViewById(R.id.imageViewSendPicture);
        imageViewSendVideo = (ImageView)view.findViewById(R.id.imageViewSendVideo);
        textViewSendAttachment = (TextView)view.findViewById(R.id.textViewSendAttachment);
        linearLayoutFloatingMenu = (LinearLayout)view.findViewById(R.id.linearLayoutFloatingMenu);
        linearLayoutStickersMenu = (LinearLayout)view.findViewById(R.id.linearLayoutStickersMenu);
        linearLayoutStickerTabs = (LinearLayout)view.findViewById(R.id.linearLayoutStickerTabs);

        linearLayoutSendSMS = (LinearLayout)view.findViewById(R.id.linearLayoutSendSMS);
        checkBoxSendSMS = (CheckBox)view.findViewById(R.id.checkBoxSendSMS);
        textViewSendSMSText = (TextView)view.findViewById(R.id.textViewSendSMSText);
        textViewSMSCount = (TextView)view.findViewById(R.id.textViewSMSCount);

        // Quick options buttons
        buttonOptionMessage = (ImageButton)view.findViewById(R.id.buttonOptionMessage);
        buttonOptionSMS = (ImageButton)view.findViewById(R.id.buttonOptionSMS);
        buttonOptionVoicemail = (ImageButton)view.findViewById(R.id.buttonOptionVoicemail);
        buttonOptionCamera = (ImageButton)view.findViewById(R.id.buttonOptionCamera);
        buttonOptionVideo = (ImageButton)view.findViewById(R.id.buttonOptionVideo);
        buttonOptionGallery = (ImageButton)view.findViewById(R.id.buttonOptionGallery);
        buttonOptionVideoGallery = (ImageButton)view.findViewById(R.id.buttonOptionVideoGallery);
        buttonOptionLocation = (ImageButton)view.findViewById(R.id.buttonOptionLocation);
        buttonOptionSendFile = (ImageButton)view.findViewById(R.id.buttonOptionSendFile);

        SetButtonIcon();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            expandableListGroupMembers.setIndicatorBounds(width-GetDipsFromPixel(15.0F), width-GetDipsFromPixel(0.0F));
        } else {
            expandableListGroupMembers.setIndicatorBoundsRelative(width-GetDipsFromPixel(15.0F), width-GetDipsFromPixel(0.0F));
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        LinearLayout EmptyView = (LinearLayout)layoutInflater.inflate(R.layout.loading_group_members, null);
        expandableListGroupMembers.setEmptyView(EmptyView);

        /**********
         * Filter *
         **********/
        editTextFilter = (EditText)view.findViewById(R.id.editTextFilter);
        linearLayoutFilter = (LinearLayout)view.findViewById(R.id.linearLayoutFilter);

        /***************************
         * Messaging options Menu *
         **************************/
        linearLayoutOptionTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendCredit();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionSendMyPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendMyPicture();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionSendGroupPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendGroupPicture();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionGroupOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GroupTextMessage.IsGroupMessage(ContactUserext))
                    buttonGroupOptions.performClick();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionExportConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExportConversation();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallContact(ContactUserext);
                HideMessagingOptions();
            }
        });

        linearLayoutOptionAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveContact();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionLoudspeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleLoudspeaker();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleNotifications();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleShowSearch();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionSetBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listViewMessages.setBackgroundColor(Color.TRANSPARENT);
                SetBackground();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionRemoveBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listViewMessages.setBackgroundColor(Color.WHITE);
                ClearBackground();
                imageViewBackground.setImageBitmap(null);
                HideMessagingOptions();
            }
        });

        linearLayoutOptionDeleteMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogDelete dialogDelete = new AlertDialogDelete(activity, Text_Delete_Messages, Text_Delete_All_Messages);
                dialogDelete.Show();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                OptionPressChangeColour(v, event);
                return false;
            }
        });

        linearLayoutOptionAddContact.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                OptionPressChangeColour(v, event);
                return false;
            }
        });

        linearLayoutOptionLoudspeaker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                OptionPressChangeColour(v, event);
                return false;
            }
        });

        linearLayoutOptionNotifications.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                OptionPressChangeColour(v, event);
                return false;
            }
        });

        linearLayoutOptionSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                OptionPressChangeColour(v, event);
                return false;
            }
        });

        linearLayoutOptionSetBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                OptionPressChangeColour(v, event);
                return false;
            }
        });

        linearLayoutOptionRemoveBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                OptionPressChangeColour(v, event);
                return false;
            }
        });

        linearLayoutOptionDeleteMessages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                OptionPressChangeColour(v, event);
                return false;
            }
        });

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleOptionsMenu();
                if (linearLayoutGroupMenu.getVisibility() == View.VISIBLE) {
                    buttonGroupOptions.performClick();
                }
            }
        });

        buttonMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (GroupTextMessage.IsGroupMessage(ContactUserext)) {
                    buttonGroupOptions.performClick();
                    HideMessagingOptions();
                }
                return true;
            }
        });

        imageViewMessageContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                if (!isGroupMessage) {
                    String formattedUserext = Session.RemoveInvalidLongDigits(ContactUserext);
                        Long userextLong = Long.valueOf(formattedUserext);
                        MessagesActivityCheckIfRegisteredTask checkIsRegistered = new MessagesActivityCheckIfRegisteredTask(userextLong);
                        checkIsRegistered.Execute();
                }
                } catch ( NumberFormatException ex) {
                    Session.logMessage(logTag, "Userext was not a valid number", ex);
                }
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackPressed();
            }
        });

        imageButtonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallContact(ContactUserext);
            }
        });

        relativeLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackPressed();
            }
        });

        buttonInviteToGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InviteToGroup();
            }
        });

        textViewInviteToGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InviteToGroup();
            }
        });

        buttonLeaveGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            AlertDialogConfirmCancelLeaveGroup confirmLeaveGroup = new AlertDialogConfirmCancelLeaveGroup(MessagesActivity.activity, AppStrings.Text_Leave_Group, "");
            confirmLeaveGroup.Show();
            }
        });

        buttonShowStickersMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopulateStickers();
                if (!Session.IsCallInProgress()) {
                    if (linearLayoutStickersMenu.getVisibility() == View.VISIBLE) {
                        ShowStickersMenu(false);
                    } else {
                        ShowStickersMenu(true);
                    }
                }
            }
        });

        buttonShowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Session.IsCallInProgress()) {
                    if (linearLayoutFloatingMenu.getVisibility() == View.VISIBLE) {
                        ShowFloatingMenu(false);
                    } else {
                        ShowFloatingMenu(true);
                    }
                }
            }
        });

        buttonGroupOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (MessagesActivity.linearLayoutGroupMenu.getVisibility() == View.VISIBLE) {
            		linearLayoutGroupMenu.setVisibility(View.GONE);
            		linearLayoutMessagingOptions.setVisibility(View.GONE);
            		expandableListGroupMembers.setAdapter((ExpandableListAdapter)null);
            	} else {
                    String permissionString = Session.GetPermissionStringFromGroupPrettyName(groupPrettyName);
                    if (Strings.isNullOrEmpty(permissionString)) {
                        // we dont have permissions for this group so update it.
                        GroupMembershipsCheckerTask checker = new GroupMembershipsCheckerTask(MessagesActivity.activity,
                                Long.valueOf(GetContactUserext()), groupPrettyName);
                        checker.Execute();
                    }

                    GetGroupMembers(buttonInviteToGroup, textViewInviteToGroup);
            		linearLayoutGroupMenu.setVisibility(View.VISIBLE);
            	}
            }
        });

        /****************
         * Filter Text *
         ****************/
        editTextFilter.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    ToggleShowSearch();
                }
                return false;
            }
        });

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
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
                Filter();
            }

        });

        editTextMessage.addTextChangedListener(new TextWatcher() {
            private static final long MIN_TYPING_INTERVAL = 6 * 1000;

            private long nextTypingMessage = new Date().getTime();

            @Override
            public void afterTextChanged(Editable s) {
                if (checkBoxSendSMS.isChecked()) {
                    SetSMSCount();
                }
                SetButtonIcon();

                if (!Preferences.getBoolean(Preference.SendTypingAndSeenSet)) {
                    Preferences.setBoolean(Preference.SendTypingAndSeen, true);
                    Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
                }

                // every x seconds send a typing message if the typing preference is set to true
                long now = new Date().getTime();
                if (Preferences.getBoolean(Preference.SendTypingAndSeen) &&
                    isCanSendTyping() &&
                    !ContactUserext.startsWith("009991") &&
                    Strings.isNotNullAndNotEmpty(editTextMessage.getText().toString()) &&
                    now > nextTypingMessage &&
                    ViewContactActivity.isNotAnEmailAddress(ContactUserext))
                {
                    nextTypingMessage = now + MIN_TYPING_INTERVAL;
                    UploadTypingOrSeen(true, Strings.isNotNullAndNotEmpty(groupPrettyName));
                    setCanSendTyping(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        editTextFilterContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                String newUserext = text.toString();
                MessagesActivity.SetContactUserext(newUserext);
                PopulateList(constraint, MessageUpdateContext.Updating_From_Conversation_List);
            }
        });

        buttonClearSearch = (Button)view.findViewById(R.id.buttonClearSearch);
        buttonClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextFilter.setText("");
            }
        });

        checkBoxSendSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                int unsentMessages = GetUnsentMessagesCount();
                /* Update the state of the unsent messages for
                * this chat with the given boolean value.
                */
                Session.UpdateChatUnsentMessages(ConversationId, unsentMessages, isChecked);
            }
        });

        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (checkBoxSendSMS.isChecked()) {
                    SetSMSCount();
                }
                SetButtonIcon();
            }
        });

        editTextMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    HideMessagingOptions();
                }
            }
        });

        linearLayoutSendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // nothing is sent while the userext is "00"
                if (!ContactUserext.equals("00")) {
                    SendMessage();
                }
                return true;
            }
        });

        buttonOptionVoicemail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean handled = true;
                if (CancelCurrentOnTouch()) {
                    handled = false;
                } else {
                    if (!Session.IsCallInProgress()) {
                        HideMessagingOptions();
                        RecordVoicemail(true);
                        isAutoSend = true;
                    }
                }
                return handled;
            }
        });

        buttonOptionVoicemail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;
                switch( event.getAction() )
                {
                case MotionEvent.ACTION_DOWN:
                    isAutoSend = false;
                    handled = CancelCurrentOnTouch();
                	break;

                case MotionEvent.ACTION_UP:
                    if (isAutoSend && newVoicemailFilename != null && !(newVoicemailRowId == -1))
                    {
                        MinimiseSendOptions();
                        CancelCurrentOnTouch();
                        SendVoicemail(newVoicemailRowId);
                        newVoicemailFilename = null;
                        newVoicemailRowId = -1;
                    }
                    break;
                }
                return handled;
            }
        });

        buttonOptionMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MinimiseSendOptions();
                ShowKeyboard();
                ShowSendMessage(true);
            }
        });

        buttonOptionSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MinimiseSendOptions();
                ShowKeyboard();
                ShowSendSMSWithKeyBoard();
            }
        });

        buttonOptionVoicemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MinimiseSendOptions();
                RecordVoicemail(false);
            }
        });

        buttonOptionCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TakePicture();
                MinimiseSendOptions();
                ShowSendMessage(false);
            }
        });

        buttonOptionVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptureVideo();
                MinimiseSendOptions();
                ShowSendMessage(false);
            }
        });

        buttonOptionGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPicture();
                ShowSendMessage(false);
                MinimiseSendOptions();
            }
        });

        buttonOptionVideoGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectVideo();
                ShowSendMessage(false);
                MinimiseSendOptions();
            }
        });

        buttonOptionLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendLocation(true);
                ShowSendMessage(true);
                MinimiseSendOptions();
            }
        });

        buttonOptionSendFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickFile();
                ShowSendMessage(false);
                MinimiseSendOptions();
            }
        });

        imageViewSendPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClearUploadImage();
            }
        });

        imageViewSendVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClearUploadVideo();
            }
        });

        textViewSendAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClearUploadFile();
            }
        });

        linearLayoutContactInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GroupTextMessage.IsGroupMessage(ContactUserext)) {
                    if (ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
                        CallContact(ContactUserext);
                    }
                }
            }
        });

        DrawableNoSticker = getResources().getDrawable(R.drawable.no_sticker);

        drawableLoudspeakerOn = getResources().getDrawable(R.drawable.in_call_loudspeaker_on_messaging);
        drawableLoudspeakerOff = getResources().getDrawable(R.drawable.in_call_loudspeaker_off_messaging);
        drawableNotificationsOn = getResources().getDrawable(R.drawable.notification_on);
        drawableNotificationsOff = getResources().getDrawable(R.drawable.notification_off);
    }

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

	public static void ClearBackground()
	{
		String userExt = ContactUserext;
		long chatId = Session.GetConversationId(userExt);
		Cursor cursor = null;
		try 
		{
			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();
					
			if (ViewContactActivity.isAnEmailAddress(userExt))
				userExt = ContactUserext;
			else
				userExt = ServerHub.callDetails.CompleteInboundPhoneNumber(userExt);
			
			String sql = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + chatId;
			cursor = sqlDb.rawQuery(sql, null);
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
						groupMembers.add(userExt);
						boolean isGroupAdmin = false;
						for( String DID : groupMembers)
						{
							try
							{
								long otherUserExt = Long.valueOf(DID);
								int permissionNum = permissionsMap.get(otherUserExt);
								isGroupAdmin = RouteCategory.isPriviliged(permissionNum);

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

	public void CallContact(String contactUDID)
	{
		if (!MainActivity.AlertNoCredit(this, null, contactUDID) && !PromptForCountryCode(contactUDID))
		{
			MainActivity.CreateCall(this, contactUDID, true);
		}
	}

	public static void SaveContact(String number, Activity parent)
	{
		Session.contactsChanged = true;
		Session.ClearContactIdCache();

		String contactUDID = number;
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

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent))
		{
			startActivityForResult(Intent.createChooser(intent, AppStrings.Text_Choose_Background), ACTION_SELECT_BACKGROUND);
		}
	}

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

		newImageSaveFileName = RawDataMessageSegment.GenerateImageFilename(".jpeg");
		if( newImageSaveFileName == null)
			Session.logMessage(logTag, "null filename when creating file name!");

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), newImageSaveFileName)));

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent))
		{
			startActivityForResult(intent, ACTION_TAKE_PICTURE);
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
			startActivityForResult(Intent.createChooser(intent, Text_Select_Picture), ACTION_SELECT_PICTURE);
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
			startActivityForResult(Intent.createChooser(intent, isGroup ? AppStrings.Text_Send_Group_Picture : AppStrings.Text_Send_My_Picture),
					isGroup ? ACTION_SEND_GROUP_PICTURE : ACTION_SEND_MY_PICTURE);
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
			startActivityForResult(Intent.createChooser(intent, Text_Select_Video), ACTION_SELECT_VIDEO);
		}
	}

	public static boolean CheckArrayFitsInMemory(long arraySize)
	{
		long nativeHeapSize = Debug.getNativeHeapAllocatedSize();
		long managedHeapSize = Runtime.getRuntime().maxMemory();
		final double heapPercentageForQuicktime = 0.1;
		final double heapPercentageWeAreWillingToUse = Math.max(1024.0 * 1024 * 4, managedHeapSize * heapPercentageForQuicktime);
		final double maxSizeWeAreWillingToUse = nativeHeapSize + heapPercentageWeAreWillingToUse;
		long newSize = arraySize + (long)maxSizeWeAreWillingToUse;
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
		// Captured video is capped at 512 KB, given as a long, as the camera reads it.
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 512*1024L);

		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(intent))
		{
			startActivityForResult(intent, ACTION_TAKE_VIDEO);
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
			startActivityForResult(Intent.createChooser(intent, "Select a file to send:"), ACTION_PICK_FILE);
		}
	}

	protected void HandleSharedFile(String filePath)
	{
		if(filePath != null)
		{
			String fileType = URLConnection.guessContentTypeFromName(filePath);
			
			if(fileType != null)
			{
				if(fileType.equalsIgnoreCase("image/jpeg"))
				{
					Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(filePath, 180);
					SetUploadPicture(bitmap, filePath, false);
				}
				else if(fileType.equalsIgnoreCase("image/png"))
				{
					Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(filePath, 180);
					SetUploadPicture(bitmap, filePath, false);
				}
				else if(fileType.equalsIgnoreCase("video/mp4"))
				{
					SetUploadVideo(filePath, false);
				}
				else
				{
					SetUploadFile(filePath);
				}
			}
		}
	}

	protected int GetImageRotation(String filename)
	{
		if(filename == null)
		{
			Session.logMessage(logTag, "No filename returned from the camera!");
			return -2;
		}
		// Short pause before querying the media store
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Session.logMessage(logTag, "Sleep error", e);
		}
		
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DISPLAY_NAME}, MediaStore.Images.Media.DISPLAY_NAME+"=?", new String[]{filename}, MediaStore.Images.Media.DATE_ADDED + " desc");
		
		if(cursor != null && cursor.getCount() != 0){
			while(cursor.moveToNext()){
				int rotation = cursor.getInt(0);
				if(rotation > 0){
					return rotation;
				}
			}
		}
		return -1;
		
	}

	protected Bitmap CorrectRotatedBitmap(Bitmap bitmap, String filename)
	{
		int rotation = GetImageRotation(filename);
		
		Session.logMessage("MessagesActivity", "Rotation Value: " + rotation);
		if(rotation > 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + filename;
			
			FileOutputStream fos;
			
			try {
				fos = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (Exception e) {
				Session.logMessage(logTag, "Saving Bitmap Error", e);
			}
		}
		return bitmap;
	}
	public void AddPictureToGallery(String filename)
	{
		String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + filename;
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(filePath);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		
		this.sendBroadcast(mediaScanIntent);
		
		if(!CheckArrayFitsInMemory(file.length()))
		{
			MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
		}
		else
		{
			Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(filePath, 180);
			
			bitmap = CorrectRotatedBitmap(bitmap, filename);
			SetUploadPicture(bitmap, filePath, true);
		}
	}
	/** (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    if(ContactUserext == null)
	    {
		    String userext = Preferences.getString(Preference.ContactUserext);
		    if(userext == null)
		    {
		    	MainActivity.ShowMessageError(this, Error_Not_Found);
		    	return;
		    }
		    ContactUserext = userext;
	    }
	    
	    if(resultCode == Activity.RESULT_OK)
	    {
	    	editTextMessage.setBackgroundColor(ColourLightGrey);
	    	
			if(requestCode == ACTION_GET_MAP_LOCATION)
			{
				// Location
				editTextMessage.setText("LOCA");
			}
			else if(requestCode == ACTION_TAKE_PICTURE)
			{
				// Now we need to add the picture to the media database
				if(this.newImageSaveFileName == null)
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
				
				AddPictureToGallery(this.newImageSaveFileName);
			}
			else if(requestCode == ACTION_SELECT_PICTURE)
			{ 
				if(data != null)
		    	{	
			        Uri selectedImageUri = data.getData();
			        String selectedImagePath = HandleSelectedImage(selectedImageUri);
			        Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(selectedImagePath, 220);
			        SetUploadPicture(bitmap, selectedImagePath, true);
		    	}
			}
			else if(requestCode == ACTION_SEND_MY_PICTURE)
			{
				if(data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);

					MessagingSendMyPictureTask sendMyPictureTask = new MessagingSendMyPictureTask(this, selectedImagePath, false,
							true, false);
					sendMyPictureTask.Execute();
				}
			}
			else if(requestCode == ACTION_SEND_GROUP_PICTURE)
			{
				if(data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);

					MessagingSendMyPictureTask sendGroupPictureTask = new MessagingSendMyPictureTask(this, selectedImagePath, true,
							true, true);
					sendGroupPictureTask.Execute();
				}
			}
			else if(requestCode == ACTION_TAKE_VIDEO)
			{
				if(data != null)
		    	{	
			        Uri pathToVideo = data.getData();
			        String selectedVideoPath = Convert.GetFilePathFromURI(this, pathToVideo);
			        SetUploadVideo(selectedVideoPath, true);
		        }
		        else
		        {
		        	Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
		        }
			}
			else if(requestCode == ACTION_SELECT_VIDEO)
			{
				if(data != null)
				{   
					Uri uriSelectedImage = data.getData();
					String selectedImagePath = uriSelectedImage.getPath();
					String filepath = Convert.GetFilePathFromURI(this, uriSelectedImage);
					if(filepath != null) {
						selectedImagePath = filepath;
					}
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						filepath = Session.GetKitKatPathFromURI(this, uriSelectedImage);
					    if(filepath != null) {
					       selectedImagePath = filepath;
					    }
					}
					
					SetUploadVideo(selectedImagePath, true);
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
			}
			else if(requestCode == ACTION_PICK_FILE)
			{
				
				if(data != null)
				{
					Uri selectedFileUri = data.getData();
					String selectedFilePath = FileUtils.getPath(this, selectedFileUri);
					if(selectedFilePath != null)
					{
						SetUploadFile(selectedFilePath);
					}
					else
					{
						String filepath = Convert.GetFilePathFromURI(this, selectedFileUri);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							String kitKatFilePath = Session.GetKitKatPathFromURI(this, selectedFileUri);
						    if(kitKatFilePath != null) {
						       filepath = kitKatFilePath;
						    }
						}
						if(filepath != null)
						{
							SetUploadFile(filepath);
						}
						else
						{
							filepath = data.getData().getPath();
							
							Session.logMessage(logTag, "AlternateFilePath: "+filepath);
							
							if(filepath != null)
							{
								SetUploadFile(filepath);
							}
							else
							{
								Session.logMessage(logTag, "Bad filepath.");
								Toast.makeText(this, "Invalid File Name", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error + 1, Toast.LENGTH_SHORT).show();
				}
			}
			else if(requestCode == ACTION_SELECT_BACKGROUND)
			{
				// Conversation background
				if(data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);
					
					Session.AddStyle(ContactUserext, "ConversationBackground", selectedImagePath);
					
					ApplyBackground(selectedImagePath);
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
			}
	    }
	}

	protected String HandleSelectedImage(Uri selectedImageUri)
	{
		String fileManagerString = selectedImageUri.getPath();
        String selectedImagePath = Convert.GetFilePathFromURI(this, selectedImageUri);
        if(selectedImagePath == null) {
        	selectedImagePath = fileManagerString;
        }
        
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String mediapath = Session.GetKitKatPathFromURI(this, selectedImageUri);
		    if(mediapath != null) {
		       selectedImagePath = mediapath;
		    }
		}
		
		return selectedImagePath;
	}

	protected void ApplyBackground(String path)
	{
		listViewMessages.setBackgroundColor(Color.TRANSPARENT);
		imageViewBackground.setImageBitmap(V2_DataMessageUploader.DecodeBitmap(path, 1440));
	}

	protected void SetUploadPicture(Bitmap bitmap, final String path, boolean runAsynchronously)
	{
		File file = new File(path);
		
		if(!CheckArrayFitsInMemory(file.length()))
		{
			MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
		}
		else
		{
			// Let the preview handler load the picture after a short delay
			if(runAsynchronously)
			{
				ScheduledExecutorService worker = 
					  Executors.newSingleThreadScheduledExecutor();
	
					Runnable task = new Runnable(){
	
						@Override
						public void run() {
							Message msg = Message.obtain();
							Bundle bundle = new Bundle();
							bundle.putString("path", path);
				        	msg.setData(bundle);
				        	imagePreviewHandler.sendMessage(msg);
				        }
					};
					
					worker.schedule(task, 500, TimeUnit.MILLISECONDS);
			}
			else
			{
				imageViewSendPicture.setVisibility(View.VISIBLE);
				imageViewSendPicture.setImageBitmap(bitmap);
				imageViewSendPicture.setTag(path);
			}
			
	        SetButtonIcon();
		}
	}

	protected void SetUploadVideo(final String path, boolean setAsynchronously)
	{
		File file = new File(path);
		
		if(!CheckArrayFitsInMemory(file.length()))
		{
			MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
		}
		else
		{
			if(setAsynchronously)
			{
				ScheduledExecutorService worker = 
					  Executors.newSingleThreadScheduledExecutor();
	
					Runnable task = new Runnable(){
	
						@Override
						public void run() {
								activity.runOnUiThread(new Runnable()  {
									
									@Override
									public void run() {
										try {
											Bitmap bmp = Bitmap.createScaledBitmap(
													ThumbnailUtils.createVideoThumbnail(
															path, MediaStore.Video.Thumbnails.MINI_KIND), 
															220, 220, false);
											
											if(bmp != null)
											{
												imageViewSendVideo.setImageBitmap(bmp);
												imageViewSendVideo.setVisibility(View.VISIBLE);
												imageViewSendVideo.setTag(path);
												
											}
											else
											{
												Toast.makeText(activity, AppStrings.TEXT_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
											}
										} catch (Exception e) {
											Toast.makeText(activity, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
										}
									}
								});
							
				        }
					};
					
					worker.schedule(task, 500, TimeUnit.MILLISECONDS);
			}
			else
			{
				Bitmap bmp = Bitmap.createScaledBitmap(
						ThumbnailUtils.createVideoThumbnail(
								path, MediaStore.Video.Thumbnails.MINI_KIND), 
								220, 220, false);
					
					imageViewSendVideo.setImageBitmap(Bitmap.createScaledBitmap(bmp, 
							220, 220, false));
					imageViewSendVideo.setVisibility(View.VISIBLE);
					imageViewSendVideo.setTag(path);
			}
			
	        SetButtonIcon();
		}
	}

	protected void SetUploadFile(String path)
	{
		File file;
		
		file = new File(path);
		
		textViewSendAttachment.setTag(path);
		textViewSendAttachment.setVisibility(View.VISIBLE);
		textViewSendAttachment.setText(file.getName());
		
		SetButtonIcon();
	}

	protected void UploadGPSMessage(double Lat, double Lng, int Quality, String MyMessageText, boolean isReady)
	{
		
			Calendar cal = GregorianCalendar.getInstance();
			
			String temptime = Convert.GetGMTString(cal);
			String MyMessage = MyMessageText;
			byte MessageType = DataMessageSegmentType.GpsCoords.getProtocolValue();
			String path = String.valueOf(Lat) + ";" + 
					String.valueOf(Lng) + ";" +				
					String.valueOf(Quality);
			
			if(isReady)
			{
				if(isGroupMessage)
				{
					GroupTextMessage TxtMsg = new GroupTextMessage(ContactUserext, 1, MyMessage, MessageType, temptime,
							5, true, path, "", DataMessageId.createToken(), 0, false);
					
					long DbRow = Session.WriteMessageToDb(TxtMsg, groupPrettyName);
					
					V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
					loader.setGroupId(Long.valueOf(groupId));
					loader.setPrettyName(groupPrettyName);
					loader.Execute(new Void[0]);
				}
				else
				{
					IDbMessage TxtMsg = new DbMessage(ContactUserext, 1, MyMessage, MessageType, temptime,
							5, true, path, "", DataMessageId.createToken(), 0, false);
					
					long DbRow = Session.WriteMessageToDb(TxtMsg);
					
					V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
					loader.Execute(new Void[0]);
				}
			}
			else
			{
				if(isGroupMessage)
				{
					GroupTextMessage TxtMsg = new GroupTextMessage(ContactUserext, 1, MyMessage, MessageType, temptime,
							5, true, path, "", DataMessageId.createToken(), 0, false);
					
					Session.WriteMessageToDb(TxtMsg, groupPrettyName);
				}
				else
				{
					Session.WriteMessageToDb(new DbMessage(ContactUserext, 1, MyMessage, MessageType, temptime,
							4, true, path, "", DataMessageId.createToken(), 0, false));
				}
			}
			
			UpdateScreen();
	}

	protected void UploadSticker(Sticker sticker)
	{
		linearLayoutStickersMenu.setVisibility(View.GONE);
		String path = sticker.GetImageFilePath();
		byte MessageType = DataMessageSegmentType.Sticker.getProtocolValue();
		String MyMessage = sticker.GetText();
		
		Calendar cal = GregorianCalendar.getInstance();
		
		String temptime = Convert.GetGMTString(cal);
		
		if(isGroupMessage)
		{
			GroupTextMessage TxtMsg = new GroupTextMessage(ContactUserext, 1, 
					MyMessage, MessageType, temptime, 5, true, 
					path, "", DataMessageId.createToken(), 0, false);
			
			long DbRow = Session.WriteMessageToDb(TxtMsg, groupPrettyName);
			
			V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
			loader.setGroupId(Long.valueOf(groupId));
			loader.setPrettyName(groupPrettyName);
			
			loader.AddSticker(sticker);
			loader.Execute(new Void[0]);
		}
		else
		{
			IDbMessage TxtMsg = new DbMessage(ContactUserext, 1, 
					MyMessage, MessageType, temptime, 5, true, 
					path, "", DataMessageId.createToken(), 0, false);
			
			long DbRow = Session.WriteMessageToDb(TxtMsg);
			
			V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
			loader.AddSticker(sticker);
			loader.Execute(new Void[0]);
		}
		
		UpdateScreen();
		ClearUploadImage();
		
	}

	protected void UploadPicture()
	{
		if(imageViewSendPicture == null)
			return;
		if(imageViewSendPicture.getTag() == null)
			return;
		
		String path = (String) imageViewSendPicture.getTag();
		int dotIndex = path.lastIndexOf('.');
		String fileend = dotIndex >= 0 ? path.substring(dotIndex) : "";
		byte MessageType = DataMessageSegmentType.Unknown.getProtocolValue();
		String MyMessage = "";
		if(fileend.equalsIgnoreCase(".jpg") || fileend.equalsIgnoreCase(".jpeg"))
		{
			MessageType = DataMessageSegmentType.Jpeg.getProtocolValue();
			MyMessage = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		}
		else if(fileend.equalsIgnoreCase(".png"))
		{
			MessageType = DataMessageSegmentType.Png.getProtocolValue();
			MyMessage = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		}
		else if(fileend.equalsIgnoreCase(".mp4"))
		{
			MessageType = DataMessageSegmentType.Mp4.getProtocolValue();
			MyMessage = Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO);
		}
		else
		{
			MainActivity.ShowMessageError(this, AppStrings.Error_Not_Allowed);
			return;
		}

		Calendar cal = GregorianCalendar.getInstance();
		String temptime = Convert.GetGMTString(cal);
		
		if(isGroupMessage)
		{
			GroupTextMessage TxtMsg = new GroupTextMessage(ContactUserext, 1,
					MyMessage, MessageType, temptime,
					5, true,
					path, "", DataMessageId.createToken(), 0, false);

			long DbRow = Session.WriteMessageToDb(TxtMsg, groupPrettyName);

			V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
			loader.setGroupId(Long.valueOf(groupId));
			loader.setPrettyName(groupPrettyName);
			loader.Execute(new Void[0]);
		}
		else
		{
			IDbMessage TxtMsg = new DbMessage(ContactUserext, 1,
					MyMessage, MessageType, temptime,
					5, true,
					path, "", DataMessageId.createToken(), 0, false);
			long DbRow = Session.WriteMessageToDb(TxtMsg);
			V2_DataMessageUploader loader = new DataMessageUploaderMessaging(this, DbRow, TxtMsg, TxtMsg.getMessageId());
			loader.Execute(new Void[0]);
		}

		UpdateScreen();
		ClearUploadImage();
	}

	protected void UploadSendMyPicture(String path,
			boolean isGroupPicture,
			boolean updateMessageDatabase,
			boolean isSendingGroupProfilePicture)
	{
		UploadSendMyPicture(path, isGroupPicture, -1, updateMessageDatabase, isSendingGroupProfilePicture);
	}

	protected void UploadSendMyPicture ( final String filename, boolean isGroup, long sender, boolean isRefresh, final boolean isSendingGroupProfilePicture ) {
		byte        	pictureMessageType;
		String         	messageBody;

		final Activity	thisActivity = this;
		
		String extension = filename.substring ( filename.lastIndexOf ('.'));

		byte messageType = DataMessageSegmentType.MetaData.getProtocolValue();

		

		if ( extension.equalsIgnoreCase(".jpg" ) || extension.equalsIgnoreCase(".jpeg" ) ) {
			pictureMessageType = DataMessageSegmentType.Jpeg.getProtocolValue();
			messageBody = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		} else if ( extension.equalsIgnoreCase(".png" ) ) {
			pictureMessageType = DataMessageSegmentType.Png.getProtocolValue();
			messageBody = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.ShowMessageError( thisActivity, AppStrings.Error_Not_Allowed );
				}
			});
			return;
		}		

		Calendar calendar =  GregorianCalendar.getInstance();
    	String messageTimeUTC = Convert.GetGMTString(calendar);

		if(isGroupMessage)
		{
			GroupTextMessage groupTextMessage = new GroupTextMessage( 		sender > 0 ? String.valueOf(sender) : ContactUserext,
					 												1,
					 												messageBody,
					 												messageType,
					 												messageTimeUTC,
					 												5,
					 		 										true, 
					 		 										filename,
					 		 										"",
					 		 										DataMessageId.createToken(),
					 												0,
					 												false);
			
			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, 0, groupTextMessage, groupTextMessage.getMessageId());
			dataMessageUploaderMessaging.setGroupId(Long.valueOf(groupId));
			dataMessageUploaderMessaging.setPrettyName(groupPrettyName);
			dataMessageUploaderMessaging.setPictureMessageType(pictureMessageType);
			dataMessageUploaderMessaging.setIsSendingGroupProfilePicture(isSendingGroupProfilePicture);
			
			long userext = Long.parseLong(Session.ReplaceInvalidDigits(MessagesActivity.GetContactUserext()));
			if (isGroup == false)
				userext = Session.getAliasMappedToUserExt(Preferences.getLong (Preference.UserExt));

			dataMessageUploaderMessaging.SetMetaData(userext);
			dataMessageUploaderMessaging.Execute();	
		} else {	// !isGroupMessage
			IDbMessage message = new DbMessage( 	sender > 0 ? String.valueOf(sender) : ContactUserext,
												1,
												messageBody,
												messageType,
												messageTimeUTC,
												5,
		 										true, 
		 										filename,
		 										"",
		 										DataMessageId.createToken(),
												0,
				 								false);

			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging( this, 0, message, message.getMessageId() );
			dataMessageUploaderMessaging.setPictureMessageType(pictureMessageType);
			long userext = Long.parseLong(Session.ReplaceInvalidDigits(MessagesActivity.GetContactUserext()));
			if (isGroup == false){
				NodeRequestHelper helper = new NodeRequestHelper();
				String callerId = helper.GetCallerId(userext);
				if (Strings.isNotNullAndNotWhitespace(callerId))
					userext =  Long.valueOf(callerId);
				else
					userext=(Preferences.getLong (Preference.UserExt));
			}
			dataMessageUploaderMessaging.SetMetaData((userext));
			dataMessageUploaderMessaging.setIsSendingGroupProfilePicture(isSendingGroupProfilePicture);
			dataMessageUploaderMessaging.Execute();	
		}
		if (isRefresh)
			UpdateScreen();	
	}

	protected void UploadTypingOrSeen (boolean typingAndSeen, boolean isGroup ) {
		String         	messageBody;

		byte messageType = DataMessageSegmentType.TypingOrSeen.getProtocolValue();

		messageBody = "";

		Calendar calendar =  GregorianCalendar.getInstance();
    	String messageTimeUTC = Convert.GetGMTString(calendar);

		if(isGroupMessage)
		{
			GroupTextMessage groupTextMessage = new GroupTextMessage( 		ContactUserext,
					 												1,
					 												messageBody,
					 												messageType,
					 												messageTimeUTC,
					 												5,
					 		 										true, 
					 		 										"",
					 		 										"",
					 		 										DataMessageId.createToken(),
																	0,
																	false);
			
			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, 0, groupTextMessage, groupTextMessage.getMessageId());
			dataMessageUploaderMessaging.setGroupId(Long.valueOf(groupId));
			dataMessageUploaderMessaging.setPrettyName(groupPrettyName);
			dataMessageUploaderMessaging.SetTypingAndSeen(typingAndSeen);
			dataMessageUploaderMessaging.Execute();	
		} else {	// !isGroupMessage
			IDbMessage message = new DbMessage( 	ContactUserext,
												1,
												messageBody,
												messageType,
												messageTimeUTC,
												5,
		 										true, 
		 										"",
		 										"",
		 										DataMessageId.createToken(),
												0,
												false);

			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging( this, 0, message, message.getMessageId() );
			
			dataMessageUploaderMessaging.SetTypingAndSeen(typingAndSeen);
			dataMessageUploaderMessaging.Execute();	
		}
		UpdateScreen();	
	}
	
	public void UploadRecallMessage (long recallId, boolean isGroup ) {
		String         	messageBody;

		byte messageType = DataMessageSegmentType.RecallMessage.getProtocolValue();

		messageBody = "";

		Calendar calendar =  GregorianCalendar.getInstance();
    	String messageTimeUTC = Convert.GetGMTString(calendar);

		if(isGroupMessage)
		{
			GroupTextMessage groupTextMessage = new GroupTextMessage( 		ContactUserext,
					 												1,
					 												messageBody,
					 												messageType,
					 												messageTimeUTC,
					 												5,
					 		 										true, 
					 		 										"",
					 		 										"",
					 		 										DataMessageId.createToken(),
																	0,
																	false);
			
			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, 0, groupTextMessage, groupTextMessage.getMessageId());
			dataMessageUploaderMessaging.setGroupId(Long.valueOf(groupId));
			dataMessageUploaderMessaging.setPrettyName(groupPrettyName);
			dataMessageUploaderMessaging.setRecallMessageId(recallId);
			dataMessageUploaderMessaging.Execute();	
		} else {	// !isGroupMessage
			IDbMessage message = new DbMessage( 	ContactUserext,
												1,
												messageBody,
												messageType,
												messageTimeUTC,
												5,
		 										true, 
		 										"",
		 										"",
		 										DataMessageId.createToken(),
												0,
												false);

			DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging( this, 0, message, message.getMessageId() );
			dataMessageUploaderMessaging.setRecallMessageId(recallId);
			
			dataMessageUploaderMessaging.Execute();	
		}
		UpdateScreen();	
	}
	
	protected void UploadVideo ( ) {
		if (imageViewSendVideo == null)
			return;
		if (imageViewSendVideo.getTag() == null)
			return;

		long	rowId=0; 

		String filename = ((String)imageViewSendVideo.getTag());
		V2_DataMessageUploader dataMessageUploader; 

		Calendar calendar =  GregorianCalendar.getInstance();
		String messageTimeUTC = Convert.GetGMTString(calendar);



		if(isGroupMessage) 
		{
			GroupTextMessage groupTextMessage = new GroupTextMessage(			ContactUserext, 
																1, 
																Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO),
																DataMessageSegmentType.Mp4.getProtocolValue(),
																messageTimeUTC, 
																5, 
																true,
																filename,
																"", 
																DataMessageId.createToken(),
																0,
																false);
			
			rowId = Session.WriteMessageToDb(groupTextMessage, groupPrettyName);
			
			dataMessageUploader = new DataMessageUploaderMessaging(this, rowId, groupTextMessage, groupTextMessage.getMessageId()); 
			dataMessageUploader.setGroupId(Long.valueOf(groupId));
			dataMessageUploader.setPrettyName(groupPrettyName);
			dataMessageUploader.Execute();
		}
		else 
		{
			IDbMessage message = new DbMessage(			ContactUserext, 
					 									1, 
														Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO),
														DataMessageSegmentType.Mp4.getProtocolValue(),
														messageTimeUTC, 
														5, 
														true, 
														filename,
														"",
														DataMessageId.createToken(),
														0,
														false);

			rowId = Session.WriteMessageToDb(message);
			
			dataMessageUploader = new DataMessageUploaderMessaging(this, rowId, message, message.getMessageId() ); 
			dataMessageUploader.Execute();	
		}
		UpdateScreen();	

		ClearUploadVideo();
	} 

	protected void UploadFile() {
		if (textViewSendAttachment == null)
			return;

		if (textViewSendAttachment.getTag() == null)
			return;

		String filename = ((String)textViewSendAttachment.getTag());

		File file = new File(filename);
		long length = file.length();

		if(!CheckArrayFitsInMemory(length))
		{
			MainActivity.ShowMessageError( this, AppStrings.Error_Exceeded_Max_Upload_File_Size );
			return ;
		}

		String messageTimeUTC = Convert.GetGMTString(GregorianCalendar.getInstance());

		if(isGroupMessage)
		{
			GroupTextMessage groupTextMessage = new GroupTextMessage(ContactUserext,
																     1,
																     Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE),
																     DataMessageSegmentType.Binary.getProtocolValue(),
																     messageTimeUTC,
																     5,
																     true,
																     filename,
																     "",
																     DataMessageId.createToken(),
																		0,
																	false);
			
			long rowId = Session.WriteMessageToDb(groupTextMessage, groupPrettyName);
			V2_DataMessageUploader dataMessageUploader = new DataMessageUploaderMessaging(this, rowId, groupTextMessage, groupTextMessage.getMessageId()); 
			dataMessageUploader.setGroupId(Long.valueOf(groupId));
			dataMessageUploader.setPrettyName(groupPrettyName);
			dataMessageUploader.Execute();
		}
		else
		{
			IDbMessage message = new DbMessage(ContactUserext,
					 						  1,
										      Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE),
										      DataMessageSegmentType.Binary.getProtocolValue(),
										      messageTimeUTC,
										      5,
										      true,
										      filename,
										      "",
										      DataMessageId.createToken(),
												0,
												false);

			long rowId = Session.WriteMessageToDb(message);
			V2_DataMessageUploader dataMessageUploader = new DataMessageUploaderMessaging(this, rowId, message, message.getMessageId());
			dataMessageUploader.Execute(); 			
		}
		ClearUploadFile();
	}

	protected void ClearUploadImage () {
		imageViewSendPicture.setTag (  null );
		imageViewSendPicture.setImageBitmap ( null );
		imageViewSendPicture.setVisibility ( View.GONE );
	}

	protected void ClearUploadVideo () {
		imageViewSendVideo.setTag (  null );
		imageViewSendVideo.setImageBitmap ( null );
		imageViewSendVideo.setVisibility ( View.GONE );
	}

	protected void ClearUploadFile() {
	  textViewSendAttachment.setTag( null );
	  textViewSendAttachment.setText("");
	  textViewSendAttachment.setVisibility( View.GONE );
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessagesActivity.activity= this;
        setContentView(R.layout.messaging);
        View view = this.findViewById(android.R.id.content);
        
        CreateView (view);

        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("EXTRA_CONTACT_USEREXT")) {
                String userext = savedInstanceState.getString("EXTRA_CONTACT_USEREXT");
                SetContactUserext (userext);
        	}
        }
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("SAVE_FILENAME")) {
        		newImageSaveFileName = savedInstanceState.getString("SAVE_FILENAME");
        	}
        }
        
        //Volume keys control the voice call stream
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        
        Text_Undelivered = getResources().getString(R.string.Text_Undelivered);   
        Text_Units = getResources().getString(R.string.Text_Units);   
        Text_Please_Wait = getResources().getString(R.string.Text_Please_Wait);   
        Text_Delete_Message = getResources().getString(R.string.Text_Message_Options);   
        Text_Delete = getResources().getString(R.string.Text_Delete);   
        Text_Delete_Messages = getResources().getString(R.string.Text_Delete_Messages);   
        Text_Delete_All_Messages = getResources().getString(R.string.Text_Delete_All_Messages);   
        Text_Cancel = getResources().getString(R.string.Text_Cancel);   
        Text_Copy_Text = getResources().getString(R.string.Text_Copy_Text);   
        Text_No_Reply = getResources().getString(R.string.Text_No_Reply);
        Text_Image = getResources().getString(R.string.Text_Image);
        Text_Video = getResources().getString(R.string.Text_Video);
        Error_Not_Found = getResources().getString(R.string.Error_Not_Found);
        Text_Select_Picture = getResources().getString(R.string.Text_Select_Picture);
        Text_Select_Video = getResources().getString(R.string.Text_Select_Video);
        Text_Select_File = getResources().getString(R.string.Text_Select_File);
        Menu_Messaging_Enable_Notifications = getResources().getString(R.string.Menu_Messaging_Enable_Notifications);
        Menu_Messaging_Disable_Notifications = getResources().getString(R.string.Menu_Messaging_Disable_Notifications);
        Text_Forward = getResources().getString(R.string.Text_Forward);   
        Menu_Add_Edit_Contact = getResources().getString(R.string.Menu_Add_Edit_Contact);
        Text_Send_Credit_To = getResources().getString(R.string.Text_Send_Credit_To);   
        Text_Turn_Loudspeaker_On =  getResources().getString(R.string.Text_Turn_Loudspeaker_On);
        Text_Turn_Loudspeaker_Off =  getResources().getString(R.string.Text_Turn_Loudspeaker_Off);
        Text_Hint_SMS  = getResources().getString(R.string.Text_Hint_SMS); 
        ColourWhite = getResources().getColor(R.color.White);
        ColourLightBlue = getResources().getColor(R.color.LightBlue);
        ColourLightGrey = getResources().getColor(R.color.LightGrey);
        ColourBlue = getResources().getColor(R.color.SettingHeader);
        ColourOrange = getResources().getColor(R.color.TabConversations);
        ColourBlack = getResources().getColor(R.color.Black);
        ColourStatusGreen = getResources().getColor(R.color.StatusGreen);
        ColourStatusGreenDark = getResources().getColor(R.color.StatusGreenDark);
        ColourStatusGrey = getResources().getColor(R.color.StatusGrey);
        ColourStatusGreyDark = getResources().getColor(R.color.StatusGreyDark);        
        
        MENU_ITEM_ADD_TO_CONTACTS = getResources().getString(R.string.Text_Add_To_Contacts);
        MENU_ITEM_CLEAR_MESSAGES = getResources().getString(R.string.Text_Delete) + " " + getResources().getString(R.string.Text_Messages);


        editTextFilterContact.setTextSize(18.0f);
        editTextFilterContact.setHint("Type name or number");
        editTextFilterContact.setWidth(210);
        editTextFilterContact.setBackgroundResource(R.drawable.edittext_activated);
        
        if(Strings.isNotNullAndNotEmpty(groupPrettyName) || ViewContactActivity.isAnEmailAddress(ContactUserext))
        	textViewContactNumber.setVisibility(View.GONE);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

	protected void OptionPressChangeColour ( View view, MotionEvent motionEvent ) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			view.setBackgroundColor (getResources().getColor(R.color.LightBlue )); 
			break;
		case MotionEvent.ACTION_UP: 
			view.setBackgroundColor (Color.WHITE); 
		    break;
		}
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        abbeyContactFilter.SetContactName("");
        return super.onKeyDown(keyCode, event);
    }		

	
	@Override
	public void onResume()
	{
		super.onResume();

		IsHidden = false;

		Bundle extras = this.getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("ARG_USEREXT")) {
				String userext = extras.getString("ARG_USEREXT");
				SetContactUserext(userext);

				setCanSendTyping(true);

				if (Preferences.getBoolean(Preference.SendTypingAndSeen) && !ContactUserext.startsWith("009991") && ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
					boolean isGroup = Strings.isNotNullAndNotEmpty(groupPrettyName);
					UploadTypingOrSeen(false, isGroup);
				}
			}

			// Filter request?
			if (extras.containsKey("ARG_SEARCH_STRING")) {
				String searchString = extras.getString("ARG_SEARCH_STRING");
				editTextFilter.setText(searchString);
				linearLayoutFilter.setVisibility(View.VISIBLE);
				linearLayoutFloatingMenu.setVisibility(View.GONE);
			}
			if (extras.containsKey("ARG_MESSAGE")) {
				String forwardedMessage = extras.getString("ARG_MESSAGE");
				editTextMessage.setText(forwardedMessage);
			}
		}

		//Set visibility of abbeyContactFilter and linearLayoutContactInfo
		if (Strings.isNullOrEmpty(ContactUserext)) {
			abbeyContactFilter.setVisibility(View.VISIBLE);
			linearLayoutContactInfo.setVisibility(View.GONE);
			textViewContactName.setVisibility(View.GONE);
		} else {
			abbeyContactFilter.setVisibility(View.GONE);
			linearLayoutContactInfo.setVisibility(View.VISIBLE);
		}
		
		if (ViewContactActivity.isAnEmailAddress(ContactUserext)) {
			buttonShowMenu.setVisibility(View.GONE);
			buttonShowStickersMenu.setVisibility(View.GONE);
			linearLayoutEditSubjectBorder.setVisibility(View.VISIBLE);
			relativeLayoutCheckContact.setVisibility(View.GONE);
		} else {
			buttonShowMenu.setVisibility(View.VISIBLE);
			buttonShowStickersMenu.setVisibility(View.VISIBLE);
			linearLayoutEditSubjectBorder.setVisibility(View.GONE);
			relativeLayoutCheckContact.setVisibility(View.GONE);
		}
		
		
		new Thread(new Runnable() {
		    public void run() {
		    	PopulateList(constraint, MessageUpdateContext.Updating_From_Within_Conversation);
		    }
		}).run();

		String filePath = GetBackground(ContactUserext);

		if (filePath != null) {
			ApplyBackground(filePath);
		}

		// Activate sms send option.
		if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Sms.getProtocolValue())
				&& !GroupTextMessage.IsGroupMessage(ContactUserext)) {
			linearLayoutSendSMS.setVisibility(View.GONE);
			checkBoxSendSMS.setChecked(GetUseSMS(ContactUserext));
			buttonOptionSMS.setEnabled(true);
			buttonOptionSMS.setImageResource(R.layout.button_menu_sms);
		} else {
			linearLayoutSendSMS.setVisibility(View.GONE);
			checkBoxSendSMS.setChecked(false);
			buttonOptionSMS.setEnabled(false);
			buttonOptionSMS.setImageResource(R.drawable.menu_pop_up_sms_disabled);
		}

		if (Strings.isNotNullAndNotEmpty(SavedMessage) && !SavedMessage.equalsIgnoreCase(Text_No_Reply)) {
			editTextMessage.setText(SavedMessage);
		}

		ContactUserext = ViewContactActivity.isAnEmailAddress(ContactUserext) ? ContactUserext :
			ServerHub.callDetails.CompleteInboundPhoneNumber(ContactUserext);
		ContactUserext = ViewContactActivity.isAnEmailAddress(ContactUserext) ? ContactUserext :
			ServerHub.callDetails.ApplyDiallingRules(ContactUserext);

		if (GroupTextMessage.IsGroupMessage(ContactUserext)) {
			isGroupMessage = true;
			linearLayoutOptionTransfer.setVisibility(View.GONE);
			groupId = (ContactUserext.startsWith("00")) ? ContactUserext.replaceAll("^00", "") : ContactUserext;
			groupPrettyName = (textViewContactName != null) ? textViewContactName.getText().toString() : "";

			String contactIdString = GetContactIdFromPhoneNumber(this, ContactUserext);

			long contactId = -1;
			try {
				contactId = Long.parseLong(contactIdString);
			}
			catch(NumberFormatException ex) {
				Session.logMessage(logTag, "Invalid Contact ID",  ex);
			}

			Bitmap profilePicture = null;
			if (Strings.isNotNullAndNotEmpty(ContactUserext)) {
				try {
					profilePicture = Session.LoadProfilePhoto(activity, Long.parseLong(Session.ReplaceInvalidDigits(ContactUserext)));
				}
				catch (Exception ex) {
					Session.logMessage(logTag, "Error loading contacts picture for " +  Session.ReplaceInvalidDigits(ContactUserext) );
				}
			}

			if (ContactUserext.startsWith("009991")) {
				if ( appIcon == null) {
					appIcon = Session.createRoundedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_app_user));
				}

				SetMessageProfilePicture(appIcon);
			}
			else {
				if (profilePicture == null)
					profilePicture = Session.LoadContactPhoto(this, contactId, true);

				if (profilePicture != null)
					SetMessageProfilePicture(profilePicture);
				else {
					if (defaultGroupAvatar == null) {
						defaultGroupAvatar = Session.createRoundedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_group_avatar));
					}

					SetMessageProfilePicture(defaultGroupAvatar);
				}
			}
		}
		else {
			if (ServerHub.userInfo.isPrepaid
					&& ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.CreditTransfer.getProtocolValue())) {
				linearLayoutOptionTransfer.setVisibility(View.VISIBLE);
			} else {
				linearLayoutOptionTransfer.setVisibility(View.GONE);
			}

			isGroupMessage = false;
			groupId = "-1";
			groupPrettyName = "";

			String contactIdString = GetContactIdFromPhoneNumber(this, ContactUserext);

			long contactId = -1;
			try {
				contactId = Long.parseLong(contactIdString);
			}
			catch(NumberFormatException ex) {
				Session.logMessage(logTag, "Invalid Contact ID",  ex);
			}

			Bitmap profilePicture = null;
			if (Strings.isNotNullAndNotEmpty(ContactUserext)) {
				try {
					profilePicture = Session.LoadProfilePhoto(this, Long.parseLong(ContactUserext));
				}
				catch (Exception ex) {
					Session.logMessage(logTag, "Error loading contacts picture for " +  Session.ReplaceInvalidDigits(ContactUserext) );
				}
			}

			if (profilePicture == null)
				profilePicture = Session.LoadContactPhoto(this, contactId, true);

			if (profilePicture != null)
				SetMessageProfilePicture(profilePicture);
			else {
				if (defaultAvatar == null) {
					defaultAvatar = Session.createRoundedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_avatar));
				}

				SetMessageProfilePicture(defaultAvatar);
			}
		}

		// Register for sensor
		this.sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);

		if (this.sensorManager != null)
			this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		if (sensorManager != null)
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
		else
			Session.logMessage(logTag, "Sensor manager was null when trying to attach listener!");

		MessagesActivity.audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);

		if (audioManager != null && PhoneModel.ChangeVoIPProfile())
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		
		Session.ActivateBluetooth(audioManager);

		MessagesActivity.SetLoudspeakerIcon(audioManager.isSpeakerphoneOn());
		
		if (ContactUserext.startsWith("009991")) {
			linearLayoutSendBar.setEnabled(false);
			linearLayoutSendButton.setEnabled(false);
			editTextMessage.setEnabled(false);
			editSubjectMessage.setEnabled(false);

			editTextMessage.setText(Text_No_Reply);
			scrollViewSendBar.setVisibility(View.GONE);
			textViewContactNumber.setVisibility(View.GONE);
		}
		else {
			linearLayoutSendButton.setEnabled(true);
			editTextMessage.setEnabled(true);
			editSubjectMessage.setEnabled(true);
		}

		try {
			UserNotification.ResetNewMessages(ContactUserext.startsWith("00") ? ContactUserext.replaceFirst("00", "") : ContactUserext);
			UserNotification.ClearNotificationsByTypeAndExtension(this, 20, BaseNotification.GetNumberId(ContactUserext));
		}
		catch(IllegalArgumentException ex) {
			Session.logMessage(logTag, "Unable to clear notifications.",  ex);
		}

		if (startType != StartType.NONE && startType != StartType.VOICEMAIL) {
			MinimiseSendOptions();
		}

		switch(GetAndResetStartType()) {
			case TAKE_PICTURE:
				TakePicture();
				ShowSendMessage(false);
				break;

			case TAKE_VIDEO:
				CaptureVideo();
				ShowSendMessage(false);
				break;

			case SELECT_PICTURE:
				SelectPicture();
				ShowSendMessage(false);
				break;

			case SELECT_VIDEO:
				SelectVideo();
				ShowSendMessage(false);
				break;

			case GET_LOCATION:
				SendLocation(false);
				ShowSendMessage(true);
				break;

			case SELECT_FILE:
				PickFile();
				ShowSendMessage(false);
				break;

			case SHARED_MESSAGE:
				// Shared text comes in the ARG_FILENAME extra and is put into the message box;
				// nothing happens when no ARG_FILENAME extra is present.
				if (extras != null && extras.containsKey("ARG_FILENAME"))
				{
					String filename = extras.getString("ARG_FILENAME");

					editTextMessage.setText(filename);
					ShowSendMessage(true);
				}
				break;

			case SHARED_FILE:
				String sharedFilePath = null;
						
				if (extras != null && extras.containsKey("ARG_FILENAME"))
				{
					sharedFilePath = extras.getString("ARG_FILENAME");
				}
				
				HandleSharedFile(sharedFilePath);
				
				ShowSendMessage(false);
				break;

			case MESSAGE:
				ShowSendMessage(true);
				break;

			case VOICEMAIL:
				RecordVoicemail(false);
				break;

			case SMS:				
				ShowSendSMS();
				break;

			case SMS_INVITE:				
				
				String Text_SMS_Invite = Session.ReplaceAppName(this.getResources().getString(R.string.Text_SMSInvite));
				String message = Text_SMS_Invite + " "+ this.getResources().getString(R.string.Text_SMSInvite_Url);
				editTextMessage .setText(message);
				ShowSendSMSWithKeyBoard();

				break;
		}

		// Update send options display.
		ToggleOptionsMenu();
		ToggleOptionsMenu();
	}
	
	public void SendCredit() {
		String displayNumber = Session.GetNameFromPhoneNumber(ContactUserext, true);

		AlertDialogEntryCreditTransfer transferDialog = new AlertDialogEntryCreditTransfer(this, "",
				Text_Send_Credit_To + displayNumber, ContactUserext);

		transferDialog.SetCanCancel(true);
		transferDialog.Show();

		// toggle the soft keyboard
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(editTextMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}

	public void SendMyPicture() {
		SelectSendMyPicture(false);
	}

	public void SendGroupPicture() {
		SelectSendMyPicture(true);
	}


	public void ExportConversation() {

		MessagesActivity.appDb = AppDb.getInstance();
		MessagesActivity.sqlDb = MessagesActivity.appDb.getWritableDatabase();

		String getGroupId = "SELECT _id FROM Groups WHERE Number=? OR Number='00'";
		Cursor groupIdCursor = MessagesActivity.sqlDb.rawQuery(getGroupId,
				new String[] { String.valueOf(MessagesActivity.ContactUserext) });

		int groupId = -1;
		if (groupIdCursor.moveToFirst()) {

			groupId = groupIdCursor.getInt(0);
		}

		String getMessages = "SELECT * FROM " +  "Messages"
				+ " WHERE GroupID=" + groupId
				+ " AND lower(" + "Message" + ") LIKE lower('%" + "" + "%')"
				+ " ORDER BY " + "_id" + " ASC";

		Cursor messagesExportCursor = MessagesActivity.sqlDb.rawQuery(getMessages, null);

		int messageColumn = messagesExportCursor.getColumnIndex("Message");
		int typeColumn = messagesExportCursor.getColumnIndex("Type");
		int directionColumn = messagesExportCursor.getColumnIndex("Direction");
		int dateColumn = messagesExportCursor.getColumnIndex("Data2");
		int referenceColumn = messagesExportCursor.getColumnIndex("Reference");
		int reference2Column = messagesExportCursor.getColumnIndex("Reference2");

		String[] conversationLines = new String[messagesExportCursor.getCount()];
		int index = 0;
		String filename;

		if (MessagesActivity.isGroupMessage) {
			filename = MessagesActivity.groupPrettyName;
		}
		else {
			filename = Session.GetNameFromPhoneNumber(MessagesActivity.ContactUserext, false);
		}

		boolean isEmailConv = ViewContactActivity.isAnEmailAddress(MessagesActivity.ContactUserext);

		while (messagesExportCursor.moveToNext()){

			String text = messagesExportCursor.getString(messageColumn);
			int type = messagesExportCursor.getInt(directionColumn);
			String time = messagesExportCursor.getString(dateColumn);
			String subject = messagesExportCursor.getString(referenceColumn);
			String from = messagesExportCursor.getString(reference2Column);

			if (isEmailConv) {
				if (type == 0 || type == 2) {
					text = text + "\n\n" + from;
				} else {
					text = text + "\n\n" + from;
				}
			}

			String messageLine = "";
			String nametag = "";
			String format = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";

			if (type == 0 || type == 2)
			{
				if (MessagesActivity.isGroupMessage) {
					nametag = Session.GetNameFromPhoneNumber(from, false);
				}
				else {
					nametag = Session.GetNameFromPhoneNumber(MessagesActivity.ContactUserext, false);
				}
				messageLine += nametag + "  " + "[" + time + "]" + "\n";
				messageLine += text + "\n";
			}
			else
			{
				nametag = "Me";
				messageLine += format + nametag + "  " + "[" + time + "]" + "\n";
				messageLine += format + text +"\n";
			}
			conversationLines[index++] = messageLine;
		}
		FileSystem.WriteConversationToFile(filename + ".txt", conversationLines);

		MainActivity.ShowToast(this, R.string.Text_Conversation_Saved);
	}

	public void ShowMenu(boolean enable) {
		SetVisibility(linearLayoutFloatingMenu, enable);
	}

	protected void SetVisibility(View view, boolean visibility) {
		if (visibility) {
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.GONE);
		}
	}

	protected void MinimiseSendOptions() {
		ShowMenu(false);

		if (ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
			buttonShowMenu.setVisibility(View.VISIBLE);
		}
	}
	
	protected void SetButtonIcon() {
		linearLayoutSendButton.setBackgroundResource(R.drawable.send);
	}

	protected static String DisplayDuration(int duration)
	{
		return (duration > 0) ? duration + " secs" : "";
	}

	@Override
	public void onPause() {
		IsHidden = true;
		justPaused = true;

		String userext = ContactUserext;
		this.getIntent().putExtra("ARG_USEREXT", userext);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		Session.DeactivateBluetooth(audioManager);

		if (PhoneModel.ChangeVoIPProfile())
			audioManager.setMode(AudioManager.MODE_NORMAL);

		// Unregister from sensor
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
		else
			Session.logMessage(logTag, "SensorManager was null when trying to unregister. The sensor still attached to disposed activity!");

		ResetTasks();

		SavedMessage = editTextMessage.getText().toString();

		int unsentMessages = GetUnsentMessagesCount();
		Session.UpdateChatUnsentMessages(ConversationId, unsentMessages, checkBoxSendSMS.isChecked());

		// Close cursor.
		if (messagesCursor != null && !messagesCursor.isClosed()) {
			messagesCursor.close();
		}

		super.onPause();
	}
	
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

			ContactUserext = ContactUserext.replace("+", "00");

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

				if (ViewContactActivity
						.isAnEmailAddress(ContactUserext)) {
					textViewContactNumber.setVisibility(View.GONE);
					textViewContactName.setVisibility(View.VISIBLE);
					textViewContactName.setText(ContactUserext);
					imageButtonCall.setVisibility(View.GONE);
					textViewTyping.setVisibility(View.GONE);
				} else {
					if (GroupTextMessage
							.IsGroupMessage(ContactUserext)
							&& Strings.isNotNullAndNotEmpty(prettyNameFilter)) {
						contactNumber = textViewContactNumber;
						contactNumber.setText(viewContact);
						contactNumber.setVisibility(View.GONE);

						contactName = textViewContactName;
						contactName.setText(prettyNameFilter);

						imageButtonCall.setVisibility(View.GONE);

						textViewTyping.setVisibility(View.VISIBLE);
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

				if (mode == MessageUpdateContext.Updating_From_Within_Conversation) {
					Session.UpdateChatNewTextMessages(
							ConversationId, 0);
				}

				String getMessages = "SELECT * FROM Messages WHERE GroupID="
						+ id + " AND lower(Message) LIKE lower(?)"
						+ " ORDER BY _id ASC";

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
		 String getStickers = "SELECT * FROM Stickers WHERE fStickerSetID='" + stickerSetID + "' AND StickerIDinSet <> 'fff';";
		 
		 Cursor stickersCursor = sqlDb.rawQuery(getStickers, null);
		 stickersAdapter = new StickersAdapter(this, stickersCursor);
		 gridViewStickers.setAdapter(stickersAdapter);
	 }
	
	protected void PopulateStickers()
	{
		linearLayoutStickerTabs.removeAllViews();
		
		 String getStickerSets = "SELECT * FROM StickerSet";
		 
		 Cursor stickerSetCursor = sqlDb.rawQuery(getStickerSets, null);
		 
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
	
	  public static String FormatDateFromHeaderId(long headerId, Date changeableDate)
		{
			// The header id holds the date as yyMMddHHmmss
			String id = String.valueOf(headerId);
			String seconds = id.substring(10, 12);
			String minutes = id.substring(8, 10);
			String hours = id.substring(6, 8);
			String months = id.substring(2, 4);
			String days = id.substring(4, 6);
			String years = id.substring(0, 2);

			String month = new DateFormatSymbols().getMonths()[Integer.valueOf(months) - 1];

			if (month.length() > 3)
			{
				month = month.substring(0, 3);
			}

			String format = "20"+ years + "-" + months + "-" + days + " " + hours + "-" + minutes + "-" + seconds;
			String finalDateTime = FormatDate(format,format,changeableDate);
			return finalDateTime;
		}


	public static String FormatDate(String thisOne, String previousDate, Date changeableDate)
	{
		TimeZone timezone = TimeZone.getDefault();
		shortFormat.setTimeZone(timezone);
		longFormat.setTimeZone(timezone);
	  
	     Date date = null;
	     Date previousDateRef = null;
		try {
			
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
					String finalDate = DateUtils.formatDateTime(activity, previousDateMillis + TimeZone.getDefault().getOffset(previousDateMillis), dateTimeFlags );
					finalPreviousDate = " (" + finalDate + " )";
				}
			} 
			
			String finalDate1 = DateUtils.formatDateTime(activity, dateMillis + TimeZone.getDefault().getOffset(dateMillis), dateTimeFlags );
			thisOne = finalDate1 + finalPreviousDate;
		} 
		catch (Exception e) 
		{
			Session.logMessage(logTag, "Bad Date");
		}

		return thisOne;
	}
	
	protected static boolean isOneMinuteDiff(Date dateOne, Date dateTwo) 
	{
		   long diffInMillies = dateOne.getTime() - dateTwo.getTime();
		   
		return (TimeUnit.MILLISECONDS.toSeconds(diffInMillies) > 60);
	}
	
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
		if (CancelCurrentOnTouch()){
			UpdateScreen();
		}
		else
		{
			if(!Session.IsCallInProgress() && !PromptForCountryCode(ContactUserext) && ContactUserext != null && !IsAnonymousConversation())
			{
				SendMessage();
			}
		}
	}
	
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
			
			newVoicemailFilename = FileSystem.GenerateVoicemailFilename(ContactUserext);
			Calendar calendar = GregorianCalendar.getInstance();
			Convert.GetGMTString(calendar);
			
			RecordVoicemail(this, newVoicemailRowId, ContactUserext, newVoicemailFilename,fromButtonPress);
		}
	}
	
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

	public String getLastSentText()
	{
		return lastSentText;
	}

	public void SendMessage()
	{
		try
		{
			if (abbeyContactFilter.getVisibility() != View.GONE)
			{
				if (editTextFilterContact.getText().toString().equalsIgnoreCase(""))
				{
					editTextFilterContact.requestFocus();
					return;
				}
			}
			if (MainActivity.AlertNoCredit(this, null, ContactUserext) == false)
			{
				ChristenConversation();
				lastSentText = UploadMessage();
				UploadPicture();
				UploadVideo();
				UploadFile();
				if (Preferences.getBoolean(Preference.HideKeyboardOnSendMessage))
				{
					HideKeyboard();
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception during SendMessage: ", ex);
		}

	}

	protected static String UploadMessage()
	{
		boolean sendSMS = false;
		String messageText = editTextMessage.getText().toString();
		String subjectText = editSubjectMessage.getText().toString();
		if (Strings.isNullOrEmpty(messageText))
		{
			return "";
		}
		else
		{
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			String gmtTime = Convert.GetGMTString(calendar);
			int direction = 1;
			byte type = DataMessageSegmentType.Text.getProtocolValue();

			if (isGroupMessage)
			{

				GroupTextMessage message = new GroupTextMessage(ContactUserext, direction, editTextMessage.getText().toString(), type, gmtTime, 5,
						true, "", "", DataMessageId.createToken(), 0, false);
				long rowId = Session.WriteMessageToDb(message, groupPrettyName);
				UpdateScreen();
				MessageUploaderMessaging groupUploader = new MessageUploaderMessaging(activity, listViewMessages, rowId, message.getNumber(), message.getFormattedMessage(), "",
						message.getMessageId());
				groupUploader.setGroupId(Long.valueOf(groupId));
				groupUploader.setPrettyName(groupPrettyName);
				uploader = groupUploader;
			}
			else
			{
				if (checkBoxSendSMS.isChecked())
				{
					sendSMS = true;
					direction = 3;
					type = DataMessageSegmentType.Sms.getProtocolValue();
				}
				if (ViewContactActivity.isAnEmailAddress(ContactUserext))
				{
					type = DataMessageSegmentType.EmailTo.getProtocolValue();
				}

				// Numbers in the banned SMS ranges are sent as text messages instead of SMS
				if (Preferences.getBoolean(Preference.VirtualSIM))
				{
					try
					{
						String userextString = Session.RemoveInvalidLongDigits(MessagesActivity.GetContactUserext());
						long userExt = Long.valueOf(userextString);
						boolean isVirtualPrefix = ServerHub.userInfo.bannedSmsNumberRanges.isInRanges(userExt);
						if (checkBoxSendSMS.isChecked() && isVirtualPrefix)
						{
							sendSMS = false;
							direction = 1;
							type = DataMessageSegmentType.Text.getProtocolValue();
							ShowSendMessage(true);
						}
					}
					catch (NumberFormatException ex)
					{
						Session.logMessage(logTag, "Messaging userext wasn't a number when checking bannedSMSNumbers", ex);
					}
				}
				IDbMessage message = new DbMessage(ContactUserext, direction, messageText, type, gmtTime, 5, true, subjectText, "",
						DataMessageId.createToken(), 0, false);
				long rowId = Session.WriteMessageToDb(message);
				UpdateScreen();
				if (sendSMS)
				{
					int smsParts = GetSMSPartsCount(editTextMessage.getText().toString());
					uploader = new V2_SMSUploaderMessaging(activity, listViewMessages, rowId, message.getNumber(), message.getMessage(), "", smsParts);
				}
				else
				{
					MessageUploaderMessaging messageUploader = new MessageUploaderMessaging(activity, listViewMessages, rowId, message.getNumber(), messageText, "", message.getMessageId());
					if (ViewContactActivity.isAnEmailAddress(ContactUserext))
					{
						messageUploader.setEmailSubject(subjectText);
						messageUploader.setEmailTo(ContactUserext);
					}
					uploader = messageUploader;
				}
			}

			listViewMessages.post(new Runnable()
			{
				public void run()
				{
					uploader.Execute();
				}
			});
			ClearMessageText();
			return messageText;
		}
	}

	protected static int GetSMSPartsCount(String smsMessage)
	{
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> smsParts = smsManager.divideMessage(smsMessage);
		return smsParts.size();
	}

	public static void ClearMessageText()
	{
		editTextMessage.setText("");
		editSubjectMessage.setText("");
	}

	protected static boolean IsAnonymousConversation()
	{
		if (ContactUserext != null && ContactUserext.equalsIgnoreCase("00"))
		{
			if (editTextFilterContact != null)
			// If search contact field exists
			{
				editTextFilterContact.setFocusableInTouchMode(true);
				editTextFilterContact.requestFocus();
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void SendVoicemail(long rowID)
	{
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException ex)
		{
			Session.logMessage(logTag, "Sleep error", ex);
		}

		String fileName = Session.GetMessageReference(rowID);
		long messageId = Session.GetMessageIdFromRowId((int) rowID);
		VoicemailEntry voicemailToSend = new VoicemailEntry(fileName, VoicemailType.OUTBOUND);

		SendVoicemail(rowID, fileName, voicemailToSend, messageId);
	}

	private static void SendVoicemail(long rowID, String filename, VoicemailEntry voicemailToSend, long messageId)
	{
		try
		{
			if (MessagesActivity.CancelCurrentOnTouch())
			{
				UpdateScreen();
				return;
			}
			else
			{
				if (!IsAnonymousConversation())
				{
					String voicemailName = voicemailToSend.getFilename();
					new File(voicemailName);
					if (voicemailToSend.IsAnonymousVoicemail())
					{
						String replacement = "_" + Session.RemoveLeadingZeroes(ContactUserext) + "_";
						String s = filename.replace("_00_", replacement);
						voicemailToSend = new VoicemailEntry(s, voicemailToSend.getType());
						rowID = HandleAnonymousMessage(rowID, voicemailName);
					}
					String filePath = FileSystem.GetUserVoicemailOutboxDir() + voicemailName;

					if (isGroupMessage)
					{
						V2_DataMessageUploader dataMessageUploader = new DataMessageUploaderMessaging(activity, listViewMessages, rowID, voicemailToSend.getTo(), AppStrings.Text_Voicemail,
								DataMessageSegmentType.VoiceMail.getProtocolValue(), filePath, "", messageId);
						dataMessageUploader.setGroupId(Long.valueOf(groupId));
						dataMessageUploader.setPrettyName(groupPrettyName);
						dataMessageUploader.Execute();
					}
					else
					{
						V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(activity, listViewMessages, rowID, voicemailToSend.getTo(), AppStrings.Text_Voicemail,
								DataMessageSegmentType.VoiceMail.getProtocolValue(), filePath, "", messageId);
						uploader.Execute();
					}
					ChristenConversation();
				}
			}
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "SendVoicemail", e);
		}
	}

	@SuppressLint("NewApi")
	protected static void SetLoudspeakerIcon(boolean speakerOn)
	{
		if (speakerOn)
		{
			textViewOptionLoudspeaker.setText(Text_Turn_Loudspeaker_Off);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				imageViewIconLoudspeaker.setBackground(drawableLoudspeakerOn);
			}
			else
			{
				imageViewIconLoudspeaker.setBackgroundDrawable(drawableLoudspeakerOn);
			}
		}
		else
		{
			textViewOptionLoudspeaker.setText(Text_Turn_Loudspeaker_On);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				imageViewIconLoudspeaker.setBackground(drawableLoudspeakerOff);
			}
			else
			{
				imageViewIconLoudspeaker.setBackgroundDrawable(drawableLoudspeakerOff);
			}
		}
	}

	@SuppressLint("NewApi")
	protected static void SetNotificationsIcon(boolean notificationsOn)
	{
		if (notificationsOn)
		{
			textViewOptionNotifications.setText(Menu_Messaging_Disable_Notifications);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackground(drawableNotificationsOn);
			}
			else
			{
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackgroundDrawable(drawableNotificationsOn);
			}
		}
		else
		{
			textViewOptionNotifications.setText(Menu_Messaging_Enable_Notifications);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackground(drawableNotificationsOff);
			}
			else
			{
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackgroundDrawable(drawableNotificationsOff);
			}
		}
	}

	protected void ToggleLoudspeaker()
	{
		if (audioManager != null)
		{
			if (audioManager.isSpeakerphoneOn())
			{
				audioManager.setSpeakerphoneOn(false);
				SetLoudspeakerIcon(false);
			}
			else
			{
				audioManager.setSpeakerphoneOn(true);
				SetLoudspeakerIcon(true);
			}
		}
	}

	protected static long HandleAnonymousMessage(long rowID, String fileName)
	{
		long newRowID;
		Calendar calendar = GregorianCalendar.getInstance();
		String gmtTime = Convert.GetGMTString(calendar);
		int direction = 1;
		byte type = DataMessageSegmentType.VoiceMail.getProtocolValue();
		IDbMessage message;

		if (isGroupMessage)
		{
			message = new GroupTextMessage(ContactUserext, direction, "", type, gmtTime, 5, false, fileName, "",
					DataMessageId.createToken(), 0, false);
		}
		else
		{
			message = new DbMessage(ContactUserext, direction, "", type, gmtTime, 5, true, fileName, "", DataMessageId.createToken(), 0, false);
		}
		Session.DeleteMessageFromDb(rowID);
		newRowID = Session.WriteMessageToDb(message);
		return newRowID;
	}

	public static void PlayVoicemail(MessagesActivity activity, int rowId, int direction, boolean isNew, int status, String filepath)
	{
		try
		{
			if (MessagesActivity.CancelCurrentOnTouch())
			{
				UpdateScreen();
			}
			else
			{
				if (activity != null)
				{
					boolean loudspeakerOn = audioManager.isSpeakerphoneOn();
					player = activity.new VoicemailPlayerMessaging(rowId, direction, isNew, status, filepath, loudspeakerOn);
					player.Execute();
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "PlayVoicemail Exception", ex);
			MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
		}
	}

	public void RecordVoicemail(MessagesActivity fragment, long rowId, String destinationNumber, String filename, boolean isPushToTalk)
	{
		// Create output recording file to store the PTT audio
		try
		{
			UpdateScreen();
			if (MessagesActivity.CancelCurrentOnTouch())
			{
				return;
			}
			if (FileSystem.CreateFile(FileSystem.GetUserVoicemailOutboxDir(), filename) == false)
			{
				MainActivity.ShowMessageError(this, AppStrings.Error_Recording_Voicemail);
				return;
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Cannot write voicemail file to data dir.", ex);
			MainActivity.ShowMessageError(this, AppStrings.Error_Recording_Voicemail);
			return;
		}

		// Set up recorder
		try
		{
			listViewMessages.post(new Runnable()
			{
				public void run()
				{
					MainActivity.ShowQuickVoicemailActivity(activity, false);
				}
			});
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Recorder Error", ex);
			MainActivity.ShowMessageError(this, AppStrings.Error_Recording_Voicemail);
		}
	}

	public static void UpdateScreen()
	{
		try
		{
			if (textViewContactName != null)
			{
				PopulateList(constraint, MessageUpdateContext.Updating_From_Conversation_List);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception updating screen", ex);
		}
	}

	public static boolean CancelCurrentOnTouch()
	{
		if (player != null)
		{
			if (player.IsRunning())
			{
				player.Stop();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1)
	{
	}

	// Changes the screen on and off depending on proximity.
	@Override
	@SuppressWarnings("deprecation")
	public void onSensorChanged(SensorEvent event)
	{
		try
		{
			boolean isPlaying = false;
			if (player != null)
			{
				if (player.IsRunning())
				{
					isPlaying = true;
				}
			}
			if (!isPlaying)
			{
				ScreenOn(true);
				return;
			}

			float currentValue = event.values[0];
			// A reading below the sensor's maximum range means something is close to it, for
			// example the phone held to the ear; the maximum turns the screen back on.
			if (currentValue < event.sensor.getMaximumRange())
			{
				ScreenOn(false);
			}
			else
			{
				ScreenOn(true);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Proximity Sensor Error.", ex);
		}
	}

	// Shows or hides the messages layout and switches the window's fullscreen flags.
	@SuppressWarnings("deprecation")
	public void ScreenOn(boolean value)
	{
		if (value)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			linearLayoutMessages.setVisibility(View.VISIBLE);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			linearLayoutMessages.setVisibility(View.INVISIBLE);
		}
	}

	protected static boolean AlreadySeenOnline(String[] number)
	{
		UserLastSeen lastSeen = Session.GetUserLastSeen(number);
		return (lastSeen.getDate() != null && lastSeen.getStatus() == 1);
	}

	protected static void SetLastSeen(String[] number)
	{
		UserLastSeen lastSeen = Session.GetUserLastSeen(number);
		if (lastSeen.getDate() != null)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			String dateString = dateFormat.format(lastSeen.getDate().getTime());
			String shortDate;
			try
			{
				shortDate = Convert.GetRelativeShortTime(dateString);
			}
			catch (ParseException ex)
			{
				Session.logMessage(logTag, "Stored date was invalid", ex);
				return;
			}
			SetLastSeen(shortDate);
		}
		else
		{
			SetLastSeen(AppStrings.Text_Never);
		}
	}

	protected static void SetLastSeen(String dateTime)
	{
		textViewLastSeen.setText(dateTime);
	}

	protected static void SetRefreshButtonLayout(boolean isOnline)
	{
		if (isOnline)
		{
			ShowOnline();
		}
		else
		{
			ShowOffline();
		}
	}

	protected static void ShowOnline()
	{
	}

	protected static void ShowOffline()
	{
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1)
	{
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1)
	{
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0)
	{
	}

	public static boolean isCanSendTyping()
	{
		return activity == null ? false : activity.canSendTyping;
	}

	public static void setCanSendTyping(boolean canSendTyping)
	{
		if (activity != null)
		{
			activity.canSendTyping = canSendTyping;
		}
	}


	protected class AlertDialogDelete extends AlertDialogConfirmCancel
	{
		public AlertDialogDelete(Activity activity, String title, String message)
		{
			super(activity, title, message);

			this.buttonOk.setText(Text_Delete);
		}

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
				for (int i = 0; i < groupMembers.size(); i++)
				{
					if (!foundNewOwner)
					{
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

				if (groupMembersAdapter != null)
				{
					groupMembersAdapter.Remove(usersToRemove, groupId, isOwner, newOwnerExt);
				}

				ProgressDialog progress = (ProgressDialog)message.obj;
				progress.dismiss();

				return;
			}
		};

		@Override
		public void Confirm()
		{
			buttonGroupOptions.performClick();

			ProgressDialog progress = ProgressDialog.show(MessagesActivity.activity, "", Text_Please_Wait);
			progress.setCancelable(true);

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
		private boolean memberAdded;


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
			final String selectedDisplayName = abbeyContactFilter.GetText();
			if (!Strings.isNullOrEmpty(selectedDisplayName))
			{
				// The add request is waited for off the UI thread; the dialog closes on the UI
				// thread once the member is added, unless the screen has gone meanwhile.
				new AbstractAsyncTask<Void, Void, Boolean>()
				{
					@Override
					protected Boolean doInBackground(Void... none)
					{
						AddMember(selectedDisplayName);
						return memberAdded;
					}

					@Override
					protected void onPostExecute(Boolean added)
					{
						if (added && !MessagesActivity.this.isDestroyed())
						{
							HideKeyboard();
							AlertDialogEntryInviteToGroup.super.Confirm();
						}
					}
				}.Execute();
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
			memberAdded = false;
			try
			{
				List<Long> userExtsToAdd = new ArrayList<Long>();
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
				executor.shutdown();

				// future.get() blocks the calling thread until the add request finishes. Dialog
				// Confirm calls this from a background task, so the UI does not wait for it.
				GroupAdminNodeRequest result = future.get();

				if (result.getStatus() == NodeStatus.OK || result.getStatus() == NodeStatus.KeepOpen || result.getStatus() == NodeStatus.CloseSocket)
				{
					memberAdded = true;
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
				// Every failure in AddMember ends here and is only logged; the dialog stays open.
				Session.logMessage(logTag, "Error getting group members.", exc);
			}
		}

	}


	public class MessagesActivityCheckIfRegisteredTask extends CheckIfRegisteredTask_v2
	{
		protected float ROTATE_FROM = 0.0f;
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
			Long contactNumber = Long.parseLong(ServerHub.callDetails.ApplyDiallingRules(ContactUserext));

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

			if (result != null)
			{
				for (int n = 0; n < result.length; n++)
				{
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


	/**
	 * Row adapter for the conversation list; the handlers reach the outer activity's static state
	 * (appDb, ContactUserext, groupId, listViewMessages) and the instance field activity, which
	 * must be set before any handler runs.
	 * Builds one list row per cursor record. DrawView inflates a new view on every call and never
	 * reuses convertView, so the adapter's view fields always point at the row built last.
	 */
	public static class MessagesAdapter extends CursorAdapter implements Filterable
	{
		protected static class AlertDialogMenuMessaging extends AlertDialogMenu
		{
			public AlertDialogMenuMessaging(Activity activity, String title, ArrayList<ButtonMenuItem> options)
			{
				super(activity, title, options);
			}
		}


		protected static int colourBlack;
		protected static int colourTabConversations;
		protected static int colourWhite;
		protected static Bitmap profilePicture = null;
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
			DrawView(cursor, view, null);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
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
					activity.UploadRecallMessage(Session.GetMessageIdFromRowId((int) id), isGroupMessage);
				}
			});

			if (type != DataMessageSegmentType.Text.getProtocolValue())
			{
				DataMessageSegmentType.Sms.getProtocolValue();
			}

			options.add(optionDelete);

			if (isGroupMessage && direction == 0)
			{
				options.add(optionNewMessage);
			}

			if (direction == 1 && ViewContactActivity.isNotAnEmailAddress(ContactUserext))
			{
				options.add(optionRecallMessage);
			}

			if (Strings.isNotNullAndNotEmpty(groupPrettyName))
			{
				options.add(optionAddEditContact);
			}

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
			if (segmentType == DataMessageSegmentType.Advert.getProtocolValue())
			{
				Session.DeleteAdvertFromDb(id);
			}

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
	
        @SuppressLint("NewApi")
        protected View DrawView(Cursor cursor, View convertView, ViewGroup parent)
        {
            int idColumn = cursor.getColumnIndex("_id");
            int directionColumn = cursor.getColumnIndex("Direction");
            int messageColumn = cursor.getColumnIndex("Message");
            int typeColumn = cursor.getColumnIndex("Type");
            int dateColumn = cursor.getColumnIndex("Date");
            int date2Column = cursor.getColumnIndex("Data2");
            int statusColumn = cursor.getColumnIndex("Status");
            int isNewColumn = cursor.getColumnIndex("Is_New");
            int referenceColumn = cursor.getColumnIndex("Reference");
            int headerIdColumn = cursor.getColumnIndex("HeaderId");
            int messageIdColumn = cursor.getColumnIndex("MessageId");
            int isCarbonCopyColumn = cursor.getColumnIndex("Is_CarbonCopy");
            int ackCountColumn = cursor.getColumnIndex("AckCount");
            int reference2Column = -1;
            try
            {
                reference2Column = cursor.getColumnIndexOrThrow("Reference2");
            }
            catch (IllegalArgumentException e)
            {
            }

            int id = cursor.getInt(idColumn);
            int direction = cursor.getInt(directionColumn);
            String message = cursor.getString(messageColumn);
            byte type = (byte) cursor.getInt(typeColumn);
            String date = cursor.getString(dateColumn);
            String date2 = cursor.getString(date2Column);
            int status = cursor.getInt(statusColumn);
            boolean isNew = Convert.IntToBoolean(cursor.getInt(isNewColumn));
            String reference = cursor.getString(referenceColumn);
            cursor.getLong(messageIdColumn);
            long headerId = cursor.getLong(headerIdColumn);
            boolean isCarbonCopy = cursor.getInt(isCarbonCopyColumn) == 0 ? false : true;
            int ackCount = cursor.getInt(ackCountColumn);

            String reference2 = "";
            if (reference2Column > -1)
            {
                reference2 = cursor.getString(reference2Column);
            }

            if (type == DataMessageSegmentType.Jpeg.getProtocolValue()
                    || type == DataMessageSegmentType.Png.getProtocolValue()
                    || type == DataMessageSegmentType.Mp4.getProtocolValue())
            {
                isMediaType = true;
            }
            else
            {
                isMediaType = false;
            }

            switch (direction)
            {
                case 0:
                    // from
                    if (isMediaType)
                    {
                        if (isCarbonCopy)
                        {
                            convertView = inflater.inflate(R.layout.message_picture_to_listitem,
                                    parent, false);
                        }
                        else
                        {
                            convertView = inflater.inflate(
                                    R.layout.message_picture_from_listitem, parent, false);
                        }
                    }
                    else
                    {
                        if (type == DataMessageSegmentType.VoiceMail.getProtocolValue())
                        {
                            if (isCarbonCopy)
                            {
                                convertView = inflater.inflate(R.layout.voicemail_to_listitem,
                                        parent, false);
                            }
                            else
                            {
                                convertView = inflater.inflate(R.layout.voicemail_from_listitem,
                                        parent, false);
                            }
                        }
                        else if (type == DataMessageSegmentType.GroupManagement.getProtocolValue())
                        {
                            convertView = inflater.inflate(R.layout.message_invite_listitem, parent,
                                    false);
                        }
                        else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
                        {
                            convertView = inflater.inflate(R.layout.message_sticker_from_listitem,
                                    parent, false);
                        }
                        else if (type == DataMessageSegmentType.Advert.getProtocolValue())
                        {
                            convertView = inflater.inflate(R.layout.advert_messaging, parent, false);
                        }
                        else if (type == DataMessageSegmentType.GroupDetails.getProtocolValue())
                        {
                            convertView = inflater.inflate(R.layout.message_group_admin_listitem,
                                    parent, false);
                        }
                        else if (type == DataMessageSegmentType.EmailFrom.getProtocolValue())
                        {
                            convertView = inflater.inflate(R.layout.message_email_from_listitem,
                                    parent, false);
                        }
                        else
                        {
                            if (isCarbonCopy)
                            {
                                convertView = inflater.inflate(R.layout.message_to_listitem, parent,
                                        false);
                            }
                            else
                            {
                                convertView = inflater.inflate(R.layout.message_from_listitem,
                                        parent, false);
                            }
                        }
                    }
                    break;
                case 1:
                    // to
                    if (isMediaType)
                    {
                        convertView = inflater.inflate(R.layout.message_picture_to_listitem,
                                parent, false);
                    }
                    else
                    {
                        if (type == DataMessageSegmentType.Sticker.getProtocolValue())
                        {
                            convertView = inflater.inflate(R.layout.message_sticker_to_listitem,
                                    parent, false);
                        }
                        else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue())
                        {
                            convertView = inflater.inflate(R.layout.voicemail_to_listitem, parent,
                                    false);
                        }
                        else if (type == DataMessageSegmentType.GroupDetails.getProtocolValue())
                        {
                            convertView = inflater.inflate(R.layout.message_group_admin_listitem,
                                    parent, false);
                        }
                        else if (type == DataMessageSegmentType.EmailTo.getProtocolValue())
                        {
                            convertView = inflater.inflate(R.layout.message_email_to_listitem,
                                    parent, false);
                        }
                        else
                        {
                            convertView = inflater.inflate(R.layout.message_to_listitem, parent,
                                    false);
                        }
                    }
                    break;
                case 2:
                    // from sms
                    if (isCarbonCopy)
                    {
                        convertView = inflater.inflate(R.layout.message_sms_to_listitem, parent,
                                false);
                    }
                    else
                    {
                        convertView = inflater.inflate(R.layout.message_sms_from_listitem, parent,
                                false);
                    }
                    break;
                case 3:
                    // to sms
                    convertView = inflater.inflate(R.layout.message_sms_to_listitem, parent, false);
                    break;
                default:
                    break;
            }

            linearLayoutMessage = (LinearLayout) convertView.findViewById(R.id.linearLayoutMessage);
            linearLayoutSendMessage = (LinearLayout) convertView
                    .findViewById(R.id.linearLayoutSendMessage);
            linearLayoutPlayMessage = (LinearLayout) convertView
                    .findViewById(R.id.linearLayoutPlayMessage);
            linearLayoutInfo = (LinearLayout) convertView.findViewById(R.id.linearLayoutInfo);

            textViewMessage = (TextView) convertView.findViewById(R.id.textViewMessage);

            textViewDeliveryStatus = convertView.findViewById(R.id.textViewDeliveryStatus) == null ? null
                    : (TextView) convertView.findViewById(R.id.textViewDeliveryStatus);

            progressBarSending = (ProgressBar) convertView.findViewById(R.id.progressBarSending);
            progressBarPlayback = (ProgressBar) convertView.findViewById(R.id.progressBarPlayback);
            textViewDetails = (TextView) convertView.findViewById(R.id.textViewDetails);

            imageViewContact = (ImageView) convertView.findViewById(R.id.imageViewContact);

            imageButtonPicture = (ImageButton) convertView.findViewById(R.id.imageButtonPicture);
            videoViewVideo = (VideoView) convertView.findViewById(R.id.videoViewVideo);
            textViewPlayTime = (TextView) convertView.findViewById(R.id.textViewPlayTime);

            imageViewAttachment = (ImageView) convertView.findViewById(R.id.imageViewAttachment);
            imageViewLocation = (ImageView) convertView.findViewById(R.id.imageViewLocation);

            buttonLoudspeaker = (Button) convertView.findViewById(R.id.buttonLoudspeaker);

            progressBarPlayback.setMax(100);

            final int fid = id;
            final String fnumber = ContactUserext;
            final String fmessage = message;
            final byte ftype = type;
            final int fdirection = direction;
            final boolean fisNew = isNew;
            final String freference = reference;
            final int fstatus = status;
            final String fnumberReply = reference2;

            progressBarSending.setVisibility(View.GONE);

            Spannable smiledText;
            if (message != null
                    && type != DataMessageSegmentType.Binary.getProtocolValue())
            {
                smiledText = GetSmiledText(activity, message);
                Pattern MY_PATTERN = Pattern.compile(regexPhoneNumber);

                Matcher m = MY_PATTERN.matcher(message);
                while (m.find())
                {
                    int start = m.start();
                    int end = m.end();
                    int spanFlags = smiledText.getSpanFlags(m);

                    final String numberFound = message.substring(start, end);

                    ClickableSpan clickToCall = new ClickableSpan() {

                        @Override
                        public void updateDrawState(TextPaint textPaint) {
                            super.updateDrawState(textPaint);
                            textPaint.setColor(Color.BLUE);
                            textPaint.setUnderlineText(true);

                        }

                        @Override
                        public void onClick(View widget) {
                            activity.CallContact(numberFound);

                        }
                    };
                    smiledText.setSpan(clickToCall, start, end, spanFlags);
                }
                textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
                textViewMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
                        | Linkify.MAP_ADDRESSES);
            }
            else
            {
                smiledText = new SpannableStringBuilder("");
            }

            Date dateTime = new Date();

            Date dateTime2 = new Date();

            String datetimeString = FormatDate(date, date2, dateTime); // received time

            String datetimeString2;
            if (headerId == 0)
            {
                datetimeString2 = datetimeString;
            }
            else
            {
                datetimeString2 = FormatDateFromHeaderId(headerId, dateTime2); // sent time
            }

            int sendReceivedDelta = Preferences.getInt(Preference.SendReceivedDelta);

            boolean receivedTimeBeforeSentTime = dateTime.getTime() < dateTime2.getTime();

            boolean showSentTime = !isOneMinuteDiff(dateTime, dateTime2);

            String timeToShow;
            long diff = dateTime.getTime() - dateTime2.getTime();
            if (diff <= sendReceivedDelta && !receivedTimeBeforeSentTime)
            {
            }

            if (direction == 0)
            {
                // incoming
                if (showSentTime)
                {
                    timeToShow = datetimeString2;
                }
                else
                {
                    timeToShow = datetimeString + " (" + datetimeString2 + ")";
                }
            }
            else
            {
                // outgoing
                timeToShow = " " + datetimeString;
            }

            if (textViewDetails != null)
            {
                textViewDetails.setText(timeToShow);
            }

            if (direction == 0 || direction == 2)
            {
                if (isGroupMessage)
                {
                    if (Strings.isNotNullAndNotEmpty(reference2))
                    {
                        if (ContactUserext.startsWith("009991"))
                        {
                            // don't get from phone number rely on group pretty name
                            textViewDetails.setText(groupPrettyName + " - " + timeToShow);
                        }
                        else
                        {
                            String pretty = Session.GetNameFromPhoneNumber(reference2, false);

                            if (pretty.startsWith("999")
                                    || pretty.startsWith("+999"))
                            {
                                textViewDetails.setText(timeToShow);
                            }
                            else
                            {
                                String prettyName = Session.GetNameFromPhoneNumber(reference2, false);
                                textViewDetails.setText(prettyName + " - " + timeToShow);
                            }
                        }

                        // set who message is from
                        if (type != DataMessageSegmentType.GroupDetails.getProtocolValue())
                        {
                            String contactIdString = GetContactIdFromPhoneNumber(activity,
                                    reference2);

                            long contactId = -1;
                            try
                            {
                                contactId = Long.parseLong(contactIdString);
                            }
                            catch (NumberFormatException ex)
                            {
                                Session.logMessage(logTag, "Invalid Contact ID", ex);
                            }

                            Bitmap profilePicture = null;

                            if (Strings.isNotNullAndNotEmpty(reference2))
                            {
                                try
                                {
                                    profilePicture = Session.LoadProfilePhoto(activity, Long
                                            .parseLong(Session.ReplaceInvalidDigits(reference2)));
                                }
                                catch (Exception ex)
                                {
                                    Session.logMessage(logTag, "Error loading contacts picture for "
                                            + Session.ReplaceInvalidDigits(reference2));
                                }
                            }

                            if (profilePicture == null)
                            {
                                profilePicture = Session.LoadContactPhoto(activity, contactId, true);
                            }

                            if (ContactUserext.startsWith("009991"))
                            {
                                if (appIcon == null)
                                {
                                    appIcon = Session.createRoundedBitmap(BitmapFactory.decodeResource(
                                            activity.getResources(), R.drawable.icon_app_user));
                                }
                                SetSenderPicture(appIcon);
                            }
                            else
                            {
                                if (profilePicture != null)
                                {
                                    SetSenderPicture(profilePicture);
                                }
                                else
                                {
                                    Bitmap b = Session.createRoundedBitmap(BitmapFactory.decodeResource(
                                            activity.getResources(), R.drawable.default_avatar));
                                    SetSenderPicture(b);
                                }
                            }
                            imageViewContact.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else
                {
                    String contactIdString = GetContactIdFromPhoneNumber(activity,
                            ContactUserext);

                    long contactId = -1;
                    try
                    {
                        contactId = Long.parseLong(contactIdString);
                    }
                    catch (NumberFormatException ex)
                    {
                        Session.logMessage(logTag, "Invalid Contact ID", ex);
                    }

                    Bitmap profilePicture = null;

                    if (Strings.isNotNullAndNotEmpty(ContactUserext))
                    {
                        try
                        {
                            profilePicture = Session.LoadProfilePhoto(activity,
                                    Long.parseLong(ContactUserext));
                        }
                        catch (Exception ex)
                        {
                            Session.logMessage(logTag, "Error loading contacts picture for "
                                    + Session.ReplaceInvalidDigits(ContactUserext));
                        }
                    }

                    if (profilePicture == null)
                    {
                        profilePicture = Session.LoadContactPhoto(activity, contactId, true);
                    }

                    if (profilePicture != null)
                    {
                        SetSenderPicture(profilePicture);
                    }
                    else
                    {
                        if (defaultAvatar == null)
                        {
                            defaultAvatar = Session.createRoundedBitmap(BitmapFactory.decodeResource(
                                    activity.getResources(), R.drawable.default_avatar));
                        }
                        SetSenderPicture(defaultAvatar);
                    }
                    imageViewContact.setVisibility(View.VISIBLE);
                }
            }

            linearLayoutMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            linearLayoutSendMessage.setOnClickListener(new OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    switch (fstatus) {

                    }
                }
            });

            textViewMessage.setOnClickListener(new OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    switch (fstatus) {

                    }
                }
            });

            linearLayoutMessage.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v)
                {
                    ShowMessageOptions(fid, fmessage, fisNew, ftype, fdirection, fnumberReply);

                    return (true);
                }
            });

            textViewMessage.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v)
                {
                    ShowMessageOptions(fid, fmessage, fisNew, ftype, fdirection, fnumberReply);

                    return (true);
                }
            });

            linearLayoutSendMessage.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v)
                {
                    ShowMessageOptions(fid, fmessage, fisNew, ftype, fdirection, fnumberReply);

                    return (true);
                }
            });

            linearLayoutPlayMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                }
            });

            linearLayoutPlayMessage.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v)
                {
                    ShowMessageOptions(fid, fmessage, fisNew, ftype, fdirection, fnumberReply);

                    return (true);
                }
            });

            imageButtonPicture
                    .setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v)
                        {
                            ShowMessageOptions(fid, fmessage, fisNew, ftype, fdirection, fnumberReply);

                            return (true);
                        }
                    });

            videoViewVideo
                    .setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v)
                        {
                            ShowMessageOptions(fid, fmessage, fisNew, ftype, fdirection, fnumberReply);

                            return (true);
                        }
                    });

            imageViewAttachment.setVisibility(View.GONE);

            // set message text
            if (type == DataMessageSegmentType.Text.getProtocolValue()
                    || type == DataMessageSegmentType.Sms.getProtocolValue())
            {
                // text
                imageButtonPicture.setVisibility(View.GONE);
                videoViewVideo.setVisibility(View.GONE);
                linearLayoutSendMessage.setVisibility(View.GONE);
                linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));

                textViewMessage.setText(Html
                        .fromHtml(TextUtils.htmlEncode(smiledText.toString()).replace("\n", "<br/>")));

                boolean whenToShowSent = ackCount == 0 && status == 0;
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);

                if (status == 5)
                {
                    progressBarSending.setVisibility(View.VISIBLE);
                }
                else if (status == 4 || status == 6)
                {
                    if (ackCount == 0)
                    {
                        linearLayoutSendMessage.setVisibility(View.VISIBLE);
                    }
                }
                else if (status == 9)
                {
                    textViewDeliveryStatus.setText(Text_Undelivered);
                }
                else
                {
                    linearLayoutSendMessage.setVisibility(View.GONE);
                }
            }
            else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue())
            {
                imageViewContact.setVisibility(View.GONE);

                LinearLayout linearLayoutRecording = (LinearLayout) convertView
                        .findViewById(R.id.linearLayoutRecording);

                LinearLayout linearLayoutFullWidthMessageItem = (LinearLayout) convertView
                        .findViewById(R.id.linearLayoutFullWidthMessageItem);

                LinearLayout linearLayoutLine = (LinearLayout) convertView
                        .findViewById(R.id.linearLayoutLine);

                linearLayoutFullWidthMessageItem.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Intent i = new Intent(activity, ViewContactActivity.class);
                        i.putExtra(ViewContactActivity.ARG_CONTACT_ID, GetContactIdFromPhoneNumber(activity, fnumber));
                        i.putExtra(ViewContactActivity.ARG_CONTACT_NAME, Session.GetNameFromPhoneNumber(fnumber, true));

                        activity.startActivityForResult(i, 1);
                    }
                });

                VoicemailType voicemailType = VoicemailType.OUTBOUND;
                if (direction == 0)
                {
                    voicemailType = VoicemailType.INBOUND;

                }

                String referenceToUse = Session.GetMessageReference(id);

                VoicemailEntry voicemailEntry = new VoicemailEntry(referenceToUse, voicemailType);
                textViewMessage.setVisibility(View.GONE);

                boolean whenToShowSent = ackCount == 0 && status == 7;
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);

                textViewPlayTime.setText(DisplayDuration(voicemailEntry
                        .getDuration()));

                if (direction == 0)
                {
                    textViewPlayTime.setTextColor(colourWhite);
                }
                else
                {
                    textViewPlayTime.setTextColor(colourBlack);
                }

                buttonLoudspeaker.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });

                if (status == 0)
                {
                    linearLayoutRecording.setVisibility(View.GONE);

                    textViewPlayTime.setVisibility(View.VISIBLE);
                    textViewPlayTime.setText(DisplayDuration(voicemailEntry
                            .getDuration()));

                    linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
                    linearLayoutPlayMessage.setVisibility(View.VISIBLE);
                    linearLayoutSendMessage.setVisibility(View.GONE);
                    progressBarPlayback.setVisibility(View.VISIBLE);
                    buttonLoudspeaker.setVisibility(View.GONE);
                    textViewDetails.setVisibility(View.VISIBLE);
                }
                else if (status == 4)
                {
                    linearLayoutRecording.setVisibility(View.GONE);

                    textViewPlayTime.setVisibility(View.VISIBLE);
                    textViewPlayTime.setText(DisplayDuration(voicemailEntry
                            .getDuration()));

                    linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
                    linearLayoutPlayMessage.setVisibility(View.VISIBLE);

                    linearLayoutSendMessage.setBackgroundResource(R.drawable.send);
                    linearLayoutSendMessage.setVisibility(View.VISIBLE);
                    progressBarPlayback.setVisibility(View.VISIBLE);
                    buttonLoudspeaker.setVisibility(View.GONE);
                }
                else if (status == 5)
                {
                    linearLayoutRecording.setVisibility(View.GONE);
                    progressBarSending.setVisibility(View.VISIBLE);
                }

                textViewMessage.setText(Html.fromHtml(TextUtils.htmlEncode(smiledText.toString()).replace("\n", "<br/>")));
            }
            else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
            {
                // sticker
                linearLayoutSendMessage.setVisibility(View.GONE);

                boolean whenToShowSent = ackCount == 0 && status == 7;
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);
                if (reference == null)
                {
                    imageButtonPicture.setBackground(DrawableNoSticker);
                }
                else
                {
                    File imgFile = new File(reference);
                    if (!imgFile.exists())
                    {
                        imageButtonPicture.setBackground(DrawableNoSticker);
                    }
                    else
                    {
                        try
                        {
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            o.inJustDecodeBounds = true;
                            // This pass only reads the image bounds and decodes no pixels.
                            FileInputStream boundsStream = new FileInputStream(imgFile);
                            BitmapFactory.decodeStream(boundsStream, null, o);
                            boundsStream.close();

                            int scale = 1;
                            while (o.outWidth / scale / 2 >= 320
                                    && o.outHeight / scale / 2 >= 320)
                            { // si una dimensione allora esci

                                scale *= 2;
                            }
                            int w = o.outWidth / scale;
                            int h = o.outHeight / scale;

                            imageButtonPicture.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                        }
                        catch (IOException e) {
                        }

                        imageButtonPicture.setVisibility(View.VISIBLE);
                        linearLayoutSendMessage.setVisibility(View.GONE);
                        videoViewVideo.setVisibility(View.GONE);

                        imageButtonPicture.setTag("R" + new Random(System.currentTimeMillis()));

                        BitmapLoaderTask imageLoader = new BitmapLoaderTask(imageButtonPicture);

                        imageLoader.Execute(new String[] { reference });

                        linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));

                        if (status == 5)
                        {
                            progressBarSending.setVisibility(View.VISIBLE);
                        }
                        else if (status == 4 || status == 6)
                        {
                            linearLayoutSendMessage.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            linearLayoutSendMessage.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else if (type == DataMessageSegmentType.Jpeg.getProtocolValue()
                    || type == DataMessageSegmentType.Png.getProtocolValue())
            {
                // image
                linearLayoutSendMessage.setVisibility(View.GONE);

                boolean whenToShowSent = ackCount == 0 && status == 7;
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);
                if (reference == null)
                {
                    textViewMessage.setText(Text_Image + " " + reference + " " + activity.Error_Not_Found);
                }
                else
                {
                    File imgFile = new File(reference);
                    if (!imgFile.exists())
                    {
                        textViewMessage.setText(Text_Image + " " + reference + " " + activity.Error_Not_Found);
                    }
                    else
                    {
                        try
                        {
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            o.inJustDecodeBounds = true;
                            FileInputStream boundsStream = new FileInputStream(imgFile);
                            BitmapFactory.decodeStream(boundsStream, null, o);
                            boundsStream.close();

                            int scale = 1;
                            while (o.outWidth / scale / 2 >= 320
                                    && o.outHeight / scale / 2 >= 320)
                            { // si una dimensione allora esci

                                scale *= 2;
                            }
                            int w = o.outWidth / scale;
                            int h = o.outHeight / scale;

                            imageButtonPicture.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                        }
                        catch (IOException e) {
                        }

                        imageButtonPicture.setVisibility(View.VISIBLE);
                        linearLayoutSendMessage.setVisibility(View.GONE);
                        videoViewVideo.setVisibility(View.GONE);

                        imageButtonPicture.setTag("R" + new Random(System.currentTimeMillis()));

                        BitmapLoaderTask imageLoader = new BitmapLoaderTask(imageButtonPicture);
                        imageLoader.Execute(new String[] { reference });

                        imageButtonPicture.setOnClickListener(new ImageView.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    // The picture is handed to an external viewer with the MIME
                                    // type of its extension. Any failure is logged and the tap is
                                    // ignored.
                                    OpenAttachment(freference);
                                }
                                catch (Exception ex)
                                {
                                    Session.logMessage(logTag, "Error displaying sanitised image", ex);
                                }
                            }
                        });

                        linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));

                        if (status == 5)
                        {
                            progressBarSending.setVisibility(View.VISIBLE);
                        }
                        else if (status == 4 || status == 6)
                        {
                            linearLayoutSendMessage.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            linearLayoutSendMessage.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else if (type == DataMessageSegmentType.Mp4.getProtocolValue())
            {
                // video
                linearLayoutSendMessage.setVisibility(View.GONE);

                boolean whenToShowSent = ackCount == 0 && status == 7;
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);
                if (reference == null)
                {
                    textViewMessage.setText(Text_Video + " " + reference + " " + activity.Error_Not_Found);
                }
                else
                {
                    File tmpVideoFile = new File(reference);

                    if (!tmpVideoFile.exists())
                    {
                        textViewMessage.setText(Text_Video + " " + reference + " " + activity.Error_Not_Found);

                        videoViewVideo.setVisibility(View.GONE);
                        imageButtonPicture.setVisibility(View.GONE);
                    }
                    else
                    {
                        videoViewVideo.setVisibility(View.GONE);
                        imageButtonPicture.setVisibility(View.VISIBLE);

                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(reference,
                                MediaStore.Images.Thumbnails.MINI_KIND);
                        if (bitmap != null)
                        {
                            int scale = 1;
                            while (bitmap.getWidth() / scale / 2 >= 320
                                    && bitmap.getHeight() / scale / 2 >= 320)
                            { // si una dimensione allora esci

                                scale *= 2;
                            }
                            int w = bitmap.getWidth() / scale;
                            int h = bitmap.getHeight() / scale;

                            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                            imageButtonPicture.setImageBitmap(bitmap);
                        }

                        imageButtonPicture.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OpenAttachment(freference);
                            }
                        });

                        if (direction == 0)
                        {
                            linearLayoutPlayMessage.setVisibility(View.VISIBLE);

                            linearLayoutPlayMessage.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    OpenAttachment(freference);
                                }
                            });
                        }

                        linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));

                        if (status == 5)
                        {
                            progressBarSending.setVisibility(View.VISIBLE);
                        }
                        else if (status == 4 || status == 6)
                        {
                            linearLayoutSendMessage.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            if (status == 0)
                            {
                                linearLayoutSendMessage.setVisibility(View.VISIBLE);
                                linearLayoutSendMessage.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        OpenAttachment(freference);
                                    }
                                });
                            }
                            else
                            {
                                linearLayoutSendMessage.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            else if (type == DataMessageSegmentType.Binary.getProtocolValue())
            {
                // binary
                imageButtonPicture.setVisibility(View.GONE);
                videoViewVideo.setVisibility(View.GONE);

                boolean whenToShowSent = ackCount == 0 && status == 7;
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);

                linearLayoutSendMessage.setVisibility(View.GONE);

                linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));

                File tmpFile = new File(reference);

                if (!tmpFile.exists())
                {
                    textViewMessage.setText(AppStrings.TEXT_FILE + " " + reference + " "
                            + activity.Error_Not_Found);

                    videoViewVideo.setVisibility(View.GONE);
                    imageButtonPicture.setVisibility(View.GONE);
                }
                else
                {
                    imageViewAttachment.setVisibility(View.VISIBLE);
                    imageViewAttachment.setOnClickListener(new OnClickListener() {
                         @Override
                         public void onClick(View v)
                         {
                             OpenAttachment(freference);
                         }
                    });

                    String text = tmpFile.getName();
                    SpannableString content = new SpannableString(text);
                    content.setSpan(new UnderlineSpan(), 0, text.length(), 0);

                    textViewMessage.setText(content);

                    textViewMessage.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            OpenAttachment(freference);
                        }
                    });

                    if (status == 5)
                    {
                        linearLayoutSendMessage.setVisibility(View.VISIBLE);
                    }
                    else if (status == 4 || status == 6)
                    {
                        linearLayoutSendMessage.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if (type == DataMessageSegmentType.GpsCoords.getProtocolValue())
            {
                // location

                if (imageViewLocation != null)
                {
                    imageViewLocation.setVisibility(View.VISIBLE);

                    imageViewLocation.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            ShowLocation(freference);
                        }
                    });
                }

                videoViewVideo.setVisibility(View.GONE);
                linearLayoutSendMessage.setVisibility(View.GONE);

                linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));

                if (status == 5)
                {
                    linearLayoutSendMessage.setVisibility(View.VISIBLE);
                }
                else if (status == 4 || status == 6)
                {
                    linearLayoutSendMessage.setVisibility(View.VISIBLE);
                }

                // go to maps intent
                textViewMessage.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ShowLocation(freference);
                    }
                });

                // anyhow, show delivery info (if needed)
                boolean whenToShowSent = ackCount == 0 && (status == 7 || status == 0);
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);
            }
            else if (type == DataMessageSegmentType.GroupManagement.getProtocolValue())
            {
                imageButtonPicture.setVisibility(View.GONE);
                videoViewVideo.setVisibility(View.GONE);
                linearLayoutSendMessage.setVisibility(View.GONE);

                LinearLayout linearLayoutButtons = (LinearLayout) convertView
                        .findViewById(R.id.linearLayoutButtons);
                Button buttonAcceptInvite = (Button) convertView.findViewById(R.id.buttonAcceptInvite);
                Button buttonRejectInvite = (Button) convertView.findViewById(R.id.buttonRejectInvite);

                TextView textViewReplySent = (TextView) convertView
                        .findViewById(R.id.textViewReplySent);

                if (isNew)
                {
                    linearLayoutButtons.setVisibility(View.VISIBLE);
                    textViewReplySent.setVisibility(View.GONE);
                }
                else
                {
                    linearLayoutButtons.setVisibility(View.GONE);
                    textViewReplySent.setVisibility(View.VISIBLE);
                }

                buttonAcceptInvite.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });
                buttonRejectInvite.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });
            }
            else if (type == DataMessageSegmentType.GroupDetails.getProtocolValue())
            {
                imageButtonPicture.setVisibility(View.GONE);
                videoViewVideo.setVisibility(View.GONE);
                linearLayoutSendMessage.setVisibility(View.GONE);

                linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));

                textViewMessage.setPadding(5, 1, 5, 1);

                textViewMessage.setText(smiledText);
            }
            else if (type == DataMessageSegmentType.Advert.getProtocolValue())
            {
                DisplayAdvert(convertView, id, fnumber, message, type, 0, direction, isNew,
                        reference, reference2, smiledText);
            }
            else if (type == DataMessageSegmentType.EmailFrom.getProtocolValue()
                    || type == DataMessageSegmentType.EmailTo.getProtocolValue())
            {
                // email
                final TextView textViewSubject = (TextView) convertView.findViewById(R.id.textViewSubject);

                final LinearLayout linearLayoutRow = (LinearLayout) convertView
                        .findViewById(R.id.linearLayoutRow);

                imageViewContact.setVisibility(View.GONE);

                String fromNumber;

                if (type == DataMessageSegmentType.EmailFrom.getProtocolValue())
                {
                    fromNumber = fnumberReply;
                }
                else if (type == DataMessageSegmentType.EmailTo.getProtocolValue())
                {
                    fromNumber = freference;
                }
                else
                {
                    fromNumber = "";
                }

                final String subject = fromNumber;
                final String bodyPlainText = smiledText.toString();
                final String phoneNumberEmail = ContactUserext;

                textViewSubject.setText(subject);

                textViewMessage.setText(Html.fromHtml(TextUtils.htmlEncode(bodyPlainText).replace("\n", "<br/>")));

                textViewSubject.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ViewEmail(v, phoneNumberEmail, subject, bodyPlainText);
                    }
                });

                textViewMessage.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ViewEmail(v, phoneNumberEmail, subject, bodyPlainText);
                    }
                });

                linearLayoutRow.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ViewEmail(v, phoneNumberEmail, subject, bodyPlainText);
                    }
                });
            }
            else
            {
                // Not Supported
                imageButtonPicture.setVisibility(View.GONE);
                videoViewVideo.setVisibility(View.GONE);
                linearLayoutSendMessage.setVisibility(View.GONE);

                linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));

                textViewMessage.setText(AppStrings.TEXT_NOT_SUPPORTED);

                if (status == 5)
                {
                    progressBarSending.setVisibility(View.VISIBLE);
                }
                else if (status == 4 || status == 6)
                {
                    linearLayoutSendMessage.setVisibility(View.VISIBLE);
                }
                else
                {
                    linearLayoutSendMessage.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

		protected void ViewEmail(View v, String emailReplyTo, String emailSubject, String bodyText)
		{
			Intent callIntent = new Intent(v.getContext(),
					ViewEmailActivity.class);
			callIntent.putExtra("ExtraTitle", emailReplyTo);
			callIntent.putExtra("ExtraSubject", emailSubject);
			callIntent.putExtra("ExtraBody", bodyText);
			activity.startActivity(callIntent);
		}

		private void calculateDeliveryStatus(int Netdirection, int ackCount, boolean showSent)
		{
			if (textViewDeliveryStatus != null)
			{
				if (Netdirection == 1 || Netdirection == 3)
				{
					if (ackCount > 0)
					{
						textViewDeliveryStatus.setText(ackCount > 1 ? AppStrings.Text_Delivered + " (" + ackCount + ") " : AppStrings.Text_Delivered);
					}
					else if (showSent)
					{
						textViewDeliveryStatus.setText(AppStrings.Text_Status_Sent);
					}
					else if (ackCount == -1)
					{
						textViewDeliveryStatus.setText(AppStrings.Text_Recalled);
						textViewDeliveryStatus.setTextColor(ColourOrange);
					}
				}
			}
		}

		@SuppressLint("NewApi")
		protected void DisplayAdvert(View view, final int gridPosition, String number, final String text,
																	final int type, final int status, final int direction,
																	final boolean isNew, String reference, String reference2,
																	Spannable finalText)
		{
			SQLiteDatabase db = appDb.getWritableDatabase();
			Cursor cursor = null;

			try
			{
				String sql = "SELECT * FROM Adverts WHERE fMessageID=" + gridPosition + " ORDER BY CurrentBalance DESC";
				cursor = db.rawQuery(sql, null);

				if (cursor.moveToFirst())
				{
					TextView textViewAdvertMessage = (TextView) view
							.findViewById(R.id.textViewAdvertMessage);
					TextView textViewSponsor = (TextView) view
							.findViewById(R.id.textViewSponsor);
					TextView textViewUnitsValue = (TextView) view
							.findViewById(R.id.textViewUnitsValue);
					TextView textViewExpirationDate = (TextView) view
							.findViewById(R.id.textViewExpirationDate);
					ImageView imageViewBanner = (ImageView) view
							.findViewById(R.id.imageViewBanner);

					int colIndexAdvertID = cursor
							.getColumnIndex("AdvertID");
					int colIndexDuration = cursor
							.getColumnIndex("Duration");
					int colIndexTotalBalance = cursor
							.getColumnIndex("TotalBalance");
					int colIndexCurrentBalance = cursor
							.getColumnIndex("CurrentBalance");
					int colIndexAdvertBanner = cursor
							.getColumnIndex("AdvertBanner");
					int colIndexExpirationDate = cursor
							.getColumnIndex("ExpirationDate");

					cursor.getLong(colIndexAdvertID);
					cursor.getInt(colIndexDuration);
					int totalBalance = cursor.getInt(colIndexTotalBalance);
					int currentBalance = cursor.getInt(colIndexCurrentBalance);
					String advertBanner = cursor.getString(colIndexAdvertBanner);
					String expirationDate = cursor
							.getString(colIndexExpirationDate);

					float currentBalanceFloat = currentBalance / 100.00f;
					float totalBalanceFloat = totalBalance / 100.00f;
					String currentBalanceString = String.valueOf(currentBalanceFloat);

					String unitsValue = currentBalanceString + "/" + totalBalanceFloat;

					File imgFile = new File(advertBanner);

					if (imgFile.exists())
					{
						Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						imageViewBanner.setImageBitmap(myBitmap);
					}

					textViewAdvertMessage.setVisibility(View.VISIBLE);
					textViewAdvertMessage.setMovementMethod(LinkMovementMethod.getInstance());
					textViewAdvertMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
					textViewMessage.setVisibility(View.GONE);

					textViewSponsor.setText("");
					textViewUnitsValue.setText(unitsValue);
					textViewAdvertMessage.setText(finalText);

					String[] date = expirationDate.split(" ");
					textViewExpirationDate.setText(date[0]);

					textViewAdvertMessage.setOnClickListener(clickedView -> OnRowClick(view, gridPosition, number, type, status, direction, isNew));
					imageViewBanner.setOnClickListener(clickedView -> OnRowClick(view, gridPosition, number, type, status, direction, isNew));
					textViewAdvertMessage.setOnLongClickListener(clickedView -> {
						ShowMessageOptions((dialog, which) -> {
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								DeleteMessage(gridPosition, isNew, type);
							}
						}, type);
						return false;
					});

					imageViewBanner.setOnLongClickListener(clickedView -> {
						ShowMessageOptions((dialog, which) -> {
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								DeleteMessage(gridPosition, isNew, type);
							}
						}, type);
						return false;
					});
				}
			}
			catch (Exception e)
			{
				Session.logMessage(logTag, "Error getting advert information", e);
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}

			String messageReference = reference2;

			LinearLayout linearLayoutRecording = (LinearLayout) view
					.findViewById(R.id.linearLayoutRecording);

			if (linearLayoutRecording != null) {
				linearLayoutRecording.setOnClickListener((clickedView) -> {
					OnButtonClick(clickedView, gridPosition, number, text, type, status, direction, isNew, messageReference);
				});
			}

			VoicemailType voicemailDirection = VoicemailType.OUTBOUND;
			if (direction == 0)
				voicemailDirection = VoicemailType.INBOUND;
			String filename = Session.GetMessageReference(gridPosition);
			int durationOfRecording = 0;

			if (filename != null)
			{
				VoicemailEntry voicemailEntry = new VoicemailEntry(filename, voicemailDirection);
				durationOfRecording = voicemailEntry.getDuration();
			}

			textViewMessage.setVisibility(View.VISIBLE);

			textViewPlayTime.setText(DisplayDuration(durationOfRecording));
			buttonLoudspeaker.setOnClickListener(clickedView -> activity.ToggleLoudspeaker());

			if (status == 0)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(durationOfRecording));

				linearLayoutPlayMessage
						.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setVisibility(View.GONE);
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}
			else if (status == 4 || status == 6)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(durationOfRecording));

				linearLayoutPlayMessage
						.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage
						.setBackgroundResource(R.drawable.send);
				linearLayoutSendMessage.setVisibility(View.VISIBLE);
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}
		}

		/**
		 * Opens a shared location in a map viewer. The reference holds "latitude;longitude;zoom",
		 * as UploadGPSMessage and DataMessageSegmentGPSCoords write it.
		 */
		protected void ShowLocation(String reference)
		{
			try
			{
				String[] coords = reference.split(";");
				Uri mapUri = Uri.parse(FetchCoordinatesTask.geoPrefix + "q=" + coords[0] + "," + coords[1] + "&z=" + coords[2]);
				activity.startActivity(new Intent(Intent.ACTION_VIEW, mapUri));
			}
			catch (Exception e)
			{
				Session.logMessage(logTag, "Error showing location " + reference, e);
			}
		}

		protected void OpenAttachment(String filepath)
		{
			try
			{
				File myFile = new File(filepath);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String ext = myFile.getName().substring(myFile.getName().lastIndexOf(".") + 1);
				String type = mime.getMimeTypeFromExtension(ext);

				if (type == null)
					type = "*/*";

				Intent intentForAttachment = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(myFile);
				intentForAttachment.setDataAndType(data, type);
				activity.startActivity(intentForAttachment);
			}
			catch (ActivityNotFoundException anfe)
			{
				Session.logMessage(logTag, "No activity to open the file.", anfe);
			}
		}

		protected void ShowMessageOptions(DialogInterface.OnClickListener dialogClickListener, int type)
		{
			byte messageType = (byte) type;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(Text_Delete_Message)
					.setPositiveButton(Text_Delete, dialogClickListener)
					.setNegativeButton(Text_Cancel, dialogClickListener);

			if (messageType == DataMessageSegmentType.Sms.getProtocolValue() || messageType == DataMessageSegmentType.Text.getProtocolValue())
			{
				builder.setNeutralButton(Text_Copy_Text, dialogClickListener);
			}
			builder.show();
		}

		protected SpannableStringBuilder PatternReplace(SpannableStringBuilder mutableSpannableString, String pattern, int icon)
		{
			Pattern patternSmiley = Pattern.compile(pattern);

			Matcher matcherSmiley = patternSmiley.matcher(mutableSpannableString);

			while (matcherSmiley.find())
			{
				int startPosition = matcherSmiley.start();
				int endPosition = matcherSmiley.end();
				int flags = mutableSpannableString.getSpanFlags(matcherSmiley);
				ImageSpan imageSmiley = new ImageSpan(activity, icon);
				mutableSpannableString.setSpan(imageSmiley, startPosition, endPosition, flags);
			}

			return mutableSpannableString;
		}

		protected void OnRowClick(View viewClicked, int gridPosition, String number, int messageType, int status, int direction, boolean isNew)
		{
			byte type = (byte) messageType;

			if (!CancelCurrentOnTouch() && !Session.IsCallInProgress())
			{

				String reference = Session.GetMessageReference(gridPosition);

				if (type == DataMessageSegmentType.VoiceMail.getProtocolValue() || type == DataMessageSegmentType.Advert.getProtocolValue())
				{
					String filepath = "";

					if (direction == 1)
					{
						filepath = FileSystem.GetUserVoicemailOutboxDir();

						// A failed outbound voicemail is resent instead of played
						if (status == 4
								|| status == 6)
						{
							VoicemailEntry voicemailToSend = new VoicemailEntry(
									reference, VoicemailType.OUTBOUND);
							long messageId = Session.GetMessageIdFromRowId(gridPosition);
							SendVoicemail(gridPosition, reference,
									voicemailToSend, messageId);
							return;
						}
					}
					else if (direction == 0)
					{
						filepath = FileSystem.GetUserVoicemailInboxDir();

						if (isNew)
						{
							Session.UpdateChatNewVoicemails(ConversationId, -1);
						}
					}

					PlayVoicemail(activity, gridPosition, direction, isNew,
							status, filepath + reference);
				}
			}
		}

		final void OnButtonClick(View viewClicked, int gridPosition, String number, String messageText, int type, int status, int direction, boolean isNew, String reference)
		{
			if (!Session.IsCallInProgress())
			{
				if (!CancelCurrentOnTouch() || type == DataMessageSegmentType.VoiceMail.getProtocolValue()
						)
				{
					if (type == DataMessageSegmentType.Text.getProtocolValue())
					{
						if (status == 4)
						{
							UpdateScreen();
							long messageId = Session.GetMessageIdFromRowId(gridPosition);
							MessageUploaderMessaging uploader = new MessageUploaderMessaging(activity, listViewMessages, gridPosition,
									number, messageText, "", messageId);
							if (isGroupMessage)
							{
								uploader.setGroupId(Strings.isNotNullAndNotEmpty(groupId)? Long.parseLong(groupId):-1 );
								uploader.setPrettyName(groupPrettyName);
							}
							else if (ViewContactActivity.isAnEmailAddress(ContactUserext))
							{
								uploader.setEmailTo(ContactUserext);
								String[] subject = messageText.split("\n");
								uploader.setEmailSubject(subject[0]);
							}

							uploader.Execute();
						}
					}
					else if (type == DataMessageSegmentType.Sms.getProtocolValue())
					{
						if (status == 4)
						{
							UpdateScreen();

							V2_SMSUploaderMessaging uploader = new V2_SMSUploaderMessaging(activity,
									listViewMessages, gridPosition, number, messageText, "");
							uploader.Execute();
						}
					}
					else if (type == DataMessageSegmentType.VoiceMail
							.getProtocolValue())
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							Thread.currentThread().interrupt();
						}

						CancelCurrentOnTouch();

						if (direction == 1)
						{
							if (status == 4)
							{
								String filename = Session.GetMessageReference(gridPosition);
								long messageId = Session.GetMessageIdFromRowId(gridPosition);
								VoicemailEntry voicemailToSend = new VoicemailEntry(
										filename, VoicemailType.OUTBOUND);
								SendVoicemail(gridPosition, filename,
										voicemailToSend, messageId);
							}
						}
					}
					else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
					{
						if (status == 4)
						{
							UpdateScreen();

							long messageId = Session.GetMessageIdFromRowId(gridPosition);
							V2_DataMessageUploader  uploader = new
									DataMessageUploaderMessaging(activity, listViewMessages, gridPosition,
									number, messageText,
									(byte) type,
									reference, "", messageId);

							if (isGroupMessage)
							{
								uploader.setGroupId(Strings.isNotNullAndNotEmpty(groupId)? Long.parseLong(groupId):-1 );
								uploader.setPrettyName(groupPrettyName);
							}

							// The sticker id is made of the last two path segments: set id followed by sticker id
							String[] filepath = reference.split("/");
							String stickerID = filepath[filepath.length - 1];
							String stickerSetID = filepath[filepath.length - 2];
							String stickerFullID = stickerSetID + stickerID;
							Sticker tmpSticker = new Sticker(stickerFullID);
							uploader.AddSticker(tmpSticker);
							uploader.Execute();
						}
					}
					else if (type == DataMessageSegmentType.Jpeg.getProtocolValue() ||
							type == DataMessageSegmentType.Png.getProtocolValue() ||
							type == DataMessageSegmentType.Mp4.getProtocolValue()||
							type == DataMessageSegmentType.Binary.getProtocolValue() ||
							type == DataMessageSegmentType.GpsCoords.getProtocolValue())
					{
						if (status == 4)
						{
							UpdateScreen();
							long messageId = Session.GetMessageIdFromRowId(gridPosition);

							V2_DataMessageUploader  uploader = new
									DataMessageUploaderMessaging(activity, listViewMessages, gridPosition,
									number, messageText, (byte) type, reference, "", messageId);
							if (isGroupMessage)
							{
								uploader.setGroupId(Strings.isNotNullAndNotEmpty(groupId)? Long.parseLong(groupId):-1 );
								uploader.setPrettyName(groupPrettyName);
							}
							uploader.Execute();
						}
					}
				}
			}
		}

		protected void AcceptGroupInvite(long messageID)
		{
			try
			{
				new GroupMessageInvite((byte) 2, (byte) 1);
				new DbMessage(ContactUserext,
						1, "",
						DataMessageSegmentType.GroupManagement.getProtocolValue(), null, 255,
						false, null, null, DataMessageId.createToken(), 0L, false
				);


				Session.UpdateMessageIsNew(messageID, false);

			}
			catch (Exception e)
			{
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}

		protected void RejectGroupInvite(long messageID)
		{
			try
			{
				new GroupMessageInvite((byte) 2, (byte) 0);
				new DbMessage(ContactUserext,
						1, "",
						DataMessageSegmentType.GroupManagement.getProtocolValue(), null, 255,
						false, null, null, DataMessageId.createToken(), 0L, false);

				Session.UpdateMessageIsNew(messageID, false);

			}
			catch (Exception e)
			{
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}

		public int SetIcon(int mStatus, boolean isNew)
		{
			int icon = 0;

			if (mStatus == 0)
			{
				icon = R.drawable.play;
			}
			else if (mStatus == 1)
			{
				icon = R.drawable.delete;
			}
			else if (mStatus == 2)
			{
				icon = R.drawable.recording;
			}
			else if (mStatus == 3)
			{
				icon = R.drawable.recording;

			}
			else if (mStatus == 4 || mStatus == 6)
			{
				icon = R.drawable.send;

			}
			return icon;
		}

		class BitmapLoaderTask extends AbstractAsyncTask<String, Void, Bitmap> {

			private final ImageButton imageButtonPicture;
			private final String imageButtonId;

			public BitmapLoaderTask(ImageButton imageButtonPicture) {
				this.imageButtonPicture = imageButtonPicture;
				imageButtonId = imageButtonPicture.getTag().toString();
			}

			@Override
			protected Bitmap doInBackground(String... path) {
				Bitmap image = V2_DataMessageUploader.DecodeBitmap(path[0], 320);
				return image;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (imageButtonPicture != null && imageButtonPicture.getTag().toString().equalsIgnoreCase(imageButtonId)) {
					if (isCancelled()) {
						bitmap = null;
					}
					if (bitmap != null) {
						imageButtonPicture.setImageBitmap(bitmap);
					}
				}
			}

			protected long GetContactIdFromPhoneNumber(String phone) {
				Cursor cursor = null;
				long id = -1;

				ContentResolver cr = activity.getContentResolver();
				Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
				String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };

				try {
					cursor = cr.query(uri, projection, null, null, null);

					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID);
						id = cursor.getLong(columnIndex);
					}
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}

				// Check emails if the id is still -1
				if (id == -1) {
					cursor = null;

					cr = activity.getContentResolver();
					uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(phone));
					projection = new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email._ID };

					try {
						cursor = cr.query(uri, projection, null, null, null);

						if (cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID);
							id = cursor.getInt(columnIndex);
						}
					} finally {
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}
				}

				return id;
			}

			protected Bitmap LoadContactPhoto(long id) {
				Bitmap bm = null;

				if (id != -1) {
					try {
						Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
						InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri);
						if (input != null) {
							bm = BitmapFactory.decodeStream(input);
						}
					} catch (Exception ex) {
						Session.logMessage(logTag, "Exception loading profile picture.", ex);
					}
				}

				return bm;
			}
		}
}

	protected class VoicemailPlayerMessaging extends VoicemailPlayer implements ListViewUpdater {

		protected int progress = 0;
		protected boolean loudspeakerOn = false;
		protected int firstVisibleIndex = MessagesActivity.listViewMessages.getFirstVisiblePosition();
		protected int lastVisibileIndex = MessagesActivity.listViewMessages.getLastVisiblePosition();
		protected String textValue;

		public VoicemailPlayerMessaging(int rowId, int direction, boolean isNew, int status, String filepath, boolean loudspeakerOn) {
			super(rowId, direction, isNew, status, filepath);
			View rowView = ListViewHelper.GetRowView(rowId, MessagesActivity.listViewMessages, firstVisibleIndex, lastVisibileIndex);
			TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
			textValue = textViewMessage.getText().toString();
			this.loudspeakerOn = loudspeakerOn;
		}

		public boolean ToggleLoudspeaker() {
			if (loudspeakerOn) {
				loudspeakerOn = false;
			} else {
				loudspeakerOn = true;
			}
			return loudspeakerOn;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			UpdateMessage();
			ResetRowView();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress = values[0];
			UpdateRowView();
		}

		@Override
		public void UpdateRowView(int first, int last) {
		}

		public void UpdateRowView() {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			TextViewProfile textViewProfile = new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, GetPlayTime());
			LinearLayoutProfile linearLayoutProfile = new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.pause);
			LinearLayoutProfile linearLayoutSendProfile = new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE);
			ProgressBarProfile progressBarProfile = new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE, progress);

			viewProfiles.add(textViewProfile);
			viewProfiles.add(linearLayoutProfile);
			viewProfiles.add(linearLayoutSendProfile);
			viewProfiles.add(progressBarProfile);

			if (loudspeakerOn) {
				ButtonProfile buttonProfile = new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_on);
				viewProfiles.add(buttonProfile);
			} else {
				ButtonProfile buttonProfile = new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_off);
				viewProfiles.add(buttonProfile);
			}

			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		@Override
		public void ResetRowView() {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			TextViewProfile textViewProfile = new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, MessagesActivity.DisplayDuration(duration));
			LinearLayoutProfile linearLayoutProfile = new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.play);
			ProgressBarProfile progressBarProfile = new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE);

			ButtonProfile buttonProfile = new ButtonProfile(R.id.buttonLoudspeaker, View.GONE);

			viewProfiles.add(textViewProfile);
			viewProfiles.add(linearLayoutProfile);
			viewProfiles.add(progressBarProfile);
			viewProfiles.add(buttonProfile);

			if (status == 0) {
				LinearLayoutProfile linearLayoutSendProfile = new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE);
				viewProfiles.add(linearLayoutSendProfile);
			} else if (status == 4 || status == 3) {
				LinearLayoutProfile linearLayoutSendProfile = new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send);
				viewProfiles.add(linearLayoutSendProfile);
			}

			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		@Override
		public void UpdateMessage() {
			// Incoming messages are marked as read once played
			if (direction == 0 && isNew) {
				Session.UpdateMessageIsNew(rowId, false);
			}
		}

		protected String GetPlayTime() {
			String minString = "00";
			long timelapse = (System.currentTimeMillis() - startTime);

			int secs = (int) (timelapse / 1000) % 60;
			int min = (int) ((timelapse / (1000 * 60)) % 60);

			minString = String.format("%02d", min);
			minString += ":" + String.format("%02d", secs);

			return minString;
		}
	}

	protected class VoicemailRecorderMessaging extends VoicemailRecorder implements ListViewUpdater {

		protected String textValue;
		protected int last = -1;
		protected int first = 0;
		public boolean isPushToTalk = false;

		public VoicemailRecorderMessaging(long rowId, String fileName, boolean isPushToTalk) {
			super(rowId, fileName);
			this.isPushToTalk = isPushToTalk;
		}

		@Override
		protected void onPreExecute() {
			try {
				super.onPreExecute();

				View rowView = GetRowView();
				TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
				textValue = textViewMessage.getText().toString();

				UpdateRowView(first, last);
			} catch (Exception ex) {
				Session.logMessage(logTag, "Exception on preexecute: ", ex);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			ResetRowView();

			// An empty recording is dropped from the database
			if (duration > 0) {
				Session.UpdateMessageStatus(rowId, 4);
			} else {
				Session.UpdateMessageStatus(rowId, 8);
				Session.DeleteMessageFromDb(rowId);
			}
			MessagesActivity.UpdateScreen();
		}

		@Override
		public void UpdateMessage() {
		}

		public void SetView(int first, int last) {
			this.first = first;
			this.last = last;
		}

		public void DrawRow(ArrayList<BaseViewProfile> viewProfiles) {
			View rowView = GetRowView();
			if (rowView != null) {
				try {
					ConfigureView configureView = new ConfigureView(rowView, viewProfiles);
					configureView.Run();
				} catch (IllegalArgumentException ex) {
					Session.logMessage(logTag, "Tried to configure a null view...", ex);
				}
			}
		}

		@Override
		public void UpdateRowView(int first, int last) {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();

			LinearLayoutProfile linearLayoutVoicemailRecording = new LinearLayoutProfile(R.id.linearLayoutRecording, View.GONE);

			viewProfiles.add(linearLayoutVoicemailRecording);

			DrawRow(viewProfiles);
		}

		@Override
		public void ResetRowView() {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();

			LinearLayoutAnimationProfile animationProfile = new LinearLayoutAnimationProfile(R.id.linearLayoutRecording, View.GONE);
			LinearLayoutProfile linearLayoutProfile = new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.play);
			LinearLayoutProfile linearLayoutSendProfile = new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send);
			TextViewProfile textViewProfile = new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE);
			ProgressBarProfile progressBarProfile = new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE);

			viewProfiles.add(animationProfile);
			viewProfiles.add(linearLayoutProfile);
			viewProfiles.add(linearLayoutSendProfile);
			viewProfiles.add(textViewProfile);
			viewProfiles.add(progressBarProfile);

			DrawRow(viewProfiles);
		}

		// Finds the visible list row whose message id matches rowId
		protected View GetRowView() {

			for (int i = first; i <= last; i++) {
				Cursor objectCursor = (Cursor) listViewMessages.getItemAtPosition(i);

				if (objectCursor == null) {
					continue;
				} else if (!objectCursor.isClosed()) {

					long currentId = objectCursor.getLong(0);
					if (rowId == currentId) {
						View view = listViewMessages.getChildAt(i - first);
						return view;
					}
				}
			}
			return null;
		}
	}
	
	public class StickersAdapter extends CursorAdapter {

		public StickersAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		protected static final int StickerPreviewSize = 230;

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(StickerPreviewSize, StickerPreviewSize));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(4, 4, 4, 4);
			return imageView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			int stickerIdCol = cursor.getColumnIndex("StickerIDinSet");
			int jsonCol = cursor.getColumnIndex("JSON");
			int stickerSetCol = cursor.getColumnIndex("fStickerSetID");
			final String stickerId = cursor.getString(stickerIdCol);
			final String json = cursor.getString(jsonCol);
			final String stickerSetIdStr = cursor.getString(stickerSetCol);

			try {
				final Sticker sticker = new Sticker(stickerSetIdStr, json);
				final String stickerPath = FileSystem.GetStickerDir(stickerSetIdStr, stickerId);
				Drawable d = Drawable.createFromPath(stickerPath);

				((ImageView) view).setImageDrawable(d);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SendSticker(sticker);
					}
				});
			} catch (JSONException ex) {
				Session.logMessage(logTag, "StickersAdapter",ex);
			}
		}
		
		protected void SendSticker(Sticker sticker) {
			UploadSticker(sticker);
		}
	}
	
	protected class MessagingFetchCoordinatesTask extends FetchCoordinatesTask {

		protected boolean sendNow;

		public MessagingFetchCoordinatesTask(MessagesActivity context, boolean sendNow) {
			super(context);
			this.sendNow = sendNow;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Cancel();

			if (result == -1) {
				MainActivity.ShowMessageWithOk(MessagesActivity.this, AppStrings.Text_Information, 
						AppStrings.Text_Turn_On_GPS);
			} else if (result == 1) {
				UploadGPSMessage(latitude, longitude, zoom, Label, sendNow);
			} else if (result == 0) {
				MainActivity.ShowMessageError(MessagesActivity.this, AppStrings.Text_GPS_Unavailable);
			}
		}

	}


	public class MessagingSendMyPictureTask extends AbstractWeakReferenceAsyncTask<String, Integer, Integer> {

		protected final String imagePath;
		protected long userExtRecipient;
		protected final boolean isGroup;
		protected final boolean updateUi;
		protected final boolean isSendingGroupProfilePicture;
		
		public void setUserExtRecipient(long userExtRecipient) {
			this.userExtRecipient = userExtRecipient;
		}


		public MessagingSendMyPictureTask(MessagesActivity activity, String imagePath, boolean isGroup, boolean updateUi, boolean isSendingGroupProfilePicture) {
			super(activity, false);
			this.imagePath = imagePath;
			this.isGroup = isGroup;
			this.userExtRecipient = -1;
			this.updateUi = updateUi;
			this.isSendingGroupProfilePicture = isSendingGroupProfilePicture;
		}

		@Override
		protected Integer doInBackground(String... message) {

			try {
				// A positive recipient overrides the default one
				if (userExtRecipient > 0) {
					UploadSendMyPicture(imagePath, isGroup, userExtRecipient, updateUi, isSendingGroupProfilePicture);
				} else {
					UploadSendMyPicture(imagePath, isGroup, updateUi, isSendingGroupProfilePicture);
				}
			} catch (Exception ex) {
				Session.logMessage(logTag, "Error sending picture", ex);
			}

			return 0;
		}


	}
}

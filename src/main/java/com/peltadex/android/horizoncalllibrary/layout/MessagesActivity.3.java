package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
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
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import java.util.Date;

/*
 * This page is the Messaging Page for a conversation with a contact or group.
 */
public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
    private static final String logTag = MessagesActivity.class.getSimpleName();

    protected static ScrollView linearLayoutMessagingOptions;
    protected static LinearLayout linearLayoutOptionTransfer;
    protected static LinearLayout linearLayoutOptionSendMyPicture;
    protected static LinearLayout linearLayoutOptionSendGroupPicture;
    protected static LinearLayout linearLayoutOptionGroupOptions;
    protected static LinearLayout linearLayoutOptionCall;
    protected static LinearLayout linearLayoutOptionAddContact;
    protected static LinearLayout linearLayoutOptionLoudspeaker;
    protected static LinearLayout linearLayoutOptionNotifications;
    protected static LinearLayout linearLayoutOptionSearch;
    protected static LinearLayout linearLayoutOptionSetBackground;
    protected static LinearLayout linearLayoutOptionRemoveBackground;
    protected static LinearLayout linearLayoutOptionExportConversation;
    protected static LinearLayout linearLayoutOptionDeleteMessages;
    protected static LinearLayout linearLayoutMessages;
    public static LinearLayout linearLayoutGroupMenu;
    protected static PatchedExpandableListView expandableListGroupMembers;
    protected static ListView listViewMessages;
    protected static GridView gridViewStickers;
    protected static FrameLayout frameLayoutBackground;
    protected static ImageView imageViewBackground;
    protected static EditTextWithDelete editTextMessage;
    protected static EditTextWithDelete editSubjectMessage;
    protected static LinearLayout linearLayoutEditSubjectBorder;
    protected static TextView textViewContactName;
    protected static TextView textViewTyping;
    protected static TextView textViewContactNumber;
    protected static TextView textViewMessagesNumber;
    protected static TextView textViewCharge;
    protected static ImageView imageViewMessageContact;
    protected static ImageView imageViewIconLoudspeaker;
    protected static TextView textViewOptionLoudspeaker;
    protected static TextView textViewOptionNotifications;
    protected static ImageView imageViewIconNotifications;
    protected static String constraint;
    public static boolean isGroupMessage;
    protected static String Text_Delete_Messages;
    protected static String Text_Delete_All_Messages;
    public static String groupPrettyName;
    protected static EditText editTextFilter;
    protected static EditText editTextFilterContact;
    protected static LinearLayout linearLayoutFilter;
    public static MessagesActivity activity;
    protected final static String from = "";
    protected static String ContactUserext;
    public static long ConversationId;
    protected static long newVoicemailRowId;
    protected static String newVoicemailFilename;
    protected static boolean isAutoSend;
    protected static AbbeyContactFilter abbeyContactFilter;
    protected static TextView textViewSent;
    protected static Button buttonClearSearch;
    protected static ImageView imageViewSendPicture;
    protected static ImageView imageViewSendVideo;
    protected static TextView textViewSendAttachment;

    protected static Button buttonShowMenu;
    protected static Button buttonShowStickersMenu;
    protected static Button buttonGroupOptions;
    protected static RelativeLayout relativeLayoutBack;
    protected static Button buttonBack;
    protected static ImageButton imageButtonCall;
    protected static Button buttonRefreshStatus;
    protected static Button buttonMenu;
    protected static TextView textViewLastSeen;
    protected static Button buttonInviteToGroup;
    protected static TextView textViewInviteToGroup;
    protected static Button buttonLeaveGroup;
    protected static RelativeLayout relativeLayoutCheckContact;
    protected static LinearLayout linearLayoutSendBar;
    protected static LinearLayout linearLayoutSeenBar;
    protected static LinearLayout linearLayoutSendButton;
    protected static ScrollView scrollViewSendBar;
    protected static LinearLayout linearLayoutContactInfo;
    protected static LinearLayout linearLayoutEditSubjectDivider;
    protected static LinearLayout linearLayoutFloatingMenu;
    protected static LinearLayout linearLayoutStickersMenu;
    protected static LinearLayout linearLayoutStickerTabs;
    protected static LinearLayout linearLayoutSendSMS;
    protected static CheckBox checkBoxSendSMS;
    protected static TextView textViewSendSMSText;
    protected static TextView textViewSMSCount;

    protected ImageButton buttonOptionMessage;
    protected ImageButton buttonOptionSMS;
    protected ImageButton buttonOptionVoicemail;
    protected ImageButton buttonOptionCamera;
    protected ImageButton buttonOptionVideo;
    protected ImageButton buttonOptionGallery;
    protected ImageButton buttonOptionVideoGallery;
    protected ImageButton buttonOptionLocation;
    protected ImageButton buttonOptionSendFile;

    protected static Drawable DrawableNoSticker;
    public static Bitmap defaultAvatar = null;

    protected static Drawable drawableLoudspeakerOn;
    protected static Drawable drawableLoudspeakerOff;
    protected static Drawable drawableNotificationsOn;
    protected static Drawable drawableNotificationsOff;

    /**
     * Binds every view of the conversation page and wires its listeners. The views go into static
     * fields, so the last page built is the one the rest of the class works on. Run this before
     * any handler or static helper touches those fields.
     */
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

        // The rounded default avatar is decoded once and kept in a static, so later pages reuse
        // it.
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

        // setIndicatorBoundsRelative needs API 18. Older versions fall back to setIndicatorBounds.
        // The indicator spans from 15 units before the right edge to the right edge.
        if (Build.VERSION.SDK_INT < 18) {
            expandableListGroupMembers.setIndicatorBounds(width-GetDipsFromPixel(15.0F), width-GetDipsFromPixel(0.0F));
        } else {
            expandableListGroupMembers.setIndicatorBoundsRelative(width-GetDipsFromPixel(15.0F), width-GetDipsFromPixel(0.0F));
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The loading view is inflated without a parent. The list shows it whenever it has no
        // members, for example after the adapter is set to null.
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
                // The group menu is toggled only for group userexts. The options menu is hidden
                // either way.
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
                // The list is made transparent so the chosen background image behind it can show.
                listViewMessages.setBackgroundColor(Color.TRANSPARENT);
                SetBackground();
                HideMessagingOptions();
            }
        });

        linearLayoutOptionRemoveBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the background restores the white list and drops the shown image.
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

        // Each option row recolours on touch. Returning false leaves the event unconsumed so the
        // row's click listener still fires.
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
                // Opening or closing the options menu also closes an open group menu by toggling
                // it through its button.
                if (linearLayoutGroupMenu.getVisibility() == View.VISIBLE) {
                    buttonGroupOptions.performClick();
                }
            }
        });

        buttonMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the group options only in a group conversation. For other
                // userexts it still consumes the press.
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
                // Only one-to-one chats are checked. A userext that is not a number after cleaning
                // is logged and the tap is ignored.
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
            // Leaving a group asks for confirmation first and shows no extra detail text.
            AlertDialogConfirmCancelLeaveGroup confirmLeaveGroup = new AlertDialogConfirmCancelLeaveGroup(MessagesActivity.activity, AppStrings.Text_Leave_Group, "");
            confirmLeaveGroup.Show();
            }
        });

        buttonShowStickersMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopulateStickers();
                // The stickers are populated on every tap, but the menu is toggled only when no
                // call is in progress.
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
                // The attach menu is not opened or closed during a call.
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
            	// This toggles the group menu. Hiding it also hides the options menu and detaches
            	// the member list adapter. Other handlers call performClick on this button to
            	// close or open the menu.
            	if (MessagesActivity.linearLayoutGroupMenu.getVisibility() == View.VISIBLE) {
            		linearLayoutGroupMenu.setVisibility(View.GONE);
            		linearLayoutMessagingOptions.setVisibility(View.GONE);
            		expandableListGroupMembers.setAdapter((ExpandableListAdapter)null);
            	} else {
                    String permissionString = Session.GetPermissionStringFromGroupPrettyName(groupPrettyName);
                    // Without a stored permission string the memberships are fetched first. The
                    // members are listed below whether or not that fetch has finished.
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
                // Done on the keyboard closes the search. Returning false keeps the default editor
                // handling.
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
                // Every change to the search text refilters the messages at once.
                Filter();
            }

        });

        editTextMessage.addTextChangedListener(new TextWatcher() {
            // The minimum gap between two typing notices: 6 * 1000 = 6000 ms.
            private static final long MIN_TYPING_INTERVAL = 6 * 1000;

            // This starts at creation time, so the first notice needs an edit made more than 6
            // seconds after the watcher is built.
            private long nextTypingMessage = new Date().getTime();

            @Override
            public void afterTextChanged(Editable s) {
                if (checkBoxSendSMS.isChecked()) {
                    SetSMSCount();
                }
                SetButtonIcon();

                // On the first edit ever, sending typing and seen notices is switched on. The
                // "Set" flag marks that this default has been applied, so a later user choice is
                // not overwritten.
                if (!Preferences.getBoolean(Preference.SendTypingAndSeenSet)) {
                    Preferences.setBoolean(Preference.SendTypingAndSeen, true);
                    Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
                }

                // every x seconds send a typing message if the typing preference is set to true
                long now = new Date().getTime();
                // A typing notice is sent only when all of these hold: the preference is on, the
                // send flag allows it, the userext does not start with "009991", the box is not
                // empty, the throttle interval has passed, and the userext is not an email
                // address.
                if (Preferences.getBoolean(Preference.SendTypingAndSeen) &&
                    isCanSendTyping() &&
                    !ContactUserext.startsWith("009991") &&
                    Strings.isNotNullAndNotEmpty(editTextMessage.getText().toString()) &&
                    now > nextTypingMessage &&
                    ViewContactActivity.isNotAnEmailAddress(ContactUserext))
                {
                    // Throttle example: with now = 10000 ms, the next notice may go at 16000 ms at
                    // the earliest. Edits in between send nothing.
                    nextTypingMessage = now + MIN_TYPING_INTERVAL;
                    UploadTypingOrSeen(true, Strings.isNotNullAndNotEmpty(groupPrettyName));
                    // The flag is cleared here and is not set again in this method. A further
                    // notice needs it set elsewhere, even after the interval.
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
                // Text typed in the contact filter becomes the current userext, and the list is
                // reloaded for it.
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
                // Toggling SMS stores the choice together with the current unsent count for this
                // conversation.
                int unsentMessages = GetUnsentMessagesCount();
                /* Update the state of the unsent messages for
                * this chat with the given boolean value.
                */
                Session.UpdateChatUnsentMessages(ConversationId, unsentMessages, isChecked);
            }
        });

        // A second watcher on the same box. Both watchers run on every edit.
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
                // Focusing the message box closes the options menu.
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
                // If a current touch action was cancelled, the long click is reported as not
                // handled. Recording starts only when no call is in progress.
                if (CancelCurrentOnTouch()) {
                    handled = false;
                } else {
                    if (!Session.IsCallInProgress()) {
                        HideMessagingOptions();
                        RecordVoicemail(true);
                        // This is set after recording starts, so the matching ACTION_UP sends the
                        // recording.
                        isAutoSend = true;
                    }
                }
                return handled;
            }
        });

        // The voicemail button serves both tap-to-record (click) and hold-to-record (long click).
        // On ACTION_DOWN isAutoSend is reset, so only a long press in this same gesture can set
        // it.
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
                    // Auto-send happens only after a long press, and only once a recording exists:
                    // there is a filename and the row id is not -1.
                    if (isAutoSend && newVoicemailFilename != null && !(newVoicemailRowId == -1))
                    {
                        MinimiseSendOptions();
                        CancelCurrentOnTouch();
                        SendVoicemail(newVoicemailRowId);
                        // Resetting to null and -1 stops a later ACTION_UP from sending the same
                        // voicemail again.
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
                // The capture is started before the send options are minimised and the text bar is
                // hidden.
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
                // A location is sent with the text bar kept visible, unlike the media options.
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
                // Tapping the contact header places a call only for a one-to-one chat whose
                // userext is not an email address.
                if (!GroupTextMessage.IsGroupMessage(ContactUserext)) {
                    if (ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
                        CallContact(ContactUserext);
                    }
                }
            }
        });

        // The sticker placeholder and the on and off icons are loaded once per build into statics
        // that the toggle helpers use.
        DrawableNoSticker = getResources().getDrawable(R.drawable.no_sticker);

        drawableLoudspeakerOn = getResources().getDrawable(R.drawable.in_call_loudspeaker_on_messaging);
        drawableLoudspeakerOff = getResources().getDrawable(R.drawable.in_call_loudspeaker_off_messaging);
        drawableNotificationsOn = getResources().getDrawable(R.drawable.notification_on);
        drawableNotificationsOff = getResources().getDrawable(R.drawable.notification_off);
    }

}

/*
 * Shows one contact's phone numbers and email addresses, a one-hour slice of the app's call log
 * and the contact's app-registration status. It starts calls, messages, media sends, credit
 * transfers and invites for a chosen number. onCreate binds views and wires listeners. onResume
 * reads the intent extras, queries the call log and the contacts provider, then starts a
 * registration check whose result updates Session's app-user and last-seen records and redraws the
 * rows. Most actions use the single ticked number in the shared ContactNumber list; transfer and
 * invite prefer selectedNumber, which a row click sets.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.CheckIfRegisteredTask_v2;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntryCreditTransfer;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntryInviteUser;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.MenuPopupItem;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import com.peltadex.android.horizoncalllibrary.support.UserLastSeen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a contact's numbers and recent call history.
 */
public class ContactHistoryActivity extends HorizonActivity {

    /** The default timezone used to offset times */
    protected final TimeZone timezone = TimeZone.getDefault();
    /** The locale for date formatting */
    protected final Locale defaultLocale = Locale.getDefault();
    /** The Simple date formatter. */
    protected final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(
            "yyyy-MM-dd HH-mm-ss", defaultLocale);

    /** Shared instance of contact history adapter */
    protected static CallHistoryAdapter callHistoryAdapter;
    /** Shared instance of contact number adapter */
    protected static NumbersAdapter numbersAdapter;
    /**
     * Two day/month and 24-hour patterns shared by every instance. With H the hour has no leading
     * zero, so a time of 5:07 in the morning prints as 5:07, and the long form puts the day and
     * month before it.
     */
    protected final static SimpleDateFormat longFormat = new SimpleDateFormat(
            "dd/MM H:mm", Locale.getDefault());
    protected final static SimpleDateFormat shortFormat = new SimpleDateFormat(
            "H:mm", Locale.getDefault());

    /**
     * Mirror of the contact's STARRED column, 1 when starred and 0 when not. GetStarred reads it
     * in onResume, SetFavouite flips it and SetStarredDisplay draws it.
     */
    protected int Starred;
    /**
     * Rows for the number list, rebuilt on every onResume with phone numbers first and then email
     * addresses. An index here is the position NumbersAdapter and CallContact use. The list object
     * itself is shared with the adapter, so selection changes show after a redraw.
     */
    protected ArrayList<ContactNumber> contactNumbers = null;
    /**
     * Numeric forms of the phone numbers after the dialling rules, with one slot per phone row,
     * passed to each registration check. A number that fails to convert is logged and skipped, so
     * later numbers shift down and the trailing slots stay null. Stays null when the contact has
     * no phones.
     */
    protected Long[] checkNumbers = null;
    /**
     * Per-index online flags filled by the registration check. CallContact asks for later
     * validation when an entry is false and skips it when the array is null.
     */
    boolean[] isContactOnline = null;

    protected Button buttonBack;
    protected Button buttonCall;
    protected Button buttonEdit;
    protected Button buttonFavourite;
    protected LinearLayout linearLayoutRefreshStatus;
    protected Button buttonRefreshStatus;
    protected RelativeLayout relativeLayoutButtonCheckStatus;
    protected RelativeLayout buttonOnlineStatus;
    protected RelativeLayout relativeLayoutViewContact;
    protected LinearLayout linearLayoutStatus;
    protected TextView textViewName;
    protected TextView textViewLastSeen;
    protected TextView textViewLastSeenLabel;
    protected ImageView imageViewContact;
    protected ImageView imageViewContactBackground;
    protected ListView listViewNumbers;
    protected ListView listViewHistory;
    /**
     * Static, so the menu and its container belong to whichever instance ran onCreate last. The
     * number rows reach them to show or hide options for email rows.
     */
    protected static LinearLayout linearLayoutFloatingMenu;
    protected static FloatingMenu floatingMenu;

    protected static Button buttonTransferCredit;
    protected static Button buttonInvite;

    /**
     * Number picked by a plain row click rather than a tick. Credit transfer requires it, invite
     * falls back to the ticked number without it, and the matching row is drawn highlighted.
     */
    protected String selectedNumber = null;

    /**
     * Rounded default avatar, decoded once and reused by every later instance. It stays on screen
     * until onResume finds a real photo.
     */
    private static Bitmap defaultContact;

    /**
     * Request code for the system contact editor. When the editor returns, onResume runs again and
     * reloads the numbers, photo and star state.
     */
    private static final int EDIT_CONTACT = 20001;
    private static final String logTag = ContactHistoryActivity.class.getName();

    /**
     * Set from AppDb.getInstance on each onResume, just before the call-log query runs.
     */
    private static AppDb db = null;
    /**
     * Intent extra keys read in onResume. The history number, type and date select the call-log
     * rows; the id and name select the contact.
     */
    public final static String ARG_CONTACT_ID = "ARG_CONTACT_ID";
    public final static String ARG_CONTACT_NAME = "ARG_CONTACT_NAME";
    public final static String ARG_HISTORY_NUMBER = "ARG_HISTORY_NUMBER";
    public final static String ARG_HISTORY_TYPE = "ARG_HISTORY_TYPE";
    public final static String ARG_HISTORY_DATE = "ARG_HISTORY_DATE";

    /**
     * Static copies of the contact extras. onResume overwrites them only when the intent has
     * extras, so without extras the previous contact's values are used again.
     */
    protected static String contactId = null;
    protected static String contactName = null;

    protected String Text_Online;
    protected String Text_Offline;
    protected String Text_Invite;
    protected String Text_SMSInvite;
    protected String Text_Email;


    /**
     * Resolved from resources in onCreate and kept static so the adapters can colour rows. Green
     * marks an auto-ticked app-user row, purple a non-user row, and the highlight colour the
     * selectedNumber row.
     */
    protected static int ColourLightGreyText;
    protected static int ColourBlack;
    protected static int ColourContactViewHorizonUser;
    protected static int ColourContactViewHighlight;
    protected static int ColourStatusGreen;
    protected static int ColourStatusPurple;
    protected static int TabColour;

    {
        // Instance initializer. It runs after the superclass constructor and before any
        // constructor body, so activityType is already set when onCreate runs.
        activityType = "F1";
    }

    /**
     * A 0 to 1800 degree sweep, five full turns, pivoting on the view's centre at 0.5 of its own
     * width and height.
     */
    protected float ROTATE_FROM = 0.0f;
    protected float ROTATE_TO = 360.0f * 5;
    protected long ANIMATION_DURATION = 1000;

    protected RotateAnimation rotateAnimation = new RotateAnimation(
            ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);

    /**
     * Checks that the string is not an email address.
     *
     * @param email the email
     * @return true, if is not an email address
     */
    public static boolean isNotAnEmailAddress(String email)
    {
        // Plain negation, so null and any string the pattern rejects, such as a digits-only phone
        // number, count as not an email.
        return !isAnEmailAddress(email);
    }

    /**
     * Matches the whole string against an address pattern: a local part of letters, digits and
     * common symbols, an @, then either a bracketed four-group numeric literal or dot-separated
     * labels ending in two or more letters. A digits-only string fails. The pattern is compiled on
     * each call. A null input makes Pattern.matcher throw, which is caught, so null returns false.
     */
    public static boolean isAnEmailAddress(String email)
    {
        boolean result = false;
        Matcher matcher = null;

        try{
            Pattern pattern;

            String EMAIL_REGEX = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
            pattern = Pattern.compile(EMAIL_REGEX);

            matcher = pattern.matcher(email);
            result = matcher.matches();
        }catch (Exception e){
            return false;
        }
        return result;
    }

    /**
     * Binds views and wires every listener once. Contact data arrives later in onResume, so the
     * screen starts with the default avatar and no rows. Colours and strings are resolved here
     * before either adapter draws a row.
     */
    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.contact_history);

        //If this is a small screen device like a phone then lock the orientation to portrait
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Stored in static fields that the adapters read when colouring rows.
        ColourLightGreyText = getResources().getColor(R.color.LightGreyText);
        ColourBlack = getResources().getColor(R.color.Black);
        ColourStatusGreen = getResources().getColor(R.color.StatusGreen);
        ColourStatusPurple = getResources().getColor(R.color.StatusPurple);
        ColourContactViewHorizonUser = getResources().getColor(R.color.ContactViewHorizonUser);
        ColourContactViewHighlight = getResources().getColor(R.color.ContactViewHighlight);
        TabColour = getResources().getColor(R.color.TabConversations);

        Text_Online = getResources().getString(R.string.Text_Online);
        Text_Offline = getResources().getString(R.string.Text_Offline);
        Text_Invite = getResources().getString(R.string.Text_Invite);
        Text_SMSInvite = getResources().getString(R.string.Text_SMSInvite);
        Text_Email = getResources().getString(R.string.Text_Email);

        relativeLayoutButtonCheckStatus = (RelativeLayout) findViewById(R.id.relativeLayoutButtonCheckStatus);
        linearLayoutRefreshStatus = (LinearLayout) findViewById(R.id.linearLayoutRefreshStatus);
        buttonRefreshStatus = (Button) findViewById(R.id.buttonRefreshStatus);
        // The spin starts before any status check runs. ViewContactCheckIfRegisteredTask later
        // starts its own repeating rotation and clears it when its result arrives.
        buttonRefreshStatus.startAnimation(rotateAnimation);
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonCall = (Button) findViewById(R.id.buttonCall);
        buttonEdit = (Button) findViewById(R.id.buttonEdit);
        buttonFavourite = (Button) findViewById(R.id.buttonFavourite);
        textViewName = (TextView) findViewById(R.id.textViewName);
        textViewLastSeen = (TextView) findViewById(R.id.textViewLastSeen);
        textViewLastSeenLabel =  (TextView) findViewById(R.id.textViewLastSeenLabel);
        linearLayoutStatus = (LinearLayout) findViewById(R.id.linearLayoutStatus);
        listViewNumbers = (ListView) findViewById(R.id.listViewNumbers);
        listViewHistory = (ListView) findViewById(R.id.listViewHistory);

        if (defaultContact == null)
        {
            // Only the first instance decodes the avatar; the rounded copy is cached in the static
            // field.
            defaultContact = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
        }

        relativeLayoutViewContact = (RelativeLayout) findViewById(R.id.relativeLayoutViewContact);
        imageViewContact = (ImageView) findViewById(R.id.imageViewContact);
        imageViewContactBackground  = (ImageView) findViewById(R.id.imageViewContactBackground);
        imageViewContact.setImageBitmap(defaultContact);
        linearLayoutFloatingMenu = (LinearLayout) findViewById(R.id.linearLayoutFloatingMenu);
        View view = findViewById(android.R.id.content);
        // The floating menu is built around the root content view, with the nine flags passed
        // through unchanged. Its container is hidden right after.
        floatingMenu = new FloatingMenu(this, view, linearLayoutFloatingMenu);
        floatingMenu.ConfigureMenu(true, true, true, true, true, false, false, true, false);
        linearLayoutFloatingMenu.setVisibility(View.GONE);

        // Transfer Credit button
        buttonTransferCredit = (Button) findViewById(R.id.buttonTransferCredit);
        buttonInvite = (Button) findViewById(R.id.buttonInvite);

        // Credit transfer is offered only to prepaid users holding the credit-transfer segment
        // permission. onResume applies the same rule for app-user contacts.
        if (!ServerHub.userInfo.isPrepaid)
        {
            buttonTransferCredit.setVisibility(View.GONE);
        }
        // Enact Permissions
        else if (!ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.CreditTransfer.getProtocolValue()))
        {
            buttonTransferCredit.setVisibility(View.GONE);
        }

        buttonBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Close this Activity
                finish();
            }
        });

        // An empty listener still makes the name view clickable, so taps on it are consumed and do
        // nothing.
        textViewName.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        // Final reference so the anonymous listeners can pass this activity to the toast helper.
        final ContactHistoryActivity activity = this;
        floatingMenu.getButtonOptionMessage().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Message is the only option that also accepts an email address. The empty check
                // covers the case of no ticked number, where GetCheckedNumbers has already shown
                // its own toast.
                String number = GetCheckedNumbers();
                if (Strings.isNullOrEmpty(number))
                {
                    MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
                }
                else
                {
                    MainActivity.ShowMessageActivity(number, StartType.MESSAGE, null, null);
                    // Every option that launches the message screen finishes this activity
                    // afterwards.
                    finish();
                }
            }
        });

        // SMS and the options after it refuse email rows, so a ticked address gives the
        // select-a-number prompt.
        floatingMenu.getButtonOptionSMS().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                String number = GetCheckedNumbers();
                if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
                {
                    MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
                }
                else
                {
                    MainActivity.ShowMessageActivity(number, StartType.SMS, null, null);
                    finish();
                }
            }
        });

        floatingMenu.getButtonOptionVoicemail().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                String number = GetCheckedNumbers();
                if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
                {
                    MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
                }
                else
                {
                    MainActivity.ShowMessageActivity(number, StartType.VOICEMAIL, null, null);
                    finish();
                }
            }
        });

        floatingMenu.getButtonOptionCamera().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                String number = GetCheckedNumbers();
                if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
                {
                    MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
                }
                else
                {
                    MainActivity.ShowMessageActivity(number, StartType.TAKE_PICTURE, null, null);
                    finish();
                }
            }
        });

        floatingMenu.getButtonOptionVideo().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                String number = GetCheckedNumbers();
                if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
                {
                    MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
                }
                else
                {
                    MainActivity.ShowMessageActivity(number, StartType.TAKE_VIDEO, null, null);
                    finish();
                }
            }
        });

        floatingMenu.getButtonOptionGallery().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                final String number = GetCheckedNumbers();
                if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
                {
                    MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
                }
                else
                {
                    // Two choices: position 0 picks an image and position 1 a video, matching the
                    // order they are added.
                    List<MenuPopupItem> listItems = new ArrayList<MenuPopupItem>();
                    listItems.add(new MenuPopupItem(AppStrings.Text_Select_Image, R.drawable.menu_camera));
                    listItems.add(new MenuPopupItem(AppStrings.Text_Select_Video, R.drawable.menu_video));
                    AdapterView.OnItemClickListener menuClickListener = new OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            if(position == 0)
                            {
                                MainActivity.ShowMessageActivity(number, StartType.SELECT_PICTURE, null, null);
                            }
                            else if(position == 1)
                            {
                                MainActivity.ShowMessageActivity(number, StartType.SELECT_VIDEO, null, null);
                            }
                            // The popup is hidden and the activity closed on any choice, including
                            // a position with no action.
                            floatingMenu.HideOptions();

                            // Close this Activity
                            finish();
                        }
                    };
                    // Shows the popup anchored to the gallery button, with the list and handler
                    // built above.
                    floatingMenu.ShowOptions(ContactHistoryActivity.this, R.id.buttonOptionGallery, listItems, menuClickListener, 3);
                }
            }
        });

        floatingMenu.getButtonOptionLocation().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // As with the other options, a ticked number is required.
                final String number = GetCheckedNumbers();
                if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
                {
                    MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
                    return;
                }

                MainActivity.ShowMessageActivity(number, StartType.GET_LOCATION, null, null);
                finish();
            }
        });

        floatingMenu.getButtonOptionSendFile().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                final String number = GetCheckedNumbers();
                if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
                {
                    MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
                }
                else
                {
                    // Four choices mapped by position: 0 image, 1 video, 2 file, 3 location.
                    List<MenuPopupItem> listItems = new ArrayList<MenuPopupItem>();
                    listItems.add(new MenuPopupItem(AppStrings.Text_Select_Image, R.drawable.menu_camera));
                    listItems.add(new MenuPopupItem(AppStrings.Text_Select_Video, R.drawable.menu_video));
                    listItems.add(new MenuPopupItem(AppStrings.Text_Select_File, R.drawable.menu_attach));
                    listItems.add(new MenuPopupItem(AppStrings.Text_Location, R.drawable.menu_location));
                    AdapterView.OnItemClickListener menuClickListener = new OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            if(position == 0)
                            {
                                MainActivity.ShowMessageActivity(number, StartType.SELECT_PICTURE, null, null);
                            }
                            else if(position == 1)
                            {
                                MainActivity.ShowMessageActivity(number, StartType.SELECT_VIDEO, null, null);
                            }
                            else if(position == 2)
                            {
                                MainActivity.ShowMessageActivity(number, StartType.SELECT_FILE, null, null);
                            }
                            else if(position == 3)
                            {
                                MainActivity.ShowMessageActivity(number, StartType.GET_LOCATION, null, null);
                            }
                            floatingMenu.HideOptions();

                            // Close this Activity
                            finish();
                        }
                    };
                    floatingMenu.ShowOptions(ContactHistoryActivity.this, R.id.buttonOptionSendFile, listItems, menuClickListener, 4);
                }
            }
        });

        buttonTransferCredit.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String number;
                // A number picked by a row click wins over a ticked one.
                if (selectedNumber != null)
                {
                    number = selectedNumber;
                }
                else
                {
                    number = GetCheckedNumbers();
                }
                // Transfer needs a row-clicked number: when selectedNumber is null the prompt
                // appears even if a number is ticked. Email addresses are refused as well.
                if ((selectedNumber == null) || Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
                {
                    MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
                }
                else
                {
                    TransferCredit(number);
                }
            }
        });

        buttonInvite.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String number;
                if (selectedNumber != null)
                {
                    number = selectedNumber;
                }
                else
                {
                    number = GetCheckedNumbers();
                }
                // Unlike transfer, invite accepts the ticked number when no row was clicked.
                if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
                {
                    MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
                }
                else
                {
                    InviteUser(number);
                }
            }
        });

        // Empty listener on the root content view, so taps on empty space are consumed and do
        // nothing.
        view.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        relativeLayoutButtonCheckStatus.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Each tap starts a fresh check with the current checkNumbers, the same as the
                // refresh button below.
                ViewContactCheckIfRegisteredTask checkIsRegistered = new ViewContactCheckIfRegisteredTask(checkNumbers);
                checkIsRegistered.Execute();
            }
        });

        buttonRefreshStatus.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ViewContactCheckIfRegisteredTask checkIsRegistered = new ViewContactCheckIfRegisteredTask(checkNumbers);
                checkIsRegistered.Execute();
            }
        });

        buttonFavourite.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the star in the contacts provider, then has the contacts list reload so
                // it reflects the change.
                SetFavouite();
                ContactsFragment.RefreshContacts();
            }
        });

        buttonCall.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String number = GetCheckedNumbers();

                if (Strings.isNullOrEmpty(number) || isAnEmailAddress(number))
                {
                    MainActivity.ShowToast(activity, R.string.Text_Please_Select_A_Number);
                }
                else
                {
                    // validateLater is always false here. The per-row call buttons go through
                    // CallContact, which can set it from isContactOnline.
                    MainActivity.CreateCall(ContactHistoryActivity.this, number, false);
                    finish();
                }
            }
        });

        buttonEdit.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                long contactIdLong;
                try {
                    // contactId is the static copy set in onResume. A null or non-numeric value is
                    // logged and the edit is skipped.
                    contactIdLong = Long.parseLong(contactId);
                }
                catch (Exception e) {
                    Session.logMessage(logTag, "Invalid contactId", e);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_EDIT);
                Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactIdLong);
                intent.setData(contactUri);
                // The editor starts only when some activity can handle ACTION_EDIT on the contact
                // URI; otherwise the tap does nothing.
                if (MainActivity.CanHandleIntent(intent))
                {
                    startActivityForResult(intent, EDIT_CONTACT);
                }
            }
        });

        // Called after every listener is in place, passing the root view and the menu.
        MessagingMenuHelper.EnactPermissions(view, floatingMenu, true);
    }

    /** Applies a Gaussian Blur to the passed bitmap
     * @param bitmap
     * @return a blurred Bitmap
     */
    //API 19 & up only
    @SuppressLint("NewApi")
    private Bitmap BlurRenderScript(Bitmap bitmap) {
        // Below KitKat the input comes back unchanged. Otherwise a new bitmap of the same size and
        // config receives the intrinsic blur at radius 1.0, with four 8-bit channels per pixel. A
        // null input returns null. The RenderScript context is destroyed after the copy back.
        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.KITKAT)
            return bitmap;
        Bitmap b = null;
        if (bitmap != null) {
            b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            RenderScript rs = RenderScript.create(this);
            ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs,
                    Element.U8_4(rs));
            Allocation inAlloc = Allocation.createFromBitmap(rs, bitmap,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_GRAPHICS_TEXTURE);
            Allocation outAlloc = Allocation.createFromBitmap(rs, b);
            intrinsicBlur.setRadius(1.0f);
            intrinsicBlur.setInput(inAlloc);
            intrinsicBlur.forEach(outAlloc);
            outAlloc.copyTo(b);
            rs.destroy();
        }
        bitmap = b;
        return bitmap;
    }

    /**
     * establish an intent to transfer credit
     *
     * @param number
     */
    protected void SetTransferCredit(String number)
    {
        // Records the number for transfer and invite. The transfer button is shown only for
        // prepaid users holding the credit-transfer permission; otherwise its visibility is left
        // as it was. Invite is hidden because this path is taken for app users.
        selectedNumber = number;
        if (ServerHub.userInfo.isPrepaid && ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.CreditTransfer.getProtocolValue()))
        {
            buttonTransferCredit.setVisibility(View.VISIBLE);
        }
        buttonInvite.setVisibility(View.GONE);
    }

    /**
     * establish an intent to invite a friend to use the app
     *
     * @param number
     */
    protected void SetInviteUser(String number)
    {
        // Records the number and swaps to the invite button. Row clicks take this path for numbers
        // that are not app users.
        selectedNumber = number;
        buttonTransferCredit.setVisibility(View.GONE);
        buttonInvite.setVisibility(View.VISIBLE);
    }

    /**
     * Transfers the credit.
     *
     * @param number
     *            the number
     */
    protected void TransferCredit(String number)
    {
        // display a dialog with the transfer details
        AlertDialogEntryCreditTransfer transferDialog = new AlertDialogEntryCreditTransfer(
                this,
                "",
                String.format(AppStrings.Text_Credit_Transfer_Dialog,
                        ServerHub.userInfo.GetCreditDisplay(), number), number);
        // The dialog text combines the user's credit display with the target number. The title is
        // empty and the dialog can be cancelled.
        transferDialog.SetCanCancel(true);
        transferDialog.Show();
    }

    /**
     * Invite a friend to the app
     *
     * @param number
     *            the number
     */
    protected void InviteUser(String number)
    {
        // display a dialog with the invite details
        AlertDialogEntryInviteUser transferDialog = new AlertDialogEntryInviteUser(
            this,
            "",
            String.format(Text_SMSInvite, number),
            number);

        // The invite text is Text_SMSInvite with the number substituted.
        transferDialog.SetCanCancel(true);
        transferDialog.Show();
    }

    /**
     * Gets the checked numbers.
     *
     * @return the string holding the phone number
     */
    protected String GetCheckedNumbers()
    {
        // Reads the ticked number from the static adapter, but only when the number list has rows.
        // With nothing ticked it shows a long toast and returns an empty string, never null, so
        // callers test with isNullOrEmpty; most then show their own prompt as well.
        String retVal = null;
        if ((numbersAdapter != null) && (listViewNumbers != null) && (listViewNumbers.getCount() > 0))
        {
            retVal = numbersAdapter.GetCheckedNumbers();
        }
        if (retVal == null)
        {
            Toast.makeText(this, AppStrings.Text_Please_Select_A_Number, Toast.LENGTH_LONG).show();
            retVal = "";
        }

        return retVal;
    }

    /**
     * Set last seen
     * @param numbers
     */
    protected void SetLastSeen(String numbers[])
    {
        // Looks up the stored last-seen record for the given numbers. The stored date is formatted
        // with hyphens and passed to Convert.GetRelativeTime; a parse failure is logged and leaves
        // the text unchanged. No record, or one without a date, shows the Never text.
        UserLastSeen lastSeen = Session.GetUserLastSeen(numbers);
        if ((lastSeen != null) && lastSeen.getDate() != null)
        {
            SimpleDateFormat smf = new SimpleDateFormat(
                    "yyyy-MM-dd HH-mm-ss", Locale.getDefault());
            String timeString = smf.format(lastSeen.getDate().getTime());
            String result;
            try
            {
                result = Convert.GetRelativeTime(timeString);
            }
            catch (ParseException e)
            {
                Session.logMessage(logTag, "Stored date was invalid", e);
                return;
            }
            SetLastSeen(result);
        }
        else
        {
            SetLastSeen(AppStrings.Text_Never);
        }

    }

    /**
     * Set last seen text
     * @param text
     */
    protected void SetLastSeen(String text)
    {
        textViewLastSeen.setText(text);
    }

    /**
     * Returns true if already seen as online
     * @param number
     * @return true if already seen online
     */
    protected boolean AlreadySeenOnline(String number[])
    {
        // True only when a record exists, has a date and has status 1, the value the registration
        // check stores for a registered number.
        UserLastSeen lastSeen = Session.GetUserLastSeen(number);
        return ((lastSeen != null) && (lastSeen.getDate() != null) && (lastSeen.getStatus() == 1));
    }

    /**
     * Find whether the contact is in the users favourites
     * @return 1 if they are 0 if not
     */
    protected int GetStarred()
    {
        // Column 1 of this projection is STARRED, which the cursor read below relies on.
        String[] projection = { ContactsContract.Data._ID, ContactsContract.Data.STARRED};

        // Matches the visible contact whose _ID equals contactId. A null contactId yields
        // _ID=null, which matches no row, so the result stays 0.
        String selection = ContactsContract.Data.IN_VISIBLE_GROUP + "='1'" + " AND " + ContactsContract.Data._ID + "=" + contactId;
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, null);
        int iStarred = 0;
        // No matching visible contact leaves the result at 0, the not-starred state.
        if (cur != null && cur.moveToFirst())
        {
            iStarred = cur.getInt(1);
        }
        if (cur != null)
        {
            cur.close();
        }
        return iStarred;
    }

    protected void SetFavouite()
    {
        // A null or non-numeric contactId is logged and ignored, as in onResume.
        long contactIdLong;
        try {
            contactIdLong = Long.parseLong(contactId);
        } catch (NumberFormatException e) {
            Session.logMessage(logTag, "Invalid ContactID", e);
            return;
        }

        ContentResolver c = getContentResolver();
        Uri existingContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactIdLong);
        ContentValues favouriteValue = new ContentValues();
        // Flips 0 to 1 and 1 to 0, redraws the button, then writes the new value to the contact.
        Starred = (Starred == 0)?1:0;
        SetStarredDisplay();
        favouriteValue.put(ContactsContract.Contacts.STARRED, Starred);
        c.update(existingContactUri, favouriteValue, null, null);
    }

    protected void SetStarredDisplay()
    {
        if (Starred == 0){
            buttonFavourite.setBackgroundResource(R.drawable.favourite_unselected);
        }else{
            buttonFavourite.setBackgroundResource(R.drawable.favourite_selected);
        }
    }

    /**
     * Both branches call methods that are empty here, so this has an effect only in a subclass
     * that overrides them.
     */
    protected void SetRefreshButtonLayout(boolean isOnline)
    {
        if (isOnline)
        {
            ChangeOnline();
        }
        else
        {
            ChangeOffline();
        }
    }

    protected void ChangeOnline()
    {
    }

    protected void ChangeOffline()
    {
    }

    /**
     * Rebuilds everything from the intent each time the activity comes to the front, including
     * after the contact editor closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        //access the call history item id

        String contactId = null;
        // These locals shadow the static fields of the same name, which is why the statics are
        // written and read through the class name.
        String contactName = null;
        String historyNumber = null;
        String historyType = null;
        String historyDate = null;

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            contactId = extras.getString(ARG_CONTACT_ID);
            contactName = extras.getString(ARG_CONTACT_NAME);
            historyNumber = extras.getString(ARG_HISTORY_NUMBER);
            historyType = extras.getString(ARG_HISTORY_TYPE);
            historyDate = extras.getString(ARG_HISTORY_DATE);
            ContactHistoryActivity.contactId = contactId;
            ContactHistoryActivity.contactName = contactName;
        }

        // Bind arguments for the call-log query: the number wrapped in % for a substring LIKE, the
        // type, and the date twice, as the window's end and start. A missing number extra becomes
        // the literal pattern %null%.
        String[] arguments = new String[]{"%" + historyNumber + "%", historyType, String.valueOf(historyDate), String.valueOf(historyDate)};

        db = AppDb.getInstance();

        // set Cursor Contact History adapter to the result of the query
        String query = "SELECT _id, Number, Duration, Units, Data_Used, Type, Date FROM Recent_Calls WHERE Number LIKE ? AND Type = ? AND Date <= ? AND Date >=datetime(?, '-1 hour')";
        // Keeps rows whose date falls in the hour ending at the history date. For an entry at
        // 14:30 that is rows from 13:30 to 14:30 with the same type and a number containing the
        // history number. _id comes first because CursorAdapter needs it, and bindView reads the
        // other columns by these positions.
        Cursor cursor = db.getReadableDatabase().rawQuery(query, arguments);

        // changeCursor(null) closes the old adapter's cursor before a new adapter takes the new
        // one, so repeated resumes do not pile up open cursors.
        if (listViewHistory.getAdapter() instanceof CallHistoryAdapter)
        {
            ((CallHistoryAdapter) listViewHistory.getAdapter()).changeCursor(null);
        }
        callHistoryAdapter = new CallHistoryAdapter(this, cursor);
        listViewHistory.setAdapter(callHistoryAdapter);

        // Star state and name are set before the contactId check, so an invalid id still shows
        // them.
        Starred = GetStarred();
        SetStarredDisplay();
        textViewName.setText(ContactHistoryActivity.contactName);
        long contactIdLong;
        try {
            contactIdLong = Long.parseLong(ContactHistoryActivity.contactId);
        } catch (NumberFormatException e1) {
            Session.logMessage(logTag, "Invalid ContactID", e1);
            // An invalid id stops here, so no numbers, emails, status check or number list are
            // loaded.
            return;
        }

        // Only the first phone with a usable photo sets the header images. After that setImage is
        // false and later rows skip photo loading.
        boolean setImage = true;
        // Use the cursor to access the contacts numbers
        Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null,
                Phone.CONTACT_ID + " = " + ContactHistoryActivity.contactId, null, null);
        // A null cursor counts as zero phones.
        int numberCount = phones == null ? 0 : phones.getCount();
        contactNumbers = new ArrayList<ContactNumber>();
        int checkIndex = 0;
        if (numberCount > 0)
        {
            checkNumbers= new Long[phones.getCount()];
            while (phones.moveToNext())
            {
                String nType = phones
                        .getString(phones
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String number = phones
                        .getString(phones
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                Bitmap image = null;

                if (setImage && Strings.isNotNullAndNotEmpty(number))
                {

                    try
                    {
                        // Tries the profile photo keyed by the number's digits first. A number
                        // that will not parse is logged, and the code falls through to the contact
                        // photo.
                        image = Session.LoadProfilePhoto(this, Long.parseLong(Session.ReplaceInvalidDigits(number)));
                    }
                    catch (Exception e)
                    {
                        Session.logMessage(logTag, "Error loading contacts picture for " + Session.ReplaceInvalidDigits(number));
                    }
                    if (image == null)
                    {
                        image = Session.LoadContactPhoto(ContactHistoryActivity.this, contactIdLong, true);
                    }

                    // set the image
                    if (image != null)
                    {
                        imageViewContact.setImageBitmap(image);
                        setImage = false;
                        imageViewContactBackground.setVisibility(View.VISIBLE);
                        // The same photo, blurred, fills the header background.
                        imageViewContactBackground.setImageBitmap(BlurRenderScript(image));
                    }
                    else
                    {
                        // With no photo the header takes the tab colour and the blurred background
                        // is hidden. This can repeat for later rows, since setImage stays true.
                        relativeLayoutViewContact.setBackgroundColor(TabColour);
                        imageViewContactBackground.setVisibility(View.GONE);
                    }

                }
                contactNumbers.add(new ContactNumber(nType, number));
                try {
                    // The dialling rules must yield a plain number for Long.parseLong. Any failure
                    // in this block is logged and the number is left out of checkNumbers, though
                    // it stays in contactNumbers.
                    Long checkNumber = Long.parseLong(ServerHub.callDetails.ApplyDiallingRules(number));
                    String.valueOf(checkNumber);
                    String aliasWithExt = String.valueOf(Session.getUserExtMappedToAlias(checkNumber));

                    aliasWithExt = ServerHub.callDetails.CompleteInboundPhoneNumber(aliasWithExt);

                    if (aliasWithExt != null && aliasWithExt.startsWith("00"))
                    {
                        aliasWithExt.replaceFirst("00", "");
                    }

                    // checkIndex advances only on success, so the converted numbers stay packed
                    // from the front of the array.
                    checkNumbers[checkIndex++] = checkNumber;
                }
                catch (Exception e) {

                    Session.logMessage(logTag, "Number: " + number, e);
                }
            }
            int checkSize = checkNumbers.length;
            if (checkSize > 0)
            {
                // At this point contactNumbers holds phones only, because emails are appended
                // later, so the last-seen and app-user checks use phone numbers.
                String[] numbersToCheck = new String[contactNumbers.size()];
                for (int i = 0; i < contactNumbers.size(); i++) {
                    String checkNumber = contactNumbers.get(i).GetNumber();
                    numbersToCheck[i] = checkNumber;
                }

                // Every entry starts false. The status check's onPostExecute sets the online ones.
                isContactOnline = new boolean[checkNumbers.length];
                SetLastSeen(numbersToCheck);
                SetRefreshButtonLayout(AlreadySeenOnline(numbersToCheck));
                // A contact with any app-user number gets the transfer button when permitted;
                // otherwise the invite button is shown.
                if (IsContactAppUser())
                {
                    if (ServerHub.userInfo.isPrepaid && ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.CreditTransfer.getProtocolValue()))
                    {
                        buttonTransferCredit.setVisibility(View.VISIBLE);
                    }
                    buttonInvite.setVisibility(View.GONE);
                }
                else
                {
                    buttonTransferCredit.setVisibility(View.GONE);
                    buttonInvite.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                buttonTransferCredit.setVisibility(View.GONE);
                buttonInvite.setVisibility(View.GONE);
            }
        }
        if (phones != null && !phones.isClosed())
        {
            phones.close();
        }
        // Use the cursor to access the contacts Emails
        Cursor emails = getContentResolver().query(Email.CONTENT_URI, null,
                Email.CONTACT_ID + " = " + ContactHistoryActivity.contactId, null, null);
        // Email rows are appended after the phones, each with its TYPE and address. A failing row
        // is logged and skipped.
        int emailCount = emails == null ? 0 : emails.getCount();

        if (emailCount > 0)
        {
            while (emails.moveToNext())
            {
                try
                {
                    String nType = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    String number = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    contactNumbers.add(new ContactNumber(nType, number));
                }
                catch (Exception ee)
                {
                    Session.logMessage(logTag, "Error reading email address details", ee);
                }
            }
        }
        if (emails != null && !emails.isClosed())
        {
            emails.close();
        }


        // The status check runs on every resume. checkNumbers is null when the contact has no
        // phones.
        ViewContactCheckIfRegisteredTask checkIsRegistered = new ViewContactCheckIfRegisteredTask(checkNumbers);
        checkIsRegistered.Execute();

        if ((numberCount > 0) || (emailCount > 0))
        {
            // Runs only when phones or emails were found; otherwise the list view keeps whatever
            // adapter it already had.
            UpdateList();
        }
    }

    /**
     * Checks whether the contact is already an app user
     * @return true if the contact is an app user
     */
    protected boolean IsContactAppUser()
    {

        // Returns on the first number Session knows as an app user; an empty list gives false.
        for (ContactNumber number : contactNumbers){

            if (Session.IsAppUser(number.GetNumber())){
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the state of the checked numbers to unticked
     */
    public void ResetCheckedNumbers() {
        // Clears every tick in the shared list. The rows show the change once the adapter is
        // notified, as the registration check does.
        for (ContactNumber number : contactNumbers){

            number.SetSelected(false);
        }
    }

    /**
     * One row of the number list: the provider's TYPE value as a string, the phone number or email
     * address, and a tick flag that NumbersAdapter keeps true for at most one entry.
     */
    class ContactNumber
    {
        private final String type;
        private final String number;
        private boolean selected;

        /**
         * Instantiates a new contact number.
         *
         * @param type
         *            the type
         * @param number
         *            the number
         */
        public ContactNumber(String type, String number)
        {
            this.type = type;
            this.number = number;
            this.selected= false;
        }

        /**
         * Gets the type.
         *
         * @return the type
         */
        public String GetType()
        {
            return type;
        }

        /**
         * Gets the number.
         *
         * @return the number
         */
        public String GetNumber()
        {
            return number;
        }

        /**
         * Set whether the number is currently ticked
         *
         * @param selected
         */
        public void SetSelected(boolean selected)
        {
            this.selected = selected;
        }

        /**
         * Returns whether the number is currently selected
         *
         * @return the selected
         */
        public boolean GetSelected()
        {
            return selected;
        }
    }

    protected void UpdateList()
    {
        if (contactNumbers != null)
        {
            // A new adapter wraps the same contactNumbers list each time, so ticks stored in the
            // list survive. It is also kept in the static numbersAdapter that GetCheckedNumbers
            // reads.
            numbersAdapter = new NumbersAdapter(this, R.layout.viewcontact, contactNumbers);
            listViewNumbers.setAdapter(numbersAdapter);
        }
    }

    /**
     * The Class CallHistoryAdapter associates the data with the views.
     */
    public class CallHistoryAdapter extends CursorAdapter
    {
        /**
         * Row views are looked up again on every bindView and stored in these shared fields, so
         * they always refer to the row bound most recently.
         */
        protected Button buttonCall;

        protected LinearLayout linearLayoutListRowHolder;
        protected LinearLayout linearLayoutDivider;
        /** The text view type. */
        protected TextView textViewTime;
        protected TextView textViewDuration;
        protected TextView textViewUnits;
        protected TextView textViewDataUsed;

        /** The selected row. */
        protected int selectedRow = -1;

        /** The contact numbers stored in the adapter */
        protected ArrayList<ContactNumber> numbers;

        /** The parent activity */
        protected ContactHistoryActivity activity;

        /**
         * Flags 0 turn off auto-requery; onResume replaces the cursor through changeCursor
         * instead.
         */
        public CallHistoryAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            linearLayoutListRowHolder = (LinearLayout) view.findViewById(R.id.linearLayoutListRowHolder);
            buttonCall = (Button) view.findViewById(R.id.buttonCall);
            linearLayoutDivider = (LinearLayout) view.findViewById(R.id.linearLayoutDivider);
            textViewTime = (TextView) view.findViewById(R.id.textViewTime);
            textViewDuration = (TextView) view.findViewById(R.id.textViewDuration);
            textViewUnits = (TextView) view.findViewById(R.id.textViewUnits);
            textViewDataUsed = (TextView) view.findViewById(R.id.textViewDataUsed);

            // Column positions follow the SELECT order: 1 Number, 2 Duration, 3 Units, 4
            // Data_Used, 5 Type, 6 Date.
            String number = cursor.getString(1);
            int duration = cursor.getInt(2);
            int units = cursor.getInt(3);
            int dataUsed = cursor.getInt(4);
            String type = cursor.getString(5);
            String date = cursor.getString(6);

            // The stored date text is shown as it is.
            textViewTime.setText(date);
            String durationString = GetDurationString(duration);

            // Units are stored in hundredths and data in bytes. 250 units show as 2.5 units, and
            // 1999 bytes show as 1kB because the integer division drops the rest.
            double displayUnits = units / 100.0;
            int displayData = dataUsed / 1000;

            // Only prepaid users see units; a value of zero or less shows the free text.
            if (ServerHub.userInfo.isPrepaid) {
                textViewUnits.setVisibility(View.VISIBLE);
                if (displayUnits > 0.0)
                {
                    textViewUnits.setText(displayUnits + " units");
                }
                else
                {
                    textViewUnits.setText(AppStrings.Text_Free);
                }
            }
            else {
                textViewUnits.setVisibility(View.GONE);
            }
            textViewDataUsed.setText(displayData + "kB");
            textViewDuration.setText(durationString);

        }

        /**
         * Splits seconds into zero-padded h:m:s. For 3725, hours is 1 with 125 left, minutes is 2
         * and seconds 5, giving 01:02:05. Hours of 100 or more print all their digits.
         */
        public String GetDurationString(int durationSeconds)
        {
            int hours = durationSeconds / (60 * 60);
            durationSeconds %= 60 * 60;
            int minutes = durationSeconds / 60;
            int seconds = durationSeconds % 60;

            return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
        }

        /**
         * Formats the date.
         *
         * @param dateStr
         *            the date string
         * @return the string
         */
        protected String FormatDate(String dateStr)
        {
            String actualDateStr;
            try
            {
                // Colons become hyphens to fit the HH-mm-ss pattern, so 13:05:09 parses as
                // 13-05-09. The parsed time is shifted by the default zone's offset; a time from
                // today shows the time only, while other days also show the date with an
                // abbreviated month. Any failure is logged and the hyphenated text is returned.
                dateStr = dateStr.replace(":", "-");
                Date dt = ContactHistoryActivity.this.simpleDateFormatter
                        .parse(dateStr);
                if (!isToday(dt))
                {
                    // If not today show the date and the time
                    actualDateStr = DateUtils.formatDateTime(Session.getContext(),
                            dt.getTime() + ContactHistoryActivity.this.timezone.getOffset(dt.getTime()),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_MONTH);
                }
                else
                {
                    // if today format like this: 13:00
                    actualDateStr = DateUtils.formatDateTime(Session.getContext(),
                            dt.getTime() + ContactHistoryActivity.this.timezone.getOffset(dt.getTime()),
                            DateUtils.FORMAT_SHOW_TIME);
                }
            }
            catch (Exception c)
            {
                Session.logMessage("VoicemailsAdapter", "Bad Date");
                actualDateStr = dateStr;
            }
            return actualDateStr;
        }

        Calendar calendarDate = Calendar.getInstance();
        /**
         * today is refreshed on each check, so after midnight the "today" test compares with the
         * current date.
         */
        Calendar today = Calendar.getInstance();

        /**
         * Checks if is today.
         *
         * @param date
         *            the date
         * @return true, if is today
         */
        protected boolean isToday(Date date)
        {
            // Compares era, year and day of year in the default calendar. The two Calendar fields
            // are reused across calls.
            calendarDate.setTime(date);
            today.setTimeInMillis(System.currentTimeMillis());

            if (calendarDate.get(Calendar.ERA) == today.get(Calendar.ERA)
                    && calendarDate.get(Calendar.YEAR) == today
                    .get(Calendar.YEAR)
                    && calendarDate.get(Calendar.DAY_OF_YEAR) == today
                    .get(Calendar.DAY_OF_YEAR))
            {
                return true;
            }
            return false;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Only inflates the row, without attaching it to the parent; bindView fills it in.
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.contact_history_listitem, parent, false);
        }

        protected void OnRowClick(View v, int position)
        {

            // A phone number becomes selectedNumber and picks transfer or invite by whether it is
            // an app user. An email address opens the message screen and closes this activity.
            ContactNumber entry = numbers.get(position);
            String number = entry.GetNumber();
            if (isNotAnEmailAddress(number))
            {
                if (Session.IsAppUser(entry.GetNumber()))
                {
                    ContactHistoryActivity.this.SetTransferCredit(number);
                }
                else
                {
                    ContactHistoryActivity.this.SetInviteUser(number);
                }
            }
            else if (isAnEmailAddress(number))
            {
                MainActivity.ShowMessageActivity(number, StartType.MESSAGE, null, null);

                // Close this Activity
                finish();
            }

        }

        /**
         * Call contact
         *
         * @param v
         * @param position
         * @param number
         */
        protected void CallContact(View v, int position, String number)
        {
            // The call goes ahead only when neither the no-credit alert nor the country-code
            // prompt returns true. validateLater is true only when the online array exists and its
            // entry at this position is false.
            if (!MainActivity.AlertNoCredit(activity, null, number)
                    && !MainActivity.PromptForCountryCode(activity, number, 1))
            {
                boolean validateLater = false;
                if (ContactHistoryActivity.this.isContactOnline != null)
                {
                    if (ContactHistoryActivity.this.isContactOnline[position])
                    {
                        validateLater = false;
                    }
                    else
                    {
                        validateLater = true;
                    }
                }
                MainActivity.CreateCall(activity, number, validateLater);
            }
        }
    }

    /**
     * The Class NumbersAdapter links the contact numbers field with the view
     * for the user interface
     */
    public class NumbersAdapter extends ArrayAdapter<ContactNumber>
    {
        /**
         * Like the call-history fields, these hold the views of the row that getView built most
         * recently, and TickHorizonNumbers and floatingOptionsForEmail act on those.
         */
        protected LinearLayout linearLayoutListRowHolder;
        protected ImageView imageViewContact;
        /** The text view type. */
        protected TextView textViewType;
        /** The text view number. */
        protected TextView textViewNumber;

        protected CheckBox checkBoxUseNumber;
        protected Button buttonCall;
        protected LinearLayout linearLayoutDivider;
        protected Button buttonMessage;
        protected ImageView imageViewUser;


        /** The selected row. */
        protected int selectedRow = -1;

        /** The contact numbers stored in the adapter */
        protected ArrayList<ContactNumber> numbers;

        /** The parent activity */
        protected ContactHistoryActivity activity;

        /**
         * Instantiates a new numbers adapter.
         *
         * @param activity
         *            the activity
         * @param textViewResourceId
         *            the text view resource id
         * @param items
         *            the contact numbers
         */
        public NumbersAdapter(ContactHistoryActivity activity, int textViewResourceId, ArrayList<ContactNumber> items)
        {
            // items is kept as numbers, the same list object the activity owns, so ticks set here
            // are seen by ResetCheckedNumbers, IsContactAppUser and GetCheckedNumbers.
            super(activity, textViewResourceId, items);
            this.activity = activity;
            setNotifyOnChange(true);
            // It is important to store the reference if you use another thread
            // to update the data...
            this.numbers = items;
        }

        public boolean IsAlreadyChecked()
        {
            // True once any entry is ticked.
            for (ContactNumber number : numbers)
            {
                if (number.GetSelected())
                {
                    return true;
                }
            }
            return false;
        }

        public String GetCheckedNumbers()
        {
            // Returns the first ticked entry's number, or null when none is ticked.
            for (ContactNumber number : numbers)
            {
                if (number.GetSelected())
                {
                    return number.GetNumber();
                }
            }
            return null;
        }

        protected void TickHorizonNumbers(ContactNumber entry)
        {
            // Auto-ticks the first app-user row drawn while nothing is ticked. For rows [non-user,
            // app user], row 0 is drawn purple and left unticked, row 1 is ticked and green, and
            // later rows are skipped because a tick now exists. The entry is set before the
            // checkbox, so the change listener sees matching state and returns.
            if (!IsAlreadyChecked())
            {
                if (Session.IsAppUser(entry.GetNumber()))
                {
                    entry.SetSelected(true);
                    checkBoxUseNumber.setChecked(true);
                    linearLayoutListRowHolder.setBackgroundColor(ColourStatusGreen);
                }
                else
                {
                    entry.SetSelected(false);
                    checkBoxUseNumber.setChecked(false);
                    linearLayoutListRowHolder.setBackgroundColor(ColourStatusPurple);
                    imageViewUser.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Shows only the SMS/message buttons for emails
        private void floatingOptionsForEmail(ContactNumber entry) {
            // For a ticked email address, six menu options are hidden, the row's message button
            // takes the email look and its call button hides. A phone number restores those six
            // options and the call button.
            if (isAnEmailAddress(entry.GetNumber())) {
                //Hide others for email address
                floatingMenu.getButtonOptionSendFile().setVisibility(View.GONE);
                floatingMenu.getButtonOptionCamera().setVisibility(View.GONE);
                floatingMenu.getButtonOptionSMS().setVisibility(View.GONE);
                floatingMenu.getButtonOptionVideo().setVisibility(View.GONE);
                floatingMenu.getButtonOptionVoicemail().setVisibility(View.GONE);
                floatingMenu.getButtonOptionLocation().setVisibility(View.GONE);
                buttonMessage.setBackgroundResource(R.layout.button_contact_details_email);
                buttonCall.setVisibility(View.INVISIBLE);
                linearLayoutDivider.setVisibility(View.GONE);
            }
            else {
                //Show others for phone number
                floatingMenu.getButtonOptionSendFile().setVisibility(View.VISIBLE);
                floatingMenu.getButtonOptionCamera().setVisibility(View.VISIBLE);
                floatingMenu.getButtonOptionSMS().setVisibility(View.VISIBLE);
                floatingMenu.getButtonOptionVideo().setVisibility(View.VISIBLE);
                floatingMenu.getButtonOptionVoicemail().setVisibility(View.VISIBLE);
                floatingMenu.getButtonOptionLocation().setVisibility(View.VISIBLE);
                buttonMessage.setBackgroundResource(R.layout.button_contact_details_message);
                buttonCall.setVisibility(View.VISIBLE);
                linearLayoutDivider.setVisibility(View.GONE);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call; convertView is not reused.
            View view = inflater.inflate(R.layout.viewcontact_listitem, parent, false);

            linearLayoutListRowHolder = (LinearLayout) view.findViewById(R.id.linearLayoutListRowHolder);
            textViewType = (TextView) view.findViewById(R.id.textViewType);
            textViewNumber = (TextView) view.findViewById(R.id.textViewNumber);
            checkBoxUseNumber = (CheckBox) view.findViewById(R.id.checkBoxUseNumber);
            buttonCall = (Button) view.findViewById(R.id.buttonCall);
            linearLayoutDivider = (LinearLayout) view.findViewById(R.id.linearLayoutDivider);
            buttonMessage = (Button) view.findViewById(R.id.buttonMessage);
            imageViewContact = (ImageView) view.findViewById(R.id.imageViewContact);
            imageViewUser = (ImageView) view.findViewById(R.id.imageViewUser);

            checkBoxUseNumber.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Returning false leaves the touch to the checkbox's normal handling.
                    return false;
                }
            });
            checkBoxUseNumber.setOnCheckedChangeListener(new OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Keeps a single tick: a real change clears every entry, sets this one, adapts
                    // the floating menu and redraws. Unticking leaves nothing ticked. When the
                    // model already matches, as after the setChecked calls in getView, it returns
                    // at once, which stops a redraw loop.
                    if (numbers.get(position).GetSelected() == checked)
                    {
                        return;
                    }
                    for (int i = 0; i < numbers.size();i++)
                    {
                        numbers.get(i).SetSelected(false);
                    }
                    numbers.get(position).SetSelected(checked);
                    floatingOptionsForEmail(numbers.get(position));
                    notifyDataSetChanged();

                }
            });

            buttonCall.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    ContactNumber entry = numbers.get(position);
                    // Goes through CallContact so the no-credit, country-code and online checks
                    // apply.
                    CallContact(v, position, entry.GetNumber());
                }
            });

            buttonMessage.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    ContactNumber entry = numbers.get(position);
                    // Opens the message screen for this entry, phone or email, without finishing
                    // the activity.
                    MainActivity.ShowMessageActivity(entry.GetNumber(), StartType.MESSAGE, null, null);
                }
            });

            ContactNumber entry = numbers.get(position);
            // Runs before the checkbox is set below, since it can tick this entry.
            TickHorizonNumbers(entry);
            textViewNumber.setText(entry.GetNumber());

            // A single-entry list is always ticked. Trace: an unticked entry gets
            // setChecked(true), the listener sees false against true, selects it and redraws; on
            // the redraw the states match and nothing changes.
            if (numbers.size() == 1)
            {
                checkBoxUseNumber.setChecked(true);
            }
            else if (entry.GetSelected())
            {
                checkBoxUseNumber.setChecked(true);
            }
            else
            {
                checkBoxUseNumber.setChecked(false);
            }

            // An email row with no label falls back to the Email text, and an app-user row then
            // overrides the label with the app name.
            String typeName = GetTypeName(entry.GetType(), entry.GetNumber());
            textViewType.setText(typeName);

            view.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Row clicks are ignored while a call is in progress.
                    if (!Session.IsCallInProgress())
                    {
                        OnRowClick(v, position);
                    }
                }
            });

            if (isAnEmailAddress(entry.GetNumber()))
            {
                buttonCall.setVisibility(View.INVISIBLE);
                linearLayoutDivider.setVisibility(View.GONE);
                buttonMessage.setBackgroundResource(R.layout.button_contact_details_email);
                if (typeName.equalsIgnoreCase(""))
                {
                    textViewType.setText(Text_Email);
                }
            }
            else
            {
                buttonCall.setVisibility(View.VISIBLE);
                linearLayoutDivider.setVisibility(View.GONE);
                buttonMessage.setBackgroundResource(R.layout.button_contact_details_message);
            }

            if (Session.IsAppUser(entry.GetNumber()))
            {
                textViewType.setTextColor(ColourContactViewHorizonUser);
                textViewType.setText(Session.AppName);
                imageViewUser.setVisibility(View.VISIBLE);
            }
            else
            {
                textViewType.setTextColor(ColourLightGreyText);
                imageViewUser.setVisibility(View.INVISIBLE);
            }

            // The clicked row is highlighted over the green or purple set above. equalsIgnoreCase
            // gives false when selectedNumber is null.
            if (entry.GetNumber().equalsIgnoreCase(ContactHistoryActivity.this.selectedNumber)) {
                linearLayoutListRowHolder.setBackgroundColor(ColourContactViewHighlight);
            }



            return view;
        }

        /**
         * Gets the name of the type of number from the type attribute of the
         * number field
         *
         * @param type
         *            the type
         * @param number
         *            the number
         * @return the type label, or an empty string if the type is invalid
         */
        protected String GetTypeName(String type, String number)
        {
            String name;
            try
            {
                // The stored type is a number in string form. A null or non-numeric value is
                // logged and gives an empty label.
                int intType = Integer.parseInt(type);
                // Email rows use the email type labels, other rows the phone type labels.
                if (isAnEmailAddress(number))
                {
                    name = (String) Email.getTypeLabel(getContext().getResources(), intType, "");
                }
                else
                {
                    name = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                            getContext().getResources(), intType, "");
                }
            }
            catch (Exception e)
            {
                name = "";
                Session.logMessage("PhoneNumberEntry", "Exception parsing type string.", e);
            }
            return name;
        }

        /** Reset row highlighting */
        protected void ResetRowViews() {

            // Notifies the static adapter, normally this one, so the redraw clears the old
            // highlight.
            if (numbersAdapter != null) {
                numbersAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Handles what to do when a row is clicked
         *
         * @param v
         * @param position
         */
        protected void OnRowClick(View v, int position)
        {
            ContactNumber entry = numbers.get(position);
            // The redraw requested here runs after this handler returns, so it sees the
            // selectedNumber set below and highlights the clicked row.
            ResetRowViews();

            String number = entry.GetNumber();
            if (isNotAnEmailAddress(number))
            {
                if (Session.IsAppUser(entry.GetNumber()))
                {
                    ContactHistoryActivity.this.SetTransferCredit(number);
                }
                else
                {
                    ContactHistoryActivity.this.SetInviteUser(number);
                }
            }
            else if (isAnEmailAddress(number))
            {
                MainActivity.ShowMessageActivity(number, StartType.MESSAGE, null, null);

                // Close this Activity
                finish();
            }
        }

        protected void ShowKeypad(String number)
        {
            // Stores the number as the last one dialled before opening the dialpad.
            Session.SetLastNumberDialled(number);
            Intent intent = new Intent(activity, DialpadFragment.class);
            startActivity(intent);
        }

        /**
         * Call contact
         *
         * @param v
         * @param position
         * @param number
         */
        protected void CallContact(View v, int position, String number)
        {
            if (!MainActivity.AlertNoCredit(activity, null, number)
                    && !MainActivity.PromptForCountryCode(activity, number, 1))
            {
                boolean validateLater = false;
                if (isContactOnline != null)
                {
                    if (isContactOnline[position])
                    {
                        validateLater = false;
                    }
                    else
                    {
                        validateLater = true;
                    }
                }
                MainActivity.CreateCall(activity, number, validateLater);
            }
        }
    }

    /**
     * The CheckIfRegisteredTask queries whether a list of contact numbers is a
     * registered app user and then updates the view accordingly
     */
    public class ViewContactCheckIfRegisteredTask extends CheckIfRegisteredTask_v2
    {
        /**
         * This task's own rotation: five turns per 3000 ms cycle, repeating until onPostExecute
         * clears it.
         */
        protected float ROTATE_FROM = 0.0f;
        protected float ROTATE_TO = 360.0f * 5;
        protected long ANIMATION_DURATION = 3000;

        protected RotateAnimation rotateAnimation = new RotateAnimation(
                ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        /**
         * Instantiates a new check if registered task.
         *
         * @param contactNumbers
         *            the contact numbers
         */
        public ViewContactCheckIfRegisteredTask(Long... contactNumbers)
        {
            super(contactNumbers);
           rotateAnimation.setDuration(ANIMATION_DURATION);
           rotateAnimation.setRepeatCount(Animation.INFINITE);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Spins the refresh button while the check runs.
            buttonRefreshStatus.startAnimation(rotateAnimation);
        }

        /**
         * Displays the results to the user
         *
         * @param registrationStatuses
         *            an array of the longs of call status
         *            registered userExt
         */
        @Override
        protected void onPostExecute(long[] registrationStatuses)
        {
            super.onPostExecute(registrationStatuses);

            // Clears all ticks first, so the redraw at the end re-ticks a number using the updated
            // app-user list.
            ResetCheckedNumbers();

            boolean isOnline = false;

            /*populate the array checking the online/offline status*/
            if (registrationStatuses != null)
            {
                for (int i = 0; i < registrationStatuses.length; i++)
                {
                    String userExt = String.valueOf(registrationStatuses[i]);
                    // A positive status means registered. The online flag is written only for
                    // indexes inside the array.
                    if ((isContactOnline != null) && (i < isContactOnline.length))
                    {
                        isContactOnline[i] = registrationStatuses[i] > 0;
                    }

                    // The alias is looked up by treating the status value as a user extension,
                    // then completed to a full inbound number.
                    String alias = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(Session.getAliasMappedToUserExt(registrationStatuses[i])));

                    // Registered: the extension and the alias are both added as app users with
                    // status 1, and the last-seen text is refreshed for each, so the alias result
                    // is what stays on screen.
                    if (registrationStatuses[i] > 0) {
                        isOnline = true;
                        Session.AddNumberToAppUsers(userExt);
                        Session.UpdateUserLastSeen(userExt, 1);
                        SetLastSeen(new String[]{userExt});

                        Session.AddNumberToAppUsers(alias);
                        Session.UpdateUserLastSeen(alias, 1);
                        SetLastSeen(new String[]{alias});
                    }
                    else
                    {
                        // Not registered: status 0 is recorded only for numbers already known as
                        // app users.
                        if (Session.IsAppUser(userExt))
                        {
                            Session.UpdateUserLastSeen(userExt, 0);
                        }
                        if (Session.IsAppUser(alias))
                        {
                            Session.UpdateUserLastSeen(alias, 0);
                        }
                    }
                    Session.GetUserLastSeen(contactNumbers.get(i).GetNumber());
                }
            }

            buttonRefreshStatus.clearAnimation();
            // Online when any number returned a positive status.
            SetRefreshButtonLayout(isOnline);

            if (numbersAdapter != null) {
                // Redraws the rows so the auto-tick, colours and app-user labels follow the new
                // results.
                numbersAdapter.notifyDataSetChanged();
            }
        }
    }
}

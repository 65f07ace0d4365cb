package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncalllibrary.messaging.Direction;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * This class is responsible for the Adverts tab for consumed ads
 */
public class ConsumedAdvertsFragment extends Fragment {
    private static final String logTag = ConsumedAdvertsFragment.class.getName();
    protected static final int MAX_IMAGE_PIXEL_WIDTH = 320;

    protected static AppDb appDb = null;
    protected static SQLiteDatabase sqlDb = null;
    protected static AdvertsAdapter advertsAdapter;
    protected static ListView listViewAdverts = null;
    protected static RelativeLayout relativeLayoutNoAdverts = null;
    protected static VoicemailPlayerAdverts player = null;
    protected static AudioManager audioManager;
    protected static final SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
    protected static final SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.consumed_adverts_fragment, container, false);
        listViewAdverts = (ListView) view.findViewById(R.id.listViewAdverts);
        relativeLayoutNoAdverts = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoAdverts);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        PopulateList();
    }

    /***
     * Populates the adverts.
     */
    public void PopulateList() {
        try {
            // These fields are static, so every instance of this fragment shares them. The last
            // call to onCreateView decides which list the static fields point to.
            this.appDb = AppDb.getInstance();
            this.sqlDb = appDb.getWritableDatabase();
            Cursor consumedAdsCursor;

            // Only adverts whose balance has been used up
            String getAdverts = "SELECT * FROM Messages, Adverts " +
                    "WHERE " +
                    AppDb.GetTableColumn("Messages", "Type") + "=" + DataMessageSegmentType.Advert.getProtocolValue() + " AND " +
                    AppDb.GetTableColumn("Messages", "_id") + "=" + AppDb.GetTableColumn("Adverts", "fMessageID") + " AND " +
                    AppDb.GetTableColumn("Adverts", "CurrentBalance") + " <= 0";
            consumedAdsCursor = sqlDb.rawQuery(getAdverts, null);
            if (advertsAdapter != null) {
                advertsAdapter.changeCursor(null);
            }

            // With no rows, only the empty-state view is shown and the list is left empty.
            if (consumedAdsCursor.getCount() > 0) {
                relativeLayoutNoAdverts.setVisibility(View.GONE);
                advertsAdapter = new AdvertsAdapter(getActivity(), consumedAdsCursor);
                listViewAdverts.setAdapter(advertsAdapter);
            } else {
                relativeLayoutNoAdverts.setVisibility(View.VISIBLE);
                consumedAdsCursor.close();
                listViewAdverts.setAdapter(null);
            }
        } catch (Exception ex) {
            Session.logMessage(logTag, "Messages Table error!", ex);
        }
    }

    /**
     * Refresh the adverts
     */
    protected void UpdateScreen() {
        try {
            PopulateList();
        } catch (Exception ex) {
            Session.logMessage(logTag, "Exception updating screen", ex);
        }
    }

    /**
     * If there is a player playing the advert, stop it
     *
     * @return whether the player was stopped
     */
    public boolean CancelCurrentOnTouch() {
        boolean playerStopped = false;
        if (player != null && player.IsRunning()) {
            player.Stop();
            playerStopped = true;
        }
        return playerStopped;
    }

    /**
     * Initiate the process of playing a voice mail
     *
     * @param activity
     * @param rowId
     * @param direction
     * @param isNew
     * @param status
     * @param filepath
     */
    public void PlayVoicemail(Activity activity, int rowId, int direction, boolean isNew, int status, String filepath) {
        try {
            // A tap while something is playing only stops playback and refreshes the list. A new
            // file starts only on a tap when nothing is running.
            if (CancelCurrentOnTouch()) {
                UpdateScreen();
            } else if (activity != null) {
                player = new VoicemailPlayerAdverts(rowId, direction, isNew, status, filepath, false);
                player.Execute();
            }
        } catch (Exception ex) {
            Session.logMessage(logTag, "PlayVoicemail Exception", ex);
            // The activity may be null here if the exception came from the stop or refresh branch.
            MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
        }
    }

    /**
     * Formats the data from the messages table.
     *
     * @param headerId the header ID
     * @return the formated date
     */
    public static String FormatDateFromHeaderId(long headerId, Date time) {
        String headerString = String.valueOf(headerId);
        // Hour = DateHeader Characters 6 - 8
        String hour = headerString.substring(6, 8);
        // Minute = DateHeader characters 8 - 10
        String minute = headerString.substring(8, 10);
        //Second = DateHeader characters 10 - 12
        String second = headerString.substring(10, 12);

        // Month = DateHeader characters 2 - 4
        String month = headerString.substring(2, 4);
        // getMonths() is zero-based, so month "01" maps to index 0. A month field of "00" or above
        // "12" indexes outside the month names and throws.
        String rawMonthString = new DateFormatSymbols().getMonths()[Integer.valueOf(month) - 1];
        String monthString;
        // Keeps at most three letters, giving a short month name in the default locale, e.g.
        // "Dec".
        if (rawMonthString.length() > 3) {
            monthString = rawMonthString.substring(0, 3);
        } else {
            monthString = rawMonthString;
        }
        // Day = DateHeader characters 4 - 6
        String day = headerString.substring(4, 6);

        Calendar calendar = new GregorianCalendar();
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentMonth = calendar.get(Calendar.MONTH);
        // The day and month are left off only when the shifted header time falls on today's day and
        // month. The year is not compared.
        boolean dontIncludeMonth = (currentDay == Integer.valueOf(day) && currentMonth + 1 == Integer.valueOf(month));

        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        // The offset is counted in minutes, so a +5:30 zone adds 5 hours and 30 minutes.
        int offset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / (60 * 1000);

        Calendar calendar2 = Calendar.getInstance(TimeZone.getDefault());
        // Calendar is lenient by default, so minutes past the hour roll into the following hour,
        // day or month. The current year is always used, because the header carries no year
        // field.
        calendar2.set(calendar2.get(Calendar.YEAR), Integer.valueOf(month) - 1, Integer.valueOf(day), Integer.valueOf(hour), Integer.valueOf(minute) + offset, Integer.valueOf(second));
        // The time parameter is an output. The caller's Date is overwritten with the adjusted
        // header time.
        time.setTime(calendar2.getTime().getTime());
        // The shown hour, minute, day and month come from the adjusted time.
        String adjustedHour = String.valueOf(calendar2.get(Calendar.HOUR_OF_DAY));
        minute = String.format(Locale.US, "%02d", calendar2.get(Calendar.MINUTE));
        day = String.format(Locale.US, "%02d", calendar2.get(Calendar.DAY_OF_MONTH));
        rawMonthString = new DateFormatSymbols().getMonths()[calendar2.get(Calendar.MONTH)];
        monthString = rawMonthString.length() > 3 ? rawMonthString.substring(0, 3) : rawMonthString;
        dontIncludeMonth = (currentDay == calendar2.get(Calendar.DAY_OF_MONTH) && currentMonth == calendar2.get(Calendar.MONTH));


        return adjustedHour + ":" + minute + (dontIncludeMonth ? "" : " ," + day + " " + monthString);
    }


    /**
     * Formats when a message was received and, if it differs, when it was sent
     *
     * @param dateString  the string in the database showing when the message was received
     * @param date2String the string in the database showing when the message was originally sent
     * @param time        the received time, this is an output
     * @return the formatted date, or the input date string if it could not be parsed
     */
    public String FormatDate(String dateString, String date2String, Date time) {
        try {
            TimeZone timezone = TimeZone.getDefault();
            // The two shared static formatters get the current default zone on every call, so a
            // zone change after start-up is picked up.
            shortFormat.setTimeZone(timezone);
            longFormat.setTimeZone(timezone);

            // Colons become dashes before parsing, so "2020-01-02 10:11:12" and an already-dashed
            // value both match the dash pattern.
            dateString = dateString.replace(":", "-");
            Date date = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault())
                    .parse(dateString);
            // The received time goes out through the caller's Date before any further formatting
            // is tried. If the later parse of date2String throws, the caller still gets this
            // value.
            time.setTime(date.getTime());
            long when = date.getTime();
            int flags = 0;

            if (!MessagesActivity.isToday(date)) {
                flags |= DateUtils.FORMAT_SHOW_DATE;
                flags |= DateUtils.FORMAT_ABBREV_MONTH;
            }
            flags |= DateUtils.FORMAT_SHOW_TIME;
            String finalDate2Time = "";
            if (Strings.isNotNullAndNotEmpty(date2String)) {
                date2String = date2String.replace(":", "-");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
                Date date2 = sdf.parse(date2String);
                long when2 = date2.getTime();
                boolean isOneMinuteDiff = this.isOneMinuteDiff(date, date2);
                // Only show the sent time when it is more than a minute before the received time
                if (isOneMinuteDiff) {
                    // The zone offset at that instant is added to the epoch value before
                    // formatting. DateUtils then renders the shifted wall-clock value.
                    finalDate2Time = " (" + DateUtils.formatDateTime(MessagesActivity.activity, when2 + TimeZone.getDefault().getOffset(when2), flags) + ")";
                }
            }
            String finalDateTime = DateUtils.formatDateTime(MessagesActivity.activity, when + TimeZone.getDefault().getOffset(when), flags);

            long offset;
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            // This is the same minute offset as in FormatDateFromHeaderId, based on the current
            // moment rather than on the message's date.
            offset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET));
            offset /= (60 * 1000);

            long minutes = 0;
            // The output Date is shifted by the offset minutes. In a +5:30 zone, 10:00 becomes
            // 15:30.
            minutes = Integer.valueOf(time.getMinutes()) + offset;
            time.setMinutes((int) minutes);
            return finalDateTime + finalDate2Time;
        } catch (Exception e) {
            Session.logMessage(logTag, "Bad Date");
            // dateString was reassigned with dashes before the parse. If it was non-null, the
            // fallback shows the dashed form. A null input throws at replace before reassignment,
            // so null is returned.
            return dateString;
        }
    }

    /**
     * Returns true if the first date is more than one minute after the second.
     *
     * @param date1
     * @param date2
     * @return
     */
    protected boolean isOneMinuteDiff(Date date1, Date date2) {
        // The name says minutes, but the value is in seconds. It is true only when date1 is more
        // than 60 seconds after date2. If date2 is later than date1, the difference is negative
        // and the result is false.
        long millisecondDiff = date1.getTime() - date2.getTime();
        long minuteDiff = TimeUnit.MILLISECONDS.toSeconds(millisecondDiff);
        return minuteDiff > 60;
    }

    /**
     * Checks to see if it is today
     *
     * @param date
     * @return
     */
    public boolean isToday(Date date) {
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(date);
        Calendar today = Calendar.getInstance();
        // Era, year and day-of-year are all compared, so the same calendar date in another year is
        // not counted as today.
        return calendarDate.get(Calendar.ERA) == today.get(Calendar.ERA) &&
                calendarDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                calendarDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Converts the seconds into a string
     *
     * @param duration
     * @return
     */
    protected String DisplayDuration(int duration) {
        String durationString = "";
        // Zero or a negative duration yields an empty string rather than "0 secs".
        if (duration > 0) {
            durationString = duration + " secs";
        }
        return durationString;
    }

    /**
     * This class is responsible for the data on the screen for the text, etc.
     */
    public class AdvertsAdapter extends CursorAdapter implements Filterable {
        protected AlertDialogMenuAdverts alertDialogMenuMessaging;
        protected boolean isMediaType = false;
        protected LayoutInflater inflater = null;
        protected Activity activity = null;
        Button buttonCheckbox;
        Button buttonPlay;
        TextView textViewUnitsValue;
        TextView textViewExpirationDate;
        ProgressBar progressBarPlayback;
        ImageView imageViewBanner;

        protected final Spannable.Factory SpannableFactory = Spannable.Factory.getInstance();

        public AdvertsAdapter(Activity _activity, Cursor cursor) {
            super(_activity, cursor, 0);
            activity = _activity;
            inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // No views are created through newView. getView below always inflates a fresh row
            // itself, so the adapter never depends on this method.
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            DrawView(cursor, view, null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is handed on, but DrawView ignores it and inflates a new row every time.
            // Rows are therefore never recycled.
            Cursor cursor = super.getCursor();
            cursor.moveToPosition(position);
            return DrawView(cursor, convertView, parent);
        }

        public Spannable GetSmiledText(Context context, CharSequence text) {
            return SpannableFactory.newSpannable(text);
        }

        /**
         * Reads the advert at the cursor position and inflates a new row for it.
         *
         * @param cursor
         * @param convertView
         * @param parent
         * @return the new row
         */
        protected View DrawView(Cursor cursor, View convertView, ViewGroup parent) {
            // getColumnIndex returns -1 for a missing column, and reading -1 from the cursor
            // throws. Every column except Reference2 must be present in the query.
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
            int messageIdColumn = cursor.getColumnIndex("fMessageID");
            int isCarbonCopyColumn = cursor.getColumnIndex("Is_CarbonCopy");
            int ackCountColumn = cursor.getColumnIndex("AckCount");
            int advertIDColumn = cursor.getColumnIndex("AdvertID");
            int durationColumn = cursor.getColumnIndex("Duration");
            int startingCreditColumn = cursor.getColumnIndex("TotalBalance");
            int currentCreditColumn = cursor.getColumnIndex("CurrentBalance");
            int bannerImageColumn = cursor.getColumnIndex("AdvertBanner");
            int expirationDateColumn = cursor.getColumnIndex("ExpirationDate");
            int largeImageColumn = cursor.getColumnIndex("LargeAdvertImage");
            // Reference2 is optional in the result set
            int reference2Column = -1;
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent.
                // The exception is swallowed so that reference2 stays "" in that case.
                reference2Column = cursor.getColumnIndexOrThrow("Reference2");
            } catch (IllegalArgumentException e) {
            }

            final int id = cursor.getInt(idColumn);
            final int direction = cursor.getInt(directionColumn);
            String message = cursor.getString(messageColumn);
            final byte type = (byte) cursor.getInt(typeColumn);
            String date = cursor.getString(dateColumn);
            String date2 = cursor.getString(date2Column);
            final int status = cursor.getInt(statusColumn);
            final boolean isNew = Convert.IntToBoolean(cursor.getInt(isNewColumn));
            final String reference = cursor.getString(referenceColumn);
            long messageId = cursor.getLong(messageIdColumn);
            long headerId = cursor.getLong(headerIdColumn);
            boolean isCarbonCopy = cursor.getInt(isCarbonCopyColumn) != 0;
            int ackCount = cursor.getInt(ackCountColumn);
            final long advertID = cursor.getLong(advertIDColumn);
            int duration = cursor.getInt(durationColumn);
            final int startingCredit = cursor.getInt(startingCreditColumn);
            final int currentCredit = cursor.getInt(currentCreditColumn);
            String bannerImagePath = cursor.getString(bannerImageColumn);
            final String expirationDateTime = cursor.getString(expirationDateColumn);
            final String largeImagePath = cursor.getString(largeImageColumn);
            String reference2 = "";
            if (reference2Column > -1) {
                reference2 = cursor.getString(reference2Column);
            }

            // isMediaType is a field, so it holds the type of the row drawn most recently, not a
            // per-row value.
            if (type == DataMessageSegmentType.Jpeg.getProtocolValue()
                    || type == DataMessageSegmentType.Png.getProtocolValue()
                    || type == DataMessageSegmentType.Mp4.getProtocolValue()) {
                isMediaType = true;
            } else {
                isMediaType = false;
            }

            // The row is inflated with attachToRoot false. The ListView attaches the returned view
            // itself.
            View rowView = inflater.inflate(R.layout.advert_listitem_new, parent, false);
            TextView rowUnitsValue = (TextView) rowView.findViewById(R.id.textViewUnitsValue);
            TextView rowExpirationDate = (TextView) rowView.findViewById(R.id.textViewExpirationDate);
            ProgressBar rowProgressBar = (ProgressBar) rowView.findViewById(R.id.progressBarPlayback);
            ImageView rowBanner = (ImageView) rowView.findViewById(R.id.imageViewBanner);
            Button rowButtonPlay = (Button) rowView.findViewById(R.id.buttonPlay);
            Button rowButtonPlayBig = (Button) rowView.findViewById(R.id.buttonPlayBig);

            Date receivedTime = new Date();
            Date sentTime = new Date();
            // The formatted strings are discarded. Only the Date outputs are filled in.
            FormatDate(date, date2, receivedTime);
            // A header ID of 0 means there is no header, so sentTime keeps the construction time.
            if (headerId != 0) {
                FormatDateFromHeaderId(headerId, sentTime);
            }
            Preferences.getInt(Preference.SendReceivedDelta);

            // A non-null large image path hides both play buttons. The banner tap still opens or
            // plays the advert.
            if (largeImagePath != null) {
                rowButtonPlay.setVisibility(View.INVISIBLE);
                rowButtonPlayBig.setVisibility(View.INVISIBLE);
            }

            rowButtonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap either stops current playback or starts this row, never both.
                    if (!CancelCurrentOnTouch()) {
                        FileSystem.GetUserVoicemailInboxDir();
                        ShowOrPlayVoicemail(id, advertID, type, status, direction, isNew, reference, startingCredit, currentCredit, largeImagePath, expirationDateTime);
                    }
                }
            });
            rowButtonPlayBig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CancelCurrentOnTouch()) {
                        FileSystem.GetUserVoicemailInboxDir();
                        ShowOrPlayVoicemail(id, advertID, type, status, direction, isNew, reference, startingCredit, currentCredit, largeImagePath, expirationDateTime);
                    }
                }
            });
            rowBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CancelCurrentOnTouch()) {
                        FileSystem.GetUserVoicemailInboxDir();
                        ShowOrPlayVoicemail(id, advertID, type, status, direction, isNew, reference, startingCredit, currentCredit, largeImagePath, expirationDateTime);
                    }
                }
            });

            DisplayAdvert(rowView, id, messageId, message, type, 0, direction, isNew, reference, reference2, "", advertID, duration, startingCredit, currentCredit, bannerImagePath, expirationDateTime, largeImagePath);
            return rowView;
        }

        /**
         * Now with all of the information for the ad, we can display the list on the screen.
         *
         * @param convertView
         * @param id                 the database ID
         * @param messageId
         * @param message
         * @param type
         * @param status
         * @param direction
         * @param isNew
         * @param reference          this equals the file name.
         * @param GUID
         * @param messageInfo
         * @param advertID
         * @param duration
         * @param startingCredit
         * @param currentCredit
         * @param bannerImagePath
         * @param expirationDateTime
         * @param largeUrlStr
         */
        protected void DisplayAdvert(View convertView, final int id, final long messageId, String message, final int type, int status, final int direction, final boolean isNew, final String reference, final String GUID, String messageInfo, final long advertID, int duration, final int startingCredit, final int currentCredit, final String bannerImagePath, final String expirationDateTime, final String largeUrlStr) {
            try {
                TextView textViewUnitsValue = (TextView) convertView.findViewById(R.id.textViewUnitsValue);
                TextView textViewExpirationDate = (TextView) convertView.findViewById(R.id.textViewExpirationDate);
                ImageView imageViewBanner = (ImageView) convertView.findViewById(R.id.imageViewBanner);
                // Balances are stored in hundredths, so 250 is shown as "2.5" and 205 as "2.05".
                float currentCreditFloat = (float) currentCredit / 100;
                float startingCreditFloat = (float) startingCredit / 100;
                String currentCreditStr = String.valueOf(currentCreditFloat);
                // new File(null) throws NullPointerException. A null banner path jumps to the
                // catch, and the text fields and click listeners below are never set.
                File fullSizeBitmapFile = new File(bannerImagePath);
                if (fullSizeBitmapFile.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(fullSizeBitmapFile.getAbsolutePath());
                    imageViewBanner.setImageBitmap(bm);
                }
                File largeImageFile = new File(largeUrlStr != null ? largeUrlStr : "");
                if (largeImageFile.exists()) {
                    Bitmap bmLarge = BitmapFactory.decodeFile(fullSizeBitmapFile.getAbsolutePath());
                }
                textViewUnitsValue.setText(currentCreditStr);
                // Only the text before the first space of the expiration value is shown, which
                // drops any time part.
                String dateOnly = expirationDateTime.split(" ")[0];
                textViewExpirationDate.setText(dateOnly);


                // This replaces the banner click listener set in DrawView, so banner taps go
                // through OnRowClick and its call-in-progress check.
                imageViewBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnRowClick(convertView, id, advertID, type, status, direction, isNew, reference, startingCredit, currentCredit, largeUrlStr, expirationDateTime);
                    }
                });
                imageViewBanner.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ShowMessageOptions(messageId, isNew);
                        // Returning true consumes the long-press, so no normal click follows it.
                        return true;
                    }
                });
            } catch (Exception ex) {
                Session.logMessage(logTag, "Error getting advert information", ex);
            }
            VoicemailType voicemailType = VoicemailType.OUTBOUND;
            // Direction 0 is treated as inbound; any other value is treated as outbound.
            if (direction == Direction.INCOMING) {
                voicemailType = VoicemailType.INBOUND;
            }
            //Finally get the voice mail duration;
            int voicemailDuration = 0;
            if (reference != null) {
                VoicemailEntry voicemailEntry = new VoicemailEntry(reference, voicemailType);
                voicemailDuration = voicemailEntry.getDuration();
            }
        }


        /**
         * Shows the delete option for an advert
         */
        protected void ShowMessageOptions(final long messageId, final boolean isNew) {
            ArrayList<ButtonMenuItem> options = new ArrayList<ButtonMenuItem>();
            String Text_Delete = getResources().getString(R.string.Text_Delete);
            ButtonMenuItem optionDelete = new ButtonMenuItem(activity, Text_Delete);
            int buttonWidth = (int) activity.getResources().getDimension(R.dimen.MenuButtonWidth);
            int buttonHeight = (int) activity.getResources().getDimension(R.dimen.MenuButtonHeight);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
            params.setMargins(0, 3, 0, 0);
            optionDelete.setLayoutParams(params);

            optionDelete.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    DeleteMessage(messageId, isNew);
                    // The list is rebuilt from the database after the delete, so the removed
                    // advert disappears at once.
                    UpdateScreen();
                    // alertDialogMenuMessaging refers to the dialog created just below. The
                    // listener only runs after Show, so the reference is set by then.
                    alertDialogMenuMessaging.Cancel();
                }
            });
            options.add(optionDelete);
            alertDialogMenuMessaging = new AlertDialogMenuAdverts(activity, "", options);
            alertDialogMenuMessaging.Show();
        }

        /**
         * Delete the advert from the database
         *
         * @param messageId
         * @param isNew
         */
        protected void DeleteMessage(long messageId, boolean isNew) {
            Session.DeleteAdvertFromDb(messageId);
        }

        /**
         * Puts an image span over every match of the pattern
         *
         * @param builder
         * @param regex
         * @param drawable
         * @return the builder
         */
        protected SpannableStringBuilder PatternReplace(SpannableStringBuilder builder, String regex, int drawable) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(builder);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                // The matcher is never a span on the builder, so getSpanFlags returns 0 here.
                int flags = builder.getSpanFlags(matcher);
                ImageSpan imageSpan = new ImageSpan(getActivity(), drawable);
                builder.setSpan(imageSpan, start, end, flags);
            }
            return builder;
        }

        /**
         * Takes input for the button to play the advert
         *
         * @param view
         * @param id             this is the message id
         * @param advertID
         * @param itype          this is usually a voice message or advert
         * @param status
         * @param direction
         * @param isNew
         * @param reference
         * @param startingCredit
         * @param currentCredit
         * @param largeImageFile
         * @param expirationDate
         */
        protected void OnRowClick(View view, int id, long advertID, int itype, int status, int direction, boolean isNew, String reference, int startingCredit, int currentCredit, String largeImageFile, String expirationDate) {
            byte type = (byte) itype;
            // Taps are ignored while a call is in progress, as well as when they only stop current
            // playback.
            if (!CancelCurrentOnTouch()
                    && !Session.IsCallInProgress()) {
                // Only voicemail and advert types react to a row tap. Other types do nothing.
                if (type == DataMessageSegmentType.VoiceMail.getProtocolValue()
                        || type == DataMessageSegmentType.Advert.getProtocolValue()) {
                    ShowOrPlayVoicemail(id, advertID, itype, status, direction, isNew, reference, startingCredit, currentCredit, largeImageFile, expirationDate);
                }
            }
        }

        /***
         * Plays the voice mail if there is a file reference, otherwise shows the advert.
         *
         * @param id             this is the message id
         * @param advertId
         * @param itype          the type of data
         * @param status
         * @param direction
         * @param isNew
         * @param reference
         * @param startingCredit
         * @param currentCredit
         * @param imageFile
         * @param expirationDate
         */
        public void ShowOrPlayVoicemail(int id, long advertId, int itype, int status, int direction, boolean isNew, String reference, int startingCredit, int currentCredit, String imageFile, String expirationDate) {
            String voicemailDirectory = FileSystem.GetUserVoicemailInboxDir();
            // A non-null reference is treated as a file name in the user's voicemail inbox and
            // played in place. A null reference opens the advert screen instead.
            if (reference != null) {
                // The path is built by plain concatenation of the directory string and the file
                // name.
                PlayVoicemail(getActivity(), id, direction, isNew, status, voicemailDirectory + reference);
            } else {
                ShowVoicemail(id, advertId, startingCredit, currentCredit, imageFile, expirationDate);
            }
        }

        /***
         * Opens the advert screen.
         *
         * @param id
         * @param advertId
         * @param startingCredit
         * @param currentCredit
         * @param imageFile
         * @param expirationDate
         */
        public void ShowVoicemail(int id, long advertId, int startingCredit, int currentCredit, String imageFile, String expirationDate) {
            Intent advertPlayerIntent = new Intent(getActivity(), ShowAdvertActivity.class);

            advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_STARTING_UNITS, startingCredit);
            advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_CURRENT_UNITS, currentCredit);
            advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_IMAGE_FILE, imageFile);
            advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_EXPIRATION, expirationDate);
            advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_MESSAGE_ID, id);
            advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_ADVERT_ID, advertId);
            // The advert screen is opened without its call option.
            advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_SHOW_CALL, false);

            getActivity().startActivity(advertPlayerIntent);
        }


        protected class AlertDialogMenuAdverts extends AlertDialogMenu {
            public AlertDialogMenuAdverts(Activity _activity, String header, ArrayList<ButtonMenuItem> options) {
                super(_activity, header, options);
            }
        }
    }




    /**
     * This class handles running the voicemail player in the background to get the information
     */
    protected class VoicemailPlayerAdverts extends VoicemailPlayer implements ListViewUpdater {
        protected int progress = 0;
        protected boolean loudspeakerOn = false;
        /**
         * These field initializers run before the constructor body, so the visible range is
         * captured once, when the player is created. Scrolling later does not update it.
         */
        protected int firstVisibleIndex = listViewAdverts.getFirstVisiblePosition();
        protected int lastVisibileIndex = listViewAdverts.getLastVisiblePosition();

        public VoicemailPlayerAdverts(int rowId, int direction, boolean isNew, int status,
                                      String filepath, boolean loudspeakerOn) {
            super(rowId, direction, isNew, status, filepath);
            // The row view returned here is not kept.
            ListViewHelper.GetRowView(rowId, listViewAdverts, firstVisibleIndex, lastVisibileIndex);
            this.loudspeakerOn = loudspeakerOn;
        }

        /**
         * Toggle the speaker
         *
         * @return
         */
        public boolean ToggleLoudspeaker() {
            if (loudspeakerOn) {
                loudspeakerOn = false;
            } else {
                loudspeakerOn = true;
            }
            return loudspeakerOn;
        }

        /**
         * Update the advert row on the list with details and status of the advert and playback
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            UpdateMessage();
            ResetRowView();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first progress value is used. A call with no values would throw
            // ArrayIndexOutOfBoundsException.
            progress = values[0];
            UpdateRowView();
        }

        public void UpdateRowView() {
            // Displays the Time Information, Progress Bar Information, and ButtonView Information
            ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
            viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, GetPlayTime()));
            viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE, progress));
            viewProfiles.add(new ButtonProfile(R.id.buttonPlay, View.VISIBLE, R.drawable.pause));
            viewProfiles.add(new ButtonProfile(R.id.buttonPlayBig, View.VISIBLE, R.drawable.pause_dark));
            if (loudspeakerOn) {
                viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_on));
            } else {
                viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_off));
            }
            ListViewHelper.DrawRow(rowId, listViewAdverts, firstVisibleIndex, lastVisibileIndex, viewProfiles);
        }

        @Override
        public void ResetRowView() {
            ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
            viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.VISIBLE, DisplayDuration(duration)));
            viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE));
            viewProfiles.add(new ButtonProfile(R.id.buttonPlay, View.VISIBLE, R.drawable.play));
            viewProfiles.add(new ButtonProfile(R.id.buttonPlayBig, View.VISIBLE, R.drawable.play));
            // Status 0 hides the send area, and statuses 3 and 4 show it with the send icon. Any
            // other status leaves that area as it was.
            if (status == 0) {
                viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
            } else if (status == 4
                    || status == 3) {
                viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send));
            }
            ListViewHelper.DrawRow(rowId, listViewAdverts, firstVisibleIndex, lastVisibileIndex, viewProfiles);
        }

        @Override
        public void UpdateMessage() {
            // This is to mark the incoming message as received in the database (isNew == false)
            if (direction == Direction.INCOMING && isNew) {
                Session.UpdateMessageIsNew(rowId, false);
            }
        }

        /**
         * Gets how long a track has played
         *
         * @return
         */
        protected String GetPlayTime() {
            long mSec = System.currentTimeMillis() - startTime;
            // Minutes wrap at 60, so 125000 ms shows "02:05" and 3,725,000 ms shows "02:05" as
            // well.
            int seconds = (int) (mSec / 1000) % 60;
            int minutes = (int) (mSec / (1000 * 60) % 60);
            return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }



        @Override
        public void UpdateRowView(int firstVisibleIndex, int lastVisibileIndex) {
            // Redrawing for a new visible range is ignored, so row updates always use the range
            // captured at construction.
            return;
        }
    }
}

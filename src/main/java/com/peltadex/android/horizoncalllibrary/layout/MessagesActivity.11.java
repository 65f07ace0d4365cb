package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat screen for one conversation. The nested MessagesAdapter turns each message row of a cursor
 * into a list item whose layout is chosen by direction and segment type.
 */
public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{


    private final static String logTag;

    protected static String ContactUserext;

    public static boolean isGroupMessage = false;
    public static String groupPrettyName;

    public static MessagesActivity activity;

    protected static Drawable DrawableNoSticker;

    protected static String Error_Not_Found;

    protected static String Text_Video;

    protected static String Text_Image;

    protected static String Text_Undelivered;

    protected static Bitmap appIcon = null;

    public static Bitmap defaultAvatar = null;

    /**
     * Builds one list row per cursor record. DrawView inflates a new view on every call and never
     * reuses convertView, so the adapter's view fields always point at the row built last.
     */
    public static class MessagesAdapter extends CursorAdapter implements Filterable
    {
        /**
         * Matches runs such as "+44 (20) 1234-567": a leading '+', digit or '#', then three or
         * more digits, parentheses, spaces or characters in the range ')' to '#', then a final
         * digit. Each match becomes a tap-to-dial span.
         */
        private static String regexPhoneNumber = "[\\+\\d#]+[\\d() -#]{3,}[\\d]+";

        protected static Bitmap profilePicture = null;

        LinearLayout linearLayoutMessage;

        LinearLayout linearLayoutSendMessage;

        LinearLayout linearLayoutPlayMessage;

        LinearLayout linearLayoutInfo;

        TextView textViewDetails;

        TextView textViewMessage;

        TextView textViewDeliveryStatus;

        ProgressBar progressBarSending;

        ProgressBar progressBarPlayback;

        ImageButton imageButtonPicture;

        ImageView imageViewContact;

        VideoView videoViewVideo;

        TextView textViewPlayTime;

        ImageView imageViewAttachment;

        ImageView imageViewLocation;

        Button buttonLoudspeaker;

        /**
         * Text colours for the voicemail duration label. White is used on incoming rows and black
         * on outgoing rows.
         */
        protected static int colourWhite;
        
        protected static int colourBlack;
        
        /**
         * Set again on every DrawView call, so its value only describes the row drawn last.
         */
        protected boolean isMediaType = false;

        protected LayoutInflater inflater = null;

        protected MessagesActivity activity = null;

        /**
         * Column lookups are by name, so the cursor projection must include every column read
         * here. Reference2 is the only optional one.
         */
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
            // Reference2 may be absent from the projection. -1 marks that case, and reference2
            // then stays "".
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
            // The value is read and then thrown away. Only the read itself takes place.
            cursor.getLong(messageIdColumn);
            long headerId = cursor.getLong(headerIdColumn);
            // Any non-zero value counts as a carbon copy. A carbon copy with direction 0 gets the
            // outgoing ("to") layout even though it is stored as incoming.
            boolean isCarbonCopy = cursor.getInt(isCarbonCopyColumn) == 0 ? false : true;
            int ackCount = cursor.getInt(ackCountColumn);

            String reference2 = "";
            if (reference2Column > -1)
            {
                reference2 = cursor.getString(reference2Column);
            }

            // Jpeg, Png and Mp4 share the picture layouts. Which case fills the row is decided
            // later by the exact type.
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

            // Direction codes: 0 is incoming data, 1 is outgoing data, 2 is incoming SMS and 3 is
            // outgoing SMS. Any other value leaves convertView as passed in, and the findViewById
            // calls below then run on that view.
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
                        // Every layout chosen below must contain each id looked up after the
                        // switch. Most of those results are used without a null check.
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
                // SMS rows use their own layouts whatever the segment type. Carbon copies get the
                // "to" layout, just like case 0.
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

            // The delivery-status view may be absent from some layouts, so it can be null here.
            // The status == 9 text branch further down does not check for that.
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

            // Playback progress is measured on a 0 to 100 scale.
            progressBarPlayback.setMax((int) 100);

            // Final copies so the listeners created below can capture them. fnumber takes the
            // conversation's number from the static ContactUserext when the row is drawn, not when
            // it is clicked.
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
            // Binary rows hold a file path, not text, so they skip emoticon and phone-number spans
            // and smiledText is left empty.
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
                    // m is the Matcher, which is never attached to smiledText as a span, so this
                    // lookup returns 0 and each click span is set with no flags.
                    int spanFlags = smiledText.getSpanFlags(m);

                    // Offsets come from the raw message but are applied to smiledText. They only
                    // line up while GetSmiledText keeps the text the same length as message.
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
                            Intent i = new Intent(activity, DialerEditActivity.class);
                            i.putExtra(AppStrings.EXTRA_INITIAL_DIALLING_ID, numberFound);

                            activity.startActivity(i);

                        }
                    };
                    smiledText.setSpan(clickToCall, start, end, spanFlags);
                }
                // LinkMovementMethod is required, or the ClickableSpan onClick handlers never
                // fire. The auto-link mask also turns web, e-mail and map addresses into links.
                textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
                textViewMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
                        | Linkify.MAP_ADDRESSES);
            }
            else
            {
                smiledText = new SpannableStringBuilder("");
            }

            // FormatDate and FormatDateFromHeaderId fill these two Dates as output parameters.
            // dateTime is the received time and dateTime2 is the sent time.
            Date dateTime = new Date();

            Date dateTime2 = new Date();

            String datetimeString = FormatDate(date, date2, dateTime); // received time

            String datetimeString2;
            // With no header id, the sent time falls back to the received string. dateTime2 is
            // then left at the current time.
            if (headerId == 0)
            {
                datetimeString2 = datetimeString;
            }
            else
            {
                datetimeString2 = FormatDateFromHeaderId(headerId, dateTime2); // sent time
            }

            int sendReceivedDelta = Preferences.getInt(Preference.SendReceivedDelta);

            // Received earlier than sent means the two device clocks disagree.
            boolean receivedTimeBeforeSentTime = dateTime.getTime() < dateTime2.getTime();

            // The names are inverted: showSentTime is true when the two times are NOT within one
            // minute. In that case an incoming row shows only the sent time. Otherwise it shows
            // "received (sent)".
            boolean showSentTime = !isOneMinuteDiff(dateTime, dateTime2);

            String timeToShow;
            // For example, received 10:00:30 and sent 10:00:00 gives diff = 30000 ms. This check
            // currently has no effect on what is shown.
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

            // Sender name and avatar apply only to incoming rows, direction 0 or 2.
            if (direction == 0 || direction == 2)
            {
                if (isGroupMessage)
                {
                    // In a group, reference2 holds the individual sender's number. Without it, no
                    // name or avatar is set.
                    if (Strings.isNotNullAndNotEmpty(reference2))
                    {
                        // Conversations whose number starts with "009991" take the group's display
                        // name rather than a contact lookup.
                        if (ContactUserext.startsWith("009991"))
                        {
                            // don't get from phone number rely on group pretty name
                            textViewDetails.setText(groupPrettyName + " - " + timeToShow);
                        }
                        else
                        {
                            String pretty = Session.GetNameFromPhoneNumber(reference2, false);

                            // A lookup result that starts with "999" or "+999" means no readable
                            // name, so only the time is shown.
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
                            // GroupDetails rows carry no per-sender avatar.
                            String contactIdString = GetContactIdFromPhoneNumber(activity,
                                    reference2);

                            // -1 is kept when the contact id does not parse. LoadContactPhoto is
                            // still called with -1 as a fallback.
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

                            // Always true here, because the enclosing branch already requires a
                            // non-empty reference2. The profile photo keyed by the digits-only
                            // number takes priority over the contact photo.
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
                                // The rounded app icon is built once and cached in a static for
                                // all rows.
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
                                    // Unlike defaultAvatar in the one-to-one branch below, this
                                    // avatar is decoded and rounded again for every row.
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
                            // Here the raw ContactUserext is parsed without ReplaceInvalidDigits.
                            // A number with '+' or other symbols throws and falls back to the
                            // contact photo.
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
                        // Built once and shared through a static field by every one-to-one row
                        // that has no photo.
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

            // This double-click listener is created but never attached to any view.
            new OnDoubleClickListener(fid, fisNew, fmessage) {
                @Override
                public void onSingleClick(View v) {
                }

                @Override
                public void onDoubleClick(View v) {
                }

            };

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

            // The same long-click handler, fed the same row data, is attached to every tappable
            // part of the row, so a long press anywhere opens the same options. Returning true
            // consumes the event so no click follows.
            linearLayoutMessage.setOnLongClickListener(new ListViewMessages.OnLongClickListenerView(
                    fid, fmessage, fisNew, ftype, fdirection, fnumberReply) {

                @Override
                public boolean onLongClick(View v)
                {
                    super.onLongClick(v);

                    return (true);
                }
            });

            textViewMessage.setOnLongClickListener(new ListViewMessages.OnLongClickListenerView(
                    fid, fmessage, fisNew, ftype, fdirection, fnumberReply) {

                @Override
                public boolean onLongClick(View v)
                {
                    super.onLongClick(v);

                    return (true);
                }
            });

            linearLayoutSendMessage.setOnLongClickListener(new ListViewMessages.OnLongClickListenerView(
                    fid, fmessage, fisNew, ftype, fdirection, fnumberReply) {

                @Override
                public boolean onLongClick(View v)
                {
                    super.onLongClick(v);

                    return (true);
                }
            });

            linearLayoutPlayMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                }
            });

            linearLayoutPlayMessage.setOnLongClickListener(new ListViewMessages.OnLongClickListenerView(
                    fid, fmessage, fisNew, ftype, fdirection, fnumberReply) {

                @Override
                public boolean onLongClick(View v)
                {
                    super.onLongClick(v);

                    return (true);
                }
            });

            imageButtonPicture
                    .setOnLongClickListener(new ListViewMessages.OnLongClickListenerView(fid,
                            fmessage, fisNew, ftype, fdirection, fnumberReply) {

                        @Override
                        public boolean onLongClick(View v)
                        {
                            super.onLongClick(v);

                            return (true);
                        }
                    });

            videoViewVideo
                    .setOnLongClickListener(new ListViewMessages.OnLongClickListenerView(fid, fmessage,
                            fisNew, ftype, fdirection, fnumberReply) {

                        @Override
                        public boolean onLongClick(View v)
                        {
                            super.onLongClick(v);

                            return (true);
                        }
                    });

            // The attachment icon is hidden by default and shown only for an existing Binary file.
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

                // "Sent" shows only for status 0 with no acks. Every other type uses status 7, and
                // GPS accepts either 0 or 7.
                boolean whenToShowSent = ackCount == 0 && status == 0;
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);

                // Status 5 shows a sending spinner, 4 or 6 offer a resend button while nothing is
                // acked, and 9 shows the undelivered text.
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
                // Voicemail rows use the full-width layout with no avatar. Tapping anywhere opens
                // the contact card for this message and expects a result with request code 1.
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
                        Intent i = new Intent(activity, ContactCardDataActivity.class);
                        i.putExtra(AppStrings.CONTACT_DETAILS_ID, fid);
                        i.putExtra(AppStrings.CONTACT_DETAILS_PHONE_NUMBER, fnumber);
                        i.putExtra(AppStrings.CONTACT_MESSAGE_TYPE, ftype);
                        i.putExtra(AppStrings.CONTACT_MESSAGE_STATUS, fstatus);
                        i.putExtra(AppStrings.CONTACT_DETAILS_IS_INBOUND, fdirection);

                        activity.startActivityForResult(i, 1);
                    }
                });

                VoicemailType voicemailType = VoicemailType.OUTBOUND;
                if (direction == 0)
                {
                    voicemailType = VoicemailType.INBOUND;

                }

                // The voicemail is looked up by the reference stored for this message id, not by
                // the cursor's Reference column.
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

                // Status 0 shows play and hides send. Status 4 shows both play and send. Status 5
                // shows only the sending spinner.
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

                // textViewMessage is hidden above for voicemail, so this text is set but not
                // visible.
                textViewMessage.setText(Html.fromHtml(TextUtils.htmlEncode(smiledText.toString()).replace("\n", "<br/>")));
            }
            else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
            {
                // sticker
                linearLayoutSendMessage.setVisibility(View.GONE);

                boolean whenToShowSent = ackCount == 0 && status == 7;
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);
                // A missing sticker path or missing file shows the placeholder drawable. Nothing
                // below it is set up in that case.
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
                            // This pass only reads the image bounds and decodes no pixels. The
                            // stream opened here is not closed.
                            BitmapFactory.decodeStream(new FileInputStream(imgFile), null, o);

                            // Halves the size while both dimensions would stay at 320 or more
                            // after halving. For example, 1600x1200 goes to scale 2 (800x600),
                            // then scale 4 (400x300), and stops because 300/2 is less than 320.
                            // The result is 400x300. If either side is below 640, the image keeps
                            // its original size.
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
                        catch (FileNotFoundException e) {
                        }

                        imageButtonPicture.setVisibility(View.VISIBLE);
                        linearLayoutSendMessage.setVisibility(View.GONE);
                        videoViewVideo.setVisibility(View.GONE);

                        // A tag that is unique in practice for each bind. This lets the loader
                        // tell whether the button has since been rebound to another row.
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
                // With a null reference the text prints "null" in the message.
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
                            BitmapFactory.decodeStream(new FileInputStream(imgFile), null, o);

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
                        catch (FileNotFoundException e) {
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
                                    // SPG files open in the in-app sanitised viewer. Other images
                                    // are copied to a shareable temp URI and handed to an external
                                    // viewer with a MIME type chosen by the .png extension. Any
                                    // failure is logged and the tap is ignored.
                                    boolean isSPG = LaunchActivity.isSPGFile(freference, "");

                                    if (isSPG)
                                    {
                                        Intent i = new Intent(activity,
                                                ActivityDisplaySanitisedImage.class);
                                        i.putExtra(ActivityDisplaySanitisedImage.EXTRA_FILENAME,
                                                freference);
                                        activity.startActivity(i);
                                    }
                                    else
                                    {
                                        Uri sharedFileUri = LaunchActivity.createTempPictureFile(
                                                freference, "");

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        String type = WorkerJPEGType;

                                        if (freference
                                                .toLowerCase()
                                                .endsWith(
                                                        "." + AppStrings.PNG_EXTENSION.toLowerCase()))
                                        {
                                            type = WorkerPNGType;
                                        }

                                        intent.setDataAndType(sharedFileUri, type);

                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        activity.startActivity(intent);
                                    }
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

                        // The thumbnail can be null for unreadable video. The button then stays
                        // visible with no image, but still plays on tap.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(reference,
                                MediaStore.Images.Thumbnails.MINI_KIND);
                        if (bitmap != null)
                        {
                            int scale = 1;
                            // Same halving rule as the picture rows, applied to the decoded
                            // thumbnail.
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
                                Uri sharedFileUri = LaunchActivity.createTempVideoFile(freference);

                                Intent intentVideo = new Intent(Intent.ACTION_VIEW);

                                intentVideo.setDataAndType(sharedFileUri, WorkerVideoAllType);

                                intentVideo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                activity.startActivity(intentVideo);
                            }
                        });

                        // Only incoming videos get a separate play control.
                        if (direction == 0)
                        {
                            linearLayoutPlayMessage.setVisibility(View.VISIBLE);

                            linearLayoutPlayMessage.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Uri sharedFileUri = LaunchActivity
                                            .createTempVideoFile(freference);

                                    Intent intentVideo = new Intent(Intent.ACTION_VIEW);

                                    intentVideo.setDataAndType(sharedFileUri, WorkerVideoAllType);

                                    intentVideo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    activity.startActivity(intentVideo);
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
                            // For status 0, the send area is reused as a second play button.
                            if (status == 0)
                            {
                                linearLayoutSendMessage.setVisibility(View.VISIBLE);
                                linearLayoutSendMessage.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Uri sharedFileUri = LaunchActivity
                                                .createTempVideoFile(freference);

                                        Intent intentVideo = new Intent(Intent.ACTION_VIEW);

                                        intentVideo.setDataAndType(sharedFileUri,
                                                WorkerVideoAllType);

                                        intentVideo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        activity.startActivity(intentVideo);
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

                // No null check on reference here, unlike the media branches. A null reference
                // makes new File throw.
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
                             LaunchActivity.launchFileOpenIntent(activity, freference);
                         }
                    });

                    String text = tmpFile.getName();
                    SpannableString content = new SpannableString(text);
                    // The underline marks the file name as tappable, the same as the attachment
                    // icon.
                    content.setSpan(new UnderlineSpan(), 0, text.length(), 0);

                    textViewMessage.setText(content);

                    textViewMessage.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            LaunchActivity.launchFileOpenIntent(activity, freference);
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
                            Bundle bundle = new Bundle();

                            bundle.putByte("type", DataMessageSegmentType.GpsCoords.getProtocolValue());

                            bundle.putString("reference", freference);
                            bundle.putString("message", fmessage);

                            try
                            {
                                // The reference holds JSON. Latitude and longitude are passed on
                                // only when both keys are present. Bad JSON is logged and the map
                                // still opens without coordinates.
                                JSONObject jObject = new JSONObject(freference);

                                if (jObject.has("latitude") && jObject.has("longitude"))
                                {
                                    double latitude = jObject.getDouble("latitude");
                                    double longitude = jObject.getDouble("longitude");
                                    bundle.putDouble("latitude", latitude); // latitude
                                    bundle.putDouble("longitude", longitude); // longitude
                                }
                            }
                            catch (final JSONException e)
                            {
                                Session.logMessage(logTag, "JSONException: " + e.getMessage(), e);
                            }

                            Intent intent = new Intent(activity,
                                    MapplaceActivity.class);
                            intent.putExtras(bundle);

                            activity.startActivity(intent);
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
                        Bundle bundle = new Bundle();

                        bundle.putByte("type", DataMessageSegmentType.GpsCoords.getProtocolValue());

                        bundle.putString("reference", freference);
                        bundle.putString("message", fmessage);

                        try
                        {
                            JSONObject jObject = new JSONObject(freference);

                            if (jObject.has("latitude") && jObject.has("longitude"))
                            {
                                double latitude = jObject.getDouble("latitude");
                                double longitude = jObject.getDouble("longitude");
                                bundle.putDouble("latitude", latitude); // latitude
                                bundle.putDouble("longitude", longitude); // longitude
                            }
                        }
                        catch (final JSONException e)
                        {
                            Session.logMessage(logTag, "JSONException: " + e.getMessage(), e);
                        }

                        Intent intent = new Intent(activity, MapplaceActivity.class);
                        intent.putExtras(bundle);

                        activity.startActivity(intent);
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

                // Invite buttons show only while the message is still new. After that, the
                // reply-sent label takes their place.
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

                // Padding is in pixels, not dp.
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

                // For email rows the "subject" line shows a number: the sender (reference2) for
                // EmailFrom, or the reference for EmailTo. The empty-string case cannot be reached
                // from the branch condition.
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
                        activity.OpenRelevantSMSMessagesView(phoneNumberEmail, subject, bodyPlainText);
                    }
                });

                textViewMessage.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        activity.OpenRelevantSMSMessagesView(phoneNumberEmail, subject, bodyPlainText);
                    }
                });

                linearLayoutRow.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        activity.OpenRelevantSMSMessagesView(phoneNumberEmail, subject, bodyPlainText);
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

                // Types with no handler show a fixed not-supported text but keep the normal
                // send-status controls.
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
    }
}

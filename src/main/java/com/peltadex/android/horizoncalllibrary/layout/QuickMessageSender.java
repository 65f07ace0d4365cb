/*
 * Sends one quick message to a single destination, built from a Bundle of extras. The constructor
 * turns each of the four extras into a non-null string, using "" when it is missing or empty. send
 * picks exactly one kind, in the order text, image, video, voicemail. Each upload method builds a
 * DbMessage, writes it with Session.WriteMessageToDb, and passes the returned row id to an
 * uploader that it then executes. Voicemail first moves the recorded file into the outbox and, for
 * a group conversation, takes its context and group details from static MessagesActivity fields.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.MessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class QuickMessageSender {
    private final String destinationUserExt;
    private final String messageText;
    private final String newImageSaveFileName;
    private final String newVideoSaveFileName;
    private final String voicemailFile;
    private final Activity activity;


    public static final String logTag = QuickMessageSender.class.getName();

    public QuickMessageSender(Bundle bundle, String destinationUserExt, Activity activity) {
        this.activity = activity;
        // The destination is stored after ServerHub.callDetails.ApplyDiallingRules has run on it.
        this.destinationUserExt = ServerHub.callDetails
                .ApplyDiallingRules(destinationUserExt);
        // Each extra follows the same rule: null or empty becomes "", so later checks never see
        // null.
        if (Strings.isNullOrEmpty(bundle
                .getString("messageText"))) {
            messageText = "";
        } else {
            messageText = bundle
                    .getString("messageText");
        }

        if (Strings.isNullOrEmpty(bundle
                .getString("newImageSaveFileName"))) {
            newImageSaveFileName = "";
        } else {
            newImageSaveFileName = bundle
                    .getString("newImageSaveFileName");
        }

        if (Strings.isNullOrEmpty(bundle
                .getString("newVideoSaveFileName"))) {
            newVideoSaveFileName = "";
        } else {
            newVideoSaveFileName = bundle
                    .getString("newVideoSaveFileName");

        }

        if (Strings.isNullOrEmpty(bundle
                .getString("voicemailFile"))) {
            voicemailFile = "";
        } else {
            voicemailFile = bundle
                    .getString("voicemailFile");

        }
    }

    /**
     * Only the first non-empty field is sent: with both text and an image present, only the text
     * goes out. With all four empty, nothing happens.
     */
    public void send() {

        if (Strings.isNotNullAndNotEmpty(messageText)) {
            UploadMessage();
        } else if (Strings.isNotNullAndNotEmpty(newImageSaveFileName)) {
            UploadPicture();
        } else if (Strings.isNotNullAndNotEmpty(newVideoSaveFileName)) {
            UploadVideo();
        } else if (Strings.isNotNullAndNotEmpty(voicemailFile)) {
            UploadVoicemail();
        }

    }

    private void UploadVoicemail() {


        // The calendar uses the default time zone, whereas UploadMessage builds its calendar in
        // UTC.
        Calendar calendar = GregorianCalendar.getInstance();
        String gmtTime = Convert.GetGMTString(calendar);
        String newVoicemailFilename = FileSystem
                .GenerateVoicemailFilename(ServerHub.callDetails
                                .ApplyDiallingRules(destinationUserExt)
                );
        // The outbox directory and the generated name are joined by plain string concatenation; no
        // separator is added here.
        File newVoicemailFile = new File(
                (FileSystem.GetUserVoicemailOutboxDir() + newVoicemailFilename));
        File temporaryVoicemailFile = new File(voicemailFile);
        // The recorded file is moved into the outbox under its new name. If the move fails,
        // nothing is stored or uploaded.
        if (!temporaryVoicemailFile.renameTo(newVoicemailFile)) {
            return;
        }
        DbMessage message = null;
        //here we just want the file name without the path
        String fileNamestr = newVoicemailFilename;

        // The stored text is "" for voicemail; the label AppStrings.Text_Voicemail goes only to
        // the uploader.
        message = new DbMessage(ServerHub.callDetails
                .ApplyDiallingRules(this.destinationUserExt), 1,
                "", DataMessageSegmentType.VoiceMail.getProtocolValue(), gmtTime,
                5, false,
                fileNamestr, "", DataMessageId.createToken(), 0L, false);

        // The returned row id links the stored message to the uploader that sends it.
        long messageRowId = Session.WriteMessageToDb(message);

        // In group mode the context comes from MessagesActivity.activity rather than this sender's
        // activity. The group id and pretty name are also set, and must be applied before Execute.
        if (MessagesActivity.isGroupMessage) {
            V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
                    MessagesActivity.activity, null, messageRowId,
                    message.getNumber(), AppStrings.Text_Voicemail,
                    DataMessageSegmentType.VoiceMail.getProtocolValue(),
                    FileSystem.GetUserVoicemailOutboxDir() + fileNamestr,
                    "", message.getMessageId());
            uploader.setGroupId(Long.valueOf(MessagesActivity.groupId));
            uploader.setPrettyName(MessagesActivity.groupPrettyName);
            uploader.Execute();
        } else {
            V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
                    activity, null, messageRowId,
                    message.getNumber(), AppStrings.Text_Voicemail,
                    DataMessageSegmentType.VoiceMail.getProtocolValue(),
                    FileSystem.GetUserVoicemailOutboxDir() + fileNamestr,
                    "", message.getMessageId());

            uploader.Execute();

        }


    }

    private void UploadMessage() {
        // Repeats the check in send, so calling this directly with empty text writes and uploads
        // nothing.
        if (Strings.isNotNullAndNotEmpty(messageText)) {
            Calendar calendar = Calendar.getInstance(TimeZone
                    .getTimeZone("UTC"));
            String gmtTime = Convert.GetGMTString(calendar);
            IDbMessage message = new DbMessage(destinationUserExt,
                    1, messageText,
                    DataMessageSegmentType.Text.getProtocolValue(),
                    gmtTime, 5, true,
                    "", "", DataMessageId.createToken(), 0L, false);

            long messageRowId = Session.WriteMessageToDb(message);

            // Text messages use MessageUploaderMessaging, which takes the text itself rather than
            // a file path.
            MessageUploaderMessaging uploader = new MessageUploaderMessaging(
                    activity, null, messageRowId,
                    message.getNumber(), messageText, "", message.getMessageId());
            uploader.Execute();

        }
    }

    private void UploadPicture() {

        byte msgType = DataMessageSegmentType.Unknown.getProtocolValue();
        // This local hides the field of the same name; the field is always empty when send reaches
        // this method.
        String messageText = "";


        // Takes everything from the last dot on, e.g. "photo.JPG" gives ".JPG". A name with no dot
        // makes lastIndexOf return -1, and substring(-1) throws StringIndexOutOfBoundsException.
        String extension = newImageSaveFileName.substring(newImageSaveFileName
                .lastIndexOf('.'));


        // The comparison ignores case, so ".JPG" and ".jpeg" both map to Jpeg. Any other
        // extension, such as ".gif", keeps type Unknown and an empty text.
        if (extension.equalsIgnoreCase(".jpg")
                || extension.equalsIgnoreCase(".jpeg")) {
            msgType = DataMessageSegmentType.Jpeg.getProtocolValue();
            messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
        } else if (extension.equalsIgnoreCase(".png")) {
            msgType = DataMessageSegmentType.Png.getProtocolValue();
            messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
        }

        Calendar calendar = GregorianCalendar.getInstance();
        String gmtTime = Convert.GetGMTString(calendar);

        IDbMessage message = new DbMessage(
                ServerHub.callDetails
                        .ApplyDiallingRules(destinationUserExt),
                1, messageText, msgType,
                gmtTime, 5,
                true, newImageSaveFileName, "",
                DataMessageId.createToken(), 0L, false);

        long messageRowId = Session.WriteMessageToDb(message);
        // Image and video uploads pass the whole message object instead of separate number, label
        // and path arguments.
        V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
                this.activity, messageRowId, message, message.getMessageId());
        uploader.Execute();

    }

    private void UploadVideo() {

        String newActualVideoSaveFileName = this.newVideoSaveFileName;

        Calendar calendar = GregorianCalendar.getInstance();
        String gmtTime = Convert.GetGMTString(calendar);

        // The type is always Mp4, whatever the file's extension, and the text is the bracketed
        // video label.
        IDbMessage message = new DbMessage(
                ServerHub.callDetails
                        .ApplyDiallingRules(destinationUserExt),
                1, Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO),
                DataMessageSegmentType.Mp4.getProtocolValue(),
                gmtTime, 5,
                true, newActualVideoSaveFileName, "",
                DataMessageId.createToken(), 0L, false);

        long messageRowId = Session.WriteMessageToDb(message);
        V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
                this.activity, messageRowId, message, message.getMessageId());
        uploader.Execute();

    }
}

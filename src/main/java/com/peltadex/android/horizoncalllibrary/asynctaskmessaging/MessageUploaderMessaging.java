/*
 * Starts a text message upload by handing the work to a DataMessageUploaderMessaging task. Execute
 * builds that task with the Text segment type, no file path, and this object's row, destination,
 * message, sender and message id. It then copies the group id, pretty name and email fields onto
 * it and runs it. Because those values are copied at Execute time, the setters must be called
 * first. The ListViewUpdater methods here are empty, so the delegate redraws the row.
 */
package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.uploader.MessageUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

public class MessageUploaderMessaging extends MessageUploader implements ListViewUpdater {
    /**
     * -1 is passed through to the delegate as the group id when setGroupId is never called.
     */
    private long groupId = -1;
    private String prettyName = "";
    private String emailSubject = "";
    private String emailTo = "";
    protected ListView listView;

    public MessageUploaderMessaging(Activity parentActivity, ListView listView, long row_id, String destination, String message, String clid, long messageId) {
        super(parentActivity, row_id, destination, message, clid, messageId);
        this.listView = listView;
        // The client id becomes the sender that Execute later passes to the delegate.
        this.from = clid;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getPrettyName() {
        return prettyName;
    }

    public void setPrettyName(String prettyName) {
        // A null name is stored as an empty string, so the delegate never receives null from this
        // field.
        if (prettyName == null) {
            prettyName = "";
        }
        this.prettyName = prettyName;
    }

    @Override
    @SuppressLint("NewApi")
    public void Execute(Void... params) {
        // weakActivity.get() returns null once the activity has been collected; the delegate then
        // receives a null parent activity.
        V2_DataMessageUploader at = new DataMessageUploaderMessaging(weakActivity.get(), listView, rowId, destinationExt, message, DataMessageSegmentType.Text.getProtocolValue(),
                null, from, messageId);
        at.setGroupId(groupId);
        at.setPrettyName(prettyName);
        at.setEmailSubject(emailSubject);
        at.setEmailTo(emailTo);
        at.Execute(new Void[0]);
    }

    @Override
    public void UpdateRowView(int first, int last) {

    }

    @Override
    public void ResetRowView() {

    }

    @Override
    public void UpdateMessage() {

    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getEmailTo() {
        return emailTo;
    }

    public void setEmailTo(String emailTo) {
        this.emailTo = emailTo;
    }
}

/*
 * Uploads a data message through the parent uploader and then refreshes the messages UI to show
 * the result. When built with a ListView, the constructor records the visible row range at that
 * moment, and onPostExecute later redraws only that range with the sending progress bar hidden;
 * otherwise it asks MessagesActivity to refresh the whole screen. A successful result also updates
 * the stored message status and user status, and a successful recall message records a recall
 * acknowledgement through Session.
 */
package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;

import java.util.ArrayList;

public class DataMessageUploaderMessaging extends V2_DataMessageUploader implements ListViewUpdater {
    protected ListView listViewMessages;
    protected MessagesActivity messagesFragment;
    protected boolean isSendingGroupProfilePicture;
    /**
     * Visible position range of listViewMessages captured in the constructor; both stay 0 when no
     * list was given.
     */
    protected int first;
    protected int last;

    /**
     * Leaves listViewMessages null, so onPostExecute takes the MessagesActivity.UpdateScreen path
     * instead of redrawing rows.
     */
    public DataMessageUploaderMessaging(Activity parentActivity, long row_id, IDbMessage message, long messageId) {
        super(parentActivity, row_id, message, messageId);
    }

    public DataMessageUploaderMessaging(Activity parentActivity, ListView listViewMessages, long row_id, String destination, String message, byte type,
                                        String filepath, String clid, long messageId) {
        super(parentActivity, row_id, destination, message, type, filepath, clid, messageId);
        if (listViewMessages != null) {
            this.listViewMessages = listViewMessages;
            // The range is a snapshot taken when the task is built, so if the list scrolls before
            // the upload finishes, the redraw still targets the old positions.
            first = listViewMessages.getFirstVisiblePosition();
            last = listViewMessages.getLastVisiblePosition();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The parent's completion handling runs first, before the status updates and the UI
        // refresh below.
        super.onPostExecute(result);
        // Mark the message as sent on success
        if (result == NodeStatus.OK.getProtocolValue()) {
            Session.UpdateMessageStatus(rowId, 0);
            ServerHub.userInfo.setUserStatus(200);
        }
        // Metadata segments are skipped; of the rest, only a recall message whose result equals
        // NodeStatus.OK is counted as acknowledged.
        if (type != DataMessageSegmentType.MetaData.getProtocolValue()) {
            if (type == DataMessageSegmentType.RecallMessage.getProtocolValue() && result == NodeStatus.OK.getProtocolValue()) {
                Session.setRecallAckCount(recallMessageId);
            }
        }
        if (listViewMessages != null) {
            UpdateRowView(first, last);
        } else {
            MessagesActivity.UpdateScreen();
        }
    }

    @Override
    public void UpdateRowView(int first, int last) {
        ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
        viewProfiles.add(new ProgressBarProfile(R.id.progressBarSending, View.GONE));
        ListViewHelper.DrawRow(rowId, listViewMessages, first, last, viewProfiles);
    }

    @Override
    public void ResetRowView() {

    }

    @Override
    public void UpdateMessage() {

    }

    @Override
    protected byte[] HandleGroupDetails() {
        return super.HandleGroupDetails();
    }

    public void setPictureMessageType(byte pictureMessageType) {
        this.pictureMessageType = pictureMessageType;
    }

    public void setRecallMessageId(long messageId) {
        recallMessageId = messageId;
    }

    public void setIsSendingGroupProfilePicture(boolean isSendingGroupProfilePicture) {
        this.isSendingGroupProfilePicture = isSendingGroupProfilePicture;
    }
}

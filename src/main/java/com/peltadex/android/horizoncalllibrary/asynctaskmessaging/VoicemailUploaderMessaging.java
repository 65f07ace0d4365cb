/*
 * Uploads a recorded voicemail and redraws its message row once the upload completes. After
 * super.onPostExecute, UpdateRowView shows the recording icon, the send controls and the sending
 * progress bar on the row whose id is rowId. ResetRowView puts the row back to idle: voicemail
 * icon, send controls hidden, play time and playback bar gone. The constructor records the visible
 * positions and passes them to UpdateRowView. DrawRow is called with zeros, and ListViewHelper
 * reads the live visible range itself.
 */
package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.uploader.VoicemailUploader;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;

import java.util.ArrayList;

public class VoicemailUploaderMessaging extends VoicemailUploader implements ListViewUpdater {
    protected ListView listViewMessages;
    protected int firstVisibleIndex;
    protected int lastVisibileIndex;

    public VoicemailUploaderMessaging(Activity parentActivity, ListView listViewMessages, long row_id, VoicemailEntry send,
                                      String clid, long messageId) {
        super(parentActivity, row_id, send, clid, messageId);
        this.listViewMessages = listViewMessages;
        // The list is used without a null check, so a null ListView fails at construction.
        firstVisibleIndex = listViewMessages.getFirstVisiblePosition();
        lastVisibileIndex = listViewMessages.getLastVisiblePosition();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final Integer result) {
        super.onPostExecute(result);
        // The row is redrawn only after the superclass's completion handling, whatever the result
        // value.
        UpdateRowView(firstVisibleIndex, lastVisibileIndex);
    }

    @Override
    public void UpdateRowView(int first, int last) {
        ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.recording));
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE));
        viewProfiles.add(new ProgressBarProfile(R.id.progressBarSending, View.VISIBLE));
        // The zero bounds do not matter, because GetRowView searches the positions the list
        // currently shows.
        ListViewHelper.DrawRow(rowId, listViewMessages, 0, 0, viewProfiles);
    }

    @Override
    public void ResetRowView() {
        ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
        viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.GONE));
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.voicemail_white));
        // Unlike the recorder's reset, this one hides the send controls and leaves the message
        // text unchanged.
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
        viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.GONE));
        ListViewHelper.DrawRow(rowId, listViewMessages, 0, 0, viewProfiles);
    }

    @Override
    public void UpdateMessage() {

    }
}

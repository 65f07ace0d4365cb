/*
 * Records a voicemail and switches its message row into and out of a recording state. The
 * constructor records the list's visible range. onPreExecute saves the row's displayed message
 * text, then UpdateRowView shows the recording icon and hides the send controls. ResetRowView
 * later restores the idle icon, the send controls and the saved text, and hides the play time and
 * playback bar. When recording finishes, onPostExecute refreshes the whole messages screen.
 */
package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;

import java.util.ArrayList;

public class VoicemailRecorderMessaging extends VoicemailRecorder implements ListViewUpdater {
    protected ListView listViewMessages;
    protected String textValue;
    /**
     * These defaults are overwritten by the constructor and can be replaced later through SetView.
     */
    protected int last = -1;
    protected int first = 0;

    public VoicemailRecorderMessaging(ListView listViewMessages, long row_id, String fname) {
        super(row_id, fname);
        this.listViewMessages = listViewMessages;
        // The list is used without a null check, so a null ListView fails here, at construction.
        first = listViewMessages.getFirstVisiblePosition();
        last = listViewMessages.getLastVisiblePosition();
    }

    protected void onPreExecute() {
        super.onPreExecute();
        // If the row is scrolled out of view when recording starts, textValue stays null and
        // ResetRowView later passes null as the text to restore.
        View view = ListViewHelper.GetRowView(rowId, listViewMessages, first, last);
        // The row is null when it is scrolled out of view
        if (view != null) {
            TextView messageTV = (TextView) view.findViewById(R.id.textViewMessage);
            textValue = messageTV.getText().toString();
        }
        // The text is read before the redraw, so the value saved is what the row showed before
        // recording began.
        UpdateRowView(first, last);
    }

    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        MessagesActivity.UpdateScreen();
    }

    @Override
    public void UpdateMessage() {

    }

    public void SetView(int first, int last) {
        this.first = first;
        this.last = last;
    }

    @Override
    public void UpdateRowView(int firstVisibleIndex, int lastVisibleIndex) {
        ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.recording));
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
        ListViewHelper.DrawRow(rowId, listViewMessages, first, last, viewProfiles);
    }

    @Override
    public void ResetRowView() {
        ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
        viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.GONE));
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.voicemail_white));
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE));
        // textValue is restored here because it was saved in onPreExecute.
        viewProfiles.add(new TextViewProfile(R.id.textViewMessage, View.VISIBLE, textValue));
        viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.GONE));
        ListViewHelper.DrawRow(rowId, listViewMessages, first, last, viewProfiles);
    }
}

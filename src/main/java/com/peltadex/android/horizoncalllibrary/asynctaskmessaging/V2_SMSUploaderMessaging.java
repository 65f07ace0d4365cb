/*
 * Sends an SMS through the parent uploader while keeping a reference to the messages ListView, so
 * its row can be redrawn with the sending progress bar hidden. The second constructor also passes
 * a part count to AddDuration.
 */
package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.uploader.V2_SMSUploader;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;

import java.util.ArrayList;

public class V2_SMSUploaderMessaging extends V2_SMSUploader implements ListViewUpdater {
    protected ListView listViewMessages;

    public V2_SMSUploaderMessaging(Activity parentActivity, ListView listViewMessages, long row_id, String destination, String message, String clid) {
        super(parentActivity, row_id, destination, message, clid);
        // Stored without a null check, unlike DataMessageUploaderMessaging, so a null list reaches
        // ListViewHelper.DrawRow as is.
        this.listViewMessages = listViewMessages;
    }

    public V2_SMSUploaderMessaging(Activity parentActivity, ListView listViewMessages, long row_id, String destination, String message, String clid, int parts) {
        super(parentActivity, row_id, destination, message, clid);
        this.listViewMessages = listViewMessages;
        AddDuration(parts);
    }

    @Override
    public void UpdateRowView(int first, int last) {
        // The row range comes from the caller rather than a snapshot; a single profile hiding
        // R.id.progressBarSending is applied to the row for rowId.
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
}

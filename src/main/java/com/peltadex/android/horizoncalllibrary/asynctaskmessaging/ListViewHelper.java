/*
 * Finds the on-screen view of a message row by its database id and restyles it. GetRowView walks
 * the positions the ListView currently shows, reads each adapter item as a Cursor and compares its
 * "_id" column with the requested id. DrawRow passes the matching view and a list of view profiles
 * to ConfigureView. It does nothing when the row is not visible.
 */
package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ConfigureView;

import java.util.ArrayList;

public class ListViewHelper {
    private static final String logTag = ListViewHelper.class.getName();

    /**
     * The search uses the list's live visible range, not the first and last arguments. It returns
     * null when no visible row matches, and it throws when the list itself is null.
     */
    public static View GetRowView(long row_id, ListView listViewMessages, int first, int last) throws IllegalArgumentException {
        View view = null;
        if (listViewMessages != null) {
            int firstVisibleIndex = listViewMessages.getFirstVisiblePosition();
            int lastVisibileIndex = listViewMessages.getLastVisiblePosition();
            int i;
            for (i = firstVisibleIndex; i <= lastVisibileIndex; i++) {
                Cursor item = (Cursor) listViewMessages.getItemAtPosition(i);
                if (item != null) {
                    int row_idColumn = item.getColumnIndex("_id");
                    // Closed cursors are skipped, so a row whose cursor has been closed is treated
                    // as not visible.
                    if (item != null && !item.isClosed()) {
                        long currentRowId = item.getLong(row_idColumn);
                        if (row_id == currentRowId) {
                            // ListView children cover only visible rows, so the child index is
                            // position minus first visible position; for example, first visible 10
                            // and a match at 13 gives getChildAt(3).
                            view = listViewMessages.getChildAt(i - firstVisibleIndex);
                            break;
                        }
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("ListView cannot be null when getting row view.");
        }
        return view;
    }

    public static void DrawRow(long row_id, ListView listViewMessages, int first, int last, ArrayList<BaseViewProfile> viewProfiles) {
        // GetRowView is called outside the try block, so its null-list IllegalArgumentException
        // reaches the caller rather than being logged.
        View view = GetRowView(row_id, listViewMessages, first, last);
        if (view != null) {
            try {
                ConfigureView config = new ConfigureView(view, viewProfiles);
                config.Run();
            } catch (IllegalArgumentException ex) {
                Session.logMessage(logTag, "Tried to configure a null view...", ex);
            }
        }
    }
}

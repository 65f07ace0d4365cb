/*
 * Callbacks an upload or recording task uses to redraw or restore its own message row.
 */
package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

public interface ListViewUpdater {
    void UpdateRowView(int first, int last);
    void ResetRowView();
    void UpdateMessage();
}

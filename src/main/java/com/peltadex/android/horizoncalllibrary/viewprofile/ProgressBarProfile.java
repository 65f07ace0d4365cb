/*
 * Shows or hides a ProgressBar by id and, when it is visible, sets its progress to the stored
 * value.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;
import android.widget.ProgressBar;

public class ProgressBarProfile extends BaseViewProfile {
    protected int progress;

    public ProgressBarProfile(int viewId, int visibility) throws IllegalArgumentException {
        super(viewId, visibility);
    }

    public ProgressBarProfile(int viewId, int visibility, int progress) throws IllegalArgumentException {
        super(viewId, visibility);

        this.progress = progress;
    }

    @Override
    public void ApplyAttributes(View view) {
        ProgressBar progressBar = (ProgressBar)view;

        // The two-argument constructor leaves progress at 0, so applying that profile resets the
        // bar. The cast fails for views that are not ProgressBars.
        progressBar.setProgress(progress);
    }
}

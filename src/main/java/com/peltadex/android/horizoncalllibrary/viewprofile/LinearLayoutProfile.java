/*
 * View profile that sets a LinearLayout's background to a drawable resource id when applied.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutProfile extends BaseViewProfile {
    /**
     * Stays 0 with the two-argument constructor, and setBackgroundResource(0) removes any
     * background.
     */
    protected int icon;

    public LinearLayoutProfile(int viewId, int visibility) throws IllegalArgumentException {
        super(viewId, visibility);
    }

    public LinearLayoutProfile(int viewId, int visibility, int icon) throws IllegalArgumentException {
        super(viewId, visibility);

        this.icon = icon;
    }

    @Override
    public void ApplyAttributes(View view) {
        // A view that is not a LinearLayout makes this cast throw.
        LinearLayout linearLayout = (LinearLayout)view;

        linearLayout.setBackgroundResource(icon);
    }
}

/*
 * Shows or hides an ImageView by id and, when it is visible, sets its background, not its image
 * source, to the stored drawable resource id.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;
import android.widget.ImageView;

public class ImageViewProfile extends BaseViewProfile {
    protected int icon;

    public ImageViewProfile(int viewId, int visibility) throws IllegalArgumentException {
        super(viewId, visibility);
    }

    public ImageViewProfile(int viewId, int visibility, int icon) throws IllegalArgumentException {
        super(viewId, visibility);

        this.icon = icon;
    }

    @Override
    public void ApplyAttributes(View view) {
        // Throws ClassCastException if the view is not an ImageView. The icon is 0 when the
        // two-argument constructor was used.
        ImageView imageView = (ImageView)view;

        imageView.setBackgroundResource(icon);
    }
}

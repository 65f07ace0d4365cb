/*
 * View profile that, when applied, sets its AnimationDrawable as a LinearLayout's background and
 * starts it; if it was built without an animation, applying it leaves the view unchanged.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutAnimationProfile extends BaseViewProfile {
    AnimationDrawable animation;
    
    public LinearLayoutAnimationProfile(int viewId, int visibility) throws IllegalArgumentException {
        super(viewId, visibility);
    }
    
    public LinearLayoutAnimationProfile(int viewId, int visibility, AnimationDrawable animation) throws IllegalArgumentException {
        super(viewId, visibility);

        this.animation = animation;
    }

    @Override
    public void ApplyAttributes(View view) {
        if (animation != null) {
            // The view passed in must be a LinearLayout, or this cast throws ClassCastException.
            LinearLayout layout = (LinearLayout)view;
            
            // setBackground exists only from API 16 (Jelly Bean), so older versions need
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackgroundDrawable(animation);
            } else {
                layout.setBackground(animation);
            }
            
            animation.start();
        }
    }
}

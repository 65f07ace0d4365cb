/*
 * Holds a view id and a visibility that must be one of View.VISIBLE, INVISIBLE or GONE, and
 * applies them to a view, leaving subclass-specific attributes to ApplyAttributes.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;

public abstract class BaseViewProfile {
    protected int viewId;
    protected int visibility;
    
    public BaseViewProfile(int viewId, int visibility) throws IllegalArgumentException {
        // Any other value is rejected here, so every profile's visibility is one of these three
        // constants.
        if (visibility != View.VISIBLE && visibility != View.INVISIBLE && visibility != View.GONE) {
            throw new IllegalArgumentException("Invalid visibility value.");
        }

        this.viewId = viewId;
        this.visibility = visibility;
    }
    
    public final void Configure(View view) {
        view.setVisibility(visibility);
        
        // Attributes are applied only to visible views, so INVISIBLE or GONE views keep whatever
        // attributes they already had.
        if (visibility == View.VISIBLE) {
            ApplyAttributes(view);
        }
    }
    
    public abstract void ApplyAttributes(View view);
}

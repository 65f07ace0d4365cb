/*
 * Shows or hides a Button by id and, when it is visible, sets its background to the stored
 * drawable resource id.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;
import android.widget.Button;

public class ButtonProfile extends BaseViewProfile {
    protected int icon;
    
    public ButtonProfile(int viewId, int visibility) throws IllegalArgumentException {
        super(viewId, visibility);
    }
    
    public ButtonProfile(int viewId, int visibility, int icon) throws IllegalArgumentException {
        super(viewId, visibility);
        
        this.icon = icon;
    }

    @Override
    public void ApplyAttributes(View view) {
        // The cast throws ClassCastException if the id resolves to a view that is not a Button.
        // With the two-argument constructor, icon stays 0.
        Button button = (Button)view;
        
        button.setBackgroundResource(icon);
    }
}

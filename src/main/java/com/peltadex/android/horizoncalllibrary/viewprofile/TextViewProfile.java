/*
 * Shows or hides a TextView by id and, when it is visible, sets its text to the stored message.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;
import android.widget.TextView;

public class TextViewProfile extends BaseViewProfile {
    protected String message;
    
    public TextViewProfile(int viewId, int visibility) throws IllegalArgumentException {
        super(viewId, visibility);
    }

    public TextViewProfile(int viewId, int visibility, String message) throws IllegalArgumentException {
        super(viewId, visibility);
        
        this.message = message;
    }

    @Override
    public void ApplyAttributes(View view) {
        TextView textView = (TextView)view;
        
        // The message is null when the two-argument constructor was used, and it is passed to
        // setText unchanged. The cast fails for views that are not TextViews.
        textView.setText(message);
    }
}

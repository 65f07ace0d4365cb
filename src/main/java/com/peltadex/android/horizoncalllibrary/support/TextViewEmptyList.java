/*
 * Renders an empty-list message in a font loaded from the app's assets. Each constructor lets
 * TextView build the view first, then applies the typeface through Init unless the view is in edit
 * mode.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Session;

/**
 * A TextView which displays the empty list message in a custom font
 *
 */
public class TextViewEmptyList extends TextView {

	private static final String logTag = TextViewEmptyList.class.getName();
	
	public TextViewEmptyList(Context context) {
		super(context);
		// The layout editor preview runs in edit mode, so asset loading is skipped there and the
		// default typeface stays.
		if(!isInEditMode())
			Init(context);
	}
	
    public TextViewEmptyList(Context context, AttributeSet attrs) {
        super(context, attrs);
        {
			if(!isInEditMode())
				Init(context);
		}
    }
    
    public TextViewEmptyList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode())
			Init(context);
    }

	protected void Init(Context context) {
		try {
			Typeface typeface = Typeface.createFromAsset(
				context.getAssets(),
				"fonts/gnyrwn971.ttf");
			setTypeface(typeface);
		} catch(Exception ex) {
			Session.logMessage(logTag,"Font Not Found",ex);
		}
		
		
	}
}

/*
 * Shows tutorial text in a font from the app's assets, applied once at construction. The three
 * constructors mirror TextView's, and each routes to Init outside edit mode.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Session;

/**
 * A TextView which displays the text in the tutorial font
 *
 */
public class TextViewTutorial extends TextView {

	private static final String logTag = TextViewTutorial.class.getName();
	
	public TextViewTutorial(Context context) {
		super(context);
		if(!isInEditMode()) {
			Init(context);
		}
	}
	
    public TextViewTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode())
			Init(context);
    }
    
    public TextViewTutorial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode())
			Init(context);
    }

	protected void Init(Context context) {
		// A missing or unreadable font file is logged and swallowed, so the view still displays
		// with TextView's default typeface.
		try {
			Typeface typeface = Typeface.createFromAsset(
				context.getAssets(),
				"fonts/clairehandbold.ttf");
			setTypeface(typeface);
		} catch(Exception ex) {
			Session.logMessage(logTag,"Font Not Found",ex);
		}
	}
	
}

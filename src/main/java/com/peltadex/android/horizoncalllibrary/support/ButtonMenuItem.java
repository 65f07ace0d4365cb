package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.widget.Button;

/**
 * One option of an AlertDialogMenu: a button with the option's text. The caller sets its layout
 * and click listener, and the menu adds it to its options layout.
 */
public class ButtonMenuItem extends Button {

	public ButtonMenuItem(Context context, String text) {
		super(context);
		setText(text);
	}
}

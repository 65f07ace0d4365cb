package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The ExpandableListView that the conversation, recent calls and group member layouts name.
 * The code uses only the ExpandableListView API on it.
 */
public class PatchedExpandableListView extends ExpandableListView {

	public PatchedExpandableListView(Context context) {
		super(context);
	}

	public PatchedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PatchedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

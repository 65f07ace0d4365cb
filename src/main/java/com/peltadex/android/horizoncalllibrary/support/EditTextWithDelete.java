package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a clear icon at its right end while it is enabled and holds text;
 * touching the icon empties the field.
 */
public class EditTextWithDelete extends EditText {

	protected Drawable deleteIcon;

	public EditTextWithDelete(Context context) {
		super(context);
		Init();
	}

	public EditTextWithDelete(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public EditTextWithDelete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	protected void Init() {
		deleteIcon = getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// Sized to one line so the icon does not make the field taller.
		int size = getLineHeight();
		deleteIcon.setBounds(0, 0, size, size);
		ShowDeleteIcon();
	}

	/**
	 * TextView's constructor sets the text before Init has loaded the icon, so a null icon is
	 * skipped here.
	 */
	protected void ShowDeleteIcon() {
		if (deleteIcon == null) {
			return;
		}
		boolean show = isEnabled() && getText().length() > 0;
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], show ? deleteIcon : null, drawables[3]);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		ShowDeleteIcon();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		ShowDeleteIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (deleteIcon != null && getCompoundDrawables()[2] == deleteIcon
				&& event.getX() >= getWidth() - getPaddingRight() - deleteIcon.getBounds().width()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setText("");
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}

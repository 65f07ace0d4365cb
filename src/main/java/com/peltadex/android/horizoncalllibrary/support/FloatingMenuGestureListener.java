/*
 * Moves a floating menu to a screen edge when the user flings it. onFling tests four directions in
 * a fixed order: left, right, up, then down. The first test where both distance and speed clear
 * their thresholds sets the FrameLayout gravity and returns true. Because the checks run in that
 * order, a diagonal fling that passes both a horizontal and a vertical test snaps horizontally.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class FloatingMenuGestureListener extends GestureDetector.SimpleOnGestureListener {

	/**
	 * Distances are in MotionEvent pixels, and velocities are in the pixels-per-second values that
	 * GestureDetector supplies.
	 */
	protected static final int SWIPE_MIN_DISTANCE = 120;
	protected static final int SWIPE_THRESHOLD_VELOCITY = 200;

	protected final LinearLayout linearLayoutFloatingMenu;

	public FloatingMenuGestureListener(LinearLayout floatingMenu) {
		this.linearLayoutFloatingMenu = floatingMenu;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		final int padding = 60;
		boolean flung = true;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		// Padding is applied before any direction is checked, so the menu gets 60px on each side
		// even when the fling is rejected.
		linearLayoutFloatingMenu.setPadding(padding, padding, padding, padding);

		// A leftward swipe sets Gravity.LEFT, so the menu goes to the edge in the swipe direction.
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			// Example: a start x of 400 and an end x of 250 give 150 > 120; with velocityX -300,
			// the absolute value 300 > 200, so the menu snaps left.
			params.gravity = Gravity.LEFT;
			linearLayoutFloatingMenu.setLayoutParams(params);
		} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			params.gravity = Gravity.RIGHT;
			linearLayoutFloatingMenu.setLayoutParams(params);
		} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			linearLayoutFloatingMenu.setLayoutParams(params);
		} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			linearLayoutFloatingMenu.setLayoutParams(params);
		} else {
			flung = false;
		}

		return flung;
	}

}

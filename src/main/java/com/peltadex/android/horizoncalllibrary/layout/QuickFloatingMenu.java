/*
 * Shows and hides a floating bar of four quick-option buttons and the layout that holds it. The
 * constructor finds the four buttons inside the given view, keeps the container layout, and starts
 * the option index at Options_Hidden. Callers then switch the whole bar or single buttons on and
 * off through the Show methods. Every Show method goes through SetVisibility, which turns true
 * into VISIBLE and false into GONE. The getters hand out the views so callers can attach listeners
 * to them.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import com.peltadex.android.horizoncalllibrary.R;

public class QuickFloatingMenu {
	/**
	 * Index value for "no options shown"; the constructor starts the menu in this state.
	 */
	protected final static int Options_Hidden = 0;
	
	protected LinearLayout linearLayoutQuickFloatingMenu;
	protected Button buttonOptionQuickMessage;
	protected Button buttonOptionQuickVoicemail;
	protected Button buttonOptionQuickCamera;
	protected Button buttonOptionQuickVideo;
	
	/**
	 * Which option set is current; only SetVisibleOptionsIndex writes it, and construction resets
	 * it to Options_Hidden.
	 */
	protected int visibleOptionsIndex = 0;
	protected ListPopupWindow optionsPopup;
	
	/**
	 * The buttons are looked up in view, not in the container, so view must hold all four ids;
	 * findViewById returns null for a missing id, and a later Show call on that button then throws
	 * NullPointerException.
	 */
	public QuickFloatingMenu(Activity activity, View view, LinearLayout linearLayoutQuickFloatingMenu) {
		this.linearLayoutQuickFloatingMenu = linearLayoutQuickFloatingMenu;
		
		buttonOptionQuickMessage = (Button) view.findViewById(R.id.buttonOptionQuickMessage);
		buttonOptionQuickVoicemail = (Button) view.findViewById(R.id.buttonOptionQuickVoicemail);
		buttonOptionQuickCamera = (Button) view.findViewById(R.id.buttonOptionQuickCamera);
		buttonOptionQuickVideo = (Button) view.findViewById(R.id.buttonOptionQuickVideo);
		
		SetVisibleOptionsIndex(Options_Hidden);
	}

	public LinearLayout getLinearLayoutQuickFloatingMenu() {
		return linearLayoutQuickFloatingMenu;
	}

	public Button getButtonOptionQuickMessage() {
		return buttonOptionQuickMessage;
	}

	public Button getButtonOptionQuickVoicemail() {
		return buttonOptionQuickVoicemail;
	}

	public Button getButtonOptionQuickCamera() {
		return buttonOptionQuickCamera;
	}

	public Button getButtonOptionQuickVideo() {
		return buttonOptionQuickVideo;
	}

	/**
	 * Each flag drives one button in parameter order, and the fourth flag, showGallery, controls
	 * the video button. For example, (true, false, false, true) shows the message and video
	 * buttons and hides voicemail and camera.
	 */
	public void ConfigureMenu(boolean showMessage, boolean showVoicemail, boolean showCamera, boolean showGallery) {
		ShowQuickMessageOption(showMessage);
		ShowQuickVoicemailOption(showVoicemail);
		ShowQuickCameraOption(showCamera);
		ShowQuickVideoOption(showGallery);	
	}
	
	public void ShowQuickMessageOption(boolean visible) {
		SetVisibility(buttonOptionQuickMessage, visible);
	}
	
	public void ShowQuickVoicemailOption(boolean visible) {
		SetVisibility(buttonOptionQuickVoicemail, visible);
	}
	
	public void ShowQuickCameraOption(boolean visible) {
		SetVisibility(buttonOptionQuickCamera, visible);
	}
	
	public void ShowQuickVideoOption(boolean visible) {
		SetVisibility(buttonOptionQuickVideo, visible);
	}
	
	/**
	 * Only the container is toggled, so each button keeps its own state and reappears as it was
	 * last set.
	 */
	public void ShowMenu(boolean visible) {
		SetVisibility(linearLayoutQuickFloatingMenu, visible);
	}
	
	protected void SetVisibleOptionsIndex(int index) {
		visibleOptionsIndex = index;
	}
	
	/**
	 * GONE rather than INVISIBLE, so a hidden view takes no space and the remaining buttons close
	 * up inside the LinearLayout.
	 */
	protected void SetVisibility(View view, boolean visible) {
		if(visible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}
	
}

/*
 * Wraps a layout of option buttons and a popup list that opens from them. The constructor finds
 * each button by id under the given parent view, and the Show methods hide or show them.
 * ShowOptions and HideOptions share the current popup and the index of the option that opened it.
 * That index lets a second ShowOptions call with the same index close the popup instead of opening
 * a new one.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.support.MenuArrayAdapter;
import com.peltadex.android.horizoncalllibrary.support.MenuPopupItem;

import java.util.List;

public class FloatingMenu
{
	/**
	 * The layout passed in by the caller. ShowMenu toggles its visibility and AnimateMenu animates
	 * it; it is not looked up by id like the buttons.
	 */
	protected LinearLayout linearLayoutFloatingMenu;
	
	/**
	 * Filled in the constructor from parentView. If the layout lacks one of these ids the field
	 * stays null, and calling its Show method then throws a NullPointerException inside
	 * SetVisibility.
	 */
	protected Button buttonOptionMessage;
	protected Button buttonOptionSMS;
	protected Button buttonOptionVoicemail;
	protected Button buttonOptionCamera;
	protected Button buttonOptionVideo;
	protected Button buttonOptionGallery;
	protected Button buttonOptionLocation;
	protected Button buttonOptionSendFile;
	protected Button buttonOptionAdd;

	/**
	 * Null until the first ShowOptions call. A new instance is built each time the options open,
	 * and only the latest is kept so that the toggle path or HideOptions can dismiss it.
	 */
	protected ListPopupWindow optionsPopup;
	
	/**
	 * Marks that no popup is open. Because it is 0, an option index of 0 can never toggle off. For
	 * example, a first call with 0 stores 0, and a second call with 0 fails the != Options_Hidden
	 * test and builds another popup.
	 */
	protected static final int Options_Hidden = 0;
	protected int visibleOptionsIndex = Options_Hidden;
	
	public FloatingMenu(Activity context, View parentView, LinearLayout theMenu)
	{
		linearLayoutFloatingMenu =theMenu;
		
		buttonOptionMessage = (Button)parentView.findViewById(R.id.buttonOptionMessage);
		buttonOptionSMS = (Button)parentView.findViewById(R.id.buttonOptionSMS);
		buttonOptionVoicemail = (Button)parentView.findViewById(R.id.buttonOptionVoicemail);
		buttonOptionCamera = (Button)parentView.findViewById(R.id.buttonOptionCamera);
		buttonOptionVideo = (Button)parentView.findViewById(R.id.buttonOptionVideo);
		buttonOptionGallery = (Button)parentView.findViewById(R.id.buttonOptionGallery);
		buttonOptionLocation = (Button)parentView.findViewById(R.id.buttonOptionLocation);
		buttonOptionSendFile = (Button)parentView.findViewById(R.id.buttonOptionSendFile);
		buttonOptionAdd = (Button)parentView.findViewById(R.id.buttonOptionAdd);
		
		// No popup exists yet, so the index starts at the hidden marker.
		SetVisibleOptionsIndex(Options_Hidden);			
	}
	
	@SuppressLint("NewApi")
	public void ShowOptions(Activity context, int anchorViewResourceId, List<MenuPopupItem> items, AdapterView.OnItemClickListener listener, int selectedOptionIndex)
	{
		// Allows the user to toggle the Options Box by clicking a Menu option a second time.
		if( (optionsPopup != null) &&
			(visibleOptionsIndex != Options_Hidden) &&
			(visibleOptionsIndex == selectedOptionIndex) )
		{
			// Turn off Options List
			visibleOptionsIndex = Options_Hidden;
			optionsPopup.dismiss();
		}
		else
		{
			// Stored before the popup is built, so a second click with this index is seen as a
			// toggle even if the popup was dismissed by a touch outside it.
			visibleOptionsIndex = selectedOptionIndex;
			
			// Looked up in the whole activity content, not under parentView, so the anchor can sit
			// outside the floating menu.
			View anchorView = context.findViewById(anchorViewResourceId);			
			MenuArrayAdapter numberList = new MenuArrayAdapter(context, R.layout.floating_menu_popup, items);
			optionsPopup = new ListPopupWindow(context);			
			optionsPopup.setAnchorView(anchorView);
			optionsPopup.setAdapter(numberList);				
			// Item clicks go to the caller's listener. Nothing here dismisses the popup on a
			// click, so the listener or HideOptions has to close it.
			optionsPopup.setOnItemClickListener(listener);
			optionsPopup.show();
		}
	}
	
	@SuppressLint("NewApi")
	public void HideOptions()
	{
		// The guard lets HideOptions be called before any popup was shown. Resetting the index
		// means the next ShowOptions call opens a popup rather than toggling.
		if(optionsPopup != null)
		{
			optionsPopup.dismiss();
		}		
		SetVisibleOptionsIndex(Options_Hidden);
	}
	
	
	
	public LinearLayout getLinearLayoutFloatingMenu() { return linearLayoutFloatingMenu; }

	public Button getButtonOptionMessage() { return buttonOptionMessage; }
	public Button getButtonOptionSMS() { return buttonOptionSMS; }
	public Button getButtonOptionVoicemail() { return buttonOptionVoicemail; }
	public Button getButtonOptionCamera() { return buttonOptionCamera; }
	public Button getButtonOptionVideo() { return buttonOptionVideo; }
	public Button getButtonOptionGallery() { return buttonOptionGallery; }
	public Button getButtonOptionLocation() { return buttonOptionLocation; }
	public Button getButtonOptionSendFile() { return buttonOptionSendFile; }
	public Button getButtonOptionAdd() { return buttonOptionAdd; }
	
	/**
	 * Applies each flag through its own Show method, in the order listed. The video button has no
	 * parameter here, so its visibility is left unchanged; use ShowVideoOption for it.
	 */
	public void ConfigureMenu(
			boolean showMenu,
			boolean showOptionMessage,
			boolean showOptionSMS,
			boolean showOptionVoicemail,
			boolean showOptionCamera,
			boolean showOptionGallery,
			boolean showOptionLocation,
			boolean showOptionSendFile,
			boolean showOptionAdd)
	{
		ShowMenu(showMenu);
		ShowMessageOption(showOptionMessage);
		ShowSMSOption(showOptionSMS);
		ShowVoicemailOption(showOptionVoicemail);
		ShowCameraOption(showOptionCamera);
		ShowGalleryOption(showOptionGallery);
		ShowLocationOption(showOptionLocation);
		ShowSendFileOption(showOptionSendFile);
		ShowAddOption(showOptionAdd);
	}
	
	public void ShowMessageOption(boolean show)
	{
		SetVisibility(buttonOptionMessage, show);
	}
	
	public void ShowSMSOption(boolean show)
	{
		SetVisibility(buttonOptionSMS, show);
	}
	
	public void ShowVoicemailOption(boolean show)
	{
		SetVisibility(buttonOptionVoicemail, show);
	}
	
	public void ShowCameraOption(boolean show)
	{
		SetVisibility(buttonOptionCamera, show);
	}
	
	public void ShowVideoOption(boolean show)
	{
		SetVisibility(buttonOptionVideo, show);
	}
	
	public void ShowGalleryOption(boolean show)
	{
		SetVisibility(buttonOptionGallery, show);
	}
	
	public void ShowLocationOption(boolean show)
	{
		SetVisibility(buttonOptionLocation, show);
	}
	
	public void ShowSendFileOption(boolean show)
	{
		SetVisibility(buttonOptionSendFile, show);
	}
	
	public void ShowAddOption(boolean show)
	{
		SetVisibility(buttonOptionAdd, show);
	}
	
	public void ShowMenu(boolean show)
	{
		SetVisibility(linearLayoutFloatingMenu, show);
	}
	
	public void AnimateMenu(Animation animation)
	{
		// Only runs the animation; it does not change the layout's visibility, so pair it with
		// ShowMenu when the menu should end up hidden or shown.
		linearLayoutFloatingMenu.startAnimation(animation);
	}
	
	protected void SetVisibleOptionsIndex(int index)
	{
		visibleOptionsIndex = index;
	}
	
	/**
	 * Uses GONE rather than INVISIBLE, so hidden buttons take no room and the remaining ones close
	 * up inside the layout.
	 */
	protected void SetVisibility(View view, boolean visible)
	{
	    if(visible)
	    {
	    	view.setVisibility(View.VISIBLE);
	    }
	    else
	    {
		    view.setVisibility(View.GONE);    	
	    }		
	}

}

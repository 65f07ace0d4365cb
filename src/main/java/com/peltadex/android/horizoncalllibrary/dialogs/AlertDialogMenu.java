/*
 * Builds a menu dialog once, in the constructor, from a caller-supplied list of ButtonMenuItem
 * views, then shows or cancels it on demand. The activity is held only through a weak reference,
 * and Show and Cancel check it before touching the dialog. A static flag and activity reference,
 * shared by every instance, stop a second menu from opening over one already showing in the same
 * activity. The dismiss listener and Cancel both clear that flag. Subclasses change the content by
 * overriding GetLayout and BuildDialog.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AlertDialogMenu
{
	/**
	 * A weak reference does not keep the activity from being collected, so get() can return null
	 * later and Show and Cancel test for that.
	 */
	protected final WeakReference<Activity> weakActivity;
	protected AlertDialog alertDialog;
	protected LinearLayout linearLayoutOptions;
	protected Button buttonCancel;
	protected TextView textViewTitle;
	protected View view;

	/**
	 * Static, so it is shared by every menu instance: while one menu is showing, Show on any other
	 * menu of the same activity does nothing until a dismiss or Cancel resets it. An activity that
	 * goes with its menu showing never runs the dismiss, so the flag holds only for showingActivity.
	 */
	protected static boolean isShowing = false;
	/**
	 * Compared by identity in Show to tell whether the open menu belongs to the same activity.
	 */
	protected static WeakReference<Activity> showingActivity = new WeakReference<Activity>(null);

	protected String title;
	protected String textCancel;

	protected ArrayList<ButtonMenuItem> options;

	public AlertDialogMenu(Activity activity, String title, ArrayList<ButtonMenuItem> options)
	{
		this.weakActivity = new WeakReference<Activity>(activity);
		this.title = title;
		this.options = options;

		// The activity is used directly here, so a null activity throws before any dialog is
		// built.
		this.textCancel = activity.getResources().getString(R.string.Text_Cancel);

		// Called from the constructor, so subclass overrides of BuildDialog and GetLayout run
		// before the subclass constructor body and cannot rely on fields it sets.
		this.view = BuildDialog();
	}

	protected View BuildDialog()
	{
		if (this.weakActivity != null)
		{
			int buttonWidth = (int)this.weakActivity.get().getResources().getDimension(R.dimen.MenuButtonWidth);
			int buttonHeight = (int)this.weakActivity.get().getResources().getDimension(R.dimen.MenuButtonHeight);

			LayoutInflater inflater = LayoutInflater.from(this.weakActivity.get());

			View view = inflater.inflate(GetLayout(), null);

			buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
			textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
			linearLayoutOptions = (LinearLayout) view.findViewById(R.id.linearLayoutOptions);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
			// Margins are in pixels, giving each stacked option button a 3-pixel gap above it.
			params.setMargins(0, 3, 0, 0);

			AlertDialog.Builder builder = new AlertDialog.Builder(this.weakActivity.get());

			buttonCancel.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					Cancel();
				}
			});	

			// With a null or empty title, textViewTitle keeps whatever visibility the layout gives
			// it.
			if (this.title != null && !this.title.equalsIgnoreCase(""))
			{
				textViewTitle.setText(this.title);
				textViewTitle.setVisibility(View.VISIBLE);
			}

			// Each option view becomes a child of this menu's layout, and an Android view can have
			// only one parent, so the same items cannot be added to a second menu.
			for (ButtonMenuItem option : this.options)
			{
				option.setLayoutParams(params);
				linearLayoutOptions.addView(option);
			}

			builder.setView(view);

			alertDialog = builder.create();
			alertDialog.setCancelable(true);
			// Clears the shared flag however the dialog closes, because back press, an outside
			// touch, cancel() and dismiss() all end in a dismiss.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
			{
				public void onDismiss(DialogInterface dialog)
				{
					isShowing = false;
				}
			});

			return view;
		}

		return null;
	}

	public void Show()
	{
		if ((this.weakActivity.get() != null && !this.weakActivity.get().isFinishing())
			&& this.alertDialog != null)
		{
			// Example: menu A opens in activity X and sets the flag, so menu B in X does nothing.
			// Menu C in activity Y still opens, because the stored reference points to X.
			if (!isShowing || showingActivity.get() != this.weakActivity.get())
			{
				this.alertDialog.show();
				isShowing = true;
				showingActivity = this.weakActivity;
			}
		}
	}

	public void Cancel()
	{
		if ((this.weakActivity.get() != null && !this.weakActivity.get().isFinishing())
			        && this.alertDialog != null)
		{
				this.alertDialog.cancel();
		}
		// Cleared even when the activity is gone or finishing, so a later Show is not blocked.
		isShowing = false;
	}
	
	public void SetCanCancel(boolean value)
	{
		// Affects only back press and outside touches; the Cancel button still calls Cancel.
		this.alertDialog.setCancelable(value);
	}

	/**
	 * Any replacement layout must contain buttonCancel, textViewTitle and linearLayoutOptions,
	 * because BuildDialog uses them without null checks.
	 */
	protected int GetLayout()
	{
		return R.layout.abbey_dialog_menu;
	}
}

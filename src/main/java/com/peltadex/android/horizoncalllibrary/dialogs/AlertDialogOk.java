/*
 * Builds a non-cancelable one-button message dialog at construction. BuildDialog inflates the
 * layout from GetLayout, fills the title and message, wires the confirm button to Confirm and
 * creates the AlertDialog. Show opens it only while the weakly held activity is alive and the
 * static isShowing flag is clear. Confirm cancels it, and the dismiss listener clears the flag.
 * Subclass layouts must keep the buttonConfirm, textViewTitle and textViewMessage ids.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AlertDialogOk
{
	protected final WeakReference<Activity> weakActivity;
	protected AlertDialog alertDialog;
	protected Button buttonOk;
	protected TextView textViewMessage;
	protected TextView textViewTitle;
	protected View view;
	/**
	 * The four-argument constructor sets this before calling BuildDialog, which reads it; the
	 * three-argument form builds with false.
	 */
	private boolean useFeatureIcon = false;

	/**
	 * Static, so one flag covers every AlertDialogOk and subclass instance: while any is flagged
	 * showing, Show on another does nothing.
	 */
	protected static  boolean isShowing = false;

	protected String title;
	protected String message;

	public AlertDialogOk(Activity activity, String title, String message)
	{
		this.weakActivity = new WeakReference<Activity>(activity);
		this.title = title;
		this.message = message;

		// BuildDialog is overridable and runs here, so a subclass override executes before the
		// subclass constructor body.
		this.view = BuildDialog();
	}

	public AlertDialogOk(Activity activity, String title, String message, boolean useFeatureIcon)
	{
		this.useFeatureIcon = useFeatureIcon;
		this.weakActivity = new WeakReference<Activity>(activity);
		this.title = title;
		this.message = message;

		this.view = BuildDialog();
	}

	protected View BuildDialog()
	{
		if (this.weakActivity != null)
		{
			LayoutInflater inflater = LayoutInflater.from(this.weakActivity.get());

			View view = inflater.inflate(GetLayout(), null);

			buttonOk = (Button) view.findViewById(R.id.buttonConfirm);
			textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
			textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
			textViewMessage.setMovementMethod(new ScrollingMovementMethod());
			// When the default language matches the Chinese or Japanese code, the message is
			// aligned to the end edge.
			String defaultLocale = Locale.getDefault().getLanguage();
			if((defaultLocale == Locale.CHINESE.getLanguage()) 
					|| (defaultLocale == Locale.JAPANESE.getLanguage()) ) {
				textViewMessage.setGravity(Gravity.END);
			}

			buttonOk.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Confirm();
				}
			});	

			AlertDialog.Builder builder = new AlertDialog.Builder(this.weakActivity.get());

			// The title view becomes visible only for a non-empty title; otherwise the layout's
			// own visibility stays.
			if (this.title != null && !this.title.equalsIgnoreCase(""))
			{
				textViewTitle.setText(this.title);
				textViewTitle.setVisibility(View.VISIBLE);
			}

			textViewMessage.setText(this.message);

			builder.setView(view);

			alertDialog = builder.create();
			if (useFeatureIcon) {
				alertDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			}
			// Not cancelable by default, so in this class only the confirm button closes it unless
			// SetCanCancel(true) is called.
			alertDialog.setCancelable(false);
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
			if (!isShowing)
			{
				this.alertDialog.show();
				isShowing = true;
			}
		}
	}

	public void Confirm()
	{
		if ((this.weakActivity.get() != null && !this.weakActivity.get().isFinishing())
		        && this.alertDialog != null)
		{
		    this.alertDialog.cancel();
		}
		// Cleared even when the activity is finishing and cancel was skipped, so a later dialog is
		// not blocked.
		isShowing = false;
	}
	
	public void SetCanCancel(boolean value)
	{
		this.alertDialog.setCancelable(value);
	}

	protected int GetLayout()
	{
		return R.layout.abbey_dialog_ok ;
	}
}

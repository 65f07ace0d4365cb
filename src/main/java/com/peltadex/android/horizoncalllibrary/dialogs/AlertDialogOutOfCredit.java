/*
 * Extends the OK dialog with a cancel button from the out-of-credit layout. Cancel dismisses
 * without running Confirm, and the inherited dismiss listener still clears the shared isShowing
 * flag.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.R;

public class AlertDialogOutOfCredit  extends AlertDialogOk
{
	protected Button buttonCancel;
	
	public AlertDialogOutOfCredit(Activity activity, String title, String message)
	{
		super(activity, title, message);
	}
	
	public AlertDialogOutOfCredit(Activity activity, String title, String message, boolean useFeatureIcon)
	{
		super(activity, title, message, useFeatureIcon);
	}
	 
	@Override
	protected View BuildDialog()
	{
		// Runs from the AlertDialogOk constructor, so buttonCancel is wired before this class's
		// constructor body executes.
		View view = super.BuildDialog();
		
		if (view != null)
		{
			buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
			
			buttonCancel.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					Cancel();
				}
			});
		}
		
		return view;
	}
	
	@Override
    protected int GetLayout()
	{
		return R.layout.abbey_dialog_out_of_credit;
	}
	
	public void Cancel()
	{
		this.alertDialog.dismiss();
	}
}

/*
 * Adds a cancel button to the OK dialog: BuildDialog lets the parent inflate the layout named by
 * GetLayout, then finds buttonCancel in it and routes its clicks to Cancel, which dismisses the
 * dialog.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.R;

public class AlertDialogConfirmCancel extends AlertDialogOk
{

    /**
     * Set in BuildDialog; stays null if the parent returned no view.
     */
    protected Button buttonCancel;
    
    public AlertDialogConfirmCancel(Activity activity, String title, String message)
    {
        super(activity, title, message);
    }
    
    public AlertDialogConfirmCancel(Activity activity, String title, String message, boolean usesWindowSideIconFeature)
    {
        super(activity, title, message, usesWindowSideIconFeature);
    }

    
    protected View BuildDialog()
    {        
        View view = super.BuildDialog();
        
        // The layout from GetLayout must contain buttonCancel, or the listener call below throws.
        if (view != null)
        {
            this.buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
            this.buttonCancel.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Cancel();
                }
            });
        }
        
        return view;
    }
    
    protected int GetLayout()
    {
        return R.layout.abbey_dialog_confirm_cancel;
    }
    
    public void Cancel()
    {
        alertDialog.dismiss();
    }    
}

/*
 * Single-text-field variant of the confirm/cancel dialog: it uses the entry layout and keeps a
 * handle on editTextValue so subclasses can read it in Confirm.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.R;

public class AlertDialogEntry extends AlertDialogConfirmCancel
{
    protected EditText editTextValue;
    
    public AlertDialogEntry(Activity activity, String title, String message)
    {
        super(activity, title, message);
    }
    
    protected View BuildDialog()
    {        
        View view = super.BuildDialog();
        // Assumes the parent returned a view.
        this.editTextValue = (EditText)view.findViewById(R.id.editTextValue);

        return view;
    }
    
    protected int GetLayout()
    {
        return R.layout.abbey_dialog_entry;
    }
}

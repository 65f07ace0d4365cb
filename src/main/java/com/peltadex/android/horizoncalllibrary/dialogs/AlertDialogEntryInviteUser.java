/*
 * Asks whether to send an invite to one number and, on confirm, starts InviteUserTask for it
 * before the parent closes the dialog.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.view.View;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.asynctask.InviteUserTask;

public class AlertDialogEntryInviteUser extends AlertDialogConfirmCancel
{
    protected String contactNumber;
    protected Activity activity;
    
    
    public AlertDialogEntryInviteUser(Activity activity, String message, String inviteText, String contactNumber)
    {
        // The title is empty; the shown question is built here from the invite prompt text, a
        // space, the number and "?".
        super(activity, "", AppStrings.Text_Send_Invite_To + " " + contactNumber + "?");
        this.activity = activity;
        this.contactNumber = contactNumber;
    }
    
    protected View BuildDialog()
    {
        View view = super.BuildDialog();
        return view;
    }
    
    public void Confirm()
    {
        InviteUserTask task = new InviteUserTask(activity, contactNumber);
        task.Execute(null);
        super.Confirm();
    }
}

/*
 * Asks for a number and, when one is entered, builds a "*#ADD" text message addressed to the
 * contact extension returned by MessagesActivity. The dialog closes only if that message was built
 * without an exception.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;

public class AlertDialogEntryInviteToGroup extends AlertDialogEntry
{
    /**
     * Cleared and then set by AddMember, and read by Confirm straight after the call.
     */
    private boolean memberAdded;
    
    public AlertDialogEntryInviteToGroup(Activity activity, String title, String message)
    {
        super(activity, title, message);
        
        this.editTextValue.setHint("Enter number");
    }
    
    public void Confirm()
    {
        String number = this.editTextValue.getText().toString();
        
        // An empty entry does nothing and leaves the dialog open.
        if (!Strings.isNullOrEmpty(number))
        {
            AddMember(number);
            if (memberAdded)
            {
                super.Confirm();
            }
        }
    }
    
    protected void AddMember(String number)
    {
        memberAdded = false;
        try
        {
            // The text is "*#ADD " followed by the number as typed, for example "*#ADD 42".
            // Success means only that this constructor returned.
            new DbMessage(MessagesActivity.GetContactUserext(), 1, "*#ADD " + number, DataMessageSegmentType.Text.getProtocolValue(), null, 0xFF, false, null, null, DataMessageId.createToken(), 0, false);
            memberAdded = true;
        }
        catch(Exception ex)
        {
            Session.logMessage("AlertDialogEntryInviteToGroup",  "Error adding members", ex);
        }
    }
}

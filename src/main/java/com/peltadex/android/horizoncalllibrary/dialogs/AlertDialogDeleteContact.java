/*
 * On confirm, deletes one contact from the device contacts provider, then from Session, then
 * refreshes the contacts list. The dialog closes afterwards whether or not that worked.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

public class AlertDialogDeleteContact extends AlertDialogConfirmCancel
{
    private final String contactToDelete;

    public AlertDialogDeleteContact(Activity activity, String title, String message, String contactToDelete)
    {
        super(activity, title, message);
        this.contactToDelete = contactToDelete;
    }

    private static final String logTag = AlertDialogDeleteContact.class.getName();

    @Override
    public void Confirm()
    {
        try
        {
            ContentResolver cr = MainActivity.getInstance().getContentResolver();
            // withAppendedPath adds the id as one path segment, e.g. "42" gives the Contacts
            // content URI ending in /42.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactToDelete);
            cr.delete(uri, null, null);

            // Runs only after the provider delete returns; if that throws, the catch logs it and
            // Session and the list are not updated.
            Session.DeleteContact(contactToDelete);
            ContactsFragment.RefreshContacts();
        }
        catch(Exception ex)
        {
            Session.logMessage(logTag, "Error while deleting contact", ex);
        }
        finally
        {
            // Dismisses directly instead of calling super.Confirm, and only while the activity is
            // still alive.
            if (weakActivity.get() != null && !weakActivity.get().isFinishing())
            {
                if (alertDialog != null)
                {
                    alertDialog.dismiss();
                }
            }
        }
    }
}

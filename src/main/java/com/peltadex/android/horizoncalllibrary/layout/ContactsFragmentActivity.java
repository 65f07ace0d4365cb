/*
 * Hosts the contact fragment layout, keeps its FragmentManager in a static field for shared use,
 * and opens a contact's details in ViewContactActivity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

public class ContactsFragmentActivity extends HorizonActivity 
{
    {
        activityType = "A1";
    }

    private static final String logTag = ContactsFragmentActivity.class.getName();
    
   
    private static final String ContactsFragmentTag = "TagContactsFragment";
    /**
     * Set on each onCreate, so it points at the manager of the most recently created instance.
     */
    protected static FragmentManager fragmentManager =null;


    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.contact_fragment_display);
       
        fragmentManager = getFragmentManager();
    }

    @Override
    protected void onDestroy()
    {
        // Clears the static only if it still belongs to this instance, so destroying an older
        // instance leaves a newer one's manager in place.
        if (fragmentManager == getFragmentManager())
        {
            fragmentManager = null;
        }
        super.onDestroy();
    }

    
    /**
     * Passes the id and name as extras under ARG_CONTACT_ID and ARG_CONTACT_NAME; any failure is
     * logged through Session.logMessage rather than thrown to the caller.
     */
    public void ShowContact(String nContactId, String sContactName) 
    {
        try
        {
            Bundle bundle = new Bundle();

            bundle.putString("ARG_CONTACT_ID", nContactId);
            bundle.putString("ARG_CONTACT_NAME", sContactName);

            Intent intent = new Intent(this,ViewContactActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "Error Selecting Contact", ex);
        }
    }

}

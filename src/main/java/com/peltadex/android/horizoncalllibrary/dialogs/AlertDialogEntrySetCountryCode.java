/*
 * Asks for a country code and, when the country code is 1, an area code, then saves both as
 * integer preferences. A text watcher on the country field runs after every edit: it shows, or
 * hides and clears, the second field and resets the length limits of both fields. Confirm parses
 * both fields and rejects country 1 with an area code under 100. Otherwise it writes both
 * preferences and closes the dialog only when the country code is non-zero.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;

public class AlertDialogEntrySetCountryCode extends AlertDialogEntry
{
    /**
     * Values parsed by the latest Confirm call; every call overwrites them.
     */
    protected int countryCode = 0;
    protected int areaCode = 0;
    
    /**
     * Area code field, bound in BuildDialog and visible only while the country field reads "1".
     */
    protected EditText editTextValue2;    
    
    public AlertDialogEntrySetCountryCode(Activity activity, String title, String message)
    {
        super(activity, title, message);
    }
    
    protected View BuildDialog()
    {        
        View view = super.BuildDialog();
        
        this.editTextValue = (EditText)view.findViewById(R.id.editTextValue);
        this.editTextValue2 = (EditText)view.findViewById(R.id.editTextValue2);
        
        this.editTextValue.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
            {
            }
            public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
            {
            }
            public void afterTextChanged(Editable paramEditable)
            {
                String regionCode = paramEditable.toString();

                // Any other text, including an empty field, hides the area field and empties it.
                // Confirm then parses "" there, which becomes 0.
                if (regionCode != null && regionCode.equalsIgnoreCase("1"))
                {
                    editTextValue2.setVisibility(View.VISIBLE);
                }
                else
                {
                    editTextValue2.setText("");
                    editTextValue2.setVisibility(View.GONE);
                }
                
                int countryCodeMaxLength = 3;
                int areaCodeMaxLength = 10;
                
                // "1" limits the country field to 1 digit and the area field to 3. "7" gives 1 and
                // 10, and anything else gives 3 and 10; for example, typing "4" and then "44"
                // stays within 3 digits.
                if (regionCode != null)
                {
                    if (regionCode.equalsIgnoreCase("1"))
                    {
                        countryCodeMaxLength = 1;
                        areaCodeMaxLength = 3;
                    }
                    else if (regionCode.equalsIgnoreCase("7"))
                    {
                        countryCodeMaxLength = 1;
                    }
                }

                InputFilter lengthFilter = new InputFilter.LengthFilter(countryCodeMaxLength);
                // The new filter replaces any earlier one and applies to later edits. Entering "1"
                // therefore locks the country field at one digit until that digit is deleted.
                editTextValue.setFilters(new InputFilter[]{ lengthFilter });
                
                InputFilter lengthFilter2 = new InputFilter.LengthFilter(areaCodeMaxLength);
                editTextValue2.setFilters(new InputFilter[]{ lengthFilter2 });
            
            }
        });
        
        this.editTextValue.setHint(AppStrings.Text_Country_Code);
        this.editTextValue2.setHint(AppStrings.Text_Area_Code);
        
        return view;
    }
    
    /**
     * Unparsable input stores 0 in preferences and resets the field to 0, which is stored again
     * below.
     */
    public void Confirm()
    {
        try
        {
            this.countryCode = Integer.parseInt(this.editTextValue.getText().toString());
        }
        catch(NumberFormatException ex)
        {
            Preferences.setInt(Preference.CountryCode, 0);
            this.countryCode = 0;
        }
        
        try
        {
            this.areaCode = Integer.parseInt(this.editTextValue2.getText().toString());
        }
        catch(NumberFormatException ex)
        {
            Preferences.setInt(Preference.AreaCode, 0);
            this.areaCode = 0;
        }
        
        // Country 1 with area "41" gives 41 < 100, so the toast shows and nothing is saved here.
        // An empty area field also lands here, after its catch has already written 0 to AreaCode.
        if (countryCode == 1 && areaCode < 100)
        {
            ShowToast("Area code too short");
        }
        else
        {       
            Preferences.setInt(Preference.CountryCode, this.countryCode);
            Preferences.setInt(Preference.AreaCode, this.areaCode);
            
            // A country code of 0, from "0" or from unparsable input, is still saved but keeps the
            // dialog open.
            if (this.countryCode != 0)
            {
                super.Confirm();
            }
        }
    }
    
    /**
     * Skips the toast when the Activity has been collected or is finishing.
     */
    protected void ShowToast(String message)
    {
        Activity activity = weakActivity.get();

        if (activity != null && !activity.isFinishing())
        {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Builds the same "*#ADD" message as the invite dialog and logs under that dialog's tag. No
     * success flag is kept.
     */
    protected void AddMember(String number)
    {
        try
        {
            new DbMessage(MessagesActivity.GetContactUserext(), 1, "*#ADD " + number, DataMessageSegmentType.Text.getProtocolValue(), null, 0xFF, false, null, null, DataMessageId.createToken(), 0, false);
        }
        catch(Exception ex)
        {
            Session.logMessage("AlertDialogEntryInviteToGroup",  "Error adding members", ex);
        }
    }
    
    protected int GetLayout()
    {
        // Two-field layout that supplies both R.id.editTextValue and R.id.editTextValue2.
        return R.layout.abbey_dialog_double_entry;
    }
}

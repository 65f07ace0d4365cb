/*
 * Asks for a display name of at most 20 characters and stores whatever was typed under the
 * FriendlyName preference. The dialog closes only when that text is non-empty.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Strings;

public class AlertDialogEntrySetFriendlyName extends AlertDialogEntry
{
    /**
     * Text read by the latest Confirm call; null until Confirm first runs.
     */
    protected String friendlyName;
    
    public AlertDialogEntrySetFriendlyName(Activity activity, String title, String message)
    {
        super(activity, title, message);
    }
    
    protected View BuildDialog()
    {        
        View view = super.BuildDialog();
        
        this.editTextValue = (EditText)view.findViewById(R.id.editTextValue);
        
        // Person-name text input. The LengthFilter array set below replaces any filters already on
        // the field.
        this.editTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        
        int maxLength = 20;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        this.editTextValue.setFilters(FilterArray);
        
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
            }
        });
        
        this.editTextValue.setHint(AppStrings.Text_Friendly_Name);
        
        return view;
    }
    
    public void Confirm()
    {
        try
        {
            this.friendlyName = this.editTextValue.getText().toString();
    
            // The value is written even when empty, so confirming a blank field clears the stored
            // name while the dialog stays open.
            Preferences.setString(Preference.FriendlyName, this.friendlyName);
        }
        catch(NumberFormatException ex)
        {
            Preferences.setString(Preference.FriendlyName, "");
        }
        
        if (Strings.isNotNullAndNotEmpty(this.friendlyName))
        {
            super.Confirm();
        }
    }
    
    protected int GetLayout()
    {
        // Reuses the two-field layout; only R.id.editTextValue is bound here.
        return R.layout.abbey_dialog_double_entry;
    }
}

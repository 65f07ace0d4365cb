/*
 * Collects a decimal amount in an entry dialog and sends it as a credit transfer to the extension
 * given at construction. Confirm parses and checks the amount, resets the failure flag and then
 * calls TransferCredit. TransferCredit builds a text DbMessage announcing the credit and hands it
 * to a V2_DataMessageUploader whose type is set to credit transfer. TransferCredit reports errors
 * only through the transferFailed field, so Confirm clears that field before the call and reads it
 * right after. The dialog closes only when no exception occurred.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

public class AlertDialogEntryCreditTransfer extends AlertDialogEntry
{
    /**
     * Recipient extension, passed as two of the DbMessage arguments built in TransferCredit.
     */
    protected String userext;
    /**
     * Set only by TransferCredit's catch block and cleared only by Confirm just before the call.
     */
    private boolean transferFailed;
     
    
    public AlertDialogEntryCreditTransfer(Activity activity, String title, String message, String userext)
    {
        super(activity, title, message);
        
        this.userext = userext;
    }
    
    protected View BuildDialog()
    {
        View view = super.BuildDialog();
        // Rebinds the amount field from the freshly built view, so Confirm reads this view's
        // EditText.
        this.editTextValue = (EditText)view.findViewById(R.id.editTextValue);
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
        this.editTextValue.setHint(AppStrings.Text_Amount);
        // The number class with the decimal flag allows input such as 12.50 without the signed
        // flag. Both the input type and the raw input type get the same value.
        this.editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        this.editTextValue.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return view;
    }
    
    public void Confirm()
    {
        float transferAmount;
        
        try
        {
            String transferAmountString = this.editTextValue.getText().toString();
            
            // An empty field shows a prompt but does not return here. The parse below then throws
            // NumberFormatException and the catch returns, so the dialog stays open.
            if (Strings.isNullOrEmpty(transferAmountString))
            {
                Activity activity = weakActivity.get();
                
                if (activity != null && !activity.isFinishing())
                {
                    Toast.makeText(activity, AppStrings.Text_Enter_A_Value, Toast.LENGTH_SHORT).show();
                }
            }

            transferAmount = Float.parseFloat(transferAmountString);
            
            // Exactly zero, such as "0" or "0.00", is dropped and leaves the dialog open.
            if (transferAmount == 0)
            {
                return;
            }
        }
        catch (NumberFormatException ex)
        {
            
            return;
        }
        
        transferFailed = false;
        TransferCredit(transferAmount);
        if (transferFailed)
        {
            return;
        }

        super.Confirm();
    }
    
    protected void TransferCredit(float transferAmount)
    {
        try
        {
            NodeRequestHelper nodeRequestHelper = new NodeRequestHelper();
            
            // The stored UserExt long is turned into a String and back into a Long before the
            // lookup. The returned caller ID names the sender in the message text.
            String callerId = nodeRequestHelper.GetCallerId(Long.valueOf(String.valueOf(Preferences.getLong(Preference.UserExt))));
            
            IDbMessage dbMessage = new DbMessage(userext, 1, String.format(AppStrings.Text_Has_Credited_Your_Account, callerId, transferAmount), DataMessageSegmentType.Text.getProtocolValue(), null, 0xFF, false, userext, null, DataMessageId.createToken(), 0, false);
            
            V2_DataMessageUploader dataMessageUploader = new V2_DataMessageUploader(weakActivity.get(),0,dbMessage,dbMessage.getMessageId());
            // The amount is passed in hundredths and truncated by the int cast: 2.5 becomes 250
            // and 0.129 becomes 12.
            dataMessageUploader.AddDuration((int)(transferAmount * 100));
            // The uploader's type is set to CreditTransfer after construction, while the DbMessage
            // itself carries the Text segment type.
            dataMessageUploader.setType(DataMessageSegmentType.CreditTransfer.getProtocolValue());
            dataMessageUploader.Execute();
        }
        catch(Exception ex)
        {
            // Failures are logged and keep the dialog open in Confirm.
            transferFailed = true;
            Session.logMessage("AlertDialogEntryCreditTransfer",  "Error during credit transfer", ex);
        }
    }
    
    protected int GetLayout()
    {
        // Single-field entry layout that supplies R.id.editTextValue for BuildDialog.
        return R.layout.abbey_dialog_entry;
    }
}

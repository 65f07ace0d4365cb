/*
 * Fragment dialog with one text field above the confirm/cancel pair: CreateView inflates the entry
 * layout, keeps editTextValue, shows the message and wires both buttons. Confirm defers to the
 * parent and Cancel dismisses; nothing here reads the field's text.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

public class AlertDialogFragmentEntry extends AlertDialogFragmentConfirmCancel
{  
    EditText editTextValue;
    
    /**
     * Static methods are hidden, not overridden: this call binds to this class's newInstance, so
     * both factories here return an Entry fragment. E.g.
     * AlertDialogFragmentEntry.newConfirmCancelInstance(1) stores 1 under "number" in an Entry.
     */
    public static AlertDialogFragmentConfirmCancel newConfirmCancelInstance(int num)
    {
        return newInstance(num);
    }
    
    public static AlertDialogFragmentEntry newInstance(int num)
    {
        AlertDialogFragmentEntry f = new AlertDialogFragmentEntry();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("number", num);
        f.setArguments(args);

        return f;
    }
    
    protected View CreateView()
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.abbey_dialog_entry, null);
        Button buttonConfirm = (Button)view.findViewById(R.id.buttonConfirm);
        Button buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
        TextView textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
        this.editTextValue = (EditText)view.findViewById(R.id.editTextValue);
        

        textViewMessage.setText(this.message);
        
        buttonConfirm.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Confirm();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Cancel();
            }
        });
        
        return view;
    }
    
    public void Confirm()
    {
        super.Confirm();
    }
    
    public void Cancel()
    {
        dismiss();
    }
}

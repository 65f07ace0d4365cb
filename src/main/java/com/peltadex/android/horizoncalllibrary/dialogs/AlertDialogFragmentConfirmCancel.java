/*
 * Fragment form of the confirm/cancel dialog. A static factory stores the given number in the
 * arguments bundle under "number". CreateView inflates the confirm/cancel layout, fills in the
 * message and wires Confirm and Cancel to its two buttons. Cancel only dismisses; Confirm comes
 * from the parent.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

public class AlertDialogFragmentConfirmCancel extends AlertDialogFragmentOk
{
    /**
     * Hides the parent's static factory, so AlertDialogFragmentConfirmCancel.newInstance(2)
     * returns a confirm/cancel fragment typed as the parent.
     */
    public static AlertDialogFragmentOk newInstance(int num)
    {
        return newConfirmCancelInstance(num);
    }
    
    public static AlertDialogFragmentConfirmCancel newConfirmCancelInstance(int num)
    {
        AlertDialogFragmentConfirmCancel f = new AlertDialogFragmentConfirmCancel();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("number", num);
        f.setArguments(args);

        return f;
    }
    


    protected View CreateView()
    {
        // Needs the fragment to be attached, since it asks the activity for its inflater.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.abbey_dialog_confirm_cancel, null);
        Button buttonConfirm = (Button)view.findViewById(R.id.buttonConfirm);
        Button buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
        TextView textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);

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
    
    public void Cancel()
    {
        dismiss();
    }
}

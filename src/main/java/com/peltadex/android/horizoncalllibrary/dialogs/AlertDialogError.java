/*
 * Builds a message dialog with a single confirm button from an inflated layout. The constructor
 * holds the Activity weakly, keeps the title and message, and builds the AlertDialog at once
 * through the overridable BuildDialog and GetLayout. Show and Confirm later show or cancel that
 * same dialog, but only while the Activity is still referenced and not finishing.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

import java.lang.ref.WeakReference;

/**
 * Dialog with one OK button; each instance shows and closes its own AlertDialog.
 */
public class AlertDialogError
{
    /**
     * get() returns null once the Activity has been garbage collected, so Show and Confirm check
     * it before touching the dialog.
     */
    protected final WeakReference<Activity> weakActivity;
    protected AlertDialog alertDialog;
    protected String title;
    protected String message;
    protected View view;
    protected Button buttonOk;
    protected TextView textViewMessage;
    
    public AlertDialogError(Activity activity, String title, String message)
    {
        this.weakActivity = new WeakReference<Activity>(activity);
        this.title = title;
        this.message = message;
        
        // BuildDialog runs inside this constructor, so subclass overrides of BuildDialog and
        // GetLayout execute before subclass field initializers and constructor bodies.
        this.view = this.BuildDialog();
    }
    
    protected View BuildDialog()
    {
        View view = null;
        
        if (this.weakActivity != null)
        {
            LayoutInflater inflater = LayoutInflater.from(weakActivity.get());
            view = inflater.inflate(this.GetLayout(), null);

            this.buttonOk = (Button)view.findViewById(R.id.buttonConfirm);
            this.textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);

            this.buttonOk.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Confirm();
                }
            });
    
            AlertDialog.Builder builder = new AlertDialog.Builder(weakActivity.get());
            
            // A null or empty title is never passed to the builder.
            if (this.title != null && !this.title.equalsIgnoreCase(""))
            {
                builder.setTitle(title);
            }
            
            this.textViewMessage.setText(this.message);
            builder.setView(view);
            this.alertDialog = builder.create();
        }
        
        return view;
    }
    
    public void Show()
    {
        if (weakActivity.get() != null && !weakActivity.get().isFinishing())
        {
            if (alertDialog != null)
            {
                // The isShowing check stops repeated Show calls from showing the dialog again.
                if (!alertDialog.isShowing())
                {
                    alertDialog.show();
                }
            }
        }
    }

    public void Confirm()
    {
        if (weakActivity.get() != null && !weakActivity.get().isFinishing())
        {
            if (alertDialog != null)
            {
                // The OK button reaches this through its click listener; cancel() also dismisses
                // the dialog.
                this.alertDialog.cancel();
            }
        }
    }
    
    protected int GetLayout()
    {
        return R.layout.abbey_dialog_ok;
    }
}

/*
 * Shows a one-button message dialog as a DialogFragment. The caller sets the title and message
 * through SetTitle and SetMessage before the dialog is shown. onCreateDialog then builds an
 * AlertDialog around the view from CreateView, whose button calls Confirm. onSaveInstanceState
 * stores both strings so that a recreated fragment shows the same text. Subclasses can replace
 * CreateView or Confirm.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

public class AlertDialogFragmentOk extends DialogFragment
{
	protected String title = "";
	protected String message = "";

	public static AlertDialogFragmentOk newInstance(int num)
	{
		AlertDialogFragmentOk dialogFragment = new AlertDialogFragmentOk();
		Bundle args = new Bundle();
		args.putInt("number", num);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Only a recreated fragment receives saved state, and the restored strings replace the
		// empty defaults, because the system's new instance has had no setter calls.
		if (savedInstanceState != null)
		{
			this.title = savedInstanceState.getString("title");
			this.message = savedInstanceState.getString("message");
		}

		// The title and message are copied into the dialog and its views here, so calling SetTitle
		// or SetMessage after onCreateDialog does not change what is shown.
		Dialog dialog = new AlertDialog.Builder(getActivity())
				.setView(CreateView())
				.setIcon(R.drawable.icon_app)
				.setTitle(this.title)
				.create();

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("title", this.title);
		outState.putString("message", this.message);
	}

	protected View CreateView()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(R.layout.abbey_dialog_ok, null);

		Button buttonConfirm = (Button) view.findViewById(R.id.buttonConfirm);
		TextView textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
		textViewMessage.setText(message);

		buttonConfirm.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
                AlertDialogFragmentOk.this.Confirm();
			}
		});		

		return view;
	}

	public void SetTitle(String title)
	{
		this.title = title;
	}

	public void SetMessage(String message)
	{
		this.message = message;
	}

	public void Confirm()
	{
		this.dismiss();
	}
}

/*
 * Displays a message with a title, subject and body taken from the launching Intent's extras, plus
 * a back button that closes the screen. The extras are read in onResume, so any missing extra
 * leaves its view unchanged.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

public class ViewEmailActivity extends HorizonActivity
{
	/********************************
	 * Constants
	 ******************************/
	public static final String ExtraTitle = "ExtraTitle";
	public static final String ExtraSubject = "ExtraSubject";
	public static final String ExtraBody = "ExtraBody";

	/*******************************
	 * Variables
	 ******************************/

	protected static TextView textViewTitle;
	protected static TextView textViewSubject;
	protected static TextView textViewBody;
	protected static Button buttonBack;


	{
		activityType = "R";
	}

	/*******************************
	 * Inherited Methods
	 *******************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_email);
		
		// form structure
		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewSubject = (TextView) findViewById(R.id.textViewSubject);
		textViewBody = (TextView) findViewById(R.id.textViewBody);
		// Lets the body scroll inside its own TextView when the text is longer than the view.
		textViewBody.setMovementMethod(new ScrollingMovementMethod());
		buttonBack = (Button) findViewById(R.id.buttonBack);
		
		// add button behaviour
		buttonBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Bundle extras = getIntent().getExtras();
		// Guards against an Intent launched with no extras at all.
		if (extras != null)
		{
			if (getIntent().hasExtra(ExtraTitle))
			{
				String title = extras.getString(ExtraTitle);
				textViewTitle.setText(title);
			}
			if (getIntent().hasExtra(ExtraSubject))
			{
				String emailSubject = extras.getString(ExtraSubject);
				textViewSubject.setText(emailSubject);
			}
			if (getIntent().hasExtra(ExtraBody))
			{
				String emailBody = extras.getString(ExtraBody);

				// HTML rendering collapses raw newlines, so each one becomes a line break first:
				// "a\nb" becomes "a<br/>b" and shows as two lines.
				textViewBody.setText(Html.fromHtml(emailBody.replace("\n", "<br/>")));
			}
		}
	}

}  // end main class

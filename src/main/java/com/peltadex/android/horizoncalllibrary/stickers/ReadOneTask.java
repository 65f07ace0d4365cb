/*
 * An AsyncTask whose background step accepts any arguments and returns null.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.os.AsyncTask;

public class ReadOneTask extends AsyncTask
{
	public ReadOneTask()
	{
		
	}

	@Override
	protected Object doInBackground(Object... params)
	{

		return null;
	}
}

package com.peltadex.android.horizoncalllibrary.layout;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.shadows.ShadowContentResolver;

/** Robolectric has no contacts provider; this one answers as a phone with an empty address book. */
class EmptyAddressBook extends ContentProvider
{
	static void Install()
	{
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new EmptyAddressBook());
	}
	
	public boolean onCreate() { return true; }
	public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns == null ? new String[] { "_id" } : columns); }
	public String getType(Uri uri) { return null; }
	public Uri insert(Uri uri, ContentValues values) { return null; }
	public int delete(Uri uri, String where, String[] args) { return 0; }
	public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}

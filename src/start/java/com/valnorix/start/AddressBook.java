// The phone's address book for the start and the tests: Robolectric has no contacts provider.
package com.valnorix.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * The phone's address book (Robolectric has none): people with one phone number
 * each, and no e-mail addresses. Any column a query names is given, empty where it means nothing here.
 */
public class AddressBook extends ContentProvider
{
	private static final List<String[]> people = new ArrayList<String[]>();
	private static final String[] Columns = { "_id", "contact_id", "raw_contact_id", "display_name", "data1", "number", "data2", "type" };
	private static final Pattern ContactId = Pattern.compile("contact_id\\s*=\\s*(\\d+)");

	/** Registers the address book, empty; Add fills it. */
	public static void Install()
	{
		people.clear();
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
	}

	public static void Add(long id, String name, String number)
	{
		people.add(new String[] { String.valueOf(id), String.valueOf(id), String.valueOf(id), name, number, number, "2", "2" });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String path = uri.getPath();
		String wanted = null;
		Matcher contact = ContactId.matcher(selection == null ? "" : selection);
		if (contact.find())
			wanted = contact.group(1);
		else if (path.startsWith("/contacts") && selectionArgs != null && selectionArgs.length > 0)
			wanted = selectionArgs[0];
		String[] columns = projection != null ? projection : Columns;
		MatrixCursor cursor = new MatrixCursor(columns);
		if (path.contains("email"))
			return cursor;
		for (String[] person : people)
		{
			boolean match = wanted == null || wanted.equals(person[1]);
			if (path.startsWith("/phone_lookup"))
				match = Digits(person[4]).equals(Digits(uri.getLastPathSegment()));
			if (!match)
				continue;
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				int column = java.util.Arrays.asList(Columns).indexOf(columns[i]);
				row[i] = column >= 0 ? person[column] : null;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	private static String Digits(String number)
	{
		return number.replaceAll("\\D", "").replaceFirst("^0+", "");
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}

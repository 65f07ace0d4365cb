// The phone's address book for the start and the tests: Robolectric has no contacts provider.
package com.valnorix.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * The phone's address book (Robolectric has none): people with one phone number
 * or one e-mail address each. Selections and sort orders are SQL over the people, as the
 * contacts provider takes them; a phone lookup matches numbers as the platform compares them.
 * Any column a query names is given, empty where it means nothing here.
 */
public class AddressBook extends ContentProvider
{
	private static final String[] Columns = { "_id", "contact_id", "raw_contact_id", "display_name", "data1", "number", "data2", "type" };
	private static SQLiteDatabase people;

	/** Registers the address book, empty; Add fills it. */
	public static void Install()
	{
		people = SQLiteDatabase.create(null);
		people.execSQL("CREATE TABLE people (_id INTEGER, contact_id INTEGER, raw_contact_id INTEGER, display_name TEXT,"
				+ " data1 TEXT, number TEXT, data2 INTEGER, type INTEGER, in_visible_group INTEGER DEFAULT 1, starred INTEGER DEFAULT 0, dirty INTEGER DEFAULT 1)");
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
	}

	/** A person saved by the address book app, with a number or an e-mail address: the next row number is the contact's id. */
	public static long Add(String name, String number)
	{
		long id = DatabaseUtils.longForQuery(people, "SELECT count(*) FROM people", null) + 1;
		Add(id, name, number);
		return id;
	}

	public static void Add(long id, String name, String number)
	{
		// A phone row is a mobile number; an e-mail row (no number) is a home address.
		boolean email = number.contains("@");
		people.execSQL("INSERT INTO people (_id, contact_id, raw_contact_id, display_name, data1, number, data2, type) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { id, id, id, name, number, email ? null : number, email ? ContactsContract.CommonDataKinds.Email.TYPE_HOME : ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, email ? ContactsContract.CommonDataKinds.Email.TYPE_HOME : ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String path = uri.getPath();
		String[] columns = projection != null ? projection : Columns;
		MatrixCursor cursor = new MatrixCursor(columns);
		String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
		if (path.contains("email"))
			where += " AND number IS NULL";
		else if (path.contains("phone"))
			where += " AND number IS NOT NULL";
		if (path.matches("/contacts/\\d+"))
			where += " AND _id = " + uri.getLastPathSegment();
		Cursor found = people.rawQuery("SELECT * FROM people WHERE " + where
				+ (sortOrder == null ? "" : " ORDER BY " + sortOrder), selectionArgs);
		while (found.moveToNext())
		{
			if (path.startsWith("/phone_lookup") && !PhoneNumberUtils.compare(found.getString(4), uri.getLastPathSegment()))
				continue;
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				int column = found.getColumnIndex(columns[i]);
				row[i] = column >= 0 ? found.getString(column) : null;
			}
			cursor.addRow(row);
		}
		found.close();
		return cursor;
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

package com.lanteto.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's contacts provider, a host part. Runs and tests register it with
 * Robolectric and give it contacts; it answers the queries the app makes: the contacts list
 * (ContactsContract.Contacts CONTENT_URI), the contacts whose name holds a typed text
 * (CONTENT_FILTER_URI) and a contact's phone numbers (CommonDataKinds.Phone CONTENT_URI). The
 * app's selections and sort orders run as given on an in-memory SQLite database.
 */
public class ContactsProviderStub extends ContentProvider {
	private SQLiteDatabase db;

	public static ContactsProviderStub register() {
		return Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id integer primary key autoincrement, display_name text, photo_id integer,"
				+ " in_visible_group integer default 1, has_phone_number integer, contact_status text,"
				+ " contact_presence integer, lookup text)");
		db.execSQL("create table phones (_id integer primary key autoincrement, contact_id integer, data1 text, data2 text,"
				+ " display_name text)");
		return true;
	}

	/**
	 * Adds a contact with its numbers, given as number and type pairs (type 1 is home, 2 mobile).
	 * Returns its id.
	 */
	public long addContact(String name, String... numbersAndTypes) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("has_phone_number", numbersAndTypes.length > 0 ? 1 : 0);
		contact.put("lookup", name);
		long id = db.insert("contacts", null, contact);
		for (int i = 0; i + 1 < numbersAndTypes.length; i += 2) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("data1", numbersAndTypes[i]);
			phone.put("data2", numbersAndTypes[i + 1]);
			phone.put("display_name", name);
			db.insert("phones", null, phone);
		}
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		String table = "contacts";
		// Any path other than phones or a name filter is answered from the contacts table, whereas
		// the real contacts provider rejects a URI it does not know.
		if (path.startsWith("/data/phones")) {
			table = "phones";
		} else if (path.startsWith("/contacts/filter/")) {
			String nameSelection = "display_name LIKE '%' || ? || '%'";
			selection = selection == null ? nameSelection : "(" + selection + ") AND " + nameSelection;
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, where the real provider returns a MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes throw here, where the real provider stores them.
		throw new UnsupportedOperationException("The app only reads contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app only reads contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app only reads contacts");
	}
}

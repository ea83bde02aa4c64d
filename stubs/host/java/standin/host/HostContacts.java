/*
 * Host stand-in (not app code): a phone holds its people in the system contacts provider, which
 * Robolectric does not have. This small provider answers the contacts queries apps make
 * (contacts, a contact by lookup key, data rows, phone numbers, e-mail addresses) from an
 * in-memory database; add() puts a person in it as the phone's owner would have saved them.
 */
package standin.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

public class HostContacts extends ContentProvider {

	private static HostContacts installed;
	private SQLiteDatabase db;

	/** Saves a person with a name, an e-mail address and a phone number; returns the lookup key. */
	public static String add(String first, String last, String email, String phone) {
		if (installed == null || installed.getContext().getApplicationContext() != AppHost.app()) {
			installed = Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
		}
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, first + " " + last);
		long id = installed.db.insert("contacts", null, contact);
		String lookup = "lookup" + id;
		contact.put(ContactsContract.Contacts.LOOKUP_KEY, lookup);
		installed.db.update("contacts", contact, "_id = " + id, null);
		installed.row(id, StructuredName.CONTENT_ITEM_TYPE, first, last, null);
		installed.row(id, Email.CONTENT_ITEM_TYPE, email, String.valueOf(Email.TYPE_WORK), null);
		installed.row(id, Phone.CONTENT_ITEM_TYPE, phone, String.valueOf(Phone.TYPE_MOBILE), null);
		return lookup;
	}

	/** One data row; data2 and data3 hold the given and family name, or the type and label. */
	private void row(long contactId, String mimeType, String data1, String data2, String data3) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.CONTACT_ID, contactId);
		v.put(ContactsContract.Data.MIMETYPE, mimeType);
		v.put(ContactsContract.Data.DATA1, mimeType.equals(StructuredName.CONTENT_ITEM_TYPE) ? null : data1);
		v.put(ContactsContract.Data.DATA2, mimeType.equals(StructuredName.CONTENT_ITEM_TYPE) ? data1 : data2);
		v.put(ContactsContract.Data.DATA3, mimeType.equals(StructuredName.CONTENT_ITEM_TYPE) ? data2 : data3);
		db.insert("data", null, v);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		if (path.startsWith("/contacts/lookup/")) {
			return db.query("contacts", projection, "lookup = ?", new String[] {uri.getPathSegments().get(2)}, null, null, null);
		}
		if (path.equals("/contacts")) {
			return db.query("contacts", projection, selection, args, null, null, sortOrder);
		}
		String kind = path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE : path.equals("/data/emails") ? Email.CONTENT_ITEM_TYPE : null;
		String where = kind == null ? selection : "mimetype = '" + kind + "'" + (selection == null ? "" : " AND (" + selection + ")");
		return db.query("data", projection, where, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("contacts are added with HostContacts.add");
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException("contacts are added with HostContacts.add");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("contacts are added with HostContacts.add");
	}
}

package com.melsanex.stm.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STPhonebookContact;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.colleagues.NetReqsyncAddressBookForSuggestedColleagues;

import java.util.ArrayList;

/**
 * Reads the device's contacts and uploads them so the server can suggest colleagues. A contact's
 * ref id is its lookup key.
 */
public class ContactsUploader {

	private Context mContext;

	public ContactsUploader(Context context) {
		mContext = context;
	}

	/**
	 * All contacts ordered by display name, or null when they cannot be read (e.g. no
	 * READ_CONTACTS permission).
	 */
	public Cursor queryContacts() {
		try {
			return mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
							ContactsContract.Contacts.DISPLAY_NAME },
					null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		} catch (SecurityException e) {
			EPOCLogger.e("Cannot read contacts", e);
			return null;
		}
	}

	/**
	 * The contact a contact or lookup URI points to, or null when it is not found.
	 */
	public STPhonebookContact getContact(Uri contactUri) {
		STPhonebookContact contact = null;
		try {
			Cursor cursor = mContext.getContentResolver().query(contactUri,
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
							ContactsContract.Contacts.DISPLAY_NAME },
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					contact = getContact(cursor);
				}
				cursor.close();
			}
		} catch (SecurityException e) {
			EPOCLogger.e("Cannot read contact " + contactUri, e);
		}
		return contact;
	}

	/**
	 * The contact at the cursor's row (columns _ID, LOOKUP_KEY, DISPLAY_NAME) with its names,
	 * phone numbers and email addresses.
	 */
	public STPhonebookContact getContact(Cursor cursor) {
		String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
		STPhonebookContact contact = new STPhonebookContact();
		contact.setContactId(id);
		contact.setRefId(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY)));
		contact.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));

		ContentResolver cr = mContext.getContentResolver();
		String[] args = new String[] { id };

		Cursor names = cr.query(ContactsContract.Data.CONTENT_URI,
				new String[] { StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME },
				ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { id, StructuredName.CONTENT_ITEM_TYPE }, null);
		if (names != null) {
			if (names.moveToFirst()) {
				contact.setFirstName(names.getString(0));
				contact.setLastName(names.getString(1));
			}
			names.close();
		}

		Cursor phones = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL },
				Phone.CONTACT_ID + " = ?", args, null);
		if (phones != null) {
			while (phones.moveToNext()) {
				String label = Phone.getTypeLabel(mContext.getResources(), phones.getInt(1), phones.getString(2)).toString();
				contact.addPhoneNumber(label, phones.getString(0));
			}
			phones.close();
		}

		Cursor emails = cr.query(Email.CONTENT_URI, new String[] { Email.ADDRESS, Email.TYPE, Email.LABEL },
				Email.CONTACT_ID + " = ?", args, null);
		if (emails != null) {
			while (emails.moveToNext()) {
				String label = Email.getTypeLabel(mContext.getResources(), emails.getInt(1), emails.getString(2)).toString();
				contact.addEmail(label, emails.getString(0));
			}
			emails.close();
		}
		return contact;
	}

	/**
	 * Sends every contact that has a phone number or email address; the listener gets the reply.
	 */
	public void uploadContacts(NetworkRequest.NetworkResponseListener listener) {
		ArrayList<STPhonebookContact> contacts = new ArrayList<STPhonebookContact>();
		Cursor cursor = queryContacts();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				STPhonebookContact contact = getContact(cursor);
				if (!contact.getContactMethods().isEmpty()) {
					contacts.add(contact);
				}
			}
			cursor.close();
		}
		new NetReqsyncAddressBookForSuggestedColleagues(contacts.toArray(new STPhonebookContact[0]))
				.setOnResponseListener(listener).send();
	}
}

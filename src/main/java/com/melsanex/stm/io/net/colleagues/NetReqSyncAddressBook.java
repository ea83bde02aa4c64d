/*
 * Uploads the given phonebook contacts as a JSON body under "contactInfoList" and returns the
 * server's raw error code without mapping it or recording an app error code.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STPhonebookContact;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSyncAddressBook extends NetReqColleagues {

	private static String ACTION = "syncAddressBook";

	STPhonebookContact[] mContacts;

	public NetReqSyncAddressBook(STPhonebookContact[] contacts) {
		mContacts = contacts;

	}

	@Override
	public URL makeUrl() throws JSONException {
		// The action data is null because the contacts travel in the POST body that getPostData
		// builds.
		return buildCollUrlWithData(ACTION, null);
	}

	@Override
	public String getPostData() {
        JSONObject postData = new JSONObject();
		try {
			JSONArray dataArray = new JSONArray();
			for (STPhonebookContact contact : mContacts) {
				// Null contacts, and contacts whose asJSONObject returns null, are skipped, so an
				// array of only null entries still posts an empty list.
				if (contact != null) {
					JSONObject json = contact.asJSONObject();
					if (json != null) {
						dataArray.put(json);
					}
				}
			}
            postData.put("contactInfoList", dataArray);
        } catch (JSONException e) {
            EPOCLogger.e("syncAddressBook: error building address book data", e);
            // A JSON failure drops the whole body instead of sending a partial list.
            return null;
        }
        return postData.toString();
    }

	@Override
	public Object processResponse(String responseString) {
		// The raw code is returned unchanged, and no app error code is set here.
		Integer errorCode = getErrorCode(responseString);

		return errorCode;
	}

}

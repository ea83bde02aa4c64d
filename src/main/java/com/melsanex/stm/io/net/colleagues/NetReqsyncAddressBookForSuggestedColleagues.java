/*
 * Uploads the device phonebook contacts so the colleague service can suggest colleagues. makeUrl
 * builds a URL with no data. getPostData sends the contacts as a JSON body under
 * "contactInfoList". processResponse returns the reply's raw error code.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STPhonebookContact;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqsyncAddressBookForSuggestedColleagues extends NetReqColleagues{

	private static String ACTION = "syncAddressBookForSuggestedColleagues";
	
	STPhonebookContact[] mContacts;  
	  
	public NetReqsyncAddressBookForSuggestedColleagues(STPhonebookContact[] contacts) {
		mContacts = contacts;
	}
	
	@Override
	public URL makeUrl() throws JSONException {
		// The URL carries no data. The contact list goes in the body built by getPostData.
		return buildCollUrlWithData(ACTION, null);
	}

	@Override
	public String getPostData() {
		
		JSONObject jsonObj = new JSONObject();
		try {
			JSONArray listArray = new JSONArray();
			// Null contacts, and contacts whose asJSONObject returns null, are skipped. The list
			// may therefore be shorter than mContacts, or empty.
			for (STPhonebookContact contact :mContacts) {
				if (contact != null) {
					JSONObject jsonContact = contact.asJSONObject();
					if (jsonContact != null)
						listArray.put(jsonContact);
				}
			}
			jsonObj.put("contactInfoList", listArray);
		} catch (JSONException e) {
			EPOCLogger.e("syncAddressBook: error building address book data",e );
			// If the JSON fails to build, null is returned instead of a partial body.
			return null;
		}
		
		return jsonObj.toString();
	}
	
	  /**
   * @return the error code int 
   */
  @Override
  public Object processResponse(String responseBody) {
    // The raw server error code is returned, boxed as an Integer. It is not mapped to an app code
    // and is not recorded.
    return getErrorCode(responseBody);
  }

}

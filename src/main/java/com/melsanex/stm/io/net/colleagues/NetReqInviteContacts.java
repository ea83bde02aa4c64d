/*
 * Invites phonebook contacts. The URL carries only the action, and the contacts go in the POST
 * body as contactInfoList. On success, each entry of colleagueCreateResults is matched to the
 * contact at the same index, and the display names of those that failed are collected. Any failure
 * sets ERROR_INVITE_FAILED, keeps the response with those names through setResponseObject, and
 * returns null; full success returns the response. InviteContactResponse round-trips through a
 * Bundle.
 */
package com.melsanex.stm.io.net.colleagues;

import android.os.Bundle;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STPhonebookContact;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an invitation to each of the Contacts supplied to
 * this packet.
 */
public class NetReqInviteContacts extends NetReqColleagues {

	private final static String ACTION = "createColleaguesAndInvitationsFromContactList";

	private ArrayList<STPhonebookContact> infos;

	/**
	 * @param info
	 *            - A collection of STPhonebookContacts
	 */
	public NetReqInviteContacts(Collection<STPhonebookContact> info) {
		super();
		// Copies the collection into a list, so the index order used to match results is fixed at
		// construction.
		infos = new ArrayList<STPhonebookContact>(info);
	}

	public NetReqInviteContacts(STPhonebookContact contact) {
		infos = new ArrayList<STPhonebookContact>();
		infos.add(contact);

	}

	@Override
	public URL makeUrl() throws JSONException {
		// No data in the URL; the contacts are sent by getPostData.
		return this.buildCollUrlWithData(ACTION, null);
	}

	@Override
	public String getPostData() {
		final JSONObject data = new JSONObject();
		// An empty contact list gives a null body.
		if (!infos.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			try {
				for (STPhonebookContact info : infos) {
					jsonArray.put(info.asJSONObject());
				}
				data.put("contactInfoList", jsonArray);
			} catch (JSONException e) {
				EPOCLogger.e(getClass().getSimpleName(),
						"Failed to generate invitation", e);
				return null;
			}
			return data.toString();
		}
		return null;
	}

	@Override
	public Object processResponse(String json) {
		InviteContactResponse response = new InviteContactResponse();

		try {
			JSONObject jObj = new JSONObject(json).getJSONObject("data");
			// The server code is converted with toAppCode before it is stored in the response and
			// set as the app code.
			int errorCode = toAppCode(jObj.getInt("errcode"));
			response.setErrorCode(errorCode);
			setAppErrorCode(errorCode);
			if (errorCode == 0) {
				JSONArray creates = jObj.getJSONArray("colleagueCreateResults");
				ArrayList<String> errorArray = new ArrayList<String>();
				// Result i belongs to infos.get(i), so the server must return no more results than
				// contacts sent. For example, with three contacts and codes [0, 5, 0], errorNames
				// holds only the second contact's name.
				if ((creates != null) && (creates.length() != 0)) {
					for (int i = 0; i < creates.length(); i++) {
						JSONObject obj = creates.getJSONObject(i);
						int error = obj.getInt("errcode");
						if (error != 0) {
							errorArray.add(infos.get(i).getDisplayName());
						}
					}
					if (!errorArray.isEmpty()) {
						response.setErrorNames(errorArray);
						setResponseObject(response);
						// Replaces the zero app code set earlier, so partial failure is reported
						// as an invite error.
						setAppErrorCode(ErrorCode.App.ERROR_INVITE_FAILED);
						return null;
					}
				}
				setResponseObject(response);
				return response;
			}
		} catch (JSONException e) {
			EPOCLogger.e(getClass().getName() + ": error parsing response JSON",
					e);
			response.setErrorCode(ERROR_CODE_JSON_FORMAT);
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
		}

		// A non-zero server code ends here without setResponseObject; its app code was already
		// set.
		return null;

	}

	public static class InviteContactResponse {

		private ArrayList<String> errorNames;
		/**
		 * Stays 1 until a code is set, which marks a response that was never filled.
		 */
		private int mErrorCode = 1;

		public InviteContactResponse() {

		}

		/**
		 * A null bundle keeps the defaults, null names and code 1; a bundle without errorCode
		 * gives 0 from getInt.
		 */
		public InviteContactResponse(Bundle b) {
			if (b != null) {
				errorNames = b.getStringArrayList("errorNames");
				mErrorCode = b.getInt("errorCode");
			}
		}

		public Bundle toBundle() {
			Bundle b = new Bundle();
			b.putStringArrayList("errorNames", errorNames);
			b.putInt("errorCode", mErrorCode);
			return b;
		}

		public ArrayList<String> getErrorNames() {
			return errorNames;
		}

		public void setErrorNames(ArrayList<String> errorNames) {
			this.errorNames = errorNames;
		}

		public int getErrorCode() {
			return mErrorCode;
		}

		public void setErrorCode(int errorCode) {
			mErrorCode = errorCode;
		}
	}
}

/*
 * Sends a batch of provider-directory contacts to the colleagues service to be connected, and
 * parses one result record per contact. Contacts are collected in infos through the constructor
 * and addContactInfo before sending. getPostData serialises them as a contactInfoList array in the
 * POST body, while makeUrl adds no query data. processResponse reads data.errcode, maps it with
 * toAppCode, and only when that is zero builds ConnectContactsResponse records from
 * colleagueCreateResults.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STProviderDirectoryContact;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqInviteEmailLinkedContact extends NetReqColleagues {
	private static final String ACTION = "connectFromPDLinkedEmailContactList";
	protected ArrayList<STProviderDirectoryContact> infos = new ArrayList<STProviderDirectoryContact>();

    /**
     * One entry of colleagueCreateResults. colleagueId stays 0 when the server sends it as null or
     * leaves it out.
     */
    public static class ConnectContactsResponse {
    	public int resultCode;
    	public int errorCode;
    	public int colleagueId;
    }

    public NetReqInviteEmailLinkedContact(STProviderDirectoryContact contact) {
        infos.add(contact);
    }
 
    public void addContactInfo(STProviderDirectoryContact contact) {
    	infos.add(contact);
    }
    
	@Override
	public URL makeUrl() throws JSONException {
		return buildCollUrlWithData(ACTION, null);
	}

	@Override
	public String getPostData() {
		JSONObject data = new JSONObject();
		// An empty contact list yields a null body rather than an empty array.
		if (!infos.isEmpty()) {
			JSONArray array = new JSONArray();
			try {
				for (STProviderDirectoryContact contactInfo : infos) {
					array.put(contactInfo.asJSONObject());
				}
				data.put("contactInfoList", array);
			}
			catch (JSONException ex) {
				EPOCLogger.e("NetReqInviteEmailLinkedContact", "Failed to generate invitation", ex);
				return null;
			}
			return data.toString();
		}
		return null;
	}

	@Override
	public Object processResponse(String resultStr) {
		int errorCode;
		ArrayList<ConnectContactsResponse> response = null;
		JSONObject json;
		try {
			JSONObject data = new JSONObject(resultStr);
			json = data.getJSONObject("data");
			// The mapped code is stored before branching. A later JSONException replaces it with
			// ERROR_CODE_JSON_FORMAT.
			errorCode = toAppCode(json.getInt("errcode"));
			setAppErrorCode(errorCode);
			if (errorCode == 0) {
				JSONArray colleagueCreateResults = json.getJSONArray("colleagueCreateResults");
				if (colleagueCreateResults != null) {
					response = new ArrayList<ConnectContactsResponse>();
					// Entries keep server order. A missing errcode or result in any entry jumps to
					// the catch, which sets ERROR_CODE_JSON_FORMAT and still returns the entries
					// parsed so far.
					for (int i = 0; i < colleagueCreateResults.length(); ++i) {
						JSONObject colleagueInfo = colleagueCreateResults.getJSONObject(i);

						ConnectContactsResponse contact = new ConnectContactsResponse();
						if (!colleagueInfo.isNull("colleagueId")) {
							contact.colleagueId = colleagueInfo.getInt("colleagueId");
						}
						contact.errorCode = colleagueInfo.getInt("errcode");
						contact.resultCode = colleagueInfo.getInt("result");
						response.add(contact);
					}
				} else {
					setAppErrorCode(ErrorCode.App.ERROR_INVITE_FAILED);
				}
			} else {
				setAppErrorCode(errorCode);
			}
		} catch (JSONException ex) {
			EPOCLogger.e(getClass().getName() + ": error parsing response JSON", ex);
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
		}
		// Null unless errcode mapped to zero and the array was reached.
		return response;
	}
	
	@Override
	protected boolean persistOnAppExit() {
		return true;
	}
}

/*
 * Invites suggested directory colleagues, each paired with an optional personalised message,
 * through the same connect action used for linked email contacts. The two lists are parallel:
 * invitation i belongs to suggestion i. getPostData turns each suggestion into JSON via
 * suggestionAsJSON and posts the results as contactInfoList, while makeUrl sends no query data.
 * processResponse builds one ConnectContactsResponse per result on success. On a non-zero errcode
 * it passes the response's data object to setErrorFromResponse.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.directory.data.DirectoryResultInterface;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqInviteSuggestedColleague extends NetReqColleagues {
	private static final String ACTION = "connectFromPDLinkedEmailContactList";
	/**
	 * Indexed in step with mPersonalizedInvitations. getPostData relies on both lists having the
	 * same length.
	 */
	private ArrayList<DirectoryResultInterface> mSuggestedColleagues;
	private ArrayList<String> mPersonalizedInvitations;

	/**
	 * Wraps a single suggestion. A null invitation is allowed and only leaves customMessage out of
	 * the JSON.
	 */
	public NetReqInviteSuggestedColleague(DirectoryResultInterface suggestedColleague, String personalizedInvitation) {
		mSuggestedColleagues = new ArrayList<DirectoryResultInterface>();
		mPersonalizedInvitations = new ArrayList<String>();
		mSuggestedColleagues.add(suggestedColleague);
		mPersonalizedInvitations.add(personalizedInvitation);
	}

	public NetReqInviteSuggestedColleague(ArrayList<DirectoryResultInterface> suggestedColleagues,
			ArrayList<String> personalizedInvitations) {
		// The null checks run first so that the size comparison below cannot dereference null.
		if (suggestedColleagues == null || personalizedInvitations == null) {
			throw new NullPointerException("Both constructor parameters must be non-null!");
		}
		// Equal sizes keep the index lookup in getPostData in range. For example, 3 colleagues
		// with 2 messages is rejected here instead of failing when the body is built.
		if (suggestedColleagues.size() !=  personalizedInvitations.size()) {
			throw new IllegalArgumentException(
					"Colleague count must match personalized invitation count!");
		}
		// The caller's lists are stored as given, so later changes the caller makes to them show
		// up in the posted body.
		mSuggestedColleagues = suggestedColleagues;
		mPersonalizedInvitations = personalizedInvitations;
	}

	@Override
	public URL makeUrl() throws JSONException {
		return buildCollUrlWithData(ACTION, null);
	}

	@Override
	public String getPostData() {
		JSONObject data = new JSONObject();
		if (!mSuggestedColleagues.isEmpty()) {
			JSONArray array = new JSONArray();
			// The index advances once per suggestion, pairing suggestion i with invitation i.
			int personalInvitationIndex = 0;
			try {
				for (DirectoryResultInterface suggestion : mSuggestedColleagues) {
					// A null suggestion makes suggestionAsJSON return null for that slot.
					JSONObject suggestionJSON = suggestionAsJSON(suggestion,
							mPersonalizedInvitations.get(personalInvitationIndex));
					array.put(suggestionJSON);
					personalInvitationIndex++;
				}
				data.put("contactInfoList", array);
			}
			catch (JSONException ex) {
				EPOCLogger.e("NetReqInviteSuggestedColleague", "Failed to generate invitation", ex);
				return null;
			}
			return data.toString();
		}
		return null;
	}
	
	/**
	 * Builds a per-colleague object with first and last name, data source id and key identifier,
	 * and adds customMessage only when it is non-null. A JSONException is logged, and the partly
	 * filled object is still returned, possibly missing later fields.
	 */
	public JSONObject suggestionAsJSON(DirectoryResultInterface suggestedColleague, String customMessage){
		if (suggestedColleague == null) {
			return null;
		}
		JSONObject colleagueInfoJSON = new JSONObject();
		try {
			colleagueInfoJSON.put("firstName", suggestedColleague.getFirstName());
			colleagueInfoJSON.put("lastName", suggestedColleague.getLastName());
			colleagueInfoJSON.put("dataSourceId", suggestedColleague.getDataSourceId());
			colleagueInfoJSON.put("keyIdentifier", suggestedColleague.getKeyIdentifier());
			if (customMessage != null) {
				colleagueInfoJSON.put("customMessage", customMessage);
			}			
		} catch (JSONException ex) {
			EPOCLogger.e("NetReqInviteSuggestedColleague", "Failed to make a suggestion JSON", ex);
		}
		return colleagueInfoJSON;
	}

	@Override
	public Object processResponse(String resultStr) {
		int errorCode;
		ArrayList<NetReqConnectContacts.ConnectContactsResponse> response = null;
		JSONObject json;
		try {
			JSONObject data = new JSONObject(resultStr);
			json = data.getJSONObject("data");
			errorCode = toAppCode(json.getInt("errcode"));
			setAppErrorCode(errorCode);
			// Only a mapped code of zero leads to parsing the per-colleague results.
			if (errorCode == 0) {
				JSONArray colleagueCreateResults = json
						.getJSONArray("colleagueCreateResults");
				if (colleagueCreateResults != null) {
					response = new ArrayList<NetReqConnectContacts.ConnectContactsResponse>();
					for (int i = 0; i < colleagueCreateResults.length(); ++i) {
						JSONObject colleagueInfo = colleagueCreateResults
								.getJSONObject(i);

						NetReqConnectContacts.ConnectContactsResponse contact = new NetReqConnectContacts.ConnectContactsResponse();
						// isNull is true for both an absent key and an explicit null, so
						// colleagueId then stays 0.
						if (!colleagueInfo.isNull("colleagueId")) {
							contact.colleagueId = colleagueInfo
									.getInt("colleagueId");
						}
						contact.errorCode = colleagueInfo.getInt("errcode");
						contact.resultCode = colleagueInfo.getInt("result");
						response.add(contact);
					}
				} else {
					setAppErrorCode(ErrorCode.App.ERROR_INVITE_FAILED);
				}
			} else {
				// The error branch takes its detail from the data object rather than from the
				// mapped code alone.
				setErrorFromResponse(json);
			}
		} catch (JSONException ex) {
			EPOCLogger.e(getClass().getName()
					+ ": error parsing response JSON", ex);
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
		}
		// Null when errcode is non-zero, or when parsing fails before the array is reached.
		return response;
	}
}

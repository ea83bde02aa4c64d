/*
 * Sends phone-book contacts to the server to connect with them and returns one result per contact.
 * The contacts collected through the constructors and addContactInfo travel as JSON in the POST
 * body from getPostData rather than in the URL. processResponse maps errcode with toAppCode and
 * turns data.colleagueCreateResults into ConnectContactsResponse objects.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STPhonebookContact;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqConnectContacts extends NetReqColleagues {
  
  private static final String ACTION = "connectFromContactList";
  
  protected ArrayList<STPhonebookContact> infos;
  
  public NetReqConnectContacts(Collection<STPhonebookContact> infos) {
    super();
    
    // Copies the collection, so later changes to the caller's collection do not affect this
    // request.
    this.infos = new ArrayList<STPhonebookContact>(infos);
  }
  
  public NetReqConnectContacts(STPhonebookContact info) {
    super();
    
    this.infos = new ArrayList<STPhonebookContact>();
    this.infos.add(info);
  }
  
  public NetReqConnectContacts() {
    super();
    
    this.infos = new ArrayList<STPhonebookContact>();
  }
  
  /**
   * Contacts added here are included only if added before getPostData builds the body.
   */
  public void addContactInfo(STPhonebookContact info) {
    infos.add(info);
  }
  
  @Override
  public URL makeUrl() throws JSONException {
    // No data parameter is set; the contact list is sent only in the POST body.
    return this.buildCollUrlWithData(ACTION, null);
  }
  
  @Override
  public String getPostData() {
    final JSONObject postData = new JSONObject();
    
    // With no contacts the post data is null. A JSONException from any contact's asJSONObject
    // discards the whole body and also returns null.
    if (!infos.isEmpty()) {
      final JSONArray contactInfoList = new JSONArray();
      
      try {
        for (STPhonebookContact info : infos) {
          contactInfoList.put(info.asJSONObject());
        }
        
        postData.put("contactInfoList", contactInfoList);
      } catch (JSONException e) {
        EPOCLogger.e("NetReqConnectContacts", "Failed to generate invitation", e);
        return null;
      }
      
      return postData.toString();
    }
    
    return null;
  }
  
  @Override
  public Object processResponse(String response) {
    ArrayList<ConnectContactsResponse> connectContactsResults = null;
    try {
      final JSONObject data = new JSONObject(response).getJSONObject("data");
      // errcode is mapped to an app code first, so the success test below compares the mapped
      // value with 0.
      final int colleaguesErrorCode = toAppCode(data.getInt("errcode"));
      this.setAppErrorCode(colleaguesErrorCode);

      if (colleaguesErrorCode == 0) {
        final JSONArray colleagueCreateResults = data.getJSONArray("colleagueCreateResults");

        if (colleagueCreateResults != null){
          final ArrayList<ConnectContactsResponse> results = new ArrayList<ConnectContactsResponse>();
          for (int i = 0; i < colleagueCreateResults.length(); i++) {
            final JSONObject colleagueCreateResult = colleagueCreateResults.getJSONObject(i);
            final ConnectContactsResponse connectContactsResponse = new ConnectContactsResponse();
            // isNull is true for a missing key or JSON null, leaving colleagueId at its default 0.
            // errcode and result are required, and a missing one fails the whole parse with
            // ERROR_CODE_JSON_FORMAT and null.
            if (!colleagueCreateResult.isNull("colleagueId")) {
              connectContactsResponse.colleagueId = colleagueCreateResult.getInt("colleagueId");
            }
            connectContactsResponse.errorCode = colleagueCreateResult.getInt("errcode");
            connectContactsResponse.resultCode = colleagueCreateResult.getInt("result");

            results.add(connectContactsResponse);
          }
          connectContactsResults = results;
        }else {
          // invalid, so return null
          this.setAppErrorCode(ErrorCode.App.ERROR_INVITE_FAILED);
        }
      } else {
        this.setErrorFromResponse(data);
      }
    } catch (JSONException e) {
      EPOCLogger.e(getClass().getName() + ": error parsing response JSON", e);
      this.setAppErrorCode(ERROR_CODE_JSON_FORMAT);
    }

    return connectContactsResults;
  }
  
  @Override
  protected boolean persistOnAppExit() {
    return true;
  }
  
  /**
   * Per-contact outcome, in the order of colleagueCreateResults.
   */
  public static class ConnectContactsResponse {
    public int colleagueId;
    public int resultCode;
    public int errorCode;
  }
}

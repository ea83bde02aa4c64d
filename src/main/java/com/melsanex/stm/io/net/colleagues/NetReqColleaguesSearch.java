/*
 * Searches colleagues page by page for one of three actions (community, all, enterprise). The
 * query, device details and paging go in the URL data, and the reply is parsed into
 * STColleagueSearchResult objects. makeUrl takes its payload from getRequestData and the action
 * field. processResponse parses the text before handing it to processJSONResponse, which sets the
 * app error code.
 */
package com.melsanex.stm.io.net.colleagues;

import android.os.Build;

import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STColleagueSearchResult;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqColleaguesSearch extends NetReqSearchColl {

    private String searchStr;
    private int pageNumber;
    private String action;
    /**
     * -1 marks no enterprise. Only the four-argument constructor changes it, and getRequestData
     * leaves the key out while it stays -1.
     */
    private int enterpriseId = -1;
    public static final int PAGE_SIZE = 20;
    
    public static final String ACTION_COMMUNITY = "searchCommunityColleagues";
    public static final String ACTION_ALL = "searchAllSTMColleagues";
    public static final String ACTION_ENTERPRISE = "searchEnterpriseColleagues";

    public NetReqColleaguesSearch(String searchStr, int pageNumber, String action){
        this.searchStr = searchStr;
        this.pageNumber = pageNumber;
        this.action = action;
    }
    
    public NetReqColleaguesSearch(String searchStr, int pageNumber, int enterpriseId, String action){
        this(searchStr, pageNumber, action);
        this.enterpriseId = enterpriseId;
    }

    @Override
    public URL makeUrl() throws JSONException {
        JSONObject postDataObj = getRequestData();
        return buildCollUrlWithData(action, postDataObj);
    }

    @Override
    public JSONObject getRequestData() throws JSONException {
        JSONObject metaData = new JSONObject();
        metaData.put("query", searchStr);
        metaData.put("deviceModel", getDeviceName());
        metaData.put("deviceType", "Android");
        // Page number and size go out as strings, so page 3 gives "pageNum":"3" and
        // "pageSize":"20", while enterpriseId is sent as a number.
        metaData.put("pageNum", String.valueOf(pageNumber));
        metaData.put("pageSize", String.valueOf(PAGE_SIZE));
        
        // include enterprise ID only if valid
        if (enterpriseId != -1){
          metaData.put("enterpriseId", enterpriseId);
        }
    
        return metaData;
    }
    
    @Override
    public String getAction() {
      return action;
    }

    /**
     * Avoids repeating the maker: model "Foo 1" from maker "Foo" stays "Foo 1", while model "Q7"
     * becomes "Foo Q7"; the prefix test is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

      /**
       * Text that is not a JSON object sets ERROR_CODE_JSON_FORMAT and returns null without
       * calling processJSONResponse.
       */
      @Override
      public Object processResponse(String response) {
          JSONObject jsonResponse = null;
          Object result = null;
          try {
              jsonResponse = new JSONObject(response);
              result = processJSONResponse(jsonResponse);
          } catch (JSONException e) {
              EPOCLogger.e("NetReqColleaguesSearch :"+e.getMessage());
              setAppErrorCode(ERROR_CODE_JSON_FORMAT);
          }
          return result;
      }

      @Override
      public Object processJSONResponse(JSONObject jsonResponse) {
          List<STColleagueSearchResult> searchResults = new ArrayList<STColleagueSearchResult>();
          JSONArray docs = null;
          try {
              docs =  jsonResponse.getJSONObject("data")
                      .getJSONObject("stmColleagues")
                      .getJSONObject("response")
                      .getJSONArray("docs");
              int skippedColleagues = 0;
              // Entries that fail to parse are skipped and counted, so three docs with one bad
              // entry yield a list of two. Even with every entry skipped, the result is an empty
              // list with error code 0.
              for (int i = 0, len = docs.length(); i < len; i++) {
                  try {
                      STColleagueSearchResult searchResult = STColleagueSearchResult.objectFromJSON(docs.getJSONObject(i));
                      searchResults.add(searchResult);
                  } catch (JSONException jsE) {
                      // Entry i is logged as whatever value it holds, so a non-object entry is
                      // skipped like any other.
                      EPOCLogger.e("Error parsing colleague (will skip):\n" + docs.opt(i), jsE);
                      skippedColleagues += 1;
                  }
              }

              if (skippedColleagues != 0) {
                  EPOCLogger.e("Total colleagues skipped due to JSON parsing errors: " + skippedColleagues);
              }

              this.setAppErrorCode(0);
              return searchResults;
          } catch (EPOCJSONException e) {
              EPOCLogger.e("NetReqColleaguesSearch :"+e.getMessage());
              setAppErrorCode(ERROR_CODE_JSON_FORMAT);
          } catch (JSONException e) {
              EPOCLogger.e("NetReqColleaguesSearch :"+e.getMessage());
              setAppErrorCode(ERROR_CODE_JSON_FORMAT);
          }

          return null;
      }

}

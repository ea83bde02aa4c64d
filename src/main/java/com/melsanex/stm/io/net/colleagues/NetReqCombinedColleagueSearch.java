package com.melsanex.stm.io.net.colleagues;

import com.melsanex.directory.data.DirectorySolrSearchResult;
import com.melsanex.stm.data.model.STColleagueSearchResult;
import com.melsanex.stm.io.net.NetReqBrokerRequest;

import java.util.Collections;
import java.util.List;

/**
 * This class is a 'wrapper' request that combines a colleague search and, when the search string
 * is long enough, a Personal Directory search using {@link NetReqBrokerRequest}
 *
 */
public class NetReqCombinedColleagueSearch extends NetReqBrokerRequest {
  
  /**
   * Counted after leading whitespace is removed. For example, " a" becomes "a" (length 1), so no
   * PD search runs; "ab " stays at length 3.
   */
  private static final int CHARACTERS_REQUIRED_FOR_PD_SEARCH = 2;
  /**
   * Empty until processResponse fills them, so the getters never return null before that.
   */
  private List<STColleagueSearchResult> colleagueSearchResults = Collections.emptyList();
  private List<DirectorySolrSearchResult> pdSearchResults = Collections.emptyList();
  
  /**
   * Creates a NetReqCombinedColleagueSearch that will perform both colleague and Personal directory search requests
   * @param colleagueSearchRequest  request to perform colleague search
   * @param pdSearchString  search string to use for Personal directory search
   * @return the combined request
   */
  public static NetReqCombinedColleagueSearch newCombinedSearch(final NetReqColleaguesSearch colleagueSearchRequest, 
                                                                           final String pdSearchString){
    return newCombinedSearch(colleagueSearchRequest, pdSearchString, null, null);
  }
  
  /**
   * Creates a NetReqCombinedColleagueSearch that will perform both colleague and Personal directory search requests
   * @param colleagueSearchRequest  request to perform colleague search
   * @param pdSearchString  search string to use for Personal directory search
   * @param location  location parameter
   * @param locDetail  location detail
   * @return the combined request
   */  
  public static NetReqCombinedColleagueSearch newCombinedSearch(final NetReqColleaguesSearch colleagueSearchRequest, 
                                                                           final String pdSearchString,
                                                                           final String location,
                                                                           final String locDetail){
    // Only leading whitespace is removed; trailing spaces are kept and counted. pdSearchString
    // must not be null.
    String validPDSearchStr = pdSearchString.replaceAll("^\\s+", "");
    final NetReqCombinedColleagueSearch combinedSearch = new NetReqCombinedColleagueSearch();
    // Added first so its result is at index 0.
    combinedSearch.addRequest(colleagueSearchRequest);
    if (validPDSearchStr.length() >= CHARACTERS_REQUIRED_FOR_PD_SEARCH){
      NetReqPDPersonalSearch searchPDRequest = new NetReqPDPersonalSearch(validPDSearchStr);
      // locDetail is applied only together with location; it is ignored when location is null.
      if (location != null){
        searchPDRequest.setLocation(location, locDetail);
      }
      combinedSearch.addRequest(searchPDRequest);
    }
    return combinedSearch;
  }
  
  /**
   * Sets the PersonalDirectory and ColleagueSearchResults
   * @param response the response to process
   */
  @Override
  public Object processResponse(String response) {
    // Reads results by position, matching the order in which the requests were added in
    // newCombinedSearch.
    final List<Object> results = (List<Object>) super.processResponse(response);
   
    // first result is the colleague search result
    if (!results.isEmpty()){
      colleagueSearchResults = (List<STColleagueSearchResult>)results.get(0);
    }
    
    // The size is 2 only when the PD request was added.
    if (results.size() == 2){
      pdSearchResults = (List<DirectorySolrSearchResult>)results.get(1);
    }  
    return results;
  }
  
  public List<STColleagueSearchResult> getColleagueSearchResults() {
    return colleagueSearchResults;
  }
  
  public List<DirectorySolrSearchResult> getPdSearchResults() {
    return pdSearchResults;
  }
}

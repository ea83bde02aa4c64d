/*
 * Pairs a colleague, parsed by STColleague.objectFromJSON, with an optional primary specialty id
 * read from the same JSON object. Equality and hashing use only the colleague's user id, so
 * results for the same user count as one in hash-based collections.
 */
package com.melsanex.stm.data.model;

import com.melsanex.epocexception.EPOCJSONException;

import org.json.JSONException;
import org.json.JSONObject;

public class STColleagueSearchResult {
	 private STColleague mColleague;
	 private Integer mPrimarySpecialtyId;
	
	 public STColleagueSearchResult(STColleague colleague, Integer primarySpecialtyId) {
		 this.mColleague = colleague;
		 this.mPrimarySpecialtyId = primarySpecialtyId;
	 }
	
	 public STColleagueSearchResult(STColleague colleague) {
		 this(colleague, null);
	 }
	 
	 public STColleague getColleague() {
	       return mColleague;
	 }
	
	 public void setColleague(STColleague colleague) {
	       this.mColleague = colleague;
	 }
	
	 public Integer getPrimarySpecialtyId() {
	       return mPrimarySpecialtyId;
	 }
	
	 public static STColleagueSearchResult objectFromJSON(JSONObject jsonObject) throws EPOCJSONException, JSONException {
	  
        STColleague colleague = STColleague.objectFromJSON(jsonObject);
	
        // isNull is true both for a missing key and for a JSON null; either way the specialty id
        // stays null.
        if(jsonObject.isNull("primarySpecialtyId"))
                return new STColleagueSearchResult(colleague);
        
        int specialtyId = jsonObject.getInt("primarySpecialtyId");
        return new STColleagueSearchResult(colleague, specialtyId);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof STColleagueSearchResult) {
			STColleagueSearchResult that = (STColleagueSearchResult) o;
			// Compares only user ids. Two results that both carry INVALID_USERID (-1) are
			// therefore equal.
			result = (this.getColleague().getUserId() == that.getColleague().getUserId());
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Matches equals because it depends only on userId; for example, user id 5 hashes to 635.
		return this.getColleague().getUserId() * 127;
	}

}

package com.melsanex.stm.data.model;

import android.content.ContentValues;

/**
 * Links one user to one enterprise. No row id is kept, so only ENT_ID and USER_ID are written.
 */
public class STEnterpriseMembership extends STSecureModel{
	
	//Instance variables
	int userId;
	int entId;
	
	/**
	 * Arguments come enterprise first, then user.
	 */
	public STEnterpriseMembership(int entId, int userId){
		this.entId = entId;
		this.userId = userId;
	}

	@Override
	public ContentValues getContentData(boolean isUpdate) {
		ContentValues memberContent = new ContentValues();
		memberContent.put("ENT_ID", entId);
		memberContent.put("USER_ID", userId);
		return memberContent;
	}

	@Override
	public String getTableName() {
		return "ENTERPRISE_MEMBERSHIP";
	}

	/**
	 * @return the entId
	 */
	public int getEntId() {
		return entId;
	}

	/**
	 * @param entId the entId to set
	 */
	public void setEntId(int entId) {
		this.entId = entId;
	}

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}
}

package com.melsanex.stm.data.model;

import android.content.ContentValues;

/**
 * Links one user to one group. No row id is kept, so only GROUP_ID and USER_ID are written.
 */
public class STGroupMembership extends STSecureModel {

	int groupId;
	Integer userId;

	/**
	 * Arguments come group first, then user.
	 */
	public STGroupMembership(int groupId, Integer userId) {
		this.groupId = groupId;
		this.userId = userId;
	}

	@Override
	public ContentValues getContentData(boolean isUpdate) {
		ContentValues values = new ContentValues();
		values.put("GROUP_ID", groupId);
		values.put("USER_ID", userId);
		return values;
	}

	@Override
	public String getTableName() {
		return "GROUP_MEMBERSHIP";
	}
}

/*
 * Holds one occupation record and converts it to and from JSON. fromJSON fills a new instance from
 * an object, and toJSON writes the same fields back out. Because toJSON writes the flags under the
 * isMdDo and isNpiHolder keys, fromJSON accepts those names as fallbacks, so its own output parses
 * back.
 */
package com.melsanex.stm.data.model;

import com.melsanex.logger.EPOCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class STOccupation {
	private int mId;
	private String mName;
	private String mLabel;
	private boolean isMdDo;
	private boolean isNpiHolder;
	private boolean hasSpecialty;
		
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getLabel() {
		return mLabel;
	}
	public void setLabel(String label) {
		this.mLabel = label;
	}
	/**
	 * Never returns null: a null argument gives id 0, null strings and false flags. A missing id,
	 * name or label makes getInt or getString throw, and the catch only logs it. Fields set before
	 * the failing key keep their values; for example, a missing occupationLabel leaves id and name
	 * filled, label null and all three flags false.
	 */
	public static STOccupation fromJSON(JSONObject json) {
		STOccupation result = new STOccupation();
		try {
			if (json != null) {
				result.setId(json.getInt("occupationId"));
				result.setName(json.getString("occupation"));
				result.setLabel(json.getString("occupationLabel"));
				// The mddo key wins when present; otherwise isMdDo is read, and the flag is false
				// if both are absent.
				result.setMdDo(json.optBoolean("mddo", json.optBoolean("isMdDo", false)));
				result.setNpiHolder(json.optBoolean("npiHolder", json.optBoolean("isNpiHolder", false)));
				result.setHasSpecialty(json.optBoolean("hasSpecialty", false));
			}
		} catch (JSONException e) {
			EPOCLogger.e("STOccupation", "Error while parsing occupation", e);
		}
		
		return result;
	}

	/**
	 * Returns null if any put throws, so callers must check the result.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("occupationId", mId);
			jsonObject.put("occupation", mName);
			jsonObject.put("occupationLabel", mLabel);
			jsonObject.put("isMdDo", isMdDo);
			jsonObject.put("isNpiHolder", isNpiHolder);
			jsonObject.put("hasSpecialty", hasSpecialty);
		} catch (JSONException e) {
			EPOCLogger.e("STOccupation", "Error while creating json object in toJSON() !!!", e);
			jsonObject = null;
		}
		
		return jsonObject;
	}
	
	@Override
	public String toString() {
		return this.mName;
	}
	public boolean isMdDo() {
		return isMdDo;
	}
	public void setMdDo(boolean isMdDo) {
		this.isMdDo = isMdDo;
	}
	public boolean isNpiHolder() {
		return isNpiHolder;
	}
	public void setNpiHolder(boolean isNpiHolder) {
		this.isNpiHolder = isNpiHolder;
	}
	public boolean isHasSpecialty() {
		return hasSpecialty;
	}
	public void setHasSpecialty(boolean hasSpecialty) {
		this.hasSpecialty = hasSpecialty;
	} 
}

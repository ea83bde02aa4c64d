package com.melsanex.stm.user;

import com.melsanex.epocuser.EPOCUserAuthorization;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's authorization: the auth_data dictionary of the login reply plus the local
 * state kept with it, stored in the user data directory.
 */
public class STUserAuthorization extends EPOCUserAuthorization {

	public STUserAuthorization(HashMap<String, Object> dict) {
		super(dict);
	}

	/**
	 * Returns the stored authorization, or null when none is stored or it cannot be read.
	 */
	public static STUserAuthorization loadUserAuthorization() {
		String path = authorizationFilePath();
		HashMap<String, Object> dict = path == null ? null : dictionaryForJSONAtPath(path);
		return dict == null ? null : new STUserAuthorization(dict);
	}

	/**
	 * Copies every entry of the other authorization (the stored reply of the new login) over this
	 * one, so values from the new login win and local state that only this one holds survives.
	 */
	public void mergeEntries(STUserAuthorization other) {
		if (other == null || other.getDictionary() == null) {
			return;
		}
		if (getDictionary() == null) {
			setDictionary(new HashMap<String, Object>());
		}
		for (Map.Entry<String, Object> entry : other.getDictionary().entrySet()) {
			getDictionary().put(entry.getKey(), entry.getValue());
		}
	}
}

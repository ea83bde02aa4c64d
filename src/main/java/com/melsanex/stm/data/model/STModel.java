/*
 * Model base over DbBaseData whose JSON helper maps the text "null" to Java null, while a missing
 * key still gives an empty string.
 */
package com.melsanex.stm.data.model;

import com.melsanex.epocdataaccess.DbBaseData;

import org.json.JSONObject;

public abstract class STModel extends DbBaseData {
    protected static String getPotentialNullStringValue(JSONObject json, String key) {
        String str = json.optString(key);
        if (str != null && str.equals("null")) {
            str = null;
        }
        return str;
    }
}

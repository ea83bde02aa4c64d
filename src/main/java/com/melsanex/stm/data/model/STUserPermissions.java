/*
 * Wraps a JSON array of permission objects, each with a "type" string, an "authorized" flag and a
 * "stepsRequired" object of boolean values. Lookups scan the array for the first entry whose type
 * matches, wrap it in Permission, and read fields from it on demand. Every failure is only logged:
 * a missing array, entry or field turns into null, false or an empty map rather than an exception.
 */
package com.melsanex.stm.data.model;

import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STUserPermissions {

    /**
     * Stays null if the no-argument constructor is used or if the text given to the String
     * constructor is null, empty or not valid JSON, and every lookup then finds nothing.
     */
    JSONArray mPermissions = null;

    public static class Permission{
        private JSONObject mPermission = null;

        public Permission(JSONObject permission) {
            mPermission = permission;
        }

        public String getType() {
            String type = null;
            try {
                type = mPermission.getString("type");
            } catch (JSONException e) {
                EPOCLogger.e("JSONException while returning permissions-type: " + e);
            }
            return type;
        }

        /**
         * A missing or non-boolean "authorized" value counts as not granted.
         */
        public boolean isGranted() {
            boolean isAuthorized = false;
            try {
                isAuthorized = mPermission.getBoolean("authorized");
            } catch (JSONException e) {
                EPOCLogger.e("JSONException while returning permissions-authorization: " + e);
            }
            return isAuthorized;
        }

        /**
         * Copies each key of "stepsRequired" with its boolean value. If a value is not a boolean,
         * the loop stops at that key and the steps copied so far are returned. For {"a":false} the
         * result is {a=false}.
         */
        public HashMap<String, Boolean> getSteps() {
            HashMap<String, Boolean> steps = new HashMap<String, Boolean>();

            try {
                JSONObject stepsRequired = mPermission.getJSONObject("stepsRequired");
                Iterator<String> iterator = stepsRequired.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();

                    boolean value = stepsRequired.getBoolean(key);
                    steps.put(key, value);
                }
            } catch (JSONException e) {
                EPOCLogger.e("STUserPermissions", "JSONException while getting stepsRequired object in getSteps()", e);
            }

            return steps;
        }
    }

    public STUserPermissions() {}

    public STUserPermissions(JSONArray permissions) {
        mPermissions = permissions;
    }

    public STUserPermissions(String permissions) {
        if (permissions != null && !permissions.isEmpty()) {
            try {
                mPermissions = new JSONArray(permissions);
            } catch (JSONException e) {
                EPOCLogger.e("STUserPermissions", "Cannot parse user permissions", e);
            }
        }
    }

    /**
     * Linear scan that returns the first entry whose type equals the argument, or null if none
     * matches. A null type never matches, and array items that are not objects are logged and
     * skipped.
     */
    public Permission getPermission(String type) {
        Permission perm = null;

        if (mPermissions != null) {
            for (int i = 0; i < mPermissions.length(); i++) {
                try {
                    JSONObject object = mPermissions.getJSONObject(i);

                    Permission permission = new Permission(object);
                    if (type != null && type.equals(permission.getType())) {
                        perm = permission;
                        break;
                    }
                } catch (JSONException e) {
                    EPOCLogger.e("JSONException while getting permissions object: " + e);
                }
            }
        }

        return perm;
    }

    /**
     * False when no permission of this type exists, as well as when it exists but is not
     * authorized.
     */
    public boolean isPermissionGranted(String type) {
        boolean isGranted = false;

        if (getPermission(type) != null) {
            isGranted = getPermission(type).isGranted();
        }
        return isGranted;
    }

    /**
     * Returns an empty map instead of null when the type is not found, so callers can iterate over
     * the result directly.
     */
    public HashMap<String, Boolean> getSteps(String type) {
        Permission permission = getPermission(type);
        if (permission == null) {
            return new HashMap<String, Boolean>();
        }
        return permission.getSteps();
    }


    /**
     * Same as the String constructor, so an unparsable string still yields an instance with no
     * permissions, never null.
     */
    public static STUserPermissions fromJSON(String jsonString) {
        return new STUserPermissions(jsonString);
    }
}

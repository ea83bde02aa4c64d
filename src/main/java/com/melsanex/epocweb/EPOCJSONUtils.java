package com.melsanex.epocweb;

import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for helping us convert between json and java objects.
 *
 */
public class EPOCJSONUtils {

    /*
     * Data that is converted to a jsonobject has to conform to json data types. The following method performs an utility to verify if the data is verified or not
     * it addes that data to the jsonobject else if ignores that data.
     */
    public static JSONObject JSONRepresentation(HashMap<String, Object> eventArguments) {
        if (eventArguments == null)
            return null;
        try
        {
            JSONObject jsonObject = new JSONObject();

            for(Map.Entry<String, Object> entry: eventArguments.entrySet())
            {
                Object obj = entry.getValue();
                String key = entry.getKey();
                if (obj instanceof String)
                    jsonObject.put(key, (String)obj);
                else if (obj instanceof Integer)
                    jsonObject.put(key, ((Integer)obj).intValue());
                else if (obj instanceof Double)
                    jsonObject.put(key, ((Double)obj).doubleValue());
                else if (obj instanceof Number)
                    jsonObject.put(key, (Number)obj);
                else if (obj instanceof JSONObject)
                    jsonObject.put(key, (JSONObject)obj);
                else if (obj instanceof JSONArray)
                    jsonObject.put(key, (JSONArray)obj);
                else if (obj instanceof Boolean)
                    jsonObject.put(key, obj);
            }
            return jsonObject;
        }
        catch(JSONException e)
        {
            EPOCLogger.e(e);
        }
        return null;
    }


    public static String JSONRepresentationAsString(HashMap<String, Object> eventArguments) {
        JSONObject jsonTemp = JSONRepresentation(eventArguments);
        return jsonTemp != null ? jsonTemp .toString() : null;
    }



    public static HashMap<String,Object> mapFromJSON(JSONObject json)
    {
        Iterator<String> keysItr = json.keys();
        HashMap<String, Object> jsonMap = new HashMap<String, Object>();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            if (key != null) {
                try {
                    jsonMap.put(key, json.get(key));
                } catch (JSONException e) {
                    EPOCLogger.e(e);
                }
            }
        }
        return jsonMap;
    }

}

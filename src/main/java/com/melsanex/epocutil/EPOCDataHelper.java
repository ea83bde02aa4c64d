/*
 * Reads and writes a file holding one JSON object as a HashMap, using EPOCFileUtils for the file
 * and EPOCJSONUtils for the conversion.
 */
package com.melsanex.epocutil;

import com.melsanex.logger.EPOCLogger;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EPOCDataHelper {

	public static HashMap<String, Object> dictionaryForJSONAtPath(String path) {
		// Both a missing file and unparsable JSON give null.
		String jsonStr = EPOCFileUtils.readFileToString(path);
		if (jsonStr != null) {
			JSONObject json;
			try {
				json = new JSONObject(jsonStr);
			} catch (JSONException e) {
				EPOCLogger.e(e);
				return null;
			}
			return EPOCJSONUtils.mapFromJSON(json);
		} else {
			return null;
		}
	}

	public static void writeDictionary(HashMap<String, Object> input, String path) throws IOException {
		// saveStringToFile returns false when the file cannot be opened, and that becomes an
		// IOException naming the path.
		if (!EPOCFileUtils.saveStringToFile(path, EPOCJSONUtils.JSONRepresentationAsString(input))) {
			throw new IOException("Could not write file: " + path);
		}
	}

}

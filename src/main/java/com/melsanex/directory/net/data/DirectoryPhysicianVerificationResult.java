/*
 * Reads the "verify" string of the "physician" object from a verification response and reduces it
 * to one boolean.
 */
package com.melsanex.directory.net.data;

import com.melsanex.logger.EPOCLogger;

import org.json.JSONObject;

public class DirectoryPhysicianVerificationResult {
	private boolean mIsVerified = false;
	
	public DirectoryPhysicianVerificationResult(JSONObject verificationResult) {
		EPOCLogger.d("Inside profile constructor, profile = " + verificationResult);
		try {
			JSONObject physicianObj = verificationResult.getJSONObject("physician");
			String verifyStr = DirectoryUtils.getStringValue(physicianObj, "verify");
			// Only "Y" in either case counts as verified; any other value, a missing object or a
			// null string ends in false because the exception is caught.
			if(verifyStr.equalsIgnoreCase("Y")) {
				mIsVerified = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isVerified() {
		return mIsVerified;
	}

	@Override
	public String toString() {
		return "isVerified = " + mIsVerified;
	}	
}

/*
 * Sends a physician's medical-school details to the regpro useraccount/createphysician action and
 * turns the reply into one of the PV_* result codes. makeUrl encodes the PhysicianInfo given to
 * the constructor as JSON request data. processResponse reads the reply's errcode, and on failure
 * scans the listed regpro error codes for birth-date, graduation-year and graduation-age problems.
 * The resulting code is both recorded with setAppErrorCode and returned, so PV_ERROR_NONE means
 * the server accepted the details.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief This object uses regpro to verify the physician details entered by the User
 */
public class NetReqVerifyPhysician extends NetReqRegPro {

	private static final String ACTION = "useraccount";
	private static final String SUB_ACTION = "createphysician";
	
	/**
	 * Result codes from processResponse: PV_ERROR_NONE only when the reply's errcode is 0, and the
	 * three field-specific codes only when a matching regpro error code is listed.
	 */
	public static final int PV_ERROR_NONE = 0;
	public static final int PV_ERROR_GENERAL = 1;
	public static final int PV_BD_ERROR = 2;
	public static final int PV_GY_ERROR = 3;
	public static final int PV_GRAD_AGE_ERROR = 4;

	PhysicianInfo mInfo = null;
	
	/**
	 * Mutable holder for the six user-entered values that makeUrl copies into the request; values
	 * changed through the setters before makeUrl runs are the ones sent.
	 */
	public static class PhysicianInfo
	{
		private String mLocationId;
		private String mSchoolId;
		private String mLastName;
		private String mYear;
		private String mDob;
		private String mEmail;
		
		private int mErrorCode;
		
		public PhysicianInfo(final String locationId, final String schoolId, final String lastName, final String year, final String dob, final String email) {
			mLocationId = locationId;
			mSchoolId = schoolId;
			mLastName = lastName;
			mYear = year;
			mDob = dob;
			mEmail = email;
		}
		
		/**
		 * True only when all six fields are non-null and non-empty; a string of spaces counts as
		 * filled, because only the length is checked.
		 */
		public boolean isValid()
		{
			return mLocationId != null && mLocationId.length() != 0
						&& mSchoolId != null && mSchoolId.length() != 0
						&& mLastName != null && mLastName.length() != 0
						&& mYear != null && mYear.length() != 0
						&& mDob != null && mDob.length() != 0
						&& mEmail != null && mEmail.length() != 0;
		}

		public String getLocationId() {
			return mLocationId;
		}

		public void setLocationId(String mLocationId) {
			this.mLocationId = mLocationId;
		}

		public String getSchoolId() {
			return mSchoolId;
		}

		public void setSchoolId(String mSchoolId) {
			this.mSchoolId = mSchoolId;
		}

		public String getLastName() {
			return mLastName;
		}

		public void setLastName(String mLastName) {
			this.mLastName = mLastName;
		}

		public String getYear() {
			return mYear;
		}

		public void setYear(String mYear) {
			this.mYear = mYear;
		}

		public String getDob() {
			return mDob;
		}

		public void setDob(String mDob) {
			this.mDob = mDob;
		}

		public String getEmail() {
			return mEmail;
		}

		public void setEmail(String mEmail) {
			this.mEmail = mEmail;
		}

		public int getErrorCode() {
			return mErrorCode;
		}

		public void setErrorCode(int mErrorCode) {
			this.mErrorCode = mErrorCode;
		}

	}
	
	
	public NetReqVerifyPhysician(final PhysicianInfo info) {
		mInfo = info;
	}
	
	@Override
	public URL makeUrl() {
		// Stays null when mInfo is null or a put throws, so in those cases the caller gets null
		// instead of a URL.
		URL theUrl = null;
		
		// Build url params only if have valid physician info.
		if (mInfo != null)
		{
			// The keys are the names the createphysician action receives, and skip is always sent
			// as "N".
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("medschoolLastName", mInfo.getLastName());
				jsonObject.put("medschoolLocationId", mInfo.getLocationId());
				jsonObject.put("medschoolId", mInfo.getSchoolId());
				jsonObject.put("gradYear", mInfo.getYear());
				jsonObject.put("dob", mInfo.getDob());
				jsonObject.put("skip", "N");
				jsonObject.put("email", mInfo.getEmail());

				theUrl = buildRegproUrlWithData(ACTION, SUB_ACTION, jsonObject);
			} 
			catch (JSONException e) {
				EPOCLogger.e(getClass().getName() + ": Cannot build url", e);
			}
		}

		return theUrl;
	}
	
	/**
	 * Linear, case-sensitive search that stops at the first element equal to string; an empty
	 * array gives false.
	 */
	private boolean arrayContainsString(String string, String[] array) {
		boolean result = false;
		
		for (int index = 0; index < array.length; index++) {
			if (array[index].equals(string)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public Object processResponse(String response) {
		// Starts as the general error, so a malformed reply, or a non-zero errcode whose listed
		// codes match none of the three groups, ends as PV_ERROR_GENERAL.
		int result = PV_ERROR_GENERAL;
		
		try
		{
			JSONObject jsonObject = new JSONObject(response);
			JSONObject verifyResp = jsonObject.getJSONObject("data");
			// A missing data object or errcode throws JSONException and is handled by the catch
			// below.
			Integer errcode = verifyResp.getInt("errcode");

			// A non-zero errcode means the verification failed
			if (errcode != 0) {
				
				// Iterate through the error codes to check for specific UI errors
				ArrayList<String> errorModuleList = getErrors(response);
				// The three scans run in a fixed priority (birth date, then graduation year, then
				// graduation age), and each later scan runs only while result is still general.
				// For example, a list of ASE030029 then ASE020010 gives PV_BD_ERROR, because the
				// birth-date scan checks every entry before the graduation-year scan starts.
				String[] errorModuleCodeBirthDate = { "ASE020010", "ASE030026", "ASE030027" };
				String[] errorModuleCodeGradYear = { "ASE020016", "ASE030029" };
				
				// Check the error code list for Birthdate errors
				Iterator<String> it = errorModuleList.iterator();
				
				while (it.hasNext()) {
					String errorModule = it.next();
					if( arrayContainsString(errorModule, errorModuleCodeBirthDate) ) {
						result = PV_BD_ERROR;
						break;
					}
				}
				
				// Check the error code list for Graduation Year errors (only if an error was not found in the previous error step)
				if (result == PV_ERROR_GENERAL) {
					it = errorModuleList.iterator();
					while (it.hasNext()) {
						String errorModule = it.next();
						if( arrayContainsString(errorModule, errorModuleCodeGradYear) ) {
							result = PV_GY_ERROR;
							break;
						}
					}
				}
				
				// Check the error code list for Graduation Age errors (only if an error was not found in the previous error step)
				if (result == PV_ERROR_GENERAL) {
					it = errorModuleList.iterator();
					while (it.hasNext()) {
						String errorModule = it.next();
						if( errorModule.equals("ASE030028" ) ) {
							result = PV_GRAD_AGE_ERROR;
							break;
						}
					}
				}
			} else {
				result = PV_ERROR_NONE;
			}
		}
		catch (JSONException e)
		{
			EPOCLogger.e(getClass().getName() + ": Cannot process the response", e);
			result = PV_ERROR_GENERAL;
		}
		
		// The same code is recorded on the request and returned as an Integer.
		setAppErrorCode(result);
		
		return result;
	}

}

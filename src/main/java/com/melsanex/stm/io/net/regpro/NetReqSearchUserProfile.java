package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * call Regpro searchUserproivder web service.
 */
public class NetReqSearchUserProfile extends NetReqRegPro {

	private static final String ACTION = "searchProviderDirectory";

	private String mFname;
	private String mLname;
	private String mZip;

	// optional parameters
	private String mMname;
	private String mOccupation;
	private String mEmail;
	private String mDob;

	/**
	 * Constructor with all the parameters. If the optional parameters are not
	 * available set them to null or empty, but do not skip them.
	 * 
	 * @param firstName
	 *            - User's first name
	 * @param lastName
	 *            - User's last name
	 * @param zip
	 *            - User's zip code
	 * @param middleName
	 *            - User's middle name (optional)
	 * @param occupation
	 *            - User's occupation (optional)
	 * @param emailAddr
	 *            - User's email address (optional)
	 * @param dob
	 *            - User's date of birth
	 */

	public NetReqSearchUserProfile(String firstName, String lastName,
			String zip, String middleName, String occupation, String emailAddr,
			String dob) {
		// Setting all class properties
		mFname = firstName;
		mLname = lastName;
		mZip = zip;
		mMname = middleName;
		mOccupation = occupation;
		mEmail = emailAddr;
		mDob = dob;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melsanex.stm.io.net.regpro.NetReqRegPro#makeUrl()
	 */
	@Override
	public URL makeUrl() throws JSONException {
		// Setting json data object values
		putStringData("firstname", mFname);
		putStringData("lastname", mLname);
		putStringData("zip", mZip);
		// Optional fields are passed to putStringData even when null or empty; none is skipped
		// here.
		putStringData("middlename", mMname);
		putStringData("occupation", mOccupation);
		putStringData("email", mEmail);
		putStringData("dob", mDob);
		// Only when the debug NPI preference is non-empty are "npi" and sourceid "ECHO" added; an
		// empty preference leaves both keys out.
		if (!STAppControl.getInstance().getPreferenceManager().getDebugNpi()
				.isEmpty()) {
			putStringData("npi", STAppControl.getInstance()
					.getPreferenceManager().getDebugNpi());
			putStringData("sourceid", "ECHO");
		}

		return buildRegproUrl(ACTION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melsanex.stm.io.net.regpro.NetReqRegPro#processResponse(java.
	 * lang.String)
	 */
	@Override
	public Object processResponse(String content) {
		// A null content returns null without touching the app error code.
		Response response = null;
		if (content != null) {
			try {
				// Convert the string response to a JSON Object
				JSONObject jObj = new JSONObject(content);
				// Retireve the JSON object in object data
				JSONObject data = jObj.getJSONObject("data");
				// searchProviderDirectory is read before errcode is checked, so an error response
				// lacking it throws and ends as app code 63 rather than 1.
				JSONObject searchProviderDirectory = data
						.getJSONObject("searchProviderDirectory");
				int errorcode = data.getInt("errcode");
				if (errorcode == 0) {// success

					JSONArray providerMatches = searchProviderDirectory
							.getJSONArray("providerMatches");
					if (providerMatches != null) {
						// An empty providerMatches array still yields a Response with an empty
						// list and app code 0.
						response = new Response();
						response.providers = new ArrayList<NetReqSearchUserProfile.Provider>();
						for (int i = 0; i < providerMatches.length(); i++) {
							JSONObject providerObj = providerMatches
									.getJSONObject(i);
							Provider provider = new Provider();
							// Missing scalar fields fall back to "" instead of failing the parse.
							provider.rank = getJsonString(providerObj, "rank",
									"");
							provider.npi = getJsonString(providerObj, "npi", "");
							provider.firstName = getJsonString(providerObj,
									"firstName", "");
							provider.lastName = getJsonString(providerObj,
									"lastName", "");
							// "specialties" and "addresses" are required keys: a provider without
							// either fails the whole parse. An empty array leaves that list field
							// null, not empty.
							JSONArray specialities = providerObj
									.getJSONArray("specialties");
							if (specialities != null && specialities.length() > 0) {
								provider.specialties = new ArrayList<NetReqSearchUserProfile.Specialty>();
								for (int j = 0; j < specialities.length(); j++) {
									JSONObject specialitiesObj = specialities
											.getJSONObject(j);
									Specialty specialty = new Specialty();
									specialty.name = getJsonString(
											specialitiesObj, "name", "");
									provider.specialties.add(specialty);
								}
							}
							JSONArray addressObjs = providerObj
									.getJSONArray("addresses");
							if (addressObjs != null && addressObjs.length() > 0) {
								provider.addresses = new ArrayList<NetReqSearchUserProfile.Address>();
								for (int j = 0; j < addressObjs.length(); j++) {
									JSONObject addressObj = addressObjs
											.getJSONObject(j);
									Address addr = new Address();
									addr.address1 = getJsonString(addressObj,
											"address1", "");
									addr.city = getJsonString(addressObj, "city",
											"");
									addr.state = getJsonString(addressObj, "state",
											"");
									provider.addresses.add(addr);
								}
							}
							response.providers.add(provider);
						}
						setAppErrorCode(0);
					}
				} else {
					// Any nonzero errcode becomes app code 1 with a null result; the server's
					// error list is not read.
					setAppErrorCode(1);

				}
			} catch (JSONException e) {
				EPOCLogger
						.e("NetReqSearchUserProfile",
								"Error while processing response in processResponse()",
								e);
				setAppErrorCode(ERROR_CODE_JSON_FORMAT);
			}
		}
		return response;
	}

	/**
	 * Returns whether the net request is repated or not.
	 */
	@Override
	public boolean canRetry() {
		// This search is never retried.
		return false;
	}

	/**
	 * Built only after a successful parse; a null result means error or null content.
	 */
	public class Response {
		public ArrayList<Provider> providers;
	}

	public class Provider {
		public String rank;
		public String npi;
		public String firstName;
		public String lastName;
		public ArrayList<Specialty> specialties;
		public ArrayList<Address> addresses;
		public String source;
	}

	public class Specialty {
		public String name;
	}

	public class Address {
		public String address1;
		public String city;
		public String state;
		public String type;
	}

}

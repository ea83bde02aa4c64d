/*
 * Builds one DirectoryRequest per directory server operation and hands it to the PDBridge
 * singleton's invokeWebService, paired with a DirectoryResponse tagged with a response-type
 * constant and the current listener. Map-taking methods use the four-argument constructor, which
 * fixes the https scheme and turns the map into the JSON data parameter. The JSONObject-taking and
 * parameterless methods use the five-argument form. They, like the picture and selection-report
 * calls, then append user, token, platform and platformCode read from PDBridge. findLocation alone
 * goes to the geocoder instead. Every method returns void, and the listener is the only state kept
 * here.
 */
package com.melsanex.directory.net;

import android.content.Context;
import android.text.TextUtils;

import com.melsanex.directory.data.DirectoryConstants.DirectoryResponseType;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.logger.EPOCLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryWebServiceManager {

	/**
	 * Listener handed to every response built here, including the geocoder one; it is read at each
	 * call, not stored in the requests.
	 */
	private WebServiceInvocationListener mListener;

	public DirectoryWebServiceManager(WebServiceInvocationListener listener) {
		mListener = listener;
	}

	public WebServiceInvocationListener getWebServiceInvocationListener() {
		return mListener;
	}

	/**
	 * Each method reads mListener when it builds its response, so replacing it affects only calls
	 * made after this returns; responses already built were given the old one.
	 */
	public void setWebServiceInvocationListener(WebServiceInvocationListener listener) {
		mListener = listener;
	}

	public void verifyPhysician(Map<String, Object> params, boolean abortable) {
		EPOCLogger.d("verifyPhysician: Start");

		// Here the action is useraccount and createphysician goes out as the subaction, while the
		// endpoint is userprofile and params is serialized under data.
		DirectoryRequest request = new DirectoryRequest("userprofile", "useraccount", "createphysician", params);
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_VERIFY_PHYSICIAN);

		EPOCLogger.d("verifyPhysician: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void getLightWeightProfile(Map<String, Object> params, boolean abortable) {
		EPOCLogger.d("getLightWeightProfile: Start");

		// getlightweightprofile is the action and no subaction is sent, since the constructor
		// skips a null subaction.
		DirectoryRequest request = new DirectoryRequest("userprofile", "getlightweightprofile", null, params);
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_LIGHT_WEIGHT_PROFILE);

		EPOCLogger.d("getLightWeightProfile: invokeWebService");
		// This call and the two profile fetches below pass an extra true argument to
		// invokeWebService that the other operations here leave out.
		PDBridge.getInstance().invokeWebService(request, response, abortable, true);
	}

	public void getProfile(Map<String, Object> params, boolean abortable) {
		EPOCLogger.d("getProfile: Start");

		DirectoryRequest request = new DirectoryRequest("userprofile", "getprofile", null, params);
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_PROFILE);

		EPOCLogger.d("getProfile: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable, true);
	}

	public void getPublicProfile(Map<String, Object> params, boolean abortable) {
		EPOCLogger.d("getPublicProfile: Start");

		DirectoryRequest request = new DirectoryRequest("userprofile", "getpublicprofile", null, params);
		// Shares RESPONSE_GET_PROFILE with getProfile, so a listener cannot tell these two replies
		// apart by type alone.
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_PROFILE);

		EPOCLogger.d("getPublicProfile: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable, true);
	}

	public void getFavoriteProfiles(Map<String, Object> params, boolean abortable) {
		EPOCLogger.d("getFavoriteProfiles: Start");

		DirectoryRequest request = new DirectoryRequest("userprofile", "getfavoritecontacts", null, params);
		// Fetch, add and delete of favorites all report under RESPONSE_GET_FAVORITE_RESULT.
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_FAVORITE_RESULT);

		EPOCLogger.d("getFavoriteProfiles: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void addFavoriteProfile(Map<String, Object> params, boolean abortable) {
		EPOCLogger.d("addFavoriteProfile: Start");

		// params becomes the JSON data parameter, so the favorite to add is whatever the caller
		// placed in it.
		DirectoryRequest request = new DirectoryRequest("userprofile", "addfavoritecontact", null, params);
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_FAVORITE_RESULT);

		EPOCLogger.d("addFavoriteProfile: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void deleteFavoriteProfile(JSONObject jsData, boolean abortable) {
		EPOCLogger.d("deleteFavoriteProfile: Start");

		// The first argument is the scheme, so the endpoint is userprofile and
		// removefavoritecontacts is the action; the data parameter takes jsData's string form at
		// this point.
		DirectoryRequest request = new DirectoryRequest("https", "userprofile", "removefavoritecontacts", null, jsData);

		PDBridge.getInstance().getContext()
				.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
		// Unlike the Map-based calls above, credentials come from PDBridge and are added after
		// construction; addRequestParam also copies each into the request's parameter map.
		String user = PDBridge.getInstance().getUsername();
		String token = PDBridge.getInstance().getToken();
		String apiPlatform = "15";
		String platformCode = "ATEXT_ANDROID";

		request.addRequestParam("user", user);
		request.addRequestParam("token", token);
		request.addRequestParam("platform", apiPlatform);
		request.addRequestParam("platformCode", platformCode);

		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_FAVORITE_RESULT);

		EPOCLogger.d("deleteFavoriteProfile: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void getSpecialtiesInUse(boolean abortable) {
		EPOCLogger.d("getSpecialtiesInUse: Start");

		// Passing null post data leaves out the data parameter entirely, so the request carries
		// only the action and the values appended below.
		DirectoryRequest request = new DirectoryRequest("https", "directory", "getSpecialtiesInUse", null, null);

		PDBridge.getInstance().getContext()
				.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
		String user = PDBridge.getInstance().getUsername();
		String token = PDBridge.getInstance().getToken();
		String apiPlatform = "15";
		String platformCode = "ATEXT_ANDROID";

		request.addRequestParam("user", user);
		request.addRequestParam("token", token);
		request.addRequestParam("platform", apiPlatform);
		request.addRequestParam("platformCode", platformCode);

		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_SPECIALTIES_IN_USE_RESULT);

		EPOCLogger.d("getSpecialtiesInUse: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void getPrimarySpecialties(boolean abortable) {
		EPOCLogger.d("getSpecialtiesInUse: Start");

		DirectoryRequest request = new DirectoryRequest("https", "userprofile", "lookupspecialties", null, null);

		String user = PDBridge.getInstance().getUsername();
		String token = PDBridge.getInstance().getToken();
		String apiPlatform = "15";
		// Only this lookup adds occupationId from PDBridge alongside the usual credentials.
		String occupationId = PDBridge.getInstance().getOccupationId();
		String platformCode = "ATEXT_ANDROID";

		request.addRequestParam("user", user);
		request.addRequestParam("token", token);
		request.addRequestParam("platform", apiPlatform);
		request.addRequestParam("occupationId", occupationId);
		request.addRequestParam("platformCode", platformCode);

		// Reported as RESPONSE_GET_SPECIALTIES, separate from the in-use list fetched by
		// getSpecialtiesInUse.
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_SPECIALTIES);

		EPOCLogger.d("getSpecialtiesInUse: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void getUnclaimedPublicProfile(Map<String, Object> params, boolean abortable) {
		EPOCLogger.d("getUnclaimedPublicProfile: Start");

		DirectoryRequest request = new DirectoryRequest("userprofile", "getunclaimedpublicprofilebynpi", null, params);
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_UNCLAIMED_PUBLIC_PROFILE);

		EPOCLogger.d("findUnclaimedPublicProfile: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void getAssociatedPublicProfile(Map<String, Object> params, boolean abortable) {
		EPOCLogger.d("getAssociatedPublicProfile: Start");
		DirectoryRequest request = new DirectoryRequest("userprofile", "getassociatedpublicprofilebynpi", null, params);
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_ASSOCIATED_PUBLIC_PROFILE);

		EPOCLogger.d("getassociatedpublicprofilebynpi: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void saveUserProfile(Map<String, Object> params, boolean abortable) {
		EPOCLogger.d("saveUserProfile: Start");

		DirectoryRequest request = new DirectoryRequest("userprofile", "saveprofile", null, params);
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_SAVE_PROFILE);

		EPOCLogger.d("saveUserProfile: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void claimUserProfile(Map<String, Object> params, boolean abortable) {
		EPOCLogger.d("claimUserProfile: Start");

		DirectoryRequest request = new DirectoryRequest("userprofile", "claimprofile", null, params);
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_CLAIM_PROFILE);

		EPOCLogger.d("claimUserProfile: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	/**
	 * saveUserProfilePicture
	 * 
	 * Uploads the image at imagePath as multipart form data, or deletes the profile image when imagePath is empty.
	 */
	public void saveUserProfilePicture(Map<String, Object> params, boolean abortable, String imagePath) {
		EPOCLogger.d("saveUserProfilePicture: Start");

		DirectoryRequest request;
		// check if request is for deleting file.
		if (TextUtils.isEmpty(imagePath)) {
			// TextUtils.isEmpty treats null like an empty path, so both pick the delete action.
			request = new DirectoryRequest("userprofile", "deleteprofileimg", null, params);
		}
		else {
			request = new DirectoryRequest("userprofile", "uploadprofileimg", null, params);
		}

		PDBridge.getInstance().getContext()
				.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
		String user = PDBridge.getInstance().getUsername();
		String token = PDBridge.getInstance().getToken();

		// Both delete and upload are sent as POST; the fields below are added after the
		// constructor, so appId is set a second time with the same value.
		request.setMethod("POST");

		request.addRequestParam("datatype", "json");
		// These device and version fields are sent only with the picture request among the calls
		// in this class.
		request.addRequestParam("os", "2.3");
		request.addRequestParam("device_model", "Android Simulator");
		request.addRequestParam("appVersion", "2.3");
		request.addRequestParam("appId", "STME");
		request.addRequestParam("user", user);
		request.addRequestParam("token", token);
		request.addRequestParam("platform", "15");
		request.addRequestParam("platformCode", "ATEXT_ANDROID");
		request.addRequestParam("platformtype", "1");

		if (!TextUtils.isEmpty(imagePath)) {
			// Only an upload switches to multipart and adds the file path as a POST parameter; a
			// delete keeps the default content type.
			request.setPostContentType("multipart/form-data; boundary=c978625e");
			request.addPOSTRequestParam("imagePath", imagePath);
		}

		DirectoryResponse response = new DirectoryResponse(mListener, 504);

		EPOCLogger.d("saveUserProfilePicture: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void saveSearchSelectionReport(String viewId, boolean abortable) {
		EPOCLogger.d("saveSearchSelectionReport");

		// No map is given, so no data parameter is built; viewId travels as a plain request
		// parameter added below.
		DirectoryRequest request = new DirectoryRequest("search", "reportSelected", null, null);

		PDBridge.getInstance().getContext()
				.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
		String user = PDBridge.getInstance().getUsername();
		String token = PDBridge.getInstance().getToken();

		request.setMethod("POST");
		request.addRequestParam("datatype", "json");
		request.addRequestParam("user", user);
		request.addRequestParam("token", token);
		request.addRequestParam("platform", "15");
		request.addRequestParam("platformCode", "ATEXT_ANDROID");
		request.addRequestParam("viewId", viewId);

		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_REPORT_SELECTED);

		EPOCLogger.d("reportSelected: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void searchDirectory(JSONObject jsData, boolean abortable) throws JSONException {
		EPOCLogger.d("searchDirectory: Start");

		// dataSourceId must be put before the request is built, because the constructor reads
		// jsData's string form at once; the put also changes the caller's object and can throw
		// JSONException, which this method passes on.
		if ((PDBridge.getInstance().getHostApp() == HostApp.STM)) {
			jsData.put("dataSourceId", "1");
		}

		// Endpoint directory with action searchCNDirectory; the scheme argument is https as in the
		// other five-argument calls.
		DirectoryRequest request = new DirectoryRequest("https", "directory", "searchCNDirectory", null, jsData);

		PDBridge.getInstance().getContext()
				.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
		String user = PDBridge.getInstance().getUsername();
		String token = PDBridge.getInstance().getToken();

		request.addRequestParam("user", user);
		request.addRequestParam("token", token);
		request.addRequestParam("platform", "15");
		request.addRequestParam("platformCode", "ATEXT_ANDROID");
				
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_SEARCH_DIRECTORY);

		EPOCLogger.d("searchDirectory: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void searchDirectorySingleField(JSONObject jsData, boolean abortable) throws JSONException {
		EPOCLogger.d("searchDirectorySingleField: Start");

		// Same credential set as searchDirectory, but against the search endpoint's searchProvider
		// action and with no dataSourceId added.
		DirectoryRequest request = new DirectoryRequest("https", "search", "searchProvider", null, jsData);

		PDBridge.getInstance().getContext()
				.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
		String user = PDBridge.getInstance().getUsername();
		String token = PDBridge.getInstance().getToken();

		request.addRequestParam("user", user);
		request.addRequestParam("token", token);
		request.addRequestParam("platform", "15");
		request.addRequestParam("platformCode", "ATEXT_ANDROID");
		
		DirectoryResponse response = new DirectoryResponse(mListener, DirectoryResponseType.RESPONSE_GET_SEARCH_DIRECTORY_SINGLE_FIELD);

		EPOCLogger.d("searchDirectory: invokeWebService");
		PDBridge.getInstance().invokeWebService(request, response, abortable);
	}

	public void findLocation(String address, String zipcode) {
		EPOCLogger.d("findLocation: Start");

		// GeocoderRequest supplies its own full URL and reports itself as not an Epoc service
		// request, so none of the directory parameters apply.
		GeocoderRequest request = new GeocoderRequest(address, zipcode);
		GeocoderResponse response = new GeocoderResponse(mListener);

		EPOCLogger.d("findLocation: invokeWebService");
		// Always non-abortable, unlike the directory calls whose abortable flag comes from the
		// caller.
		PDBridge.getInstance().invokeWebService(request, response, false);
	}
}

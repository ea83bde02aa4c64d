/*
 * Logs a user in against a remote web service with a synchronous POST and, on success, stores the
 * authorization the service returns. Subclasses supply the base URL, the user and authorization
 * factories, the device id and the app version. authenticateUserName wraps a name in a new user
 * and passes it to authenticateUser. That method builds the query string, sends both password
 * values in the body and parses the JSON reply. It saves the authorization before attaching it to
 * the user.
 */
package com.melsanex.epocauthorization;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.epocuser.EPOCUser;
import com.melsanex.epocuser.EPOCUserAuthorization;
import com.melsanex.epocutil.EPOCCryptoUtils;
import com.melsanex.epocutil.EPOCJSONUtils;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.epocweb.EPOCWebServiceInvocation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class EPOCAuthManager {

	final static protected String ACTION_VALUE = "ecomauthenticate";
	final static protected String APPID_VALUE = "none"; 
	final static protected String CAMPAIGN_VALUE = "1";
	
	abstract protected String baseURLString();
	abstract protected EPOCUser getNewUser();
	abstract protected EPOCUserAuthorization getNewUserAuthorization( HashMap<String,Object> passedData );
	abstract protected String getDeviceId() throws EPOCException;
	abstract protected String getAppVersion();
	
	protected String getAppID()
	{
		return APPID_VALUE;
	}
	
	public boolean authenticateUserName( String userName, String password ) throws EPOCException
	{
		EPOCUser newUser = getNewUser();
		newUser.setusername( userName );
		return authenticateUser( newUser, password );
	}
	
	public boolean authenticateUser( EPOCUser aUser, String aPassword ) throws EPOCException
	{
		// Derived form of the password, sent as "password" alongside the unchanged
		// "plainPassword".
		String encrypted = EPOCCryptoUtils.computeOneValue( aPassword );
		
		EPOCURLBuilder authenticateURL = EPOCURLBuilder.builderWithBase( baseURLString() );
		// setValue takes the value first and the parameter name second.
		authenticateURL.setValue( "json", "datatype" );
		authenticateURL.setValue( ACTION_VALUE, "action" );
		authenticateURL.setValue( aUser.getusername(), "username" );
		authenticateURL.setValue( "15", "platform" );
		authenticateURL.setValue( CAMPAIGN_VALUE, "campaignId" );
		authenticateURL.setValue( getAppID(), "appId" );
		authenticateURL.setValue( getAppVersion(), "appVersion" );
		// getDeviceId may throw EPOCException, which propagates before any request is sent.
		authenticateURL.setValue( getDeviceId(), "deviceId" );
		
		// The passwords go in the POST body, never in the URL
		HashMap<String,Object> postParams = new HashMap<String,Object>();
		postParams.put( "password", encrypted );
		postParams.put( "plainPassword", aPassword );
		byte[] postData = EPOCURLBuilder.stringForQueryStringParams( postParams ).getBytes( StandardCharsets.UTF_8 );
		
		EPOCWebServiceInvocation wsi = EPOCWebServiceInvocation.invocationWithURL( authenticateURL.url(), EPOCWebServiceInvocation.kHTTPRequestMethodPOST, postData );
		
		// Blocks the calling thread until the request completes; a failed request returns false
		// without reading any response.
		boolean success = wsi.makeSynchronousRequest();
		
		if( !success ) return false;
		
		// check results
		String result = wsi.responseString();
		
		try{
			// Expected shape is {"data":{"errcode":0,"auth_data":{"token":...}}}; a missing key or
			// a non-JSON body throws JSONException, which is rethrown below as EPOCJSONException.
			JSONObject jsonData = new JSONObject( result );
			JSONObject jsonDataInner = jsonData.getJSONObject( "data" );
			int errorCode = jsonDataInner.getInt("errcode") ;
			
			if (errorCode == 0) {

				JSONObject returnedAuthData = jsonDataInner.getJSONObject( "auth_data" );
				String sessionToken =returnedAuthData.getString("token");
				// An empty token counts as a failure and wipes cached authorizations; an
				// IOException from that wipe is swallowed so the method still returns false.
				if( null==sessionToken || 0==sessionToken.length() ){
					try {
						EPOCUserAuthorization.clearCachedAuthorizations();
					} catch (IOException e) {
					}					
					return false;
				}
				// The whole auth_data object, not just the token, becomes the map handed to the
				// subclass factory, and the authorization is saved before the user holds it.
				HashMap<String,Object> resultAuthInfo = EPOCJSONUtils.mapFromJSON(returnedAuthData);
					EPOCUserAuthorization newAuthorization = getNewUserAuthorization( resultAuthInfo );
					newAuthorization.save();
					
					aUser.setAuthorization( newAuthorization );
				return true;
				
			}
		
		}
		catch(JSONException e){
			e.printStackTrace();
			throw new EPOCJSONException(e, 0, getClass().getName(), "authenticateUser");
		}

		// Reached for any nonzero errcode.
		return false;
	}
}

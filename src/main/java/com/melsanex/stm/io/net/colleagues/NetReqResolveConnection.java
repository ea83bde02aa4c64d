/*
 * Resolves a connection invitation by criteria id. makeUrl adds the id through putStringData and
 * builds the URL with buildCollUrl, rather than passing a JSON object. A zero code is returned as
 * is. Any other code is replaced by ERROR_RESOLVE_CONNECTION_FAILED and null is returned.
 */
package com.melsanex.stm.io.net.colleagues;

import java.net.URL;

import org.json.JSONException;
import com.melsanex.stm.ui.error.ErrorCode;

public class NetReqResolveConnection extends NetReqColleagues {


    private static final String ACTION = "resolveConnectionInvitation";	
	private String mCriteriaId = null; 
	
	public NetReqResolveConnection(String criteria){
		mCriteriaId = criteria;
	}

	@Override
	public URL makeUrl() throws JSONException {
		
		// A null criteria leaves the invitationCriteriaId entry out entirely.
		if (mCriteriaId != null) {
			putStringData("invitationCriteriaId", mCriteriaId);
		}
		return buildCollUrl(ACTION);		
	}

	@Override
	public Object processResponse(String resultStr) {

		int errorCode = getErrorCode(resultStr);
		
		if(errorCode == 0){	
			return errorCode;
		} else{
            setAppErrorCode(ErrorCode.App.ERROR_RESOLVE_CONNECTION_FAILED);
            return null;
        }		
	}

    @Override
	protected boolean persistOnAppExit() {
        return true;
    }

}

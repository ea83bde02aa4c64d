/*
 * Asks the server to verify an NPI for the current user through useraccount/verifyPhysicianNpi,
 * sending the NPI and the current user's email. processResponse returns 0 on success and null
 * otherwise. Only errcode 6 maps the first server error to an app error code, and the request is
 * marked to persist on app exit.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

public class NetReqNpiClaim extends NetReqRegPro {
    private static final String ACTION = "useraccount";
    private static final String SUB_ACTION = "verifyPhysicianNpi";
    private String mNpi;

    public NetReqNpiClaim(String npi) {
        mNpi = npi;
    }

    @Override
    public URL makeUrl() throws JSONException {
        putStringData("npi", mNpi);
        // Requires a current user at the time makeUrl runs.
        putStringData("email", STUser.getCurrentUser().getemail());
        return buildRegproUrl(ACTION, SUB_ACTION);
    }

    @Override
    public Object processResponse(String jsonText) {
        int errCode = getErrorCode(jsonText);
        // Other non-zero codes return null without setting an app error code here.
        if (errCode == 6) {
            ArrayList<String> errors = getErrors(jsonText);
            if (errors != null && !errors.isEmpty()) {
                setAppErrorCode(ErrorCode.RegPro.toAppCode(errors.get(0)));
            }
            return null;
        } else if (errCode != 0) {
            return null;
        } else {
            return 0;
        }
    }

    @Override
    protected boolean persistOnAppExit() {
        return true;
    }

}

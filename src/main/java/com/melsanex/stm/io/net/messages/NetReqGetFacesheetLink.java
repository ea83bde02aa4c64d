package com.melsanex.stm.io.net.messages;

import com.melsanex.logger.EPOCLogger;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NetReqGetFacesheetLink class represents a network request to get the
 * minimum amount of facesheet information for a facesheet link.
 *
 */
public class NetReqGetFacesheetLink extends NetReqMessages {
    /**
     * The Class Response.
     */
    public class Response {
        
        /** The f name. */
        public String fName;
        
        /** The l name. */
        public String lName;
        
        /** The entPatientId. */
        public String entPatientId;
        
        /** The dob. */
        public String dob;
        
        /** The sex. */
        public String sex;
        
        /** The has photo. */
        public boolean hasPhoto = false;
        
        /** the age **/
        public int age;
        
        /** the age units **/
        public String ageUnits;
        
        /** The context id */
        public String contextId;
        
        /** The department id */
        public String deptId;

    }

    /** The Constant ACTION. */
    private final static String ACTION = "getFacesheetLink";

    /** The m message id. */
    private int mMessageId;

    /**
     * Instantiates a new NetReqGetFacesheetLink
     *
     * @param messageId
     *            the message id
     */
    public NetReqGetFacesheetLink(int messageId) {
        mMessageId = messageId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melsanex.stm.io.net.messages.NetReqMessages#makeUrl()
     */
    @Override
    public URL makeUrl() throws JSONException {
        putIntData("messageId", mMessageId);
        return buildMsgUrl(ACTION);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com
     * .melsanex.stm.io.net.messages.NetReqMessages#processResponse(java .lang.String)
     */
    @Override
    public Object processResponse(String response) {
        // Stays null on a nonzero errcode. No app error code is set on any path here.
        Response facesheetLink = null;
        try {
            JSONObject jsonResponse = new JSONObject(response)
                    .getJSONObject("data");
            int error = jsonResponse.getInt("errcode");
            if (error == 0) {
                JSONObject jsonFacesheet = jsonResponse
                        .getJSONObject("facesheet");

                // The Response exists before the fields are read. If a later key is missing, the
                // partly filled object is dropped in the catch below.
                facesheetLink = new Response();
                facesheetLink.fName = jsonFacesheet.getString("firstname");
                facesheetLink.lName = jsonFacesheet.getString("lastname");
                facesheetLink.dob = jsonFacesheet.getString("dob");
                facesheetLink.sex = jsonFacesheet.getString("sex");
                facesheetLink.hasPhoto = jsonFacesheet
                        .getBoolean("patientphoto");
                // contextId, departmentId and enterprisePatientId come from the nested inputMeta
                // object, not from the facesheet itself.
                JSONObject input = jsonFacesheet.getJSONObject("inputMeta");
                facesheetLink.contextId = input.getString("contextId");
                facesheetLink.deptId = input.getString("departmentId");
                facesheetLink.entPatientId = input.getString("enterprisePatientId");
                // age is read as an int, and its unit comes separately as the ageunits string.
                facesheetLink.age = jsonFacesheet.getInt("age");
                facesheetLink.ageUnits = jsonFacesheet.getString("ageunits");
            }
        } catch (JSONException e) {
            // A parse failure is logged. The caller sees null, never a partly filled Response.
            EPOCLogger.e("NetReqGetFacesheetLink", "Failed to parse facesheet link.", e);
            facesheetLink = null;
        }

        return facesheetLink;
    }

}

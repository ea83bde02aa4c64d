/*
 * Fills a lazy loading cache of facesheets by id over the network. onFetchData requests the
 * facesheet link, builds an STFacesheet with its patient fields from the reply and adds it under
 * the same id. When the reply says a photo exists, a second request fetches it and, on success,
 * the cache's refresh is called. Errors are not handled here, and a null reply adds nothing.
 */
package com.melsanex.stm.ui.adapter;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STFacesheet;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqGetFacesheetLink;
import com.melsanex.stm.io.net.messages.NetReqGetFacesheetPhoto;

public class FacesheetLazyLoader extends LazyLoadingCache<STFacesheet> {

    @Override
    public void onFetchData(final int id) {
        EPOCLogger.e("Fetching facesheet: " + id);
        new NetReqGetFacesheetLink(id).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

            @Override
            public void onSuccess(NetworkRequest request, Object response) {
                if (response != null) {
                    NetReqGetFacesheetLink.Response r = (NetReqGetFacesheetLink.Response) response;

                    STFacesheet f = new STFacesheet(id, r.fName, r.lName);
                    f.getPatient().setSex(r.sex);
                    f.getPatient().setDob(r.dob);
                    f.getPatient().setPatientId(r.entPatientId);
                    f.getPatient().setDepartmentId(r.deptId);
                    f.getPatient().setAge(r.age);
                    f.getPatient().setAgeUnits(r.ageUnits);
                    if (r.hasPhoto) {
                        f.setHasPhoto(r.hasPhoto);
                    }

                    // Added before the photo request goes out, so the facesheet is already cached
                    // when that request's refresh runs.
                    add(id, f);

                    if (f.hasPhoto()) {
                        downloadFacesheetPhoto(id);
                    }
                }
            }

            @Override
            public boolean onError(NetworkRequest request, STError error) {
                return false;
            }
        }).send();
    }

    protected void downloadFacesheetPhoto(int id) {
        new NetReqGetFacesheetPhoto(id).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

            @Override
            public void onSuccess(NetworkRequest request, Object response) {
                // The response is not read here; only success triggers the refresh.
                refresh();
            }

            @Override
            public boolean onError(NetworkRequest request, STError error) {
                return false;
            }
        }).send();
    }
}

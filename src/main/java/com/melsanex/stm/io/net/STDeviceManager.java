/*
 * Returns the device id cached in preferences, or null when none is stored yet. In that case it
 * also starts a NetReqGetDeviceId request. Its success handler stores the id, refreshes the
 * tracker's device id and broadcasts success under the devideIdResponse action; an error
 * broadcasts failure under the same action.
 */
package com.melsanex.stm.io.net;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.epocdevice.EPOCDeviceManager;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.io.net.auth.NetReqGetDeviceId;
import com.melsanex.stm.util.STMUtil;

public class STDeviceManager extends EPOCDeviceManager {

	@Override
	protected String baseURLString() {
		return STMUtil.getUrl(1); 
	} 
	
	@Override
	public String getDeviceId(final Context context) throws EPOCException {

		String deviceId = STAppControl.getInstance().getPreferenceManager().getDeviceId();

		if(deviceId == null) {
			// Sent with sendUnique, so repeated calls made while a fetch is queued do not stack
			// more requests.
			new NetReqGetDeviceId().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

				@Override
				public void onSuccess(NetworkRequest request, Object responseObj) {
					// Checked again because another request may have stored an id while this one
					// was in flight.
					if(STAppControl.getInstance().getPreferenceManager().getDeviceId() == null) {
						String deviceId = (String)responseObj;
						STAppControl.getInstance().getPreferenceManager().setDeviceId(deviceId);
						STAppControl.getInstance().getSTCLTracker();
						STAppControl.getInstance().refreshCLDeviceId();
						// Local broadcasts go out only when a context was passed.
						if(context != null) {
							Intent intent = new Intent("devideIdResponse");
							intent.putExtra("response", "DeviceIdSuccess");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						}
					}
				}

				@Override
				public boolean onError(NetworkRequest request, STError error) {
					if(context != null) {
						Intent intent = new Intent("devideIdResponse");
						intent.putExtra("response", "DeviceIdFail");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
					return false;
				}
			}).sendUnique(null);
		}

		// Still null on the first call; callers learn the id from the broadcast or from a later
		// call.
		return deviceId;
	}
}

/*
 * Runs as a queued background job that fetches the current Firebase Cloud Messaging token and
 * registers it with the app's server. When the token task succeeds, the token is sent with
 * NetReqGcmRegister, and the Integer the server returns is saved as the notification registration
 * id string. A failed token task ends the job silently.
 */
package com.melsanex.stm.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.SafeJobIntentService;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.gcm.NetReqGcmRegister;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class GcmRegistrationIntentService extends SafeJobIntentService  {
    private static final String TAG = "GcmRegistrationIntentService";
    /**
     * Fixed job id passed with every enqueue of this service.
     */
    static final int JOB_ID = 1003;

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, GcmRegistrationIntentService.class, JOB_ID, work);
	}

    @Override
    protected void onHandleWork(Intent intent) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        sendTokenToRegistrationServer(token);
                    }
                });
    }

    private void sendTokenToRegistrationServer(String token) {
        try {
            EPOCLogger.i(TAG, "GCM Registration Token received");
            
            new NetReqGcmRegister(token)
            	.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
					@Override
            		public void onSuccess(NetworkRequest request, Object data) {
                        int result = (Integer) data;
                		
                		// Stores the numeric result as text, so 42 becomes "42".
                		STAppControl.getInstance().getPreferenceManager().setNotificationsRegId(String.valueOf(result));
                	}

                	@Override
                	public boolean onError(NetworkRequest request, STError error) {
                		// On error nothing is stored, so any earlier registration id stays in
                		// place.
                		return true;
                	}
                }).sendNow();
        }
        catch (Exception e) {
            // Only exceptions raised while building or dispatching the request land here; response
            // errors go to onError.
            EPOCLogger.e(TAG, "Failed to complete token refresh", e);
        }
    }

}

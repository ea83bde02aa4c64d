package com.melsanex.stm.service;

import android.content.Intent;
import android.os.Bundle;

import com.melsanex.logger.EPOCLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class STGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "STGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param message The Remote Message that has been received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

		String from = message.getFrom();
		// The data map is copied into a Bundle so it can travel as a single "data" extra. An empty
		// map still enqueues a notification with an empty bundle.
		Bundle bundle = new Bundle();
		Map<String, String> data = message.getData();

		// Convert the data to Bundle
    	for (Map.Entry<String, String> entry : data.entrySet()) {
    		bundle.putString(entry.getKey(), entry.getValue());
    	}

		EPOCLogger.d(TAG, "From: " + from);
		EPOCLogger.d(TAG, bundle.toString());

        EPOCLogger.d("GCM", "Sending  Intent to Notification service to issue notificaiton");

        Intent intent = new Intent(this, NotificationIntentService.class);
        //Put this event's bundle in the intent's serialized data
        //so we can rebuild it on the other side.
        intent.putExtra("data", bundle);
        NotificationIntentService.enqueueWork(this, intent);
    }

	@Override
	public void onNewToken(String token) {
		// The new token is not passed on; the registration service fetches the current token
		// itself.
		Intent intent = new Intent(this, GcmRegistrationIntentService.class);
		GcmRegistrationIntentService.enqueueWork(this, intent);
	}
}

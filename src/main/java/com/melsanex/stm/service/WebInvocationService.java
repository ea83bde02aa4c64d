/*
 * Runs HTTP requests described by intent extras on a separate thread and reports the results
 * inside the app by local broadcast. For each intent it reads URL, an optional POST_DATA body and
 * an optional TAG, runs the request synchronously through EPOCWebServiceInvocation, and broadcasts
 * progress as WEB_SERVICE_UPDATE and the final string as WEB_SERVICE_RESPONSE, both carrying the
 * tag. A stop intent sets isStopped and calls NetworkRequest.stop. After that, or while the app
 * has a reset pending, work ends with stopSelf and no response.
 */
package com.melsanex.stm.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.SafeJobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.epocweb.EPOCWebServiceInvocation;
import com.melsanex.epocweb.EPOCWebServiceInvocationDelegate;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.io.net.NetworkRequest;

import java.net.URL;

public class WebInvocationService extends SafeJobIntentService {

	public static final String RESPONSE_EXTRA = "response";
	public static final String PROGRESS_EXTRA = "progress";
	public static final String WEB_SERVICE_UPDATE = "webServiceUpdate";
	public static final String WEB_SERVICE_RESPONSE = "webServiceResponse";

	public static final String FILE_NAME = "filename";
	public static final String URL = "url";
	public static final String POST_DATA = "postData";
	public static final String ACTION = "action";
	public static final String STOP_ACTION = "stop";
	public static final String TAG = "tag";

	/**
	 * Volatile because it is written in onStartCommand and read on the network threads. Only set
	 * to true here, so once stopped this instance ignores later work.
	 */
	private volatile boolean isStopped = false;

	static final int JOB_ID = 1001;

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, WebInvocationService.class, JOB_ID, work);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(ACTION) && intent.getStringExtra(ACTION).equals(STOP_ACTION)) {
			isStopped = true;
			NetworkRequest.stop();
			EPOCLogger.e("WebService, onStart, isStopped=" + isStopped);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		startNetworkThread(intent);
	}

	private void startNetworkThread(final Intent intent) {
		// A new thread runs for each intent, and onHandleWork returns at once, so the job counts
		// as done while the request is still running.
		Thread networkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(intent != null) {
					// A stop intent, an earlier stop or a pending reset ends the work before any
					// request is made.
					if ((intent.hasExtra(ACTION) && intent.getStringExtra(ACTION).equals(STOP_ACTION)) || isStopped || STAppControl.getInstance().isResetPending()) {
						EPOCLogger.e("WebService, onHandleIntent, stopSelf");
						stopSelf();
						return;
					}

					if (intent.hasExtra(URL)) {
						try {
							final URL url = new URL(intent.getStringExtra(URL));

							final String postData = intent.getStringExtra(POST_DATA);
							String tag = null;
							if (intent.hasExtra(TAG)) {
								tag = intent.getStringExtra(TAG);
							}
							String response;
							// A POST_DATA extra turns the request into a POST with that body;
							// without one, invokeUrl is used with only the URL.
							if (postData != null) {
								response = invokePostUrl(url, postData, tag);
							} else {
								response = invokeUrl(url, tag);
							}
							// Only tagged requests are answered. The stop and reset check runs
							// again after the blocking request, so a stop that arrives during it
							// suppresses the response. A failed request still broadcasts a null
							// response.
							if (tag != null) {
								if(isStopped || STAppControl.getInstance().isResetPending()) {
									stopSelf();
									return;
								} else {
									sendResponse(response, tag);
								}
							}
						} catch (Exception e) {
							// Catches every exception from this block, not only an invalid URL.
							EPOCLogger.e(WebInvocationService.class.getSimpleName(), "Malformed URL.", e);
						}
					}
				}
			}
		});
		networkThread.start();
	}

	private String invokePostUrl(URL url, String postData, String tag) {
		EPOCWebServiceInvocation urlInvocation;
		final String tempTag = tag;

		try {
			// The body is sent as UTF-8 bytes. The call returns null unless the synchronous
			// request reports success.
			urlInvocation = EPOCWebServiceInvocation.invocationWithURL(url, "POST", postData.getBytes("UTF-8"));

			EPOCWebServiceInvocationDelegate delegate = new EPOCWebServiceInvocationDelegate() {
				@Override
				public void updatedDownloadSize(int size) {

				}

				@Override
				public void updatedDownloadProgress(float progress) {
					// Progress is forwarded with the caller's tag, which may be null.
					sendProgressUpdate(progress, tempTag);
				}

				@Override
				public void invocationDidFinish(EPOCWebServiceInvocation invocation, EPOCWebServiceInvocationEventType eventType, Throwable e) {

				}
			};

			urlInvocation.setDelegate(delegate);
			try {
				if (urlInvocation.makeSynchronousRequest() == true) {
					return urlInvocation.responseString();
				}
			} catch (Exception e) {
				EPOCLogger.e(WebInvocationService.class.getSimpleName(), "Error while invoking POST url in invokePostUrl()", e);
			}
		} catch (Exception e) {
			EPOCLogger.e(WebInvocationService.class.getSimpleName(), "Error invoking POST url", e);
		}
		return null;
	}

	protected void sendProgressUpdate(float progress, String tag) {
		EPOCLogger.d("Network request download progress: " + progress);
		Intent localIntent = new Intent(WEB_SERVICE_UPDATE);
		// Receivers read the float progress from RESPONSE_EXTRA, the same key the final response
		// uses; the action string tells the two apart.
		localIntent.putExtra(RESPONSE_EXTRA, progress);
		localIntent.putExtra(TAG, tag);

		STAppControl appControl = STAppControl.getInstance();
		// Nothing is sent when no STAppControl instance exists.
		if (appControl != null)
			LocalBroadcastManager.getInstance(appControl.getContext()).sendBroadcast(localIntent);
	}

	private String invokeUrl(URL url, String tag) {
		String results = null;
		EPOCWebServiceInvocation urlInvocation;

		final String tempTag = tag;

		urlInvocation = EPOCWebServiceInvocation.invocationWithURL(url);

		EPOCWebServiceInvocationDelegate delegate = new EPOCWebServiceInvocationDelegate() {
			@Override
			public void updatedDownloadSize(int size) {

			}

			@Override
			public void updatedDownloadProgress(float progress) {
				sendProgressUpdate(progress, tempTag);
			}

			@Override
			public void invocationDidFinish(EPOCWebServiceInvocation invocation, EPOCWebServiceInvocationEventType eventType, Throwable e) {

			}
		};

		urlInvocation.setDelegate(delegate);
		try {
			// results stays null unless the blocking request reports success.
			if (urlInvocation.makeSynchronousRequest()) {
				results = urlInvocation.responseString();
			}
		} catch (Exception e) {
			EPOCLogger.e(WebInvocationService.class.getSimpleName(), "Error while invoking url in invokeUrl()", e);
		}
		return results;
	}

	private void sendResponse(String results, String tag) {
		Intent localIntent = new Intent(WEB_SERVICE_RESPONSE);
		localIntent.putExtra(RESPONSE_EXTRA, results);
		localIntent.putExtra(TAG, tag);

		STAppControl appControl = STAppControl.getInstance();
		if (appControl != null)
			LocalBroadcastManager.getInstance(appControl.getContext()).sendBroadcast(localIntent);
	}
}

/*
 * Uploads the attachment of a message as a multipart photo post and hands the server's reply to
 * the shared response path. send checks that the segments contain an attachment, registers this
 * uploader as a network receiver, builds the URL and starts an asynchronous post. The inner
 * handler unregisters the uploader when the post ends and only then processes the reply, so
 * registration in send and unregistration in the handler must pair up. Subclasses supply the URL
 * and response handling.
 */
package com.melsanex.stm.io.net.messages;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.internal.http.multipart.MultipartEntity;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.util.STMUtil;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;

public abstract class PhotoUploader extends NetReqMessages{

    /**
     * Segments of the message being sent; only the first segment typed "attachment" is used.
     */
    List<STMessageSegment> mSegments;
    
    

    public PhotoUploader(List<STMessageSegment> segments) {
        mSegments = segments;
    }

    @Override
    public void send() {
        if (mSegments == null || mSegments.isEmpty()) {
            EPOCLogger.e("Bad parameters in call for upload photo");
            return;
        }
        String filename = getAttachmentFilename();
        if (null==filename)
        {
            EPOCLogger.e("Bad parameters in call for upload photo, no filename");
            return;
        }
        
        
        try {
            // Registration comes before the upload so that the handler's unregister call can
            // succeed; each early exit after this point unregisters again.
            STAppControl.getInstance().registerNetworkReceiver(this);
            
            URL url = makeUrl();
            invokeMultipartUpload(url, filename);
        } catch (JSONException e) {
            EPOCLogger.e("Failed to make an url for Upload Photo Network Request", e);
            STAppControl.getInstance().unregisterNetworkReceiver(this);
        }
    }
    
    private static String multipost(String urlString, MultipartEntity reqEntity) {
    	String responseBody = null;
        try {
        	
        	
        	HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument( new URL(urlString).openConnection() );
            con.setReadTimeout(10000 /*milliseconds*/);
            con.setConnectTimeout(15000 /* milliseconds */);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Connection", "Keep-Alive");
            con.addRequestProperty("Content-length", "" + reqEntity.getContentLength());
            con.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());

            OutputStream os = con.getOutputStream();
            reqEntity.writeTo(con.getOutputStream());
            os.close();
            con.connect();

            int code = con.getResponseCode();
            if (code == 200) {
                responseBody = readStream(con.getInputStream());
            }
         
        } catch (Exception e) {
            Log.e("TAG", "multipart post error " + e + "(" + urlString + ")");
        }
		return responseBody;
    }

    private static String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    private void invokeMultipartUpload(URL url,
            String filename) {
        String urlToUse = url.toString();
        EPOCLogger.d( "Multipart upload: " + urlToUse );

        
        // Get image to be posted with the current message action
        File iStreamOrg = new File(filename);
        EPOCLogger.d("Uploading: " + filename + ", filesize: " + iStreamOrg.length());
        
        // A missing file ends the upload with only a log line and an unregister, so no response is
        // processed.
        if (iStreamOrg.exists()) {

            RequestParams params = new RequestParams();
            
            // The file is read through the security manager's cipher stream and posted under the
            // part name "photo" with content type image/jpeg.
            InputStream istream = STAppControl.getInstance().getSecurityManager().startCipherInputStream(iStreamOrg.getAbsolutePath()  );  
            params.put("photo", istream, iStreamOrg.getName(), "image/jpeg");
            AsyncHttpClient client;
            
        	// Non-production builds construct the client with explicit ports 80 and 443;
        	// production builds use the default constructor.
        	if(!STMUtil.isProductionBuild(STAppControl.getInstance().getContext())) {
        		client = new AsyncHttpClient(false, 80, 443);
            }
            else {
            	client = new AsyncHttpClient();	
            }
        	// The post runs asynchronously, so this method returns before any response and the
        	// handler does the rest.
        	client.post(urlToUse, params, new PhotoUploadResponseHandler());
            
            try {
            	istream.close();  
				
			} catch (IOException e) {
				EPOCLogger.e("Exception: " + e);
			}
        } else {
        	EPOCLogger.e("photo", "Image to be uploaded doesn't exist");
        	STAppControl.getInstance().unregisterNetworkReceiver(this);
        }
    }

    public class PhotoUploadResponseHandler extends AsyncHttpResponseHandler {
    	
    	/**
    	 * Processing happens only when unregistering this uploader returns true, which ties each
    	 * reply to the registration made in send.
    	 */
    	private void handleResponse(byte[] responseBody) {
    		if (STAppControl.getInstance().unregisterNetworkReceiver(PhotoUploader.this)) {
	    		
    			try {
    				// A null body is treated as a network error and routed to handleEmptyResponse
    				// instead of the normal response processing.
    				if (null == responseBody) {
    					EPOCLogger.e("NetReqUploadPhoto: network error");
    					handleEmptyResponse();
    				} else {
	    				// The body is decoded as UTF-8 before being processed on the response
	    				// thread.
	    				String responseStr = new String(responseBody, "UTF-8");
	    				EPOCLogger.d( "Multipart upload response: " + responseStr );
	    				processResponseOnThread(responseStr);
    				}
	    			
				} catch (UnsupportedEncodingException e) {
					EPOCLogger.e("Cannot parse response from upload photo", e);
				} 
			}
    	}
    	
    	@Override
    	public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
    		handleResponse(responseBody);
    	}
    	
		/**
		 * Failures go through the same path as successes, so a failed request that still returned
		 * a body is processed like a normal reply.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
			EPOCLogger.e( "Multipart upload failure: " + statusCode );
			EPOCLogger.e( "Error: " + error );
			handleResponse(responseBody);
		}
    	
    }
    
    /**
     * Returns the filename of the first segment whose fragment type is "attachment", or null when
     * none is, which makes send stop before any network work.
     */
    protected String getAttachmentFilename() {
        for (STMessageSegment segment : mSegments ) {
            if (segment.getFragmentType().equals("attachment")) {
                return segment.getFilename();
            }
        }
        return null;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
	}



}

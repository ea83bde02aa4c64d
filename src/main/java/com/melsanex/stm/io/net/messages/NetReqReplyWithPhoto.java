/*
 * Posts a reply with a photo attachment to a thread. It builds on PhotoUploader, which supplies
 * mSegments and the attachment filename. On success processResponse stores the server's
 * newMessageId against the draft, sets state 2 and starts a sync. Every failure sets state 4. In
 * both cases updateDraftReply also links the draft's photo entry to the real message id.
 * saveDraftReply stores the reply as a draft and rebuilds an encrypted preview of the attached
 * photo.
 */
package com.melsanex.stm.io.net.messages;

import android.graphics.Bitmap;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.sqllite.STDataManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqReplyWithPhoto extends PhotoUploader {

	private static final String ACTION = "addAttachmentToThread";

	int mDraftId = -1;
	int mRealMessageId = -1;

	private int mThreadId;

	/**
	 * Both constructors set the same fields; only the argument order differs.
	 */
	public NetReqReplyWithPhoto(int draftId, int threadId,
			ArrayList<STMessageSegment> segments) {
		super(segments);
		mThreadId = threadId;
		mDraftId = draftId;
		// Lets processResponse run on a null response so the draft can be set to state 4.
		setCanProcessEmptyResponse(true);
	}

	public NetReqReplyWithPhoto(int threadId,
			ArrayList<STMessageSegment> segments, int draftId) {
		super(segments);
		mThreadId = threadId;
		setCanProcessEmptyResponse(true);

		mDraftId = draftId;
	}

	private void updateDraftReply(int newState) {
		STDataManager db = STAppControl.getInstance().getDatabase();

		db.updateDraftMessageRealId(mDraftId, mRealMessageId);
		db.updateDraftMessageState(mDraftId, newState);
		// The photo key is the draft id with "draft" appended, so draft 12 gives "12draft". On
		// failure paths the real id written is -1.
		db.setPhotoRealId(mDraftId + "draft",
				mRealMessageId);
	}

	@Override
	public URL makeUrl() throws JSONException {
		URL url = null;
		JSONObject data = new JSONObject();
		JSONArray segmentsData = new JSONArray();
		for (int i = 0; i < mSegments.size(); ++i) {
			segmentsData.put(mSegments.get(i).getJSONObject());
		}

		data.put("body", segmentsData);
		data.put("threadId", String.valueOf(mThreadId));

		url = buildMsgUrlWithData(ACTION, data);
		return url;
	}

	@Override
	public Object processResponse(String msgResponseString) {
		// Reset first so an earlier id is not written by a failure path.
		mRealMessageId = -1;
		ReplyResult result = null;
		JSONObject data = null;
		int errCode = 65;

		if (null != msgResponseString) {
			try {
				JSONObject json = new JSONObject(msgResponseString);
				data = json.getJSONObject("data");
				errCode = toAppCode(data.getInt("errcode"));
				if (errCode == 0) {
					
					result = new ReplyResult();
					int msgId = data.getInt("newMessageId");
					if(msgId != -1) {
						mRealMessageId = msgId;
						updateDraftReply(2);
		
						STAppControl.getInstance().performSync(true, false, false);
						result.setMessageId(msgId);
					} else {
						errCode = 65;
						updateDraftReply(4);
					}
					result.setErrorCode(errCode);
				} else {
					// Here any nonzero server code is replaced by 65, unlike the plain reply
					// request.
					errCode = 65;
					updateDraftReply(4);
				}
			} catch (JSONException e) {
				EPOCLogger
						.e("NetReqReplyWithPhoto",
								"JSON parsing error while processing response in processResponse()",
								e);
				updateDraftReply(4);
				errCode = 65;
			}
		} else {
			// For a null response errCode stays 65; no network-specific code is set.
			updateDraftReply(4);
		}

		setAppErrorCode(errCode);

		return result;
	}

	private int saveDraftReply(int state) {
		STDataManager db = STAppControl.getInstance().getDatabase();
		// Stays -1 if createDraftReply throws. The preview is still rebuilt and is then registered
		// under "-1".
		int dbId = -1;
		try {
			dbId = db.createDraftReply(mThreadId, mDraftId, 
					mSegments,
					state, mRealMessageId);
		} catch (EPOCException e) {
			EPOCLogger.e("Failed to save reply to drafts");
		}
		
		// Re-create the encrypted preview of the attached photo for the draft.
		String attachedPhotoFilename = getAttachmentFilename();
        // Drops the extension before adding the preview suffix. For example, "/p/img7.enc" becomes
        // "/p/img7_preview.jpg". The filename must contain a dot; otherwise lastIndexOf returns -1
        // and substring throws.
        String attachedCompressedFilename = attachedPhotoFilename.substring(0, attachedPhotoFilename.lastIndexOf("."));
        File previewFile = new File(attachedCompressedFilename + "_preview.jpg");
        // Any old preview is removed before a new encrypted one is written to the same path.
        if (previewFile.exists()) {
            previewFile.delete();
        }
        Bitmap compressedPhoto = STAppControl.getInstance().getPhotoManager().decodeEncryptedPhoto(attachedPhotoFilename, true);
        STAppControl.getInstance().getPhotoManager().encryptPhoto(compressedPhoto, previewFile);
        try {
            // Registers the preview path and the full photo path under the draft's database id.
            STAppControl.getInstance().getPhotoManager().updatePhoto(String.valueOf(dbId), previewFile.getAbsolutePath(), attachedPhotoFilename);
        } catch (EPOCException e) {
            EPOCLogger.e("photo", "Could not create photo for draft reply");
        }
		return dbId;
	}

	private void deleteDraftReply(int draftId) {
		
	}

	@Override
	public boolean canRetry() {
		return false;
	}

	/**
	 * Holds the app error code and the new message id for the caller. It is a separate type from
	 * NetReqReply.ReplyResult.
	 */
	static public class ReplyResult {
		int errorCode;
		int messageId;

		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getMessageId() {
			return messageId;
		}

		public void setMessageId(int messageId) {
			this.messageId = messageId;
		}
	}

	@Override
	protected boolean persistOnAppExit() {
		return true;
	}
}

/*
 * Holds one unsent message thread (participant ids, a subject and ordered text segments) and keeps
 * it as a JSON file named draftMessageThread under the user data directory. saveToFile writes the
 * participants, the body as each segment's own JSON object, and the subject. getDraftFromStorage
 * parses the same three keys back into a new instance, and clearDraftMessageFile deletes the file.
 * All three resolve their location through getFilePath, so they always act on the same single
 * file, and each does nothing when no user data directory is available.
 */
package com.melsanex.stm.data.model;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.epocfilemanager.EPOCFileManager;
import com.melsanex.epocutil.EPOCFileUtils;
import com.melsanex.logger.EPOCLogger;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STDraftMessageThread {

	int[] participants;
	String subject;
	ArrayList<STMessageSegment> messageSegments;
	
	public STDraftMessageThread(int[] participants, String subject, ArrayList<STMessageSegment> messageSegments){
		this.participants = participants;
		this.subject = subject;
		this.messageSegments = messageSegments;
	}
	
	public int[] getParticipants(){
		return participants;
	}
	public String getSubject(){
		return subject;
	}
	public ArrayList<STMessageSegment> getMessageSegments(){
		return messageSegments;
	}
	/**
	 * Joins the segment texts in list order with no separator, so two segments "Hi " and "there"
	 * give "Hi there".
	 */
	public String getBody(){
		StringBuilder str = new StringBuilder();
		for(int i=0;i<messageSegments.size();i++){
			str.append(messageSegments.get(i).getSegmentText());
		}
		return str.toString();
	}
	/**
	 * Returns false when there is no user data directory or when building the JSON or writing the
	 * file fails, and otherwise returns whatever saveStringToFile reports. Both participants and
	 * messageSegments must be non-null, because their sizes are read without checks.
	 */
	public boolean saveToFile(){
		String filePath = getFilePath();
		
		if(filePath != null){
			JSONObject jsonDraft = new JSONObject();
			JSONArray participantsArray = new JSONArray();
			for(int i=0;i<participants.length;i++){
				participantsArray.put(participants[i]);
			}
			
			try {
				jsonDraft.put("participants", participantsArray);
				JSONArray bodyContents = new JSONArray();
				for(int i=0;i<messageSegments.size();i++){
					bodyContents.put(messageSegments.get(i).getJSONObject());
				}
				jsonDraft.put("body", bodyContents);
				// The subject key is always written, with null stored as an empty string, so
				// getDraftFromStorage's getString("subject") finds it on reload.
				if(subject!=null)
					jsonDraft.put("subject", subject);
				else
					jsonDraft.put("subject", "");
				return EPOCFileUtils.saveStringToFile(filePath, jsonDraft.toString());
			} catch (JSONException e) {
				EPOCLogger.e(" Failed to save the Draft to the File : "+ e);
				return false;
			} catch (IOException e) {
				EPOCLogger.e(" IOException while saving the Draft to the File : "+ e);
				return false;
			}
		}
		
		return false;
		
	}
	/**
	 * A failed delete is only logged, so callers get no signal. When the directory is unavailable
	 * the method returns without doing anything.
	 */
	public static void clearDraftMessageFile(){
		String filePath = getFilePath();
		
		if(filePath != null){
			try {
				EPOCFileUtils.deleteFile(filePath);
			} catch (IOException e) {
				EPOCLogger.e("Failed to clear the Draft Files " + e);
			}
		}
		
	}
	/**
	 * Returns null when there is no path or the file is missing or empty. Malformed JSON, or a
	 * missing participants, subject or body key, is rethrown as EPOCJSONException.
	 */
	public static STDraftMessageThread getDraftFromStorage() throws EPOCException{
		
		STDraftMessageThread draftMessage = null;
		String filePath = getFilePath();
		
		if(filePath!=null){
			String fileData = EPOCFileUtils.readFileToString(filePath);
			if(fileData!=null && fileData.length()>0){
				try {
					JSONObject draftToAnalyze = new JSONObject(fileData);
					JSONArray participants = draftToAnalyze.getJSONArray("participants");
					// Starts as an empty array so the constructor never receives null for
					// participants.
					int[] participantsIds = new int[0];
					
					if(participants!=null){
						participantsIds = new int[participants.length()];
						
						for(int i=0;i<participants.length();i++){
							participantsIds[i] = participants.getInt(i);
						}
					}
					
					String draftSubject = draftToAnalyze.getString("subject");
					JSONArray draftBody = draftToAnalyze.getJSONArray("body");
					ArrayList<STMessageSegment> draftBodySegments = new ArrayList<STMessageSegment>();
					if(draftBody!=null){
						for(int i=0;i<draftBody.length();i++){
							JSONObject bodyObject = draftBody.getJSONObject(i);
							// Body array order becomes the segment list order, with the array
							// index passed along as the second argument.
							draftBodySegments.add(STMessageSegment.objectFromJSON(-1, i, bodyObject));
						}
					}
					draftMessage = new STDraftMessageThread(participantsIds, draftSubject, draftBodySegments);
					
				} catch (JSONException e) {
					throw new EPOCJSONException(e, 0, "STDraftMessageThread", "getDraftFromStorage");
				}
			}
		}
		
		return draftMessage;
		
	}
	
	/**
	 * Appends "/draftMessageThread" to the user data directory. It yields null when that directory
	 * is null, and every caller then skips its file work.
	 */
	private static String getFilePath(){
		String fileDirectory = EPOCFileManager.epocUserDataDirectory();
		if(fileDirectory!=null){
			fileDirectory = fileDirectory + "/draftMessageThread";
		}
		return fileDirectory;
	}
}

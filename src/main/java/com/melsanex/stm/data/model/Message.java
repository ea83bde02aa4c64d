/*
 * Builds a message by filling the inherited STMessage fields, either from a server JSON object or
 * from stored values with explicit state and draft flags. The JSON factory goes through the
 * five-argument constructor, so every parsed message starts synced and is not a draft. Sender
 * names can only be resolved after setParticipants has supplied a list; until then getSenderName
 * returns an empty string.
 */
package com.melsanex.stm.data.model;

import com.melsanex.epocexception.EPOCJSONException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends STMessage {


    /**
     * Stays null until setParticipants is called, because no constructor assigns it.
     */
    private ArrayList<STParticipant> participants;

    /**
     * Server messages are taken as already synced and never as drafts or draft threads.
     */
    public Message(int  messageId,
                   int  messageThreadId,
                   int  senderId,
                   String  sentDate,
                   ArrayList<STMessageSegment> segments){
        this.messageId = messageId;
        this.messageThreadId = messageThreadId;
        this.senderId = senderId;
        this.sentDate = sentDate;
        this.segments = segments;
        this.state = STDataConstants.MessageStates.STATE_SYNCED;
        this.isDraft = false;
        this.isDraftThread = false;
    }

    /**
     * Takes integer flags, such as stored columns, where any nonzero value counts as true; for
     * example, isDraft of 2 gives a draft.
     */
    public Message(int  messageId,
                   int  messageThreadId,
                   int  senderId,
                   String  sentDate,
                   ArrayList<STMessageSegment> segments,
                   int state,
                   int isDraft,
                   int isDraftThread){
        this.messageId = messageId;
        this.messageThreadId = messageThreadId;
        this.senderId = senderId;
        this.sentDate = sentDate;
        this.segments = segments;
        this.isDraft = ( isDraft != 0);
        this.isDraftThread = (isDraftThread!= 0);
        this.state = state;
    }

	public Message(int messageId,
				   int messageThreadId,
				   int senderId,
				   String sentDate,
				   ArrayList<STMessageSegment> segments,
				   int state,
				   boolean isDraft,
				   boolean isDraftThread){
		this.messageId = messageId;
		this.messageThreadId = messageThreadId;
		this.senderId = senderId;
		this.sentDate = sentDate;
		this.segments = segments;
		this.isDraft = isDraft;
		this.isDraftThread = isDraftThread;
		this.state = state;
	}

    public void setParticipants(ArrayList<STParticipant> participants) {
        this.participants = participants;
    }

    /**
     * The thread id comes from the caller, not from the JSON. Missing id or sender values become
     * 0, and a missing sentDate becomes an empty string through the opt calls.
     */
    public static Message objectFromJSONObject(int messageThreadId,JSONObject json) throws EPOCJSONException,JSONException{

        return new Message( json.optInt("id"),
                            messageThreadId,
                            json.optInt("sender"),
                            json.optString("sentDate"),
                            STMessageSegment.arrayListFromJSONObject(messageThreadId, json.optJSONArray("body")));
    }

    @Override
    public String getSenderName(boolean abbreviateLastName) {
        // Matches on senderId. With no participant list, or with no participant having that id,
        // the result is an empty string.
        if(participants != null) {
            for (STParticipant p : participants) {
                if (p.userId == senderId) {
                    String name = p.firstName;
                    String lastName = p.lastName;
                    if (lastName != null && !lastName.isEmpty()) {
                        if(abbreviateLastName){
                            // Abbreviation keeps only the first character of the last name, so the
                            // result is the first name, a space and one letter.
                            name += (" " + lastName.substring(0, 1));
                        }else{
                            name += (" " + lastName);
                        }
                    }
                    return name;
                }
            }
        }
        return "";
    }

    @Override
	public ArrayList<STMessageSegment> getMessageSegments(){ 
		return segments;
	}

    @Override
    public String toString() {
        StringBuilder retVal = new StringBuilder();
        retVal.append("Message>>").append(messageId).append(" MessageSegments: ").append(segments);
        return retVal.toString();
    }
}

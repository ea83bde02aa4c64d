/*
 * Models a message thread together with its participants and participantSelf, the current user's
 * own participant entry. Instances come from objectFromJSONObject, which uses the sixteen-argument
 * constructor, or from the fourteen-argument constructor, which delegates to the superclass and
 * starts with an empty participant list. The display methods match participant user ids against
 * the sender or current-user ids. compareTo orders threads from newest to oldest last message.
 * Unsubscribing sends a network request whose map ties the thread id to the last message id.
 */
package com.melsanex.stm.data.model;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.messages.NetReqUnsubscribe;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageThread extends STMessageThread implements Comparable<MessageThread>{

    /**
     * The name methods cast each element to Participant, so this list must hold Participant
     * instances or those methods throw ClassCastException.
     */
    ArrayList<STParticipant> participants;
    int userId;

    @Override
    public int compareTo(MessageThread another) {

        // Parses both date strings again on every comparison.
        Date another_date = STDataManager.stringDateToDate(another.getLastMessageDate());
        Date this_date = STDataManager.stringDateToDate(this.lastMessageDate);
        // Compares the other thread's date against this thread's date, which reverses the natural
        // order so that a sort puts the newest last message first.
        return another_date.compareTo(this_date);
    }

    /**
     * Assigns the inherited fields directly after the implicit no-argument super call.
     * participants is a raw list, matching what Participant.arrayListFromJSONArray returns.
     */
    public MessageThread(int threadId,
                         int userId,
                         String subject,
                         int lastMessageId,
                         String lastMessageDate,
                         String lastMessageShortBody,
                         int lastNormalMessageId,
                         String lastNormalMessageDate,
                         String lastNormalMessageShortBody,
                         int createdBy,
                         int threadTypeId,
                         int lastNormalMessageSenderId,
                         int normalMessageCount,
                         int messageCount,
                         Participant participantSelf,
                         ArrayList participants) {
        this.threadId = threadId;
        this.userId = userId;
        this.subject = subject;
        this.lastMessageId = lastMessageId;
        this.lastMessageDate = lastMessageDate;
        this.lastMessageShortBody = lastMessageShortBody;
        this.lastNormalMessageId = lastNormalMessageId;
        this.lastNormalMessageDate = lastNormalMessageDate;
        this.lastNormalMessageShortBody = lastNormalMessageShortBody;
        this.createdBy = createdBy;
        this.participants = participants;
        this.participantSelf = participantSelf;
        this.threadTypeId = threadTypeId;
        this.lastNormalMessageSenderId = lastNormalMessageSenderId;
        this.normalMessageCount = normalMessageCount;
        this.messageCount = messageCount;
    }

    /**
     * This form starts this class's participants list empty and leaves participantSelf null.
     */
    public MessageThread(int threadId,
            int userId,
            String subject,
            int lastMessageId,
            String lastMessageDate,
            String lastMessageShortBody,
            int lastNormalMessageId,
            String lastNormalMessageDate,
            String lastNormalMessageShortBody,
            int createdBy,
            int threadTypeId,
            int lastNormalMessageSenderId,
            int normalMessageCount,
            int messageCount) {
    	// Passes every value to the superclass, then sets this class's own userId and participants
    	// fields, which are declared here.
    	super(threadId,
    	  		userId,
    	  		subject,
    	  		lastMessageId,
    	  		lastMessageDate,
    	  		lastMessageShortBody,
    	  		lastNormalMessageId,
    	  		lastNormalMessageDate,
    	  		lastNormalMessageShortBody,
    	  		createdBy,
    	  		threadTypeId,
    	  		lastNormalMessageSenderId,
    	  		normalMessageCount,
    	  		messageCount);
        // Sets this class's own userId field, which is the one getUserId returns.
        this.userId = userId;
        this.participants = new ArrayList<STParticipant>();
    }

    public static MessageThread objectFromJSONObject(JSONObject json) throws JSONException  {

        // getJSONObject and getJSONArray throw JSONException when participantSelf or participants
        // is missing. The opt calls instead fall back to 0 or an empty string.
        JSONObject participantSelf= json.getJSONObject("participantSelf");
        MessageThread messageTheadObject = new MessageThread(
                json.optInt("id"),
                json.optInt("userId"),
                getJsonString(json, "subject"),
                json.optInt("lastMessageId"),
                json.optString("lastMessageDate"),
                json.optString("lastMessageShortBody"),
                json.optInt("lastNormalMessageId"),
                json.optString("lastNormalMessageDate"),
                json.optString("lastNormalMessageShortBody"),
                json.optInt("createdBy"),
                json.optInt("threadTypeId"),
                json.optInt("lastNormalMessageSenderId"),
                json.optInt("normalMessageCount"),
                json.optInt("messageCount"),
                Participant.objectFromJSON(participantSelf),
                Participant.arrayListFromJSONArray(json.getJSONArray("participants")));

        return messageTheadObject;
    }


    public int getUserId(){
        return userId;
    }

    @Override
    public int getThreadId() {
        return threadId;
    }

    @Override
    public int getParticipantCount(){
        // Requires a non-null participants list.
        return participants.size();
    }


    public ArrayList<STParticipant> getParticipantsArrayList(){
        return participants;
    }


    @Override
    public String getParticipantNames(boolean include_last_name_initial, boolean exclude_self){

        StringBuilder participantNames = new StringBuilder();
        // The current user id stays 0 when there is no authenticated user, so exclude_self then
        // drops only participants whose userId is 0. Integer.parseInt throws if userID is not
        // numeric.
        STUser currentUser = STUser.getCurrentUser();
        int currentUserId = 0;

        if (currentUser != null && currentUser.authenticated()) {
            currentUserId = Integer.parseInt(currentUser.userID());
        }

        for (int i = 0; i < participants.size(); i++) {

            Participant tempParticipant = (Participant) participants.get(i);

            //if this is the self skip if requested
            if (!exclude_self || (exclude_self && tempParticipant.userId != currentUserId)) {

                // The separator goes only before the second and later names, which gives "A, B"
                // with no leading or trailing comma.
                if (participantNames.length() > 0) {
                    participantNames.append(", ");
                }
                participantNames.append(tempParticipant.getFullName(include_last_name_initial));
            }
        }
        return participantNames.toString();
    }

    @Override
    public Date getLastNormalMessageDateObject(){
        // Parses the stored string on each call; no Date object is kept.
        return STDataManager.stringDateToDate(lastNormalMessageDate);
    }

    @Override
    public String getLastMessageSenderName(boolean abbreviate){
        int userCount = 0;
        // A null list counts as empty, so the result is an empty string. The lookup uses
        // lastNormalMessageSenderId, not the sender of the overall last message.
        if(participants != null) userCount = participants.size();
        // find the particpant with the sender
        for (int i =0; i < userCount; i++){
            Participant p = (Participant) participants.get(i);
            if(lastNormalMessageSenderId == p.userId){
                return p.getFullName(abbreviate);
            }
        }

        return "";
    }

    /**
     * Returns list of Colleague objects.
     * Will fetch from DB except for newly created thread's users, they are not stored in DB yet.
     * @param abbreviated - recipient's last name abbreviated or not
     * @throws EPOCException
     */
    @Override
    public ArrayList<STColleague> getColleagues(boolean abbreviated) throws EPOCException{
        ArrayList<STColleague> cList = new ArrayList<STColleague>();
        STDataManager db = STAppControl.getInstance().getDatabase();
        for(STParticipant participant : participants){
            // participantSelf must be non-null here. The current user is left out by comparing ids
            // against it.
            if(participant.getUserId() != participantSelf.getUserId()){
                STColleague colleague = db.getColleague(participant.getUserId());
                if(colleague == null){
                    colleague = participant.getColleagueObject();
                }
                cList.add(colleague);
            }
        }
        return cList;
    }

    /**
     * attempts to un-subscribe from the current thread (last message Id)
     *
     * @throws EPOCException
     */
    @Override
    public boolean unsubscribeFromThisThread() throws EPOCException{

        // Builds a one-entry map with the same shape that getThreadAndLastMessageIdMap returns.
        // The method returns true whenever send completes without throwing.
        HashMap<Integer, Integer> unsubMap = new HashMap<Integer, Integer>();
        unsubMap.put(threadId, lastMessageId);
        NetReqUnsubscribe unsubObj = new NetReqUnsubscribe(unsubMap);
        unsubObj.send();
        return true;
    }

    /**
     * @return Map < threadId, lastMessageId>
     */
    @Override
    public  HashMap<Integer, Integer> getThreadAndLastMessageIdMap(){
        // Holds exactly one entry, keyed by this thread's id.
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(threadId, lastMessageId);
        return map;
    }

    @Override
    public boolean isUnsubscribed() {
        // Dereferences participantSelf without a null check, unlike isUnread, which returns false
        // when participantSelf is null.
        return participantSelf.unsubscribed != 0 ? true : false;
    }

    @Override
    public boolean hasSubscribedParticipants() {
        // Adds no behaviour of its own; the superclass decides the result.
        return super.hasSubscribedParticipants();
    }

    @Override
    public ArrayList<STParticipant> getParticipants() {
        return participants;
    }

    @Override
    public boolean isUnread() {
       return participantSelf != null && participantSelf.unread != 0;
    }

    @Override
    public String toString() {

        // Joins the date and the short body with no separator between them.
        return lastMessageDate + lastMessageShortBody;
    }
}

/*
 * Builds participant records from JSON in two shapes. The full shape, used for a thread's
 * participant list, carries names, wipe and retention settings. The reduced shape, used for the
 * self entry, adds notificationOn but has no names. JSON booleans for unsubscribed and unread are
 * stored as the ints 1 and 0. getFullName builds display names from firstName and lastName, with
 * an option to shorten the last name to one letter.
 */
package com.melsanex.stm.data.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Participant extends STParticipant{

    /**
     * Only the first constructor sets wipeEnabled and retainDays; the second leaves both at 0.
     */
    int wipeEnabled;
    int retainDays;

    public Participant(int id,
                       int userId,
                       int lastMessageIdRead,
                       int deleted_obsolete,
                       int unsubscribed,
                       String firstName,
                       String lastName,
                       int wipeEnabled,
                       int retainDays,
                       int unread){
        Id = id;
        this.userId = userId;
        this.lastReadMessageId = lastMessageIdRead;
        this.deletedObsolete = deleted_obsolete;
        this.unsubscribed = unsubscribed;
        this.firstName = firstName;
        this.lastName = lastName;
        this.wipeEnabled = wipeEnabled;
        this.retainDays = retainDays;
        this.unread = unread;
    }

    /**
     * Assigns no names, so getFullName on such an object depends on setFirstName and setLastName
     * being called first.
     */
    public Participant(int id,
                       int userId,
                       int unread,
                       int lastReadMessageId,
                       int unsubscribed,
                       Boolean notificationOn) {
        Id = id;
        this.userId = userId;
        this.unread = unread;
        this.lastReadMessageId = lastReadMessageId;
        this.unsubscribed = unsubscribed;
        this.notificationOn = notificationOn;
    }


    /**
     * A null array gives an empty list. getJSONObject throws JSONException if an element is not an
     * object.
     */
    public static ArrayList arrayListFromJSONArray(JSONArray jarray) throws JSONException {

        JSONObject jobj;

        ArrayList participants = new ArrayList();

        int count = 0;
        if(jarray != null){
            count = jarray.length();
        }
        for(int i=0; i < count; i++){

            jobj = jarray.getJSONObject(i);

            Participant participant = new Participant(
                    jobj.optInt("id"),
                    jobj.optInt("userId"),
                    jobj.optInt("lastMessageIdRead"),
                    jobj.optInt("deleted-obsolete"),
                    jobj.optBoolean("unsubscribed") ? 1 : 0,
                    jobj.optString("firstName"),
                    jobj.optString("lastName"),
                    jobj.optInt("wipeEnabled"),
                    jobj.optInt("retainDays"),
                    jobj.optBoolean("unread") ? 1 : 0
                    );

            participants.add(participant);
        }

        return participants;
    }

    /**
     * unread comes before lastMessageIdRead here, matching the second constructor's parameter
     * order. optBoolean never yields null, so notificationOn is always set.
     */
    public static Participant objectFromJSON ( JSONObject json) throws JSONException{
        return new Participant(
                json.optInt("id"),
                json.optInt("userId"),
                json.optBoolean("unread") ? 1 : 0,
                json.optInt("lastMessageIdRead"),
                json.optBoolean("unsubscribed") ? 1 : 0,
                json.optBoolean("notificationOn")
                );
    }

    @Override
    public int getUserId(){
        return userId;
    }

    public void setFirstName(String firstName) {
        this.firstName=firstName;
    }

    public void setLastName(String lastName) {
        this.lastName=lastName;
    }

    /**
     * With the initial option, the result is firstName, a space and the first character of
     * lastName, or just firstName when lastName is empty. Without the option, the space and the
     * full last name are always appended. The first branch needs a non-null lastName.
     */
    public String getFullName(boolean include_last_name_initial) {
        String fullName;
        if(include_last_name_initial){
            if(lastName.length() > 0){
                fullName=firstName + " " + lastName.substring(0, 1);
            }
            else {
                fullName=firstName;
            }
        }
        else {
            fullName=firstName + " " + lastName;
        }

        return fullName;
    }
}

/*
 * Holds one encounter's visit name, provider name and phone, type, summary and two dates. fromJSON
 * builds an encounter from a per-encounter object, while STFacesheet.fromJSON fills one through
 * the setters from flat keys. The two paths set different fields: fromJSON here never sets the
 * summary, and the facesheet path never sets the type.
 */
package com.melsanex.stm.data.model;

import java.util.Date;

import org.json.JSONObject;

public class STFacesheetEncounter {

    private String encountervisitname;
    private Date lastUpdated;
    private String providerfirstname;
    private String providerlastname;
    private String providerphone;
    private Date encounterDate;
    private String encounterType;
    private String encounterSummary;

    /**
     * A null object yields an encounter with every field null. Otherwise, missing string keys
     * become "". Because stringToDate cannot parse "", a missing lastupdated or encounterdate
     * becomes the current time rather than null.
     */
    public static STFacesheetEncounter fromJSON(JSONObject jsonObject) {
        STFacesheetEncounter encounter = new STFacesheetEncounter();
        if (jsonObject != null) {
            encounter.setLastUpdated(
                    STFacesheet.stringToDate(jsonObject.optString("lastupdated", ""))
            );

            encounter.setEncountervisitname(
                    jsonObject.optString("encountervisitname", "")
            );

            encounter.setProviderfirstname(
                    jsonObject.optString("providerfirstname", "")
            );

            encounter.setProviderlastname(
                    jsonObject.optString("providerlastname", "")
            );

            encounter.setProviderphone(
                    jsonObject.optString("providerphone", "")
            );

            encounter.setEncounterType(
                    jsonObject.optString("encountertype", "")
            );

            encounter.setEncounterDate(
                    STFacesheet.stringToDate(jsonObject.optString("encounterdate", ""))
            );
        }
        return encounter;
    }

    public String getEncountervisitname() {
        return encountervisitname;
    }

    public void setEncountervisitname(String encountervisitname) {
        this.encountervisitname = encountervisitname;
    }

    public String getProviderfirstname() {
        return providerfirstname;
    }

    public void setProviderfirstname(String providerfirstname) {
        this.providerfirstname = providerfirstname;
    }

    public String getProviderlastname() {
        return providerlastname;
    }

    public void setProviderlastname(String providerlastname) {
        this.providerlastname = providerlastname;
    }

    public String getProviderphone() {
        return providerphone;
    }

    public void setProviderphone(String providerphone) {
        this.providerphone = providerphone;
    }

    public Date getEncounterDate() {
        return encounterDate;
    }

    public void setEncounterDate(Date encounterDate) {
        this.encounterDate = encounterDate;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getEncounterType() {
        return encounterType;
    }

    public void setEncounterType(String encounterType) {
        this.encounterType = encounterType;
    }

    public String getEncounterSummary() {
        return encounterSummary;
    }

    public void setEncounterSummary(String encounterSummary) {
        this.encounterSummary = encounterSummary;
    }
}

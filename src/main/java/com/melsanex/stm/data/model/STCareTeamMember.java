/*
 * Plain mutable holder for a care team member's recipient name and class description, postal
 * address, phone and fax, with getters and setters and no parsing or checks.
 */
package com.melsanex.stm.data.model;

/**
 * One care team member of a facesheet. The facesheet gives the whole recipient name, so the
 * split first, middle and last names stay null.
 */
public class STCareTeamMember {

    private String recipientName;
    /**
     * Stored as the setter receives it; nothing here limits it to a fixed set of values.
     */
    private String recipientClassDescription;
    private String firstName;
    private String middleName;
    private String lastName;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String phoneNumber;
    private String fax;

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getRecipientClassDescription() {
        return recipientClassDescription;
    }

    public void setRecipientClassDescription(String recipientClassDescription) {
        this.recipientClassDescription = recipientClassDescription;
    }

    /**
     * The split name fields are private and no method here assigns them, so these three getters
     * return null for every instance; use getRecipientName for the name.
     */
    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Address parts, phone and fax are kept as the strings given, so a zip such as "02134" keeps
     * its leading zero and any punctuation in numbers survives.
     */
    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }
}

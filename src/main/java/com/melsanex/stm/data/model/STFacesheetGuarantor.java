/*
 * Mutable holder for a facesheet guarantor's name, street address, email and phone, filled and
 * read only through its accessors, with no parsing or checks.
 */
package com.melsanex.stm.data.model;

/**
 * The guarantor of a facesheet. Fields stay null until set.
 */
public class STFacesheetGuarantor {

    /**
     * Each value is kept as passed, so a null argument leaves the field null.
     */
    private String firstName;
    private String lastName;
    private String street;
    private String city;
    private String state;
    private String zip;
    private String email;
    private String phoneNumber;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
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
     * Zip is a string, so a value such as "02134" keeps its leading zero.
     */
    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The phone number is kept exactly as set, with any spaces or punctuation it contains.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}

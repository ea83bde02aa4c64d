/*
 * Holds one facesheet patient. fromJSON fills the name, birth date, sex, age and age units from a
 * facesheet link object, and fills the patient and department ids only when that object has an
 * "inputMeta" object; the address, email and home phone are left for the setters.
 */
package com.melsanex.stm.data.model;

import org.json.JSONObject;

/**
 * The patient of a facesheet. Only fields that were set are non-null; age defaults to 0.
 */
public class STFacesheetPatient {

    private String patientId;
    private String departmentId;
    private String firstName;
    private String lastName;
    private String dob;
    private String sex;
    private int age;
    private String ageUnits;
    private String street;
    private String city;
    private String state;
    private String zip;
    private String email;
    private String homeTelephone;

    /**
     * Reads the keys of a facesheet link ("firstname", "lastname", "dob", "sex", "age",
     * "ageunits", and "inputMeta" for the ids). Missing strings become "".
     */
    public static STFacesheetPatient fromJSON(JSONObject jsonObject) {
        // A new instance starts with every string null and age 0, so any field that fromJSON does
        // not read keeps those values.
        STFacesheetPatient patient = new STFacesheetPatient();
        patient.setFirstName(jsonObject.optString("firstname"));
        patient.setLastName(jsonObject.optString("lastname"));
        // optString also turns non-string values into text, so a numeric "dob" of 19800101 becomes
        // "19800101".
        patient.setDob(jsonObject.optString("dob"));
        patient.setSex(jsonObject.optString("sex"));
        // optInt falls back to 0 for a missing or non-numeric value and truncates decimals, so
        // "42" and 42.7 both give 42.
        patient.setAge(jsonObject.optInt("age", 0));
        patient.setAgeUnits(jsonObject.optString("ageunits"));
        // optJSONObject returns null when "inputMeta" is absent or not an object; then patientId
        // and departmentId stay null rather than "".
        JSONObject inputMeta = jsonObject.optJSONObject("inputMeta");
        if (inputMeta != null) {
            patient.setPatientId(inputMeta.optString("enterprisePatientId"));
            patient.setDepartmentId(inputMeta.optString("departmentId"));
        }
        return patient;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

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

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * The number only makes sense together with getAgeUnits, which fromJSON reads from the same
     * object.
     */
    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getAgeUnits() {
        return ageUnits;
    }

    public void setAgeUnits(String ageUnits) {
        this.ageUnits = ageUnits;
    }

    public String getStreet() {
        return street;
    }

    /**
     * Street, city, state, zip, email and home phone are never set by fromJSON and stay null until
     * their setters are called.
     */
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

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHomeTelephone() {
        return homeTelephone;
    }

    public void setHomeTelephone(String homeTelephone) {
        this.homeTelephone = homeTelephone;
    }
}

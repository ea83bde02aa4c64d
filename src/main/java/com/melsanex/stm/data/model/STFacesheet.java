/*
 * Turns a facesheet JSON response into an in-memory patient summary: patient and guarantor
 * details, allergy, problem and medication name lists with their counts and last-update dates, one
 * encounter, insurances and care team members. fromJSON is the entry point. It reads the "output"
 * object and fills the model section by section, each in its own try block, so a malformed
 * allergies, problems or medications block is logged and skipped without stopping the rest. Dates
 * go through stringToDate, which returns the current time when a string does not parse. The rest
 * of the class is getters and setters over that parsed state.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;

import com.melsanex.logger.EPOCLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STFacesheet extends STSecureModel {

    /**
     * Flat holder for one element of the insurance array; fromJSON fills every field with
     * optString, so a missing key leaves an empty string rather than null.
     */
    public static class Insurance {
        public String idNumber;
        public String policyNumber;
        public String sequenceNumber;
        public String packageName;
    }

    /**
     * Stays 0 when the object is built by fromJSON or the no-argument constructor; only the
     * three-argument constructor sets it.
     */
    private int mId;

    /**
     * Null until set; fromJSON creates it only when demographics holds a patient-info object.
     */
    private STFacesheetPatient patient;

    private STFacesheetGuarantor guarantor;

    /**
     * False unless the output object carries the patient-photo key.
     */
    private boolean hasPhoto;

    /**
     * Counts come from their own count keys, not from the list sizes, and default to 0; they are
     * set even when the matching list is absent or fails to parse.
     */
    private int allergieCount;
    private int medicationCount;
    private int problemCount;

    /**
     * Starts false and fromJSON never touches it; only setNkda changes it.
     */
    private boolean nkda = false;

    /**
     * JSON keys are all lowercase, and JSONObject lookups are case-sensitive, so the response must
     * use these lowercase spellings (for example "demographics", not "DEMOGRAPHICS").
     */
    private static final String ALLERGIES = "allergies".toLowerCase();
    private static final String MEDICATIONSTIMESTAMP = "MEDICATIONSTIMESTAMP".toLowerCase();
    private static final String ENCOUNTERPROVIDERPHONE = "ENCOUNTERPROVIDERPHONE".toLowerCase();
    private static final String ENCOUNTERTIMESTAMP = "ENCOUNTERTIMESTAMP".toLowerCase();
    private static final String ENCOUNTERPROVIDERLASTNAME = "ENCOUNTERPROVIDERLASTNAME".toLowerCase();
    private static final String ENCOUNTERSUMMARY = "ENCOUNTERSUMMARY".toLowerCase();
    private static final String MEDICATIONS = "MEDICATIONS".toLowerCase();
    private static final String PROBLEMS = "PROBLEMS".toLowerCase();
    private static final String PROBLEMSTIMESTAMP = "PROBLEMSTIMESTAMP".toLowerCase();
    private static final String ALLERGIESTIMESTAMP = "ALLERGIESTIMESTAMP".toLowerCase();
    private static final String ENCOUNTERVISITNAME = "ENCOUNTERVISITNAME".toLowerCase();
    private static final String ENCOUNTERDATE = "ENCOUNTERDATE".toLowerCase();
    private static final String ENCOUNTERPROVIDERFIRSTNAME = "ENCOUNTERPROVIDERFIRSTNAME".toLowerCase();
    private static final String DEMOGRAPHICS = "DEMOGRAPHICS".toLowerCase();
    private static final String GUARANTORINFO = "GUARANTORINFO".toLowerCase();
    private static final String ZIP = "ZIP".toLowerCase();
    private static final String CITY = "CITY".toLowerCase();
    private static final String LASTNAME = "LASTNAME".toLowerCase();
    private static final String FIRSTNAME = "FIRSTNAME".toLowerCase();
    private static final String STATE = "STATE".toLowerCase();
    private static final String ADDRESS1 = "ADDRESS1".toLowerCase();
    private static final String PHONE = "PHONE".toLowerCase();
    private static final String INSURANCEINFO = "INSURANCEINFO".toLowerCase();
    private static final String POLICYNUMBER = "POLICYNUMBER".toLowerCase();
    private static final String SEQUENCENUMBER = "SEQUENCENUMBER".toLowerCase();
    private static final String IDNUMBER = "IDNUMBER".toLowerCase();
    private static final String PATIENTINFO = "PATIENTINFO".toLowerCase();
    private static final String HOMEPHONENUMBER = "HOMEPHONENUMBER".toLowerCase();
    private static final String EMAIL = "email".toLowerCase();
    private static final String DOB = "dob";
    private static final String SEX = "sex";
    private static final String NAME = "Name".toLowerCase();
    private static final String PRODUCTNAME = "ProductName".toLowerCase();
    private static final String HASPHOTO = "patientphoto";
    private static final String CARETEAMMEMBERS = "careteammembers";
    private static final String RECIPIENTNAME = "recipientname";
    private static final String RECIPIENTCLASSDESCRIPTION = "recipientclassdescription";
    private static final String PHONENUMBER = "phonenumber";
    private static final String FAX = "fax";
    private static final String PACKAGENAME = "insurancepackagename";
    private static final String AGE = "age";
    private static final String AGEUNITS = "ageunits";

    /**
     * Each date stays null unless both its list key and its timestamp key are present.
     */
    private Date problemLastUpdate;
    private Date medLastUpdate;
    private Date allergyLastUpdate;

    /**
     * Each list stays null, not empty, when its key is missing or its array fails partway, because
     * the setter runs only after the whole loop finishes.
     */
    private ArrayList<String> problems;
    private ArrayList<String> medications;
    private ArrayList<String> allergies;
    private ArrayList<STCareTeamMember> careTeamMembers;
    private ArrayList<STFacesheetEncounter> encounters;
    private ArrayList<Insurance> insurances;

    public STFacesheet() {
        super();
    }

    /**
     * Builds a minimal facesheet holding only an id and the patient's names; all lists, dates and
     * the guarantor stay null.
     */
    public STFacesheet(int id, String firstName, String lastName) {
        patient = new STFacesheetPatient();
        patient.setFirstName(firstName);
        patient.setLastName(lastName);
        mId = id;
    }

    public STFacesheetPatient getPatient() {
        return this.patient;
    }

    public void setPatient(STFacesheetPatient patient) {
        this.patient = patient;
    }

    public STFacesheetGuarantor getGurarantor() {
        return this.guarantor;
    }

    public void setGuarantor(STFacesheetGuarantor guarantor) {
        this.guarantor = guarantor;
    }

    public int getId() {
        return mId;
    }

    /**
     * Expects a wrapper holding a "patient" object and hands that object to
     * STFacesheetPatient.fromJSON; when the key is missing or not an object, it logs and returns
     * null.
     */
    public static STFacesheetPatient getPatientFromJSON(JSONObject patient) {
        try {
            JSONObject jsonPatient = patient.getJSONObject("patient");
            return STFacesheetPatient.fromJSON(jsonPatient);
        } catch (JSONException e) {
            EPOCLogger.e("STFacesheet", "Failed to fetch patient from JSON", e);
            return null;
        }
    }

    /**
     * Parses month/day/year with slashes, e.g. "03/15/2020". On a ParseException, such as for
     * "2020-03-15" or an empty string, it logs and returns the current time instead of null, so a
     * bad string yields "now".
     */
    public static Date stringToDate(String dobString) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        Date dob = new Date();
        try {
            dob = formatter.parse(dobString);
        } catch (ParseException e) {
            EPOCLogger.e("STFacesheet", "Failed to parse date string", e);
        }
        return dob;
    }

    /**
     * Same fallback as stringToDate, but expects dashes, e.g. "03-15-2020"; a slash-separated
     * string fails here and yields the current time.
     */
    public static Date facesheetStringToDate(String dobString) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
        Date dob = new Date();
        try {
            dob = formatter.parse(dobString);
        } catch (ParseException e) {
            EPOCLogger.e("STFacesheet", "Failed to parse date string", e);
        }
        return dob;
    }


    /**
     * Returns null only when the top-level "output" object is missing. Any later failure is logged
     * and leaves the affected fields at their defaults, so a non-null result may be only partly
     * filled.
     */
    public static STFacesheet fromJSON(JSONObject mainJSON) {
        STFacesheet result = new STFacesheet();
        JSONObject patient;
        try {
            patient = mainJSON.getJSONObject("output");
        } catch (JSONException e) {
            EPOCLogger.e("STFacesheet", "Can't parse facesheet", e);
            return null;
        }
        try {
            // The count is stored before the array is read, so it survives even if the array below
            // throws.
            result.setAllergieCount(patient.optInt(STFacesheet.ALLERGYCOUNT, 0));
            ArrayList<String> allergies = new ArrayList<String>();
            if (patient.has(STFacesheet.ALLERGIES)) {
                JSONArray array = patient.getJSONArray(STFacesheet.ALLERGIES);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject a = array.getJSONObject(i);
                    // Each allergy element must be an object with a "name" string; a plain string
                    // element or a missing name throws and abandons the rest of the allergies
                    // section.
                    allergies.add(a.getString(STFacesheet.NAME));
                }
                result.setAllergies(allergies);
                // The timestamp is checked only inside the list-key branch, so a timestamp without
                // a list is ignored.
                if (patient.has(STFacesheet.ALLERGIESTIMESTAMP)) {
                    result.setAllergyLastUpdate(stringToDate(patient.getString(STFacesheet.ALLERGIESTIMESTAMP)));
                }
            }
        } catch (JSONException e) {
            EPOCLogger.e("STFacesheet", "Failed to parse facesheet json, Allergies", e);
        }
        try {
            // Problems follow the allergies pattern exactly: count first, then "name" from each
            // element, then the timestamp only if the list key exists.
            result.setProblemCount(patient.optInt(STFacesheet.PROBLEMCOUNT, 0));
            ArrayList<String> problems = new ArrayList<String>();
            if (patient.has(STFacesheet.PROBLEMS)) {
                JSONArray array = patient.getJSONArray(STFacesheet.PROBLEMS);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject a = array.getJSONObject(i);
                    problems.add(a.getString(STFacesheet.NAME));
                }
                result.setProblems(problems);
                if (patient.has(STFacesheet.PROBLEMSTIMESTAMP)) {
                    result.setProblemLastUpdate(stringToDate(patient.getString(STFacesheet.PROBLEMSTIMESTAMP)));
                }
            }
        } catch (JSONException e) {
            EPOCLogger.e("STFacesheet", "Failed to parse facesheet json, Problems", e);
        }
        try {
            result.setMedicationCount(patient.optInt(STFacesheet.MEDICATIONCOUNT, 0));
            ArrayList<String> medications = new ArrayList<String>();
            if (patient.has(STFacesheet.MEDICATIONS)) {
                JSONArray array = patient.getJSONArray(STFacesheet.MEDICATIONS);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject a = array.getJSONObject(i);
                    // Medications differ from allergies and problems only in taking each element's
                    // "productname" instead of "name".
                    medications.add(a.getString(STFacesheet.PRODUCTNAME));
                }
                result.setMedications(medications);
                if (patient.has(STFacesheet.MEDICATIONSTIMESTAMP)) {
                    result.setMedLastUpdate(stringToDate(patient.getString(STFacesheet.MEDICATIONSTIMESTAMP)));
                }
            }
        } catch (JSONException e) {
            EPOCLogger.e("STFacesheet", "Failed to parse facesheet json, Medications", e);
        }
        // The encounter is read from flat keys on the output object, not from an array. The list
        // therefore holds at most one entry, and only when the encounter-summary key exists;
        // without that key, encounters stays null. This block needs no try because it uses only
        // has and optString, which do not throw.
        if (patient.has(ENCOUNTERSUMMARY)) {

            result.encounters = new ArrayList<STFacesheetEncounter>();
            STFacesheetEncounter encounter = new STFacesheetEncounter();

            // The has guard leaves lastUpdated null when the key is missing; without it, optString
            // would pass "" to stringToDate, which would return the current time.
            if (patient.has(ENCOUNTERTIMESTAMP)) {
                encounter.setLastUpdated(stringToDate(patient.optString(ENCOUNTERTIMESTAMP)));
            }

            // Missing visit and provider fields become empty strings through optString.
            encounter.setEncountervisitname(patient.optString(ENCOUNTERVISITNAME));
            encounter.setProviderfirstname(patient.optString(ENCOUNTERPROVIDERFIRSTNAME));
            encounter.setProviderlastname(patient.optString(ENCOUNTERPROVIDERLASTNAME));
            encounter.setProviderphone(patient.optString(ENCOUNTERPROVIDERPHONE));

            if (patient.has(ENCOUNTERDATE)) {
                encounter.setEncounterDate(stringToDate(patient.optString(ENCOUNTERDATE)));
            }

            encounter.setEncounterSummary(patient.optString(ENCOUNTERSUMMARY));

            result.encounters.add(encounter);
        }

        try {
            // Everything from here through the photo flag shares one try block, so the first
            // JSONException skips every later step in it.
            if (patient.has(DEMOGRAPHICS)) {
                JSONObject demographics = patient.getJSONObject(DEMOGRAPHICS);

                if (demographics.has(PATIENTINFO)) {
                    JSONObject patientInformation = demographics.getJSONObject(PATIENTINFO);
                    STFacesheetPatient fsPatient = new STFacesheetPatient();
                    // inputMeta is read from the top-level object, not from output. If it is
                    // absent, getJSONObject throws: the patient is not set, and the guarantor,
                    // insurances, care team and photo flag are all skipped too.
                    JSONObject maininfo = mainJSON.getJSONObject("inputMeta");
                    fsPatient.setPatientId(maininfo.optString("enterprisePatientId"));
                    fsPatient.setDepartmentId(maininfo.optString("departmentId"));
                    fsPatient.setZip(patientInformation.optString(ZIP));
                    fsPatient.setCity(patientInformation.optString(CITY));
                    fsPatient.setStreet(patientInformation.optString(ADDRESS1));
                    fsPatient.setEmail(patientInformation.optString(EMAIL));
                    fsPatient.setState(patientInformation.optString(STATE));
                    fsPatient.setHomeTelephone(patientInformation.optString(HOMEPHONENUMBER));
                    // Age, age units, names, date of birth and, below, sex are read from the
                    // output object itself, not from patient info. Age defaults to 0, and dob is
                    // kept as the raw string.
                    fsPatient.setAge(patient.optInt("age", 0));
                    fsPatient.setAgeUnits(patient.optString("ageunits"));
                    fsPatient.setFirstName(patient.optString(FIRSTNAME));
                    fsPatient.setLastName(patient.optString(LASTNAME));
                    fsPatient.setDob(patient.optString(DOB));
                    result.setPatient(fsPatient);
                }

                // Sex is applied only when a patient was built above, since the no-argument
                // constructor leaves the patient null.
                if (result.getPatient() != null) {
                    result.getPatient().setSex(patient.optString(SEX));
                }

                // The guarantor stays null when this key is absent.
                if (demographics.has(GUARANTORINFO)) {
                    JSONObject gurantorInformation = demographics.getJSONObject(GUARANTORINFO);
                    STFacesheetGuarantor guarantor = new STFacesheetGuarantor();
                    guarantor.setZip(gurantorInformation.optString(ZIP));
                    guarantor.setCity(gurantorInformation.optString(CITY));
                    guarantor.setStreet(gurantorInformation.optString(ADDRESS1));
                    guarantor.setEmail(gurantorInformation.optString(EMAIL));
                    guarantor.setState(gurantorInformation.optString(STATE));
                    guarantor.setFirstName(gurantorInformation.optString(FIRSTNAME));
                    guarantor.setLastName(gurantorInformation.optString(LASTNAME));
                    guarantor.setPhoneNumber(gurantorInformation.optString(PHONE));
                    result.setGuarantor(guarantor);
                }

                // insurances stays null when the array key is absent; an empty array gives an
                // empty list.
                ArrayList<Insurance> insurances = new ArrayList<Insurance>();
                if (demographics.has(INSURANCEINFO)) {
                    JSONArray jsoninsurances = demographics.getJSONArray(INSURANCEINFO);
                    for (int i = 0; i < jsoninsurances.length(); i++) {
                        Insurance ins = new Insurance();
                        JSONObject jsonins = jsoninsurances.getJSONObject(i);
                        ins.idNumber = jsonins.optString(IDNUMBER);
                        ins.policyNumber = jsonins.optString(POLICYNUMBER);
                        ins.sequenceNumber = jsonins.optString(SEQUENCENUMBER);
                        ins.packageName = jsonins.optString(PACKAGENAME);
                        insurances.add(ins);
                    }
                    result.setInsurances(insurances);
                }

                // Care team members are collected like insurances: the list is set only when the
                // array key exists, and a non-object element throws and ends the section.
                ArrayList<STCareTeamMember> teamMembers = new ArrayList<STCareTeamMember>();
                if (demographics.has(CARETEAMMEMBERS)) {
                    JSONArray jsonarray = demographics.getJSONArray(CARETEAMMEMBERS);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        STCareTeamMember ctm = new STCareTeamMember();
                        JSONObject jsonctm = jsonarray.getJSONObject(i);
                        ctm.setRecipientName(optJsonString(jsonctm, RECIPIENTNAME));
                        ctm.setRecipientClassDescription(optJsonString(jsonctm, RECIPIENTCLASSDESCRIPTION));
                        ctm.setAddress(optJsonString(jsonctm, ADDRESS1));
                        ctm.setPhoneNumber(optJsonString(jsonctm, PHONENUMBER));
                        ctm.setState(optJsonString(jsonctm, STATE));
                        ctm.setZip(optJsonString(jsonctm, ZIP));
                        ctm.setFax(optJsonString(jsonctm, FAX));
                        ctm.setCity(optJsonString(jsonctm, CITY));
                        teamMembers.add(ctm);
                    }
                    result.setCareTeamMembers(teamMembers);
                }
            }
            // This check sits outside the demographics branch, so the flag is read even without
            // demographics; getBoolean throws if the value is neither a boolean nor a
            // "true"/"false" string.
            if (patient.has(HASPHOTO)) {
                result.setHasPhoto(patient.getBoolean(HASPHOTO));
            }
        } catch (JSONException e) {
            EPOCLogger.e("STFacesheet", "Failed to parse facesheet json, Demographics", e);
        }
        return result;
    }

    /**
     * Getters return the stored list objects themselves, so a caller's changes to a list show up
     * in this facesheet.
     */
    public ArrayList<String> getProblems() {
        return problems;
    }

    public void setProblems(ArrayList<String> problems) {
        this.problems = problems;
    }

    public ArrayList<String> getMedications() {
        return medications;
    }

    public void setMedications(ArrayList<String> medications) {
        this.medications = medications;
    }

    public ArrayList<Insurance> getInsurances() {
        return insurances;
    }

    public void setInsurances(ArrayList<Insurance> insurances) {
        this.insurances = insurances;
    }

    public ArrayList<String> getAllergies() {
        return allergies;
    }

    public void setAllergies(ArrayList<String> allergies) {
        this.allergies = allergies;
    }

    public Date getMedLastUpdate() {
        return medLastUpdate;
    }

    public void setMedLastUpdate(Date medLastUpdate) {
        this.medLastUpdate = medLastUpdate;
    }

    public Date getAllergyLastUpdate() {
        return allergyLastUpdate;
    }

    public void setAllergyLastUpdate(Date allergyLastUpdate) {
        this.allergyLastUpdate = allergyLastUpdate;
    }

    public Date getProblemLastUpdate() {
        return problemLastUpdate;
    }

    public void setProblemLastUpdate(Date problemLastUpdate) {
        this.problemLastUpdate = problemLastUpdate;
    }

    public void setCareTeamMembers(ArrayList<STCareTeamMember> s) {
        this.careTeamMembers = s;
    }

    public ArrayList<STCareTeamMember> getCareTeamMembers() {

        return this.careTeamMembers;
    }

    public void setEncounters(ArrayList<STFacesheetEncounter> encounter) {
        this.encounters = encounter;
    }

    public ArrayList<STFacesheetEncounter> getEncounters() {

        return this.encounters;
    }


    public boolean isNkda() {
        return nkda;
    }

    public void setNkda(boolean nkda) {
        this.nkda = nkda;
    }

    private static final String ALLERGYCOUNT = "allergycount";

    public int getAllergieCount() {
        return this.allergieCount;
    }

    public void setAllergieCount(int count) {
        this.allergieCount = count;
    }


    public int getMedicationCount() {
        return this.medicationCount;
    }

    public void setMedicationCount(int count) {
        this.medicationCount = count;
    }

    private static final String MEDICATIONCOUNT = "medicationcount";

    public int getProblemCount() {
        return this.problemCount;
    }

    public void setProblemCount(int count) {
        this.problemCount = count;
    }

    private static final String PROBLEMCOUNT = "problemcount";

    public boolean hasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    /**
     * Both persistence hooks return null, so this model gives no table name or content values.
     */
    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public ContentValues getContentData(boolean includePrimaryKey) {
        return null;
    }
}

/*
 * Renders a patient's contact, guarantor, insurance and care team details as a vertical list of
 * text rows, for a facesheet that must already be in the application cache. onCreateView takes the
 * cache key from the facesheetId argument and looks the facesheet up. When the facesheet and its
 * patient are present, it records a view event and calls renderDemographic; otherwise it logs and
 * finishes the hosting activity. renderDemographic appends rows in a fixed order through
 * addTextLine and addLinkedTextLine, which both drop null or empty text, so missing fields leave
 * no blank rows. joinNonEmpty builds the composite name and address lines from optional parts.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STCareTeamMember;
import com.melsanex.stm.data.model.STFacesheet;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;

public class FacesheetDemographicFragment extends STBaseFragment {
    
    /**
     * Facesheet fetched from the cache in onCreateView; renderDemographic reads every value from
     * it and relies on it and its patient being non-null.
     */
    private STFacesheet mFacesheet;
    private View mView;
    /**
     * Container inside the inflated layout that every row is appended to, in the order
     * renderDemographic adds them.
     */
    private LinearLayout mList;
    
    /**
     * The given bundle becomes the fragment's arguments, so it must carry the facesheetId string
     * that onCreateView uses as the cache key.
     */
    public static FacesheetDemographicFragment newInstance(Bundle data) {
    
        FacesheetDemographicFragment facesheetDemographicFragment = new FacesheetDemographicFragment();
        facesheetDemographicFragment.setArguments(data);       
        
        return facesheetDemographicFragment;
        
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);        
        mView = inflater.inflate(R.layout.frag_viewlist, container, false);
        mList = (LinearLayout) mView.findViewById(R.id.list);
        
        // The facesheet is not loaded here; it must already be cached under this key, or the
        // screen closes.
        String facesheetId = getArguments().getString("facesheetId");
        
        mFacesheet = (STFacesheet) STAppControl.getInstance().fetchFromCache(facesheetId);
       
        if(mFacesheet == null || mFacesheet.getPatient() == null){
            
            EPOCLogger.e("Failed to load facesheet demographic");
            // Finishing the activity ends the screen, but mView is still returned below with an
            // empty list.
            activity().finish();
            
        }else{
            
            // The view event is recorded only for a loaded facesheet, tagged with the patient id.
            STAppControl.getInstance()
            .getSTCLTracker()
            .trackViewAppeared(CLConstants.CLView.STMPatientDemographicInformationView, mFacesheet.getPatient().getPatientId(), "PatientID");
            
            renderDemographic();
        
        }

        return mView;
        
    }

    /**
     * Rows are only ever appended, never cleared, so a second call would duplicate the list.
     * Contact and guarantor headers always render even when all their lines are empty, while the
     * insurance and care team headers appear only when their lists are non-empty.
     */
    protected void renderDemographic(){
        
        // Contact
        addTextLine(R.layout.adap_facesheet_content_head_first, "CONTACT");
        // Phone and email rows go through addLinkedTextLine so they become tappable links.
        addLinkedTextLine(R.layout.adap_facesheet_content_line, STMUtil.formatFacesheetPhoneNumber(mFacesheet.getPatient().getHomeTelephone()));
        addTextLine(R.layout.adap_facesheet_content_line, mFacesheet.getPatient().getStreet());
        // Only the non-empty parts are joined, so when city, state and zip are all absent the
        // line is empty and no row renders.
        addTextLine(R.layout.adap_facesheet_content_line, joinNonEmpty(", ", mFacesheet.getPatient().getCity(), joinNonEmpty(" ", mFacesheet.getPatient().getState(), mFacesheet.getPatient().getZip())));
        addLinkedTextLine(R.layout.adap_facesheet_content_line, mFacesheet.getPatient().getEmail());
        
        // Guarantor
        addTextLine(R.layout.adap_facesheet_content_head, "GUARANTOR");
        // With only a first name present, the row is just that name, with no trailing space.
        addTextLine(R.layout.adap_facesheet_content_line, joinNonEmpty(" ", mFacesheet.getGurarantor().getFirstName(), mFacesheet.getGurarantor().getLastName()));
        addLinkedTextLine(R.layout.adap_facesheet_content_line, STMUtil.formatFacesheetPhoneNumber(mFacesheet.getGurarantor().getPhoneNumber()));
        addTextLine(R.layout.adap_facesheet_content_line, mFacesheet.getGurarantor().getStreet());
        // Example: city 'Austin', state 'TX' and zip '78701' give 'Austin, TX 78701'; with no city
        // the row is 'TX 78701'.
        addTextLine(R.layout.adap_facesheet_content_line, joinNonEmpty(", ", mFacesheet.getGurarantor().getCity(), joinNonEmpty(" ", mFacesheet.getGurarantor().getState(), mFacesheet.getGurarantor().getZip())));
        
        // Insurance
        ArrayList<STFacesheet.Insurance> insurances = mFacesheet.getInsurances();        
        if(insurances != null && !insurances.isEmpty()){
            addTextLine(R.layout.adap_facesheet_content_head, "INSURANCE");
            
            for(STFacesheet.Insurance insurance : insurances){
                
                // The package name row is dropped by addTextLine when empty. The id and group rows
                // are checked here first because their label prefix would otherwise make a
                // non-empty row that has no value.
                addTextLine(R.layout.adap_facesheet_content_line, insurance.packageName);
                
                if(insurance.idNumber != null && !insurance.idNumber.isEmpty()){
                    addTextLine(R.layout.adap_facesheet_content_line, "Ins #: " + insurance.idNumber);
                }       
                
                if(insurance.policyNumber != null && !insurance.policyNumber.isEmpty()){
                    addTextLine(R.layout.adap_facesheet_content_line, "Group #: " + insurance.policyNumber);
                }
                
            }
            
        }        
        
        // Care team        
        ArrayList<STCareTeamMember> careTeamMembers = mFacesheet.getCareTeamMembers();        
        if(careTeamMembers != null && !careTeamMembers.isEmpty()){
            addTextLine(R.layout.adap_facesheet_content_head, "CARE TEAM");
            
            for(STCareTeamMember careTeamMember : careTeamMembers){

                // The name line prefers the recipient name with its class description. Otherwise
                // it needs all three of first, middle and last names, and with neither it is left
                // out.
                String members = null;                        

                if (careTeamMember.getRecipientName()!=null && !careTeamMember.getRecipientName().isEmpty()) { 
                    members = careTeamMember.getRecipientName() + " " 
                            + careTeamMember.getRecipientClassDescription();
                } else if (careTeamMember.getFirstName() != null 
                        && careTeamMember.getMiddleName() != null 
                        && careTeamMember.getLastName() != null) {
                    members = careTeamMember.getFirstName() + " "
                            + careTeamMember.getMiddleName() + " "
                            + careTeamMember.getLastName() + " "
                            + careTeamMember.getRecipientClassDescription();
                }

                if (members != null) {
                    addTextLine(R.layout.adap_facesheet_content_line, members);
                }

                // Only null is checked here; an empty address is still dropped by addTextLine.
                if (careTeamMember.getAddress() != null) {
                    addTextLine(R.layout.adap_facesheet_content_line, careTeamMember.getAddress());
                }

                // Unlike the patient and guarantor lines, every present part is separated by a
                // comma: 'Austin', 'TX', '78701' gives 'Austin, TX, 78701', and a lone zip gives
                // just '78701'.
                StringBuilder addressCityStateZip = null;

                if (careTeamMember.getCity() != null 
                        && !careTeamMember.getCity().isEmpty()) {
                    addressCityStateZip = new StringBuilder();
                    addressCityStateZip.append(careTeamMember.getCity());
                }

                if (careTeamMember.getState() != null 
                        && !careTeamMember.getState().isEmpty()) {
                    if (addressCityStateZip == null) {
                        addressCityStateZip = new StringBuilder();
                        addressCityStateZip.append(careTeamMember.getState());
                    } else {
                        addressCityStateZip.append(", ");
                        addressCityStateZip.append(careTeamMember.getState());
                    }
                }

                if (careTeamMember.getZip() != null 
                        && !careTeamMember.getZip().isEmpty()) {
                    if (addressCityStateZip == null) {
                        addressCityStateZip = new StringBuilder();
                        addressCityStateZip.append(careTeamMember.getZip());
                    } else {
                        addressCityStateZip.append(", ");
                        addressCityStateZip.append(careTeamMember.getZip());
                    }
                }

                if (addressCityStateZip != null) {
                    addTextLine(R.layout.adap_facesheet_content_line, addressCityStateZip.toString());
                }                

                // Phone and fax share one linked row. Both present gives 'Ph A Fax B' plus a
                // newline, fax alone gives 'Fax B' plus a newline, and phone alone gives 'Ph A'.
                // Each formatted number is computed again at every use.
                StringBuilder phoneFax = null;

                if (STMUtil.formatFacesheetPhoneNumber(careTeamMember.getPhoneNumber()) != null 
                        && !STMUtil.formatFacesheetPhoneNumber(careTeamMember.getPhoneNumber()).isEmpty()){
                    phoneFax = new StringBuilder();
                    phoneFax.append("Ph ");
                    phoneFax.append(STMUtil.formatFacesheetPhoneNumber(careTeamMember.getPhoneNumber()));
                }
                if(STMUtil.formatFacesheetPhoneNumber(careTeamMember.getFax()) != null 
                        && !STMUtil.formatFacesheetPhoneNumber(careTeamMember.getFax()).isEmpty()){
                    if(phoneFax == null || phoneFax.length() == 0){
                        phoneFax = new StringBuilder();
                        phoneFax.append("Fax ");
                        phoneFax.append(STMUtil.formatFacesheetPhoneNumber(careTeamMember.getFax()));
                        phoneFax.append("\n");
                    } else {
                        phoneFax.append(" Fax ");
                        phoneFax.append(STMUtil.formatFacesheetPhoneNumber(careTeamMember.getFax()));
                        phoneFax.append("\n");
                    }
                }
                if(phoneFax != null){
                    addLinkedTextLine(R.layout.adap_facesheet_content_line, phoneFax.toString());
                }

            }            
        }        
        

    }
    
    /**
     * Joins the non-null, non-empty parts with the separator. Returns an empty string if none.
     */
    private String joinNonEmpty(String separator, String... parts){
        StringBuilder joined = new StringBuilder();
        for(String part : parts){
            if(part != null && !part.isEmpty()){
                // The separator goes only between kept parts, so skipped parts never leave leading
                // or doubled separators; for example (', ', null, 'TX') gives 'TX'.
                if(joined.length() > 0){
                    joined.append(separator);
                }
                joined.append(part);
            }
        }
        return joined.toString();
    }
    
    /**
     * Inflates one row from the given layout, which must contain a TextView with id text, and
     * appends it to mList; null or empty text adds nothing.
     */
    private void addTextLine(int layoutResource, String desc){
        
        if(desc != null && !desc.isEmpty()){
            
            LayoutInflater inflater = LayoutInflater.from(activity());
            // Passing mList as the parent without attaching lets the row take its layout params
            // from the list before addView attaches it.
            View line = inflater.inflate(layoutResource, mList, false);
            TextView text = (TextView) line.findViewById(R.id.text);
            text.setText(desc);
            mList.addView(line);
            
        }     
        
    }
    
    private void addLinkedTextLine(int layoutResource, String desc){
        
        if(desc != null && !desc.isEmpty()){
            
            LayoutInflater inflater = LayoutInflater.from(activity());
            View line = inflater.inflate(layoutResource, mList, false);
            TextView text = (TextView) line.findViewById(R.id.text);
            text.setLinksClickable(true);
            // The auto-link mask is set before setText because TextView applies linkification when
            // the text is set; Linkify.ALL enables every link pattern Linkify supports.
            text.setAutoLinkMask(Linkify.ALL);
            text.setText(desc);
            // LinkMovementMethod makes the detected links respond to taps.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            mList.addView(line);
            
        }     
        
    }
    

}

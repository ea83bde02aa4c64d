/*
 * Collects a physician's last name at enrollment, medical school country, state (required only for
 * the US code), school, graduation year and date of birth, then sends them to a verification web
 * service. Country and school are chosen in separate search activities that return their picks
 * through onActivityResult, while state, graduation year and birth date come from in-screen
 * dialogs. The Verify button runs validateInputs, then verifyPhysician; the reply arrives in
 * invocationDidFinish, which stores mWsErrors or mWsVerifyResult and posts a handler message.
 * handleHandlerMessage then either shows an error dialog or fetches the lightweight profile, whose
 * handler saves it and moves on to the next setup screen. Choosing a country or closing the state
 * list clears the dependent selections, so country must come before state, and state before
 * school.
 */
package com.melsanex.directory.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectoryConstants.DirectoryHandlerType;
import com.melsanex.directory.data.DirectoryConstants.DirectoryResponseType;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.data.adapters.ShowPreviousSelectedAdapter;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.fragment.dialog.PDAlertDialog;
import com.melsanex.directory.fragment.dialog.PDDatePickerDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.WebServiceInvocationListener;
import com.melsanex.directory.net.data.DirectoryLightWeightProfile;
import com.melsanex.directory.net.data.DirectoryPhysicianVerificationResult;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBMedCountry;
import com.melsanex.directory.sqllite.data.DBMedSchool;
import com.melsanex.directory.sqllite.data.DBMedState;
import com.melsanex.directory.util.Strings;
import com.melsanex.directory.view.LabeledCell;
import com.melsanex.logger.EPOCLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is its own web service listener and date-set listener, so network replies and
 * picked dates both come back into the methods below.
 */
public class SetupVerifyPhysicianActivity extends PDBaseActivity implements WebServiceInvocationListener, DatePickerDialog.OnDateSetListener {

    /**
     * Dialog ids are only switch keys for createDialog; they are never shown to the user.
     */
    private static final int DIALOG_VERIFY_ERRORS = 3;
    private static final int DIALOG_GRADYEAR = 4;

    /**
     * Always holds some date, even before the user picks one, so an empty mDob text is what marks
     * "not picked yet". The same calendar feeds the displayed text, the web service value and the
     * age check.
     */
    private Calendar             mDobCal               = Calendar.getInstance();
    /**
     * Display and wire formats differ: 7 March 1980 shows as 03-07-1980 but is sent as 1980-03-07.
     * Locale.US keeps the digits in Western form whatever the device locale is.
     */
    private SimpleDateFormat     mDisplayDobFormat     = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
    private SimpleDateFormat     mWsDobFormat          = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Set in invocationDidFinish and read later in handleHandlerMessage and getPhysicianErrors, so
     * these two fields carry the reply across the handler hop.
     */
    private DirectoryPhysicianVerificationResult mWsVerifyResult;
    private HashMap<String, String> mWsErrors;
    /**
     * Built with this activity as listener, so every call it makes reports back through
     * invocationDidFinish.
     */
    private DirectoryWebServiceManager mWs = new DirectoryWebServiceManager(this);

    private final static int GRADYEAR_FROM = 1950;
    /**
     * Computed once, when the class loads, as the current year plus ten. If that year is Y, the
     * graduation list runs from Y+10 down to GRADYEAR_FROM.
     */
    private final static int GRADYEAR_TO = Calendar.getInstance().get(Calendar.YEAR) + 10;
    private static final int DIALOG_STATE = 1;

    /**
     * Filled from the lightweight-profile reply and used by handleLightWeightProfile.
     */
    private DirectoryLightWeightProfile mLiteProfile;
    /**
     * A RESULT_OK reply with data under this code makes the screen fetch the profile again. The
     * theft code below, when cancelled, finishes this screen.
     */
    private static final int LIGHTWEIGHT_PROFILE_ERROR_REQUEST_CODE = 47;
    private static final int PROFILE_THEFT_ERROR_REQUEST_CODE = 48;
    /**
     * Compared case-insensitively with the selected country's id to decide whether the state field
     * is required.
     */
    private static final String US_COUNTRY_CODE = "010";

    private TextView mDob;
    private TextView mGradyear;
    private EditText mLastname;
    private TextView mCountry;
    private TextView mState;
    private TextView mSchool;
    private Button   mNextButton;

    /**
     * Wrapper cells that validateInputs marks red and the show*Field methods hide or show.
     */
    private LabeledCell mLastNameCell;
    private LabeledCell mCountryCell;
    private LabeledCell mStateCell;
    private LabeledCell mSchoolCell;
    private LabeledCell mGradYearCell;
    private LabeledCell mDobCell;

    /**
     * Selected lookup rows. Changing the country clears state and school, and closing the state
     * list clears school.
     */
    private DBMedCountry mCountryData;
    private DBMedState   mStateData;
    private DBMedSchool  mSchoolData;    
    
    /**
     * Stays true until the user opens the country or school search. onResume logs the
     * view-appeared event only while it is true, so coming back from those searches does not log
     * the view again.
     */
    private boolean mClParam = true;
    
    @Override
    protected void createActivity(Bundle savedInstanceState) {
        super.createActivity(savedInstanceState);

        setContentView(R.layout.directory_setup_verify_physician);

        mLastname = (EditText) findViewById(R.id.lastname);
        mLastNameCell = (LabeledCell) findViewById(R.id.lastNameCell);
        mCountry = (TextView) findViewById(R.id.country);
        mCountryCell = (LabeledCell) findViewById(R.id.countryCell);
        mState = (TextView) findViewById(R.id.state);
        mStateCell = (LabeledCell) findViewById(R.id.stateCell);
        mSchool = (TextView) findViewById(R.id.school);
        mSchoolCell = (LabeledCell) findViewById(R.id.schoolCell);

        //Add an ASCII filter for the lastname
        InputFilter[] lastNameInputFilters = mLastname.getFilters();
        // The new filter goes at index 0 and the existing ones move up by one, so filters set on
        // the field before are kept. For example, one existing filter gives a new array of length
        // 2 with the old filter at index 1.
        InputFilter[] newLastNameInputFilters = new InputFilter[lastNameInputFilters.length+1];
        if(lastNameInputFilters.length>0){
            System.arraycopy(lastNameInputFilters, 0, newLastNameInputFilters, 1, lastNameInputFilters.length);
        }
        newLastNameInputFilters[0] = DirectoryUtils.asciiFilter;
        mLastname.setFilters(newLastNameInputFilters);

        mGradyear = (TextView) findViewById(R.id.gradyear);
        mGradYearCell = (LabeledCell) findViewById(R.id.gradYearCell);
        mDob = (TextView) findViewById(R.id.dob);
        mDobCell = (LabeledCell) findViewById(R.id.dobCell);

        //If we are restoring
        if(savedInstanceState!=null){
            // Restoring only sets texts and cell visibility, so it can run before the click
            // listeners are attached.
            restoreSavedState(savedInstanceState);
        }

        mCountry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	mClParam = false;
                Map<String, Object> params = new HashMap<String, Object>();
                // Passes the current country's display name, or an empty string if none is chosen,
                // to the search screen as a JSON extra.
                if(mCountryData!=null){
                    params.put("country", mCountryData.getDisplayName() );
                }else{
                    params.put("country", "");
                }
                JSONObject jobj = new JSONObject(params);
                // The chosen country comes back under request code 101 in onActivityResult.
                startActivityForResult(DirectoryUtils.getNavigation(SetupVerifyPhysicianActivity.this, SetupVerifyPhysicianSearchCountryActivity.class, jobj.toString()), 101);
            }
        });

        mState.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	PDBaseActivity.hideSoftKeyboard(mDob);
                createDialog(DIALOG_STATE);
            }
        });

        mSchool.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	mClParam = false;
                Map<String, Object> params = new HashMap<String, Object>();
                // Dereferences mCountryData without a check, so a country must already be chosen
                // when the school cell is tapped. State and previous school fall back to empty
                // strings.
                params.put("countryId", mCountryData.getCid());
                if(mStateData!=null){
                    params.put("stateId", mStateData.getSid());
                }else{
                    params.put("stateId", "");
                }
                if(mSchoolData!=null){
                    params.put("selectedSchool", mSchoolData.getName());
                }else{
                    params.put("selectedSchool", "");
                }
                
                JSONObject jobj = new JSONObject(params);
                EPOCLogger.d("ExtraInfo in for school = " + jobj);
                // The chosen school comes back under request code 201 in onActivityResult.
                startActivityForResult(DirectoryUtils.getNavigation(SetupVerifyPhysicianActivity.this, SetupVerifyPhysicianSearchSchoolActivity.class, jobj.toString()), 201);
            }
        });

        mGradyear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createDialog(DIALOG_GRADYEAR);
            }
        });

        //Launch the soft keyboard on Last Name input
        mLastname.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Focusable-in-touch-mode has to be set before requestFocus can take focus, and
                // only then is the keyboard forced open.
                mLastname.setFocusableInTouchMode(true);
                mLastname.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mLastname, InputMethodManager.SHOW_FORCED);
            }
        });


        mDob.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	PDBaseActivity.hideSoftKeyboard(mDob);
                // Seeds the picker with mDobCal and passes this activity as listener, so a chosen
                // date lands in onDateSet.
                PDDatePickerDialog.newInstance(mDobCal, SetupVerifyPhysicianActivity.this).show(getSupportFragmentManager(), "date_picker");                
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // The custom view supplies the R.id.menu_item button that serves as Verify, aligned right
        // in the action bar.
        actionBar.setCustomView(LayoutInflater.from(this).inflate(R.layout.single_item_actionbar, null), new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        actionBar.setDisplayShowCustomEnabled(true);        
        mNextButton = (Button) findViewById(R.id.menu_item); 
        mNextButton.setText("Verify");
        mNextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // verifyClick only starts an asynchronous call, so the button is enabled again
                // right away. The lasting guard is showLoadingIndicator making it unclickable
                // until hideLoadingIndicator.
                v.setEnabled(false);
                verifyClick();
                v.setEnabled(true);
            }
        });

        mInitialized = true;
        hideLoadingIndicator();
    }
    
	@Override
	protected void onResume() {
	    // Logs the view with RegPath "Directory" only while mClParam is still true.
	    if(mClParam){
	        HashMap<String,Object> extraData    = new HashMap<String,Object>();
			extraData.put("RegPath", "Directory");
			PDBridge.getInstance().getCLTrackManager().trackViewAppeared(getViewName(), extraData);	    	
	    }
		super.onResume();
	}
	
	@Override
	public CLConstants.CLView getViewName() {
		return CLConstants.CLView.RegMDVerificationView;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EPOCLogger.d("Inside onActivity Result = " + requestCode + ", " + resultCode + ", " + data);

        // Handle the result of the various activities which may be started
        if (data != null && resultCode == RESULT_OK) {
            // A profile error with RESULT_OK retries the profile fetch instead of leaving the
            // screen.
            if (requestCode == LIGHTWEIGHT_PROFILE_ERROR_REQUEST_CODE) {
                // Instead of finishing this activity, regenerate
                // the lite profile.
                getLightWeightProfile();
            } else if (data.getExtras() != null) {
                if (requestCode == 101) {
                    // Order matters here: showStateField clears mStateData first, so
                    // showSchoolField sees no state. For the US code this hides school until a
                    // state is picked; for any other country it shows an empty school cell.
                    mCountryData = (DBMedCountry) data.getExtras().getParcelable("selectedItem");
                    mCountry.setText(mCountryData.getName());
                    showStateField();
                    showSchoolField();
                } else if (requestCode == 201) {
                    mSchoolData = (DBMedSchool) data.getExtras().getParcelable("selectedItem");
                    mSchool.setText(mSchoolData.getName());
                }
            } 
        } else if (requestCode == PROFILE_THEFT_ERROR_REQUEST_CODE
                && resultCode == RESULT_CANCELED) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds and shows one of three dialogs by id. It returns early while the activity is
     * finishing, so no fragment is shown on a closing screen.
     */
    protected void createDialog(int id) {

        if(isFinishing()){
            return;
        }

        PDAlertDialog alertDialog = null;
        String tag = null;
        PDAlertDialog.Builder builder = new PDAlertDialog.Builder(this);
        switch (id) {
        case DIALOG_STATE:

            //Open up the state dialog
            ArrayList<DBMedState> statesList = DBMedState.getMedStates();
            // The adapter gets the current mStateData so the list can show the earlier pick.
            final ShowPreviousSelectedAdapter<DBMedState> adapter = new ShowPreviousSelectedAdapter<DBMedState>(SetupVerifyPhysicianActivity.this, statesList, mStateData);
            builder = new PDAlertDialog.Builder(this);
            builder.setTitle(R.string.directory_state_of_med_school);
            builder.setAdapter(adapter, new PDAlertDialog.OnItemClickListener() {

                @Override
                public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View v, int position, long id) {
                    // Dismissing here fires the dismiss listener below, which runs
                    // showSchoolField. That shows an empty school cell because a state is now set.
                    mStateData = adapter.getItem(position);
                    mState.setText(mStateData.getName());
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.cancelButton, null);
            // Runs on every dismissal, including Cancel, so each close of the state list clears
            // mSchoolData and the school text.
            builder.setOnDismissListener(new PDAlertDialog.OnClickListener() {

				@Override
				public void onClick(PDAlertDialog dialog) {
					showSchoolField();					
				}
            });

            tag = "select_state";            
            break;
            
        // A fixed title and message. The specific server errors are not shown in this dialog.
        case DIALOG_VERIFY_ERRORS:

            builder = new PDAlertDialog.Builder(this);
            builder.setTitle(R.string.directory_verification_error);
            builder.setMessage(R.string.directory_verification_error_msg);
            builder.setPositiveButton(R.string.okButton, null);            
            tag = "verify_errors";
            break;

        case DIALOG_GRADYEAR:
            // Years run newest first. The current mGradyear text is passed as the earlier pick.
            final List<String> possGrads = getPossGradYears();
            builder = new PDAlertDialog.Builder(this);
            builder.setTitle(R.string.directory_year_of_graduation);                        
            builder.setAdapter(new ShowPreviousSelectedAdapter<String>(this, possGrads, mGradyear.getText().toString()), new PDAlertDialog.OnItemClickListener() {
                @Override
                public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                    mGradyear.setText(possGrads.get(position));
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.cancelButton, null);
            tag = "grad_year";
            break;
        }

        alertDialog = builder.create();
        alertDialog.show(getSupportFragmentManager(), tag );  
    }
    
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mDobCal.set(Calendar.YEAR, year);
        mDobCal.set(Calendar.MONTH, monthOfYear);
        mDobCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Switches the text color to black once a real date is shown.
        mDob.setTextColor(ContextCompat.getColor(this, R.color.black));
        mDob.setText(mDisplayDobFormat.format(mDobCal.getTime()));
    }

    /**
     * Does nothing beyond the validation dialog if validateInputs fails. With no network it shows
     * the no-network screen instead of calling.
     */
    public void verifyClick() {
        //Let's verify inputs at least
        boolean isVerified = validateInputs();
        if (isVerified) {

            //See if we have a network connection.
            if (DirectoryConstants.NetworkInfo.isConnected()) {

                //New WS call to perform physician verification
                PDBridge.getInstance().getContext().getSharedPreferences("directory_preferences", 0);
                String emailAddress = PDBridge.getInstance().getEmailAddress();
                String token = PDBridge.getInstance().getToken();
                String medSchoolLocationId = "";
                // Sends the state id when a state is chosen, otherwise the country id. So a US
                // pick with a state sends its sid, and any other country sends its cid.
                DBMedState selectedState = mStateData;
                if(selectedState!=null){
                    medSchoolLocationId = mStateData.getSid();
                }else{
                    medSchoolLocationId = mCountryData.getCid();
                }
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("token", token);
                params.put("email", emailAddress);
                params.put("medschoolLocationId", medSchoolLocationId);
                // Passing validation means a school is set: non-US countries require one, and the
                // US requires a state and then a school.
                params.put("medschoolId", mSchoolData.getMsid());
                params.put("medschoolLastName", mLastname.getText().toString().trim());
                params.put("gradYear", mGradyear.getText().toString().trim());
                params.put("dob", mWsDobFormat.format(mDobCal.getTime()));
                params.put("skip", "N");

                EPOCLogger.d("PARAMS PASSED TO PHYSICIAN VERIFY CALL");
                // Logs every parameter but masks the token as ***.
                for (String k : params.keySet()) {
                    EPOCLogger.d(k + "=" + ("token".equals(k) ? "***" : params.get(k)));
                }

                // The call is asynchronous. The loading indicator hides the form and locks Verify
                // until an error path or the next screen ends it.
                mWs.verifyPhysician(params, false);
                showLoadingIndicator();

            } else {
                launchNoNetworkFragment();
            }
        }
    }

    /**
     * Clears every error mark, rechecks all fields, and shows one dialog listing every problem in
     * check order. Returns false if any check fails.
     */
    public boolean validateInputs(){
        //We want to validate all fields are filled, and if a field is not filled, we want to flag it red.
        //If the country is blank, and if it is US, flag that too.
        //Reset the error markers first.
        mLastNameCell.clearError();
        mCountryCell.clearError();
        mStateCell.clearError();
        mSchoolCell.clearError();
        mDobCell.clearError();
        mGradYearCell.clearError();
        List<String> errorStrings = new ArrayList<String>();
        
        boolean inputsAreValid = true;        

        //Check mandatory inputs,  lastname, country, option state, mandatory school, gradyear, dob
        if(Strings.isNullOrEmpty(mLastname.getText().toString())){
            inputsAreValid = false;
            errorStrings.add("Last Name at Enrollment");
            mLastNameCell.markError();
        }
        else if(!mLastname.getText().toString().matches("^.*(?=.*[A-Za-z]).*$")){
            inputsAreValid = false;
            errorStrings.add("Invalid Last Name at Enrollment");
            mLastNameCell.markError();
        }

        //Check country
        if(mCountryData==null){
            inputsAreValid = false;
            errorStrings.add("Country of Medical School");
            mCountryCell.markError();
        }

        //Check State
        if(mCountryData!=null && mCountryData.getCid().equalsIgnoreCase(US_COUNTRY_CODE) && mStateData==null){
            inputsAreValid = false;
            errorStrings.add("State of Medical School");
            mStateCell.markError();
        }

        //check medical school validity

        if(mCountryData!=null && mSchoolData==null){
            // Flags a missing school for non-US countries, or for the US once a state is set. A US
            // pick with no state was already flagged above, so the school is not reported twice.
            if( !mCountryData.getCid().equalsIgnoreCase(US_COUNTRY_CODE) || (mCountryData.getCid().equalsIgnoreCase(US_COUNTRY_CODE) && mStateData!=null)){
                inputsAreValid = false;                
                errorStrings.add("Medical School");
                mSchoolCell.markError();
            }
        }

        //check gradYear
        if(Strings.isNullOrEmpty(mGradyear.getText().toString())){
            inputsAreValid = false;
            errorStrings.add("Year of Graduation");
            mGradYearCell.markError();
        }

        //Check Date of Birth
        if(Strings.isNullOrEmpty(mDob.getText().toString())){
            inputsAreValid = false;
            errorStrings.add("Date of Birth");
            mDobCell.markError();
        }
        else{
            // Builds a cutoff of the current date minus MIN_DOB_YEARS_OLD years, at midnight. A
            // birth date after that cutoff is rejected as too young.
            Calendar today = Calendar.getInstance();
            today.add(Calendar.YEAR, -DirectoryConstants.MIN_DOB_YEARS_OLD);
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            if(today.before(mDobCal)){
                inputsAreValid = false;
                errorStrings.add("You need to be older than 13 years old to participate");
                mDobCell.markError();
            }
        }
        
        // Shows nothing when every check passes. Otherwise a single validation dialog lists all
        // the messages.
        if (!errorStrings.isEmpty()) {
            PDAlertDialog.newInstanceForValidations(SetupVerifyPhysicianActivity.this, errorStrings).show(getSupportFragmentManager(), "field_validation");
        }

        return inputsAreValid;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mCountryData!=null){
            outState.putParcelable("country", mCountryData);
        }
        if(mStateData!=null){
            outState.putParcelable("state", mStateData);
        }
        if(mSchoolData!=null){
            outState.putParcelable("school", mSchoolData);
        }
        if(mGradyear.getText()!=null && !Strings.isNullOrEmpty(mGradyear.getText().toString())){
            outState.putString("gradyear", mGradyear.getText().toString());
        }
        if(mDobCal!=null && !Strings.isNullOrEmpty(mDob.getText().toString())){
            // The date of birth is saved as epoch milliseconds only once a date has been picked.
            outState.putLong("dob", mDobCal.getTimeInMillis());
        }
    }

    /**
     * Must restore country, then state, then school, because each step's visibility choice depends
     * on which later keys exist. For example, a US country with a saved state but no school shows
     * both the state and school cells, with the school left empty.
     */
    private void restoreSavedState(Bundle savedInstanceState){
        if(savedInstanceState.containsKey("country")){
            mCountryData = savedInstanceState.getParcelable("country");
            mCountry.setText(mCountryData.getName());
            // A saved US country with no saved state reopens the state cell. Other
            // countries with no saved school reopen the school cell.
            if(mCountryData.getCid().equalsIgnoreCase(US_COUNTRY_CODE) && !savedInstanceState.containsKey("state")){
                mStateCell.setVisibility(View.VISIBLE);
            }
            if(!mCountryData.getCid().equalsIgnoreCase(US_COUNTRY_CODE) && !savedInstanceState.containsKey("school")){
                mSchoolCell.setVisibility(View.VISIBLE);
            }
        }

        if(savedInstanceState.containsKey("state")){
            mStateData = savedInstanceState.getParcelable("state");
            mStateCell.setVisibility(View.VISIBLE);
            mState.setText(mStateData.getName());
            if(!savedInstanceState.containsKey("school")){
                mSchoolCell.setVisibility(View.VISIBLE);
            }
        }

        if(savedInstanceState.containsKey("school")){
            mSchoolData = savedInstanceState.getParcelable("school");
            mSchoolCell.setVisibility(View.VISIBLE);
            mSchool.setText(mSchoolData.getName());
        }

        if(savedInstanceState.containsKey("gradyear")){
            mGradyear.setText(savedInstanceState.getString("gradyear"));
        }

        if(savedInstanceState.containsKey("dob")){
            // Restores the exact saved instant, time of day included, and rebuilds the display
            // text from it.
            mDobCal.setTimeInMillis(savedInstanceState.getLong("dob") );
            mDob.setText(mDisplayDobFormat.format(mDobCal.getTime()));
        }
    }

    @Override
    public void invocationDidFinish(final Response res, NetError error) {

        final DirectoryResponse pr = (DirectoryResponse) res;
        EPOCLogger.d(error.toString());

        // Ignores replies that arrive after the activity has started finishing.
        if (!(this).isFinishing()) {

            //Handle errors first
            if (error.getErrorCode() == NetError.NetErrorCode.EpocTimeoutError) {
                handleNetworkError(res, error);

            } else if (error.getErrorCode() == NetError.NetErrorCode.EpocAuthFailedError) {
                FragmentManager fm = getSupportFragmentManager();
                AuthenticationFailedDialog dialog = new AuthenticationFailedDialog();
                dialog.show(fm, "auth_failed_dialog");
            } else if (error.getErrorCode() == NetError.NetErrorCode.EpocTheftError) {
                // Theft, verify and profile outcomes are handed to the handler, and
                // handleHandlerMessage acts on them.
                handler.sendEmptyMessage(DirectoryHandlerType.HANDLER_THEFT_ERROR);
            } else if (pr.getId() == DirectoryResponseType.RESPONSE_VERIFY_PHYSICIAN) {
                // Physician verification response
                mWsErrors = new HashMap<String, String>();
                if (error.errorOccurred()) {
                    mWsErrors.put("" + error.getErrorCode().getCode(), error.getMessage());
                }

                // The result is parsed only when the reply has no response errors. Otherwise the
                // response errors replace the map, along with any transport error in it.
                if (pr.getResponseErrors().size() == 0) {
                    EPOCLogger.d("pr.getResponseObj() = " + pr.getResponseObj());
                    mWsVerifyResult = new DirectoryPhysicianVerificationResult(pr.getResponseObj());
                    EPOCLogger.d(mWsVerifyResult.toString());
                } else {
                    mWsErrors = pr.getResponseErrors();
                    for (String k : mWsErrors.keySet()) {
                        EPOCLogger.d(k + "-" + mWsErrors.get(k));
                    }
                }

                EPOCLogger.d("Calling handler");
                handler.sendEmptyMessage(DirectoryHandlerType.HANDLER_VERIFY_PHYSICIAN);                

            } else if (pr.getId() == DirectoryResponseType.RESPONSE_GET_LIGHT_WEIGHT_PROFILE) {
                // Lightweight profile response
                if (error.errorOccurred() || pr.getResponseErrors().size() > 0) {
                    handleNetworkError(res, error);
                } else {
                    mLiteProfile = new DirectoryLightWeightProfile(pr.getResponseObj());
                    handler.sendEmptyMessage(DirectoryHandlerType.HANDLER_GET_LIGHT_WEIGHT_PROFILE);
                }
            }
        }
    }

    /**
     * Unlocks the form, then shows the no-network screen as UNAVAILABLE.
     */
    private void handleNetworkError(Response res, NetError error) {
        EPOCLogger.e("ERROR: " + error);
        hideLoadingIndicator();
        launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
    }
    
    @Override
    public void handleHandlerMessage(final Message msg) {
        // Handle the handler message in the UI thread handler.

        EPOCLogger.d("what = " + msg.what);

        if (msg.what == DirectoryHandlerType.HANDLER_VERIFY_PHYSICIAN) {
            HashMap<String,Object> extraData    = new HashMap<String,Object>();
            EPOCLogger.d("wsVerifyResult = " + mWsVerifyResult);
            //If we have errors or wsMd is not verified
            if ((mWsErrors != null && mWsErrors.size() > 0) || (mWsVerifyResult != null && !mWsVerifyResult.isVerified())) {
                extraData    = new HashMap<String,Object>();
                extraData.put("RegPath", "Directory");
                extraData.put("Status", "NotFound");
                hideLoadingIndicator();
                createDialog(DIALOG_VERIFY_ERRORS);
                PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.NextButton, extraData);
                //Track errors if any..
                if(mWsErrors.size()>0){
                    PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.RegVerificationErrorView);
                }
            } else if (mWsVerifyResult.isVerified()) {
                extraData    = new HashMap<String,Object>();
                extraData.put("RegPath", "Directory");
                extraData.put("Status", "Updated");
                PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.NextButton, extraData);
                getLightWeightProfile();
            }

        } else if (msg.what == DirectoryHandlerType.HANDLER_GET_LIGHT_WEIGHT_PROFILE) {
            handleLightWeightProfile();
        } else if (msg.what == DirectoryHandlerType.HANDLER_THEFT_ERROR) {
            // The theft screen's result comes back as PROFILE_THEFT_ERROR_REQUEST_CODE, and
            // onActivityResult finishes this activity if it is cancelled.
            Intent intent = DirectoryUtils.getNavigation(this,
                    DirectoryProfileTheftActivity.class, null);
            startActivityForResult(intent, PROFILE_THEFT_ERROR_REQUEST_CODE);
        }
    }

    /**
     * Called after a successful verification and again when the profile-error screen returns OK.
     * The reply comes back through invocationDidFinish as RESPONSE_GET_LIGHT_WEIGHT_PROFILE.
     */
    public void getLightWeightProfile() {

        if (DirectoryConstants.NetworkInfo.isConnected()) {
            String username = PDBridge.getInstance().getUsername();
            String token = PDBridge.getInstance().getToken();
            HashMap<String, Object> params = new HashMap<String, Object>();
            
            params.put("user", username);
            params.put("token", token);
            params.put("platform", "15");
            params.put("platformCode", "ATEXT_ANDROID");

            for (String k : params.keySet()) {
                EPOCLogger.d(k + "=" + ("token".equals(k) ? "***" : params.get(k)));
            }

            mWs.getLightWeightProfile(params, false);
        } else {
            launchNoNetworkFragment();
        }
    }

    /**
     * Saves the profile to preferences, then opens the public-data setup if there is an unclaimed
     * public profile, or the other data setup if not. It then finishes, so Back will not return
     * here.
     */
    private void handleLightWeightProfile() {
        EPOCLogger.d(mLiteProfile.toString());

        DirectoryUtils.saveLightWeightPreferences(mLiteProfile);
        
        if(mLiteProfile.hasUnclaimedPublicProfile()){
            startActivity(DirectoryUtils.getNavigation(SetupVerifyPhysicianActivity.this, SetupPublicDataActivity.class, null));            
        }else{
            startActivity(DirectoryUtils.getNavigation(SetupVerifyPhysicianActivity.this, SetupEpocDataActivity.class, null));            
        }
        finish();
    }

    /**
     * An unverified result takes precedence and returns a fixed message. Otherwise it joins each
     * "key-value" pair with no separator, in HashMap order: {k1=a, k2=b} gives "k1-ak2-b". It
     * returns an empty string when there is nothing to report.
     */
    public String getPhysicianErrors() {

        String errorString = "";
        if (mWsVerifyResult != null && !mWsVerifyResult.isVerified()) {
            errorString = "Physician Verification Failure";
        } else if (mWsErrors != null) {
            for (String k : mWsErrors.keySet()) {
                String v = mWsErrors.get(k);
                EPOCLogger.d(k + "-" + v);
                errorString += k + "-" + v;
            }
        }
        return errorString;
    }

    /**
     * Shows an empty state cell for the US code and hides it for others. It always clears
     * mStateData, so the old state never carries over to a new country.
     */
    public void showStateField() {

        if (mCountryData.getCid().equalsIgnoreCase(US_COUNTRY_CODE)) {
            mState.setText("");
            mStateCell.setVisibility(View.VISIBLE);
        } else {
            mStateCell.setVisibility(View.GONE);
        }
        mStateData = null;
    }

    /**
     * Hides the school cell for a US country with no state; otherwise shows it empty. It always
     * clears mSchoolData, so a school never outlives the country or state it was found under.
     */
    public void showSchoolField() {       
        if (mCountryData.getCid().equalsIgnoreCase(US_COUNTRY_CODE) && mStateData == null) {
            mSchoolCell.setVisibility(View.GONE);
        } else {
            mSchool.setText("");
            mSchoolCell.setVisibility(View.VISIBLE);
        }
        mSchoolData = null;
    }

    /**
     * Builds GRADYEAR_TO - GRADYEAR_FROM + 1 strings, newest first.
     */
    private ArrayList<String> getPossGradYears() {
        ArrayList<String> possGradYears = new ArrayList<String>();
        EPOCLogger.d("Grad year to = " + GRADYEAR_TO);
        for (int i = GRADYEAR_TO; i >= GRADYEAR_FROM; i--) {
            possGradYears.add("" + i);
        }
        return possGradYears;
    }

    @Override
    public void onBackPressed() {
        HashMap<String,Object> extraData    = new HashMap<String,Object>();
	    extraData.put("RegPath", "Directory");
		PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(),CLConstants.CLControl.CancelButton, extraData);    	
        startActivity(DirectoryUtils.getNavigation(this, SetupSplashActivity.class, null));
        finish();
    }
    
    /**
     * Locks Verify and swaps the form for the progress view; hideLoadingIndicator reverses both.
     */
    public void showLoadingIndicator() {
        mNextButton.setClickable(false);
    	findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.scroll_view).setVisibility(View.GONE);
    }

    public void hideLoadingIndicator() {
        mNextButton.setClickable(true);
    	findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
    }
}

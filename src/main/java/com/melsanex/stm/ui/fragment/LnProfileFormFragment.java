/*
 * Collects street, zip, date of birth and ssn for the current user, shows them under the user's
 * name, and passes them on as a JSON profile. Fields are prefilled from a JSON string under the
 * key "lnProfile" in the formFields bundle, and goNext writes the edited values back under that
 * same key before sending the bundle over the fragment bus. Text watchers and a menu-update event
 * keep the next menu item enabled only while isFormValid holds. A nested dialog fragment picks the
 * birth date and returns it as a bus event, which this fragment writes into the dob field.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusDatePicked;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.bus.STBusMenuItemSelected;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusRegisterNext;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.data.model.STLightweightProfile;
import com.melsanex.stm.data.model.STLnProfileData;
import com.melsanex.stm.data.sqllite.StatesMatrixCursor;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqGetLightProfile;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LnProfileFormFragment extends STBaseFragment implements FilterQueryProvider {
	View mView;
	STBaseFragmentActivity mActivity;
	Bundle mFormFields;
	
	String mFirstName = "";
	String mLastName = "";

	/**
	 * The caller's bundle is nested under "formFields"; onCreateView reads it back and goNext adds
	 * the "lnProfile" entry to it.
	 */
	public static LnProfileFormFragment newInstance(Bundle formFields) {
        LnProfileFormFragment f = new LnProfileFormFragment();

        Bundle args = new Bundle();
        args.putBundle("formFields", formFields);
        f.setArguments(args);

        return f;
    }
	
	private void requestMenuUpdate() {
		// menu item 1 (next) is enabled only when the form is valid
		sendBusEvent(new STBusUpdateMenus(1,
				(isFormValid() ? 1 : 0)));
	}
	
    /**
     * Can run more than once: from onCreateView, after a profile is fetched and after an error,
     * each time redrawing the name from mFirstName and mLastName.
     */
    private void setupFormView() {
    	// set the name and other data items
    	mView.findViewById(R.id.ln_wait).setVisibility(View.GONE);

		((TextView) mView.findViewById(R.id.name)).setText(mFirstName + " " + mLastName);
		
		// the dob can't be typed, it is picked from a dialog
		STFormEditField fld = (STFormEditField)mView.findViewById(R.id.ln_dob);
		fld.setVisibility(View.VISIBLE);
		fld.getTextField().setFocusable(false);
		fld.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                // show the date picker dialog
                showDatePickerDialog();
            }
		});
		
		// Prefill happens before setupTextWatchers, so these setText calls trigger no menu update;
		// a bad JSON string is only logged and the fields are left as they are.
		if (mFormFields.containsKey("lnProfile")) {
			STLnProfileData lnProfile;
	    	try {
	        	lnProfile = STLnProfileData.objectFromJSON(new JSONObject(mFormFields.getString("lnProfile")));
	    	
	    		((STFormEditField)mView.findViewById(R.id.ln_address)).setText(lnProfile.getStreet());
	    		((STFormEditField)mView.findViewById(R.id.ln_zip)).setText(lnProfile.getZip());
	    	
	    		String dobStr = STMUtil.formatSimpleDate(lnProfile.getDob(), "MM/dd/yyyy");
				((STFormEditField)mView.findViewById(R.id.ln_dob)).setText(dobStr);
			
	    		((STFormEditField)mView.findViewById(R.id.ln_ssn)).setText(lnProfile.getSsn());
	        } catch (JSONException ex) {
	        	EPOCLogger.e("Can't fetch ln profile");
	        }
		}
	    
	    setupTextWatchers();
    }
	
	private void setupWaitView() {
        View waitView = mView.findViewById(R.id.ln_wait);
		waitView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.frag_ln_form, container, false);
        // The arguments must hold the bundle set by newInstance; otherwise mFormFields is null and
        // setupFormView throws at containsKey.
        mFormFields = getArguments().getBundle("formFields");

        setupWaitView();
        
        mFirstName = STUser.getCurrentUser().getFirstName();
        mLastName = STUser.getCurrentUser().getLastName();
        setupFormView();
        
        // The help button is optional in the layout, hence the null check.
        Button btn = (Button) mView.findViewById(R.id.reg_need_help);
        if (btn != null) {
	        btn.setOnClickListener(new View.OnClickListener() {
		
		        @Override
		        public void onClick(View v) {
		        	STMUtil.dialSupport(mActivity);
		        	STAppControl.getInstance().getSTCLTracker().trackSelectedControl(getCLViewID(), CLConstants.CLControl.PhoneLink);
		        }
	        });
        }
        
        // Needed because the prefilled values were set before the watchers existed; this sets the
        // next item's enabled state for them once.
        requestMenuUpdate();

        return mView;
    }

    @Override
    public CLConstants.CLView getCLViewID() {
        return CLConstants.CLView.STMLexisNexisAccountInfoView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the host is not an STBaseFragmentActivity.
        mActivity = (STBaseFragmentActivity) activity;
        setupBus();

    }
    
    private void setupBus() {
    	registerBusReceiver(new STBusMenuItemSelected(), new STBusReceiver() {

			@Override
			public Object onReceive(Object event) {
				STBusMenuItemSelected evt = (STBusMenuItemSelected) event;
				// Only menu code 1, the same item requestMenuUpdate toggles, advances the form.
				if (evt.getCode() == 1) {
					goNext();
				}

				return null;
			}
    		
    	});
    	
    	registerBusReceiver(new STBusDatePicked(), new STBusReceiver() {

			@Override
			public Object onReceive(Object event) {
				STBusDatePicked evt = (STBusDatePicked) event;
				if (evt != null) {
					StringBuilder builder = new StringBuilder();
					// The month arrives 1-based from onDateSet and is written without padding,
					// e.g. 3/5/2000; dateFromString still parses it, and the change fires the dob
					// watcher, so the next item's state is refreshed.
					builder.append(String.format("%d/%d/%d", evt.getMonth(), evt.getDay(), evt.getYear()));
					((STFormEditField)mView.findViewById(R.id.ln_dob)).getTextField().setText(builder.toString());
				}

				return null;
			}

    	});
    }
    
    /**
     * Parses the fixed MM/dd/yyyy pattern with US locale and returns null instead of throwing when
     * the text does not match, e.g. "2000-03-05" gives null.
     */
    private static Date dateFromString(String strDate) {
    	Date date = new Date();
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    	try {
    		date = simpleDateFormat.parse(strDate);
    	} catch (ParseException ex) {
    		date = null;
    	}
    	
    	return date;
    }
    
    /**
     * Does nothing unless the form is valid and the fragment is still attached. The profile joins
     * the typed fields with the stored name and the current user's token, user name and email;
     * because dob was just validated it is not null here.
     */
    private void goNext() {
    	if (isFormValid()) {
            if (activity() == null)
                return;

            STMUtil.hideSoftKeyboard(mActivity, mView);

            STLnProfileData profile = new STLnProfileData();
            profile.setFirstName(mFirstName);
            profile.setLastName(mLastName);
            profile.setStreet(((STFormEditField)mView.findViewById(R.id.ln_address)).getTextField().getText().toString());
            STUser user = STUser.getCurrentUser();
            profile.setToken(user.gettoken());
            profile.setUserName(user.getusername());
            profile.setZip(((STFormEditField)mView.findViewById(R.id.ln_zip)).getTextField().getText().toString());
            profile.setSsn(((STFormEditField)mView.findViewById(R.id.ln_ssn)).getTextField().getText().toString());
            profile.setEmail(STUser.getCurrentUser().getemail());
            
            Date dob = dateFromString(((STFormEditField)mView.findViewById(R.id.ln_dob)).getTextField().getText().toString());
            profile.setDob(dob);

            // Stored under the key setupFormView reads, so reopening the form with this bundle
            // shows the edited values.
            mFormFields.putString("lnProfile", profile.asJSONObject().toString());
            sendBusEvent(new STBusFormData(0, mFormFields));

            sendBusEvent(new STBusRegisterNext());
		}
    }
    
    /**
     * Requires a non-empty address and zip plus a dob that parses; e.g. address "12 Main", zip ""
     * and dob "03/05/2000" give false because the zip is empty. The ssn field is not checked.
     */
    private boolean isFormValid() {
    	boolean reqFieldsFilled = (((STFormEditField)mView.findViewById(R.id.ln_address)).getTextField().getText().length() != 0 &&
                ((STFormEditField)mView.findViewById(R.id.ln_zip)).getTextField().getText().length() != 0);

    	
    	// dob is also a required field and must be a valid date
    	String dobStr = ((STFormEditField)mView.findViewById(R.id.ln_dob)).getTextField().getText().toString();
    	if (dobStr.isEmpty())
    		return false;
    	Date dob = dateFromString(dobStr);
    	if (dob == null)
    		return false;
    	
    	return reqFieldsFilled;
    }
    
    private void setupTextWatchers() {
    	
    	// One shared watcher on exactly the three fields isFormValid reads, so every edit that can
    	// change validity refreshes the menu.
    	TextWatcherAdapter watcher = new TextWatcherAdapter() {
			@Override
            public void afterTextChanged(Editable s) {
            	requestMenuUpdate();
            }
    	};
    	
    	((STFormEditField)mView.findViewById(R.id.ln_address)).getTextField().addTextChangedListener(watcher);
    	((STFormEditField)mView.findViewById(R.id.ln_zip)).getTextField().addTextChangedListener(watcher);
    	((STFormEditField)mView.findViewById(R.id.ln_dob)).getTextField().addTextChangedListener(watcher);
    	
    }
    
	/**
	 * On a zero error code the fetched first and last names replace the user's and the form is
	 * rebuilt; any other code is only logged, and the result is ignored if the fragment has lost
	 * its activity.
	 */
	private void getProfileFromService() {

		new NetReqGetLightProfile().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

			@Override
			public void onSuccess(NetworkRequest request, Object data) {
				// data is already a light weight profile
				if (activity() != null) {
					STLightweightProfile profile = (STLightweightProfile) data;
					
					if (profile.getErrorCode() == 0) {
						mFirstName = profile.getFirstName();
						mLastName = profile.getLastName();
						
						setupFormView();
						
					} else {
						EPOCLogger.e("Error reading profile");
					}
				}
			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				return handleError(error, request);
			}

		}).send();
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		return StatesMatrixCursor.newInstance(constraint.toString(), null);
	}
	
	@Override
    public void onPostHandleError(int errMsgId, Object data) {
		// if the error came then just show the generic profile data
		setupFormView();
	}
	
	/**
	 * The current dob text is handed to the dialog so it opens on that date instead of today.
	 */
	private void showDatePickerDialog() {
        DatePickerFragment newFragment = new DatePickerFragment();
		Bundle args = new Bundle();
		String textDate = ((STFormEditField)mView.findViewById(R.id.ln_dob)).getTextField().getText().toString();
		args.putString("textDate", textDate);
		newFragment.setArguments(args);
		newFragment.show(getFragmentManager(), "datePicker");
    }

	public static class DatePickerFragment extends DialogFragment
	    implements DatePickerDialog.OnDateSetListener {
	
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        // Falls back to today when the text is empty or does not parse. Calendar months are
	        // 0-based, matching what DatePickerDialog expects, so March is passed as 2.
	        String textDate = getArguments().getString("textDate");
	        if (textDate != null && !textDate.isEmpty()) {
	        	Date parsed = dateFromString(textDate);
	        	if (parsed != null)
	        		c.setTime(parsed);
	        }
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);
	
	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), R.style.DatePickerNoCalendar, this, year, month, day);
	    }
	
	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	    	((STBaseFragmentActivity)getActivity()).getFragmentBus().send(new STBusDatePicked(view.getYear(), view.getMonth() + 1, view.getDayOfMonth()));
	    }
	}

}

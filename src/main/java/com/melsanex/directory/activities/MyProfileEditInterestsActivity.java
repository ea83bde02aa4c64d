/*
 * Edits the profile's clinical-interests text. createActivity fills the field from mProfile and
 * shows a counter of characters remaining out of 255. It also puts an ASCII input filter ahead of
 * the field's existing filters and records a view-appeared tracking event. The text watcher keeps
 * the counter current while typing. The base-class hooks trim the text in validateChanges, copy it
 * into mProfile in bindToProfile, and build the request JSON in getJsonProfile; a back press
 * records a cancel event before normal back handling.
 */
package com.melsanex.directory.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MyProfileEditInterestsActivity extends EditProfileBaseActivity {

    private EditText mClinicalInterests;
    private TextView mCountLabel;

    @Override
    protected void createActivity(Bundle savedInstanceState) {
        super.createActivity(savedInstanceState);


        mClinicalInterests = (EditText) findViewById(R.id.clinicalInterests);
        mCountLabel = (TextView) findViewById(R.id.count_lbl);

        // With no stored interests the counter keeps its layout text until the first edit.
        // Otherwise the cursor goes to the end and the counter shows 255 minus the length, e.g. 40
        // characters gives 215.
        if (null != mProfile.getClinicalInterests()) {
            mClinicalInterests.setText(mProfile.getClinicalInterests());
            mClinicalInterests.setSelection(mProfile.getClinicalInterests().length());
            mCountLabel.setText(String.valueOf(255 - mProfile.getClinicalInterests().length()));
        }

        mClinicalInterests.addTextChangedListener(mTextWatcher);
        InputFilter[] inputFilters = mClinicalInterests.getFilters();

        // insert ascii filter
        InputFilter[] newInputFilters = new InputFilter[inputFilters.length + 1];
        // The ASCII filter takes index 0 and the existing filters, including any set by the
        // layout, shift up by one, so every input passes the ASCII filter first.
        if (inputFilters.length > 0) {
            System.arraycopy(inputFilters, 0, newInputFilters, 1, inputFilters.length);
        }
        newInputFilters[0] = DirectoryUtils.asciiFilter;
        mClinicalInterests.setFilters(newInputFilters);

        PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.DirectoryClinicalInterestsView);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Uses the full current length rather than the changed span, so pastes and deletions
            // keep the count exact.
            mCountLabel.setText(String.valueOf(255 - s.length()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void bindToProfile() {
        mProfile.setClinicalInterests(mClinicalInterests.getText().toString());
        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.SaveButton);
    }

    @Override
    protected int getContentView() {
        return R.layout.directory_my_profile_edit_interests;
    }

    @Override
    public CLConstants.CLView getViewName() {
        return CLConstants.CLView.DirectoryClinicalInterestsView;
    }

    @Override
    protected JSONObject getJsonProfile() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Sends the edited text as typed, with isUserOwned fixed to true.
        map.put("clinicalInterests", mClinicalInterests.getText().toString());
        map.put("isUserOwned", true);
        return new JSONObject(map);
    }

    @Override
    protected void validateChanges(List<String> errors) {
        // trim all whitespace from beginning & end
        mClinicalInterests.setText(mClinicalInterests.getText().toString().trim());
    }

    @Override
    public void onBackPressed() {
        // The cancel event is recorded before super, which may end the activity.
        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.CancelButton);
        super.onBackPressed();
    }
}

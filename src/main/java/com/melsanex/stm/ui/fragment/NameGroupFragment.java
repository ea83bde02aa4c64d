/*
 * Lets the user enter a name for a new group or rename an existing one, and reports it to the host
 * over the fragment bus. The name lives in the argument bundle under "name". Each edit stores it
 * there, re-validates, and sends the whole bundle as STBusFormData. When renaming, the first name
 * seen is kept as mOriginalName, survives state restores, and makes an unchanged name invalid.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

public class NameGroupFragment extends STBaseFragment {
    private View mView = null;
    private boolean isRenaming;
    private String mOriginalName;

    public static NameGroupFragment newInstance(Bundle fields, boolean isRenaming) {
        NameGroupFragment fragment = new NameGroupFragment();

        // A null bundle is replaced; a caller's bundle is modified in place by the renaming flag.
        if (fields == null) {
            fields = new Bundle();
        }

        fields.putBoolean("renaming", isRenaming);
        fragment.setArguments(fields);

        return fragment;
    }

    public NameGroupFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.frag_name_group, container, false);
        // The saved original name is restored only if none is set yet, so the first name seen is
        // never overwritten.
        if (mOriginalName == null && savedInstanceState != null) {
            mOriginalName = savedInstanceState.getString("originalName");
        }
        // validate reads mFields, so setupFields must run before it.
        setupFields();
        validate();

        return mView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("originalName", mOriginalName);
    }

    @Override
    public String getScreenName(){
        return "CreateGroup";
    }
    /**
     * Holds the fragment's own arguments bundle, so edits are written straight into the arguments.
     */
    private Bundle mFields = null;

    private void setupFields() {
        mFields = getArguments();

        if (mFields == null) {
            mFields = new Bundle();
        }

        String name = mFields.getString("name");
        if (mOriginalName == null) {
            mOriginalName = name;
        }
        isRenaming = mFields.getBoolean("renaming");
        STFormEditField nameField = (STFormEditField) mView.findViewById(R.id.group_name);
        // A missing name shows as an empty field.
        nameField.getTextField().setText( ((name != null) ? name : "") );

        nameField.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable rs) {
                mFields.putString("name", rs.toString());
                validate();

                if (getFragmentBus() != null) {
                    getFragmentBus().send(new STBusFormData(0, mFields));
                }
            }
        });
    }

    /**
     * Trims before checking. When renaming "Team", typing " Team " trims to the original and
     * disables the nav bar. A blank or whitespace-only name disables it in both modes.
     */
    private void validate () {
        String name = mFields.getString("name");
        name = ((name != null) ? name : "").trim();

        if(name.isEmpty() || (name.equals(mOriginalName) && isRenaming)){ // disable the nav bar
            if (getFragmentBus() != null) {
                getFragmentBus().send(new STBusUpdateMenus(3, 2));
            }
        }
        else { //enable the nav bar
            if (getFragmentBus() != null) {
                getFragmentBus().send(new STBusUpdateMenus(3, 3));
            }
        }
    }

    @Override
    public void onDetach () {
        super.onDetach();
        // Assumes onCreateView has run, since it reads mView to find the field whose keyboard is
        // hidden.
        STFormEditField nameField = (STFormEditField) mView.findViewById(R.id.group_name);
        STMUtil.hideSoftKeyboard(getActivity(), nameField.getTextField());
    }
}
